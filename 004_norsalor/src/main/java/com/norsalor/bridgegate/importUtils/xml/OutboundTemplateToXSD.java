/*
 * Builds an XSD schema from an outbound template in reference style: every Loop and Field becomes
 * an element declared directly under the schema, and its parent's sequence points to it with a
 * ref. The constructor copies FILETYPE and ACCOUNT_NAME from the template header.
 * readTemplateAndCreateSchema starts the recursive createElements walk at the template body, and
 * emptySchema writes a fallback root named after the operation. createComplexTypeAndSequence must
 * run before createAttributes and createRefChildElements, which find the complexType and sequence
 * again through getChild.
 */
package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.ConditionalFields;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

public class OutboundTemplateToXSD extends ToXSD {
	
	OutboundTemplateMaintenance otm;
	
	public OutboundTemplateToXSD(OutboundTemplateMaintenance otm, String operationName) {
		this.otm = otm;
		
		// Header values replace the inherited fields only when the key is present; a non-String
		// value throws ClassCastException.
		if(otm.getTemplateHeader().containsKey("FILETYPE"))
			fileType = (String) otm.getTemplateHeader().get("FILETYPE");
		
		if(otm.getTemplateHeader().containsKey("ACCOUNT_NAME"))
			accountName = (String) otm.getTemplateHeader().get("ACCOUNT_NAME");
		
		this.operationName = operationName;
	}
	
	@Override
	protected void emptySchema(OMFactory fac, OMNamespace xs, OMElement schema) {
		// Example: operation "getOrders" gives root "getOrders_out", wrapping one nillable element
		// "out" in a sequence.
		rootElement = operationName + "_out";
		OMElement rqstElemDef = fac.createOMElement("element", xs, schema );
		rqstElemDef.addAttribute("name", operationName + "_out", null);
		OMElement rqstComplexType = fac.createOMElement("complexType", xs, rqstElemDef );
		OMElement rqstSequence = fac.createOMElement("sequence", xs, rqstComplexType );
		OMElement out = fac.createOMElement("element", xs, rqstSequence);
		createNewAttributeIfDoesNotExist(out, "name", "out", null);
		createNewAttributeIfDoesNotExist(out, "nillable", "true", null);
		createNewAttributeIfDoesNotExist(out, "type", getFieldType(null), null);						
	}
	
	@Override
	protected void readTemplateAndCreateSchema(OMFactory fac, OMNamespace xs, OMElement schema) {
		Loop loop = otm.getBody();
		// A null parent marks the body as the top-level node, which enables the XML_BODY_NAME
		// fallback in createElements.
		createElements(fac, xs, schema, loop, null);		
	}
	
	protected void createElements(OMFactory fac, OMNamespace xs, OMElement schema, Object obj, Object parentObj) {
		String nodeName = "";
		
		if(obj == null)
			return;
		
		nodeName = getElementName(obj);
		
		// Only the top-level node may lack a name. It takes XML_BODY_NAME from the header, and
		// that name becomes the root element only when it is non-empty and no root was set yet.
		if(parentObj == null && nodeName == null) {
			nodeName = (String) otm.getTemplateHeader().get("XML_BODY_NAME");
			if(nodeName != null && !nodeName.equals("") && (getRootElement().equals("")))
				setRootElement(nodeName);
		}
		
		// parentObj is the parent's element declaration, not its template object; the first call
		// passes null.
		OMElement elemDef = (OMElement) parentObj;

		if(isValidNode(obj)) {
			
			// A ConditionalFields node keeps its parent's declaration as elemDef, so its fields
			// are added there; with no parent it is dropped.
			if(createNodeInSchema(obj)) {
				elemDef = createNewElementIfDoesnotExist(fac, xs, schema, new String[] { "element", getElementName(schema), nodeName }, "element");
				createNewAttributeIfDoesNotExist(elemDef, "name", nodeName, null);
			}
			else if(elemDef == null) {
				return;
			}
			
			List fieldList = getFieldList(obj);
			List attributeList = getAttributeList(obj);
			boolean hasFieldList = fieldList.size() > 0;
			boolean hasAttributeList = attributeList.size() > 0;
			
			if((!hasFieldList) && (!hasAttributeList)) {
				// An empty ConditionalFields node has no element of its own, so it adds nothing to the parent.
				if(createNodeInSchema(obj)) {
					createNewAttributeIfDoesNotExist(elemDef, "nillable", "true", null);
					createNewAttributeIfDoesNotExist(elemDef, "type", getFieldType(obj), null);
				}
			} else {
				// Ensures the complexType and sequence exist: createAttributes skips attributes
				// without the complexType, and createRefChildElements needs both.
				createComplexTypeAndSequence(fac, xs, obj, elemDef);
				
				createAttributes(fac, xs, obj, elemDef);
				
				for(Object item : fieldList) {
					if(item != null) {
						// The ref goes into this element's sequence, then the recursive call
						// declares the child itself under the schema with this element as its
						// parent.
						createRefChildElements(fac, xs, item, elemDef);
						if(hasFieldList) {
							createElements(fac, xs, schema, item, elemDef);
						}
					}
				}
			}
		}
	}
	
	protected OMElement createComplexTypeAndSequence(OMFactory fac, OMNamespace xs, Object item, OMElement elemDef) {
		OMElement rqstComplexType = createNewElementIfDoesnotExist(fac, xs, elemDef, new String[] { "element", getElementName(elemDef), "complexType" }, "complexType");
		OMElement rqstSequence = createNewElementIfDoesnotExist(fac, xs, rqstComplexType, new String[] { "element", getElementName(elemDef), getElementName(rqstComplexType), "sequence" }, "sequence");
		return rqstSequence;
	}
	
	protected void createRefChildElements(OMFactory fac, OMNamespace xs, Object item, OMElement elemDef) {
		// Assumes createComplexTypeAndSequence already ran on elemDef; a missing complexType makes
		// the second getChild fail on null.
		OMElement rqstComplexType = getChild(elemDef, "complexType");
		OMElement rqstSequence = getChild(rqstComplexType, "sequence");
		String nodeName = getElementName(item);
		// Unnamed items such as ConditionalFields, for which getElementName returns an empty
		// string, get no ref; their own fields are referenced from this element when the recursion
		// reaches them.
		if(nodeName != null && !nodeName.equals("")) {
			OMElement argElem = createNewElementIfDoesnotExist(fac, xs, rqstSequence, new String[] { "element", getElementName(elemDef), getElementName(rqstComplexType), getElementName(rqstSequence), nodeName }, "element");
			createNewAttributeIfDoesNotExist(argElem, "ref", nodeName, null);
		}
	}
	
	/**
	 * Returns the first direct child whose local name matches, ignoring namespace, or null when
	 * none does.
	 */
	protected OMElement getChild(OMElement element, String childElementName) {
		OMElement ret = null;
		Iterator children = element.getChildren();
		
		while(children.hasNext()) {
			OMElement nextChild = (OMElement) children.next();
			if(nextChild.getLocalName().equals(childElementName)) {
				ret = nextChild;
				break;
			}
		}
		
		return ret;
	}
	
	protected void createAttributes(OMFactory fac, OMNamespace xs, Object obj, OMElement elemDef) {
		List attributeList = getAttributeList(obj);
		
		OMElement rqstComplexType = getChild(elemDef, "complexType");
		
		if(rqstComplexType == null) {
			return;
		}
		
		for(Object attribute : attributeList) {
			String attributeName = getAttributeName(attribute);
			OMElement argElem = createNewElementIfDoesnotExist(fac, xs, rqstComplexType, new String[] {"element", getElementName(elemDef), getElementName(rqstComplexType), "attribute", attributeName }, "attribute");
			createNewAttributeIfDoesNotExist(argElem, "name", attributeName, null);
			createNewAttributeIfDoesNotExist(argElem, "type", getFieldTypeFromObject(attribute), null);
		}
	}

	
	/**
	 * A ConditionalFields node yields its if fields followed by its else fields in a new list, so
	 * both branches are declared; other non-Loop objects yield an empty list.
	 */
	protected List getFieldList(Object obj) {
		if(obj instanceof Loop)
			return ((Loop)obj).getFieldList();
		else if(obj instanceof ConditionalFields) {
			List conditionalFieldsList = new ArrayList();
			conditionalFieldsList.addAll(((ConditionalFields)obj).getFieldList());
			conditionalFieldsList.addAll(((ConditionalFields)obj).getElseFieldList());
			return conditionalFieldsList;
		} else 
			return new ArrayList();
	}
	
	protected List getAttributeList(Object obj) {
		if(obj instanceof Loop)
			return ((Loop)obj).getXMLAttributeList();
		else if(obj instanceof Field)
			return ((Field)obj).getAttributeList();
		else
			return new ArrayList();
	}	
	
	protected String getAttributeName(Object obj) {
		if(obj instanceof Field)
			return ((Field) obj).getAttribName();
		else 
			return "";
	}
	
	protected String getElementName(Object obj) {
		if(obj instanceof Loop)
			return ((Loop)obj).getElementName();
		else if(obj instanceof Field)
			return ((Field) obj).getElementName();
		else
			return "";
	}
	
	/**
	 * A Loop's type is its file type if set, otherwise its wrapped field's type. A Loop with
	 * neither falls through and gets an empty string, as does any other non-Field.
	 */
	protected String getFieldTypeFromObject(Object obj) {
		if(obj instanceof Loop) {
			if(((Loop)obj).getFileType() != null) {
				return ((Loop)obj).getFileType();
			}
			else
			if(((Loop)obj).getField()!= null)
				return getFieldType(((Loop)obj).getField());
		}

		if(obj instanceof Field)
			return getFieldType((Field)obj);
		else
			return "";
	}
	
	/**
	 * ConditionalFields pass this check but fail createNodeInSchema, which lets them contribute
	 * fields without an element of their own.
	 */
	protected boolean isValidNode(Object obj) {
		if(obj instanceof Loop || obj instanceof Field || obj instanceof ConditionalFields)
			return true;
		else
			return false;
	}
	
	protected boolean createNodeInSchema(Object obj) {
		if(obj instanceof Loop || obj instanceof Field)
			return true;
		else
			return false;
	}
}
