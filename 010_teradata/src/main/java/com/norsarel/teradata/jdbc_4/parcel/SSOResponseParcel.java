/*
 * Reads the server's token of a security context step from a response stream, which getAuthData
 * then returns.
 */
package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.UnsupportedEncodingException;

/**
 * One server step of a security context exchange: the server's token.
 */
public class SSOResponseParcel extends Parcel {
    private byte[] authData;

    public byte[] getAuthData() {
        return authData;
    }

    public SSOResponseParcel(TDPacketStream stream, String charSet, Log log) throws UnsupportedEncodingException {
        super(log);
        // The common response header is consumed first, which leaves the stream at the token.
        initResponseParcel(stream, charSet);
        authData = ParcelFactory.bytes(stream);
    }
}
