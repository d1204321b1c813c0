/*
 * Builds the log-off request, whose body is empty, so toStream yields a stream holding only the
 * parcel header.
 */
package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Log-off request: ends the session.
 */
public class LogOffParcel extends Parcel {

    public LogOffParcel(Log log) {
        super(log);
    }

    public TDPacketStream toStream() {
        return ParcelFactory.write(this, PCLLOGOFF, new ParcelFactory.Body());
    }
}
