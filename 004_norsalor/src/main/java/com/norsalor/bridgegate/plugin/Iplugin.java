/*
 * Contract for a workflow plugin class. A Plugin item creates the class by name and hands it the
 * session, item id, name and loop processor. It then has the plugin expand its inbound arguments,
 * runs it, and collects its outbound map, error messages and status messages.
 */
package com.norsalor.bridgegate.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface Iplugin
{
  public void expandInboundMapNames(HashMap<String, String> hm);
  
  /**
   * Receives the expanded inbound arguments, to which Plugin.execute adds WF_ITEM_ID; the returned
   * map becomes the item's outbound argument map.
   */
  public HashMap<String, ? extends Object> execute(HashMap<String, String> args)
    throws BridgeGateException;
  
  public ArrayList getInboundArgumentNames();
  
  public ArrayList getOutboundMapNames();
  
  public ArrayList getInboundArgumentNames(Plugin pluginItem);
  
  public ArrayList getOutboundMapNames(Plugin pluginItem);
  
  public WFSession getWfSession();
  
  public void setWfSession(WFSession session);
  
  public void setWfItemId(String wfItemId);
  
  public void setWfItemName(String wfItemName);
  
  public String getPluginDescription();
  
  public ArrayList getStatusMessages();
  
  public ArrayList getErrorMessages();
  
  public void appendErrorMessage(String message);
  
  public void appendStatusMessage(String message);
  
  public ArrayList validateInboundParam();
  
  public void setOutboundLoopProcessor(OutboundLoopProcessor processor);
  
  public List<Warning> verifyPlugin(Plugin pluginItem);
  
  public void stopPlugin();
}
