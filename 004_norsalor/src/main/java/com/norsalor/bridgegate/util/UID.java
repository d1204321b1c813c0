package com.norsalor.bridgegate.util;

import java.util.UUID;

/**
 * Unique identifiers for stored objects (data depots and their fields), and hex encoding of digests.
 */
public class UID {

    /** A new identifier: 32 hex digits, unique across servers and restarts. */
    public static String getUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Lower-case hex of the bytes. */
    public static String hexEncode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return sb.toString();
    }
}
