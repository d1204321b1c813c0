/*
 * Runs the encryption-context handshake step of the FastLoad logon. It takes the connection's
 * FastLoadTeraEncrypt, creating and storing one if needed, then loops: each input token goes to
 * initSecContext, any output token is sent in an SSO request parcel, and the reply's SSO response
 * becomes the next input token. The loop ends once the context reports it is established, and the
 * controller then moves on to FastLoadConnectState. Error, failure and unexpected parcels abort
 * the logon with a JDBCException, and any other throwable is wrapped as an I/O exception.
 */
package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.ErrorParcel;
import com.norsarel.teradata.jdbc_4.parcel.FailureParcel;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.parcel.SSORequestParcel;
import com.norsarel.teradata.jdbc_4.parcel.SSOResponseParcel;
import com.norsarel.teradata.jdbc_4.statemachine.TDParcelState;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.Errors;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

public class FastLoadEncryptContextState implements TDParcelState {

    /**
     * Supplies the network IO, the packets and the shared connection that every logon state works
     * through.
     */
    private FastLoadLogonController controller;
    private FastLoadTeraEncrypt myEncrypt = null;
    protected Log log;

    /**
     * The constructor needs the <code>FastLoadLogonController</code> that
     * created this state.
     *
     * @param controller the <code>FastLoadLogonController</code> whose state it is.
     * @param log        the log to write to
     */

    public FastLoadEncryptContextState(FastLoadLogonController controller, Log log) {
        this.controller = controller;
        this.log = log;
    }

    public TDParcelState action() throws JDBCException {

        TDNetworkIOIF io = controller.getNetworkIO();
        try {

            // An encrypt object already on the connection is reused. Only when none exists is a
            // new one created and stored, so the writeStream and readStream calls below, which
            // fetch it back from the connection, get this same instance.
            myEncrypt = controller.getGenericTeradataConnection().getTeraEncrypt();
            if (myEncrypt == null) {
                myEncrypt = new FastLoadTeraEncrypt(controller.getGenericTeradataConnection());
                controller.getGenericTeradataConnection().setTeraEncrypt(myEncrypt);

            }

            String charSetTranslation = "ASCII";
            // The first input token comes from the encrypt object itself. Each later round
            // replaces it with the auth data from the server's reply.
            byte[] intoken = myEncrypt.getIntoken();
            byte[] outToken;
            do {
                // Reset each round so that a token from an earlier round is never sent again.
                outToken = null;

                TDPacket packet = controller.getPacket();
                packet.clear();
                packet.setInitParcelPosition();
                packet.setLANKind((byte) 12);      // encrypt data
                packet.setByteVar((byte) 0x07);
                packet.setHostCharSet((byte) 0xff);
                packet.setSessionNumber(controller.getGenericTeradataConnection().getSessionNum());

                log.debugByteArray("EncryptContextState calling initSecContext with",
                        intoken);

                outToken = myEncrypt.initSecContext(intoken, 0, intoken.length);

                log.debugByteArray("EncryptContextState called initSecContext and got",
                        outToken);


                // Send an empty token while the context is still being established.
                if (outToken == null && myEncrypt.isEstablished() != true) {
                    outToken = new byte[0];
                }

                // When the context is established and produced no token, nothing is sent or read,
                // and the loop condition then ends the handshake.
                if (outToken != null) {
                    packet.setAuthentication(controller.getGenericTeradataConnection().
                            getAuthenticationNonce());

                    SSORequestParcel encryptData =
                            new SSORequestParcel(charSetTranslation, log);
                    // The current trip value goes into the parcel before it is incremented, so
                    // successive requests carry successive trip numbers, for example n and then
                    // n+1.
                    encryptData.setTrip(myEncrypt.getTrip());
                    myEncrypt.incTrip();
                    encryptData.setAuthData(outToken);
                    encryptData.setMethod(myEncrypt.getSSOAuthMethod());

                    packet.addParcel(encryptData);

                    packet.toStream();
                    log.debug(packet.getBuffer());

                    packet.getBuffer().writeStream(io, controller.getGenericTeradataConnection().
                            getTeraEncrypt());
                    // Clearing after the write lets the same packet buffer receive the server's
                    // reply.
                    packet.clear();

                    // Now wait for a response.
                    packet.getBuffer().readStream(io, controller.getGenericTeradataConnection().
                            getTeraEncrypt());
                    packet.initParcelFactory(controller.getGenericTeradataConnection().
                            getCharSet());

                    // Iterate over the parcels in the received packet and handle them appropriately.
                    Parcel aParcel = null;
                    // Only SSO response parcels are accepted. If one reply holds several of them,
                    // the last one's auth data becomes the next input token.
                    while ((aParcel = packet.nextParcel()) != null) {
                        switch (aParcel.getFlavor()) {
                            case Parcel.PCLSSORESP: {
                                intoken = ((SSOResponseParcel) aParcel).getAuthData();
                                log.debugByteArray("EncryptContextState called getAuthData and got",
                                        intoken);
                            }
                            break;   // end case (Statement)

                            // Check for a failure or error parcel.
                            case Parcel.PCLERROR :
                            {
                                // Error and failure parcels both become a JDBCException that
                                // carries the server's message and code, with the SQLState looked
                                // up from that code.
                                ErrorParcel theParcel = (ErrorParcel)aParcel ;
                                String msg =  "[NCR] [Teradata DBMS] : " + theParcel.getMsg() ;
                                String state = Errors.getSQLState ( theParcel.getCode() );
                                throw new JDBCException(msg, state, theParcel.getCode());
                            }
                            case Parcel.PCLFAILURE:
                            {
                                FailureParcel theParcel = (FailureParcel)aParcel ;
                                String msg =  "[NCR] [Teradata DBMS] : " + theParcel.getMsg() ;
                                String state = Errors.getSQLState ( theParcel.getCode() );
                                throw new JDBCException(msg, state, theParcel.getCode());

                            }

                            default: {
                                // Any other parcel flavor ends the handshake with TJ305, which
                                // names the flavor number.
                                throw ErrorFactory.makeIoJDBCException("TJ305",
                                                                       Integer.toString(aParcel.getFlavor()),
                                                                       io,
                                                                       null,
                                                                       log);
                            }
                        }
                    } // end While aparcel != null


                }

            } while ((myEncrypt.isEstablished() == false));
            // The context details are only shown when debug logging is on.
            if (log.isDebugEnabled()) {
                myEncrypt.showContext();
            }


        } catch (JDBCException e) {
            // A JDBCException is rethrown as it is, so the Throwable catch below does not wrap it
            // a second time.
            throw e;
        } catch (Throwable e) {
            throw ErrorFactory.makeIoJDBCException("TJ331",
                                                   "EncryptContextState action",
                                                   io,
                                                   e,
                                                   log);

        }
        // Reached only after the loop has exited with an established context.
        return new FastLoadConnectState(controller, log);

    }

    /* While in active state should never receive a reply.
     *
     * @param aParcel   the <code>Parcel</code> encountered.
     * @return always null.
     */

    public TDParcelState action(Parcel aParcel) throws JDBCException {
        // This state does all its work in action(), so the parcel-driven variant returns null.
        return null;
    }


}
