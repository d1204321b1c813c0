package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.util.ArrayList;

/**
 * Client config request: the client's features; the server answers with its config, gateway
 * config and logon mechanisms.
 */
public class ClientConfigParcel extends Parcel {
    private final ArrayList features = new ArrayList();

    public ClientConfigParcel(Log log) {
        super(log);
    }

    public void addFeature(ConfigFeatureTdgss feature) {
        features.add(feature);
    }

    public TDPacketStream toStream() {
        // The feature count comes first as 2 bytes, then each feature as its writeTo lays it out.
        // With no features the body is just 00 00.
        ParcelFactory.Body body = new ParcelFactory.Body().i16(features.size());
        for (int i = 0; i < features.size(); i++)
            ((ConfigFeatureTdgss) features.get(i)).writeTo(body);
        return ParcelFactory.write(this, PCLCLIENTCONFIG, body);
    }
}
