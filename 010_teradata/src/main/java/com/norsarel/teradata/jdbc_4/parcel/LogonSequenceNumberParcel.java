/*
 * Decodes the logon sequence number response: after the header, the number is read by getLong into
 * a long. Any bytes after it are skipped by nextParcel using the parcel length.
 */
package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.UnsupportedEncodingException;

/**
 * The logon sequence number the session was given.
 */
public class LogonSequenceNumberParcel extends Parcel {
    private long logonSequenceNumber;

    public long getLogonSequenceNumber() {
        return logonSequenceNumber;
    }

    public LogonSequenceNumberParcel(TDPacketStream stream, String charSet, Log log) throws UnsupportedEncodingException {
        super(log);
        initResponseParcel(stream, charSet);
        logonSequenceNumber = stream.getLong();
    }
}
