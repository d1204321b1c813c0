package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Logon data of a connect request: where the client connects from (its address and port).
 */
public class LogonDataParcel extends Parcel {
    private final String client;

    public LogonDataParcel(TDNetworkIOIF io, Log log) {
        super(log);
        // The client string is built once, at construction, as host address, colon, local port. It
        // is sent as ASCII whatever the session character set.
        client = io.getLocalAddress().getHostAddress() + ":" + io.getLocalPort();
    }

    public TDPacketStream toStream() {
        return ParcelFactory.write(this, PCLSESSINFO, new ParcelFactory.Body().text(client, "ASCII"));
    }
}
