/*
 * Carries the client's step of a security context exchange: the setters fill the trip, method and
 * token, and toStream writes them as one parcel.
 */
package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * One client step of a security context exchange: trip number, method and the token.
 */
public class SSORequestParcel extends Parcel {
    private byte trip, method;
    private byte[] authData = new byte[0];

    public SSORequestParcel(String charSet, Log log) {
        super(charSet, log);
    }

    public void setTrip(byte trip) {
        this.trip = trip;
    }

    public void setMethod(byte method) {
        this.method = method;
    }

    public void setAuthData(byte[] authData) {
        this.authData = authData;
    }

    public TDPacketStream toStream() {
        // Field order is the trip byte, the method byte, then the token bytes; a token never set
        // is written as empty.
        return ParcelFactory.write(this, PCLSSOREQ, new ParcelFactory.Body().i8(trip).i8(method).bytes(authData));
    }
}
