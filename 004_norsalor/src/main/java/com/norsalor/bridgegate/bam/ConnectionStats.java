/*
 * Keeps per-socket monitoring statistics: lifecycle status, connection and listening timers,
 * connection counts, client address, open client ports, running message and byte totals, and the
 * workflow keys bound to the socket. Callers drive the timers with paired start and stop calls and
 * feed counts through the add and increment methods. Event data maps go to updateStats, which
 * reads the keys that ConnectionStatsEvent writes. Message counts go both into a running total and
 * into a map whose entries expire after 60 seconds, which yields the last-minute figure. The
 * account, group, workflow and name accessors all read the first key the workflow key set iterates
 * to.
 */
package com.norsalor.bridgegate.bam;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.Timer;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.map.PassiveExpiringMap;

public class ConnectionStats
  implements Serializable
{
  private static final long serialVersionUID = -5887063826703960475L;
  
  private com.norsalor.bridgegate.bam.Rule rule;
  private String icon;
  /**
   * Workflow keys bound to this socket. Because it is a HashSet, duplicates collapse, and the
   * first key read by getName, getAccount and the like follows hash order, not insertion order.
   */
  private Set<WorkflowKey> workflowKeys = new HashSet(1);
  private String type;
  private String status;
  private String statusDescr;
  
  private boolean isMonitorable;
  private boolean connectionKeepalive;
  private Timer connectionStartTime;
  private long connectionCount;
  private Timer listeningStartTime;
  private long lastConnectionDuration;
  private long lastListeningDuration;
  private String listeningPort;
  /**
   * Client ports of open connections, added by CONNECTED and removed by DISCONNECTED events in
   * updateStats; transient, so it is left out of the serialized form.
   */
  private transient Set<String> establishedPorts = new HashSet(1);
  private long lastReceivedTime;
  private String clientIP;
  private String clientPort;
  /**
   * Running message total. Null means reset, and getMesssageCount turns null into zero while also
   * clearing messageCountMap.
   */
  private BigInteger messsageCount;
  private BigInteger dataSize;
  private String server;
  private String statusDescrOverride;
  private String eventMessage;
  private boolean isOnPrimary;
  private String portKey;
  /**
   * Maps the System.nanoTime of each addMesssageCount call to the count added. PassiveExpiringMap
   * drops each entry 60 seconds after it was put, so the summed values give a rolling one-minute
   * count; the synchronized wrapper guards concurrent puts.
   */
  private Map<Long, BigInteger> messageCountMap = Collections.synchronizedMap(new PassiveExpiringMap(60L, TimeUnit.SECONDS));
  
  public ConnectionStats()
  {
    // A new record starts in ALERT until a caller sets a live status.
    setStatus("ALERT");
    setStatusDescr("Starting Up");
    this.type = "BridgeGateSocket";
  }
  
  public com.norsalor.bridgegate.bam.Rule getEvent()
  {
    return this.rule;
  }
  
  public void setEvent(com.norsalor.bridgegate.bam.Rule event)
  {
    this.rule = event;
  }
  
  public Set<WorkflowKey> getWfKeys()
  {
    return this.workflowKeys;
  }
  
  public void addWfKey(WorkflowKey wfKey)
  {
    getWfKeys().add(wfKey);
  }
  
  public void removeWfKey(WorkflowKey wfKey)
  {
    try
    {
      getWfKeys().remove(wfKey);
    }
    catch (Exception ex)
    {
      Log.debug(getClass(), "Exception removing wfKey", ex);
    }
  }
  
  public String getType()
  {
    return this.type;
  }
  
  public void setType(String type)
  {
    this.type = type;
  }
  
  public void startConnection()
  {
    // Only the first start counts: a repeated start keeps the running timer, so uptime is measured
    // from the earliest start.
    if (this.connectionStartTime == null)
    {
      this.connectionStartTime = new Timer();
      this.connectionStartTime.start();
    }
  }
  
  public void stopConnection()
  {
    // A stop without a matching start builds and starts a timer here, so the stop below has a
    // timer to work on instead of failing on null.
    if (this.connectionStartTime == null)
    {
      this.connectionStartTime = new Timer();
      this.connectionStartTime.start();
    }
    this.connectionStartTime.stop();
    setLastConnectionDuration(this.connectionStartTime.getTimeMilli());
    // Clearing the timer makes getConnectionUpTime return 0 and lets the next startConnection
    // begin a fresh timer.
    this.connectionStartTime = null;
  }
  
  public long getConnectionUpTime()
  {
    return this.connectionStartTime != null ? this.connectionStartTime
      .getElapsedTimeMilli() : 0L;
  }
  
  public long decrementConnectionCount()
  {
    long newCount = 0L;
    // The count floors at zero: from 1 it becomes and returns 0, and from 0 it stays at 0 and
    // returns 0 rather than going to -1.
    if (this.connectionCount > 0L)
    {
      this.connectionCount = newCount = getConnectionCount() + -1L;
    }
    else
    {
      newCount = 0L;
    }
    return newCount;
  }
  
  public long getConnectionCount()
  {
    return this.connectionCount;
  }
  
  public long incrementConnectionCount()
  {
    return this.connectionCount += 1L;
  }
  
  public void setConnectionCount(long connectionCount)
  {
    this.connectionCount = connectionCount;
  }
  
  public void startListening()
  {
    if (this.listeningStartTime == null)
    {
      this.listeningStartTime = new Timer();
      this.listeningStartTime.start();
    }
  }
  
  public void stopListening()
  {
    // Same pattern as stopConnection: a stop without a start is tolerated, the duration is
    // recorded, and the timer is cleared so getServerUpTime returns 0.
    if (this.listeningStartTime == null)
    {
      this.listeningStartTime = new Timer();
      this.listeningStartTime.start();
    }
    this.listeningStartTime.stop();
    setLastListeningDuration(this.listeningStartTime.getTimeMilli());
    this.listeningStartTime = null;
  }
  
  public long getServerUpTime()
  {
    return this.listeningStartTime != null ? this.listeningStartTime
      .getElapsedTimeMilli() : 0L;
  }
  
  public String getListeningPort()
  {
    return this.listeningPort;
  }
  
  public void setListeningPort(String listeningPort)
  {
    this.listeningPort = listeningPort;
  }
  
  public Set<String> getEstablishedPorts()
  {
    return this.establishedPorts;
  }
  
  public void addEstablishedPorts(String establishedPort)
  {
    // The set already ignores duplicates; this check only skips the add call for a port that is
    // already present.
    if (!getEstablishedPorts().contains(establishedPort)) {
      getEstablishedPorts().add(establishedPort);
    }
  }
  
  public void removeEstablishedPorts(String establishedPort)
  {
    try
    {
      getEstablishedPorts().remove(establishedPort);
    }
    catch (Exception ex)
    {
      Log.debug(getClass(), "Exception removing port", ex);
    }
  }
  
  public long getLastReceivedTime()
  {
    return this.lastReceivedTime;
  }
  
  public void setLastReceivedTime(long lastReceivedTime)
  {
    this.lastReceivedTime = lastReceivedTime;
  }
  
  public String getClientIP()
  {
    return this.clientIP;
  }
  
  public void setClientIP(String clientIP)
  {
    this.clientIP = clientIP;
  }
  
  public String getClientPort()
  {
    return this.clientPort;
  }
  
  public void setClientPort(String clientPort)
  {
    this.clientPort = clientPort;
  }
  
  public BigInteger getMesssageCount()
  {
    // Lazy reset: after clearStats nulls the total, the first read sets it to zero and also
    // empties the one-minute map, so both figures restart together.
    if (this.messsageCount == null)
    {
      this.messsageCount = BigInteger.ZERO;
      this.messageCountMap.clear();
    }
    return this.messsageCount;
  }
  
  public void setMesssageCount(BigInteger messsageCount)
  {
    this.messsageCount = messsageCount;
  }
  
  public void addMesssageCount(BigInteger count)
  {
    // Adds to the running total first; the timestamped entry below feeds
    // getMessageCountLastMinute. Example: adding 3 and then 2 within a minute gives a total of 5
    // and a last-minute sum of 5; 60 seconds after the first add, only 2 remains in the minute
    // figure.
    setMesssageCount(getMesssageCount().add(count));
    try
    {
      this.messageCountMap.put(Long.valueOf(System.nanoTime()), count);
    }
    catch (Exception ex)
    {
      Log.debug(getClass(), " addMesssageCount() error putting into messageCountMap: " + ex.getMessage());
    }
  }
  
  public BigInteger getMessageCountLastMinute()
  {
    BigInteger messageCountLastMinute = BigInteger.ZERO;
    try
    {
      // An empty map means no messages in the last minute, so zero is returned. The guard also
      // keeps reduce from yielding an empty Optional, on which get would throw. Any error is
      // logged at debug level and also yields zero.
      if ((this.messageCountMap != null) && (!this.messageCountMap.isEmpty()))
      {
        messageCountLastMinute = this.messageCountMap.values().stream().reduce(BigInteger::add).get();
      }
    }
    catch (Exception ex)
    {
      Log.debug(getClass(), " addMesssageCount() error putting into messageCountMap: " + ex.getMessage());
    }
    return messageCountLastMinute;
  }
  
  public String getStatus()
  {
    return this.status;
  }
  
  public void setStatus(String status)
  {
    this.status = status;
  }
  
  public static WorkflowKey createWfKeyFmSvc(Service svc)
  {
    // Resolves a service to the key of its containing workflow, using the name of that workflow's
    // first GetData as the key's last part. It returns null when the service, group, workflow
    // name, workflow or GetData is missing, or when any lookup throws.
    WorkflowKey retVal = null;
    try
    {
      if (svc != null)
      {
        BridgeGateController bc = BridgeGateController.getInstance();
        WorkflowGroup wfGroup = bc.getWfGroupByName(svc.getAccountName(), svc.getWFGroup());
        if ((wfGroup != null) && (svc.getContainingWorkflow() != null))
        {
          Workflow workflowFoundThatNeedsToExecute = wfGroup.getWorkflowByName(svc.getContainingWorkflow());
          if (workflowFoundThatNeedsToExecute != null)
          {
            GetData gd = workflowFoundThatNeedsToExecute.getFirstGetData();
            if (gd != null) {
              retVal = new WorkflowKey(svc.getAccountName(), svc.getWFGroup(), workflowFoundThatNeedsToExecute.getName(), gd.getName());
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      Log.debug(ConnectionStats.class, "Error creating WfKey From Svc", ex);
    }
    return retVal;
  }
  
  /**
   * A WFKEY is only added for other event types, and only when it is not
   * already present.
   */
  public void updateStats(HashMap<String, Serializable> dataMap)
  {
    // Each field is updated only when its key is present, so a partial map leaves the other values
    // as they were.
    if (dataMap.containsKey("TYPE")) {
      setType((String)dataMap.get("TYPE"));
    }
    if (dataMap.containsKey("IS_KEEP_ALIVE")) {
      setConnectionKeepalive(Boolean.parseBoolean((String)dataMap.get("IS_KEEP_ALIVE")));
    }
    // EVENT_TYPE holds the event code as a decimal string, as ConnectionStatsEvent writes it, so
    // it is matched against String.valueOf of the constants, e.g. "32" for CONNECTED.
    String eventType = (String)dataMap.get("EVENT_TYPE");
    if ((eventType != null) && (eventType.equalsIgnoreCase(String.valueOf(ConnectionStatsEvent.CONNECTED))))
    {
      if (dataMap.containsKey("CLIENT_IP")) {
        setClientIP((String)dataMap.get("CLIENT_IP"));
      }
      if (dataMap.containsKey("CLIENT_PORT"))
      {
        // The port becomes the latest client port and joins the open-port set; a later
        // DISCONNECTED event with the same port removes it from that set.
        setClientPort((String)dataMap.get("CLIENT_PORT"));
        addEstablishedPorts((String)dataMap.get("CLIENT_PORT"));
      }
    }
    else if ((eventType != null) && (eventType.equalsIgnoreCase(String.valueOf(ConnectionStatsEvent.DISCONNECTED))))
    {
      if (dataMap.containsKey("CLIENT_PORT")) {
        removeEstablishedPorts((String)dataMap.get("CLIENT_PORT"));
      }
    }
    else if (((eventType != null) && (!eventType.equalsIgnoreCase(String.valueOf(ConnectionStatsEvent.REMOVE_WORKFLOW)))) && 
      (dataMap.containsKey("WFKEY")) && 
      (!getWfKeys().contains(dataMap.get("WFKEY")))) {
      addWfKey((WorkflowKey)dataMap.get("WFKEY"));
    }
  }
  
  public long getLastConnectionDuration()
  {
    // While no duration has been recorded and a connection is open, the live elapsed time is
    // returned instead. Once stopConnection stores a value, that value is returned even during
    // later connections.
    return (this.lastConnectionDuration == 0L) && (this.connectionStartTime != null) ? this.connectionStartTime
      .getElapsedTimeMilli() : 
      this.lastConnectionDuration;
  }
  
  public void setLastConnectionDuration(long lastConnectionDuration)
  {
    this.lastConnectionDuration = lastConnectionDuration;
  }
  
  public long getLastListeningDuration()
  {
    // Same rule as getLastConnectionDuration, applied to the listening timer.
    return (this.lastListeningDuration == 0L) && (this.listeningStartTime != null) ? this.listeningStartTime
      .getElapsedTimeMilli() : 
      this.lastListeningDuration;
  }
  
  public void setLastListeningDuration(long lastListeningDuration)
  {
    this.lastListeningDuration = lastListeningDuration;
  }
  
  public void addDataSize(BigInteger size)
  {
    // getDataSize supplies zero after a reset, so an add after clearStats starts from 0.
    setDataSize(getDataSize().add(size));
  }
  
  public BigInteger getDataSize()
  {
    if (this.dataSize == null) {
      this.dataSize = BigInteger.ZERO;
    }
    return this.dataSize;
  }
  
  public void setDataSize(BigInteger dataSize)
  {
    this.dataSize = dataSize;
  }
  
  public String toString()
  {
    // Builds a pipe-separated summary: type, listening port, first workflow key string, server,
    // status, description, both uptimes, keepalive flag, data size, message count, connection
    // count, client ip:port, last durations and open ports.
    StringBuilder sb = new StringBuilder();
    
    sb.append(getClass().getSimpleName()).append("[ ");
    
    sb.append(this.type).append(" | ");
    
    sb.append(getListeningPort()).append(" | ");
    sb.append(!this.workflowKeys.isEmpty() ? this.workflowKeys.iterator().next().getKeyString() : "").append(" | ");
    sb.append(getServer()).append(" | ");
    sb.append(getStatus()).append(" | ");
    sb.append(getStatusDescr()).append(" | ");
    sb.append(getServerUpTime()).append(" | ");
    sb.append(getConnectionUpTime()).append(" | ");
    
    sb.append(isConnectionKeepalive() ? "TRUE" : "FALSE").append(" | ");
    // These getters have side effects: a reset total becomes zero, and a reset message count also
    // empties the one-minute map.
    sb.append(getDataSize() != null ? getDataSize() : Integer.valueOf(0)).append(" | ");
    sb.append(getMesssageCount() != null ? getMesssageCount() : Integer.valueOf(0)).append(" | ");
    sb.append(getConnectionCount()).append(" | ");
    sb.append(getClientIP()).append(":");
    sb.append(getClientPort()).append(" | ");
    sb.append(getLastListeningDuration()).append(" | ");
    sb.append(getLastConnectionDuration()).append(" | ");
    
    sb.append(getEstablishedPorts());
    sb.append(" ]");
    
    return sb.toString();
  }
  
  public String getServer()
  {
    return this.server;
  }
  
  public void setServer(String server)
  {
    this.server = server;
  }
  
  public String getStatusDescr()
  {
    return this.statusDescr;
  }
  
  public void setStatusDescr(String statusDescr)
  {
    this.statusDescr = statusDescr;
  }
  
  public String getStatusDescrOverride()
  {
    return this.statusDescrOverride;
  }
  
  public void setStatusDescrOverride(String statusDescrOverride)
  {
    this.statusDescrOverride = statusDescrOverride;
  }
  
  public String getIcon()
  {
    return this.icon;
  }
  
  public void setIcon(String icon)
  {
    this.icon = icon;
  }
  
  public String getName()
  {
    // Returns an empty string when no key is bound; with several keys, the choice follows hash
    // iteration order.
    String retVal = "";
    if (getWfKeys().size() > 0) {
      retVal = getWfKeys().iterator().next().getName();
    }
    return retVal;
  }
  
  public String getAssociatedNames()
  {
    // Comma-separated names of every bound key. An error during iteration is logged, and the text
    // built so far is returned.
    StringBuilder retVal = new StringBuilder();
    try
    {
      for (WorkflowKey wfKey : getWfKeys())
      {
        if (retVal.length() > 0) {
          retVal.append(", ");
        }
        retVal.append(wfKey.getName());
      }
    }
    catch (Exception ex)
    {
      Log.debug(getClass(), "Exception getting associated workflows", ex);
    }
    return retVal.toString();
  }
  
  public String getAccount()
  {
    String retVal = "";
    if (getWfKeys().size() > 0) {
      retVal = getWfKeys().iterator().next().getAccountName();
    }
    return retVal;
  }
  
  public String getWFGroup()
  {
    String retVal = "";
    if (getWfKeys().size() > 0) {
      retVal = getWfKeys().iterator().next().getWorkflowGroup();
    }
    return retVal;
  }
  
  public String getWorkflow()
  {
    String retVal = "";
    if (getWfKeys().size() > 0) {
      retVal = getWfKeys().iterator().next().getWorkflowName();
    }
    return retVal;
  }
  
  public String getEventMessage()
  {
    return this.eventMessage;
  }
  
  public void setEventMessage(String eventMessage)
  {
    this.eventMessage = eventMessage;
  }
  
  public boolean isConnectionKeepalive()
  {
    return this.connectionKeepalive;
  }
  
  public void setConnectionKeepalive(boolean connectionKeepalive)
  {
    this.connectionKeepalive = connectionKeepalive;
  }
  
  /**
   * Resets only the message and byte totals by nulling them; the next reads turn them into zero
   * and clear the one-minute map. Connection counts, timers and keys are untouched.
   */
  public void clearStats()
  {
    setMesssageCount(null);
    setDataSize(null);
  }
  
  public boolean isMonitorable()
  {
    return this.isMonitorable;
  }
  
  public void setMonitorable(boolean isMonitorable)
  {
    this.isMonitorable = isMonitorable;
  }
  
  public String getAssociatedWorkflows()
  {
    // Works like getAssociatedNames, but joins full key strings with "\n\r".
    StringBuilder retVal = new StringBuilder();
    try
    {
      for (WorkflowKey wfKey : getWfKeys())
      {
        if (retVal.length() > 0) {
          retVal.append("\n\r");
        }
        retVal.append(wfKey.getKeyString());
      }
    }
    catch (Exception ex)
    {
      Log.debug(getClass(), "Exception getting associated workflows", ex);
    }
    return retVal.toString();
  }
  
  public boolean isOnPrimary()
  {
    return this.isOnPrimary;
  }
  
  public void setOnPrimary(boolean isOnPrimary)
  {
    this.isOnPrimary = isOnPrimary;
  }
  
  public String getPortKey()
  {
    return this.portKey;
  }
  
  public void setPortKey(String portKey)
  {
    this.portKey = portKey;
  }
}
