/*
 * Nests outbound template declarations inline: each Loop or Field element is created inside its
 * parent's sequence instead of at schema level with a ref. Lookups use a path array seeded with
 * "##TOP##" and extended by one node name per level; the complexType, sequence and attribute paths
 * hang off the element's path. ConditionalFields add no path segment and no element, so their
 * fields land in the enclosing element's sequence.
 */
package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;

import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.commons.lang.ArrayUtils;

public class OutboundTemplateToXSDInline extends OutboundTemplateToXSD {
	
	public OutboundTemplateToXSDInline(OutboundTemplateMaintenance otm, String operationName) {
		super(otm, operationName);
	}
	
	@Override
	protected void readTemplateAndCreateSchema(OMFactory fac, OMNamespace xs, OMElement schema) {
		Loop loop = otm.getBody();
		String elemArray[] =  {"##TOP##"};
		createElements(fac, xs, schema, loop, null, elemArray);		
	}
	
	/**
	 * Each attribute's path is the given complexType path plus "attribute" and its name, e.g.
	 * ["##TOP##", "ORDER", "complexType", "attribute", "id"].
	 */
	protected void createAttributes(OMFactory fac, OMNamespace xs, Object obj, OMElement elemDef, String[] elements) {
		List attributeList = getAttributeList(obj);
		
		OMElement rqstComplexType = getChild(elemDef, "complexType");
		
		if(rqstComplexType == null) {
			return;
		}
		
		for(Object attribute : attributeList) {
			String attributeName = getAttributeName(attribute);
			String attrArray[] =  (String[])ArrayUtils.addAll(elements, 
					new String[] {
							"attribute",
							attributeName
					});

			OMElement argElem = createNewElementIfDoesnotExist(fac, xs, rqstComplexType, attrArray, "attribute");
			createNewAttributeIfDoesNotExist(argElem, "name", attributeName, null);
			createNewAttributeIfDoesNotExist(argElem, "type", getFieldTypeFromObject(attribute), null);
		}
	}
	
	/**
	 * Record-based attribute declaration; the path is built before the null check and used only
	 * when the field has an attribute name.
	 */
	protected void createAttributes(Record record, OMFactory fac, OMNamespace xs, OMElement rqstComplexType, OMElement rqstSequence, OMElement elemDef, Field field, String[] parents) {	
		String elemArray[] =  (String[])ArrayUtils.addAll(parents, 
				new String[] {
						"element",
						getElementName(elemDef),
						getElementName(rqstComplexType),
						"attribute",
						field.getAttribName()
				});
		
		if(field.getAttribName() != null) {
			OMElement argElem = createNewElementIfDoesnotExist(fac, xs, rqstComplexType, elemArray, "attribute");
			createNewAttributeIfDoesNotExist(argElem, "name", field.getAttribName(), null);
			createNewAttributeIfDoesNotExist(argElem, "type", getFieldType(field), null);
		}
	}
	
	protected void createElements(OMFactory fac, OMNamespace xs, OMElement schema, Object obj, Object parentObj, String elements[]) {
		String nodeName = "";
		
		if(obj == null)
			return;
		
		nodeName = getElementName(obj);
		
		if(parentObj == null && nodeName == null) {
			nodeName = (String) otm.getTemplateHeader().get("XML_BODY_NAME");
			if(nodeName != null && !nodeName.equals("") && (getRootElement().equals("")))
				setRootElement(nodeName);
		}
		
		// A missing name becomes an empty string, so neither the path segment nor the name
		// attribute is null.
		if(nodeName == null) {
			nodeName = "";
		}
		
		// For a ConditionalFields node these stay the parent's path and declaration, so its
		// complexType and sequence requests carry the same paths as the parent's.
		String elemArray[] =  elements;
		OMElement elemDef = (OMElement) parentObj;

		if(isValidNode(obj)) {
			
			if(createNodeInSchema(obj)) {
				// Example: a Field ORDER_ID under a loop whose path is ["##TOP##", "ORDERS"] gets
				// ["##TOP##", "ORDERS", "ORDER_ID"].
				elemArray =  (String[])ArrayUtils.addAll(elements, new String[] { nodeName });
				// On recursive calls schema is the parent's sequence, which is what nests the
				// element inline.
				elemDef = createNewElementIfDoesnotExist(fac, xs, schema, elemArray, "element");				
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
				String cmpArray[] =  (String[])ArrayUtils.addAll(elemArray, 
						new String[] {
								"complexType"
						});
				OMElement rqstComplexType = createNewElementIfDoesnotExist(fac, xs, elemDef, cmpArray, "complexType");
				
				// The sequence path is the element path plus getElementName of the complexType and
				// "sequence".
				String seqArray[] =  (String[])ArrayUtils.addAll(elemArray, 
						new String[] {
								getElementName(rqstComplexType),
								"sequence"
						});
				
				OMElement rqstSequenceType = createNewElementIfDoesnotExist(fac, xs, rqstComplexType, seqArray, "sequence");
				
				createAttributes(fac, xs, obj, elemDef, cmpArray);
				
				for(Object item : fieldList) {
					if(item != null) {						
						if(hasFieldList) {
							// Children are created under this sequence, with this element as
							// parent and its path as base; a ConditionalFields child passes all
							// three straight through to its own fields.
							createElements(fac, xs, rqstSequenceType, item, elemDef, elemArray);
						}
					}
				}
			}
		}
	}
}
