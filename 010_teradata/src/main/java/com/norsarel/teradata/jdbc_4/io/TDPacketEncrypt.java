package com.norsarel.teradata.jdbc_4.io;

import com.norsarel.teradata.jdbc_4.util.JDBCException;

/**
 * The security context that encrypts the body of a packet marked encrypted, and decrypts it on
 * the way back.
 */
public interface TDPacketEncrypt {
    /**
     * The result may differ in length; callers rewrite the header length.
     */
    byte[] encrypt(byte[] data, int offset, int length) throws JDBCException;
    byte[] decrypt(byte[] data, int offset, int length) throws JDBCException;
}
