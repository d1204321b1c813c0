package com.norsalor.email;

/**
 * The engine's way to mail: the shared writer that sends an Email over SMTP.
 */
public class EmailClient
{
	/**
	 * Holds no writer of its own; each call asks EmailWriter.getInstance() again.
	 */
	public EmailWriter getWriter()
	{
		return EmailWriter.getInstance();
	}
}
