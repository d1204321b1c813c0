/*
 * Builds and sends the FastLoad logoff request, the first state in the logoff controller's loop.
 * action() resets the controller's packet and stamps it with the connection's session number,
 * request number and authentication nonce. It then adds one logoff parcel, serializes it and
 * writes it. It returns a FastLoadLogOffRspState for the same controller, so the loop reads the
 * reply next.
 */
package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.LogOffParcel;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.statemachine.TDParcelState;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

public class FastLoadLogOffState implements TDParcelState {
  private FastLoadLogoffController fc;
  protected Log log;

  public FastLoadLogOffState(FastLoadLogoffController fc, Log log) {
    this.fc = fc;
    this.log = log;
  }

  public TDParcelState action(Parcel parcel) throws JDBCException {
    return (null);
  }

  public TDParcelState action() throws JDBCException {
    TDNetworkIOIF io = null;
    TDPacket packet = null;

    /* Initiate Packet */
    packet = fc.getPacket();
    io = fc.getNetworkIO();

    packet.clear();
    packet.setInitParcelPosition();
    packet.setLANKind((byte) 8);
    packet.setSessionNumber(fc.getGenericTeradataConnection().getSessionNum());
    packet.setRequestNumber(fc.getGenericTeradataConnection().getRequestNum());
    packet.setHostCharSet((byte) -65);
    packet.setAuthentication(fc.getGenericTeradataConnection().getAuthenticationNonce());
    packet.addParcel(new LogOffParcel(log));
    // toStream() is called for its effect on the buffer; the debug line and the write below use
    // getBuffer(), not its return value.
    packet.toStream();

    log.debug(packet.getBuffer());

    try {
      packet.getBuffer().writeStream(io, fc.getGenericTeradataConnection().getTeraEncrypt());
    }
    catch (JDBCException jdbcE) {
      throw jdbcE;
    }

    return (new FastLoadLogOffRspState(fc, log));
  }
}
