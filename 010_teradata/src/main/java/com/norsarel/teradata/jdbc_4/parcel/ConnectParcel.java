package com.norsarel.teradata.jdbc_4.parcel;


import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

/**
 * Connect request: the partition (DBC/SQL, FASTLOAD) the session works in, the logon sequence number it joins and the connect function.
 */
public class ConnectParcel extends Parcel {
    private String partitionName;
    private int logonSequenceNumber;
    private short function;

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public void setLogonSequenceNumber(int logonSequenceNumber) {
        this.logonSequenceNumber = logonSequenceNumber;
    }

    public void setFunction(short function) {
        this.function = function;
    }

    public ConnectParcel(String charSet, Log log) {
        super(charSet, log);
    }

    public TDPacketStream toStream() {
        // The partition name goes as length-prefixed text in the session character set, then the
        // sequence number as 4 bytes and the function as 2. Unset fields go out as an empty text
        // and zeros.
        return ParcelFactory.write(this, PCLCONNECT, new ParcelFactory.Body().text(partitionName, charSetName).i32(logonSequenceNumber).i16(function));
    }
}
