/*
 * Converts workflow template XML into Workflow and WorkflowGroup objects, with their items,
 * conditions, schedules and outbound templates, and writes those objects back out as XML or JSON.
 * Reading enters through readTemplate, read2_7Template, loadWf or loadWfFromWfGroup. The DOM is
 * then walked by loadDOMTree or load2_7DOMTree, which hand each recognised element to
 * createWorkflow, createWfItem, createConditions or createScheduleList; getAttribs URL-decodes and
 * decrypts attribute values on the way in. Writing runs through getTemplateXML or getTemplateJSON
 * and down saveItemList or getItemListJSON, where addAttributes and fillElementAttribs encode and
 * encrypt values. The account, group name and encryption flags are instance state: a read sets
 * them and later steps depend on them.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.atomic.InconsistentStateException;
import com.norsalor.bridgegate.atomic.TransactionException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.scheduler.LegacySchedule;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleKey;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TemplateRevisionUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.ActionItem;
import com.norsalor.bridgegate.workflow.CallPlugin;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.TradingPartnerItem;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.VariableItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <ul>
 * <li>Top level utility class for reading and writing workflow templates.
 * Reads the XML template and translates it into a <code>WorkFlowGroup</code> object
 * containing <code>WorkFlow</code>s and their contained <code>IWorkflowItem</code>s. Also
 * provides ability to convert back into XML for saving to disk.
 */
@SuppressWarnings("unchecked")
public class WorkFlowTemplateMaintenance extends JSONUtils implements Serializable {
    private static final long serialVersionUID = 6423155223990532623L;
    /**
     * Matches one whole SCHEDULING element as text: an opening tag that may have spaces after the
     * angle bracket, where the name is followed by whitespace or the closing bracket, through to a
     * closing tag. The .* is greedy and, without the DOTALL flag, does not cross line breaks. A
     * block spread over several lines therefore matches only where its opening and closing tags
     * share a line. Two blocks on one line match as one span, from the first opening tag to the
     * last closing tag.
     */
    public static final String SCHEDULING_REGEX = "\\<\\s*SCHEDULING(\\s|\\>).*\\<\\s*\\/SCHEDULING\\s*\\>";
    /**
     * Group being built or written. setWorkflowGroup sets it, read2_7Template replaces it with a
     * new group, and getTemplateXML replaces it with the group passed in. load2_7DOMTree fills it
     * with workflows and schedules.
     */
    private WorkflowGroup wfGroup;
    /**
     * Attributes of the PARTNER element in a 2.7 template, from which wfGroupName and account are
     * taken.
     */
    private HashMap wfGroupMap;
    /**
     * Lower-case group name that createScheduleList stamps onto each legacy schedule and that
     * createOutboundMap uses for the default template folder. It comes from PARTNER in 2.7 files,
     * or from the workflow's group when loadDOMTree reaches SCHEDULING.
     */
    private String wfGroupName = null;
    /**
     * Account used to rewrite template locations and stamped onto schedules and outbound
     * templates. It starts empty. readTemplate(WorkflowGroup, String), setAccount, a 2.7 PARTNER
     * element and a SCHEDULING element each overwrite it, so it holds whichever of these ran last
     * on this instance.
     */
    private String account = "";
    /**
     * Set to true when WORKFLOW_DEFINITION carries an ENCRYPTED_PASSWORDS attribute at all,
     * whatever its value; getAttribs then decrypts PASSWORD, KEYSTORE_PWD, PRIVATE_KEY_PWD and
     * ZIP_PASSWORD. Nothing in this class sets it back to false, so later reads through the same
     * instance also decrypt.
     */
    private boolean encryptedPasswords = false;
    /**
     * Follows the same presence rule as encryptedPasswords, but controls decryption of
     * ENCRYPTION_PARAM1 only.
     */
    private boolean encryptedCryptoKey = false;
    /**
     * Printer that serialises the DOM in getTemplateXML; a new one is created on every call.
     */
    public XMLParserUtil xmlParserUtil;
    /**
     * Key argument passed to every encrypt and decrypt call in this class, so values written by
     * addAttributes and fillElementAttribs are read back in getAttribs with the same argument.
     */
    private static final String CRYPTKEY = "<CRYPT_KEY>";
    /**
     * Cipher helper, built once per instance in the constructor.
     */
    private Crypt cryptPlug;

    /**
     * Controller captured at construction. renameWorkflow uses it for the account root, while
     * loadWf and loadWfFromWfGroup fetch their own.
     */
    BridgeGateController bgc = BridgeGateController.getInstance();

    public WorkFlowTemplateMaintenance() {
        // The algorithm is read once, when the object is created, so a later change to the
        // controller's setting does not reach this instance.
        cryptPlug = new Crypt(BridgeGateController.getEncryptionAlgorithm());
    }

    /**
     * Set the WorkflowGroup containing the workflows and schedules managed by this object.
     *
     * @param wfg Group.
     */
    public void setWorkflowGroup(WorkflowGroup wfg) {
        // getTemplateXML and read2_7Template replace this group, so the value set here holds only
        // until one of them runs.
        wfGroup = wfg;
    }

    /**
     * Get the Conditions from an XML node.
     *
     * @param node XML node to parse.
     * @return ArrayList of Conditions.
     */
    public ArrayList getConditionsFromNode(Node node) {
        ArrayList condList = new ArrayList();
        NodeList condNodes = node.getChildNodes();
        // Only direct CONDITION element children are collected, in document order; text nodes and
        // other elements are skipped. Deeper CONDITION elements are reached through
        // createConditions, not this loop. A node with no CONDITION children gives an empty list,
        // not null.
        for (int j = 0; j < condNodes.getLength(); j++) {
            Node condCurrNode = condNodes.item(j);
            if (condCurrNode.getNodeType() == Node.ELEMENT_NODE) {
                if (condCurrNode.getNodeName().equals("CONDITION")) {
                    NamedNodeMap condAttribs = condCurrNode.getAttributes();
                    getAttribs(condCurrNode);
                    condList.add(createConditions(condCurrNode));
                }
            }
        }
        return condList;
    }

    /**
     * Create a Condition from XML node.
     *
     * @param node XML parent node.
     * @return new condition
     */
    public Condition createConditions(Node node) {
        NamedNodeMap condAttribs = node.getAttributes();
        // The node's attributes seed the Condition. getAttribs has already URL-decoded values such
        // as VALUE, PARENT and BIT_MAP, so the Condition receives plain text.
        HashMap condAttribMap = getAttribs(node);
        Condition condition = new Condition(condAttribMap);
        ArrayList condList = condition.getConditionList();
        NodeList condNodes = node.getChildNodes();
        // Each nested CONDITION element is built recursively before the parent's operator rules
        // run, so a child's own subtree is complete by the time the child is added.
        for (int j = 0; j < condNodes.getLength(); j++) {
            Node condCurrNode = condNodes.item(j);
            if (condCurrNode.getNodeType() == Node.ELEMENT_NODE) {
                if (condCurrNode.getNodeName().equals("CONDITION")) {
                    condAttribs = condCurrNode.getAttributes();
                    getAttribs(condCurrNode);
                    condList.add(createConditions(condCurrNode));
                    // The child was added just above, so the size test is met every time. Whether
                    // the parent's operator becomes its child operator therefore rests on
                    // isDefaultChildOpUsed and a non-null operator. Example: a parent with
                    // OPERATOR AND and isDefaultChildOpUsed true passes AND down as its child
                    // operator.
                    if ((condList.size() > 0) && condition.isDefaultChildOpUsed() && (condition.getOperator() != null)) {
                        // if there are children in the list and there isn't already an operator set
                        // then assign the parent's operator to be the child's
                        condition.setChildOperator(condition.getOperator());
                    }
                    // Every child collected so far is re-stamped on each pass, so all children end
                    // with the parent's current child operator, and any OPERATOR attribute read
                    // from a child's own XML is overwritten. With three nested conditions, the
                    // first is stamped three times and the last once, all to the same final value.
                    Iterator itr = condList.iterator();
                    while (itr.hasNext()) {
                        Condition childCond = (Condition) itr.next();
                        childCond.setOperator(condition.getChildOperator());
                    }
                }
            }
        }
        return condition;
    }

    /**
     * Get a list of schedules from an xml SCHEDULING node.
     *
     * @param node    The node.
     * @param dfltWFName Default workflow name.
     * @return list of schedules
     */
    private List<LegacySchedule> createScheduleList(Node node, String dfltWFName) {
        ArrayList<LegacySchedule> list = new ArrayList<>();

        NodeList nodes = node.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String currNodeName = currNode.getNodeName();
                NamedNodeMap attrs = currNode.getAttributes();

                // SCHEDULE elements without attributes, and elements with other names, are
                // skipped. Each accepted schedule starts with the current account and group and
                // the caller's default workflow name, which its own attributes may then replace.
                if ((currNodeName.equals("SCHEDULE")) && (attrs.getLength() > 0)) {
                    LegacySchedule schedule = new LegacySchedule();
                    schedule.setAccountName(account);
                    schedule.setWfGroup(wfGroupName);
                    schedule.setWfName(dfltWFName);

                    // Loop through and extract the schedule parameters
                    for (int j = 0; j < attrs.getLength(); j++) {
                        // Attributes are applied in the order the NamedNodeMap lists them, and DOM
                        // does not tie that order to document order. When both WF_NAME and
                        // COMMUNICATIONS_NAME are present, whichever comes later in that order
                        // sets the workflow name.
                        Node attr = attrs.item(j);
                        String name = attr.getNodeName();
                        String value = attr.getNodeValue();

                        // Empty attributes, like dates and times that do not parse, are skipped, so
                        // the defaults already on the schedule stay in force.
                        if ((value == null) || (value.length() == 0)) {
                            continue;
                        }

                        if (name.equals("START_DATE")) {
                            // A null pattern leaves the date format to LegacySchedule; only a null
                            // return counts as a parse failure here.
                            Timestamp time = LegacySchedule.getTimestampFromString(value, null);
                            if (time == null) {
                                continue;
                            }
                            // Calendar.getInstance uses the JVM default time zone and locale, so
                            // the instant is kept while its field values depend on that zone.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(time);
                            schedule.setStartDate(cal);
                        } else if (name.equals("END_DATE")) {
                            Timestamp time = LegacySchedule.getTimestampFromString(value, null);
                            if (time == null) {
                                continue;
                            }
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(time);
                            schedule.setEndDate(cal);
                        } else if (name.equals("TIME")) {
                            // TIME is parsed with the fixed HH:mm pattern, so it is expected in
                            // 24-hour form such as 14:30.
                            Timestamp time = LegacySchedule.getTimestampFromString(value, "HH:mm");
                            if (time == null) {
                                continue;
                            }
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(time);
                            schedule.setTime(cal);
                        } else if (name.equals("ACTION")) {
                            // ignored
                        } else if (name.equals("COMMUNICATIONS_NAME")) {
                            // COMMUNICATIONS_NAME is treated as another spelling of the workflow
                            // name and, like WF_NAME, is lower-cased so it matches the lower-case
                            // keys of the group's workflow map.
                            schedule.setWfName(value.toLowerCase());
                        } else if (name.equals("INTERVAL_UNIT")) {
                            // Interval unit and quantity are passed on as raw text; no checks are
                            // made here.
                            schedule.setIntervalUnit(value);
                        } else if (name.equals("INTERVAL_QTY")) {
                            schedule.setIntervalQty(value);
                        } else if (name.equals("ENABLED")) {
                            // Any value other than a case-insensitive FALSE enables the schedule,
                            // so ENABLED="no" still gives an enabled schedule.
                            if ("FALSE".equalsIgnoreCase(value)) {
                                schedule.setEnabled(false);
                            } else {
                                schedule.setEnabled(true);
                            }
                        } else if (name.equals("CONCURRENT")) {
                            // CONCURRENT follows the same rule: only a case-insensitive FALSE
                            // turns concurrent running off.
                            if ("FALSE".equalsIgnoreCase(value)) {
                                schedule.setRunConcurrent(false);
                            } else {
                                schedule.setRunConcurrent(true);
                            }
                        } else if (name.equals("REAL_TIME")) {
                            // REAL_TIME can only switch real-time on; FALSE or any other text
                            // leaves the LegacySchedule default. In loadDOMTree, real-time
                            // schedules become the workflow's Service instead of entering the
                            // schedule map.
                            if ("TRUE".equalsIgnoreCase(value)) {
                                schedule.setRealTime(true);
                            }
                        } else if (name.equals("DAY_OF")) {
                            schedule.setDayOf(value);
                        } else if (name.equals("NAME")) {
                            // Names are lower-cased because both loaders key the group's schedule
                            // map on the lower-case name.
                            schedule.setName(value.toLowerCase());
                        } else if (name.equals("WF_GROUP")) {
                            // WF_GROUP overrides the group stamped from wfGroupName and is
                            // lower-cased as well.
                            schedule.setWfGroup(value.toLowerCase());
                        } else if (name.equals("WF_NAME")) {
                            schedule.setWfName(value.toLowerCase());
                        }
                    } // Extracting parameters
                    // The schedule is added even when every attribute was skipped, in which case
                    // it carries only the stamped defaults.
                    list.add(schedule);
                } // type = SCHEDULE
            }
        }
        return list;
    }

    /**
     * Extract the file name (last part of a path).
     *
     * @param path File location.
     * @return name.
     */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }

        // The last forward slash wins. Backslashes are looked for only when the path has no
        // forward slash at all. Examples: a/b/c.xml gives c.xml, C:\x\y.xml gives y.xml, a\b/c.xml
        // gives c.xml, and dir/ gives an empty string.
        int idx = path.lastIndexOf('/');
        if (idx == -1) {
            idx = path.lastIndexOf('\\');
        }
        if (idx == -1) {
            // With no separator of either kind, the input is already a bare name and comes back
            // unchanged.
            return path;
        }
        return path.substring(idx + 1);


    }

    /**
     * Create a workflow from an XML node.
     *
     * @param workflow WorkFlow.
     * @param node     Root node of the WF template.
     * @return the workflow.
     */
    public Workflow createWorkflow(Workflow workflow, Node node) {
        HashMap attribMap = getAttribs(node);
        // A workflow without a name is returned untouched: it is not initialised and gets no
        // items. The file-based readTemplate sets the name from the file before walking the DOM
        // for this reason, and the 2.7 loader sets it from the WORKFLOW NAME attribute.
        if (workflow == null || workflow.getName() == null || workflow.getName().length() <= 0) {
            return workflow; // empty
        }
        // The name already on the workflow overrides any NAME attribute in the XML, so renaming
        // the file renames the workflow. The WORKFLOW element needs at least one attribute,
        // because getAttribs gives null for an element with none.
        attribMap.put("NAME", workflow.getName());
        workflow.init(attribMap);

        NodeList nodes = node.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String currNodeName = currNode.getNodeName();

                // WF_ITEM and ITEM_LIST elements are built the same way and appended to the
                // top-level list in document order. An element whose attributes lead
                // WorkflowFactory to return no item yields null and is dropped.
                if (currNodeName.equals("WF_ITEM")) {
                    IWorkflowItem wfItem = createWfItem(currNode, workflow);
                    if (wfItem != null) {
                        workflow.getItemList().add(wfItem);
                    }
                } else if (currNodeName.equals("ERROR_HANDLER_LIST")) {
                    // Each ERROR_HANDLER_LIST replaces the whole map, so with more than one only
                    // the last survives.
                    workflow.setErrorHandlerMap(createErrorHandlerMap(currNode));
                } else if (currNodeName.equals("ITEM_LIST")) {
                    IWorkflowItem wfItem = createWfItem(currNode, workflow);
                    if (wfItem != null) {
                        workflow.getItemList().add(wfItem);
                    }
                } else if (currNodeName.equals("COMMENTS")) {
                    // Comments are stored URL-encoded in a text child, and decodeComments takes
                    // only the first text node.
                    workflow.setComments(decodeComments(currNode.getChildNodes()));
                }
            }
        }
        return workflow;
    }

    /**
     * Load list of workflow outbound templates from an XML node.
     *
     * @param node Parent node.
     * @return HashMap of OutboundTemplates
     */
    public HashMap createOutboundMap(Node node) {
        HashMap retMap = new HashMap();

        NodeList nodes = node.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String currNodeName = currNode.getNodeName();
                HashMap attribMap = getAttribs(currNode);

                if (currNodeName.equals("OUTBOUND")) {
                    NamedNodeMap attrs = currNode.getAttributes();
                    // OUTBOUND elements without attributes are skipped, which also ensures
                    // attribMap is not null below.
                    if (attrs.getLength() > 0) {
                        String outTemplateId = (String) attribMap.get("ID");
                        OutboundTemplate ot = new OutboundTemplate(attribMap);
                        // A missing or empty TEMPLATE_LOCATION defaults to
                        // account/group/outbound_templates. With account acct1 and group orders,
                        // that is acct1/orders/outbound_templates.
                        if ((ot.getTemplateLocation() == null) || (ot.getTemplateLocation().equals(""))) {
                            ot.setTemplateLocation(account + "/" + wfGroupName + "/" + "outbound_templates");
                        }

                        // Keyed by the ID attribute. A later OUTBOUND with the same ID replaces
                        // the earlier one, and one without an ID is stored under the null key that
                        // HashMap allows.
                        retMap.put(outTemplateId, ot);
                    }
                }
            }
        }
        return retMap;
    }

    /**
     * Get list of outbound templates from an XML node.
     *
     * @param node parent node.
     * @return HashMap of OutboundTemplate(s)
     */
    public HashMap createErrorHandlerMap(Node node) {
        HashMap retMap = new HashMap();

        NodeList nodes = node.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String currNodeName = currNode.getNodeName();
                HashMap attribMap = getAttribs(currNode);
                // Encoding names are remapped before the map reaches the OutboundTemplate, so the
                // template is built with the mapped name.
                customizeEncoding(attribMap);

                if (currNodeName.equals("OUTBOUND")) {
                    NamedNodeMap attrs = currNode.getAttributes();
                    if (attrs.getLength() > 0) {
                        String errorTemplateId = (String) attribMap.get("ID");
                        OutboundTemplate ot = new OutboundTemplate(attribMap);
                        // Location rewriting and ARG parsing happen only when a location is
                        // present; a handler without TEMPLATE_LOCATION gets no field lists from
                        // here.
                        if (ot.getTemplateLocation() != null) {
                            // getTemplateLocation strips everything up to /accounts/ and moves a
                            // foreign account segment onto the current account, so a handler
                            // copied from another account points into this one.
                            String tempLoc = getTemplateLocation(ot);
                            ot.setTemplateLocation(tempLoc);

                            ArrayList inFieldList = new ArrayList();
                            ArrayList outFieldList = new ArrayList();
                            // ARG children are split by ARGTYPE into the handler's input and
                            // output field lists.
                            fillFieldLists(currNode, inFieldList, outFieldList);
                            ot.setInboundFieldList(inFieldList);
                            ot.setOutboundFieldList(outFieldList);
                        }

                        // Keyed by ID; a duplicate ID replaces the earlier handler.
                        retMap.put(errorTemplateId, ot);
                    }
                }
            }
        }
        return retMap;
    }


    /**
     * Get location of the outbound template for an inbound.
     *
     * @param ot Template.
     * @return location.
     */
    public String getTemplateLocation(OutboundTemplate ot) {
        String tempLoc = null;

        if (ot.getTemplateLocation() != null) {
            tempLoc = ot.getTemplateLocation();
            // The search ignores case, but the substring is cut from the original text, so case
            // after the marker is kept. Example: /data/Accounts/Other/grp/ot becomes Other/grp/ot.
            int idx = tempLoc.toLowerCase().indexOf("/accounts/");
            if (idx > -1) {
                tempLoc = tempLoc.substring(idx + "/accounts/".length());
            }

            // The first remaining path segment is taken as the owning account and is lower-cased
            // only for the comparison.
            idx = tempLoc.indexOf("/");

            if (idx > -1) {
                String tempAccount = tempLoc.substring(0, idx).toLowerCase();
                // Locations in standard_template_library or in the current account are kept; any
                // other account segment is swapped for the current account. Continuing the example
                // with account acct1, Other/grp/ot becomes acct1/grp/ot. A location with no slash
                // left is returned as it is.
                if (!"standard_template_library".equals(tempAccount) && !account.equals(tempAccount)) {
                    tempLoc = account + tempLoc.substring(idx);
                }
            }

        }
        // Null when the template has no location.
        return tempLoc;
    }

    /**
     * Get the list of outbound conditions and their triggered templates.
     *
     * @param condTemplate Template.
     * @param node         Root node.
     * @param workflow     Parent workflow
     * @return ArrayList of conditions
     */
    public ArrayList<OutboundCondition> createOutboundConditions(ConditionalTemplate condTemplate, Node node, Workflow workflow) {
        ArrayList<OutboundCondition> outCondList = new ArrayList<>(1);
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String currNodeName = currNode.getNodeName();
                HashMap<String, String> attribMap = getAttribs(currNode);
                if (currNodeName.equals("OUTBOUND_CONDITION")) {
                    // createOutboundCondition appends the condition to outCondList itself, so this
                    // loop only uses the returned condition to build the matching template.
                    OutboundCondition oc = createOutboundCondition(workflow, outCondList, currNode, attribMap);
                    OutboundTemplate ot = createTemplateForOutboundCondition(oc);
                    HashMap otMap = workflow.getOutboundMap();
                    // The template built from the condition is registered in the workflow's
                    // outbound map under the condition's outbound ID. It replaces any entry with
                    // that ID loaded earlier from an OUTBOUND element or from an earlier
                    // condition.
                    otMap.put(oc.getOutboundId(), ot);
                }
            }
        }
        // A template with no OUTBOUND_CONDITION children gives an empty list.
        return outCondList;
    }

    /**
     * Create a template from an outbound condition.
     *
     * @param oc Condition.
     * @return template.
     */
    public OutboundTemplate createTemplateForOutboundCondition(OutboundCondition oc) {
        // Only the listed keys are copied. The booleans go in through String.valueOf, so they are
        // lower-case true or false, while saveConditionalTemplates writes the condition's flags as
        // upper-case TRUE or FALSE.
        HashMap map = new HashMap();
        String id = oc.getOutboundId();
        map.put("ID", id);
        map.put("TEMPLATE", oc.getTemplate());
        map.put("TEMPLATE_LOCATION", oc.getTemplateLocation());
        map.put("OUTBOUND_NAME", oc.getOutboundName());
        map.put("STOP_ON_FAILED_OUTBOUND", String.valueOf(oc.isStopTranslatingOnError()));
        map.put("VALIDATE_DATA", String.valueOf(oc.isValidateData()));
        map.put("ELEMENT_VALIDATE_DATA", String.valueOf(oc.isElementValidateData()));
        map.put("SEGMENT_VALIDATE_DATA", String.valueOf(oc.isSegmentValidateData()));
        map.put("TRANSACTIONSET_VALIDATE_DATA", String.valueOf(oc.isTransactionSetValidateData()));
        map.put("FUNCTIONAL_GROUP_VALIDATE_DATA", String.valueOf(oc.isFunctionalGroupValidateData()));
        map.put("SUPPR_EDI_VALID_ELEM_TOO_MANY", String.valueOf(oc.isSuppresEDIExcessElements()));
        OutboundTemplate ot = new OutboundTemplate(map);
        return ot;
    }

    /**
     * Create a Workflow(Outbound)Condition.
     *
     * @param workflow    Parent workflow.
     * @param outCondList List
     * @param currNode    Parent node.
     * @param attribMap   Attribute map.
     * @return the condition
     */
    public OutboundCondition createOutboundCondition(Workflow workflow, ArrayList<OutboundCondition> outCondList, Node currNode, HashMap<String, String> attribMap) {
        OutboundCondition oc = new OutboundCondition(account, attribMap);
        if (oc.getTemplateLocation() != null) {
            // The location is lower-cased only for the search. It is written back, lower-cased and
            // without the prefix, only when /accounts/ appears. Example: /data/ACCOUNTS/Acct1/ot
            // becomes acct1/ot, while Acct1/ot without the marker keeps its case.
            String tempLoc = oc.getTemplateLocation().toLowerCase();
            int idx = tempLoc.indexOf("/accounts/");
            if (idx > -1) {
                oc.setTemplateLocation(tempLoc.substring(idx + "/accounts/".length()));
            }
        }

        OutboundTemplateMaintenance otMaint = null;
        // Validation is recomputed only when the document root says VERSION 3.5. For those
        // templates, VALIDATE_DATA from the XML is replaced by whether the outbound template has
        // any required field.
        if (isWorkflowVersion35(currNode)) {
            boolean found = false;
            // Any failure while loading or walking the template skips setValidateData, so
            // VALIDATE_DATA stays as read from the XML.
            try {
                otMaint = getOutboundTemplate(oc.getTemplateLocation(), oc.getTemplate());
                if ("DATABASE".equals(otMaint.getFileType())) {
                    found = false;  // DATABASE records are not parsed.
                } else {
                    // Header, body and trailer are searched in that order. The search stops at the
                    // first of them that holds a required field anywhere beneath it.
                    Loop loop = otMaint.getHeaderLoop();
                    found = checkForRequiredOutboundFieldsRecurse(loop);
                    if (!found) {
                        loop = otMaint.getBody();

                        found = checkForRequiredOutboundFieldsRecurse(loop);

                        if (!found) {
                            loop = otMaint.getTrailerLoop();
                            found = checkForRequiredOutboundFieldsRecurse(loop);
                        }
                    }
                }
                oc.setValidateData(found);
            } catch (Exception e) {
            }
        }
        // For builds that isBuildPreEDIPhase2 accepts, the condition also goes through
        // updateOutboundCondition.
        if (isBuildPreEDIPhase2(workflow)) {
            updateOutboundCondition(oc);
        }
        // Nested CONDITION children of the OUTBOUND_CONDITION become the condition's test list.
        oc.setConditionList(getConditionsFromNode(currNode));
        // This append is what fills the list that createOutboundConditions returns.
        outCondList.add(oc);
        return oc;
    }

    /**
     * Check whether the template document carries VERSION 3.5.
     *
     * @param node Any node of the document.
     * @return True if version 3.5, false otherwise.
     */
    private boolean isWorkflowVersion35(Node node) {
        boolean result = false;

        if (node != null && node.getOwnerDocument() != null) {
            try {
                // VERSION is read from the document's root element, so any node of the same
                // document gives the same answer.
                Node wfDefnNode = node.getOwnerDocument().getDocumentElement();
                if (wfDefnNode != null && wfDefnNode.getAttributes() != null) {
                    Node versionNode = wfDefnNode.getAttributes().getNamedItem("VERSION");
                    if (versionNode != null) {
                        String versionValue = versionNode.getNodeValue();
                        // Exact string match: 3.5 gives true, while 3.50 or 3.5.1 gives false. A
                        // missing VERSION also gives false.
                        result = "3.5".equals(versionValue);
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Is the workflow's build number dated before 081208.
     *
     * @param wf
     * @return
     */
    public boolean isBuildPre997(Workflow wf) {
        boolean result = false;

        try {
            String buildValue = wf.getBuildNumber();
            // A null or non-numeric build, or any exception from the comparison, gives false, so a
            // template without a BUILD attribute counts as current. Only positive integral text
            // reaches DateUtil's comparison against the fixed cut-off.
            if (buildValue != null && TextUtil.isPositiveIntegralNumeric(buildValue)) {
                result = DateUtil.isDateBeforeCompareDate_yymmdd(buildValue, "081208");
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Is the workflow's build number dated before 101104.
     *
     * @param wf
     * @return
     */
    public boolean isBuildPreEDIPhase2(Workflow wf) {
        boolean result = false;

        try {
            String buildValue = wf.getBuildNumber();
            // Unlike isBuildPre997, this check accepts any integral numeric text, not only
            // positive values, before the comparison. Failures still give false.
            if (buildValue != null && TextUtil.isIntegralNumeric(buildValue)) {
                result = DateUtil.isDateBeforeCompareDate_yymmdd(buildValue, "101104");
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Update a conditional template (pre-997). Currently does nothing.
     *
     * @param condTemplate Template.
     */
    public void updateConditionalTemplate(ConditionalTemplate condTemplate) {
    }


    /**
     * Update OutboundCondition in Condition Templates (pre EDI Phase2 only).
     *
     * @param oc OutboundCondition
     */
    public void updateOutboundCondition(OutboundCondition oc) {
        if (oc != null) {
            oc.isValidateData();
        }
    }

    /**
     * Load an outbound template.
     *
     * @param templatePath Location of OT file.
     * @param templateName OT name.
     * @return model of template.
     */
    private OutboundTemplateMaintenance getOutboundTemplate(String templatePath, String templateName) {
        OutboundTemplateMaintenance otMaint = new OutboundTemplateMaintenance();
        try {
            OutboundTemplate ot = new OutboundTemplate();
            // A temporary OutboundTemplate is pointed at the file so that its
            // getOutboundTemplateMaintenance can load the model. The INTERNAL_NEW name is set only
            // on this temporary object.
            ot.setName("INTERNAL_NEW");
            ot.setTemplateLocation(templatePath);
            ot.setTemplateFileName(templateName);
            otMaint = ot.getOutboundTemplateMaintenance();

        } catch (Exception e) {
            // On any exception an empty model is returned, so the caller gets a model instead of
            // the exception.
            otMaint = new OutboundTemplateMaintenance();
        }
        return otMaint;
    }

    /**
     * Recurse the loop to see if required fields are found.
     *
     * @param loop Parent loop.
     * @return True if found, false otherwise.
     */
    private boolean checkForRequiredOutboundFieldsRecurse(Loop loop) {

        boolean found = false;

        try {
            // Walks the loop's field list depth-first. A required Field ends the search at once, a
            // nested Loop is searched before the entries after it, and other entry types are
            // ignored. A null loop gives false.
            if (loop != null) {
                ArrayList list = loop.getFieldList();
                Iterator itr = list.iterator();
                while (itr.hasNext()) {
                    Object obj = itr.next();
                    if (obj instanceof Field) {
                        Field field = (Field) obj;
                        if (field.isRequired()) {
                            found = true;
                            break;
                        }
                    } else if (obj instanceof Loop) {
                        Loop childLoop = (Loop) obj;
                        found = checkForRequiredOutboundFieldsRecurse(childLoop);
                        if (found) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // If an exception ends the walk, the result is false, because found is set true only just
        // before leaving the loop.
        return found;
    }

    /**
     * Map Japanese encoding names onto the supported encodings.
     *
     * @param attribMap Attributes.
     */
    private void customizeEncoding(HashMap attribMap) {
        String encoding = (String) attribMap.get("ENCODING");
        if (encoding != null) {
            // Both tests look at the original value, so at most one replacement happens.
            // windows-31j and Shift_JIS both become OI-Shift_JIS, IBM-KANJI becomes
            // IBM-KANJI_EBCDIC-JP, and any other name passes through. The map is changed in place.
            if (encoding.equals("windows-31j") || encoding.equals("Shift_JIS")) {
                attribMap.put("ENCODING", "OI-Shift_JIS");
            }
            if (encoding.equals("IBM-KANJI")) {
                attribMap.put("ENCODING", "IBM-KANJI_EBCDIC-JP");
            }
        }
    }

    /**
     * Create an IWorkflowItem from node.
     *
     * @param node     Parent node.
     * @param workflow Parent workflow.
     * @return The new item.
     */
    public IWorkflowItem createWfItem(Node node, Workflow workflow) {
        HashMap itemAttribMap = getAttribs(node);
        // WorkflowFactory picks the item type from the attributes. When it returns null, the
        // children are not read and null is returned, which every caller in this class drops.
        IWorkflowItem wfItem = WorkflowFactory.getWfItem(itemAttribMap);
        if (wfItem != null) {
            wfItem.setParentItem(workflow);
            String archiveData = (String) itemAttribMap.get("ARCHIVE_TRANSACTION_FILES");
            // Items without their own ARCHIVE_TRANSACTION_FILES attribute inherit the workflow's
            // current setting, which is read after createWorkflow has initialised the workflow
            // from its attributes.
            if (archiveData == null) {
                wfItem.setArchiveTransactionData(workflow.archiveTransactionData());
            }

            NodeList nodes = node.getChildNodes();

            for (int i = 0; i < nodes.getLength(); i++) {
                Node currNode = nodes.item(i);
                if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                    String currNodeName = currNode.getNodeName();
                    // TRADING_PARTNER_LOOKUP is the only element name matched ignoring case. The
                    // cast requires the item to be a TradingPartnerItem, and fillTpList reads the
                    // element's children whatever their names.
                    if (currNodeName.equalsIgnoreCase("TRADING_PARTNER_LOOKUP")) {

                        List<Field> tpLokupFields = fillTpList(currNode);
                        ((TradingPartnerItem) wfItem).setTpLookUpFields(tpLokupFields);

                    }
                    // Attributes are read for every child before the name dispatch. getAttribs
                    // gives null for an attribute-less child, so the INBOUND, OUTBOUND,
                    // CONDITIONAL_TEMPLATE and SYNC_RESPONSE branches need their element to carry
                    // attributes.
                    HashMap attribMap = getAttribs(currNode);
                    if (currNodeName.equals("CONDITION")) {
                        wfItem.getConditionList().add(createConditions(currNode));
                    } else if (currNodeName.equals("ARGUMENT")) {
                        // ignored
                    } else if (currNodeName.equals("INBOUND")) {
                        // RUN_ON_PRIMARY=TRUE sets the item's run-on server to what
                        // getRunOnServerCore returns for LBL_RUN_ON_PRIMARY. The attribute is
                        // removed whatever its value, so it is not saved back among the adapter
                        // attributes.
                        if (attribMap.get("RUN_ON_PRIMARY") != null) {
                            if ("TRUE".equalsIgnoreCase((String) attribMap.get("RUN_ON_PRIMARY"))) {
                                ((GetData) wfItem).setRunOnServer(((GetData) wfItem).getRunOnServerCore("LBL_RUN_ON_PRIMARY"));
                            }
                            attribMap.remove("RUN_ON_PRIMARY");
                        }

                        // Encoding names are remapped before the map is handed to the item.
                        customizeEncoding(attribMap);
                        ((GetData) wfItem).setAdapterAttribMap(attribMap);
                        ArrayList inFieldList = new ArrayList();
                        ArrayList outFieldList = new ArrayList();
                        // ARG children are split by ARGTYPE into the item's input and output field
                        // lists.
                        fillFieldLists(currNode, inFieldList, outFieldList);
                        ((GetData) wfItem).setInboundFieldList(inFieldList);
                        ((GetData) wfItem).setOutboundFieldList(outFieldList);
                        List<Operation> wsOperationList = new ArrayList<>();
                        // OPERATION children become Operation objects. The list is put into
                        // attribMap after setAdapterAttribMap, under WS_OPERATIONS_LIST, the key
                        // that saveWsOperationList and getWsOperationListJSON look up in
                        // getAdapterAttribMap. fillElementAttribs skips it because it is not a
                        // String.
                        fillWsOperationList(currNode, wsOperationList);
                        attribMap.put("WS_OPERATIONS_LIST", wsOperationList);

                    } else if (currNodeName.equals("OUTBOUND")) {
                        // OUTBOUND is handled only for SendData items and is ignored under any
                        // other item type.
                        if (wfItem instanceof SendData) {
                            customizeEncoding(attribMap);

                            SendData sendData = (SendData) wfItem;
                            HashMap outboundMap = workflow.getOutboundMap();
                            // Looks up the template that createOutboundMap or
                            // createOutboundConditions registered under this item's outbound ID.
                            OutboundTemplate ot = (OutboundTemplate) outboundMap.get(sendData.getOutboundId());
                            String templateFileLocation = (String) attribMap.get("TEMPLATE_LOCATION");
                            // When an account is known, the first segment of TEMPLATE_LOCATION is
                            // replaced by the account. With account acct1, other/orders/ot becomes
                            // acct1/orders/ot. A value without a slash, such as ot, becomes
                            // acct1/ot, because indexOf gives -1 and substring(0) keeps the whole
                            // value.
                            if (account != null && account.length() > 0 && templateFileLocation != null && templateFileLocation.length() > 0) {
                                int idx = templateFileLocation.indexOf("/");
                                String tmpFile = templateFileLocation.substring(idx + 1);
                                templateFileLocation = account + "/" + tmpFile;
                                attribMap.put("TEMPLATE_LOCATION", templateFileLocation);
                            }

                            // An existing template takes this element's attributes on top of its
                            // own and drops OUTBOUND_ID. Otherwise a new template is built from
                            // them and registered under the element's ID, so later items with that
                            // ID share it.
                            if (ot != null) {
                                ot.setAccountName(account);
                                ot.getAdapterAttributeMap().putAll(attribMap);
                                ot.getAdapterAttributeMap().remove("OUTBOUND_ID");
                            } else {
                                attribMap.remove("OUTBOUND_ID");
                                ot = new OutboundTemplate(account, attribMap);
                                outboundMap.put(attribMap.get("ID"), ot);
                            }
                            sendData.setOutboundTemplate(ot);

                            ArrayList inFieldList = new ArrayList();
                            ArrayList outFieldList = new ArrayList();

                            fillFieldLists(currNode, inFieldList, outFieldList);

                            // These field lists replace the template's lists, so when two SendData
                            // items share one template, the ARGs of the later item win.
                            ot.setInboundFieldList(inFieldList);
                            ot.setOutboundFieldList(outFieldList);
                        }
                    } else if (currNodeName.equals("CONDITIONAL_TEMPLATE")) {
                        ConditionalTemplate condTemplate = new ConditionalTemplate(account, attribMap);

                        if (condTemplate.getTemplateLocation() != null) {
                            // As in createOutboundCondition, the location is rewritten,
                            // lower-cased and without the prefix, only when /accounts/ is present.
                            String tempLoc = condTemplate.getTemplateLocation().toLowerCase();
                            int idx = tempLoc.indexOf("/accounts/");
                            if (idx > -1) {
                                condTemplate.setTemplateLocation(tempLoc.substring(idx + "/accounts/".length()));
                            }

                            // When no DATA_TYPE was saved but a line delimiter exists, the inbound
                            // template file at location/name is parsed from disk only to learn its
                            // file type. This runs only when a template location is set.
                            if ((condTemplate.getDataType() == null || condTemplate.getDataType().length() == 0) && (condTemplate.getLineDelimiter() != null)) {
                                InboundTemplateMaintenance inboundTemplateMaintenance = new InboundTemplateMaintenance();
                                inboundTemplateMaintenance.parseTemplate(condTemplate.getTemplateLocation() + "/" + condTemplate.getTemplateName());
                                condTemplate.setDataType(inboundTemplateMaintenance.getFileType());
                            }
                        }
                        // Builds that isBuildPre997 accepts pass through updateConditionalTemplate
                        // before the outbound conditions are attached.
                        if (isBuildPre997(workflow)) {
                            updateConditionalTemplate(condTemplate);
                        }
                        // Building the outbound conditions also registers one OutboundTemplate per
                        // condition in the workflow's outbound map.
                        condTemplate.setOutboundConditions(createOutboundConditions(condTemplate, currNode, workflow));
                        wfItem.getCondTemplateList().add(condTemplate);
                    } else if (currNodeName.equals("ERROR_CONDITION")) {
                        // ERROR_CONDITION attributes build the ErrorCondition, and its nested
                        // CONDITION children become its tests.
                        ErrorCondition ec = new ErrorCondition(attribMap);
                        ec.setConditionList(getConditionsFromNode(currNode));
                        wfItem.getErrorConditions().add(ec);
                    } else if (currNodeName.equals("WF_ITEM")) {
                        // Nested WF_ITEM elements recurse with the same workflow as parent, so
                        // they inherit its archive setting and share its outbound map.
                        IWorkflowItem innerWfItem = createWfItem(currNode, workflow);
                        if (innerWfItem != null) {
                            wfItem.getItemList().add(innerWfItem);
                        }
                    } else if (currNodeName.equals("PLUGIN")) {
                        Plugin newPlugin = new Plugin();

                        // getPluginMap fills and returns the same Plugin; the cast requires the
                        // item to be a CallPlugin.
                        newPlugin = getPluginMap(currNode, newPlugin);
                        ((CallPlugin) wfItem).setPlugin(newPlugin);
                    } else if (currNodeName.equals("SYNC_RESPONSE")) {
                        // SYNC_RESPONSE is read only into SendData items; either value is null
                        // when its attribute is absent.
                        String swfid = (String) attribMap.get("SYNC_WF_ID");
                        String swfName = (String) attribMap.get("SYNC_WF_NAME");

                        ((SendData) wfItem).setSyncWfId(swfid);
                        ((SendData) wfItem).setSyncWfName(swfName);
                    } else if (currNodeName.equals("IF_ITEM")) {
                        // IF_ITEM children are appended to the item's main list in document order.
                        IWorkflowItem innerWfItem = createWfItem(currNode, workflow);
                        if (innerWfItem != null) {
                            wfItem.getItemList().add(innerWfItem);
                        }
                    } else if (currNodeName.equals("ELSE_ITEM")) {
                        // ELSE_ITEM children go into a separate else list, created when the first
                        // else child yields an item; the cast requires the item to be an ItemList.
                        IWorkflowItem innerWfItem = createWfItem(currNode, workflow);
                        if (innerWfItem != null) {
                            if (((ItemList) wfItem).getElseItem() == null) {
                                ((ItemList) wfItem).setElseItemList(new ElseItemList());
                            }
                            ((ItemList) wfItem).getElseItem().addItemToList(innerWfItem);
                        }
                    } else if (currNodeName.equals("VARIABLE")) {
                        // VARIABLE children count only under a VariableItem. ISGLOBAL is set again
                        // for every VARIABLE child, so the last one decides. Boolean.parseBoolean
                        // gives true only for true in any case, and false for a missing value.
                        if (wfItem instanceof VariableItem) {
                            VariableItem varItem = (VariableItem) wfItem;
                            String isGlobal = (String) attribMap.get("ISGLOBAL");
                            ((VariableItem) wfItem).setIsGlobal(Boolean.parseBoolean(isGlobal));
                            HashMap fieldMap = getAttribs(currNode);
                            // The same attributes are read again and turned into one Variable per
                            // child, in document order.
                            Variable variable = Variable.createVariable(fieldMap, "VARIABLE");
                            varItem.getVariableList().add(variable);
                        }
                    } else if (currNodeName.equals("COMMENTS")) {
                        // COMMENTS applies to any item. COMMENT is used only by a CommentItem and
                        // is decoded the same way.
                        wfItem.setComments(decodeComments(currNode.getChildNodes()));
                    } else if (currNodeName.equals("COMMENT") && wfItem instanceof com.norsalor.bridgegate.workflow.CommentItem) {
                        ((com.norsalor.bridgegate.workflow.CommentItem) wfItem).setComment(decodeComments(currNode.getChildNodes()));
                    }
                }
            }
        }
        return wfItem;
    }

    /**
     * Create a list of variables from an XML node.
     *
     * @param node Parent node.
     * @return The list.
     */
    public VariableList createVariableList(Node node) {
        VariableList variableList = new VariableList();
        NodeList nodes = node.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String currNodeName = currNode.getNodeName();

                // Only VARIABLE children count, each becoming one Variable; a node without them
                // gives an empty list.
                if (currNodeName.equals("VARIABLE")) {
                    HashMap fieldMap = getAttribs(currNode);
                    Variable variable = Variable.createVariable(fieldMap, "VARIABLE");
                    variableList.add(variable);
                }
            }
        }
        return variableList;
    }

    /**
     * Fill field attribute map from the XML.
     *
     * @param currNode   Root node.
     * @param tempMap fieldAttr.
     */
    public void fillHashMap(Node currNode, HashMap tempMap) {

        NodeList nodes = currNode.getChildNodes();

        for (int i = 0; i < nodes.getLength(); i++) {
            // The parameter is reused as the loop variable, so after the first pass it no longer
            // refers to the parent; the child list was captured before the loop.
            currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String currNodeName = currNode.getNodeName();
                NamedNodeMap attrs = currNode.getAttributes();
                // Unlike getAttribs, a child with no attributes maps to an empty HashMap, and only
                // DELIMITER is decoded.
                HashMap attribMap = new HashMap();
                int attrsLength = attrs.getLength();
                if (attrsLength > 0) {
                    for (int j = 0; j < attrsLength; j++) {
                        Node attr = attrs.item(j);
                        String attribName = attr.getNodeName();
                        String attribValue = attr.getNodeValue();
                        if (attribName.equals("DELIMITER")) {
                            try {
                                attribValue = java.net.URLDecoder.decode((attribValue != null ? attribValue :
                                        ""), "UTF-8");
                            } catch (Exception e) {
                                Log.debug(getClass(), "Exception decoding delimiter.");
                                e.printStackTrace();
                            }
                        }
                        // Keys and values are interned. A DELIMITER that fails to decode keeps its
                        // raw text.
                        attribMap.put(attribName.intern(), attribValue.intern());
                    }
                }
                // Keyed by element name, so children with the same name overwrite each other and
                // the last wins.
                tempMap.put(currNodeName, attribMap);
            }
        }
    }

    /**
     * Grab and decode the attributes from a node.
     *
     * @param nodeIn Node.
     * @return HashMap.
     */
    public HashMap<String, String> getAttribs(Node nodeIn) {
        NamedNodeMap attrs = nodeIn.getAttributes();

        // An element with no attributes gives null, not an empty map; callers that read or add to
        // the result need attributes to be present.
        if (attrs.getLength() > 0) {
            HashMap attribTable = new HashMap();
            for (int j = 0; j < attrs.getLength(); j++) {
                Node attr = attrs.item(j);
                String attribName = attr.getNodeName();
                String attribValue = attr.getNodeValue();
                // These values are stored URL-encoded in templates; addAttributes and
                // fillElementAttribs encode most of the same names on write. URLDecoder turns +
                // into a space and %xx into UTF-8 bytes, so a+b%2C becomes "a b,". LINEDELIMITER,
                // PARENT and BIT_MAP are encoded by the specific writers instead.
                if (attribName.equals("DELIMITER") || attribName.equals("LINEDELIMITER") || attribName.equals("VALUE")
                        || attribName.equals("CONNECTIONSTRING") || attribName.equals("POST_FTP_SCRIPT") || attribName.equals("PRE_FTP_SCRIPT")
                        || attribName.equals("SSH_SCRIPT") || attribName.equals("BODY") || attribName.equals("BIT_MAP")
                        || attribName.equals("SUBSTRING") || attribName.equals("REPLACE") || attribName.equals("VALUE")
                        || attribName.equals("FILLCHAR") || attribName.equals("START_VALUE") || attribName.equals("SUB")
                        || attribName.equals("MASK") || attribName.equals("PATTERN") || attribName.equals("RANGE_VALUES")
                        || attribName.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || attribName.equals("SHOULD_ALLOW_BY_PASS")
                        || attribName.equals("FIELD_NAMES") || attribName.equals("APP_DEFINED_HEADER_FIELDS")
                        || attribName.equals("SYNC_GET_DATA_EOD_TERMINATOR") || attribName.equals("EOD_TERMINATOR")
                        || attribName.equals("WS_OPERATION_NAME") || attribName.equals("WS_OP_REQ_WF_GROUP")
                        || attribName.equals("WS_OP_REQ_WF_TEMP") || attribName.equals("WS_OP_RES_WF_GROUP")
                        || attribName.equals("WS_OP_RES_WF_TEMP") || attribName.equals("WS_OP_SOAP_ACTION") || attribName.equals("HTTP_CUSTOM_HEADER_FIELDS")
                        || attribName.equals("PARENT")) {
                    try {
                        attribValue = java.net.URLDecoder.decode((attribValue != null ? attribValue :
                                ""), "UTF-8");
                        if (attribName.equals("SUBSTRING") && attribValue.indexOf(31) == -1) {
                            attribValue = attribValue.replaceAll(",", "\u001F");
                        }
                    } catch (Exception e) {
                        // A value that fails to decode is kept as read, and only a debug line is
                        // logged.
                        Log.debug(getClass(), "Exception decoding " + attribName + ": " + attribValue);
                    }
                } else if (attribName.equals("PASSWORD")) {
                    // Password fields are decrypted only when the document declared
                    // ENCRYPTED_PASSWORDS. Empty values stay empty, matching the writers, which
                    // skip encrypting them.
                    if ((attribValue != null) && (attribValue.length() > 0) && encryptedPasswords) {
                        attribValue = cryptPlug.decrypt(attribValue, CRYPTKEY);
                    }
                } else if (attribName.equals("KEYSTORE_PWD") || attribName.equals("PRIVATE_KEY_PWD")) {
                    if ((attribValue != null) && (attribValue.length() > 0) && encryptedPasswords) {
                        attribValue = cryptPlug.decrypt(attribValue, CRYPTKEY);

                    }
                } else if (attribName.equals("ENCRYPTION_PARAM1")) {

                    // ENCRYPTION_PARAM1 is governed by the separate ENCRYPTED_CRYPTOKEY flag.
                    if ((attribValue != null) && (attribValue.length() > 0) && encryptedCryptoKey) {
                        attribValue = cryptPlug.decrypt(attribValue, CRYPTKEY);
                    }
                } else if (attribName.equals("ZIP_PASSWORD")) {

                    if ((attribValue != null) && (attribValue.length() > 0) && encryptedPasswords) {
                        attribValue = cryptPlug.decrypt(attribValue, CRYPTKEY);

                    }

                } else if ("MAPNAME".equals(attribName) && "MAP_ERROR_STRING".equals(attribValue)) {
                    // MAP_ERROR_STRING is read as ERROR_STRING, and the attribute writers apply
                    // the same rename.
                    attribValue = "ERROR_STRING";
                }

                // Names and values are interned, so repeated strings are shared across all
                // templates loaded.
                attribTable.put(attribName.intern(), attribValue.intern());
            }

            return attribTable;
        }
        return null;
    }

    /**
     * Load a workflow group so it can be edited by the Web Manager.
     *
     * @param accountName
     * @param wfGroupName
     * @return
     */
    public WorkflowGroup loadWf(String accountName, String wfGroupName) {
        BridgeGateController bgc = BridgeGateController.getInstance();
        bgc.getAdapterMap();
        WorkflowGroup wfGroup = null;
        String acctdir = bgc.getAccountRootDir();
        // The path joins root, account and group with //. java.io.File collapses repeated
        // separators, so this names the same directory as a single slash would.
        File dir = new File(acctdir + "//" + accountName + "//" + wfGroupName);
        // A missing group directory gives null, not an empty group.
        if (dir.isDirectory()) {
            wfGroup = new WorkflowGroup();
            wfGroup.setAccountName(accountName);
            wfGroup.setName(wfGroupName.toLowerCase());
            try {
                dir = new File(acctdir + "//" + accountName + "//" + wfGroupName);
                // Only names the *.xml FileFilter accepts are read. dir.list gives null when the
                // directory cannot be listed, and the group then stays empty.
                String[] wfFiles = dir.list(new FileFilter("*.xml"));

                // A fresh maintenance object reads the files, so this instance's account and flags
                // are untouched; all files of the group share that one object, though.
                WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
                wftm.setWorkflowGroup(wfGroup);
                if (wfFiles != null) {
                    for (int fi = 0; fi < wfFiles.length; fi++) {
                        File wfFile = new File(acctdir + "//" + accountName + "//" + wfGroupName + "/" + wfFiles[fi]);
                        Workflow wf = wftm.readTemplate(wfGroup, wfFile.getAbsolutePath());
                        // Workflows are keyed by lower-case name. readTemplate already lower-cases
                        // the name taken from the file, so two files that differ only in case
                        // share one key, and the later one listed wins.
                        wfGroup.getWorkFlowMap().put(wf.getName().toLowerCase(), wf);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception stops the loop, so the group comes back holding only the files
                // read before the failure.
                System.out.println("Unable to load template " + wfGroupName);
            }
        }
        return wfGroup;
    }



    /**
     * Load a workflow based on the workflow group name and workflow name.
     *
     * @param accountName
     * @param wfGroupName
     * @return Workflow
     */
    public Workflow loadWfFromWfGroup(String accountName, String wfGroupName, String workflowName) {
        BridgeGateController bgc = BridgeGateController.getInstance();
        bgc.getAdapterMap();
        WorkflowGroup wfGroup = null;
        String acctdir = bgc.getAccountRootDir();
        File dir = new File(acctdir + "//" + accountName + "//" + wfGroupName);
        Workflow wf = null;
        if (dir.isDirectory()) {
            wfGroup = new WorkflowGroup();
            wfGroup.setAccountName(accountName);
            wfGroup.setName(wfGroupName.toLowerCase());
            try {
                dir = new File(acctdir + "//" + accountName + "//" + wfGroupName);
                String[] wfFiles = dir.list(new FileFilter("*.xml"));

                WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
                wftm.setWorkflowGroup(wfGroup);
                if (wfFiles != null) {
                    for (int fi = 0; fi < wfFiles.length; fi++) {
                        // The file name must equal workflowName plus .xml exactly, case included.
                        // The first match is read and returned at once, and the workflow is not
                        // added to the temporary group's map.
                        String workflowFileName = workflowName + ".xml";
                        if (workflowFileName.equals(wfFiles[fi])) {
                            File wfFile = new File(acctdir + "//" + accountName + "//" + wfGroupName + "/" + wfFiles[fi]);
                            wf = wftm.readTemplate(wfGroup, wfFile.getAbsolutePath());
                            return wf;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Unable to load template " + wfGroupName);
            }
        }
        // Null when the directory is missing, no file matches, or reading throws.
        return wf;
    }



    /**
     * Generate a workflow model from XML.
     *
     * @param templateData The XML.
     * @param wfGroup      Parent group.
     * @return The workflow.
     * @throws BridgeGateException If unable to parse.
     */
    public Workflow readTemplate(String templateData, WorkflowGroup wfGroup) throws BridgeGateException {
        Workflow wf = new Workflow();
        wf.setWfGroup(wfGroup);
        Document doc = null;
        try {
            // Unlike the file-based overload, this one takes neither the workflow name nor the
            // account from the group.
            doc = DOM.parseXML(templateData);
            loadDOMTree(wf, doc, "Doc", null);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, whether in parsing or loading, is wrapped with localized text and the
            // original exception as its cause.
            throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_READING_TEMPLATE") + LocalizedText.getLocalizedString("ERR_MESSAGE") + e.getMessage(), e);
        }
        return wf;
    }

    /**
     * Read a workflow from file.
     *
     * @param wfGroup          Parent group.
     * @param templateFileName File location.
     * @return The workflow.
     * @throws BridgeGateException Unable to parse.
     */
    public Workflow readTemplate(WorkflowGroup wfGroup, String templateFileName) throws BridgeGateException {
        Workflow wf = new Workflow();
        wf.setWfGroup(wfGroup);
        // The account is taken from the group before parsing, because location rewriting in
        // createWfItem and createOutboundMap reads it.
        account = wfGroup.getAccountName();
        try {
            // try-with-resources closes the stream even when parsing or loading throws.
            try (FileInputStream fs = new FileInputStream(templateFileName)) {
                Document doc = DOM.parse(fs);
                try {
                    // the workflow name is taken from the template file name.
                    templateFileName = templateFileName.replaceAll("\\\\", "/");
                    // Backslashes are normalised first, so the last slash ends the directory part:
                    // C:\acct\grp\Orders.xml gives Orders.xml and then orders. A name without .xml
                    // makes lastIndexOf return -1, so substring throws and the name stays unset.
                    String wfname = templateFileName.substring(templateFileName.lastIndexOf("/") + 1);
                    wfname = wfname.substring(0, wfname.lastIndexOf(".xml"));
                    wf.setName(wfname.toLowerCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The name has to be set before this walk, because createWorkflow ignores an
                // unnamed workflow.
                loadDOMTree(wf, doc, "Doc", null);
            }
        } catch (Exception e) {
            System.out.println("Error in readTemplate.");
            System.out.println("Template fileName= " + templateFileName);
            System.out.println(e.getMessage());
            e.printStackTrace();
            // Every failure is logged to standard output and rethrown wrapped, with the original
            // exception as its cause.
            throw new BridgeGateException("An error has occurred reading the Workflow template. Error Message: " + e.getMessage(), e);
        }
        return wf;
    }

    /**
     * Read template from 2.7 xml file.
     *
     * @param templateFile Location.
     * @return The group.
     * @throws Exception Parsing error.
     */
    public WorkflowGroup read2_7Template(String templateFile) throws Exception {
        // Each call starts a new group in the field, which load2_7DOMTree fills during its walk.
        wfGroup = new WorkflowGroup();

        final String encoding = "UTF-8";
        // The file is read as UTF-8 text and parsed from that string.
        Document doc = DOM.parseXML(UnicodeSupport.readFromFile(templateFile, encoding).toString());

        if (doc != null)
            load2_7DOMTree(doc, "Doc", null);
        // Root, name and account are applied after the walk, because PARTNER, which supplies name
        // and account, can appear anywhere in the document.
        String root = BridgeGateController.getInstance().getAccountRootDir();

        wfGroup.setRoot(root);
        wfGroup.setName(wfGroupName);

        if (account != null)
            account = account.toLowerCase();

        wfGroup.setAccountName(account);
        // The group is stamped with the current Version value, not a version read from the file.
        wfGroup.setVersionNumber(Version.getVersion());
        return wfGroup;
    }

    /**
     * Parse xml 2.7 template.
     *
     * @param node     Parent.
     * @param nodename Name.
     * @param nodeVal  Value.
     * @throws Exception Parsing error.
     */
    private void load2_7DOMTree(Node node, String nodename, String nodeVal) throws Exception {
        int type = node.getNodeType();
        switch (type) {
            case Node.DOCUMENT_NODE:
                load2_7DOMTree(((Document) node).getDocumentElement(), node.getNodeName(), node.getNodeValue());
                break;
            case Node.ELEMENT_NODE: {
                // Schedules are built with no default workflow name. Each SCHEDULE therefore needs
                // WF_NAME or COMMUNICATIONS_NAME, since getWfName is lower-cased straight away.
                if (node.getNodeName().equals("SCHEDULING")) {
                    List<LegacySchedule> scheds = createScheduleList(node, null);
                    for (LegacySchedule legacySched : scheds) {
                        Workflow wf = wfGroup.getWorkFlowMap().get(legacySched.getWfName().toLowerCase());
                        Schedule sched = legacySched.createSchedule();
                        if (wf != null) {
                            // A revision ID is copied only when the named workflow is already in
                            // the map, which requires its WORKFLOW element to come earlier in the
                            // document.
                            sched.setRevisionId(wf.getRevisionId());
                        }
                        // Keyed by lower-case schedule name; a later schedule with the same name
                        // replaces an earlier one, whereas loadDOMTree keeps the first.
                        wfGroup.getScheduleMap().put(sched.getName().toLowerCase(), sched);
                    }
                } else if (node.getNodeName().equals("PARTNER")) {
                    // PARTNER sets the group name and account that later SCHEDULING and outbound
                    // elements stamp, so its position in document order matters.
                    wfGroupMap = getAttribs(node);

                    wfGroupName = (String) wfGroupMap.get("NAME");
                    if (wfGroupName != null) {
                        wfGroupName = wfGroupName.toLowerCase();
                    }
                    account = (String) wfGroupMap.get("ACCOUNT");
                    if (account != null) {
                        account = account.toLowerCase();
                    }
                } else if (node.getNodeName().equals("WORKFLOW")) {
                    // Each WORKFLOW becomes a separate workflow named from its NAME attribute,
                    // which is required, since the name is lower-cased for the map key.
                    Workflow workflow = new Workflow();
                    HashMap wfAttribs = getAttribs(node);
                    if (wfAttribs != null && wfAttribs.get("NAME") != null) {
                        workflow.setName(((String) wfAttribs.get("NAME")).toLowerCase());
                    }
                    createWorkflow(workflow, node);
                    wfGroup.getWorkFlowMap().put(workflow.getName().toLowerCase(), workflow);
                    workflow.setWfGroup(wfGroup);
                } else if (node.getNodeName().equals("COMMUNICATIONS")) {
                    // communications information in the 2.7 template is not loaded
                } else {
                    NamedNodeMap attrs = node.getAttributes();
                    if (attrs.getLength() > 0) {
                        for (int j = 0; j < attrs.getLength(); j++) {
                            Node attr = attrs.item(j);
                            String attribName = attr.getNodeName();
                            String attribValue = attr.getNodeValue();
                            if (attribName.equals("DELIMITER")) {
                                attribValue = java.net.URLDecoder.decode((attribValue != null ? attribValue :
                                        ""), "UTF-8");
                            }
                        }
                    }

                    // Only unrecognised elements are descended into. Recognised elements hand
                    // their children to their own builders, and COMMUNICATIONS subtrees are
                    // skipped entirely.
                    NodeList children = node.getChildNodes();
                    if (children != null) {
                        int len = children.getLength();
                        for (int i = 0; i < len; i++) {
                            load2_7DOMTree(children.item(i), node.getNodeName(), node.getNodeValue());
                        }
                    }
                }
            }

            break;
            default:
                break;
        }
    }


    /**
     * Get/internalize/parse the nodes into the workflow.
     *
     * @param wf       Workflow.
     * @param node     Node.
     * @param nodename Name of node.
     * @param nodeVal  Value of node.
     */
    private void loadDOMTree(Workflow wf, Node node, String nodename, String nodeVal) {
        // A document with no root element arrives here as null and is ignored.
        if (node == null)
            return;
        int type = node.getNodeType();
        switch (type) {
            case Node.DOCUMENT_NODE:
                loadDOMTree(wf, ((Document) node).getDocumentElement(), node.getNodeName(), node.getNodeValue());
                break;
            case Node.ELEMENT_NODE: {
                if (node.getNodeName().equals("SCHEDULING")) {
                    // SCHEDULING refreshes wfGroupName and account from the workflow's group, so
                    // createScheduleList stamps them on every schedule.
                    wfGroupName = wf.getWfGroup().getName();
                    account = wf.getWfGroup().getAccountName();

                    // The workflow's own name is the default for schedules that name no workflow.
                    List<LegacySchedule> legacyScheds = createScheduleList(node, wf.getName());
                    List<ScheduleKey> schedKeys = null;
                    // The key list exists only when at least one SCHEDULE was read. With none,
                    // setLegacySchedules receives null; with only real-time entries, it receives
                    // an empty list.
                    if (legacyScheds.size() > 0) {
                        schedKeys = new ArrayList<>();
                    }

                    for (LegacySchedule legacySched : legacyScheds) {
                        // Real-time entries become the workflow's Service; if there are several,
                        // the last one read wins.
                        if (legacySched.isRealTime()) {
                            wf.setService(legacySched.createService());
                        } else {
                            Schedule sched = legacySched.createSchedule();
                            schedKeys.add(sched.getKey());
                            sched.setRevisionId(wf.getRevisionId());
                            Map<String, Schedule> schedMap = wf.getWfGroup().getScheduleMap();
                            String mapKey = sched.getName().toLowerCase();
                            // The first schedule with a given lower-case name stays in the group
                            // map. The same name coming from a later workflow of the group only
                            // adds its key to that workflow's list.
                            if (!schedMap.containsKey(mapKey)) {
                                schedMap.put(mapKey, sched);
                            }
                        }
                    }
                    wf.setLegacySchedules(schedKeys);
                } else if (node.getNodeName().equals("WORKFLOW")) {
                    createWorkflow(wf, node);
                } else if (node.getNodeName().equals("WORKFLOW_DEFINITION")) {
                    // Attributes are handled before the children, so BUILD and the encryption
                    // flags are set before WORKFLOW items are built and their secrets decrypted.
                    NamedNodeMap attrs = node.getAttributes();
                    if (attrs.getLength() > 0) {
                        for (int j = 0; j < attrs.getLength(); j++) {
                            Node attr = attrs.item(j);
                            if (attr.getNodeName().equals("ENCRYPTED_PASSWORDS")) {
                                // Presence alone sets the flag, so ENCRYPTED_PASSWORDS="FALSE"
                                // still turns decryption on.
                                encryptedPasswords = true;
                            } else if (attr.getNodeName().equals("ENCRYPTED_CRYPTOKEY")) {
                                encryptedCryptoKey = true;
                            } else if ("BUILD".equals(attr.getNodeName())) {
                                // BUILD is what isBuildPre997 and isBuildPreEDIPhase2 test later.
                                wf.setBuildNumber(attr.getNodeValue());
                            }
                        }
                    }

                    NodeList children = node.getChildNodes();
                    if (children != null) {
                        int len = children.getLength();
                        for (int i = 0; i < len; i++) {
                            // SERVICE children are read here and are also passed to the recursive
                            // call below, where they fall into the generic branch and only their
                            // children are walked.
                            if (children.item(i).getNodeName().equals("SERVICE")) {
                                Service svc = new Service();
                                NamedNodeMap svcAttrs = children.item(i).getAttributes();
                                for (int ii = 0; ii < svcAttrs.getLength(); ii++) {
                                    if (svcAttrs.item(ii).getNodeName().equals("ENABLED")) {
                                        // Each value is taken from the Attr node's first child,
                                        // its text node. Boolean.valueOf gives true only for true
                                        // in any case.
                                        svc.setEnabled(Boolean.valueOf(svcAttrs.item(ii).getFirstChild().getNodeValue()));
                                    } else if (svcAttrs.item(ii).getNodeName().equals("NAME")) {
                                        svc.setName(svcAttrs.item(ii).getFirstChild().getNodeValue());
                                    } else if (svcAttrs.item(ii).getNodeName().equals("DESCRIPTION")) {
                                        svc.setDescription(svcAttrs.item(ii).getFirstChild().getNodeValue());
                                    }
                                    // The service is attached on the last attribute, after all
                                    // three values are read, and only if the workflow already has
                                    // a service GetData item; that depends on WORKFLOW coming
                                    // before SERVICE. A SERVICE element without attributes is
                                    // never attached.
                                    if ((ii == svcAttrs.getLength() - 1) && (wf.hasServiceGetData())) {
                                        wf.setService(svc);
                                    }
                                }
                            }
                            loadDOMTree(wf, children.item(i), node.getNodeName(), node.getNodeValue());
                        }
                    }
                } else {
                    NamedNodeMap attrs = node.getAttributes();
                    if (attrs.getLength() > 0) {
                        for (int j = 0; j < attrs.getLength(); j++) {
                            Node attr = attrs.item(j);
                            String attribName = attr.getNodeName();
                            String attribValue = attr.getNodeValue();
                            if (attribName.equals("DELIMITER")) {
                                try {
                                    attribValue = java.net.URLDecoder.decode((attribValue != null ? attribValue :
                                            ""), "UTF-8");
                                } catch (Exception e) {
                                    Log.debug(getClass(), "Exception decoding delimiter.");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Any other element is treated as a container, and its children are walked.
                    NodeList children = node.getChildNodes();
                    if (children != null) {
                        int len = children.getLength();
                        for (int i = 0; i < len; i++) {
                            loadDOMTree(wf, children.item(i), node.getNodeName(), node.getNodeValue());
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Write parameters onto element.
     *
     * @param element    Element to set attributes on.
     * @param attributes HashMap of name/value pairs.
     */
    public void addAttributes(Element element, HashMap attributes) {
        Set ks = attributes.keySet();
        Iterator i = ks.iterator();
        String key;
        while (i.hasNext()) {
            key = (String) i.next();
            // Every value is cast to String, so the map must hold only strings.
            String value = (String) attributes.get(key);
            // Null and empty values are left out entirely, so no empty attribute is written;
            // fillElementAttribs, by contrast, writes empty strings.
            if (value == null || value.length() <= 0) {
                continue;
            }

            // These keys are URL-encoded so delimiters and scripts survive as attribute text: a
            // space becomes + and a tab %09. getAttribs decodes the same names on read.
            if (key.equals("DELIMITER") || key.equals("VALUE") || key.equals("CONNECTIONSTRING")
                    || key.equals("POST_FTP_SCRIPT") || key.equals("PRE_FTP_SCRIPT") || key.equals("SSH_SCRIPT")

                    || key.equals("SUBSTRING") || key.equals("VALUE") || key.equals("FILLCHAR")
                    || key.equals("START_VALUE") || key.equals("SUB") || key.equals("REPLACE")
                    || key.equals("MASK") || key.equals("PATTERN") || key.equals("RANGE_VALUES")
                    || key.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || key.equals("SHOULD_ALLOW_BY_PASS")
                    || key.equals("FIELD_NAMES") || key.equals("BODY") || key.equals("APP_DEFINED_HEADER_FIELDS")
                    || key.equals("SYNC_GET_DATA_EOD_TERMINATOR") || key.equals("HTTP_CUSTOM_HEADER_FIELDS")
                    || key.equals("EOD_TERMINATOR")) {
                try {
                    value = java.net.URLEncoder.encode((value != null ? value : ""), "UTF-8");
                } catch (Exception e) {
                    Log.debug(getClass(), "Exception decoding " + key + ": " + value);
                    e.printStackTrace();
                }
            } else if (key.equals("PASSWORD") || key.equals("ENCRYPTION_PARAM1") || key.equals("ZIP_PASSWORD")
                    || key.equals("KEYSTORE_PWD") || key.equals("PRIVATE_KEY_PWD")) {
                // Non-empty secrets are always encrypted on write, consistent with the
                // ENCRYPTED_PASSWORDS and ENCRYPTED_CRYPTOKEY flags that getTemplateXML always
                // writes as TRUE.
                if (value != null && value.length() > 0) {
                    value = cryptPlug.encrypt(value, CRYPTKEY);
                }
            } else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
                // Same rename as getAttribs applies on read.
                value = "ERROR_STRING";
            } else if ("ENCODING".equals(key) && "DEFAULT_ENCODING".equals(value)) {
                // the default encoding is not written out
                continue;
            }


            element.setAttribute(key, value);
        }
    }


    /**
     * Save a condition to a template element.
     *
     * @param doc          XML Document.
     * @param parentElement     Element to save to.
     * @param conditionList List of conditions.
     * @throws Exception Error generating XML.
     */
    private void saveConditions(Document doc, Element parentElement, ArrayList conditionList, Condition parentCondition) throws Exception {
        // Conditions are written depth-first: each CONDITION element is attached to its parent
        // before its own children are written beneath it, mirroring the tree createConditions
        // builds.
        Iterator itr = conditionList.iterator();
        while (itr.hasNext()) {
            Condition childCond = (Condition) itr.next();
            Element childElement = doc.createElement("CONDITION");
            childElement.setAttribute("NAME", childCond.getName());
            childElement.setAttribute("COMPARE", childCond.getCompare());
            childElement.setAttribute("RECORD_TYPE", childCond.getRecordType());
            childElement.setAttribute("RECORD_TYPE2", childCond.getRecordType2());
            childElement.setAttribute("MAPNAME", childCond.getMapName());
            childElement.setAttribute("MAPNAME2", childCond.getMapName2());
            childElement.setAttribute("MAP_REPETITION_INDEX", childCond.getMapRepetitionIndex());


            // MAP2_HEX is written only when true, as TRUE; its absence means false.
            if (childCond.isMapping2Hex()) {
                childElement.setAttribute("MAP2_HEX", Boolean.toString(childCond.isMapping2Hex()).toUpperCase());
            }

            // PARENT is left out when null or NONE and is otherwise URL-encoded here, because
            // getAttribs decodes PARENT on read.
            if ((childCond.getParentString() != null) && !("NONE".equals(childCond.getParentString()))) {
                childElement.setAttribute("PARENT", (childCond.getParentString() != null ?
                        URLEncoder.encode(childCond.getParentString(), "UTF-8") : null));
            }


            // Top-level conditions, passed with a null parent, get no OPERATOR attribute.
            if (parentCondition != null && parentCondition.getChildOperator() != null) { // inherit the parent's child operator
                childElement.setAttribute("OPERATOR", parentCondition.getChildOperator());
            }

            if (childCond.getChildOperator() != null && childCond.getConditionList().size() > 0) { //To Avoid Stray attr 'Childoperator' in  xml file
                childElement.setAttribute("CHILDOPERATOR", childCond.getChildOperator());
            }
            // VALUE and BIT_MAP are URL-encoded here because getAttribs decodes both on read; a
            // compare value of a,b is saved as a%2Cb.
            childElement.setAttribute("VALUE", (childCond.getCompareValue() != null ?
                    URLEncoder.encode(childCond.getCompareValue(), "UTF-8") : null));
            childElement.setAttribute("WF_ITEM_1", childCond.getWfItemName1());
            childElement.setAttribute("WF_ITEM_2", childCond.getWfItemName2());
            childElement.setAttribute("OUTBOUND_1", childCond.getOutboundName1());
            childElement.setAttribute("OUTBOUND_2", childCond.getOutboundName2());
            childElement.setAttribute("WF_ITEM_ID_2", childCond.getWfItemId2());
            childElement.setAttribute("WF_ITEM_ID_1", childCond.getWfItemId1());
            childElement.setAttribute("INBOUND_PATTERN", childCond.getInboundDatePattern());
            childElement.setAttribute("INBOUND_PATTERN_2", childCond.getInboundDatePattern2());
            childElement.setAttribute("PATTERN", childCond.getPattern());
            childElement.setAttribute("CALL_WORKFLOW_ACCOUNT_ONE", childCond.getCalledWorkFlowAccountNameOne());
            childElement.setAttribute("CALL_WORKFLOW_GROUP_ONE", childCond.getCalledWorkFlowGroupOne());
            childElement.setAttribute("CALL_WORKFLOW_NAME_ONE", childCond.getCalledWorkFlowOne());
            childElement.setAttribute("CALL_WORKFLOW_ACCOUNT_TWO", childCond.getCalledWorkFlowAccountNameTwo());
            childElement.setAttribute("CALL_WORKFLOW_GROUP_TWO", childCond.getCalledWorkFlowGroupTwo());
            childElement.setAttribute("CALL_WORKFLOW_NAME_TWO", childCond.getCalledWorkFlowTwo());
            childElement.setAttribute("COMPARE_ACTION_TRIM", childCond.getCompareActionTrim() ? "TRUE" : "FALSE");
            childElement.setAttribute("COMPARE_ACTION_IGNORECASE", childCond.getCompareActionIgnoreCase() ? "TRUE" : "FALSE");
            childElement.setAttribute("COMPARE_ACTION_NOT", childCond.getCompareActionNot() ? "TRUE" : "FALSE");
            childElement.setAttribute("BIT_MAP", (childCond.getBitMap() != null ?
                    URLEncoder.encode(childCond.getBitMap(), "UTF-8") : null));
            // BASIC_GROUP comes from the condition's raw attribute map and is left out when
            // absent, since createAttribute ignores null.
            createAttribute(childElement, "BASIC_GROUP", (String) childCond.getAttributeMap().get("BASIC_GROUP"));

            parentElement.appendChild(childElement);
            saveConditions(doc, childElement, childCond.getConditionList(), childCond);
        }
    }


    /**
     * Encode a list of conditions for Web Service.
     *
     * @param conditionList List of conditions.
     * @throws Exception Error generating JSON.
     */
    private String getConditionsJSON(ArrayList conditionList, Condition parentCondition) throws Exception {
        StringBuilder json = new StringBuilder();
        // The fragment starts with a comma because it is appended after the enclosing object's
        // other properties. An empty list gives , "CONDITION":[].
        json.append(", \"CONDITION\":[");

        boolean firstTime = true;
        Iterator itr = conditionList.iterator();
        while (itr.hasNext()) {

            // firstTime places commas only between objects.
            if (!firstTime)
                json.append(",");

            firstTime = false;

            json.append("{");

            Condition childCond = (Condition) itr.next();
            // Every fixed property passes true as the last argument except BIT_MAP, the last one,
            // which passes false. The optional parts below add their own leading comma.
            json.append(jsonName("NAME", childCond.getName(), true));
            json.append(jsonName("COMPARE", childCond.getCompare(), true));
            json.append(jsonName("RECORD_TYPE", childCond.getRecordType(), true));
            json.append(jsonName("RECORD_TYPE2", childCond.getRecordType2(), true));
            json.append(jsonName("MAPNAME", childCond.getMapName(), true));
            json.append(jsonName("MAPNAME2", childCond.getMapName2(), true));
            json.append(jsonName("MAP_REPETITION_INDEX", childCond.getMapRepetitionIndex(), true));

            if (childCond.isMapping2Hex()) {
                json.append(jsonName("MAP2_HEX", Boolean.toString(childCond.isMapping2Hex()).toUpperCase(), true));
            }
            if ((childCond.getParentString() != null) && !("NONE".equals(childCond.getParentString())))
                json.append(jsonName("PARENT", (childCond.getParentString() != null ?
                        URLEncoder.encode(childCond.getParentString(), "UTF-8") : null), true));

            // As in saveConditions, OPERATOR comes from the parent's child operator, and top-level
            // conditions have none.
            if (parentCondition != null && parentCondition.getChildOperator() != null) { // inherit the parent's child operator
                json.append(jsonName("OPERATOR", parentCondition.getChildOperator(), true));
            }

            if (childCond.getChildOperator() != null && childCond.getConditionList().size() > 0) { //To Avoid Stray attr 'Childoperator'
                json.append(jsonName("CHILDOPERATOR", childCond.getChildOperator(), true));
            }

            json.append(jsonName("VALUE", (childCond.getCompareValue() != null ? URLEncoder.encode(childCond.getCompareValue(), "UTF-8") : null), true));
            json.append(jsonName("WF_ITEM_1", childCond.getWfItemName1(), true));
            json.append(jsonName("WF_ITEM_2", childCond.getWfItemName2(), true));
            json.append(jsonName("OUTBOUND_1", childCond.getOutboundName1(), true));
            json.append(jsonName("OUTBOUND_2", childCond.getOutboundName2(), true));
            json.append(jsonName("WF_ITEM_ID_2", childCond.getWfItemId2(), true));
            json.append(jsonName("WF_ITEM_ID_1", childCond.getWfItemId1(), true));
            json.append(jsonName("INBOUND_PATTERN", childCond.getInboundDatePattern(), true));
            json.append(jsonName("INBOUND_PATTERN_2", childCond.getInboundDatePattern2(), true));
            json.append(jsonName("PATTERN", childCond.getPattern(), true));
            json.append(jsonName("CALL_WORKFLOW_ACCOUNT_ONE", childCond.getCalledWorkFlowAccountNameOne(), true));
            json.append(jsonName("CALL_WORKFLOW_GROUP_ONE", childCond.getCalledWorkFlowGroupOne(), true));
            json.append(jsonName("CALL_WORKFLOW_NAME_ONE", childCond.getCalledWorkFlowOne(), true));
            json.append(jsonName("CALL_WORKFLOW_ACCOUNT_TWO", childCond.getCalledWorkFlowAccountNameTwo(), true));
            json.append(jsonName("CALL_WORKFLOW_GROUP_TWO", childCond.getCalledWorkFlowGroupTwo(), true));
            json.append(jsonName("CALL_WORKFLOW_NAME_TWO", childCond.getCalledWorkFlowTwo(), true));
            json.append(jsonName("COMPARE_ACTION_TRIM", childCond.getCompareActionTrim() ? "TRUE" : "FALSE", true));
            json.append(jsonName("COMPARE_ACTION_IGNORECASE", childCond.getCompareActionIgnoreCase() ? "TRUE" : "FALSE", true));
            json.append(jsonName("COMPARE_ACTION_NOT", childCond.getCompareActionNot() ? "TRUE" : "FALSE", true));
            json.append(jsonName("BIT_MAP", (childCond.getBitMap() != null ?
                    URLEncoder.encode(childCond.getBitMap(), "UTF-8") : null), false));

            if (childCond.getAttributeMap().get("BASIC_GROUP") != null) {
                // BASIC_GROUP is concatenated directly between quotes instead of going through
                // jsonName.
                json.append(",\"BASIC_GROUP\":\"" + (String) childCond.getAttributeMap().get("BASIC_GROUP") + "\"");
            }

            // Nested conditions recurse with this condition as parent and appear as a CONDITION
            // array inside its object; the array is written only when there are children.
            if (childCond.getConditionList().size() > 0) {
                json.append(getConditionsJSON(childCond.getConditionList(), childCond));
            }

            json.append("}");
        }

        return json.toString() + "]";
    }


    /**
     * Encode the conditional template for Web Service.
     *
     * @param condTempList List
     * @return JSON encoded data
     * @throws Exception Encoding error.
     */
    public String getConditionalTemplatesJSON(ArrayList condTempList) throws Exception {
        StringBuilder json = new StringBuilder();

        // Like the other JSON writers, the fragment starts with a comma so it can follow an item's
        // attributes.
        json.append(", \"CONDITIONAL_TEMPLATE\":[");

        boolean firstTime = true;
        Iterator conItr = condTempList.iterator();
        while (conItr.hasNext()) {

            if (!firstTime)
                json.append(",");

            firstTime = false;

            json.append("{");

            ConditionalTemplate conTemp = (ConditionalTemplate) conItr.next();

            json.append(jsonName("NAME", conTemp.getName(), true));
            json.append(jsonName("COMPARE", conTemp.getCompare(), true));
            json.append(jsonName("LEVEL", conTemp.getLevel(), true));
            json.append(jsonName("VALUE", (conTemp.getCompareValue() != null ?
                    URLEncoder.encode(conTemp.getCompareValue(), "UTF-8") : null), true));
            // Numbers are turned into strings by concatenation, so they are always present;
            // FIELDNUM 3 becomes "3".
            json.append(jsonName("FIELDNUM", conTemp.getFieldNum() + "", true));
            json.append(jsonName("FIELD_OUTLINE_LEVEL", conTemp.getFieldOutlineLevel() + "", true));
            json.append(jsonName("BEGIN", conTemp.getBegin() + "", true));
            json.append(jsonName("END", conTemp.getEnd() + "", true));
            json.append(jsonName("TEMPLATE", conTemp.getTemplateName(), true));
            json.append(jsonName("TEMPLATE_LOCATION", conTemp.getTemplateLocation(), true));
            json.append(jsonName("RECORD_NUMBER", "" + conTemp.getRecordNumber(), true));
            json.append(jsonName("VALIDATE_DATA", "" + conTemp.isValidateData(), true));
            json.append(jsonName("IGNORE_INBOUND_DATA_MAPPING_ERROR", "" + conTemp.isIgnoreInboundMappingError(), true));
            json.append(jsonName("STOP_ON_FAILED_INBOUND", "" + conTemp.isStopTranslatingOnError(), true));
            json.append(jsonName("ELEMENT_VALIDATE_DATA", "" + conTemp.isElementValidateData(), true));
            json.append(jsonName("SEGMENT_VALIDATE_DATA", "" + conTemp.isSegmentValidateData(), true));
            json.append(jsonName("TRANSACTIONSET_VALIDATE_DATA", "" + conTemp.isTransactionSetValidateData(), true));
            json.append(jsonName("FUNCTIONAL_GROUP_VALIDATE_DATA", "" + conTemp.isFunctionalGroupValidateData(), true));
            // Delimiters, substring and compare value are URL-encoded as in the XML writer, so a
            // tab delimiter becomes %09.
            json.append(jsonName("DELIMITER", (conTemp.getDelimiter() != null ?
                    URLEncoder.encode(conTemp.getDelimiter(), "UTF-8") : null), true));
            json.append(jsonName("LINEDELIMITER", (conTemp.getLineDelimiter() != null ?
                    URLEncoder.encode(conTemp.getLineDelimiter(), "UTF-8") : null), true));
            json.append(jsonName("DEFAULT", (conTemp.isDefault() ? "TRUE" : "FALSE"), true));
            json.append(jsonName("DATA_TYPE", conTemp.getDataType(), true));
            json.append(jsonName("SUBSTRING", (conTemp.getSubstring() != null ?
                    URLEncoder.encode(conTemp.getSubstring(), "UTF-8") : null), true));
            json.append(jsonName("RECORD_TYPE", conTemp.getRecordType(), true));
            json.append(jsonName("ELEMENT_NAME", conTemp.getElementName(), true));
            json.append(jsonName("RECORD_TYPE2", conTemp.getRecordType2(), true));
            json.append(jsonName("MAPNAME", conTemp.getMapName(), true));
            json.append(jsonName("MAPNAME2", conTemp.getMapName2(), true));
            json.append(jsonName("MAP_REPETITION_INDEX", conTemp.getMapRepetitionIndex(), true));
            json.append(jsonName("OPERATOR", conTemp.getOperator(), true));
            json.append(jsonName("VALUE", (conTemp.getCompareValue() != null ?
                    URLEncoder.encode(conTemp.getCompareValue(), "UTF-8") : null), true));
            json.append(jsonName("WF_ITEM_1", conTemp.getWfItemName1(), true));
            json.append(jsonName("WF_ITEM_2", conTemp.getWfItemName2(), true));
            json.append(jsonName("OUTBOUND_1", conTemp.getOutboundName1(), true));
            json.append(jsonName("OUTBOUND_2", conTemp.getOutboundName2(), true));
            json.append(jsonName("WF_ITEM_ID_2", conTemp.getWfItemId2(), true));
            json.append(jsonName("WF_ITEM_ID_1", conTemp.getWfItemId1(), true));
            json.append(jsonName("INBOUND_PATTERN", conTemp.getInboundDatePattern(), true));
            json.append(jsonName("INBOUND_PATTERN_2", conTemp.getInboundDatePattern2(), true));
            json.append(jsonName("PATTERN", conTemp.getPattern(), true));
            json.append(jsonName("CALL_WORKFLOW_ACCOUNT_ONE", conTemp.getCalledWorkFlowAccountNameOne(), true));
            json.append(jsonName("CALL_WORKFLOW_ACCOUNT_TWO", conTemp.getCalledWorkFlowAccountNameTwo(), true));
            json.append(jsonName("CALL_WORKFLOW_GROUP_ONE", conTemp.getCalledWorkFlowGroupOne(), true));
            json.append(jsonName("CALL_WORKFLOW_GROUP_TWO", conTemp.getCalledWorkFlowGroupTwo(), true));
            json.append(jsonName("CALL_WORKFLOW_NAME_ONE", conTemp.getCalledWorkFlowOne(), true));
            json.append(jsonName("CALL_WORKFLOW_NAME_TWO", conTemp.getCalledWorkFlowTwo(), true));
            json.append(jsonName("COMPARE_ACTION_TRIM", conTemp.getCompareActionTrim() ? "TRUE" : "FALSE", true));
            json.append(jsonName("COMPARE_ACTION_IGNORECASE", conTemp.getCompareActionIgnoreCase() ? "TRUE" : "FALSE", true));
            json.append(jsonName("COMPARE_ACTION_NOT", conTemp.getCompareActionNot() ? "TRUE" : "FALSE", true));
            json.append(jsonName("BIT_MAP", conTemp.getBitMap(), true));

            // OUTBOUND_CONDITION follows BIT_MAP, which was written with true as the last
            // argument.
            json.append(" \"OUTBOUND_CONDITION\":[");
            boolean firstTimeC = true;
            Iterator ocItr = conTemp.getOutboundConditions().iterator();
            while (ocItr.hasNext()) {

                if (!firstTimeC)
                    json.append(",");

                firstTimeC = false;

                json.append("{");

                OutboundCondition oc = (OutboundCondition) ocItr.next();

                json.append(jsonName("NAME", oc.getName(), true));
                json.append(jsonName("OUTBOUND_ID", oc.getOutboundId(), true));
                json.append(jsonName("OUTBOUND_NAME", oc.getOutboundName(), true));
                json.append(jsonName("TEMPLATE_LOCATION", oc.getTemplateLocation(), true));
                json.append(jsonName("TEMPLATE", oc.getTemplate(), true));
                json.append(jsonName("VALIDATE_DATA", (oc.isValidateData() ? "TRUE" : "FALSE"), true));
                json.append(jsonName("ELEMENT_VALIDATE_DATA", (oc.isElementValidateData() ? "TRUE" : "FALSE"), true));
                json.append(jsonName("SEGMENT_VALIDATE_DATA", (oc.isSegmentValidateData() ? "TRUE" : "FALSE"), true));
                json.append(jsonName("TRANSACTIONSET_VALIDATE_DATA", (oc.isTransactionSetValidateData() ? "TRUE" : "FALSE"), true));
                json.append(jsonName("FUNCTIONAL_GROUP_VALIDATE_DATA", (oc.isFunctionalGroupValidateData() ? "TRUE" : "FALSE"), true));
                // STOP_ON_FAILED_OUTBOUND passes false. The optional BIT_MAP adds its own comma,
                // and getConditionsJSON starts with one, so every outbound condition gets a
                // CONDITION array, empty or not.
                json.append(jsonName("STOP_ON_FAILED_OUTBOUND", (oc.isStopTranslatingOnError() ? "TRUE" : "FALSE"), false));
                if (oc.getBitMap() != null){
                    json.append(",");
                    json.append(jsonName("BIT_MAP", java.net.URLEncoder.encode(oc.getBitMap(), "UTF-8"), false));
                }

                json.append(getConditionsJSON(oc.getConditionList(), null));
                json.append("}");
            }
            json.append("]");
            json.append("}");
        }
        json.append("]");

        return json.toString();
    }


    /**
     * Save a serial list of conditional templates to generate XML for a template.
     *
     * @param doc          XML document that is being written.
     * @param condTempList The list of templates to save.
     * @param parentElement     The current Element being written out.
     * @throws Exception Error generating the XML.
     */
    public void saveConditionalTemplates(Document doc, ArrayList condTempList, Element parentElement) throws Exception {
        Element conElement;
        Iterator conItr = condTempList.iterator();
        while (conItr.hasNext()) {
            ConditionalTemplate conTemp = (ConditionalTemplate) conItr.next();
            conElement = doc.createElement("CONDITIONAL_TEMPLATE");
            // createAttribute leaves out null values, so absent text fields produce no attribute,
            // while numbers and booleans are always written.
            createAttribute(conElement, "NAME", conTemp.getName());
            createAttribute(conElement, "COMPARE", conTemp.getCompare());
            createAttribute(conElement, "LEVEL", conTemp.getLevel());
            // Text that getAttribs decodes on read, such as VALUE, DELIMITER, LINEDELIMITER and
            // SUBSTRING, is URL-encoded here, because createAttribute writes values as given.
            createAttribute(conElement, "VALUE", (conTemp.getCompareValue() != null ?
                    URLEncoder.encode(conTemp.getCompareValue(), "UTF-8") : null));
            createAttribute(conElement, "FIELDNUM", conTemp.getFieldNum() + "");
            createAttribute(conElement, "FIELD_OUTLINE_LEVEL", conTemp.getFieldOutlineLevel() + "");
            createAttribute(conElement, "BEGIN", conTemp.getBegin() + "");
            createAttribute(conElement, "END", conTemp.getEnd() + "");
            createAttribute(conElement, "TEMPLATE", conTemp.getTemplateName());
            createAttribute(conElement, "TEMPLATE_LOCATION", conTemp.getTemplateLocation());
            createAttribute(conElement, "RECORD_NUMBER", "" + conTemp.getRecordNumber());
            createAttribute(conElement, "VALIDATE_DATA", "" + conTemp.isValidateData());
            createAttribute(conElement, "IGNORE_INBOUND_DATA_MAPPING_ERROR", "" + conTemp.isIgnoreInboundMappingError());
            createAttribute(conElement, "STOP_ON_FAILED_INBOUND", "" + conTemp.isStopTranslatingOnError());
            createAttribute(conElement, "ELEMENT_VALIDATE_DATA", "" + conTemp.isElementValidateData());
            createAttribute(conElement, "SEGMENT_VALIDATE_DATA", "" + conTemp.isSegmentValidateData());
            createAttribute(conElement, "TRANSACTIONSET_VALIDATE_DATA", "" + conTemp.isTransactionSetValidateData());
            createAttribute(conElement, "FUNCTIONAL_GROUP_VALIDATE_DATA", "" + conTemp.isFunctionalGroupValidateData());
            createAttribute(conElement, "DELIMITER", (conTemp.getDelimiter() != null ?
                    URLEncoder.encode(conTemp.getDelimiter(), "UTF-8") : null));
            createAttribute(conElement, "LINEDELIMITER", (conTemp.getLineDelimiter() != null ?
                    URLEncoder.encode(conTemp.getLineDelimiter(), "UTF-8") : null));
            createAttribute(conElement, "DEFAULT", (conTemp.isDefault() ? "TRUE" : "FALSE"));
            createAttribute(conElement, "DATA_TYPE", conTemp.getDataType());
            createAttribute(conElement, "SUBSTRING", (conTemp.getSubstring() != null ?
                    URLEncoder.encode(conTemp.getSubstring(), "UTF-8") : null));
            createAttribute(conElement, "RECORD_TYPE", conTemp.getRecordType());
            createAttribute(conElement, "ELEMENT_NAME", conTemp.getElementName());
            createAttribute(conElement, "RECORD_TYPE2", conTemp.getRecordType2());
            createAttribute(conElement, "MAPNAME", conTemp.getMapName());
            createAttribute(conElement, "MAPNAME2", conTemp.getMapName2());
            createAttribute(conElement, "MAP_REPETITION_INDEX", conTemp.getMapRepetitionIndex());
            createAttribute(conElement, "OPERATOR", conTemp.getOperator());
            // setAttribute on an existing name replaces the value, so writing VALUE a second time
            // leaves one attribute with the same value.
            createAttribute(conElement, "VALUE", (conTemp.getCompareValue() != null ?
                    URLEncoder.encode(conTemp.getCompareValue(), "UTF-8") : null));
            createAttribute(conElement, "WF_ITEM_1", conTemp.getWfItemName1());
            createAttribute(conElement, "WF_ITEM_2", conTemp.getWfItemName2());
            createAttribute(conElement, "OUTBOUND_1", conTemp.getOutboundName1());
            createAttribute(conElement, "OUTBOUND_2", conTemp.getOutboundName2());
            createAttribute(conElement, "WF_ITEM_ID_2", conTemp.getWfItemId2());
            createAttribute(conElement, "WF_ITEM_ID_1", conTemp.getWfItemId1());
            createAttribute(conElement, "INBOUND_PATTERN", conTemp.getInboundDatePattern());
            createAttribute(conElement, "INBOUND_PATTERN_2", conTemp.getInboundDatePattern2());
            createAttribute(conElement, "PATTERN", conTemp.getPattern());
            createAttribute(conElement, "CALL_WORKFLOW_ACCOUNT_ONE", conTemp.getCalledWorkFlowAccountNameOne());
            createAttribute(conElement, "CALL_WORKFLOW_ACCOUNT_TWO", conTemp.getCalledWorkFlowAccountNameTwo());
            createAttribute(conElement, "CALL_WORKFLOW_GROUP_ONE", conTemp.getCalledWorkFlowGroupOne());
            createAttribute(conElement, "CALL_WORKFLOW_GROUP_TWO", conTemp.getCalledWorkFlowGroupTwo());
            createAttribute(conElement, "CALL_WORKFLOW_NAME_ONE", conTemp.getCalledWorkFlowOne());
            createAttribute(conElement, "CALL_WORKFLOW_NAME_TWO", conTemp.getCalledWorkFlowTwo());
            createAttribute(conElement, "COMPARE_ACTION_TRIM", conTemp.getCompareActionTrim() ? "TRUE" : "FALSE");
            createAttribute(conElement, "COMPARE_ACTION_IGNORECASE", conTemp.getCompareActionIgnoreCase() ? "TRUE" : "FALSE");
            createAttribute(conElement, "COMPARE_ACTION_NOT", conTemp.getCompareActionNot() ? "TRUE" : "FALSE");
            createAttribute(conElement, "BIT_MAP", conTemp.getBitMap());

            Element outCondElement;
            Iterator ocItr = conTemp.getOutboundConditions().iterator();
            while (ocItr.hasNext()) {
                OutboundCondition oc = (OutboundCondition) ocItr.next();
                outCondElement = doc.createElement("OUTBOUND_CONDITION");
                createAttribute(outCondElement, "NAME", oc.getName());
                createAttribute(outCondElement, "OUTBOUND_ID", oc.getOutboundId());
                createAttribute(outCondElement, "OUTBOUND_NAME", oc.getOutboundName());
                createAttribute(outCondElement, "TEMPLATE_LOCATION", oc.getTemplateLocation());
                createAttribute(outCondElement, "TEMPLATE", oc.getTemplate());
                // Outbound condition flags are written upper-case, unlike the lower-case strings
                // createTemplateForOutboundCondition builds for the matching template.
                outCondElement.setAttribute("VALIDATE_DATA", (oc.isValidateData() ? "TRUE" : "FALSE"));
                outCondElement.setAttribute("ELEMENT_VALIDATE_DATA", (oc.isElementValidateData() ? "TRUE" : "FALSE"));
                outCondElement.setAttribute("SEGMENT_VALIDATE_DATA", (oc.isSegmentValidateData() ? "TRUE" : "FALSE"));
                outCondElement.setAttribute("TRANSACTIONSET_VALIDATE_DATA", (oc.isTransactionSetValidateData() ? "TRUE" : "FALSE"));
                outCondElement.setAttribute("FUNCTIONAL_GROUP_VALIDATE_DATA", (oc.isFunctionalGroupValidateData() ? "TRUE" : "FALSE"));
                outCondElement.setAttribute("STOP_ON_FAILED_OUTBOUND", (oc.isStopTranslatingOnError() ? "TRUE" : "FALSE"));
                // An outbound condition's BIT_MAP is written only when set, and is URL-encoded.
                if (oc.getBitMap() != null){
                    createAttribute(outCondElement, "BIT_MAP", URLEncoder.encode(oc.getBitMap(), "UTF-8"));
                }
                // Conditions go under OUTBOUND_CONDITION before it is attached to its template,
                // and each template is appended to the parent only after all of its outbound
                // conditions.
                saveConditions(doc, outCondElement, oc.getConditionList(), null);
                conElement.appendChild(outCondElement);
            }
            parentElement.appendChild(conElement);
        }
    }

    /**
     * Set an attribute on an element from a variable.
     *
     * @param element    Element to add attribute to.
     * @param attribName The name of attribute.
     * @param value      The value of attribute.
     */
    public void createAttribute(Element element, String attribName, String value) {
        // Only null is skipped; an empty string is written as an empty attribute.
        if (value != null) {
            element.setAttribute(attribName, value);
        }
    }


    /**
     * Set account.
     *
     * @param acc New account.
     */
    public void setAccount(String acc) {
        // Overrides the account used for location rewriting until a read replaces it.
        account = acc;
    }

    /**
     * Save the workflow.
     *
     * @param wfGroup Parent group.
     * @param wf      New object.
     * @return XML.
     */
    public String saveWorkflow(WorkflowGroup wfGroup, Workflow wf) {
        // Always writes to disk and returns the XML.
        return saveWorkflow(wfGroup, wf, true);
    }

    /**
     * Generate the workflow XML and optionally save it.
     *
     * @param wfGroup
     * @param wf
     * @param doSave
     * @return
     */
    public String saveWorkflow(WorkflowGroup wfGroup, Workflow wf, boolean doSave) {
        try {
            // Any Throwable, errors included, becomes the literal string ERROR, so callers compare
            // the result against it instead of catching.
            return saveWorkflowEx(wfGroup, wf, null, doSave);
        } catch (Throwable e) {
            return "ERROR";
        }
    }


    /**
     * Internal save implementation.
     *
     * @param wfGroup
     * @param wf
     * @param trx
     * @param doSave
     * @return
     * @throws IOException
     * @throws InconsistentStateException
     * @throws TransactionException
     */
    public String saveWorkflowEx(WorkflowGroup wfGroup, Workflow wf, com.norsalor.bridgegate.atomic.Transaction trx, boolean doSave)
            throws IOException, InconsistentStateException, TransactionException {
        // The path is relative to the account root and uses the platform separator: account,
        // group, then name.xml, for example acct1/orders/wf1.xml.
        String workflowName = wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + wf.getName() + ".xml";
        String physicalFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + workflowName;
        File outFile = new File(physicalFileName);
        // The XML is built even when doSave is false, so the method also returns it as a preview.
        String xmlStr = getTemplateXML(wfGroup, wf);
        if (doSave) {
            // The write goes through the given transaction, which saveWorkflow passes as null.
            UnicodeSupport.outToFile(outFile, xmlStr, "UTF8", trx);
            // Legacy schedule keys are cleared only after the write; getTemplateXML writes no
            // SCHEDULING element.
            wf.setLegacySchedules(null);
            workflowName = workflowName.replaceAll("\\\\", "\\/");
            TemplateRevisionUtil.updateRevisionId(new File(physicalFileName), "/bridgegate/" + workflowName);
        }
        return xmlStr;
    }

    /**
     * Check for path.
     *
     * @param path The particular path to check.
     * @return Does it exist.
     */
    public static boolean fileExists(String path) {
        try {
            File file = new File(path);
            return file.exists();
        } catch (Exception e) {
        }
        // Any exception, such as one from a null path, gives false.
        return false;
    }

    /**
     * Check if workflow name is unique in group.
     *
     * @param wfGroup The group.
     * @param name    The name to check.
     * @return Result of check.
     */
    public static boolean doesWorkflowFileNameExist(WorkflowGroup wfGroup, String name) {
        try {
            // Checks the file at account root/account/group/name.xml.
            File f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + name + ".xml");
            return f.exists();
        } catch (Exception e) {
        }
        // An exception gives true, so a failed check treats the name as taken.
        return true;
    }

    /**
     * Rename the workflow. Save new version first, then delete old one.
     * If old one fails to delete then the renamed version will remain
     * and the old one will no longer be available from the web manager.
     *
     * @param wfGroup The group.
     * @param wf      The workflow.
     * @param newName New name.
     * @return Results.
     */
    public String renameWorkflow(WorkflowGroup wfGroup, Workflow wf, String newName) {
        // The old path is captured before the name changes.
        String oldName = bgc.getAccountRootDir() + File.separator + wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + wf.getName() + ".xml";
        StringBuffer sb;
        String xmlStr;
        try {
            // The entry is removed under the exact current name and re-added under newName as
            // given, while the loaders key workflows by lower-case name. If writing throws, the
            // workflow has already left the map and carries the new name.
            wfGroup.getWorkFlowMap().remove(wf.getName());
            wf.setName(newName);
            xmlStr = getTemplateXML(wfGroup, wf);
            String encoding = "UTF-8";
            sb = new StringBuffer(xmlStr);
            UnicodeSupport.outToFile(bgc.getAccountRootDir() + File.separator + wfGroup.getAccountName() +
                    File.separator + wfGroup.getName() + File.separator + wf.getName() + ".xml", sb, encoding);
            wfGroup.getWorkFlowMap().put(newName, wf);
        } catch (Exception e) {
            Log.exception(getClass(), e);
            return e.getMessage();
        }

        try {
            File delFile = new File(oldName);
            // Null means success. A failed delete returns the localized UNABLE_TO_RENAME text, and
            // an exception returns its message.
            boolean didDelete = delFile.delete();
            if (didDelete)
                return null;
            return LocalizedText.getLocalizedString("UNABLE_TO_RENAME");
        } catch (Exception e) {
            Log.exception(getClass(), e);
            return e.getMessage();
        }
    }

    /**
     * Return the JSON configuration of the workflow.
     *
     * @param cGroup Parent group.
     * @param wf     Workflow.
     * @return JSON
     */
    public String getTemplateJSON(WorkflowGroup cGroup, Workflow wf) throws Exception {

        StringBuilder json = new StringBuilder();
        try {
            // Mirrors getTemplateXML: a WORKFLOW_DEFINITION object with build, version and
            // encryption flags, then a WORKFLOW object with the same attributes, its items and an
            // optional SERVICE. No ERROR_HANDLER_LIST is written, and logging level 3 is left as
            // it is.
            json.append("{\"WORKFLOW_DEFINITION\": {");
            json.append(jsonName("BUILD", Version.getBuild(), true));
            json.append(jsonName("VERSION", Version.getVersion(), true));
            json.append(jsonName("ENCRYPTED_PASSWORDS", "TRUE", true));
            json.append(jsonName("ENCRYPTED_CRYPTOKEY", "TRUE", true));
            json.append("\"WORKFLOW\": {");

            json.append(jsonName("ID", wf.getId(), true));
            json.append(jsonName("NAME", wf.getName(), true));
            json.append(jsonName("MAX_THREADS", "" + wf.getMaxThreads(), true));
            json.append(jsonName("MAX_CONCURRENT_WF_THREADS", "" + wf.getMaxConcurrentWorkflowThreads(), true));
            json.append(jsonName("PROCESS_ONLY_ONCE", "" + wf.isProcessOnlyOnce(), true));
            json.append(jsonName("PRIORITY", "" + wf.getPriority(), true));
            json.append(jsonName("ARCHIVE_TRANSACTION_FILES", "" + wf.archiveTransactionData(), true));
            json.append(jsonName("TRANSACTION_LOGGING_LEVEL", "" + wf.getLoggingLevel(), true));
            json.append(jsonName("BAM_LOG_ENABLED", ("" + wf.isLogAdapterDetailsForBAM()).toUpperCase(), true));
            json.append(jsonName("REVISION_ID", wf.getRevisionId(), true));
            json.append(jsonName("WORKFLOW_STATE", "" + wf.getWorkflowState(), true));
            json.append(jsonName("HIGH_VOL_MAX_TRANS", "" + wf.getHighVolumeTransactionMax(), true));
            // BYPASS_INCOMPLETE_WF_MANAGER uses the two-argument jsonName, so the comma before
            // COMMENTS is added by hand; the item list fragment brings its own leading comma.
            json.append(jsonName("BYPASS_INCOMPLETE_WF_MANAGER", ("" + wf.isBypassIncompleteWorkflowManager()).toUpperCase()));

            if (wf.getComments() != null && wf.getComments().length() > 0) {
                json.append(",");
                json.append(jsonName("COMMENTS", encodeComments(wf.getComments())));
            }

            json.append(getItemListJSON(wf.getItemList(), "WF_ITEM", null));
            json.append("}");

            List<Service> schedList = null;
            Service rtp = wf.getService();
            if (rtp != null) {
                // The service is written only when the workflow has one, with ENABLED always
                // present as TRUE or FALSE.
                json.append(", \"SERVICE\": {");
                json.append(jsonName("NAME", rtp.getName()) + ",");
                json.append(jsonName("DESCRIPTION", rtp.getDescription()) + ",");

                if (rtp.isEnabled()) {
                    json.append(jsonName("ENABLED", "TRUE"));

                } else {
                    json.append(jsonName("ENABLED", "FALSE"));

                }
                json.append("}");
            }
            // Closes WORKFLOW_DEFINITION and the outer object. Any exception above is logged and
            // turned into an empty string instead of being thrown, although the method declares
            // Exception.
            json.append("} }");
        } catch (Exception e) {
            e.printStackTrace();
            Log.exception(getClass(), e);
            return "";
        }
        return json.toString();
    }


    /**
     * Encode the list of items for Web Service.
     *
     * @param itemList
     * @throws Exception
     */
    public String getItemListJSON(ArrayList itemList, String elementName, HashMap attribs) throws Exception {

        StringBuilder json = new StringBuilder();

        // Produces , "elementName": [ ... ] so the fragment can follow other properties; IF_ITEM
        // and ELSE_ITEM lists nest this way inside their parent item's object.
        json.append(",\"" + elementName + "\": [");


        boolean firstTime = true;
        Iterator itr = itemList.iterator();
        while (itr.hasNext()) {

            IWorkflowItem wfItem = (IWorkflowItem) itr.next();

            // The extra attribs are written once, right after the opening bracket and before the
            // first item's brace; with an empty list they are not written at all.
            if (!firstTime)
                json.append(",");
            else
                json.append(HashMapToJSON(attribs, false));

            firstTime = false;

            json.append("{");
            json.append(HashMapToJSON(wfItem.getTemplateAttribs(), false));

            if (wfItem.getComments() != null && wfItem.getComments().length() > 0) {
                // Comments are URL-encoded as in the XML writer and placed directly between
                // quotes.
                json.append(",\"COMMENTS\":\"" + encodeComments(wfItem.getComments()) + "\"");
            }

            if (wfItem.getConditionList().size() > 0) {
                json.append(getConditionsJSON(wfItem.getConditionList(), null));
            }

            if (wfItem instanceof GetData) {
                json.append(", \"INBOUND\": {");
                // The adapter map is cloned so removing WS_OPERATIONS_LIST does not change the
                // item; getWsOperationListJSON then reads the operations from the original map.
                HashMap inboundMap = (HashMap) ((GetData) wfItem).getAdapterAttribMap().clone();
                inboundMap.remove("WS_OPERATIONS_LIST"); // the operations are written separately below
                json.append(HashMapToJSON(inboundMap, false));
                ArrayList list = new ArrayList();
                // Inbound and outbound fields share one ARGS array, inbound first; their ARGTYPE
                // separates them again on read.
                list.addAll(((GetData) wfItem).getInboundFieldList());
                list.addAll(((GetData) wfItem).getOutboundFieldList());
                json.append(getArgFieldListJSON(list));
                json.append(getWsOperationListJSON(((GetData) wfItem).getAdapterAttribMap()));
                json.append("}");
            } else if (wfItem instanceof Translate) {
                json.append(getConditionalTemplatesJSON(wfItem.getCondTemplateList()));
            } else if (wfItem instanceof SendData) {
                SendData sendData = (SendData) wfItem;
                // SYNC_RESPONSE is written only when a sync workflow ID is set.
                if (sendData.getSyncWfId() != null) {
                    json.append(",\"SYNC_RESPONSE\":{");
                    json.append(jsonName("SYNC_WF_ID", sendData.getSyncWfId()));
                    json.append(",");
                    json.append(jsonName("SYNC_WF_NAME", sendData.getSyncWfName()));
                    json.append("}");
                }
                if (sendData.getOutboundTemplate() != null) {
                    json.append(",\"OUTBOUND\":{");
                    OutboundTemplate ot = sendData.getOutboundTemplate();
                    json.append(HashMapToJSON(ot.getAdapterAttributeMap(), false));
                    ArrayList list = new ArrayList();
                    list.addAll(ot.getInboundFieldList());
                    list.addAll(ot.getOutboundFieldList());
                    json.append(getArgFieldListJSON(list));
                    json.append("}");
                }
            } else if (wfItem instanceof CallPlugin) {
                Plugin plugin = ((CallPlugin) wfItem).getPlugin();

                json.append(", \"PLUGIN\": {");

                // CLASS and PATH each carry a trailing comma, since ARGS always follows them.
                if (plugin.getClassName() != null) {
                    json.append(jsonName("CLASS", plugin.getClassName()) + ",");
                }

                if (plugin.getPluginPath() != null) {
                    json.append(jsonName("PATH", plugin.getPluginPath()) + ",");
                }

                json.append(" \"ARGS\": [");

                ArrayList list = new ArrayList();

                if (plugin.getInboundFieldList() != null) {
                    list.addAll(plugin.getInboundFieldList());
                }
                if (plugin.getOutboundFieldList() != null) {
                    list.addAll(plugin.getOutboundFieldList());
                }

                boolean firstTimeP = true;
                Iterator ofl = list.iterator();
                while (ofl.hasNext()) {
                    Object obj = ofl.next();
                    // Only Field entries are written. firstTimeP changes only for fields, so
                    // skipped entries do not upset comma placement.
                    if (obj instanceof Field) {
                        Field field = (Field) obj;
                        if (!firstTimeP)
                            json.append(",");
                        firstTimeP = false;
                        json.append(HashMapToJSON(field.getTemplateAttribs(), true));
                    }
                }
                json.append("]}");
            } else if (wfItem instanceof ItemList) {
                // IF_ITEM and ELSE_ITEM arrays are both written even when empty, and ELSE_NAME
                // travels in the map passed with the else list.
                json.append(getItemListJSON(wfItem.getItemList(), "IF_ITEM", null));

                HashMap hm = new HashMap();
                hm.put("ELSE_NAME", ((ItemList) wfItem).getElseName());
                json.append(getItemListJSON(((ItemList) wfItem).getElseItemList(), "ELSE_ITEM", hm));

            } else if (wfItem instanceof VariableItem) {
                VariableList varList = ((VariableItem) wfItem).getVariableList();
                json.append(",");
                // ISGLOBAL goes out as TRUE or FALSE ahead of the VARIABLE array, whose objects
                // are the variables' field maps.
                json.append(jsonName("ISGLOBAL", ((VariableItem) wfItem).isGlobal() ? "TRUE" : "FALSE"));
                json.append(", \"VARIABLE\": [");
                boolean firstTimeV = true;
                Iterator itrv = varList.iterator();
                while (itrv.hasNext()) {
                    Variable variable = (Variable) itrv.next();
                    if (!firstTimeV)
                        json.append(",");
                    firstTimeV = false;
                    json.append(HashMapToJSON(variable.getFieldMap(), true));
                }
                json.append("]");
            } else if (wfItem instanceof TradingPartnerItem) {
                TradingPartnerItem tpi = (TradingPartnerItem) wfItem;
                // Lookup fields are written only when the item has template attributes and at
                // least one field; otherwise no TRADING_PARTNER_LOOKUP property appears.
                if (tpi != null && tpi.getTemplateAttribs().size() > 0 && null != tpi.getTpLookUpFields() && tpi.getTpLookUpFields().size() > 0) {
                    json.append(", \"TRADING_PARTNER_LOOKUP\": [");
                    boolean firstTimeT = true;
                    for (Field tpField : tpi.getTpLookUpFields()) {
                        if (!firstTimeT)
                            json.append(",");
                        firstTimeT = false;
                        json.append(HashMapToJSON(tpField.getTemplateAttribs(), true));
                    }
                    json.append("]");
                }
            }

            json.append("}");
        } // End WFItem

        json.append("]");
        return json.toString();
    }

    /**
     * Return the XML configuration of the workflow.
     *
     * @param cGroup Parent group.
     * @param wf     Workflow.
     * @return XML
     */
    public String getTemplateXML(WorkflowGroup cGroup, Workflow wf) {
        // The group argument replaces the instance's group field as a side effect.
        wfGroup = cGroup;
        StringBuffer req = new StringBuffer();
        try {
            // Create a Document object through reflection.
            Document doc =
                    (Document) (Class.forName("org.apache.xerces.dom.DocumentImpl")).newInstance();

            // Xerces' DocumentImpl must be on the classpath. If loading or instantiating it fails,
            // the catch below returns null.
            Element root = doc.createElement("WORKFLOW_DEFINITION");
            root.setAttribute("BUILD", Version.getBuild());
            root.setAttribute("VERSION", Version.getVersion());
            // Both flags are always TRUE, because addAttributes and fillElementAttribs always
            // encrypt non-empty secrets.
            root.setAttribute("ENCRYPTED_PASSWORDS", "TRUE");
            root.setAttribute("ENCRYPTED_CRYPTOKEY", "TRUE");

            Element wfElement = doc.createElement("WORKFLOW");

            wfElement.setAttribute("ID", wf.getId());
            wfElement.setAttribute("NAME", wf.getName());
            wfElement.setAttribute("MAX_THREADS", "" + wf.getMaxThreads());
            wfElement.setAttribute("MAX_CONCURRENT_WF_THREADS", "" + wf.getMaxConcurrentWorkflowThreads());
            wfElement.setAttribute("PROCESS_ONLY_ONCE", "" + wf.isProcessOnlyOnce());
            wfElement.setAttribute("PRIORITY", "" + wf.getPriority());
            wfElement.setAttribute("ARCHIVE_TRANSACTION_FILES", "" + wf.archiveTransactionData());
            // The workflow object itself is changed, not only the output, so the new level stays
            // on it after saving.
            if (wf.getLoggingLevel() == 3) {
                wf.setLoggingLevel(Workflow.LOG_ALL); // logging level 3 is saved as 0
            }
            wfElement.setAttribute("TRANSACTION_LOGGING_LEVEL", "" + wf.getLoggingLevel());
            wfElement.setAttribute("BAM_LOG_ENABLED", ("" + wf.isLogAdapterDetailsForBAM()).toUpperCase());
            wfElement.setAttribute("REVISION_ID", wf.getRevisionId());
            wfElement.setAttribute("WORKFLOW_STATE", "" + wf.getWorkflowState());
            wfElement.setAttribute("HIGH_VOL_MAX_TRANS", "" + wf.getHighVolumeTransactionMax());
            wfElement.setAttribute("BYPASS_INCOMPLETE_WF_MANAGER", ("" + wf.isBypassIncompleteWorkflowManager()).toUpperCase());

            if (wf.getComments() != null && wf.getComments().length() > 0) {
                Element wfComments = doc.createElement("COMMENTS");
                String comments = encodeComments(wf.getComments());
                Text textNode = doc.createTextNode(comments);
                wfComments.appendChild(textNode);
                wfElement.appendChild(wfComments);
            }

            // Items are written through the same routine used for nested IF_ITEM and ELSE_ITEM
            // lists.
            saveItemList(doc, wfElement, wf.getItemList(), "WF_ITEM");

            Element errorListElement = doc.createElement("ERROR_HANDLER_LIST");

            // Generate an <OUTBOUND> element for each error handler
            Element otElement;
            // Error handlers are written in the map's iteration order, each as an OUTBOUND element
            // with its input ARGs and then its output ARGs. createErrorHandlerMap reads them back
            // keyed by ID.
            Iterator itr = wf.getErrorHandlerMap().values().iterator();
            while (itr.hasNext()) {
                OutboundTemplate ot = (OutboundTemplate) itr.next();
                otElement = doc.createElement("OUTBOUND");
                addAttributes(otElement, ot.getAdapterAttributeMap());
                errorListElement.appendChild(otElement);
                saveArgFieldList(ot.getInboundFieldList(), doc, otElement);
                saveArgFieldList(ot.getOutboundFieldList(), doc, otElement);
            }

            wfElement.appendChild(errorListElement);
            root.appendChild(wfElement);

            List<Service> schedList = null;
            Service rtp = wf.getService();
            // A single Service is wrapped in a list for saveService; without one, no SERVICE
            // element is written.
            if (rtp != null) {
                schedList = Arrays.asList(new Service[]{rtp});
            }
            if (schedList != null && schedList.size() > 0) {
                saveService(schedList, doc, root);
            }
            // The root is attached to the document last, once its subtree is complete.
            doc.appendChild(root);
            xmlParserUtil = new XMLParserUtil();
            // The whole document is printed into req, which becomes the returned string.
            xmlParserUtil.printDOMTree(doc, req, "Doc", true);

        } catch (Exception e) {
            e.printStackTrace();
            Log.exception(getClass(), e);
            // Null signals failure; saveWorkflowEx passes this value on.
            return null;
        }

        return req.toString();
    }


    /**
     * Save the Workflow items to the XML document.
     *
     * @param doc           The document being written.
     * @param parentElement The current element being written out.
     * @param itemList      The list of items.
     * @param elementName   Element name to save.
     * @throws Exception Failure in writing XML.
     */
    public void saveItemList(Document doc, Element parentElement, ArrayList itemList, String elementName) throws Exception {
        Element itemElement;
        Iterator itr = itemList.iterator();
        while (itr.hasNext()) {
            IWorkflowItem wfItem = (IWorkflowItem) itr.next();
            // The elementName parameter lets one routine write WF_ITEM, IF_ITEM and ELSE_ITEM
            // elements.
            itemElement = doc.createElement(elementName);

            // fillElementAttribs encodes and encrypts values and skips those that are not Strings.
            fillElementAttribs(wfItem.getTemplateAttribs(), itemElement);

            if (wfItem.getComments() != null && wfItem.getComments().length() > 0) {
                Element itemComments = doc.createElement("COMMENTS");
                String comments = encodeComments(wfItem.getComments());
                Text textNode = doc.createTextNode(comments);
                itemComments.appendChild(textNode);
                itemElement.appendChild(itemComments);
            }
            // Conditions are written only when present, and at top level carry no OPERATOR.
            if (wfItem.getConditionList().size() > 0) {
                saveConditions(doc, itemElement, wfItem.getConditionList(), null);
            }

            // Type-specific content follows COMMENTS and CONDITION children, and the instanceof
            // order decides which single branch applies.
            if (wfItem instanceof GetData) {
                HashMap inboundMap = ((GetData) wfItem).getAdapterAttribMap();
                Element inboundElement = doc.createElement("INBOUND");
                // The live adapter map is passed. fillElementAttribs ignores the non-String
                // WS_OPERATIONS_LIST, which saveWsOperationList writes as OPERATION children
                // instead.
                fillElementAttribs(inboundMap, inboundElement);
                saveArgFieldList(((GetData) wfItem).getInboundFieldList(), doc, inboundElement);
                saveArgFieldList(((GetData) wfItem).getOutboundFieldList(), doc, inboundElement);
                saveWsOperationList(inboundMap, doc, inboundElement);
                itemElement.appendChild(inboundElement);
            } else if (wfItem instanceof Translate) {
                saveConditionalTemplates(doc, wfItem.getCondTemplateList(), itemElement);
            } else if (wfItem instanceof SendData) {
                SendData sendData = (SendData) wfItem;
                if (sendData.getSyncWfId() != null) {
                    Element syncElement = doc.createElement("SYNC_RESPONSE");
                    syncElement.setAttribute("SYNC_WF_ID", sendData.getSyncWfId());
                    syncElement.setAttribute("SYNC_WF_NAME", sendData.getSyncWfName());
                    itemElement.appendChild(syncElement);
                }
                // The outbound template goes through addAttributes, so empty values and
                // ENCODING=DEFAULT_ENCODING are left out.
                if (sendData.getOutboundTemplate() != null) {
                    Element otElement = doc.createElement("OUTBOUND");
                    OutboundTemplate ot = sendData.getOutboundTemplate();
                    addAttributes(otElement, ot.getAdapterAttributeMap());
                    saveArgFieldList(ot.getInboundFieldList(), doc, otElement);
                    saveArgFieldList(ot.getOutboundFieldList(), doc, otElement);
                    itemElement.appendChild(otElement);
                }
            } else if (wfItem instanceof ActionItem) {
                ActionItem action = (ActionItem) wfItem;
                saveActionItem(itemElement, action, doc);
            } else if (wfItem instanceof com.norsalor.bridgegate.workflow.CommentItem) {
                com.norsalor.bridgegate.workflow.CommentItem comment = (com.norsalor.bridgegate.workflow.CommentItem) wfItem;
                saveCommentItem(itemElement, comment, doc);
            } else if (wfItem instanceof CallPlugin) {
                Plugin plugin = ((CallPlugin) wfItem).getPlugin();
                savePlugin(itemElement, plugin, doc);
            } else if (wfItem instanceof ItemList) {

                // Both branch lists recurse; ELSE_NAME is set after the children, which has no
                // effect on the output.
                saveItemList(doc, itemElement, wfItem.getItemList(), "IF_ITEM");

                saveItemList(doc, itemElement, ((ItemList) wfItem).getElseItemList(), "ELSE_ITEM");

                itemElement.setAttribute("ELSE_NAME", ((ItemList) wfItem).getElseName());

            } else if (wfItem instanceof VariableItem) {
                VariableList varList = ((VariableItem) wfItem).getVariableList();
                // ISGLOBAL is always written as TRUE or FALSE, and createWfItem reads it back with
                // Boolean.parseBoolean.
                itemElement.setAttribute("ISGLOBAL", ((VariableItem) wfItem).isGlobal() ? "TRUE" : "FALSE");
                saveVariableActions(itemElement, varList, doc);
            } else if (wfItem instanceof TradingPartnerItem) {
                TradingPartnerItem tpi = (TradingPartnerItem) wfItem;
                saveTradingPartnerItem(itemElement, tpi, doc);
            }

            // Error conditions are written last, for every item type, after the type-specific
            // content.
            Iterator ecItr = wfItem.getErrorConditions().iterator();
            while (ecItr.hasNext()) {
                ErrorCondition ec = (ErrorCondition) ecItr.next();
                Element errCondElement = doc.createElement("ERROR_CONDITION");
                errCondElement.setAttribute("ERROR_HANDLER_ID", ec.getErrorHandlerId());
                errCondElement.setAttribute("ERROR_HANDLER_NAME", ec.getErrorHandlerName());
                saveConditions(doc, errCondElement, ec.getConditionList(), null);
                itemElement.appendChild(errCondElement);
            }
            parentElement.appendChild(itemElement);
        }
    }

    /**
     * Placeholder; writes nothing.
     *
     * @param itemElement
     * @param action
     * @param doc
     */
    private void saveActionItem(Element itemElement, ActionItem action, Document doc) {
    }

    /**
     * Placeholder; writes nothing.
     *
     * @param itemElement
     * @param comment
     * @param doc
     */
    private void saveCommentItem(Element itemElement, com.norsalor.bridgegate.workflow.CommentItem comment, Document doc) {
    }

    /**
     * Save Web Service OperationList to JSON.
     *
     * @param attributeMap attributes.
     */
    public String getWsOperationListJSON(HashMap attributeMap) {
        StringBuilder json = new StringBuilder();

        // With no key or a null list the result is an empty string; otherwise it is ,
        // "OPERATIONS":[...] with one object per Operation.
        if (attributeMap.containsKey("WS_OPERATIONS_LIST")) {
            List<Operation> wsOperationList = (List<Operation>) attributeMap.get("WS_OPERATIONS_LIST");
            if (wsOperationList != null) {

                json.append(",\"OPERATIONS\":[");

                boolean firstTime = true;
                for (Operation operation : wsOperationList) {
                    if (!firstTime)
                        json.append(",");

                    firstTime = false;

                    json.append(HashMapToJSON(operation.getAttribs(), true));
                }
                json.append("]");
            }
        }

        return json.toString();
    }

    /**
     * Save Web Service OperationList to XML.
     *
     * @param attributeMap attributes.
     * @param doc          Parent doc.
     * @param inElement    Element to save to.
     */
    public void saveWsOperationList(HashMap attributeMap, Document doc, Element inElement) {
        if (attributeMap.containsKey("WS_OPERATIONS_LIST")) {
            List<Operation> wsOperationList = (List<Operation>) attributeMap.get("WS_OPERATIONS_LIST");
            if (wsOperationList != null) {
                // Each Operation's attributes go through addAttributes, so empty values are left
                // out and listed keys are encoded.
                for (Operation operation : wsOperationList) {
                    Element dataItem = doc.createElement("OPERATION");
                    addAttributes(dataItem, operation.getAttribs());
                    inElement.appendChild(dataItem);
                }
            }
        }
    }

    /**
     * Save a list of fields to the element.
     *
     * @param fieldList The fields.
     * @param doc       The document being written to.
     * @param inElement The parent element being written to.
     */
    public void saveArgFieldList(ArrayList fieldList, Document doc, Element inElement) {
        // A null list writes nothing, and non-Field entries are skipped. The ARGTYPE kept in each
        // field's attributes is what fillFieldLists uses to split them again on reload.
        if (fieldList != null) {
            Iterator ofl = fieldList.iterator();
            while (ofl.hasNext()) {
                Object obj = ofl.next();
                if (obj instanceof Field) {
                    Field field = (Field) obj;
                    Element dataItem = doc.createElement("ARG");
                    addAttributes(dataItem, field.getTemplateAttribs());
                    inElement.appendChild(dataItem);
                }
            }
        }

    }

    /**
     * Return the argument fieldlist as JSON
     *
     * @return
     */
    public String getArgFieldListJSON(ArrayList fieldList) {

        StringBuilder json = new StringBuilder();
        // A null or empty list gives an empty string, so no ARGS property appears; a list holding
        // only non-Field entries gives an empty ARGS array.
        if (fieldList == null || fieldList.size() == 0) return "";

        if (fieldList != null) {

            json.append(",  \"ARGS\": [");

            boolean firstTime = true;
            Iterator ofl = fieldList.iterator();
            while (ofl.hasNext()) {
                Object obj = ofl.next();
                if (obj instanceof Field) {
                    Field field = (Field) obj;

                    if (!firstTime)
                        json.append(",");

                    firstTime = false;

                    json.append(HashMapToJSON(field.getTemplateAttribs(), true));
                }
            }

            json.append("]");
        }

        return json.toString();
    }


    /**
     * Get a plugin from the XML.
     *
     * @param node      The node to parse.
     * @param newPlugin A plugin to save to.
     * @return The PlugIn
     */
    public Plugin getPluginMap(Node node, Plugin newPlugin) {
        // The PLUGIN element must carry attributes, since getAttribs gives null otherwise. CLASS
        // or PATH may be absent and then stays null.
        HashMap tempAttribs = getAttribs(node);
        String className = (String) tempAttribs.get("CLASS");
        String pluginPath = (String) tempAttribs.get("PATH");
        ArrayList inFieldList = new ArrayList();
        ArrayList outFieldList = new ArrayList();
        fillFieldLists(node, inFieldList, outFieldList);
        newPlugin.setClassName(className);
        newPlugin.setPluginPath(pluginPath);
        newPlugin.setInboundFieldList(inFieldList);
        newPlugin.setOutboundFieldList(outFieldList);

        // Returns the same object that was passed in.
        return newPlugin;
    }

    /**
     * Get web service operations from XML.
     *
     * @param node             Node to parse
     * @param wsOperationList list of operations.
     */
    public void fillWsOperationList(Node node, List<Operation> wsOperationList) {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String currNodeName = currNode.getNodeName();
                if (currNodeName.equals("OPERATION")) {
                    HashMap argAttribs = getAttribs(currNode);
                    // Operations are added in document order.
                    if (argAttribs.size() > 0) {
                        wsOperationList.add(new Operation(argAttribs));
                    }
                }
            }
        }

    }

    /**
     * Fill the trading partner lookup field list from the XML.
     *
     * @param node The node to parse.
     * @return List of fields.
     */
    public List<Field> fillTpList(Node node) {
        List<Field> fields = new ArrayList<>();
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            // Every element child becomes a Field whatever its name; saveTradingPartnerItem writes
            // them back as TRADING_PARTNER_KEY.
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                HashMap argAttribs = getAttribs(currNode);
                fields.add(new Field(argAttribs));
            }
        }
        return fields;
    }

    /**
     * Separate the fields into input and output lists.
     *
     * @param node           The XML node to parse.
     * @param inFieldList  List to save input fields.
     * @param outFieldList List to save output fields.
     */
    public void fillFieldLists(Node node, ArrayList inFieldList, ArrayList outFieldList) {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String currNodeName = currNode.getNodeName();
                NamedNodeMap argFieldAttrs = currNode.getAttributes();
                if (currNodeName.equals("ARG")) {
                    HashMap argAttribs = getAttribs(currNode);
                    String argType = (String) argAttribs.get("ARGTYPE");

                    // Only an exact, case-sensitive IN goes to the input list; OUT, in, or a
                    // missing ARGTYPE all land in the output list.
                    if (argType != null && argType.equals("IN")) {
                        inFieldList.add(new Field(argAttribs));
                    } else {
                        outFieldList.add(new Field(argAttribs));
                    }
                }
            }
        }
    }

    /**
     * Save the plugin to XML.
     *
     * @param doc      The document being written.
     * @param element  The current element being written to.
     * @param plugin   The plugin to save.
     */
    public void savePlugin(Element element, Plugin plugin, Document doc) {
        Element pluginElement = doc.createElement("PLUGIN");
        // CLASS and PATH are optional, and the PLUGIN element is written even when it ends up
        // empty.
        if (plugin.getClassName() != null)
            pluginElement.setAttribute("CLASS", plugin.getClassName());
        if (plugin.getPluginPath() != null)
            pluginElement.setAttribute("PATH", plugin.getPluginPath());

        // Input ARGs are written before output ARGs; on reload getPluginMap sorts them by ARGTYPE,
        // not by position.
        if (plugin.getInboundFieldList() != null) {
            ArrayList inFieldList = plugin.getInboundFieldList();
            Iterator ifl = inFieldList.iterator();
            while (ifl.hasNext()) {
                Object obj = ifl.next();
                if (obj instanceof Field) {
                    Field field = (Field) obj;
                    Element dataItem = doc.createElement("ARG");
                    addAttributes(dataItem, field.getTemplateAttribs());
                    pluginElement.appendChild(dataItem);
                }
            }
        }

        if (plugin.getOutboundFieldList() != null) {
            ArrayList outFieldList = plugin.getOutboundFieldList();
            Iterator ofl = outFieldList.iterator();
            while (ofl.hasNext()) {
                Object obj = ofl.next();
                if (obj instanceof Field) {
                    Field field = (Field) obj;
                    Element dataItem = doc.createElement("ARG");
                    addAttributes(dataItem, field.getTemplateAttribs());
                    pluginElement.appendChild(dataItem);
                }
            }
        }

        element.appendChild(pluginElement);
    }

    /**
     * Save trading partner lookup to XML.
     *
     * @param element The current element being written to.
     * @param doc     The document being written.
     * @param tpi     trading partner.
     */
    public void saveTradingPartnerItem(Element element, TradingPartnerItem tpi, Document doc) {
        Element TradingPartnerItemElement = doc.createElement("TRADING_PARTNER_LOOKUP");
        // The lookup element is always appended, and stays empty when the item has no template
        // attributes or no fields.
        if (tpi != null && tpi.getTemplateAttribs().size() > 0 && null != tpi.getTpLookUpFields() && tpi.getTpLookUpFields().size() > 0) {
            for (Field tpField : tpi.getTpLookUpFields()) {
                Element dataItem = doc.createElement("TRADING_PARTNER_KEY");
                addAttributes(dataItem, tpField.getTemplateAttribs());
                TradingPartnerItemElement.appendChild(dataItem);
            }
        }
        element.appendChild(TradingPartnerItemElement);
    }

    /**
     * Write variable data to template.
     *
     * @param element The current element being written.
     * @param varList The list of variables.
     * @param doc     The document being written.
     */
    public void saveVariableActions(Element element, VariableList varList, Document doc) {
        Iterator itr = varList.iterator();
        while (itr.hasNext()) {
            Variable variable = (Variable) itr.next();
            HashMap fieldMap = variable.getFieldMap();
            Element variableItem = doc.createElement("VARIABLE");
            // addAttributes drops empty values and encrypts password-named keys; on reload,
            // getAttribs and Variable.createVariable read the map back.
            addAttributes(variableItem, fieldMap);
            element.appendChild(variableItem);
        }

    }

    /**
     * Fill element attributes from the HashMap.
     *
     * @param map     Attributes.
     * @param element Element to write to.
     * @return Adjusted element.
     */
    public Element fillElementAttribs(HashMap map, Element element) {

        Set ks = map.keySet();
        Iterator i = ks.iterator();
        String key;

        while (i.hasNext()) {
            key = (String) i.next();
            Object obj = map.get(key);
            // Only String values are written, so null values and other objects, such as the
            // operations list, are skipped. Empty strings are written, unlike in addAttributes.
            if (obj instanceof String) {

                String value = (String) obj;

                // Same encoding list as addAttributes; a delimiter | becomes %7C.
                if (key.equals("DELIMITER") || key.equals("VALUE") || key.equals("CONNECTIONSTRING")
                        || key.equals("POST_FTP_SCRIPT") || key.equals("PRE_FTP_SCRIPT") || key.equals("SSH_SCRIPT")
                        || key.equals("SUBSTRING") || key.equals("VALUE") || key.equals("FILLCHAR")
                        || key.equals("START_VALUE") || key.equals("SUB") || key.equals("REPLACE")
                        || key.equals("MASK") || key.equals("PATTERN") || key.equals("RANGE_VALUES")
                        || key.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || key.equals("SHOULD_ALLOW_BY_PASS")
                        || key.equals("FIELD_NAMES") || key.equals("BODY") || key.equals("APP_DEFINED_HEADER_FIELDS")
                        || key.equals("SYNC_GET_DATA_EOD_TERMINATOR") || key.equals("HTTP_CUSTOM_HEADER_FIELDS")
                        || key.equals("EOD_TERMINATOR")) {
                    try {
                        value = java.net.URLEncoder.encode((value != null ? value : ""), "UTF-8");
                    } catch (Exception e) {
                        Log.debug(getClass(), "Exception decoding " + key + ": " + value);
                        e.printStackTrace();
                    }
                } else if (key.equals("PASSWORD") || key.equals("ENCRYPTION_PARAM1") || key.equals("ZIP_PASSWORD")
                        || key.equals("KEYSTORE_PWD") || key.equals("PRIVATE_KEY_PWD")) {
                    // Non-empty secrets are always encrypted.
                    if ((value != null) && (value.length() > 0)) {
                        value = cryptPlug.encrypt(value, CRYPTKEY);
                    }
                } else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
                    value = "ERROR_STRING";
                }
                // Unlike addAttributes, ENCODING=DEFAULT_ENCODING is written as it is.
                element.setAttribute(key, value);
            }
        }
        // Returns the element that was passed in.
        return element;
    }


    /**
     * Save service information to template.
     *
     * @param schedList List of services.
     * @param doc       The document being written.
     * @param parent    The current element being written.
     */
    private void saveService(List schedList, Document doc, Element parent) {
        if (schedList == null || schedList.isEmpty())
            return;

        Iterator i = schedList.iterator();
        while (i.hasNext()) {
            Service sch = (Service) i.next();
            Element schElement = doc.createElement("SERVICE");

            // Name and description are written only when non-empty; ENABLED always appears as TRUE
            // or FALSE. loadDOMTree reads all three back under WORKFLOW_DEFINITION.
            if (sch.getName() != null && sch.getName().length() != 0)
                schElement.setAttribute("NAME", sch.getName());

            if (sch.getDescription() != null && sch.getDescription().length() != 0)
                schElement.setAttribute("DESCRIPTION", sch.getDescription());

            if (sch.isEnabled()) {
                schElement.setAttribute("ENABLED", "TRUE");
            } else {
                schElement.setAttribute("ENABLED", "FALSE");
            }
            parent.appendChild(schElement);
        }
    }

    /**
     * URL-encodes comments for storage in the template.
     *
     * @param comments text.
     * @return encoded string.
     */
    private String encodeComments(String comments) {
        String encoded = "";
        try {
            // Spaces become + and line breaks %0A, so a multi-line comment fits in one text node;
            // a, newline, b becomes a%0Ab. A null comment or a failure gives an empty string.
            encoded = (comments != null ? URLEncoder.encode(comments, "UTF-8") : "");
        } catch (Exception e) {
            Log.debug(getClass(), "Exception encoding Comments: " + comments);
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * Decodes comments from the first text child node.
     *
     * @param commentChildren children
     * @return new string.
     */
    private String decodeComments(NodeList commentChildren) {
        String decoded = "";
        // Only the first text child is decoded, and the loop stops there. A COMMENTS element
        // holding only CDATA or no text gives an empty string, as does a decode failure.
        for (int j = 0; j < commentChildren.getLength(); j++) {
            Node commentNode = commentChildren.item(j);
            if (commentNode.getNodeType() == Node.TEXT_NODE) {
                try {
                    decoded = (java.net.URLDecoder.decode((commentNode.getNodeValue() != null ? commentNode.getNodeValue() : ""), "UTF-8"));
                } catch (Exception e) {
                    Log.debug(getClass(), "Exception decoding Comments: " + commentNode.getNodeValue());
                    e.printStackTrace();
                }
                break;
            }
        }
        return decoded;
    }

}
