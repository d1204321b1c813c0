package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.UnsupportedEncodingException;

/**
 * A statement of the request failed, the transaction going on: laid out as a FailureParcel.
 */
public class ErrorParcel extends FailureParcel {
    public ErrorParcel(TDPacketStream stream, String charSet, Log log) throws UnsupportedEncodingException {
        // This reads exactly the FailureParcel layout; only the class tells an error from a
        // failure.
        super(stream, charSet, log, PCLERROR);
    }
}
