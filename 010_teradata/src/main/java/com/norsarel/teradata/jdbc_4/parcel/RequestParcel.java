package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Request: the SQL text of a request, one or more statements separated by ';'.
 */
public class RequestParcel extends Parcel {
    private final String sql;

    public RequestParcel(String sql, String charSet, Log log) {
        super(charSet, log);
        this.sql = sql;
    }

    public TDPacketStream toStream() {
        // The whole SQL text goes as one length-prefixed text in the session character set. Null
        // becomes empty.
        return ParcelFactory.write(this, PCLREQUEST, new ParcelFactory.Body().text(sql, charSetName));
    }
}
