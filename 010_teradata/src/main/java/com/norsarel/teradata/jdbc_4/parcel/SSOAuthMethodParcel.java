package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Asks the server which password encryption methods it offers (answered by an SSOAuthResponseParcel).
 */
public class SSOAuthMethodParcel extends Parcel {

    public SSOAuthMethodParcel(Log log) {
        super(log);
    }

    public TDPacketStream toStream() {
        // The body is empty: the flavor alone asks for the methods.
        return ParcelFactory.write(this, PCLSSOAUTHREQ, new ParcelFactory.Body());
    }
}
