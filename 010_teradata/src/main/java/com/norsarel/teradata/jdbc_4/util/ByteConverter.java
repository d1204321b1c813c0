/*
 * Turns Java values into fixed-width big-endian byte arrays for data parcels; each method returns
 * a new array, except the putShort overload that writes into an existing one.
 */
package com.norsarel.teradata.jdbc_4.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Encodes parameter values as the bytes of the data parcel (big-endian, as the packets are).
 */
public class ByteConverter {
    public static byte[] putBoolean(boolean value) {
        return new byte[] {(byte) (value ? 1 : 0)};
    }

    public static byte[] putByte(byte value) {
        return new byte[] {value};
    }

    public static byte[] putShort(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    public static void putShort(byte[] dest, int offset, short value) {
        // Writes at offset with an absolute put, so dest needs two bytes from offset.
        ByteBuffer.wrap(dest).putShort(offset, value);
    }

    public static byte[] putInt(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] putLong(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static byte[] putDouble(double value) {
        return ByteBuffer.allocate(8).putDouble(value).array();
    }

    /** The two's complement of value, sign-extended to size bytes. */
    public static byte[] bigIntToByteArray(BigInteger value, int size) {
        byte[] b = value.toByteArray();
        byte[] out = new byte[size];
        byte fill = (byte) (value.signum() < 0 ? -1 : 0);
        for (int i = 0; i < size; i++)
            out[size - 1 - i] = i < b.length ? b[b.length - 1 - i] : fill;
        return out;
    }
}
