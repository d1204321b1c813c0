/*
 * Declares what the logon state classes need from a connection: logging, URL and logon settings,
 * network IO and packets, authentication-mechanism negotiation, the session character set, and
 * places to store server replies. In the FastLoad logon states, settings are read through it, and
 * results are written back as each reply arrives. These results are the password-encryption flag,
 * the session number, the assign and logon-sequence-number parcels, and the encryption helper.
 */
package com.norsarel.teradata.jdbc;

import com.norsarel.teradata.AuthMechanism;
import com.norsarel.teradata.URLParameters;
import com.norsarel.teradata.jdbc.fastload.FastLoadTeraEncrypt;
import com.norsarel.teradata.jdbc_4.LogonInformation;
import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.AssignRspParcel;
import com.norsarel.teradata.jdbc_4.parcel.ConfigRspParcel;
import com.norsarel.teradata.jdbc_4.parcel.LogonSequenceNumberParcel;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.util.ArrayList;

import org.ietf.jgss.Oid;

public interface GenericTeradataConnection {

  Log getLog();
  String getMachineName();
  URLParameters getURLParameters();
  LogonInformation getLogonInformation();

  TDNetworkIOIF getIO() throws JDBCException;
  TDPacket getPacket();
  TDPacket getPacket(int size);
  void returnPacket(TDPacket pkt);

  String getlogmech();
  String getlogdata();
  /**
   * In the FastLoad logon, serverHasAuthMechs decides whether the assign packet carries an SSO
   * request or a config request. It also decides whether the assign reply leads to the
   * encryption-context state.
   */
  void addServerAuthMech(AuthMechanism recvdAuthMech);
  ArrayList getServerAuthMechs();
  boolean serverHasAuthMechs();
  AuthMechanism getAuthMethod();
  void setAuthMethod(AuthMechanism authChosen);
  long getAuthenticationNonce();
  Oid getServerDefaultAuthMethodOid();
  void setServerDefaultAuthMethodOid(Oid serverDefOid);
  boolean getUsingClientDefaultMech();
  void setUsingClientDefaultMech(boolean value);

  String getCharSet();
  /**
   * Written into each FastLoad logon packet header as the host character set.
   */
  byte getTdSessionCharSetCode()
    throws JDBCException;
  void setAssignRspParcel(AssignRspParcel assignRspObj);
  void setConfigResponse(ConfigRspParcel configResponseParcel);

  void setLogonSequenceNumberParcel(LogonSequenceNumberParcel logonSequenceNumberParcel);

  boolean isUTF_CredentialSupported();
  void setUTF_CredentialSupported(boolean flag);

  FastLoadTeraEncrypt getTeraEncrypt();
  void setTeraEncrypt(FastLoadTeraEncrypt encrypt);

  boolean getSSOSupported();
  void setSSOSupported(boolean flag);

  boolean getEncryptData();
  /**
   * Set from the assign reply's header, then read to choose the next state and to mark the connect
   * packet encrypted.
   */
  boolean getEncryptPassword();
  void setEncryptPassword(boolean encryptPassword);

  /**
   * Filled from the assign reply's LAN header and copied into the connect packet's header.
   */
  int getSessionNum();
  void setSessionNum(int sessionNum);

  int getRequestNum();

  /**
   * Passed to the session options parcel of the FastLoad connect request.
   */
  char getTransactionSemantics();

}
