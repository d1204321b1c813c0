package com.norsarel.teradata.jdbc_4.ifsupport;

/**
 * The session values that escape functions are replaced with.
 */
public interface LocalEscapeFunctions {
    /**
     * Inserted between single quotes as a character literal.
     */
    String getLogonSequenceNumber();
}
