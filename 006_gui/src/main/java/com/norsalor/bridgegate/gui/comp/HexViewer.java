package com.norsalor.bridgegate.gui.comp;

import java.io.UnsupportedEncodingException;

/**
 * Hex dump of text in a given encoding: offset, the bytes in hex, and the printable characters.
 */
public class HexViewer {
	public static final int BYTES_PER_LINE = 16;

	static byte[] bytes(String data, String encoding) {
		try {
			// A null or empty encoding, like an unknown one, falls back to the platform default.
			return encoding == null || encoding.length() == 0 ? data.getBytes() : data.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			return data.getBytes();
		}
	}

	/** The width in characters of one dump line of the data. */
	public static int determineWidthForHexViewer(String data, String encoding) {
		int len = bytes(data, encoding).length;
		// For example, 20 bytes give 2 offset digits ("14"), plus 2 spaces, 48 hex columns, 1
		// space and 16 chars: 69.
		return Integer.toHexString(Math.max(len, 1)).length() + 2 + BYTES_PER_LINE * 3 + 1 + BYTES_PER_LINE;
	}

	public static String dump(String data, String encoding, int startOffset) {
		byte[] b = bytes(data, encoding);
		// The offset column is at least 8 hex digits wide, and wider for large offsets.
		int digits = Math.max(8, Integer.toHexString(b.length + startOffset).length());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i += BYTES_PER_LINE) {
			sb.append(String.format("%0" + digits + "X  ", i + startOffset));
			StringBuilder chars = new StringBuilder();
			for (int j = 0; j < BYTES_PER_LINE; j++) {
				if (i + j < b.length) {
					int v = b[i + j] & 0xff;
					sb.append(String.format("%02X ", v));
					// Only ASCII 32-126 shows as itself; bytes of multi-byte characters show as
					// dots.
					chars.append(v >= 32 && v < 127 ? (char) v : '.');
				} else {
					// A short last line is padded so its character column lines up.
					sb.append("   ");
				}
			}
			sb.append(' ').append(chars).append('\n');
		}
		return sb.toString();
	}
}
