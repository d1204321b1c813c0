/*
 * Parse failure raised by the parsers, passing the message, an optional cause and an optional code
 * straight to BridgeGateException.
 */
package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.BridgeGateException;

public class BridgeGateParseException extends BridgeGateException
{
    private static final long serialVersionUID = -7905805770402561220L;

    public BridgeGateParseException( String message )
    {
        super(message);
    }

    public BridgeGateParseException(String message, Throwable ex)
    {
        super(message, ex);
    }

    public BridgeGateParseException( String message, Throwable ex, String code )
    {
        super(message, ex, code);
    }
}
