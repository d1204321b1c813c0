/*
 * Marks the end of a request's response; no body fields are read, and nextParcel moves past any
 * body bytes using the parcel's length.
 */
package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.UnsupportedEncodingException;

/**
 * End of the response to a request.
 */
public class EndRequestParcel extends Parcel {

    public EndRequestParcel(TDPacketStream stream, String charSet, Log log) throws UnsupportedEncodingException {
        super(log);
        initResponseParcel(stream, charSet);

    }
}
