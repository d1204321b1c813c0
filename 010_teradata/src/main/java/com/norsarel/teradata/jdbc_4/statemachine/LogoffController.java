/*
 * Sends a log-off request on the session's pooled packet and reads the answer, accepting only
 * success and end-request parcels; any other parcel ends the logoff with the exception built by
 * LogonController.unexpected.
 */
package com.norsarel.teradata.jdbc_4.statemachine;

import com.norsarel.teradata.jdbc_4.TDSession;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.parcel.LogOffParcel;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

/**
 * Logs the session off: a log-off request, answered by a success parcel.
 */
public class LogoffController {
    private final TDSession session;

    public LogoffController(TDSession session) {
        this.session = session;
    }

    public void run() throws JDBCException {
        TDPacket packet = session.getPacket();
        try {
            packet.clear();
            packet.newLanHeader();
            packet.setLANKind((byte) 4);
            packet.setSessionNumber(session.getSessionNum());
            packet.setRequestNumber(session.getRequestNum());
            packet.addParcel(new LogOffParcel(session.getLog()));
            packet.toStream().writeStream(session.getIO(), session.getTeraEncrypt());
            // The same packet is cleared after sending so that its buffer can receive the
            // response.
            packet.clear();
            packet.getBuffer().readStream(session.getIO(), session.getTeraEncrypt());
            // Parcels of the answer are parsed with the session character set.
            packet.initParcelFactory(session.getCharSet());
            for (Parcel p; (p = packet.nextParcel()) != null; )
                if (p.getFlavor() != Parcel.PCLSUCCESS && p.getFlavor() != Parcel.PCLENDREQUEST)
                    LogonController.unexpected(p);
        } finally {
            // The packet goes back to the session even when sending, reading or a parcel check
            // throws.
            session.returnPacket(packet);
        }
    }
}
