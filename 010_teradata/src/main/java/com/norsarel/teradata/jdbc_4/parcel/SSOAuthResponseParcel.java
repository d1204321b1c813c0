/*
 * Decodes the password encryption methods the server offers as one length-prefixed byte string; an
 * empty list gives a zero-length array.
 */
package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.UnsupportedEncodingException;

/**
 * The password encryption methods the server offers (8: encryption).
 */
public class SSOAuthResponseParcel extends Parcel {
    private byte[] methods;

    /**
     * Returns the stored array itself, so any change the caller makes to it shows in this parcel.
     */
    public byte[] getMethods() {
        return methods;
    }

    public SSOAuthResponseParcel(TDPacketStream stream, String charSet, Log log) throws UnsupportedEncodingException {
        super(log);
        initResponseParcel(stream, charSet);
        methods = ParcelFactory.bytes(stream);
    }
}
