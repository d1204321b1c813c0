/*
 * Exception for an item that cannot be found. It passes the message, cause and optional code
 * straight to BridgeGateException.
 */
package com.norsalor.bridgegate.exception;

import com.norsalor.bridgegate.BridgeGateException;

public class BGItemNotFoundException extends BridgeGateException
{
	private static final long serialVersionUID = 1L;

	public BGItemNotFoundException(String message)
	{
		super(message);
		
	}

	public BGItemNotFoundException(String message, Throwable ex)
	{
		super(message,ex);
		
	}
	
	public BGItemNotFoundException(String message, Throwable ex, String code)
	{
		super(message,ex,code);
		
		
	}

}
