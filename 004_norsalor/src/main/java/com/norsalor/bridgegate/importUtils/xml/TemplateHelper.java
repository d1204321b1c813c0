/*
 * Static factories for template objects built from XML names: a header map plus Record, Loop and
 * Field nodes. templateType and fileType are compared case-insensitively against the constants
 * below to pick extra settings for inbound templates or outbound XSD templates. Every factory logs
 * what it built at debug level. templateType must be non-null, and so must fileType for outbound
 * templates, since equalsIgnoreCase is called on them.
 */
package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Record;

import java.util.HashMap;

import org.apache.log4j.Logger;

public final class TemplateHelper {
	
	private static Logger log =  Logger.getLogger(TemplateHelper.class);

	/**
	 * Private, so the class is used only through its static members.
	 */
	private TemplateHelper(){
	}
	
	public static final String TEMPLATE_INBOUND = "INBOUND";
	public static final String TEMPLATE_OUTBOUND = "OUTBOUND";
	public static final String FILE_XML = "XML";
	public static final String FILE_XSD = "XSD";
	public static final String FILE_DTD = "DTD";
	
	/**
	 * buildTemplateHeaderMap
	 * @param rootNodeName
	 * @param templateType
	 * @param fileType
	 * @return map with template header
	 */
	public static final HashMap<String, Object> buildTemplateHeaderMap(
			String rootNodeName, String templateType, String fileType) {
		
		HashMap<String, Object> map = new HashMap<String, Object>();
			
		// FILETYPE is always "XML" whatever fileType is. Outbound headers also get XML_BODY_NAME,
		// which OutboundTemplateToXSD uses to name an unnamed body, plus REVISION_ID "0" and
		// TRIMDATA "FALSE".
		map.put("ROOT_ELEMENT", rootNodeName);
		map.put("FILETYPE", FILE_XML);
		if(templateType.equalsIgnoreCase(TEMPLATE_OUTBOUND)) {
			map.put("XML_BODY_NAME", rootNodeName);
			map.put("REVISION_ID", "0");
			map.put("TRIMDATA", "FALSE");
		}
		
		return map;
	}
	
	
	/**
	 * createRecordElement
	 * @param name
	 * @return record
	 */
	public static final Record createRecordElement(String name,String parentName,
			String templateType, String fileType) {
		
		// Record type and name are both the given name, and the length is 0.
		Record record =  new Record();
		record.setLength(0);
		record.setParent(parentName);
		record.setRecordType(name);
		record.setName(name);
		record.isXML = true;
		
		log.debug("created record: " + record.getName() +
				", parent: " + record.getParent() +
				", template type: " + templateType +
				", file type: " + fileType);
		
		return record;
	}

	/**
	 * createLoopElement
	 * @param name
	 * @param fileType
	 * @return loop
	 */
	public static final Loop createLoopElement(String name, String parentName,
			String templateType, String fileType) {
		
		Loop loop = new Loop();
		// The loop wraps a field built by createFieldElement whose element name is then cleared,
		// so only the loop carries the name and the field is an empty constant.
		Field field = createFieldElement(name, parentName, templateType, fileType);
		
		loop.setField(field);
		
		field.setElementName(null);
		loop.setElementName(name);
		field.setFieldType("CONSTANT");
		field.setValue("");
		
		// Only outbound XSD loops get SINGLE, a description, a parent and the file type, which
		// OutboundTemplateToXSD.getFieldTypeFromObject returns as the loop's schema type.
		if(templateType.equalsIgnoreCase(TEMPLATE_OUTBOUND)) {
			if(fileType.equalsIgnoreCase(FILE_XSD)) {
				loop.setIsSingle("SINGLE"); 
				loop.setDescription(name);
				loop.setFileType(fileType);
				loop.setParentString(parentName);
				field.isXML = true;
			}
		}
		
		log.debug("created loop: " + loop.getElementName() +
			", parent: " + parentName +
			", template type: " + templateType + 
			", file type: " + fileType);
		
		return loop;
	}
	
	/**
	 * 
	 * createFieldAttribute
	 * @param name
	 * @param parentName
	 * @return attribute
	 */
	public static final Field createFieldAttribute(String name, String parentName,
			String templateType, String fileType) {
		
		// Attribute fields get an attribute name but no element name, so code that declares
		// elements skips them; inbound ones map to the name under the parent record type.
		Field field = new Field();
		field.setAttribName(name);
		field.setDescr(name);
		field.setFieldType("ALPHA");
		field.setIsAttribute(true);

		if(templateType.equalsIgnoreCase(TEMPLATE_INBOUND)) {
			field.setMapName(name);
			field.setRecordType(parentName);
		}
		
		// For outbound templates only XSD files set the map name and flags; parentName is not used
		// on this path.
		if(templateType.equalsIgnoreCase(TEMPLATE_OUTBOUND)) {
			if(fileType.equalsIgnoreCase(FILE_XSD)) {
				field.setMapName(name);
				field.isXML = true;
				field.setMappedFromAttribute(true);
			}
		}
		
		log.debug("created field attribute: " + field.getAttribName() +
				", parent: " + field.getParent() +
				", template type: " + templateType +
				", file type: " + fileType);
		
		return field;
		
	}
	
	/**
	 * createFieldElement
	 * @param name
	 * @param parentName
	 * @param templateType
	 * @param fileType
	 * @return element
	 */
	public static final Field createFieldElement(String name,String parentName,
			String templateType, String fileType) {
		// Element fields have the ALPHA type. Outbound ones are right-padded with spaces, and only
		// XSD ones record isXML and their parent.
		Field field = new Field();
		field.setElementName(name);
		field.setDescr(name);
		field.setFieldType("ALPHA");
		field.setIsAttribute(false);
		
		if(templateType.equalsIgnoreCase(TEMPLATE_INBOUND)) {
			field.setMapName(name);
			field.setRecordType(parentName);
		}
		
		if(templateType.equalsIgnoreCase(TEMPLATE_OUTBOUND)) {
			field.setFillChar(" ");
			field.setPaddir("RIGHT");
			if(fileType.equalsIgnoreCase(FILE_XSD)) {
				field.isXML = true;
				field.setParent(parentName);
			}
		}
		
		log.debug("created field element: " + field.getElementName() +
				", parent: " + field.getParent() +
				", template type: " + templateType +
				", file type: " + fileType);		
		
		return field;
	}
	
}
