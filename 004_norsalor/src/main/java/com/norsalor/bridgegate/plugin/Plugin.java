/*
 * Holds the settings of one plugin step in a workflow: the class name, inbound arguments, outbound
 * results and field lists. execute creates a fresh Iplugin instance from the class name by
 * reflection, falling back to the plugin jars under lib when the class is not on the class path.
 * It wires that instance to the session, item id and loop processor, then runs it on an expanded
 * copy of the inbound arguments and stores the returned map. Timing statistics and the plugin's
 * messages are handed to the session afterwards. wfSession and wfItemId must be set before execute
 * or verifyPlugin is called.
 */
package com.norsalor.bridgegate.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.ItemStats;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Plugin extends TemplateItem implements Serializable, Cloneable
{
  static final long serialVersionUID = 5937680639870706317L;
  
  /**
   * Argument name to configured value; read through getInboundArgMap, which creates it on first
   * use.
   */
  protected HashMap<String, String> inboundArgMap;
  
  /**
   * Results of the last run, keyed by outbound name; replaced by a copy of whatever the plugin
   * returns.
   */
  protected HashMap<String, Object> outboundArgMap;
  
  protected ArrayList<Field> inboundFieldList = new ArrayList();
  
  protected ArrayList<Field> outboundFieldList = new ArrayList();
  
  /**
   * Fully qualified name of the Iplugin class to create; a null or empty name makes execute fail
   * with ERR_EMPTY_PLUGIN_PARAM.
   */
  protected String className = "";
  
  protected String pluginPath;
  
  protected WFSession wfSession;
  
  private String wfItemId;
  
  private String wfItemName;
  
  private boolean isDrawn = false;
  
  /**
   * Transient, so a deserialized item has no loop processor until setOutboundLoopProcessor is
   * called again; it is passed to each new plugin instance in execute.
   */
  private transient OutboundLoopProcessor oblp = null;
  
  private int verifyType;
  
  private String verifyPluginName;
  
  private String verifyForName;
  
  private String verifyGroupName;
  
  private String description;
  
  public void setOutboundLoopProcessor(OutboundLoopProcessor o)
  {
    this.oblp = o;
  }
  
  /**
   * Needs wfSession set, because the empty-name error is reported to it as a status message before
   * being thrown.
   */
  private Iplugin newPluginInstance()
    throws BridgeGateException
  {
    if ((this.className == null) || (this.className.length() == 0))
    {
      this.wfSession.appendStatusMessage(LocalizedText.encodeKey("ERR_EMPTY_PLUGIN_PARAM"), this.wfItemId);
      throw new BridgeGateException(LocalizedText.encodeKey("ERR_EMPTY_PLUGIN_PARAM"));
    }
    Iplugin pIn = null;
    
    pIn = newPluginInstance(this.className, this.wfItemId, this.wfSession);
    
    return pIn;
  }
  
  @Deprecated
  public static Iplugin getPluginInstance(Iplugin pIn, String className, String wfItemId, WFSession wfSession)
    throws BridgeGateException
  {
    return newPluginInstance(className, wfItemId, wfSession);
  }
  
  /**
   * Reports a loading failure as a status message on the workflow item and then rethrows it, so
   * the caller still sees the exception.
   */
  private static Iplugin newPluginInstance(String className, String wfItemId, WFSession wfSession)
    throws BridgeGateException
  {
    try
    {
      Iplugin plugin = newPluginInstance(className);
      
      return plugin;
    }
    catch (BridgeGateException e)
    {
      wfSession.appendStatusMessage(e.getLocalizedMessage(), wfItemId);
      throw e;
    }
  }
  
  /**
   * Each call creates a new instance and nothing is cached, so plugin fields, including its
   * message lists, last only for one run.
   */
  public static Iplugin newPluginInstance(String className)
    throws BridgeGateException
  {
    Iplugin pIn = null;
    try
    {
      // Uses the loader that loaded Plugin; a class not on its class path is looked for in the
      // plugin jars under lib. It needs a public no-arg constructor.
      pIn = (Iplugin)loadPluginClass(className).newInstance();
      
      return pIn;
    }
    catch (ClassNotFoundException e)
    {
      // Each failure is wrapped with a localized key followed by the class name, keeping the
      // cause.
      throw new BridgeGateException(LocalizedText.encodeKey("ERR_LOC_PLUGIN_") + className, e);
    }
    catch (InstantiationException e)
    {
      throw new BridgeGateException(LocalizedText.encodeKey("ERR_INSTANTIATE_PLUGIN_") + className, e);
    }
    catch (IllegalAccessException e)
    {
      throw new BridgeGateException(LocalizedText.encodeKey("ERR_ILLEGAL_PLUGIN_ACCESS_") + className, e);
    }
  }
  
  /**
   * Tries the loader once; on a miss it appends every bg_plugins jar under lib to the class path
   * and tries once more, so a class still missing then throws ClassNotFoundException to
   * newPluginInstance.
   */
  private static Class<?> loadPluginClass(String className)
    throws ClassNotFoundException
  {
    try
    {
      return Plugin.class.getClassLoader().loadClass(className);
    }
    catch (ClassNotFoundException e)
    {
      PluginClassLoader.addPluginJarsToClassPath();
      return Plugin.class.getClassLoader().loadClass(className);
    }
  }
  
  /**
   * Copies each field of both field lists, both argument maps into new HashMaps (empty ones when
   * unset, through the getters) and the class name, with null becoming ""; the session, item id,
   * path, description and verify settings stay at their defaults in the copy.
   */
  @Override
  public Object clone()
  {
    Plugin p = new Plugin();
    
    ArrayList<Field> al = new ArrayList();
    for (int i = 0; i < getInboundFieldList().size(); i++)
    {
      Field field = (Field)getInboundFieldList().get(i);
      al.add((Field)field.clone());
    }
    p.setInboundFieldList(al);
    
    al = new ArrayList();
    for (int i = 0; i < getOutboundFieldList().size(); i++)
    {
      Field field = getOutboundFieldList().get(i);
      al.add((Field)field.clone());
    }
    p.setOutboundFieldList(al);
    
    p.setOutboundArgMap(new HashMap(getOutboundArgMap()));
    p.setInboundArgMap(new HashMap(getInboundArgMap()));
    p.setClassName(new String(getClassName() != null ? getClassName() : ""));
    
    return p;
  }
  
  public ArrayList getInboundFieldList()
  {
    return this.inboundFieldList;
  }
  
  public ArrayList<Field> getOutboundFieldList()
  {
    return this.outboundFieldList;
  }
  
  public HashMap<String, String> getInboundArgMap()
  {
    if (this.inboundArgMap == null) {
      this.inboundArgMap = new HashMap();
    }
    return this.inboundArgMap;
  }
  
  public HashMap<String, Object> getOutboundArgMap()
  {
    if (this.outboundArgMap == null) {
      this.outboundArgMap = new HashMap();
    }
    return this.outboundArgMap;
  }
  
  /**
   * Map names of the outbound fields in list order, or an empty list when there is no field list.
   */
  public ArrayList getOutboundArgList()
  {
    ArrayList<String> list = new ArrayList();
    
    if (this.outboundFieldList == null) {
      return list;
    }
    Iterator itr2 = this.outboundFieldList.iterator();
    while (itr2.hasNext())
    {
      Field f = (Field)itr2.next();
      list.add(f.getMapName());
    }
    return list;
  }
  
  public String getClassName()
  {
    return this.className;
  }
  
  public String getPluginPath()
  {
    return this.pluginPath;
  }
  
  /**
   * Stores a copy, so later changes to the map the plugin returned do not reach this item.
   */
  public void setOutboundArgMap(HashMap<String, ? extends Object> val)
  {
    this.outboundArgMap = new HashMap(val);
  }
  
  public void setInboundFieldList(ArrayList val)
  {
    this.inboundFieldList = val;
  }
  
  public void setOutboundFieldList(ArrayList val)
  {
    this.outboundFieldList = val;
  }
  
  /**
   * Rebuilds the outbound field list in the order of the plugin's names, but only when the counts
   * differ. Fields with a matching map name are kept, and a name with no field gets a new OUT
   * field with parent NONE and record type PLUGIN. Fields whose names the plugin no longer reports
   * are dropped. Example: fields [A, B] and names [A, B, C] give [A, B, new C].
   */
  public void updateOutboundFieldList(Iplugin plugin)
  {
    if (this.outboundFieldList == null) {
      this.outboundFieldList = new ArrayList();
    }
    if ((this.outboundFieldList == null) || (plugin == null) || (plugin.getOutboundMapNames() == null)) {
      return;
    }
    if (this.outboundFieldList.size() != plugin.getOutboundMapNames(this).size())
    {
      ArrayList theList = plugin.getOutboundMapNames(this);
      ArrayList<Field> newList = new ArrayList();
      Iterator itr = theList.iterator();
      while (itr.hasNext())
      {
        String fl = (String)itr.next();
        boolean found = false;
        Iterator itr2 = this.outboundFieldList.iterator();
        while (itr2.hasNext())
        {
          Field f = (Field)itr2.next();
          if (fl.equals(f.getMapName()))
          {
            found = true;
            newList.add(f);
            break;
          }
        }
        if (!found)
        {
          Field nF = new Field();
          nF.setMapName(fl);
          nF.setArgType("OUT");
          nF.setParent("NONE");
          nF.setRecordType("PLUGIN");
          newList.add(nF);
        }
      }
      this.outboundFieldList = newList;
    }
  }
  
  public void setClassName(String val)
  {
    this.className = val;
  }
  
  public void setPluginPath(String path)
  {
    this.pluginPath = path;
  }
  
  public void setInboundArgMap(HashMap<String, String> val)
  {
    this.inboundArgMap = val;
  }
  
  /**
   * Needs wfSession and wfItemId set beforehand; both are used in the run and again in the finally
   * block.
   */
  public void execute()
    throws BridgeGateException
  {
    Iplugin plugin = null;
    
    // Timing starts before the instance is created, so the statistics cover loading as well as the
    // run.
    ItemStats is = new ItemStats(LocalizedText.encodeKey("PLUGIN_") + getClassName());
    try
    {
      plugin = newPluginInstance();
      plugin.setOutboundLoopProcessor(this.oblp);
      
      plugin.setWfSession(this.wfSession);
      plugin.setWfItemId(this.wfItemId);
      plugin.setWfItemName(getWfItemName());
      // Expansion rewrites the values of the map it is given, so it works on a copy and the stored
      // values are kept for later runs.
      HashMap<String, String> runArgMap = new HashMap(getInboundArgMap());
      plugin.expandInboundMapNames(runArgMap);
      
      // Added after expansion, so the item id reaches the plugin unexpanded and overrides any
      // configured argument of the same name.
      runArgMap.put("WF_ITEM_ID", this.wfItemId);
      // If the plugin throws, the map keeps its keys with blanked values instead of stale results;
      // on success setOutboundArgMap replaces it outright.
      clearOutboundArgMap();
      setOutboundArgMap(plugin.execute(runArgMap));
    }
    catch (NoClassDefFoundError ec)
    {
      ec.printStackTrace();
      throw new BridgeGateException(LocalizedText.encodeKey("ERR_PLUGIN_CLASSDEF") + ec.getMessage());
    }
    catch (Exception e)
    {
      throw new BridgeGateException(e.getMessage());
    }
    finally
    {
      // Runs on success and on failure, but only once an instance exists. It stores the statistics
      // on the workflow item with this id and copies the plugin's errors and status messages to
      // the session under that id. A failure here is only logged, so it cannot replace the
      // exception from the run.
      try
      {
        if (null != plugin)
        {
          is.endStats();
          this.wfSession.getWorkflow().getWfItemById(this.wfItemId).setItemStats(is);
          
          Iterator itr = plugin.getErrorMessages().iterator();
          while (itr.hasNext()) {
            this.wfSession.appendErrorMessage((String)itr.next(), this.wfItemId);
          }
          Iterator itr1 = plugin.getStatusMessages().iterator();
          while (itr1.hasNext()) {
            this.wfSession.appendStatusMessage((String)itr1.next(), this.wfItemId);
          }
        }
      }
      catch (Exception ee)
      {
        Log.warn(getClass(), "Could not save item execution statistics", ee);
      }
    }
  }
  
  /**
   * Every key is kept with "" as its value, so the outbound names stay visible while the old
   * results are gone.
   */
  protected void clearOutboundArgMap()
  {
    if (this.outboundArgMap != null)
    {
      Iterator itr = this.outboundArgMap.keySet().iterator();
      while (itr.hasNext())
      {
        String key = (String)itr.next();
        this.outboundArgMap.put(key, "");
      }
    }
  }
  
  /**
   * Older entry point: the args parameter is not read, the stored inbound map is passed unexpanded
   * and itself receives WF_ITEM_ID, and failures are logged instead of thrown.
   */
  @Deprecated
  public void execute(HashMap args)
    throws BridgeGateException
  {
    ItemStats is = new ItemStats(LocalizedText.encodeKey("PLUGIN_") + getClassName());
    try
    {
      Iplugin plugin = newPluginInstance();
      plugin.setWfSession(this.wfSession);
      
      clearOutboundArgMap();
      
      this.inboundArgMap.put("WF_ITEM_ID", this.wfItemId);
      setOutboundArgMap(plugin.execute(this.inboundArgMap));
    }
    catch (Exception e)
    {
      Log.exception(getClass(), e);
    }
    finally
    {
      is.endStats();
      this.wfSession.getWfItemById(this.wfItemId).setItemStats(is);
    }
  }
  
  @Override
  public String toString()
  {
    return LocalizedText.getLocalizedString("PLUGIN_") + this.className;
  }
  
  public WFSession getWfSession()
  {
    return this.wfSession;
  }
  
  public void setWfSession(WFSession session)
  {
    this.wfSession = session;
  }
  
  public void setwfItemId(String wfiid)
  {
    this.wfItemId = wfiid;
  }
  
  public void setWfItemName(String name)
  {
    this.wfItemName = name;
  }
  
  public boolean isDrawn()
  {
    return this.isDrawn;
  }
  
  public void setDrawn(boolean isDrawn)
  {
    this.isDrawn = isDrawn;
  }
  
  /**
   * Key of the session's workflow, or "" when no session is set.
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
   * Creates a fresh instance and lets it check this item; on any failure the error is logged and
   * the empty list is returned instead of throwing.
   */
  public List<Warning> verifyPlugin()
  {
    List<Warning> warnings = new ArrayList(1);
    try
    {
      warnings = newPluginInstance().verifyPlugin(this);
    }
    catch (Exception e)
    {
      Log.error(getClass(), "verifyPlugin() error verifying plugin " + 
        getClassName(), e);
    }
    return warnings;
  }
  
  public String getWfItemName()
  {
    return this.wfItemName;
  }
  
  public int getVerifyType()
  {
    return this.verifyType;
  }
  
  public void setVerifyType(int _verifyType)
  {
    this.verifyType = _verifyType;
  }
  
  public String getVerifyForName()
  {
    return this.verifyForName;
  }
  
  public void setVerifyForName(String _verifyForName)
  {
    this.verifyForName = _verifyForName;
  }
  
  public String getVerifyGroupName()
  {
    return this.verifyGroupName;
  }
  
  public void setVerifyGroupName(String _verifyGroupName)
  {
    this.verifyGroupName = _verifyGroupName;
  }
  
  public String getVerifyPluginName()
  {
    return this.verifyPluginName;
  }
  
  public void setVerifyPluginName(String _verifyPluginName)
  {
    this.verifyPluginName = _verifyPluginName;
  }
  
  public String getDescription()
  {
    return this.description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
}
