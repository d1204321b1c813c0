/*
 * BridgeGateException subtype for cluster failures. It forwards a message and an optional cause to
 * the parent constructor.
 */
package com.norsalor.bridgegate.exceptions;

import com.norsalor.bridgegate.BridgeGateException;

public class BridgeGateClusterException extends BridgeGateException
{
    
    private static final long serialVersionUID = 1L;

    public BridgeGateClusterException(String message, Throwable ex)
	{
		super(message, ex);
	}

    public BridgeGateClusterException(String message)
    {
        super(message);
    }
}
