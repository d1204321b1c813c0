/*
 * Decodes a success parcel from a response stream in its fixed field order and exposes the values
 * through getters; the statement controller reads the activity count, the activity type and the
 * warning from it.
 */
package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.UnsupportedEncodingException;

/**
 * A statement of the request succeeded: its number, activity count (rows read or changed), activity type and warning.
 */
public class SuccessParcel extends Parcel {
    private int statementNo, activityCount, activityType, warningCode;
    private String warningMsg;

    public int getStatementNo() {
        return statementNo;
    }

    public int getActivityCount() {
        return activityCount;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getWarningCode() {
        return warningCode;
    }

    public String getWarningMsg() {
        return warningMsg;
    }

    public SuccessParcel(TDPacketStream stream, String charSet, Log log) throws UnsupportedEncodingException {
        super(log);
        initResponseParcel(stream, charSet);
        // Fields are read in wire order after the response header, so reordering these reads would
        // misalign every later value.
        statementNo = stream.getUnsignedShort();
        // The activity count is read as a signed int.
        activityCount = stream.getInt();
        activityType = stream.getUnsignedShort();
        warningCode = stream.getUnsignedShort();
        warningMsg = ParcelFactory.text(stream, charSet);
    }
}
