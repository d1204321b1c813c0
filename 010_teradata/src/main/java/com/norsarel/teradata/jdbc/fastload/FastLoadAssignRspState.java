/*
 * Reads the server's reply to the FastLoad assign request and chooses the next logon state. One
 * packet is read through the connection's encryption helper. Its header supplies the
 * password-encryption flag and session number. Its parcels either store the assign response, hand
 * an SSO token to the encryption helper, or end logon with an exception. When the server listed
 * authentication mechanisms, control goes to the encryption-context state. Otherwise the LOGMECH
 * and ENCRYPTDATA settings are checked, and the password-encryption flag picks the encrypt-method
 * or connect state.
 */
package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.jdbc.GenericTeradataConnection;
import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.AssignRspParcel;
import com.norsarel.teradata.jdbc_4.parcel.ErrorParcel;
import com.norsarel.teradata.jdbc_4.parcel.FailureParcel;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.parcel.SSOResponseParcel;
import com.norsarel.teradata.jdbc_4.statemachine.TDParcelState;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.Errors;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

public class FastLoadAssignRspState implements TDParcelState
{
    private FastLoadLogonController controller;
    /**
     * Packet and IO are fetched from the controller once, when the state is built.
     */
    private TDPacket packet;
    private TDNetworkIOIF io;
    protected Log log;

    public FastLoadAssignRspState(FastLoadLogonController controller, Log log)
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
        GenericTeradataConnection con = controller.getGenericTeradataConnection();
        // Clears any earlier contents so the reply is read into an empty packet.
        packet.clear();
        try
        {
            packet.getBuffer().readStream(io, controller.getGenericTeradataConnection().getTeraEncrypt());
        }
        catch(JDBCException je)
        {
            throw je;
        }

        // Parcels are decoded with the session character set, so the factory must be set up before
        // nextParcel is called.
        packet.initParcelFactory(con.getCharSet());
        // This header flag later decides between the encrypt-method and connect states.
        con.setEncryptPassword(packet.getEncryption());
        log.debug(packet.getBuffer());
        // Kept on the connection so the connect packet can carry it.
        con.setSessionNum(packet.getLANSessionNumber());
        while((curParcel = packet.nextParcel())!= null)
        {
            switch(curParcel.getFlavor())
            {
                case Parcel.PCLASSIGNRSP:
                    con.setAssignRspParcel((AssignRspParcel)curParcel);
                    break;

                case Parcel.PCLSSORESP:
                    SSOResponseParcel ssoRsp = (SSOResponseParcel)curParcel;
                    // The server's SSO token goes into the encryption helper that the assign state
                    // stored, for the next security-context step.
                    con.getTeraEncrypt().setIntoken(ssoRsp.getAuthData());
                    break;

                case Parcel.PCLCONFIGRESP: // ignored
                    break;

                case Parcel.PCLFAILURE:
                    FailureParcel fp = (FailureParcel)curParcel;
                    // Failure and error parcels both end logon at once; the server's code selects
                    // the SQL state.
                    throw new JDBCException("[NCR] [Teradata DBMS] : " + fp.getMsg(), Errors.getSQLState(fp.getCode()), fp.getCode());

                case Parcel.PCLERROR:
                    ErrorParcel ep = (ErrorParcel)curParcel;
                    throw new JDBCException("[NCR] [Teradata DBMS] : " + ep.getMsg(), Errors.getSQLState(ep.getCode()), ep.getCode());

                default:
                {
                    log.error("AssignRspState receive an un-expected parcel with flavor: " + curParcel.getFlavor());
                    throw ErrorFactory.makeDriverJDBCException("TJ305", Integer.toString(curParcel.getFlavor()));
                }
            }
        }
        // When the server listed mechanisms, the LOGMECH and ENCRYPTDATA checks below are not
        // applied.
        if(con.serverHasAuthMechs())
        {
            return new FastLoadEncryptContextState(controller, log);
        }
        String lm = con.getlogmech();
        // An explicit logmech is accepted only as TD1 with password encryption on. For example,
        // TD1 with encryption on passes, while TD2 with encryption on, or TD1 with encryption off,
        // throws TJ344 for LOGMECH. A null logmech or the client default mechanism skips the
        // check.
        if(!con.getUsingClientDefaultMech() && 
            lm != null && (!con.getEncryptPassword() || !lm.equalsIgnoreCase("TD1")))
        {
            throw ErrorFactory.makeDriverJDBCException("TJ344", "LOGMECH");
        }
        // Data encryption needs both password encryption and an explicit logmech; for example,
        // ENCRYPTDATA with a null logmech throws TJ344 for ENCRYPTDATA.
        if(con.getEncryptData() && (!con.getEncryptPassword() || lm == null))
        {
            throw ErrorFactory.makeDriverJDBCException("TJ344", "ENCRYPTDATA");
        }

        if(con.getEncryptPassword())
        {
            return new FastLoadEncryptMethodState(controller, log);
        }

        return new FastLoadConnectState(controller, log);
    }   
}
