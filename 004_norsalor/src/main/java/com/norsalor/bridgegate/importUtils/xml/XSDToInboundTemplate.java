/*
 * Reads an XSD file into a Castor schema and turns one chosen top-level element or complex type
 * into an inbound template: a tree of records (for elements with complex types and for named model
 * groups) holding fields (for simple-typed elements and for attributes). The constructor must
 * succeed before createTemplate or getPossibleRootNames is used, since both read the parsed
 * schema. createTemplate builds the header map, then walks the schema recursively through
 * visitNode, which dispatches to one handler per schema node kind; the handlers call back into
 * visitNode for nested content. The walk shares two counters: curParseDepth, which caps recursion,
 * and nextSortOrder, which numbers every record and field in the order it is met.
 */
package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import org.exolab.castor.xml.schema.Annotated;
import org.exolab.castor.xml.schema.AttributeDecl;
import org.exolab.castor.xml.schema.ComplexType;
import org.exolab.castor.xml.schema.ElementDecl;
import org.exolab.castor.xml.schema.Group;
import org.exolab.castor.xml.schema.ModelGroup;
import org.exolab.castor.xml.schema.Schema;
import org.exolab.castor.xml.schema.SimpleType;
import org.exolab.castor.xml.schema.Structure;
import org.exolab.castor.xml.schema.XMLType;
import org.exolab.castor.xml.schema.reader.SchemaReader;
import org.exolab.castor.xml.schema.simpletypes.DecimalType;
import org.exolab.castor.xml.schema.simpletypes.RealType;
import org.xml.sax.InputSource;

public class XSDToInboundTemplate {

    /**
     * Root level records of the template.
     */
    private ArrayList<Record> recordList = null;
    protected String rootGuess = null;
    protected boolean haltDueToParentChild = false;
    protected String previousParentname = null;
    private String xsdFileName;
    private File xsdFile;
    private Schema schema;
    // Track how far into the XML we dive
    private int curParseDepth = 0;
    /**
     * Recursion cap: the child loops stop once curParseDepth reaches 25, so a type that contains
     * itself ends there rather than recursing without limit.
     */
    private int maxParseDepth = 25;
    /**
     * One counter for records and fields alike, so their GUI sort orders form a single sequence in
     * the order the walk meets them.
     */
    private int nextSortOrder = 0;

    /**
     * Fails with a localized error if the file is missing, and wraps any reader exception with its
     * message; the path is made into a file URI for the SAX input source.
     */
    public XSDToInboundTemplate(String fileName) throws BridgeGateException {
        xsdFileName = fileName;
        xsdFile = new File(xsdFileName);
        if (xsdFile.exists()) {
            try {
                SchemaReader sr = new SchemaReader(new InputSource("file:///" + xsdFileName));
                schema = sr.read();
            } catch (Exception e) {
                throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_PARSING_XSD") + "\r\n" + e.getMessage() + "\r\n");
            }
        } else {
            throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_XSD_DOESNT_EXIST"));
        }
    }

    /**
     * recordList and nextSortOrder are not reset here, so each call appends another root record to
     * the same list and continues the numbering.
     */
    public InboundTemplateMaintenance createTemplate(String rootNodeName) throws BridgeGateException {
        if (rootNodeName != null) {
            // create the InboundTemplateMaintenance object
            InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
            HashMap<String, Object> thMap = TemplateHelper.buildTemplateHeaderMap(rootNodeName, "INBOUND", "XSD");
            // populate a temporary array list of record objects
            buildTemplateRecordList(rootNodeName);
            // add temporary objects to the inbound object
            itm.setTemplateHeader(thMap);
            itm.setRecordList(recordList);

            // return InboundTemplateMaintenance object
            return itm;
        } else {
            throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_NODE_NULL"));
        }
    }

    public String getRootGuess() {
        return rootGuess;
    }

    private void buildTemplateRecordList(String rootNode) throws BridgeGateException {
        // The root record has no parent ("NONE") and takes ParseDepth "0", because curParseDepth
        // is still zero before any node is visited.
        Record rootRecord = TemplateHelper.createRecordElement(rootNode, "NONE", "INBOUND", "XSD");
        rootRecord.setGuiXMLSortOrder(nextSortOrder++);
        rootRecord.getAttribs().put("ParseDepth", "" + curParseDepth);

        // The root record is added only after parsing returns, so a root name that is not found
        // throws before anything reaches the list.
        parseRootNode(rootNode, rootRecord);

        // add Record to list
        getRecordList().add(rootRecord);
    }

    /**
     * A top-level element declaration is preferred; a named complex type is only tried when no
     * element has that name.
     */
    private void parseRootNode(String rootNode, Record rootRecord) throws BridgeGateException {
        ElementDecl rootElement = schema.getElementDecl(rootNode);
        if (rootElement != null) {
            visitNode(rootElement, rootRecord, rootRecord, true);
        } else {
            ComplexType rootType = schema.getComplexType(rootNode);
            if (rootType != null) {
                visitNode(rootType, rootRecord, rootRecord, true);
            } else {
                throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_NODE_NOT_FOUND_RETYPE_"));
            }
        }
    }

    //
    // Descend each Node value.
    //
    private void visitNode(Annotated inNode, Record parentRecord, Record rootRecord, boolean isRoot) {

        // The depth is raised for every node, including kinds none of the branches handle, so the
        // decrement below keeps the count balanced.
        curParseDepth++;
        if (inNode instanceof ComplexType) {
            handleComplex((ComplexType) inNode, parentRecord, rootRecord);
        } else if (inNode instanceof Group) {
            // ModelGroup is tested before Group because a ModelGroup is also a Group and would
            // otherwise be handled as a plain group.
            if (inNode instanceof ModelGroup) {
                handleModelGroup((ModelGroup) inNode, parentRecord, rootRecord, isRoot);
            } else {
                handleGroup((Group) inNode, parentRecord, rootRecord, isRoot);
            }
        } else if (inNode instanceof ElementDecl) {
            handleElementDecl((ElementDecl) inNode, parentRecord, rootRecord, isRoot);
        }

        if (curParseDepth > 0) {
            curParseDepth--;
        }
    }

    /**
     * Everything found is added to parentRecord: first this type's attributes, then the content of
     * each complex base type up the chain, then this type's own content. For B extending A, where
     * A declares x and B declares y, the fields are x then y.
     */
    private void handleComplex(ComplexType complexNode, Record parentRecord, Record rootRecord) {

        Enumeration<AttributeDecl> attributeDecls = complexNode.getAttributeDecls();
        generateFieldsFromAttributes(parentRecord, attributeDecls);

        ComplexType node = complexNode;
        boolean keepGoing = true;
        do {
            XMLType baseType = node.getBaseType();
            if (baseType != null && baseType.isComplexType()) {
                Enumeration elements = ((ComplexType) baseType).enumerate();
                while (elements.hasMoreElements() && curParseDepth < maxParseDepth) {
                    Structure struct = (Structure) elements.nextElement();
                    visitNode((Annotated) struct, parentRecord, rootRecord, false);
                }
                // If the baseType is mixed and extends a ComplexType, rather than
                // extending a SimpleType, the assumption is that at some point
                // down the line there will be a null base type or a basType that
                // isn't Complex.  We have to keep calling "getBaseType" until we
                // hit that condition.  Failure to resolve the base type at this
                // stage results in no text positioning elements or attributes
                // "at" the parent level.
                if (baseType.isComplexType()) {
                    node = (ComplexType) baseType;
                }
            } else {
                keepGoing = false;
            }
        } while (keepGoing);

        // The type's own particles come after the inherited ones, so they receive higher sort
        // orders.
        Enumeration elements = complexNode.enumerate();
        while (elements.hasMoreElements() && curParseDepth < maxParseDepth) {
            Structure struct = (Structure) elements.nextElement();
            visitNode((Annotated) struct, parentRecord, rootRecord, false);
        }
    }

    /**
     * A named model group becomes its own child record unless it is visited as the root, in which
     * case its content goes into the root record.
     */
    private void handleModelGroup(ModelGroup modelGroup, Record parentRecord, Record rootRecord, boolean isRoot) {

        Record childRecord = rootRecord;
        if (!isRoot) {
            childRecord = TemplateHelper.createRecordElement(modelGroup.getName(), parentRecord.getName(), "INBOUND", "XSD");
            childRecord.setGuiXMLSortOrder(nextSortOrder++);
            childRecord.getAttribs().put("ParseDepth", "" + curParseDepth);
            // ParentParseDepth is copied from the parent's ParseDepth attribute, linking child to
            // parent by depth.
            childRecord.getAttribs().put("ParentParseDepth", parentRecord.getAttribs().get("ParseDepth"));
            parentRecord.getRecordList().add(childRecord);
        }

        Enumeration elements = modelGroup.enumerate();
        while (elements.hasMoreElements() && curParseDepth < maxParseDepth) {
            Structure struct = (Structure) elements.nextElement();
            visitNode((Annotated) struct, childRecord, rootRecord, false);
        }
    }

    /**
     * Plain groups add no record; their particles go straight into the current parent, and isRoot
     * is passed through unchanged.
     */
    private void handleGroup(Group groupNode, Record parentRecord, Record rootRecord, boolean isRoot) {
        Enumeration elements = groupNode.enumerate();
        while (elements.hasMoreElements() && curParseDepth < maxParseDepth) {
            Structure struct = (Structure) elements.nextElement();
            visitNode((Annotated) struct, parentRecord, rootRecord, isRoot);
        }
    }

    /**
     * Only complex and simple types produce output; an element whose type is neither adds nothing.
     */
    public void handleElementDecl(ElementDecl elementNode, Record parentRecord, Record rootRecord, boolean isRoot) {
        XMLType nodeType = elementNode.getType();
        if (nodeType instanceof ComplexType) {

            // With isRoot true the element is the root itself, so rootRecord is reused instead of
            // nesting a duplicate record. For a root element whose type holds one sequence of
            // elements, those child elements are visited at depth 4, so their records get
            // ParseDepth "4" and ParentParseDepth "0".
            Record childRecord = rootRecord;
            if (!isRoot) {
                childRecord = TemplateHelper.createRecordElement(elementNode.getName(), parentRecord.getName(), "INBOUND", "XSD");
                childRecord.setGuiXMLSortOrder(nextSortOrder++);
                childRecord.getAttribs().put("ParseDepth", "" + curParseDepth);
                // the parent record's parse depth
                childRecord.getAttribs().put("ParentParseDepth", parentRecord.getAttribs().get("ParseDepth"));
                parentRecord.getRecordList().add(childRecord);
            }

            // Past the cap the child record is still created, but its type's content is not
            // walked.
            if (curParseDepth < maxParseDepth) {
                // re-enter our parse logic with the child node and child record
                visitNode(nodeType, childRecord, rootRecord, false);
            }
        } else if (nodeType instanceof SimpleType) {
            // generate the field
            Field f = TemplateHelper.createFieldElement(elementNode.getName(), parentRecord.getRecordType(), "INBOUND", "XSD");
            f.setGuiXMLSortOrder(nextSortOrder++);
            f.getTemplateAttribs().put("ParseDepth", "" + curParseDepth);
            f.getTemplateAttribs().put("ParentParseDepth", parentRecord.getAttribs().get("ParseDepth"));
            // set the field type
            XMLType type = elementNode.getType();
            f.setFieldType(getFieldTypeFromNodeType(type));
            // register field in parent object
            parentRecord.getFieldList().add(f);
        }
    }

    /**
     * Each attribute becomes a field on the record, in the order the enumeration yields them; a
     * null or empty enumeration adds nothing.
     */
    private void generateFieldsFromAttributes(Record record, Enumeration<AttributeDecl> xsdAttribs) {

        // get all attributes at this level of tree and create FIELD objects for each
        if (xsdAttribs != null && xsdAttribs.hasMoreElements()) {

            // create a field for each attribute
            while (xsdAttribs.hasMoreElements()) {
                AttributeDecl attrib = xsdAttribs.nextElement();
                Field f = TemplateHelper.createFieldAttribute(attrib.getName(), record.getName(), "INBOUND", "XSD");

                f.setGuiXMLSortOrder(nextSortOrder++);
                f.getTemplateAttribs().put("ParseDepth", "" + curParseDepth);
                f.getTemplateAttribs().put("ParentParseDepth", record.getAttribs().get("ParseDepth"));

                // set the field type
                XMLType type = (XMLType) attrib.getSimpleType();
                f.setFieldType(getFieldTypeFromNodeType(type));

                // register field in parent object
                record.getFieldList().add(f);
            }
        }
    }

    /**
     * Decimal types map to INTEGER and real types to FLOAT; every other type, null included, falls
     * back to ALPHA.
     */
    protected String getFieldTypeFromNodeType(XMLType nodeType) {
        String fieldType = "ALPHA";
        if (nodeType instanceof DecimalType) {
            fieldType = "INTEGER";
        } else if (nodeType instanceof RealType) {
            fieldType = "FLOAT";
        }
        return fieldType;
    }

    /**
     * Offers candidate root names for createTemplate: unique named top-level elements, or, only
     * when none exist, unique named complex types.
     */
    public Collection<String> getPossibleRootNames() {
        ArrayList<String> retList = new ArrayList<String>();
        // step 1 go through Element Declerations looking for a name.  
        Collection<ElementDecl> elements = schema.getElementDecls();
        for (ElementDecl e : elements) {
            if (e.getName() != null && !retList.contains(e.getName())) {
                retList.add(e.getName());
            }
        }
        // step 2 if no elements were found go through the Complex Types
        if (retList.size() == 0) {
            Collection<ComplexType> complexTyeps = schema.getComplexTypes();
            for (ComplexType ct : complexTyeps) {
                if (ct.getName() != null && !retList.contains(ct.getName())) {
                    retList.add(ct.getName());
                }
            }
        }
        // Sorted ignoring case so the list reads alphabetically; an empty schema yields an empty
        // list.
        Collections.sort(retList, String.CASE_INSENSITIVE_ORDER);

        return retList;
    }

    /**
     * Created on first use so that buildTemplateRecordList can add to it without a prior setup
     * call.
     */
    public ArrayList<Record> getRecordList() {
        if (recordList == null) {
            recordList = new ArrayList<Record>();
        }
        return recordList;
    }

}
