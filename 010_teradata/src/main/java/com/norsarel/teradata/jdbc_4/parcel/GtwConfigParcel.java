/*
 * Decodes the gateway's configuration, of which only the first body byte is read: any nonzero
 * value sets the credential flag, and nextParcel skips whatever else the body holds.
 */
package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.UnsupportedEncodingException;

/**
 * Gateway config: whether the gateway takes logon credentials in UTF8/UTF16.
 */
public class GtwConfigParcel extends Parcel {
    private boolean utfCredentialSupported;

    public boolean isUTF_CredentialSupported() {
        return utfCredentialSupported;
    }

    public GtwConfigParcel(TDPacketStream stream, String charSet, Log log) throws UnsupportedEncodingException {
        super(log);
        initResponseParcel(stream, charSet);
        utfCredentialSupported = stream.get() != 0;
    }
}
