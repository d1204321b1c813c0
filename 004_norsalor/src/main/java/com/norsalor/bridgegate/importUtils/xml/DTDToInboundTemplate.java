/*
 * Converts a DTD file into an XML inbound template. The wutka parser reads the DTD, candidate root
 * element names are offered to the caller, and for a chosen root the code builds a header map plus
 * a tree of Record objects. Fields in that tree come from text-only child elements and from
 * attributes. buildRecordContent and expandContainer call each other to walk nested content
 * models, and the shared ancestorNames list and haltDueToParentChild flag stop the walk on
 * recursive element definitions. The expected order is to construct with a file path, which parses
 * at once, then optionally query roots, then call createTemplate.
 */
package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDCardinal;
import com.wutka.dtd.DTDContainer;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDItem;
import com.wutka.dtd.DTDName;
import com.wutka.dtd.DTDPCData;
import com.wutka.dtd.DTDParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class DTDToInboundTemplate {

    protected DTD dtd = null;
    protected String dtdFile = null;
    protected String previousParentname = null;
    /**
     * Set by every buildRecordByName call and read by its caller immediately after, before any
     * further call can overwrite it.
     */
    protected boolean haltDueToParentChild = false;
    /**
     * Every element declaration from the parsed DTD, or null when nothing was parsed.
     */
    protected Collection<DTDElement> rootElements = null;
    /**
     * Created on the first createTemplate call and reused by every later one.
     */
    protected InboundTemplateMaintenance itm = null;
    /**
     * Null unless the guessing parse succeeded and the library settled on a root.
     */
    protected String rootGuess = null;
    /**
     * Stack of element names whose content is being built, from the root down to the element
     * currently open.
     */
    private final ArrayList<String> ancestorNames = new ArrayList<String>();

    /**
     * Parses nothing: getPossibleRoots and getRootGuess return null, getPossibleRootNames is
     * empty, and doesRootExist is false. createTemplate fails on its lookup because dtd is null,
     * and that failure is reported as a BridgeGateException.
     */
    public DTDToInboundTemplate() {

    }

    /**
     * Parsing happens here, so a missing file and any parse failure both surface as
     * BridgeGateException. A parse failure adds the parser's message after a CRLF.
     */
    public DTDToInboundTemplate(String dtdFile) throws IOException {
        File theFile = new File(dtdFile);

        if (theFile.exists()) {
            this.dtdFile = dtdFile;
            try {
                parseDtd();
            }
            catch (Exception e) {
                throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_PARSING_DTD") + "\r\n" + e.getMessage() + "\r\n");
            }
        } else {
            throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_DTD_DOESNT_EXIST"));
        }
    }

    /**
     * Parses first with root guessing on, so the library can fill in dtd.rootElement. If that
     * throws, a fresh parser reads the file again without guessing, which leaves rootGuess null.
     * Every declared element is a candidate root.
     */
    protected void parseDtd() throws IOException {

        DTDParser parser = new DTDParser(new File(dtdFile), false);

        try {
            dtd = parser.parse(true);
        } catch (Exception e) {
            parser = new DTDParser(new File(dtdFile), false);
            dtd = parser.parse(false);
        }

        rootElements = dtd.getItemsByType(DTDElement.class);
        // dtd.rootElement is only expected to be filled by the guessing parse.
        if (dtd != null && dtd.rootElement != null && dtd.rootElement.getName() != null)
            rootGuess = dtd.rootElement.getName();

    }

    /**
     * Returns the field itself, so callers see the same collection the class holds.
     */
    public Collection getPossibleRoots() {
        return rootElements;
    }

    public Collection getPossibleRootNames() {
        ArrayList possibleRoots = new ArrayList();

        try {

            if (rootElements != null) {
                for (DTDElement element : rootElements) {

                    possibleRoots.add(element.getName());
                }

                // Sorting ignores case, so the names "Order", "item" and "address" come back as
                // address, item, Order.
                Collections.sort(possibleRoots, String.CASE_INSENSITIVE_ORDER);
            }
        } catch (Exception e) {
            // An exception here is printed, and the names gathered so far are still returned.
            e.printStackTrace();
        }
        return possibleRoots;
    }

    public String getRootGuess() {
        return rootGuess;
    }

    /**
     * Matching is exact and case-sensitive, unlike the case-insensitive sort of the name list, so
     * "order" does not find "Order".
     */
    public boolean doesRootExist(String root) {
        if (rootElements == null)
            return false;
        for (DTDElement element : rootElements) {
            if (element.getName() != null && element.getName().equals(root))
                return true;
        }
        return false;
    }

    public InboundTemplateMaintenance createTemplate(String rootName) throws BridgeGateException
    {

        try {
            // The element map is keyed by exact declared name.
            DTDElement rootElement = (DTDElement) dtd.elements.get(rootName);
            if (rootElement == null) {
                throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_ELEM_NOT_FOUND_RETYPE_") + LocalizedText.getLocalizedString("ROOT_") + rootName + " \r\n");
            }

            // Because the instance is reused, a second call replaces the header and records of the
            // object returned by the first call.
            if (itm == null)
                itm = new InboundTemplateMaintenance();

            HashMap templateHeader = buildTemplateHeader(rootName);
            ArrayList recordList = buildTemplateRecords(rootElement);

            itm.setTemplateHeader(templateHeader);
            itm.setRecordList(recordList);

            return itm;
        } catch (BridgeGateException bge) {
            // A BridgeGateException is rethrown unchanged so its localized message survives. Any
            // other Throwable, including a runtime error from an odd content model, is wrapped
            // with an empty message.
            throw bge;
        } catch (Throwable th) {
            th.printStackTrace();
            throw new BridgeGateException("", th);
        }
    }

    protected HashMap buildTemplateHeader(String rootName) {
        HashMap thMap = new HashMap();

        thMap.put("ROOT_ELEMENT", rootName);
        thMap.put("FILETYPE", "XML");
        return thMap;
    }

    /**
     * The returned list holds only the root record, and every other record nests inside it through
     * getRecordList. "NONE" marks the root as having no parent.
     */
    protected ArrayList buildTemplateRecords(DTDElement rootElement) {
        ArrayList recordList = new ArrayList();
        Record rootRecord = new Record();

        rootRecord.setName(rootElement.name);
        rootRecord.setRecordType(rootElement.name);
        rootRecord.setParent("NONE");
        rootRecord.isXML = true;

        buildRecordContent(rootElement, rootRecord);
        recordList.add(rootRecord);
        return recordList;
    }

    /**
     * For each item in the element's content group, this adds fields for text-only children
     * without attributes. It adds child records for everything else, recursing into structured
     * children, and flattens nested groups through expandContainer.
     */
    protected void buildRecordContent(DTDElement parentElement, Record parentRecord) {
        String parentName = parentRecord.getName();
        // This push is balanced by the removal at the end of the method. buildRecordByName relies
        // on the list mirroring the elements open above the record it builds.
        ancestorNames.add(parentElement.name);
        Record childRecord = new Record();
        DTDItem contentItem = parentElement.content;
        if (contentItem instanceof DTDContainer) {
            DTDItem items[] = ((DTDContainer) contentItem).getItems();

            for (int i = 0; i < items.length; i++) {
                DTDCardinal cardinality = items[i].cardinal;
                // This branch handles items marked neither + nor *, that is, items that occur once
                // or are optional.
                if (cardinality != DTDCardinal.ONEMANY && cardinality != DTDCardinal.ZEROMANY) {
                    if (items[i] instanceof DTDContainer) {
                        expandContainer((DTDContainer) items[i], parentRecord);
                    } else if (items[i] instanceof DTDName) {
                        DTDElement childElement = (DTDElement) dtd.elements.get(((DTDName) items[i]).value);
                        DTDItem content = childElement.content;
                        if (content instanceof DTDContainer) {
                            DTDItem subItems[] = ((DTDContainer) content).getItems();
                            // This test picks out a text-only child such as <!ELEMENT name
                            // (#PCDATA)>.
                            if ((subItems.length <= 1) && (subItems[0] instanceof DTDPCData)) {
                                if (containsAttributes(childElement)) {
                                    childRecord = buildRecordByName(childElement.name, parentName);
                                    // Skip a child that repeats self-nesting or nests under one of
                                    // its ancestors, so the recursion cannot go on forever.
                                    if (haltDueToParentChild) {
                                        continue;
                                    }
                                    buildAttributes(childElement, childRecord);
                                    parentRecord.getRecordList().add(childRecord);
                                } else {
                                    // A text-only child without attributes becomes a plain field
                                    // of the parent, with no record of its own.
                                    Field field = buildFieldFromElement(childElement);
                                    parentRecord.getFieldList().add(field);
                                }
                            } else {
                                // A child whose content has more than text gets its own record,
                                // and its content is built recursively before the record is
                                // attached.
                                childRecord = buildRecordByName(childElement.name, parentName);
                                if (haltDueToParentChild) {
                                    continue;
                                }
                                buildRecordContent(childElement, childRecord);
                                parentRecord.getRecordList().add(childRecord);
                            }
                        } else {
                            // A child whose content is not a group gets a record only when it
                            // declares attributes. Otherwise it contributes nothing to the
                            // template.
                            if (containsAttributes(childElement)) {
                                childRecord = buildRecordByName(childElement.name, parentName);
                                if (haltDueToParentChild) {
                                    continue;
                                }
                                buildAttributes(childElement, childRecord);
                                parentRecord.getRecordList().add(childRecord);
                            }
                        }
                    } else if (!(items[i] instanceof DTDPCData)) {
                        // The #PCDATA item itself is skipped silently. Any other unexpected item
                        // kind is only logged at debug level and otherwise ignored.
                        Log.debug(this.getClass(), items[i].toString() + LocalizedText.getLocalizedString("ERR_NOT_ACC_FOR") + LocalizedText.getLocalizedString("FRG_DTDTOINTEM_BUILDRECCON"));
                    }

                } else if (items[i] instanceof DTDContainer) {
                    expandContainer((DTDContainer) items[i], parentRecord);
                } else if (items[i] instanceof DTDName) {
                    // A repeated named child always becomes a record, even when text-only. With
                    // <!ELEMENT order (item*)> and <!ELEMENT item (#PCDATA)>, "item" is a record
                    // under "order", not a field, and its text adds no field.
                    DTDElement childElement = (DTDElement) dtd.elements.get(((DTDName) items[i]).value);
                    //create record
                    childRecord = buildRecordByName(childElement.name, parentName);
                    if (haltDueToParentChild) {
                        continue;
                    }
                    //then recurse
                    buildRecordContent(childElement, childRecord);
                    parentRecord.getRecordList().add(childRecord);
                }
            }
        }
        // Attribute fields are appended after the fields from child elements, so child fields come
        // first in the field list.
        buildAttributes(parentElement, parentRecord);
        // This pop keeps ancestorNames in step with the recursion. Each return path of this method
        // passes through it.
        ancestorNames.remove(ancestorNames.size() - 1);
    }

    /**
     * Flattens a sequence or choice group into parentRecord without creating a record for the
     * group itself. Unlike buildRecordContent, a PCDATA-only child without attributes becomes a
     * child record here, not a field.
     */
    protected void expandContainer(DTDContainer container, Record parentRecord) {
        // The group is not an element, so nothing is pushed onto ancestorNames. The last entry
        // stays the enclosing element, and buildRecordByName still treats that element as the
        // parent.
        String parentName = parentRecord.getName();

        Record childRecord = new Record();
        DTDItem items[] = container.getItems();
        //expand
        for (int i = 0; i < items.length; i++) {
            DTDCardinal cardinality = items[i].cardinal;
            if (cardinality != DTDCardinal.ONEMANY && cardinality != DTDCardinal.ZEROMANY) {
                if (items[i] instanceof DTDContainer) {
                    expandContainer((DTDContainer) items[i], parentRecord);
                } else if (items[i] instanceof DTDName) {
                    DTDElement childElement = (DTDElement) dtd.elements.get(((DTDName) items[i]).value);
                    DTDItem content = childElement.content;
                    if (content instanceof DTDContainer) {
                        DTDItem subItems[] = ((DTDContainer) content).getItems();
                        if ((subItems.length <= 1) && (subItems[0] instanceof DTDPCData)) {
                            if (containsAttributes(childElement)) {
                                childRecord = buildRecordByName(childElement.name, parentName);
                                if (haltDueToParentChild) {
                                    continue;
                                }
                                buildAttributes(childElement, childRecord);
                                parentRecord.getRecordList().add(childRecord);
                            } else {
                                // With no attributes, the recursion adds no fields because the
                                // #PCDATA item is skipped. In (name | code) with name declared as
                                // #PCDATA, "name" becomes a record with no fields.
                                childRecord = buildRecordByName(childElement.name, parentName);
                                if (haltDueToParentChild) {
                                    continue;
                                }
                                buildRecordContent(childElement, childRecord);
                                parentRecord.getRecordList().add(childRecord);
                            }
                        } else {
                            childRecord = buildRecordByName(childElement.name, parentName);
                            if (haltDueToParentChild) {
                                continue;
                            }
                            buildRecordContent(childElement, childRecord);
                            parentRecord.getRecordList().add(childRecord);
                        }
                    } else {
                        // As in buildRecordContent, a child whose content is not a group is kept
                        // only when it has attributes.
                        if (containsAttributes(childElement)) {
                            childRecord = buildRecordByName(childElement.name, parentName);
                            if (haltDueToParentChild) {
                                continue;
                            }
                            buildAttributes(childElement, childRecord);
                            parentRecord.getRecordList().add(childRecord);
                        }
                    }
                }
            } else if (items[i] instanceof DTDContainer) {
                // A repeated group inside a group is flattened into the same parent record.
                expandContainer((DTDContainer) items[i], parentRecord);
            } else if (items[i] instanceof DTDName) {
                // A repeated named child becomes a record and is always built recursively,
                // whatever its content.
                DTDElement childElement = (DTDElement) dtd.elements.get(((DTDName) items[i]).value);
                //create record
                childRecord = buildRecordByName(childElement.name, parentName);
                if (haltDueToParentChild) {
                    continue;
                }
                //then recurse
                buildRecordContent(childElement, childRecord);
                parentRecord.getRecordList().add(childRecord);
            }
        }
    }

    protected void buildAttributes(DTDElement element, Record record) {
        // This adds one attribute field per declared attribute, in the order the attributes map
        // yields its values.
        Object[] attr = element.attributes.values().toArray();
        for (int i = 0; i < attr.length; i++) {
            Field field = buildFieldFromAttribute((DTDAttribute) attr[i]);
            record.getFieldList().add(field);
        }
    }

    /**
     * Every element field is typed ALPHA whatever the DTD declares. The element name serves as
     * description, map name and element name.
     */
    protected Field buildFieldFromElement(DTDElement currElem) {
        HashMap fieldMap = new HashMap();
        fieldMap.put("FIELDTYPE", "ALPHA");
        fieldMap.put("DESCRIPTION", currElem.name);
        fieldMap.put("MAPNAME", currElem.name);
        fieldMap.put("ELEMENT_NAME", currElem.name);
        Field field = new Field(fieldMap);
        field.setXML(true);
        return field;
    }

    /**
     * An attribute is flagged twice, by the XML_ATTRIBUTE entry in the map and by setIsAttribute
     * on the field.
     */
    protected Field buildFieldFromAttribute(DTDAttribute currAttr) {
        HashMap fieldMap = new HashMap();
        fieldMap.put("FIELDTYPE", "ALPHA");
        fieldMap.put("DESCRIPTION", currAttr.name);
        fieldMap.put("MAPNAME", currAttr.name);
        fieldMap.put("ATTRIBUTE_NAME", currAttr.name);
        fieldMap.put("XML_ATTRIBUTE", "TRUE");
        Field field = new Field(fieldMap);
        field.setXML(true);
        field.setIsAttribute(true);
        return field;
    }

    /**
     * The result is true when the element declares at least one attribute.
     */
    protected boolean containsAttributes(DTDElement element) {
        Object[] attr = element.attributes.values().toArray();
        if(attr.length > 0)
            return true;
        else
            return false;
    }

    /**
     * Builds one record typed and named after the element. It also tracks recursion: when an
     * element is already open above its parent, either as its own parent twice in a row (for
     * example, a "node" record built under "node" whose parent was also "node") or as an ancestor
     * reached through other elements, haltDueToParentChild is set. The flag reflects only the
     * record just built, so the caller skips that record and goes on with its siblings.
     */
    protected Record buildRecordByName(String name, String parentName) {
        // The last open element is the parent itself, so only an earlier one counts.
        int ancestorIndex = ancestorNames.indexOf(name);
        // indexOf finds the first occurrence. With ancestors [a, b], child a gives index 0, which
        // is below 1, so it halts. Child b gives index 1, which is not below 1, so it is built.
        // Inside that b the ancestors are [a, b, b], so a further b gives index 1, which is below
        // 2, and it halts.
        haltDueToParentChild = ancestorIndex != -1 && ancestorIndex < ancestorNames.size() - 1;

        Record record = new Record();
        record.setName(name);
        record.setRecordType(name);
        record.setParent(parentName);
        record.isXML = true;
        previousParentname = parentName;

        return record;
    }

}
