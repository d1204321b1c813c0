package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.UnsupportedEncodingException;

/**
 * One row of a result, in indicator mode (see IndicDataParcel); the PrepInfoParcel before it describes its columns.
 */
public class RecordParcel extends Parcel {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public RecordParcel(TDPacketStream stream, String charSet, Log log) throws UnsupportedEncodingException {
        super(log);
        initResponseParcel(stream, charSet);
        // Everything after the header is the row, copied as is. Its size comes from the parcel
        // length.
        data = new byte[bodyLength()];
        stream.get(data);
    }
}
