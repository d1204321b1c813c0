/*
 * Base class for Iplugin implementations. It holds the session, item id and name that Plugin sets
 * before a run, and it collects the error and status messages that Plugin copies to the session
 * afterwards. Subclasses supply execute, the description and the name lists. The Plugin-taking
 * name lookups defer to the argument-free versions, and validation and verification return empty
 * lists unless overridden.
 */
package com.norsalor.bridgegate.plugin;

import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PluginBase implements Iplugin, Serializable
{
  private static final long serialVersionUID = 1L;
  
  protected String wfItemId;
  
  protected String wfItemName;
  
  protected WFSession wfSession = null;
  
  /**
   * Messages build up for the life of the instance; because Plugin creates a new instance for each
   * run, each run starts with empty lists.
   */
  private ArrayList errorList = new ArrayList();
  
  private ArrayList statusList = new ArrayList();
  
  protected transient OutboundLoopProcessor oblp = null;
  
  /**
   * Replaces each value in place with the session's expansion of it; putting an existing key does
   * not change the map's structure, so iterating over the entries can go on. Needs wfSession set.
   */
  public void expandInboundMapNames(HashMap<String, String> hm)
  {
    for (Map.Entry<String, String> entry : hm.entrySet())
    {
      String key = entry.getKey();
      String value = entry.getValue();
      value = this.wfSession.expandWithSessionVars("", value);
      hm.put(key, value);
    }
  }
  
  public void setOutboundLoopProcessor(OutboundLoopProcessor o)
  {
    this.oblp = o;
  }
  
  public ArrayList getErrorMessages()
  {
    return this.errorList;
  }
  
  public ArrayList getStatusMessages()
  {
    return this.statusList;
  }
  
  public void appendErrorMessage(String st)
  {
    this.errorList.add(st);
  }
  
  public void appendErrorMessages(ArrayList ls)
  {
    this.errorList.addAll(ls);
  }
  
  public void appendErrorMessages(Iterable<String> ls)
  {
    for (String item : ls) {
      this.errorList.add(item);
    }
  }
  
  public void appendStatusMessage(String st)
  {
    this.statusList.add(st);
  }
  
  public void appendStatusMessages(List<String> list)
  {
    this.statusList.addAll(list);
  }
  
  public ArrayList getOutboundMapNames(Plugin plugin)
  {
    return getOutboundMapNames();
  }
  
  public ArrayList getInboundArgumentNames(Plugin plugin)
  {
    return getInboundArgumentNames();
  }
  
  public WFSession getWfSession()
  {
    return this.wfSession;
  }
  
  public void setWfSession(WFSession session)
  {
    this.wfSession = session;
  }
  
  public String getWfItemId()
  {
    return this.wfItemId;
  }
  
  public void setWfItemId(String wfItemId)
  {
    this.wfItemId = wfItemId;
  }
  
  public String getWfItemName()
  {
    return this.wfItemName;
  }
  
  public void setWfItemName(String wfItemName)
  {
    this.wfItemName = wfItemName;
  }
  
  public ArrayList validateInboundParam()
  {
    return new ArrayList();
  }
  
  /**
   * Direction of the predefined connections a plugin's PREDEFINED argument names; null when it
   * uses none. Plugins on predefined connections override it.
   */
  public String getPredefinedDirection()
  {
    return null;
  }
  
  public void stopPlugin() {}
  
  /**
   * "" when no session is set.
   */
  public String getWfKey()
  {
    String retVal = "";
    if (this.wfSession != null) {
      retVal = this.wfSession.getWorkflow().getWfKey();
    }
    return retVal;
  }
  
  /**
   * A new empty list on each call, so callers may add to it.
   */
  public List<Warning> verifyPlugin(Plugin pluginItem)
  {
    List<Warning> warnings = new ArrayList(1);
    return warnings;
  }
}
