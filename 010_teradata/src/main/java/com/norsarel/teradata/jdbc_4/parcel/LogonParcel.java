/*
 * Serializes user name, password and account, in that order, each as a length-prefixed string in
 * the session character set.
 */
package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.LogonInformation;
import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Logon request: user name, password and account of the session.
 */
public class LogonParcel extends Parcel {
    private LogonInformation logon;

    public void setLogonInformation(LogonInformation logon) {
        this.logon = logon;
    }

    public LogonParcel(String charSet, Log log) {
        super(charSet, log);
    }

    /**
     * setLogonInformation must be called first, or this throws NullPointerException; a null field
     * is sent as an empty string.
     */
    public TDPacketStream toStream() {
        return ParcelFactory.write(this, PCLLOGON, new ParcelFactory.Body().text(logon.getUserName(), charSetName).text(logon.getPassword(), charSetName).text(logon.getAccountId(), charSetName));
    }
}
