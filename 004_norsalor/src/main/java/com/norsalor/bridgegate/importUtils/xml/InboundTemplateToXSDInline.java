/*
 * Turns an inbound template's Record tree into nested XSD declarations. createElements declares an
 * element for a record. A record with neither fields nor child records becomes a nillable simple
 * element. Otherwise it gets a complexType and a sequence: named fields become nillable elements
 * in the sequence, field attributes become attribute declarations on the complexType, and each
 * child record is declared by recursing with the sequence as its parent. Every node is requested
 * through a string path made by appending to the parent's path, so the nesting shows in each path
 * passed to createNewElementIfDoesnotExist.
 */
package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.commons.lang.ArrayUtils;

public class InboundTemplateToXSDInline extends InboundTemplateToXSD {
	
	InboundTemplateMaintenance itm;
	
	public InboundTemplateToXSDInline(InboundTemplateMaintenance itm, String operationName) {
		super(itm, operationName);
	}
	
	protected void createChildElement(OMFactory fac, OMNamespace xs, OMElement schema, Record record, String parents[]) {
		String elemArray[];
		
		for(TemplateItem templateItem : record.getFieldList()) {
			if(templateItem != null) {
				// Every non-null item in the field list is cast to Field, so any other
				// TemplateItem type here throws ClassCastException.
				Field field = (Field)templateItem;
				// Fields whose element name is null or empty get no element; attribute-only fields
				// are handled by createAttributes instead.
				if(field.getElementName() != null && !field.getElementName().equals("")) {										
					elemArray =  (String[])ArrayUtils.addAll(parents, 
						new String[] {
								"element",
								getElementName(schema),
								field.getElementName()
						});
			
					OMElement templateItemDef = createNewElementIfDoesnotExist(fac, xs, schema, elemArray, "element");
					createNewAttributeIfDoesNotExist(templateItemDef, "name", field.getElementName(), null);
					createNewAttributeIfDoesNotExist(templateItemDef, "nillable", "true", null);
					createNewAttributeIfDoesNotExist(templateItemDef, "type", getFieldType(field), null);		
				}
			}
		}
	}

	/**
	 * The path is built before the null check, so it may hold a null name, but it is only used
	 * when the field has an attribute name; fields without one add nothing.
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

	@Override
	protected void createElements(OMFactory fac, OMNamespace xs, OMElement schema, Record record, String[] parents) {
		String elemArray[] =  (String[])ArrayUtils.addAll(parents, 
				new String[] {
						"element",
						getElementName(schema),
						record.getName()
		});
		
		OMElement elemDef = createNewElementIfDoesnotExist(fac, xs, schema, elemArray, "element");
		createNewAttributeIfDoesNotExist(elemDef, "name", record.getName(), null);

		// Both lists must be non-null, since size() is called on them directly.
		boolean hasRecordList = record.getRecordList().size() > 0;
		boolean hasFieldList = record.getFieldList().size() > 0;
		
		if((!hasRecordList) && (!hasFieldList)) {
			createNewAttributeIfDoesNotExist(elemDef, "nillable", "true", null);
			createNewAttributeIfDoesNotExist(elemDef, "type", getFieldType(record), null);
		} else {
			OMElement rqstComplexType = createNewElementIfDoesnotExist(fac, xs, elemDef, (String[])ArrayUtils.addAll(elemArray, new String[] {"complexType"}), "complexType");
			OMElement rqstSequence = createNewElementIfDoesnotExist(fac, xs, rqstComplexType, (String[])ArrayUtils.addAll(elemArray,
					new String[] {
							getElementName(rqstComplexType),
							"sequence"
					}), "sequence");
			
			//add fields within a record or loop to the XSD first
			if(hasFieldList) {
				// Passing elemArray as parents makes each field's path extend this record's path,
				// and fields are requested before child records.
				createChildElement(fac, xs, rqstSequence, record, elemArray);
			}
			
			//add attributes to an inbound field if they exist
			for(TemplateItem templateItem : record.getFieldList()) {
				if(templateItem != null && templateItem instanceof Field) {
					createAttributes(record, fac, xs, rqstComplexType, rqstSequence, elemDef, (Field)templateItem, elemArray);
				}
			}
			
			//recurse through all child level records and add to the XSD
			if(hasRecordList) {
				for(Object recordChild : record.getRecordList()) {
					if(recordChild != null) {
						// Recursing with the sequence as parent and elemArray as the path places
						// each child record's element inside this record's sequence; non-null
						// items must be Records.
						createElements(fac, xs, rqstSequence, (Record)recordChild, elemArray);
					}
				}
			}
		}
	}	
}
