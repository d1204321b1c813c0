/*
 * Sends the opening configuration request of a FastLoad logon and records the server's answer on
 * the shared connection. action() takes the controller's reused packet and writes one
 * client-config parcel carrying a TDGSS feature. It then clears the packet, reads the reply into
 * the same buffer and walks its parcels. From them it stores the config response, the UTF
 * credential flag and each server authentication mechanism. It returns null, so a loop that runs
 * states until null stops after this one state.
 */
package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.AuthMechanism;
import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.AuthMechParcel;
import com.norsarel.teradata.jdbc_4.parcel.ClientConfigParcel;
import com.norsarel.teradata.jdbc_4.parcel.ConfigFeatureTdgss;
import com.norsarel.teradata.jdbc_4.parcel.ConfigRspParcel;
import com.norsarel.teradata.jdbc_4.parcel.GtwConfigParcel;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.statemachine.TDParcelState;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

public class FastLoadInitDBConfigState implements TDParcelState {
  private FastLoadLogonController fc;

  protected Log log;

  public FastLoadInitDBConfigState(FastLoadLogonController fc, Log log) {
    this.fc = fc;
    this.log = log;
  }

  /**
   * This overload ignores its argument and returns null; the exchange happens in action().
   */
  public TDParcelState action(Parcel parcel) throws JDBCException {
    return (null);
  }

  public TDParcelState action() throws JDBCException {
    ConfigFeatureTdgss q;
    Parcel hdr;
    TDPacket packet = null;

    /* Initiate Packet */
    packet = fc.getPacket();
    TDNetworkIOIF io = fc.getNetworkIO();

    packet.setInitParcelPosition();
    packet.setLANKind((byte) 10);
    packet.setByteVar((byte) 7);
    packet.setHostCharSet((byte) -1);

    hdr = new ClientConfigParcel(log);
    q = new ConfigFeatureTdgss(log);
    ((ClientConfigParcel) hdr).addFeature(q);
    packet.addParcel(hdr);

    try {
      // toStream() serializes the packet, and the bytes go out through the connection's encryption
      // object; a failure is logged and rethrown unchanged.
      packet.toStream().writeStream(io, fc.getGenericTeradataConnection().getTeraEncrypt());
    }
    catch (JDBCException jdbcE) {
      log.error("Exception!!!", jdbcE);
      throw jdbcE;
    }

    // Clear out the Parcel List before receiving
    packet.clear();

    try {
      packet.getBuffer().readStream(io, fc.getGenericTeradataConnection().getTeraEncrypt());
    }
    catch (JDBCException jdbcE) {
      log.error("Exception!!!", jdbcE);
      throw jdbcE;
    }

    // The parcel factory needs the connection's character set before nextParcel() can decode the
    // reply.
    packet.initParcelFactory(fc.getGenericTeradataConnection().getCharSet());

    log.debug(packet.getBuffer());

    // Any flavor other than the three handled throws TJ305 with the flavor number, so one
    // unexpected parcel aborts the exchange even after earlier parcels were stored.
    while ((hdr = packet.nextParcel()) != null) {
      switch (hdr.getFlavor()) {
        case Parcel.PCLCONFIGRESP:
          ConfigRspParcel p = (ConfigRspParcel) hdr;

          fc.getGenericTeradataConnection().setConfigResponse(p);
          break;

        case Parcel.PCLGTWCONFIG:
          GtwConfigParcel gtp = (GtwConfigParcel) hdr;

          fc.getGenericTeradataConnection().setUTF_CredentialSupported(gtp.isUTF_CredentialSupported());

          break;

        case Parcel.PCLAUTHMECH:
          AuthMechParcel am = (AuthMechParcel) hdr;
          AuthMechanism mech = new AuthMechanism(am.getMechOid());

          if (log.isDebugEnabled())
              log.debug("New Server Mechanism: " + mech.getUserName() + "   " + mech.getName());
          fc.getGenericTeradataConnection().addServerAuthMech(mech);

          // Every mechanism joins the server list; only one flagged as default also sets the
          // server default OID.
          if (am.isDefaultMechanism()) {
            fc.getGenericTeradataConnection().setServerDefaultAuthMethodOid(am.getMechOid());
            if (log.isDebugEnabled()) log.debug(" Default Server Mechanism is: " + am.getMechOidString());
          }

          break;

        default:
          throw ErrorFactory.makeDriverJDBCException("TJ305", Integer.toString(hdr.getFlavor()));	// have badData
      }
    }

    return (null);
  }
}
