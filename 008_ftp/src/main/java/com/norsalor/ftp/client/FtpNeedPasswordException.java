/*
 * Checked exception thrown by user when the server answers USER with 331, so login then sends
 * PASS.
 */
package com.norsalor.ftp.client;

import java.io.Serializable;

public class FtpNeedPasswordException extends Exception implements Serializable {

	private static final long serialVersionUID = 1L;



	public FtpNeedPasswordException(){
		super();
	}

	public FtpNeedPasswordException( String s )	{
		super( s );
	}
}
