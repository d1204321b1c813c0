/*
 * Runs the FastLoad logoff: starting from FastLoadLogOffState, run() calls action() until a state
 * returns null, holding the lock on the connection's IO object, then hands the packet back to the
 * connection.
 */
package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.jdbc.GenericTeradataConnection;
import com.norsarel.teradata.jdbc_4.statemachine.TDParcelState;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.sql.SQLException;

public class FastLoadLogoffController extends FastLoadStateController {

  public FastLoadLogoffController(GenericTeradataConnection genericCon) throws JDBCException {
    super(genericCon);
  }

  public void run() throws SQLException {

    TDParcelState state = new FastLoadLogOffState(this, log);
    synchronized (io) {
      while (state != null) {
        try {
          state = state.action();
        }
        catch (JDBCException jdbcex) {
          throw jdbcex;
        }
      }
      genericTdatCon.returnPacket(packet);
    }
  }
}
