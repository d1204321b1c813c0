package com.norsalor.crypto.gpg;

import com.norsalor.crypto.GPG;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the gpg program installed at GPG.gpgSoftwareLocation to encrypt a file for a recipient or
 * decrypt one with a passphrase; what gpg prints goes to the log buffer.
 */
public class GnuPG
{
	/** encrypts the file to file.gpg for the recipient; returns that name, or null on failure */
	public String encrypt(String fileName, String recipient, StringBuffer log, String additionalParams) throws Exception
	{
		String out = fileName + ".gpg";
		List<String> cmd = new ArrayList<String>(Arrays.asList(GPG.gpgSoftwareLocation, "--batch", "--yes", "--trust-model", "always"));
		if (additionalParams != null && !additionalParams.trim().isEmpty())
			cmd.addAll(Arrays.asList(additionalParams.trim().split("\\s+")));
		// The arguments go to gpg directly, with no shell, so quotes around the recipient would
		// become part of the name; they are stripped.
		cmd.addAll(Arrays.asList("-r", recipient.replace("\"", ""), "-o", out, "-e", fileName));
		return run(cmd, null, log) ? out : null;
	}

	/** decrypts the file into the output file with the passphrase; true when gpg succeeded */
	public boolean decrypt(String fileName, String outFile, String passphrase, StringBuffer log) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(GPG.gpgSoftwareLocation, "--batch", "--yes", "--pinentry-mode", "loopback",
				"--passphrase-fd", "0", "-o", outFile, "-d", fileName));
		// The passphrase is written to fd 0 followed by a newline. A null passphrase sends an
		// empty line.
		return run(cmd, passphrase == null ? "" : passphrase, log);
	}

	private static boolean run(List<String> cmd, String stdin, StringBuffer log) throws Exception
	{
		// stderr is merged into stdout, so one reader drains both and the log keeps gpg's messages
		// in order.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Closing stdin here gives gpg end of input, so it never waits for more input.
		try (OutputStream os = p.getOutputStream())
		{
			if (stdin != null)
				os.write((stdin + "\n").getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (InputStream is = p.getInputStream())
		{
			byte[] b = new byte[4096];
			// All output is read before waitFor, so gpg cannot block on a full pipe while this
			// thread waits for it to exit.
			for (int n; (n = is.read(b)) > 0;)
				bos.write(b, 0, n);
		}
		int rc = p.waitFor();
		if (log != null)
			log.append(new String(bos.toByteArray(), StandardCharsets.UTF_8));
		return rc == 0;
	}
}
