package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.UnsupportedEncodingException;

/**
 * A statement of the request failed and the transaction was rolled back: statement number,
 * error code and message.
 */
public class FailureParcel extends Parcel {
    private int statementNo, code;
    private String msg;

    public FailureParcel(TDPacketStream stream, String charSet, Log log, short flavor) throws UnsupportedEncodingException {
        super(log);
        initResponseParcel(stream, charSet);
        // Statement number and error code are unsigned 2-byte values, 0 to 65535. The message
        // follows as length-prefixed text in the session character set.
        statementNo = stream.getUnsignedShort();
        code = stream.getUnsignedShort();
        msg = ParcelFactory.text(stream, charSet);
    }

    public int getStatementNo() {
        return statementNo;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
