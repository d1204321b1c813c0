/*
 * Decodes the server's answer to an assign request into two texts, release then version. Each is a
 * 2-byte length followed by bytes in the session character set, and they are read in that order.
 */
package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.UnsupportedEncodingException;

/**
 * Assign response: the server's release and version.
 */
public class AssignRspParcel extends Parcel {
    private String release, version;

    public String getRelease() {
        return release;
    }

    public String getVersion() {
        return version;
    }

    public AssignRspParcel(TDPacketStream stream, String charSet, Log log) throws UnsupportedEncodingException {
        super(log);
        initResponseParcel(stream, charSet);
        release = ParcelFactory.text(stream, charSet);
        version = ParcelFactory.text(stream, charSet);
    }
}
