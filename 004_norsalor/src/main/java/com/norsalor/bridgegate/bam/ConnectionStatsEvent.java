/*
 * Defines the connection-statistics event for the connectionstats topic, with power-of-two type
 * codes and lookup tables between codes and names. The socket-aware constructor fills the event's
 * data map according to the type, writing the keys that ConnectionStats.updateStats reads,
 * including EVENT_TYPE as the decimal code string. toString looks the type up in typesByCode to
 * print its name.
 */
package com.norsalor.bridgegate.bam;

import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;

public class ConnectionStatsEvent
  extends BridgeGateEvent
{
  private static final long serialVersionUID = 4331027655615212078L;
  public static final String EVENT_TOPIC = "topic/bridgegate/connectionstats";
  /**
   * Each code is a distinct power of two, from 2 to 2048; consumers compare them as decimal
   * strings through EVENT_TYPE.
   */
  public static final int ADD_PORT = 2;
  public static final int ADD_WORKFLOW = 4;
  public static final int REMOVE_WORKFLOW = 8;
  public static final int LISTENING = 16;
  public static final int CONNECTED = 32;
  public static final int DISCONNECTED = 64;
  public static final int READ_DATA = 128;
  public static final int INCREMENT_MESSAGE_COUNT = 256;
  public static final int STOPPED_LISTENING = 512;
  public static final int BAM_EVENT = 1024;
  public static final int CREATE_FAILED = 2048;
  
  public ConnectionStatsEvent() {}
  
  public ConnectionStatsEvent(int type, String detail, Date timestamp)
  {
    super(type, detail, timestamp);
  }
  
  /**
   * Every event carries the cluster host name and address, the listening port and its type code;
   * the other keys depend on the type. Any failure is logged as an error, and the data set so far
   * stays in place.
   */
  public ConnectionStatsEvent(int type, String port, Serializable value1, Serializable value2, Socket connection)
  {
    super(type, "", new Date());
    try
    {
      setData("CLUSTER_HOST_NAME", ConnectionStatsMonitor.getInstance().getHostName());
      setData("CLUSTER_HOST_ADDRESS", ConnectionStatsMonitor.getInstance().getHostAddress());
      setData("LISTENING_PORT", port);
      setData("EVENT_TYPE", type + "");
      // For ADD_PORT, value1 is the keepalive flag and value2 the workflow key. A port that is
      // empty, or that starts with "%", gets a warning message instead of causing a failure.
      if (type == ADD_PORT)
      {
        if (value1 != null) {
          setData("IS_KEEP_ALIVE", value1);
        }
        if (value2 != null) {
          setData("WFKEY", value2);
        }
        if ((port == null) || (port.isEmpty())) {
          setData("EVENT_MESSAGE", "Invalid Port - (No port found)");
        } else if (port.startsWith("%")) {
          setData("EVENT_MESSAGE", "Invalid Port - (Account Data appears NOT setup)");
        }
      }
      else if ((type != ADD_WORKFLOW) && (type != REMOVE_WORKFLOW))
      {
        if (type == READ_DATA)
        {
          if (value1 != null) {
            // value1 must be an Integer byte count; it is widened to BigInteger for DATA_SIZE, so
            // 512 becomes BigInteger 512. Any other type makes the cast throw, and the catch below
            // logs it.
            setData("DATA_SIZE", BigInteger.valueOf(((Integer)value1).intValue()));
          }
        }
        else if (type == CONNECTED)
        {
          // CONNECTED and DISCONNECTED need a socket. A null connection throws here and the catch
          // logs it, so the client and local address keys are left out.
          setData("CLIENT_IP", connection.getInetAddress().getHostAddress());
          setData("CLIENT_PORT", connection.getPort() + "");
          setData("DATA_IP", connection.getLocalAddress().getHostAddress());
          setData("DATA_PORT", connection.getLocalPort() + "");
        }
        else if (type == DISCONNECTED)
        {
          if (value1 != null) {
            setData("REASON", value1);
          }
          if (value2 != null) {
            setData("DETAILS", value2);
          }
          setData("CLIENT_IP", connection.getInetAddress().getHostAddress());
          setData("CLIENT_PORT", connection.getPort() + "");
          setData("DATA_IP", connection.getLocalAddress().getHostAddress());
          setData("DATA_PORT", connection.getLocalPort() + "");
        }
        else if (type == CREATE_FAILED)
        {
          if (value1 != null) {
            setData("REASON", value1);
          }
          // For CREATE_FAILED, the details string is stored both as DETAILS and as EVENT_MESSAGE.
          if (value2 != null)
          {
            setData("DETAILS", value2);
            setData("EVENT_MESSAGE", value2);
          }
        }
      }
      else if (value1 != null) {
        // ADD_WORKFLOW and REMOVE_WORKFLOW carry only the workflow key, passed in value1.
        setData("WFKEY", value1);
      }
    }
    catch (Throwable th)
    {
      Log.error(ConnectionStatsEvent.class, th.getMessage(), th);
    }
  }
  
  public String toString()
  {
    // The name lookup uses the code as a string key, so 32 prints as 32/CONNECTED, and a code
    // missing from the table prints null.
    return this.type + "/" + typesByCode.get(this.type + "") + "-" + this.detail + "-" + this.timestamp + " | DATA: [" + this.dataMap
      .toString() + "]";
  }
  
  /**
   * These tables map code strings to names and names to codes; both are filled once in the static
   * block below.
   */
  public static HashMap<String, String> typesByCode = new HashMap();
  public static HashMap<String, Integer> typesByDescription = new HashMap();
  
  static
  {
    typesByCode.put("2", "ADD_PORT");
    typesByCode.put("4", "ADD_WORKFLOW");
    typesByCode.put("8", "REMOVE_WORKFLOW");
    typesByCode.put("16", "LISTENING");
    typesByCode.put("32", "CONNECTED");
    typesByCode.put("64", "DISCONNECTED");
    typesByCode.put("128", "READ_DATA");
    typesByCode.put("256", "INCREMENT_MESSAGE_COUNT");
    typesByCode.put("512", "STOPPED_LISTENING");
    typesByCode.put("1024", "BAM_EVENT");
    typesByCode.put("2048", "CREATE_FAILED");
    typesByDescription.put("ADD_PORT", Integer.valueOf(ADD_PORT));
    typesByDescription.put("ADD_WORKFLOW", Integer.valueOf(ADD_WORKFLOW));
    typesByDescription.put("REMOVE_WORKFLOW", Integer.valueOf(REMOVE_WORKFLOW));
    typesByDescription.put("LISTENING", Integer.valueOf(LISTENING));
    typesByDescription.put("CONNECTED", Integer.valueOf(CONNECTED));
    typesByDescription.put("DISCONNECTED", Integer.valueOf(DISCONNECTED));
    typesByDescription.put("READ_DATA", Integer.valueOf(READ_DATA));
    typesByDescription.put("INCREMENT_MESSAGE_COUNT", Integer.valueOf(INCREMENT_MESSAGE_COUNT));
    typesByDescription.put("STOPPED_LISTENING", Integer.valueOf(STOPPED_LISTENING));
    typesByDescription.put("BAM_EVENT", Integer.valueOf(BAM_EVENT));
    typesByDescription.put("CREATE_FAILED", Integer.valueOf(CREATE_FAILED));
  }
}
