package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Config request: asks the server for its configuration (answered by a ConfigRspParcel).
 */
public class ConfigParcel extends Parcel {

    public ConfigParcel(String charSet, Log log) {
        super(charSet, log);
    }

    public TDPacketStream toStream() {
        // The body is empty: the flavor in the header alone asks for the configuration.
        return ParcelFactory.write(this, PCLCONFIG, new ParcelFactory.Body());
    }
}
