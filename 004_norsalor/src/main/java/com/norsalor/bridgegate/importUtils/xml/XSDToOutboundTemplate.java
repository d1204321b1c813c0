package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import org.exolab.castor.xml.schema.Annotated;
import org.exolab.castor.xml.schema.AnyType;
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
import org.exolab.castor.xml.schema.simpletypes.BinaryType;
import org.exolab.castor.xml.schema.simpletypes.DateTimeType;
import org.exolab.castor.xml.schema.simpletypes.DecimalType;
import org.exolab.castor.xml.schema.simpletypes.RealType;
import org.xml.sax.InputSource;

/**
 * Builds an outbound template from an XSD. Complex elements and model groups become nested loops,
 * and attributes and simple or any-typed elements become fields of the enclosing loop.
 */
public class XSDToOutboundTemplate {
    private OutboundTemplateMaintenance otm = null;
    private Loop bodyLoop = null;
    private String rootNodeName = "";
    protected String rootGuess = null;
    protected boolean haltDueToParentChild = false;
    protected String previousParentname = null;
    private String xsdFileName;
    private File xsdFile;
    private Schema schema;
    private int curParseDepth = 0;
    /**
     * Visiting stops once curParseDepth reaches this value. The root visit runs at depth 1, so at
     * most 24 further levels are entered below it.
     */
    private int maxParseDepth = 25;

    /**
     * Unlike the inbound builder, this also rejects a read that returns no schema object, so
     * schema is never null after construction.
     */
    public XSDToOutboundTemplate(String fileName) throws BridgeGateException {
        xsdFileName = fileName;
        xsdFile = new File(xsdFileName);
        if (xsdFile.exists()) {
            try {
                SchemaReader sr = new SchemaReader(new InputSource("file:///" + xsdFileName));
                schema = sr.read();
            } catch (Exception e) {
                throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_PARSING_XSD") + "\r\n" + e.getMessage() + "\r\n");
            }
            if (schema == null) {
                throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_SCHEMA_BUILD_NOT_BUILD_OBJECT") + "!\n");
            }
        } else {
            throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_XSD_DOESNT_EXIST"));
        }
    }

    /**
     * Both null and empty names are rejected. Each call replaces otm and bodyLoop with new
     * objects.
     */
    public OutboundTemplateMaintenance createTemplate(String nodeName) throws BridgeGateException {
        if (nodeName != null && !"".equals(nodeName)) {
            rootNodeName = nodeName;

            // create the OutboundTemplateMaintenance object
            otm = new OutboundTemplateMaintenance();

            // create the template header
            HashMap<String, Object> thMap = TemplateHelper.buildTemplateHeaderMap(rootNodeName, "OUTBOUND", "XSD");

            // create a temp LOOP root loop to be added to the outbound template
            buildTemplateBody(rootNodeName);

            // add temporary objects to the OutboundTemplateMaintenance object
            otm.setTemplateHeader(thMap);
            otm.setBody(bodyLoop);

            // return OutboundTemplateMaintenance object
            return otm;
        } else {
            throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_NODE_NULL"));
        }
    }

    public String getRootGuess() {
        return rootGuess;
    }

    /**
     * The root loop always gets a single-occurrence loop setting with URL encoding off. The root
     * name is used for the element name, the file type and the description.
     */
    private void buildTemplateBody(String rootNode) throws BridgeGateException {
        bodyLoop = TemplateHelper.createLoopElement(rootNode, "NONE", "OUTBOUND", "XSD");

        // setup the attributes of the loop object
        HashMap<String, String> attribMap = new HashMap<String, String>();
        attribMap.put("ELEMENT_NAME", rootNode);
        attribMap.put("LOOP", "SINGLE");
        attribMap.put("FILETYPE", rootNode);
        attribMap.put("DESCRIPTION", rootNode);
        // url encoding is off for everything
        attribMap.put("URLENCODE", "FALSE");
        bodyLoop.setAttribs(attribMap);

        // loop object does not have parent information
        bodyLoop.setParentString("NONE");

        // Loop object parses XML just like field object
        bodyLoop.isXML = true;

        // setup an place holder field for the loop if there is not already an associated field object
        Field elementField = bodyLoop.getField();
        // Adds an empty constant XML field only when the new loop has none, so a field that
        // createLoopElement already supplied is kept.
        if (elementField == null) {
            elementField = new Field();
            elementField.isXML = true;
            elementField.setFieldType("CONSTANT");
            elementField.setValue("");
            bodyLoop.setField(elementField);
        }

        // parse the schema starting at the root node
        parseRootNode(rootNode, bodyLoop);
    }

    /**
     * Looks up a global element declaration first and falls back to a named complex type. Throws
     * if neither exists.
     */
    private void parseRootNode(String rootNode, Loop rootLoop) throws BridgeGateException {
        ElementDecl rootElement = schema.getElementDecl(rootNode);
        if (rootElement != null) {
            visitNode(rootElement, rootLoop, rootLoop, true);
        } else {
            ComplexType rootType = schema.getComplexType(rootNode);
            if (rootType != null) {
                visitNode(rootType, rootLoop, rootLoop, true);
            } else {
                throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_NODE_NOT_FOUND_RETYPE_"));
            }
        }
    }

    // Descend each Node value.
    private void visitNode(Annotated inNode, Loop parentLoop, Loop rootLoop, boolean isRoot) {
        // Each visit raises the depth for the duration of the call. Handlers compare it to
        // maxParseDepth to stop descending.
        curParseDepth++;
        if (inNode instanceof ComplexType) {
            handleComplex((ComplexType) inNode, parentLoop, rootLoop);
        } else if (inNode instanceof Group) {
            if (inNode instanceof ModelGroup) {
                handleModelGroup((ModelGroup) inNode, parentLoop, rootLoop, isRoot);
            } else {
                handleGroup((Group) inNode, parentLoop, rootLoop, isRoot);
            }
        } else if (inNode instanceof ElementDecl) {
            handleElementDecl((ElementDecl) inNode, parentLoop, rootLoop, isRoot);
        }
        // The decrement never goes below zero.
        if (curParseDepth > 0) {
            curParseDepth--;
        }
    }

    /**
     * Attributes come first, then members inherited through the complex base chain, then the
     * type's own members. All of them go into parentLoop, because a complex type opens no loop
     * itself.
     */
    private void handleComplex(ComplexType complexNode, Loop parentLoop, Loop rootLoop) {
        Enumeration<AttributeDecl> attributeDecls = complexNode.getAttributeDecls();
        generateFieldsFromAttributes(parentLoop, attributeDecls);

        // Walks base types until one is null or not complex, merging each ancestor's members into
        // the same loop.
        ComplexType node = complexNode;
        boolean keepGoing = true;
        do {
            XMLType baseType = node.getBaseType();
            if (baseType != null && baseType.isComplexType()) {
                Enumeration elements = ((ComplexType) baseType).enumerate();
                // Iteration also stops when the depth reaches the limit, so members past that
                // point are dropped silently.
                while (elements.hasMoreElements() && curParseDepth < maxParseDepth) {
                    Structure struct = (Structure) elements.nextElement();
                    visitNode((Annotated) struct, parentLoop, rootLoop, false);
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

        // The type's own members are visited after the inherited ones, so they follow them in the
        // field list.
        Enumeration elements = complexNode.enumerate();
        while (elements.hasMoreElements() && curParseDepth < maxParseDepth) {
            Structure struct = (Structure) elements.nextElement();
            visitNode((Annotated) struct, parentLoop, rootLoop, false);
        }
    }

    /**
     * A non-root model group becomes a child loop, which is added to the parent's field list next
     * to ordinary fields.
     */
    private void handleModelGroup(ModelGroup modelGroup, Loop parentLoop, Loop rootLoop, boolean isRoot) {
        Loop childLoop = rootLoop;
        if (!isRoot) {
            childLoop = TemplateHelper.createLoopElement(modelGroup.getName(), parentLoop.getElementName(), "OUTBOUND", "XSD");
            parentLoop.getFieldList().add(childLoop);
        }

        Enumeration elements = modelGroup.enumerate();
        while (elements.hasMoreElements() && curParseDepth < maxParseDepth) {
            Structure struct = (Structure) elements.nextElement();
            visitNode((Annotated) struct, childLoop, rootLoop, false);
        }
    }

    /**
     * A plain group passes isRoot through, so a group directly under the root adds nothing itself
     * and its members land in the root loop.
     */
    private void handleGroup(Group groupNode, Loop parentLoop, Loop rootLoop, boolean isRoot) {

        Enumeration elements = groupNode.enumerate();
        while (elements.hasMoreElements() && curParseDepth < maxParseDepth) {
            Structure struct = (Structure) elements.nextElement();
            visitNode((Annotated) struct, parentLoop, rootLoop, isRoot);
        }
    }

    /**
     * Complex types open a child loop unless this is the root. Simple and any types become fields,
     * and null or other types are only logged.
     */
    public void handleElementDecl(ElementDecl elementNode, Loop parentLoop, Loop rootLoop, boolean isRoot) {
        XMLType nodeType = elementNode.getType();

        // if it is a ComplexType, need to set up another loop.
        if (nodeType instanceof ComplexType) {
            Loop childLoop = rootLoop;

            if (!isRoot) {
                childLoop = TemplateHelper.createLoopElement(elementNode.getName(), parentLoop.getElementName(), "OUTBOUND", "XSD");
                parentLoop.getFieldList().add(childLoop);
            }

            // The child loop is attached even at the depth limit, but it stays empty because its
            // type is not descended.
            if (curParseDepth < maxParseDepth) {
                visitNode(nodeType, childLoop, rootLoop, false);
            }
        } else if (nodeType instanceof SimpleType || nodeType instanceof AnyType) {
            // The field is tied to the parent loop's element name, as attribute fields are.
            Field f = TemplateHelper.createFieldElement(elementNode.getName(), parentLoop.getElementName(), "OUTBOUND", "XSD");
            // set the field type
            f.setFieldType(getFieldTypeFromNodeType(elementNode.getType()));
            // register field in parent object
            parentLoop.getFieldList().add(f);
        } else {
            if (nodeType == null) {
                Log.debug(XSDToOutboundTemplate.class, "nodeType is null");
            } else {
                Log.debug(XSDToOutboundTemplate.class, "nodeType is some other type");
            }
        }
    }

    /**
     * Adds one field per attribute to loop. A null or empty enumeration adds nothing.
     */
    private void generateFieldsFromAttributes(Loop loop, Enumeration<AttributeDecl> xsdAttribs) {
        // get all attributes at this level of tree and create FIELD objects for each	
        if (xsdAttribs != null && xsdAttribs.hasMoreElements()) {

            // create a field for each attribute
            while (xsdAttribs.hasMoreElements()) {
                AttributeDecl attrib = xsdAttribs.nextElement();
                // add field attribute to loop object
                Field f = TemplateHelper.createFieldAttribute(attrib.getName(), loop.getElementName(), "OUTBOUND", "XSD");
                f.setFieldType(getFieldTypeFromNodeType(attrib.getSimpleType()));
                // register field in parent object
                loop.getFieldList().add(f);
            }
        }
    }

    /**
     * Decimal types map to "INTEGER" and real types to "FLOAT". Binary, date-time, other types and
     * null all give "ALPHA".
     */
    protected String getFieldTypeFromNodeType(XMLType nodeType) {
        String fieldType = "ALPHA"; // default to Alphanumeric

        if (nodeType != null) {
            if (nodeType instanceof DecimalType) {
                fieldType = "INTEGER";
            } else if (nodeType instanceof RealType) {
                fieldType = "FLOAT";
            } else if (nodeType instanceof BinaryType) {
                fieldType = "ALPHA";
            } else if (nodeType instanceof DateTimeType) {
                fieldType = "ALPHA";
            }
        }
        return fieldType;
    }

    /**
     * Lists global element names, with duplicates and nulls dropped. Named complex types are used
     * only when no element names exist. The result is sorted case-insensitively.
     */
    public Collection<String> getPossibleRootNames() {
        ArrayList<String> possibleRoots = new ArrayList<String>();
        // step 1 go through Element Declerations looking for a name.  
        Collection<ElementDecl> elements = schema.getElementDecls();
        for (ElementDecl e : elements) {
            if (e.getName() != null && !possibleRoots.contains(e.getName())) {
                possibleRoots.add(e.getName());
            }
        }
        // step 2 if no elements were found go through the Complex Types
        if (possibleRoots.size() == 0) {
            Collection<ComplexType> complexTyeps = schema.getComplexTypes();
            for (ComplexType ct : complexTyeps) {
                if (ct.getName() != null && !possibleRoots.contains(ct.getName())) {
                    possibleRoots.add(ct.getName());
                }
            }
        }
        Collections.sort(possibleRoots, String.CASE_INSENSITIVE_ORDER);

        return possibleRoots;
    }
}
