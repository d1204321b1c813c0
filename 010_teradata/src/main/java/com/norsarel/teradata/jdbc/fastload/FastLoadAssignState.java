/*
 * Builds and sends the first FastLoad logon packet. The packet holds an assign parcel naming the
 * user. It is followed by an SSO request carrying the first security-context token when the server
 * listed authentication mechanisms, or by a config request otherwise. The header gets the LAN
 * kind, a byte value, the authentication nonce and the host character set before parcels are
 * added. The serialized packet is written through the connection's encryption helper, and the
 * assign-response state reads the reply.
 */
package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.AssignParcel;
import com.norsarel.teradata.jdbc_4.parcel.ConfigParcel;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.parcel.SSORequestParcel;
import com.norsarel.teradata.jdbc_4.statemachine.TDParcelState;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

public class FastLoadAssignState implements TDParcelState{
    private FastLoadLogonController controller;
    protected Log log;

    public FastLoadAssignState(FastLoadLogonController controller, Log log)
    {
        this.controller = controller;
        this.log = log;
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
        AssignParcel assign = null;
        TDPacket packet = controller.getPacket();
        TDNetworkIOIF io = controller.getNetworkIO();
        String charSet = controller.getGenericTeradataConnection().getCharSet();

        packet.setInitParcelPosition();

        packet.setLANKind((byte) 1);

        packet.setByteVar((byte) 0x07); 
        // The connection's authentication nonce is stamped into the header; the connect packet
        // uses the same value.
        packet.setAuthentication(controller.getGenericTeradataConnection().getAuthenticationNonce());
        packet.setHostCharSet(controller.getGenericTeradataConnection().getTdSessionCharSetCode());
        assign = new AssignParcel(charSet, log);
        assign.setUserName(controller.getLogon().getUserName());

        packet.addParcel(assign);
        if(controller.getGenericTeradataConnection().serverHasAuthMechs())
        {
            FastLoadTeraEncrypt teraEncrypt = null;
            // A new encryption helper for the chosen mechanism is stored on the connection before
            // the write. The write below and the assign-response read both use this helper.
            teraEncrypt = new FastLoadTeraEncrypt(controller.getGenericTeradataConnection(), 
            controller.getGenericTeradataConnection().getAuthMethod().getName());

            byte[] token = teraEncrypt.getIntoken();
            controller.getGenericTeradataConnection().setTeraEncrypt(teraEncrypt);
            // The helper's token is passed whole, offset 0 to its full length, to start the
            // security context.
            byte[] result = teraEncrypt.initSecContext(token, 0, token.length);
            // A null result ends logon with driver error TJ343 before anything is sent.
            if(result == null)
            {
                throw ErrorFactory.makeDriverJDBCException("TJ343");
            }
            SSORequestParcel ssoRequest = new SSORequestParcel(charSet, log);
            // The current trip number goes into the request, then the helper's counter is advanced
            // for the next exchange.
            ssoRequest.setTrip(teraEncrypt.getTrip());
            teraEncrypt.incTrip();
            ssoRequest.setAuthData(result);
            ssoRequest.setMethod(teraEncrypt.getSSOAuthMethod());
            packet.addParcel(ssoRequest);       
        }
        else
        {
            packet.addParcel(new ConfigParcel(charSet, log));
        }

        // Serializes the header and all parcels into the buffer that is logged and written next,
        // so it must follow the last addParcel.
        packet.toStream();

        // Send the request
        log.debug(packet.getBuffer());
        packet.getBuffer().writeStream(io, controller.getGenericTeradataConnection().getTeraEncrypt());


        // The reply is read by the assign-response state, which shares this controller's packet
        // and IO.
        return new FastLoadAssignRspState(controller, log);
    }
}
