/*
 * Workflow step that runs a linked plugin. execute marks the item executed and processing, then
 * calls processPlugin only when a plugin is linked. processPlugin clones the plugin and fills the
 * clone's inbound argument map from literal values, account data, system or relation data, or
 * session variables, formatting each value. It then gives the clone this item's id, session and
 * name, runs it, and copies its outbound values into session variables keyed by this item's id.
 * Failures are appended to the item as localized error messages instead of being thrown.
 */
package com.norsalor.bridgegate.workflow;

import com.google.common.collect.FluentIterable;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.util.ImageUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This WorkflowItem calls a plugin.
 */
public class CallPlugin extends WorkflowItem {
  private static final long serialVersionUID = 1L;
  /**
   * Template plugin; processPlugin always works on a clone of it, so the linked instance itself is
   * never executed.
   */
  public Plugin plugin = null;
  /**
   * Set true on every execute, even when no plugin is linked, and reported as-is by
   * performedAction.
   */
  private boolean pluginCalled = false;

  public CallPlugin() {
    super();
    setAction("CALL_PLUGIN");
    setType("CALL_PLUGIN");
  }

  /**
   * @return Name of CallPlugin [LocalizedText.EXE_PLUGIN]: pluginName
   */
  @Override
  public String getNameAndType() {
    return LocalizedText.getLocalizedString("EXE_PLUGIN") + ": " + getName();
  }

  public CallPlugin(Plugin plugin) {
    setAction("CALL_PLUGIN");
    setType("CALL_PLUGIN");
    this.plugin = plugin;
  }

  @Override
  public WFSession execute(WFSession wfS) {
    setWfSession(wfS);
    setExecuted(true);
    setStatus(IWorkflowStatus.STATUS_PROCESSING);

    //always consider 'plugin action' performed
    pluginCalled = true;
    // With no plugin the item is executed and counts as performed, but it is never marked
    // complete.
    if (plugin != null) {
      processPlugin();
      setComplete(true);
    }
    return wfSession;
  }

  @Override
  public boolean performedAction() {
    return pluginCalled;
  }

  /**
   * Calls the linked plugin.
   */
  public void processPlugin() {
    // Call a clone of the Plugin
    Plugin pluginInstance = (Plugin) plugin.clone();
    // formatter for the inbound argument values
    DataFormatter formatter = new DataFormatter(null, new HashMap(), wfSession.getStatusContainer(getId()), wfSession);
    // The clone's inbound fields drive the arguments; each one writes a single entry into the
    // clone's inbound argument map, keyed by its argument name.
    ArrayList pluginFields = pluginInstance.getInboundFieldList();
    HashMap pluginInArgMap = pluginInstance.getInboundArgMap();
    Iterator plgItr = pluginFields.iterator();

    while (plgItr.hasNext()) {
      // Each field has its own try, so a failing field only records an error and the loop moves
      // on; the plugin still runs with the arguments that did resolve.
      try {
        Field pluginField = (Field) plgItr.next();
        String plgRecType = pluginField.getRecordType();
        String plgFieldType = pluginField.getFieldType();

        //Implementing setting of Plugin runtime properties
        if ("PROPERTY".equals(plgFieldType) || "CONSTANT".equals(plgFieldType)) {
          // PROPERTY and CONSTANT fields pass their stored value through unformatted.
          String propName = pluginField.getArgName();
          String propValue = pluginField.getValue();
          pluginInArgMap.put(propName, propValue);
        }
        // Process remaining Plugin Inbound attribs
        else {
          String plgMapName = pluginField.getMapName();
          String plgArgName = pluginField.getArgName();
          String tempString = "";
          // Account-key fields are accepted under either the localized or the raw record-type name
          // and are read from account data by map name.
          if ((plgMapName != null) && ((LocalizedText.getLocalizedString("ACCOUNT_KEYS")).equals(plgRecType))
                  || ("ACCOUNT_KEYS".equals(plgRecType))) {
            tempString = wfSession.getAccountData(plgMapName);
          }
          // attribute is read from the given record type
          else if (plgRecType != null && plgRecType.length() > 0) {
            // Set up OutboundLoopProcessor to get needed data
            Relation rel = new Relation();
            // A fresh processor with an empty Relation and template header is built and
            // initialised for every field that names a record type, before any lookup is made.
            OutboundLoopProcessor oblp = new OutboundLoopProcessor();
            oblp.setWfSession(wfSession);
            oblp.setRelation(rel);
            oblp.setWfItemId(getId());
            oblp.setTemplateHeader(new HashMap<>());
            oblp.init();
            oblp.initTradingPartnerInfo();
            // SYSTEM_DATA is tried first; any result that is not a String is ignored and leaves
            // the value empty.
            if ((LocalizedText.getLocalizedString("SYSTEM_DATA")).equals(plgRecType)
                    || ("SYSTEM_DATA").equals(plgRecType)) {
              Object dataObject = oblp.getDataObjectFromSysData(plgMapName, rel);
              if (dataObject instanceof String) {
                tempString = (String) dataObject;
              }

            }
            // Relation lookup runs when system data gave nothing or the record type is some other
            // kind, so for SYSTEM_DATA it acts as a fallback.
            if ((tempString == null) || (tempString.length() == 0)) {
              Object dataObject = oblp.getDataObjectFromRelation(plgRecType, plgMapName, rel, pluginField);
              if (dataObject instanceof String) {
                tempString = (String) dataObject;
              }
            }
          } else if (plgMapName != null) {
            // attribute is a "WORKFLOW KEY" which is a session only variable
            tempString = (String) wfSession.getSessionVarByEndsWith(getId(), plgMapName);
          }

          // These defaults give the formatter a type and a length; they are written onto the field
          // object itself, so they remain on the clone's field afterwards.
          if (pluginField.getFieldType() == null) {
            pluginField.setFieldType("ALPHA");
          }
          if (pluginField.getLength() == null) {
            pluginField.setLength("0");
          }
          // The formatter receives a copy of the field, and its result replaces the raw value
          // stored under the argument name.
          tempString = formatter.getData(tempString, (Field) pluginField.clone());
          pluginInArgMap.put(plgArgName, tempString);
        }
      } catch (Throwable exception) {
        // A null exception message becomes an empty string, so the stored error is just the
        // localized key followed by a space.
        String err = "";
        if (exception.getMessage() != null) {
          err = exception.getMessage();
        }
        appendErrorMessage(new BridgeGateException(LocalizedText.encodeKey("PROCESS_PLUGIN_ARGS_") + " " + err));

        Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(), exception.getMessage());
      }
    }

    try {
      // The id, session and name are set before execute so the plugin can read and write session
      // data for this item.
      pluginInstance.setwfItemId(getId());
      //pass WFSession to plugin
      pluginInstance.setWfSession(wfSession);
      //pass WFItemName to plugin
      pluginInstance.setWfItemName(name);

      // Status is set complete before the call; a throw from execute changes it to error in the
      // catch below.
      setStatus(IWorkflowStatus.STATUS_COMPLETE);

      pluginInstance.execute();
    } catch (Throwable exception) {
      setStatus(IWorkflowStatus.STATUS_ERROR);
      setComplete(false);
      String err = "";
      if (exception.getMessage() != null) {
        err = exception.getMessage();
      }
      appendErrorMessage(new BridgeGateException(LocalizedText.encodeKey("PROCESS_PLUGIN_EXCEPTION_") + " " + err));
      Log.debug(wfSession.getWorkflow().getWfKey(), this.getClass(), exception.getMessage());
    } finally {
      // After the run, errors recorded in the status container also turn the status into error;
      // any exception raised by this check is ignored.
      try {
        if (plugin != null) {
          if (getStatusContainer().hasProcessingErrors()) {
            setStatus(IWorkflowStatus.STATUS_ERROR);
          }
        }
      } catch (Exception ignored) {
      }
    }

    // put returned values in wfSession
    final Set<String> fields = FluentIterable.from(pluginInstance.getOutboundFieldList())
            .filter((Field field) -> field.getMapName() != null)
            .transform(Field::getMapName)
            .append(pluginInstance.getOutboundArgMap().keySet())
            .toSet();

    // Names come from the outbound fields that have a map name plus every key of the outbound
    // argument map, with duplicates removed; e.g. mapped fields A and B with returned map {B, C}
    // store A (null), B and C. This also runs when plugin execution failed.
    for (final String field : fields) {
      wfSession.putSessionVar(getId(), field,
              pluginInstance.getOutboundArgMap().get(field));
    }
  }

  public void setAttribs(HashMap attribMap) {
    super.setAttribs(attribMap);
  }

  public Plugin getPlugin() {
    return plugin;
  }

  public void setPlugin(Plugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public String toString() {
    return "Plugin";
  }

  /**
   * Turns the localized ELAPSED_TIME label back into the core key; every other name is returned
   * unchanged.
   */
  public String getCoreSessionVarName(String varName) {
    String coreVal = varName;
    if (varName.equals(LocalizedText.getLocalizedString("ELAPSED_TIME"))) {
      coreVal = "ELAPSED_TIME";
    }
    return coreVal;
  }

  /**
   * Inverse of getCoreSessionVarName: only the core ELAPSED_TIME key is localized.
   */
  public String getLocalizedSessionVarName(String varName) {
    String locVal = varName;
    if (varName.equals("ELAPSED_TIME")) {
      locVal = LocalizedText.getLocalizedString("ELAPSED_TIME");
    }
    return locVal;
  }

  @Override
  public HashMap getTemplateAttribs() {
    // Boolean settings are stored as the strings "TRUE" or "FALSE"; the linked plugin is not part
    // of these attributes.
    HashMap attribMap = new HashMap();
    attribMap.put("NAME", getName());
    attribMap.put("CONCURRENT", isConcurrent() ? "TRUE" : "FALSE");
    attribMap.put("ACTION", getAction());
    attribMap.put("VLOC", getVisualLocation());
    attribMap.put("VLINK", getVisualLink());
    attribMap.put("ID", getId());
    attribMap.put("ENABLED", isEnabled() ? "TRUE" : "FALSE");
    attribMap.put("LOG_WFITEM_DETAILS", isLogWfItemDetails() ? "TRUE" : "FALSE");
    return attribMap;
  }

  /**
   * Returns a list of the WF Session variables that are created by this
   * WF item.
   * @param idIn String : the WF ID for the Plugin.
   * @return ArrayList (String) of var names.
   */
  public ArrayList getSessionVarNames(String idIn) {
    // The localized elapsed-time name always comes first, followed by the linked plugin's outbound
    // argument names, if any.
    ArrayList list = new ArrayList();

    //add basic available variables
    list.add(LocalizedText.getLocalizedString("ELAPSED_TIME"));
    //if plugin added
    if (getPlugin() != null) {
      //if plugin has output attribs defined
      if (getPlugin().getOutboundFieldList() != null) {
        list.addAll(getPlugin().getOutboundArgList());
      }
    }
    return list;
  }

  @Override
  public String getImagePath16() {
    return ImageUtil.imgPlugin16;
  }

  @Override
  public String getImagePath24x16() {
    return ImageUtil.imgPlugin24x16;
  }

  @Override
  public String getWithDescrImagePath16() {
    return ImageUtil.imgPluginWithDescr16;
  }

  @Override
  public String getImagePath32() {
    return ImageUtil.imgPlugin32;
  }


  @Override
  public Object clone() {
    // The copy keeps this item's action and type and, when a plugin is linked, receives its own
    // clone of it.
    CallPlugin cp = (CallPlugin) super.clone();

    CallPlugin ocp = this;
    cp.setAction(ocp.getAction());
    cp.setType(ocp.getType());
    if (ocp.getPlugin() != null) {
      cp.setPlugin((Plugin) ocp.getPlugin().clone());
    }

    return cp;
  }

}
