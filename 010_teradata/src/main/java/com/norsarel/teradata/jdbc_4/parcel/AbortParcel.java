package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Abort (PCLABORT) or cancel (PCLCANCEL) of the request whose number the packet header carries.
 */
public class AbortParcel extends Parcel {
    public AbortParcel(short flavor, Log log) {
        super(log);
        this.flavor = flavor;
    }

    public TDPacketStream toStream() {
        // The body is empty: the packet header names the request to abort or cancel, not this
        // parcel.
        return ParcelFactory.write(this, flavor, new ParcelFactory.Body());
    }
}
