/*
 * Checked exception BasicFtpClient throws when the server asks for an account, reply 332 or 532.
 */
package com.norsalor.ftp.client;

import java.io.Serializable;

public class FtpNeedAccountException extends Exception implements Serializable {

	private static final long serialVersionUID = 1L;

	

	public  FtpNeedAccountException() {
		super();
	}

	public FtpNeedAccountException(String s) {
		super(s);
	}
}
