package com.norsalor.as2.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File name and stream helpers of the AS2 server.
 */
public class IOUtilOld
{
	private IOUtilOld()
	{
	}

	/** the name with characters not allowed in file names replaced (by "_" without replacement) */
	public static String cleanFilename(String name, String replacement)
	{
		// Also replaces control characters 0x00 to 0x1F, which AS2Util.format keeps. A null name
		// stays null.
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", replacement == null ? "_" : replacement);
	}

	/** copies the stream; returns the number of bytes; the failure message names the purpose */
	public static long copy(InputStream in, OutputStream out, String purpose) throws IOException
	{
		try
		{
			long n = 0;
			byte[] b = new byte[8192];
			// Copies through an 8 KiB buffer and returns the byte count; neither stream is flushed
			// or closed.
			for (int r; (r = in.read(b)) > 0; n += r)
				out.write(b, 0, r);
			return n;
		}
		catch (IOException e)
		{
			// The purpose prefixes the message; the original exception stays as the cause.
			throw new IOException(purpose + ": " + e.getMessage(), e);
		}
	}
}
