package com.norsarel.teradata.jdbc_4.util;

/**
 * Reads signed Java values as the unsigned values of the wire.
 */
public class UnsignedConversions {
    public static int convertUnsignedShort(short value) {
        // For example, (short) -1 gives 65535.
        return value & 0xFFFF;
    }

    public static int convertUnsignedByte(byte value) {
        // For example, (byte) -128 gives 128.
        return value & 0xFF;
    }
}
