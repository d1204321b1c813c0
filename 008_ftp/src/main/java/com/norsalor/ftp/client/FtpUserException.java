/*
 * Checked exception thrown by user for any USER reply other than 230, 331 or 332.
 */
package com.norsalor.ftp.client;

import java.io.Serializable;

public class FtpUserException extends Exception implements Serializable {

	private static final long serialVersionUID = 1L;

	

	public FtpUserException() {
		super();
	}

	public FtpUserException( String s ){
		super( s );
	}


}
