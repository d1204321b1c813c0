/*
 * Reads the server's reply to the FastLoad connect request, the last step of the logon states
 * shown here. One packet is read through the connection's encryption helper and decoded with the
 * session character set. A logon-sequence-number parcel is stored on the connection. End-request
 * and success parcels are accepted without reading their contents. Failure and error parcels raise
 * the server's message, and any other flavor is rejected. After all parcels are handled, the state
 * returns null as its next state.
 */
package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.EndRequestParcel;
import com.norsarel.teradata.jdbc_4.parcel.ErrorParcel;
import com.norsarel.teradata.jdbc_4.parcel.FailureParcel;
import com.norsarel.teradata.jdbc_4.parcel.LogonSequenceNumberParcel;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.parcel.SuccessParcel;
import com.norsarel.teradata.jdbc_4.statemachine.TDParcelState;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.Errors;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

public class FastLoadConnectRspState implements TDParcelState
{
    private FastLoadLogonController controller;
    private TDPacket packet;
    private TDNetworkIOIF io;
    protected Log log;

    public FastLoadConnectRspState(FastLoadLogonController controller, Log log)
    {
        this.log = log;
        this.controller = controller;
        this.packet = controller.getPacket();
        this.io = controller.getNetworkIO();
    }

    /**
     * Returns null; this state does its work in the no-argument action.
     */
    public TDParcelState action(Parcel parcel)
    {
        return null;
    }

    public TDParcelState action() throws JDBCException
    {
        Parcel curParcel = null;

        // Clears the packet used for the connect request before the reply is read into it.
        packet.clear();
        try
        {
            packet.getBuffer().readStream(io, controller.getGenericTeradataConnection().getTeraEncrypt());
        }
        catch(JDBCException je)
        {
            throw je;
        }

        // The parcel factory must have the session character set before nextParcel can decode
        // parcels.
        packet.initParcelFactory(controller.getGenericTeradataConnection().getCharSet());

        log.debug(packet.getBuffer());
        while((curParcel = packet.nextParcel()) != null)
        {
            switch(curParcel.getFlavor())
            {
                case Parcel.PCLLSN:
                    // Kept on the connection for later use.
                    controller.getGenericTeradataConnection().setLogonSequenceNumberParcel((LogonSequenceNumberParcel)curParcel);
                    break;

                // End-request and success parcels only confirm the request; their contents are not
                // used.
                case Parcel.PCLENDREQUEST:
                    EndRequestParcel endReqST = (EndRequestParcel)curParcel;
                    break;

                case Parcel.PCLSUCCESS:
                    SuccessParcel successP = (SuccessParcel)curParcel;
                    break;

                case Parcel.PCLFAILURE:
                    FailureParcel fp = (FailureParcel)curParcel;
                    // Failure and error parcels end logon at once, with the SQL state looked up
                    // from the server's code.
                    throw new JDBCException("[NCR] [Teradata DBMS] : " + fp.getMsg(), Errors.getSQLState(fp.getCode()), fp.getCode());

                case Parcel.PCLERROR:
                    ErrorParcel ep = (ErrorParcel)curParcel;
                    throw new JDBCException("[NCR] [Teradata DBMS] : " + ep.getMsg(), Errors.getSQLState(ep.getCode()), ep.getCode());

                default:
                    // Any other flavor, including a config response, is rejected with TJ305
                    // carrying the flavor number.
                    throw ErrorFactory.makeDriverJDBCException("TJ305", Integer.toString(curParcel.getFlavor()));
            }
        }

        // Null as the next state means no further logon step follows this reply.
        return null;
    }
}
