package com.norsalor.as2;

import com.norsalor.as2.logging.Level;
import com.norsalor.as2.logging.LogManager;

/**
 * A failure of the AS2 server; terminate() records it in the AS2 log as an error the server
 * stopped on.
 */
public class BridgeGateAS2Exception extends Exception
{
	private static final long serialVersionUID = 1L;

	public BridgeGateAS2Exception()
	{
	}

	public BridgeGateAS2Exception(String msg)
	{
		super(msg);
	}

	/** with terminate set, the exception is logged as terminating right away */
	public BridgeGateAS2Exception(String msg, boolean terminate)
	{
		super(msg);
		// Logs during construction, so the exception is recorded even if it is never thrown.
		if (terminate)
			terminate();
	}

	public BridgeGateAS2Exception(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public BridgeGateAS2Exception(Throwable cause)
	{
		super(cause);
	}

	/** logs the exception as terminating what it interrupted */
	public void terminate()
	{
		// The subclass's simple name is used, e.g. "WrappedException: msg (terminated)".
		LogManager.getLogManager().log(Level.ERROR, getClass().getSimpleName() + ": " + getMessage() + " (terminated)");
	}
}
