/*
 * Base for the FastLoad logon and logoff controllers. It holds the connection, that connection's
 * IO object and log, and one packet that states borrow through getPacket().
 */
package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.jdbc.GenericTeradataConnection;
import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.sql.SQLException;

public abstract class FastLoadStateController {
  protected GenericTeradataConnection genericTdatCon;
  protected TDNetworkIOIF io;
  protected Log log;
  protected TDPacket packet;

  public FastLoadStateController(GenericTeradataConnection genericCon) throws JDBCException {
    genericTdatCon = genericCon;
    io = genericTdatCon.getIO();
    log = genericTdatCon.getLog();
  }

  protected abstract void run() throws SQLException;

  /**
   * The first call borrows a packet from the connection; later calls clear and reuse the same one.
   * Either way a new LAN header is set before returning.
   */
  public TDPacket getPacket() {
    if (packet != null)
      packet.clear();
    else packet = genericTdatCon.getPacket();
    packet.newLanHeader();
    return packet;
  }

  /**
   * Keeps the held packet if its buffer capacity is at least size; otherwise returns it and
   * borrows one sized to size. With capacity 4096, size 8192 swaps packets while size 2048 only
   * clears.
   */
  public TDPacket getPacket(int size) {
    if (packet != null) {
      if (packet.getBuffer().capacity() >= size)
        packet.clear();
      else {
        genericTdatCon.returnPacket(packet);
        packet = genericTdatCon.getPacket(size);
      }
    } else packet = genericTdatCon.getPacket(size);
    packet.newLanHeader();
    return packet;
  }

  public GenericTeradataConnection getGenericTeradataConnection() {
    return (genericTdatCon);
  }

  public TDNetworkIOIF getNetworkIO() {
    return (io);
  }
}
