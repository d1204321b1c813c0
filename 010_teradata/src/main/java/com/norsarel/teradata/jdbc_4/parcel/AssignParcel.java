package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Assign request, the first step of a logon: names the user, whose session the server sets up.
 */
public class AssignParcel extends Parcel {
    private String userName;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public AssignParcel(String charSet, Log log) {
        super(charSet, log);
    }

    public TDPacketStream toStream() {
        // A null user name goes out as an empty text, that is a zero length and no bytes.
        return ParcelFactory.write(this, PCLASSIGN, new ParcelFactory.Body().text(userName, charSetName));
    }
}
