package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Response request: asks for the response of the request it ends, no larger than the given size.
 */
public class ResponseParcel extends Parcel {
    private int maxMsgSize = 65104;

    /** The largest response message the client accepts. */
    public void setMaxMsgSize(int maxMsgSize) {
        this.maxMsgSize = maxMsgSize;
    }

    public ResponseParcel(String charSet, Log log) {
        super(charSet, log);
    }

    public TDPacketStream toStream() {
        // Sent as 4 bytes; the default above applies unless setMaxMsgSize was called.
        return ParcelFactory.write(this, PCLRESP, new ParcelFactory.Body().i32(maxMsgSize));
    }
}
