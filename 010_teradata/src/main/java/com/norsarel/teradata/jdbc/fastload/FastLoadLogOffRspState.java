/*
 * Reads the server's reply to a FastLoad logoff and accepts it only if every parcel is a success
 * parcel. action() clears the controller's packet and reads into its buffer through the
 * connection's encryption object. It then prepares the parcel factory with the connection's
 * character set and walks the parcels. Any other flavor is logged and raised as TJ305; otherwise
 * it returns null, ending the logoff controller's loop.
 */
package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.statemachine.TDParcelState;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

public class FastLoadLogOffRspState implements TDParcelState {
  private FastLoadLogoffController fc;
  protected Log log;

  public FastLoadLogOffRspState(FastLoadLogoffController fc, Log log) {
    this.fc = fc;
    this.log = log;
  }

  public TDParcelState action(Parcel parcel) throws JDBCException {
    return (null);
  }

  public TDParcelState action() throws JDBCException {
    TDNetworkIOIF io = null;
    TDPacket packet = null;
    Parcel hdr;

    /* Initialize Packet */
    packet = fc.getPacket();
    io = fc.getNetworkIO();
    // Clearing first drops the logoff request parcels that were just sent from this same packet.
    packet.clear();

    try {
      packet.getBuffer().readStream(io, fc.getGenericTeradataConnection().getTeraEncrypt());
    }
    catch (JDBCException jdbcE) {
      throw jdbcE;
    }

    // Get the Parcels
    packet.initParcelFactory(fc.getGenericTeradataConnection().getCharSet());

    log.debug(packet.getBuffer());

    while ((hdr = packet.nextParcel()) != null) {
      switch (hdr.getFlavor()) {
        case Parcel.PCLSUCCESS:
          break;

        default:
          log.error("LogOffRspState receive an un-expected parcel with flavor: " + hdr.getFlavor());

          throw ErrorFactory.makeDriverJDBCException("TJ305", Integer.toString(hdr.getFlavor()));
      }
    }

    return (null);
  }
}
