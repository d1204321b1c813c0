/*
 * Holds one inbound data source's settings: an adapter attribute map, an ordered list of
 * conditional templates and an optional synchronous response template. initDataConnections expands
 * session variables in PREDEFINED and lays the attribute map over stored predefined settings. Both
 * getTemplateFileName overloads walk the conditions in list order and stop at the first whose
 * compare succeeds. Otherwise they fall back to a default or to a lone unconditioned template,
 * then record its name and install its response template. The adapter is built lazily by
 * getAdapter and must exist before selection if an HTTP or SERVLET response template is to share
 * it.
 */
package com.norsalor.bridgegate;

import com.google.common.base.Strings;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.FileAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.GeneralUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InboundTemplate implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String inboundConveyMethod;
    /**
     * Order matters: selection stops at the first condition whose compare succeeds.
     */
    protected ArrayList<ConditionalTemplate> conditionalTemplates = new ArrayList<ConditionalTemplate>();
    /**
     * Built once by getAdapter and reused after that; it is also handed to HTTP and SERVLET
     * response templates during selection.
     */
    protected IAdapter adapter;
    /**
     * setSynchronousResponseTemplate clears this list before adding, so it keeps at most one
     * entry.
     */
    protected ArrayList<OutboundTemplate> outboundResponseTemplate = new ArrayList<OutboundTemplate>();
    /**
     * Keys read here are ADAPTER_TYPE, NAME, ACCOUNT_NAME, PREDEFINED and TEMPLATE; the map
     * constructor stores the caller's map itself, so later puts show up in it.
     */
    protected HashMap<String, Object> adapterAttributeMap = null;
    protected String name = "";
    protected String templateLocation = "";
    /**
     * Replaced by a new object on every getInboundTemplateMaintenance(String) call.
     */
    public InboundTemplateMaintenance inboundTemplateMaintenance = null;
    public boolean isSynchronous;
    private String accountName = null;
    /**
     * Loaded at most once, while still empty; after initDataConnections it is the same object as
     * adapterAttributeMap.
     */
    protected HashMap<String, Object> preDefMap = new HashMap<String, Object>();
    /**
     * Both delimiters are copied from the DataCollector during selection when it located a line
     * delimiter; the record overload then pushes recordDelimiter into each condition.
     */
    protected String lineDelimiter = null;
    protected String recordDelimiter = null;
    /**
     * Passed to every condition compare and to the session variable expansion.
     */
    private String wfItemId = null;
    protected ArrayList<?> inboundFieldList = new ArrayList<Object>(1);	// List of the fields in the template.
    protected ArrayList<?> outboundFieldList = new ArrayList<Object>(1);	// List of the fields in the template.

    public InboundTemplate() {
        adapterAttributeMap = new HashMap<String, Object>();
    }

    public InboundTemplate(HashMap<String, Object> attribMap) {
        // Reads the type, name and account from the given map; a null map throws
        // NullPointerException here.
        this.adapterAttributeMap = attribMap;
        inboundConveyMethod = (String) adapterAttributeMap.get("ADAPTER_TYPE");
        name = (String) adapterAttributeMap.get("NAME");
        setAccountName((String) adapterAttributeMap.get("ACCOUNT_NAME"));
    }

    public void initDataConnections(WFSession wfSession) {
        String predefined = (String) adapterAttributeMap.get("PREDEFINED");
        // A FileAdapter is made here only to expand session variables in the PREDEFINED value.
        IAdapter ia = new FileAdapter();
        ia.setSession(wfSession);
        String predefinedRes = ia.expandWithSessionVars(wfItemId, predefined, "");

        // The expanded value replaces PREDEFINED only when it is non-empty and differs from the
        // original, so an empty result keeps the stored value.
        if (!Strings.isNullOrEmpty(predefinedRes) && !predefinedRes.equals(predefined)) {
            predefined = predefinedRes;
            adapterAttributeMap.put("PREDEFINED", predefined);
        }
        // The account name is re-read from the map, replacing any value given earlier through
        // setAccountName.
        this.setAccountName((String) adapterAttributeMap.get("ACCOUNT_NAME"));
        // Without both a PREDEFINED name and an account, the attribute map is left as it is.
        if (predefined != null && getAccountName() != null) {
            // The first call loads a copy of the predefined settings (none when no connection is
            // stored by that name). Each call lays the adapter attributes over them, so adapter
            // values win, and the merged map becomes the attribute map.
            if (this.preDefMap.size() == 0) {
                HashMap<String, Object> settings = BridgeGateController.getInstance().getPredefinedSettings(getAccountName(), predefined, "IN");
                if (settings != null) {
                    // Copied so the merge below does not write into the map the controller
                    // returned.
                    this.preDefMap = new HashMap<String, Object>(settings);
                }
            }
            preDefMap.putAll(adapterAttributeMap);
            adapterAttributeMap = preDefMap;
        }
    }

    public String getInboundConveyMethod() {
        return inboundConveyMethod;
    }

    public ConditionalTemplate getTemplateFileName(DataCollector dc, String encoding, WFSession wfSession, Translate wfItem, DataStream dataStream)
            throws BridgeGateException {
        ConditionalTemplate cond;
        ConditionalTemplate save = null;
        OutboundTemplate outT = null;
        boolean notDefault = false;
        for (Iterator<ConditionalTemplate> itr = conditionalTemplates.iterator(); itr.hasNext();) {
            // Each condition starts with a fresh temporary message buffer in the session.
            wfSession.setTempMessage(new StringBuffer());
            cond = itr.next();
            // The first default seen is kept as the fallback; a later successful compare replaces
            // it.
            if (save == null && cond.isDefault()) {
                save = cond;
            }

            // A match, even on a default condition, sets notDefault so that its condition string
            // is reported.
            if (cond.compare(dc, encoding, wfSession, wfItemId)) {
                save = cond;
                notDefault = true;
                break;
            }
            // Conditions that had a test and failed it are reported in the item's status.
            if (!cond.isDefault() && cond.isConditionSet()) {
                wfItem.appendStatusMessage(LocalizedText.getLocalizedString("INBOUND_CONDITION_NOT_SELECTED") + " " + cond.getName() + " "
                        + cond.getString());
            }
            // For XML data, get a fresh DataCollector before the next compare
            if ("XML".equals(dc.getDataType())) {
                // If fetching a fresh collector fails, the old one is kept for the remaining
                // compares and for the delimiter lookup below.
                try {
                    dc = dataStream.getDataCollector(wfItem.getInboundEncoding(), wfItem.getCustomCharMapping());
                } catch (Exception e) {
                }
            }

        }
        // Reached with save still null only when nothing matched and no condition was a default.
        if (save == null && conditionalTemplates.size() == 1) {
            // A single template without a condition set is used as is
            cond = conditionalTemplates.get(0);
            if (!cond.isConditionSet()) {
                save = cond;
            }
        }
        // get the line delimiter from the DataCollector
        if (dc.isLineDelimLocated()) {
            // dc here may be the refreshed XML collector rather than the one passed in.
            lineDelimiter = dc.getLineDelimiter();
            recordDelimiter = dc.getRecordDelimiter();
        }

        String statusStr = "";
        // notDefault is true only when a match set save, so save is non-null on this branch; a
        // lone unconditioned template is also reported as the default.
        if (notDefault) {
            statusStr = save.getString();
        } else {
            statusStr = " Default Condition Used.";
        }

        if (save != null) {
            wfItem.appendStatusMessage(LocalizedText.getLocalizedString("INBOUND_CONDITION_SELECTED") + " " + save.getName() + " " + statusStr);
            name = save.getName();
            outT = save.getSynchronousResponseTemplate();
            // HTTP and servlet responses reuse the inbound adapter.
            if (outT != null) {
                setSynchronousResponseTemplate(outT);
                String type = (String) outT.getAdapterAttributeMap().get("ADAPTER_TYPE");
                // this.adapter is null unless getAdapter or setAdapter ran earlier, in which case
                // the response template is given null.
                if (type.equals("HTTP") || type.equals("SERVLET")) {
                    outT.setAdapter(this.adapter);
                }
            }

            return save;
        } else {
            // Thrown when no condition matched, none was a default and the list is not a single
            // unconditioned template; the message names the workflow item.
            BridgeGateException dwe = new BridgeGateException(
                    LocalizedText.encodeKey("ERR_IN_COND_NOT_FOUND_BY_TRANSLATE")
                    + wfItem.getName());
            throw dwe;
        }
    }

    /**
     * Record-level selection: unlike the collector overload, it writes no status messages and
     * refreshes no collector.
     */
    public ConditionalTemplate getTemplateFileName(String recString, String encoding) throws BridgeGateException {
        ConditionalTemplate cond;
        ConditionalTemplate save = null;
        OutboundTemplate outT = null;

        for (Iterator<ConditionalTemplate> itr = conditionalTemplates.iterator(); itr.hasNext();) {
            cond = itr.next();
            // Uses the recordDelimiter captured by an earlier collector-based selection or by
            // setRecordDelimiter; when it is null, each condition keeps its own delimiter.
            if (this.recordDelimiter != null) {
                cond.setDelimiter(recordDelimiter);
            }

            // Every default overwrites save, so without a match the last default wins; for
            // example, with conditions D1, D2 and C and no compare succeeding, D2 is returned.
            if (cond.isDefault()) {
                save = cond;
            }

            if (cond.compareRecord(recString, encoding, wfItemId)) {

                save = cond;
                break;
            }
        }
        if (save == null && conditionalTemplates.size() == 1) {
            // A single template without a condition set is used as is
            cond = conditionalTemplates.get(0);
            if (!cond.isConditionSet()) {
                save = cond;
            }
        }

        if (save != null) {
            name = save.getName();
            outT = save.getSynchronousResponseTemplate();
            // HTTP and servlet responses reuse the inbound adapter.
            if (outT != null) {
                setSynchronousResponseTemplate(outT);
                String type = (String) outT.getAdapterAttributeMap().get("ADAPTER_TYPE");
                if (type.equals("HTTP") || type.equals("SERVLET")) {
                    outT.setAdapter(this.adapter);
                }
            }

            return save;
        } else {
            BridgeGateException dwe = new BridgeGateException(
                    LocalizedText.encodeKey("ERR_IN_COND_NOT_FOUND_FOR_REC"));
            // A line also goes to standard output before the exception is thrown.
            System.out.println("Inbound Condition not found for record.");
            throw dwe;
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String n) {
        // NAME is written back into the attribute map so that toString, toString2 and clone see
        // the new name.
        name = n;
        this.adapterAttributeMap.put("NAME", name);
    }

    public HashMap<String, Object> getAdapterAttributeMap() {
        return adapterAttributeMap;
    }

    public void setInboundTemplateMaintenance(InboundTemplateMaintenance itm) {
        this.inboundTemplateMaintenance = itm;
    }

    // Selects the template by its condition name
    public InboundTemplateMaintenance getInboundTemplateMaintenance(String name) {
        // A new object is made on each call and returned even when no condition has that name; in
        // that case nothing is parsed into it.
        this.inboundTemplateMaintenance = new InboundTemplateMaintenance();
        ConditionalTemplate cond = null;
        for (Iterator<ConditionalTemplate> itr = conditionalTemplates.iterator(); itr.hasNext();) {
            cond = itr.next();
            if (cond.getName().equals(name)) {
                break;
            } else {
                // Reset on each miss so that cond is null after the loop when no name matched.
                cond = null;
            }

        }
        // The template path is built from the template location, a slash and the condition's
        // template name.
        if (cond != null) {
            // Found a matching template, populate the inboundTemplateMaintenance
            this.inboundTemplateMaintenance.parseTemplate(this.getTemplateLocation() + "/" + cond.getTemplateName());
        }

        return this.inboundTemplateMaintenance;
    }

    public void setAdapterAttributeMap(HashMap<String, Object> hm) {
        // preDefMap is not cleared, so a later initDataConnections merges the new map over the
        // previously loaded settings without reloading them.
        adapterAttributeMap = hm;
    }

    public void addCondition(ConditionalTemplate val) {
        conditionalTemplates.add(val);
    }

    public ArrayList<ConditionalTemplate> getConditionalTemplate() {
        return conditionalTemplates;
    }

    public IAdapter getAdapter(WFSession wfSession, String itemId, String accountName) {
        // The session, item id and account are used only on the first call; later calls return the
        // cached adapter whatever they pass.
        if (adapter == null) {
            adapter = AdapterFactory.getAdapter(adapterAttributeMap, wfSession, itemId, accountName);
        }
        return adapter;
    }

    public OutboundTemplate getSynchronousResponseTemplate() {
        // An explicitly set response template wins; otherwise the first condition's is used, and
        // null is returned when there are no conditions.
        if (this.outboundResponseTemplate.size() > 0) {
            return this.outboundResponseTemplate.get(0);
        }
        if (this.conditionalTemplates.size() > 0) {
            return this.conditionalTemplates.get(0).getSynchronousResponseTemplate();
        } else {
            return null;
        }
    }

    public void setSynchronousResponseTemplate(OutboundTemplate temp) {
        this.outboundResponseTemplate.clear();
        this.outboundResponseTemplate.add(temp);
    }

    public void setInboundConveyMethod(String newInboundConveyMethod) {
        inboundConveyMethod = newInboundConveyMethod;
    }

    public void setAdapter(IAdapter newAdapter) {
        adapter = newAdapter;
    }

    public String toString() {
        String message;
        // Synchronous sources are described by their template file name, taken between the last
        // slash and the last .xml; for example, a TEMPLATE of dir/orders.xml yields orders. The
        // value must therefore contain .xml after its last slash.
        if (this.isSynchronous) {
            String template = (String) this.adapterAttributeMap.get("TEMPLATE");
            if (template == null || template.trim().length() == 0) {
                template = LocalizedText.getLocalizedString("ERR_NO_TEM_SELECTED");
            } else {
                template = template.substring(template.lastIndexOf("/") + 1, template.lastIndexOf(".xml"));
            }

            message = LocalizedText.getLocalizedString("SYNC_INBOUND_") + template;

        } else {

            // Other sources show their NAME, or nothing after the prefix when NAME is missing.
            message = LocalizedText.getLocalizedString("DATA_SOURCE_") + (adapterAttributeMap.get("NAME") != null ? adapterAttributeMap.get("NAME") : "");
        }

        return message;
    }

    public String toString2() {
        String message = "";
        String adapterType = (String) adapterAttributeMap.get("ADAPTER_TYPE");
        if (adapterType == null) {
            adapterType = "FILE";
        }

        if (adapterType.equals("FILE")) {
            message = "[" + "FILE" + "]";
        } else if (adapterType.equals("SERVLET")) {
            message = "[" + "SERVLET" + "]";
        } else if (adapterType.equals("FTP")) {
            message = "[" + "FTP" + "]";
        } else if (adapterType.equals("BridgeGateFTP")) {
            message = "[" + "BridgeGateFTP" + "]";
        } else if (adapterType.equals("FTP Over SSL")) {
            message = "[" + "FTPS" + "]";
        } else if (adapterType.equals("EMAIL")) {
            message = "[" + "EMAIL" + "]";
        } else if (adapterType.equals("SOCKET")) {
            message = "[" + "SOCKET" + "]";
        } else if (adapterType.equals("HTTP")) {
            message = "[" + "HTTP" + "]";
        } else if (adapterType.equals("DATABASE")) {
            message = "[" + "DATABASE" + "]";
        } else if (adapterType.equals("Command Prompt")) {
            message = "[" + "CMD" + "]";
        }
        // An unrecognised type gets no tag, which leaves a leading space before the name.
        message += " " + (adapterAttributeMap.get("NAME") != null ? adapterAttributeMap.get("NAME") : "");

        return message;
    }

    public void isSynchronous(boolean b) {
        // Sets the flag that switches toString to describing the template.
        isSynchronous = b;

    }

    public String getTemplateLocation() {
        return templateLocation;

    }

    public void setTemplateLocation(String templateLocation) {
        this.templateLocation = templateLocation;
    }

    @Override
    public Object clone() {
        // The attribute map, name, template location and the three lists are carried over. The
        // adapter, response template, delimiters, account, item id, predefined settings and
        // synchronous flag start at their defaults, so getAdapter on the copy builds a new
        // adapter.
        InboundTemplate it = new InboundTemplate();

        // The map copy is shallow, so the copy's values are the same objects.
        it.setAdapterAttributeMap(new HashMap<String, Object>(this.getAdapterAttributeMap()));
        // If NAME is missing, the copy's name becomes null and NAME maps to null in its map.
        it.setName((String) this.getAdapterAttributeMap().get("NAME"));
        it.setTemplateLocation(this.getTemplateLocation());
        it.setConditionalTemplates(GeneralUtil.cloneArrayList(this.getConditionalTemplate()));
        it.setInboundFieldList(GeneralUtil.cloneArrayList(this.getInboundFieldList()));
        it.setOutboundFieldList(GeneralUtil.cloneArrayList(this.getOutboundFieldList()));

        return it;
    }

    public void setConditionalTemplates(ArrayList list) {
        // The list is stored as given, so the caller's later changes to it are seen here.
        this.conditionalTemplates = list;
    }

    public String getLineDelimiter() {
        return lineDelimiter;
    }

    public void setLineDelimiter(String string) {
        lineDelimiter = string;
    }

    public String getRecordDelimiter() {
        return recordDelimiter;
    }

    public void setRecordDelimiter(String string) {
        recordDelimiter = string;
    }

    public String getWfItemId() {
        return wfItemId;
    }

    public void setWfItemId(String wfItemId) {
        this.wfItemId = wfItemId;
    }

    public ArrayList getInboundFieldList() {
        return inboundFieldList;
    }

    public void setInboundFieldList(ArrayList fieldList) {
        inboundFieldList = fieldList;
    }

    public ArrayList getOutboundFieldList() {
        return outboundFieldList;
    }

    public void setOutboundFieldList(ArrayList outboundFieldList) {
        this.outboundFieldList = outboundFieldList;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        // The next initDataConnections overwrites this value with the map's ACCOUNT_NAME.
        this.accountName = accountName;
    }
}
