package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.AuthMechanism;
import com.norsarel.teradata.ErrorMessage;
import com.norsarel.teradata.jdbc.GenericTeradataConnection;
import com.norsarel.teradata.jdbc_4.LogonInformation;
import com.norsarel.teradata.jdbc_4.statemachine.TDParcelState;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.ietf.jgss.Oid;

public class FastLoadLogonController extends FastLoadStateController {
  private LogonInformation logon;

  static final String LINE_SEP = System.getProperty("line.separator");


  public FastLoadLogonController(LogonInformation logon, GenericTeradataConnection genericTdatCon) throws JDBCException {
    super(genericTdatCon);
    this.logon = logon;
  }

  /**
   * Logon runs in three steps: exchange config with the server, pick an auth mechanism, then run
   * the assign states.
   */
  public void run() throws SQLException {
    AuthMechanism mech = null;
    Oid oid = null;
    Oid defaultClientMech = null;
    ArrayList server_list = null;
    StringBuffer errMsg = null;
    boolean foundMech;

    // Both state loops run under the io lock, so no other traffic falls between them.
    synchronized (io) {

      /* Initiate Packet */
      TDParcelState state = new FastLoadInitDBConfigState(this, log);
      // Now loop through the parcel states
      while (state != null)
        state = state.action();


      // now check the mech order

      String authMech = genericTdatCon.getlogmech();

      oid = null;
      defaultClientMech = FastLoadTeraEncrypt.getClientDefaultMech(log);


      // Order of choice: an explicit logmech first, then the client default, then the server's
      // default.
      if (authMech != null || defaultClientMech != null) {
        if (authMech != null) {
          // A logmech name with no known oid fails with TJ335.
          oid = FastLoadTeraEncrypt.getOidForName(authMech);

          if (oid != null) {
            // found a valid OID above
          } else {
            throw ErrorFactory.makeDriverJDBCException("TJ335", authMech);
          }
        } else      // use defaultClientMech OR set to null if server does not support mechanisms
        {
          // The client default is used only if the server listed mechanisms; otherwise the auth
          // method is cleared.
          if (genericTdatCon.serverHasAuthMechs()) {
            oid = defaultClientMech;
          } else {
            oid = null;
            genericTdatCon.setAuthMethod(null);
          }
          if (defaultClientMech != null) {
            genericTdatCon.setUsingClientDefaultMech(true);
          }
        }

        /* 
           ** Check if the mechanism is supported by the server. If not, throw exception.
           */

        if (genericTdatCon.serverHasAuthMechs()) {
          foundMech = false;
          server_list = genericTdatCon.getServerAuthMechs();

          for (Iterator i = server_list.iterator(); i.hasNext();) {
            mech = (AuthMechanism) i.next();

            // oid is never null here. It comes from logmech, or, when logmech is null, from the
            // client default, which the outer test proved non-null.
            if (oid.equals(mech.getOid())) {
              foundMech = true;
              genericTdatCon.setAuthMethod(new AuthMechanism(oid));
              break;
            }
          }       // end cycle thru server list

          // throw exception if the mech is not in server list
          if (!foundMech) {
            // The error names the requested mechanism and lists every mechanism the server
            // offered.
            errMsg = new StringBuffer(1000);

            errMsg.append(LINE_SEP + ErrorMessage.Format1(ErrorMessage.messages.getString("TJ340"), authMech));

            errMsg.append(LINE_SEP + ErrorMessage.messages.getString("TJ337"));

            for (Iterator j = server_list.iterator(); j.hasNext();) {
              mech = (AuthMechanism) j.next();
              errMsg.append(LINE_SEP + mech.getUserName() + "  " + mech.getName());
            }

            throw ErrorFactory.makeDriverJDBCException("TJ341", new String(errMsg));
          }
        }           // server has mechs
      }             // clientMechs  OR defaultClienMech not null
      else
      // no specified mech and default client mech is null
      {
        // then check if server has Mechs
        if (genericTdatCon.serverHasAuthMechs()) {
          // Reached only with logmech null. A server that lists mechanisms but marks none as
          // default fails with TJ333.
          if (genericTdatCon.getServerDefaultAuthMethodOid() == null) {
            throw ErrorFactory.makeDriverJDBCException("TJ333", authMech);
          } else {
            genericTdatCon.setAuthMethod(new AuthMechanism(genericTdatCon.getServerDefaultAuthMethodOid()));
          }
        }
      }

      // The second state
      state = new FastLoadAssignState(this, log);

      // Now loop through the parcel states
      while (state != null)
        state = state.action();

      // The packet goes back to the connection once both state loops have finished.
      genericTdatCon.returnPacket(packet);

    }
  }


  public LogonInformation getLogon() {
    return logon;
  }

  public void setLogon(LogonInformation logon) {
    this.logon = logon;
  }

}
