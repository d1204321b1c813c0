package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.parcel.SSOAuthMethodParcel;
import com.norsarel.teradata.jdbc_4.parcel.SSOAuthResponseParcel;
import com.norsarel.teradata.jdbc_4.statemachine.TDParcelState;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

public class FastLoadEncryptMethodState implements TDParcelState {

    private FastLoadLogonController controller;
    protected Log log;

    /**
     * The constructor needs the <code>FastLoadLogonController</code> that
     * created this state.
     *
     * @param controller the <code>FastLoadLogonController</code> whose state it is.
     * @param log        the log to write to
     */

    public FastLoadEncryptMethodState(FastLoadLogonController controller, Log log) {
        this.controller = controller;
        this.log = log;
    }

    /**
     * Executed when this state is made active. Asks the server for its
     * authentication methods and checks that encryption is among them.
     *
     * @return the new <code>TDParcelState</code> to introduce.
     */

    public TDParcelState action() throws JDBCException {
        // Begin, get the network IO for conversation about logon.
        TDNetworkIOIF io = controller.getNetworkIO();

        TDPacket packet = null;
        packet = controller.getPacket();
        packet.clear();
        packet.setInitParcelPosition();
        packet.setLANKind((byte) 11);      // encrypt method
        packet.setByteVar((byte) 0x07);
        packet.setAuthentication(controller.getGenericTeradataConnection().getAuthenticationNonce());

        packet.setSessionNumber(controller.getGenericTeradataConnection().getSessionNum());

        SSOAuthMethodParcel encryptMethod = new SSOAuthMethodParcel(log);
        packet.addParcel(encryptMethod);

        packet.toStream();
        log.debug(packet.getBuffer());
        packet.getBuffer().writeStream(io, controller.getGenericTeradataConnection().
                getTeraEncrypt());
        packet.clear();

        // Now wait for a response.
        packet.getBuffer().readStream(io, controller.getGenericTeradataConnection().
                getTeraEncrypt());
        packet.initParcelFactory(controller.getGenericTeradataConnection().
                getCharSet());

        // Iterate over the parcels in the received packet and handle them appropriately.
        boolean foundEncrypt = false;
        Parcel aParcel = null;
        // Every parcel in the reply must be an SSO auth response; any other flavor stops the logon
        // with TJ305.
        while ((aParcel = packet.nextParcel()) != null) {
            switch (aParcel.getFlavor()) {

                case Parcel.PCLSSOAUTHRESP: {
                    byte[] methods = ((SSOAuthResponseParcel) aParcel).getMethods();
                    for (int i = 0; i < methods.length; i++) {
                        // The loop breaks at the first match; method code 8 is the one this state
                        // requires.
                        if (methods[i] == 8) { // encryption method
                            foundEncrypt = true;
                            break;
                        }


                    }
                }
                break;   // end case (Statement)

                default: {
                    throw ErrorFactory.makeDriverJDBCException("TJ305", Integer.toString(aParcel.
                            getFlavor()));
                }
            }
        } // end While aparcel != null

        // When the server lists no encryption method the logon stops with TJ317 and the context
        // exchange never starts.
        if (!foundEncrypt) {
            throw ErrorFactory.makeDriverJDBCException("TJ317");
        }
        // The next state runs the encryption context token exchange.
        return new FastLoadEncryptContextState(controller, log);
    }

    /**
     * While in active state should never receive a reply.
     *
     * @param parcel the <code>Parcel</code> encountered.
     * @return always null.
     */

    public TDParcelState action(Parcel parcel) throws JDBCException {

        return null;
    }

}
