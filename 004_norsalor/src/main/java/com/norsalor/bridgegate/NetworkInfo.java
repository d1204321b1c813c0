package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This machine's network identity: its addresses and the hardware (MAC) address of its first network card.
 */
public class NetworkInfo {

    /**
     * Exactly six two-digit hex pairs, with - and : allowed in any mix.
     */
    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}[-:]){5}[0-9A-Fa-f]{2}");

    /** True when the text is a MAC address such as 00-1A-2B-3C-4D-5E or 00:1a:2b:3c:4d:5e. */
    public static boolean isMacAddress(String text) {
        // Surrounding whitespace is ignored; null is never a MAC address.
        return text != null && MAC.matcher(text.trim()).matches();
    }

    /** Every address of the interfaces that are up (the loopback, where a standalone cluster binds, included). */
    public static List<InetAddress> localAddresses() {
        List<InetAddress> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (ni.isUp()) out.addAll(Collections.list(ni.getInetAddresses()));
        } catch (SocketException e) {
            Log.warn(NetworkInfo.class, "Unable to list the network interfaces: " + e.getMessage());
        }
        return out;
    }

    /** The MAC addresses (XX-XX-XX-XX-XX-XX, upper case) of the interfaces that have one. */
    public static List<String> getMacAddresses() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Unlike localAddresses, interfaces that are down are included here; those with no
                // hardware address, usually the loopback, are skipped.
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                // Formatter treats a negative byte as unsigned, so {0x00, 0x1A, (byte) 0xFF} gives
                // "00-1A-FF".
                for (byte b : mac) sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
                out.add(sb.toString());
            }
        } catch (SocketException e) {
            Log.warn(NetworkInfo.class, "Unable to list the network interfaces: " + e.getMessage());
        }
        return out;
    }

    /** The first MAC address, or an empty string when no interface has one. */
    public static String getMacAddress() {
        List<String> macs = getMacAddresses();
        // "First" is in the order the platform lists its interfaces.
        return macs.isEmpty() ? "" : macs.get(0);
    }
}
