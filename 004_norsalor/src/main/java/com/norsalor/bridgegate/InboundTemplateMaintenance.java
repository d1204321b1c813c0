/*
 * Holds one inbound template in memory and turns it into JSON text for display or into an XML
 * document that can be written to disk. The in-memory template has a header map, a tree of records
 * under body, a field-type map and a list of mapping conditions. parseTemplate fills this state
 * through InputTemplateXMLParser, then initFromITXMLParser copies header entries into the
 * delimiter and type fields, and each setter updates both a field and its header key.
 * getTemplateJSON and saveTemplate walk the same tree and apply similar value rules: some values
 * are URL-encoded, PASSWORD is encrypted, and MAP_ERROR_STRING is renamed.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.util.TemplateRevisionUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Inherits the JSON text helpers addComma, jsonName and HashMapToJSON from JSONUtils; an instance
 * holds one template at a time, and parseTemplate replaces all of it.
 */
public class InboundTemplateMaintenance extends JSONUtils implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Map with the keys BODY, TEMPLATEHEADER, FILEHEADERMAP and FILEFOOTERMAP, rebuilt by
	 * initFromITXMLParser.
	 */
	HashMap template;
  	/**
  	 * Top-level mapping conditions; outside server mode both serializers reset this to an empty
  	 * list, and saveRecord then refills it from each record's mappings.
  	 */
  	ArrayList conditions;
	/**
	 * These strings cache header entries: initFromITXMLParser reads them from templateHeader and
	 * each setter writes both the field and the matching header key, so they stay in step only
	 * when changed through the setters.
	 */
	String lineDelimiter, trailerLineId, fileType, fileTypeVersion, messageType;
  	String triggerEvent, delimiter, groupDelimiter, subGroupDelimiter, repetitionDelimiter;
  	String escapeChar, valBeginDelimiter, valEndDelimiter;
  	public String conditionalTemplateFileName;
	/**
	 * Filled by readTemplate and stored in template; neither getTemplateJSON nor saveTemplate
	 * writes them out.
	 */
	HashMap fileHeaderMap, fileFooterMap;
  	
  	Record body = new Record(); // Temp
  	/**
  	 * Only String values in this map are serialized; non-string entries such as CONDITIONLIST,
  	 * FIELDTYPE and STRUCTUREMAP are read into fields by initFromITXMLParser, and the header
  	 * setters need this map to be non-null.
  	 */
  	Map<String, Object> templateHeader;
  	public HashMap structureMap, fieldTypeMap;
  	public XMLParserUtil xmlParserUtil;
	/**
	 * Key handed to cryptPlug.encrypt for every PASSWORD value, both in header maps and in
	 * attribute maps.
	 */
	private static final String CRYPTKEY="CRYPT_KEY_PLACEHOLDER";
	/**
	 * Created once per instance, using the algorithm the controller reports at construction time.
	 */
	private Crypt cryptPlug= new Crypt(BridgeGateController.getEncryptionAlgorithm());    

    
	/**
	 * Copies each map entry onto the element as an attribute and returns the same element. A null
	 * map adds nothing, and entries whose value is null or empty are skipped, so the element has
	 * no attribute for them rather than an empty one.
	 */
	public Element addAttributes(Element element, HashMap attributes)
	{
		if (attributes == null) attributes = new HashMap();
		Set ks = attributes.keySet();
  		Iterator i = ks.iterator();
		while(i.hasNext())
		{
			String key = (String)i.next();
			String value = (String)attributes.get(key);
			if (value != null && value.length() > 0) 
			{
				// Values under these keys, and under any key that starts with COMMENT, are
				// URL-encoded as UTF-8. For example, a DELIMITER of | is stored as %7C and a space
				// becomes +, so the stored text differs from the value in memory.
				if (key.equals("DELIMITER")
						|| key.equals("VALUE")
						|| key.equals("COMPARE")
						|| key.equals("FIELD_NAMES")
						|| key.equals("PATTERN")
						|| key.equals("SUBSTRING")
						|| key.equals("GROUP_SEPARATOR")
						|| key.equals("BY_PASS_VALIDATION_ALLOW_VALUES")
						|| key.equals("SHOULD_ALLOW_BY_PASS")
						|| key.startsWith("COMMENT")
						|| key.equals("RANGE_VALUES"))
				{
					// If encoding fails, the exception is logged at debug level and the raw value
					// is still written as the attribute.
					try
					{
						value =  URLEncoder.encode(value != null ? value : "", "UTF-8");
					}
					catch(Exception e)
					{
						Log.debug(getClass(), "Exception encoding " + key + ": " + value);
						e.printStackTrace();
					}
				}	
				else if (key.equals("PASSWORD")){
					if (value != null && value.length() > 0) {
						value = cryptPlug.encrypt(value, CRYPTKEY);
					}
				}
				else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
					value = "ERROR_STRING";
				}
				element.setAttribute(key, value);
			}
		}
		return element;
	}
  	
  	/**
  	 * The getters return the fields themselves, so a caller that changes a returned map or list
  	 * changes this template.
  	 */
  	public ArrayList getConditions(){return conditions; } 	
  	public String getDelimiter(){return delimiter;}
  	public String getGroupDelimiter(){return groupDelimiter;}
  	public String getSubGroupDelimiter(){return subGroupDelimiter;}
  	public String getRepetitionDelimiter(){return repetitionDelimiter;}
  	public String getEscapeChar(){return escapeChar;}
  	public HashMap getFieldTypeMap(){return fieldTypeMap;}
  	/**
  	 * This name is relative to the account root; saveTemplate joins it to getAccountRootDir with a
  	 * slash to get the file path.
  	 */
  	public String getFileName(){return conditionalTemplateFileName;} 
  	public void setFileName(String s){conditionalTemplateFileName=s;} 
  	public String getFileType(){return fileType;}
  	public String getFileTypeVersion(){return fileTypeVersion;}
  	public String getLineDelimiter(){return lineDelimiter; } 	
	public HashMap getStructureMap(){return structureMap;}
  	public Record getTempBody(){return body;}
  	public HashMap getTemplate(){return template;}
  	public Map<String, Object> getTemplateHeader(){return templateHeader;}
  	public String getTrailerLineId(){return trailerLineId;}
  	public String getValBeginDelimiter(){return valBeginDelimiter;}
  	public String getValEndDelimiter(){return valEndDelimiter;}

	/**
	 * Resets all template state and seeds the header with names taken from the path before the
	 * parser receives the map. For example, acct/grp/in.xml gives ACCOUNT_NAME acct and WF_GROUP
	 * grp. It always returns true.
	 */
	public boolean parseTemplate(String templateFile)
	{
		conditionalTemplateFileName = templateFile;
		// A fresh body and fresh header and footer maps stop entries from a previously parsed
		// template from surviving; initFromITXMLParser later takes the body from the parser.
		body = new Record();
		templateHeader = new HashMap();
		templateHeader.put("ACCOUNT_NAME", retrieveAccountNameFromPath(templateFile));
		templateHeader.put("WF_GROUP", retrieveWfGroupNameFromPath(templateFile));
		templateHeader.put("TEMPLATE", FileUtil.getFileNameFromPath(templateFile));
		fileHeaderMap = new HashMap();	
		fileFooterMap = new HashMap();
		InputTemplateXMLParser xmlparser = new InputTemplateXMLParser();
		xmlparser.readTemplate(body, templateHeader, templateFile, fileHeaderMap,  fileFooterMap, false);
		initFromITXMLParser(xmlparser);
		return true;
	}

	/**
	 * Replaces the whole held template with the parsed file, then serializes it.
	 */
	public String getTemplateJSON(String templateFile)
	{
		parseTemplate(templateFile);
		return getTemplateJSON();
	}	
	
	/**
	 * Rebuilds template from the parser's body and the maps this object handed to readTemplate,
	 * then caches header values by casting them. Missing keys leave the matching fields null, and
	 * a value of the wrong type throws ClassCastException.
	 */
	public void initFromITXMLParser(InputTemplateXMLParser xmlparser)
	{
		body = xmlparser.getBody();
		template = new HashMap();
		template.put("BODY",body);
		template.put("TEMPLATEHEADER", templateHeader);
		template.put("FILEHEADERMAP", fileHeaderMap);
		template.put("FILEFOOTERMAP", fileFooterMap);
		// Reading the header back from template means a null header becomes a new empty map here,
		// while template still holds null under TEMPLATEHEADER.
		templateHeader = (HashMap)template.get("TEMPLATEHEADER");
		if (templateHeader == null) templateHeader = new HashMap();
		conditions = (ArrayList)templateHeader.get("CONDITIONLIST");
		lineDelimiter = (String)templateHeader.get("LINEDELIMITER");
		trailerLineId = (String)templateHeader.get("TRAILERLINEID");
		fileType = (String)templateHeader.get("FILETYPE");
		messageType = (String)templateHeader.get("MESSAGE_TYPE");
		triggerEvent = (String)templateHeader.get("TRIGGER_EVENT");
		fileTypeVersion = (String)templateHeader.get("FILETYPE_VERSION");
		fieldTypeMap = (HashMap)templateHeader.get("FIELDTYPE"); 
		delimiter = (String)templateHeader.get("DELIMITER");
		groupDelimiter = (String)templateHeader.get("GROUP_SEPARATOR");
		subGroupDelimiter = (String)templateHeader.get("SUBCOMPONENT_DELIMITER");
		repetitionDelimiter = (String)templateHeader.get("REPETITION_DELIMITER");
		escapeChar = (String)templateHeader.get("ESCAPE_CHARACTER");
		valBeginDelimiter = (String)templateHeader.get("VAL_BEGIN_DELIMITER");
		valEndDelimiter = (String)templateHeader.get("VAL_END_DELIMITER"); 
		structureMap = (HashMap)templateHeader.get("STRUCTUREMAP");					
	}
	
	/**
	 * Always writes the file as well as returning the XML text.
	 */
	public String saveTemplate() {
		return saveTemplate(true);
	}

	/**
	 * Builds {"TEMPLATE": {"TEMPLATE_HEADER": {...}, "FIELDTYPE": [...], "CONDITION": [...],
	 * "BODY": {...}}} in that order. Sections with no data are left out, except the header and
	 * body. It returns the string ERROR instead of throwing.
	 */
	public String getTemplateJSON() {

		StringBuilder json = new StringBuilder();
		
		boolean isServerMode = BridgeGateController.getInstance().isServerMode();
		
		// Outside server mode the top-level list is emptied, so conditions appear only inside each
		// record through recordToJSON; in server mode the held list is emitted under CONDITION.
		if (!isServerMode)
			conditions = new ArrayList();
		
		// Whenever a header exists, this default is replaced by FILETYPE, even if FILETYPE is
		// null; the result goes into every DATA_TYPE and ICON_DISPLAY below.
		String type = "DELIMITED";

		xmlParserUtil = new XMLParserUtil();
		
		try
		{			
			json.append("{\"TEMPLATE\": {");
			json.append("\"TEMPLATE_HEADER\": {");
			
			if (templateHeader != null)
			{
				// Keys are sorted so the JSON header comes out in the same order every time,
				// unlike the XML header, which follows HashMap order.
				List thKS = new ArrayList(templateHeader.keySet());
				type = (String)templateHeader.get("FILETYPE");
			  			  	
				Collections.sort(thKS);
				Iterator i = thKS.iterator();
			  	
				while(i.hasNext())
			  	{
			  		String key = (String)i.next();	
	            	Object obj = templateHeader.get(key);
	            			            	
	            	// Only String values are written here; FIELDTYPE is emitted as its own section
	            	// from the cached field, not from this map.
	            	if(obj instanceof String && obj != null)
	            	{
						String value = (String)obj;
						addComma(json);
						// This key list differs from the one in addAttributes. For example, a
						// LINEDELIMITER of carriage return plus line feed is written as %0D%0A.
						if (key.equals("DELIMITER")
								|| key.equals("VAL_BEGIN_DELIMITER")
								|| key.equals("VAL_END_DELIMITER")
								|| key.equals("LINEDELIMITER")
								|| key.equals("NOTES")
								|| key.equals("GROUP_SEPARATOR"))
						{
							if (value != null)							
								value = URLEncoder.encode(value != null ? value : "", "UTF-8");

						}
						else if (key.equals("PASSWORD"))
						{
							// The JSON carries PASSWORD only in its encrypted form.
							if (value != null && value.length() > 0) {
								value = cryptPlug.encrypt(value, CRYPTKEY);
							}
						}
						else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
							value = "ERROR_STRING";
						}
						
						json.append(jsonName(key, value, false));
	            	}
			  	}
			}
						
			json.append("}");
			
			// Written as an array of one-key objects sorted by key; for example, keys DATE and NUM
			// give [{"DATE":{...}},{"NUM":{...}}].
			if (this.fieldTypeMap != null)
			{
				json.append(",\"FIELDTYPE\": [");	           
		  		ArrayList ftmKs = new ArrayList(fieldTypeMap.keySet());
		  		Collections.sort(ftmKs);
	
		  		Iterator i = ftmKs.iterator();
	
		  		while(i.hasNext())
		  		{
		  			addComma(json);
		  			json.append("{");
		  			String key = (String)i.next();
		  			json.append("\"" + key + "\":");
		  			HashMap element = (HashMap)this.fieldTypeMap.get(key);
		  			
		  			json.append(HashMapToJSON(element, true));
		  			json.append("}");
		  		}
	
				json.append("]");
			}
			
			// Writes nothing when the list is null or empty, which is always the case outside
			// server mode because of the reset above.
			conditionalJSON(json, this.conditions);
			
			// BODY contains a RECORD array only when body has child records; otherwise it is
			// written as an empty object.
			if (body != null)
			{
				json.append(",\"BODY\": {");
				recordToJSON(json, body, type);
				json.append("}");
			}
			
			json.append("}");
			json.append("}");
			
		  	return json.toString();
		}
 		catch (FileNotFoundException fnfe) {
  			if (fnfe.getLocalizedMessage().contains("Access is denied")) {
  				Log.warn(getClass(), "Inbound template NOT saved : " + fnfe.getLocalizedMessage());	
  			} else {
  				fnfe.printStackTrace();
  			}
  			return "ERROR";
		}
		catch (Exception e) 
		{
			Log.exception(getClass(), e);
			e.printStackTrace();
			return "ERROR";
		}
	}
	
	/**
	 * Writes the list as a CONDITION array, one object per Condition, with each condition's
	 * children nested under its own CONDITION array. For example, A with children B and C gives
	 * [{...A..., "CONDITION":[{B},{C}]}].
	 */
	private void conditionalJSON(StringBuilder json, ArrayList conds) throws Exception
	{
		if (conds == null || conds.size() == 0) return;
	
		addComma(json);
		json.append("\"CONDITION\": [");	          
		
	  	Iterator i = conds.iterator();
		  	
	  	while(i.hasNext()) 
	  	{
	  		Condition condition = (Condition)i.next();
	  		addComma(json);
	  		json.append("{");
			// Numbers are written with String.valueOf, and the compare-action flags are
			// upper-cased, so true is written as TRUE.
			json.append(jsonName("BEGIN", String.valueOf(condition.getBegin()), true));
			json.append(jsonName("COMPARE", condition.getCompare(), true));
			json.append(jsonName("COMPARE_ACTION_IGNORECASE", (condition.getCompareActionIgnoreCase()+"").toUpperCase(), true));
			json.append(jsonName("COMPARE_ACTION_NOT", (condition.getCompareActionNot()+"").toUpperCase(), true));
			json.append(jsonName("COMPARE_ACTION_TRIM", (condition.getCompareActionTrim()+"").toUpperCase(), true));
			json.append(jsonName("END", String.valueOf(condition.getEnd()), true));
			 			
			if (condition.getCompareField() != null && condition.getCompareField().length() > 0)
			{
		  		json.append(jsonName("FIELD_NAME", String.valueOf(condition.getCompareField()), true));
			}
			  		
		  	json.append(jsonName("FIELDNUM", String.valueOf(condition.getFieldNum()), true));
			
			// An outline level that is null, empty, or the text null in any case is written as 0;
			// for example, NULL gives 0 and 2 stays 2.
			json.append(jsonName("FIELD_OUTLINE_LEVEL",
					condition.getFieldOutlineLevel() != null &&
					!condition.getFieldOutlineLevel().isEmpty() && !"null".equalsIgnoreCase(condition.getFieldOutlineLevel()) ?
					String.valueOf(condition.getFieldOutlineLevel()) : "0",
							true));
			 		
			json.append(jsonName("LEVEL", condition.getLevel(), true));
			  		  		
			// MAPNAME uses the map name if there is one, falls back to the compare field, and is
			// left out when both are empty.
			if (condition.getMapName() != null && condition.getMapName().length() > 0)
			{
				json.append(jsonName("MAPNAME", condition.getMapName(), true));				
			}
			else if (condition.getCompareField() != null && condition.getCompareField().length() > 0)
			{
				json.append(jsonName("MAPNAME", String.valueOf(condition.getCompareField()), true));
			}
			  				  	
			if (condition.getName() != null && condition.getName().length() > 0)
			{
			  	json.append(jsonName("NAME", condition.getName(), true));
			}
			  		
			if (condition.getOperator() != null)
			{
			  	json.append(jsonName("OPERATOR", condition.getOperator(), true));					  						
			}
			  		 			
		 	// PARENT, SUBSTRING and VALUE are URL-encoded, and a null becomes an empty string; for
		 	// example, the VALUE A B is written as A+B.
		 	json.append(jsonName("PARENT", (condition.getParentString() != null ? URLEncoder.encode(condition.getParentString(), "UTF-8") : ""), true));
			json.append(jsonName("RECORDTYPE", condition.getRecordType(), true));
			json.append(jsonName("SUBSTRING", (condition.getSubstring() != null ? URLEncoder.encode(condition.getSubstring(), "UTF-8") : ""), true));
			json.append(jsonName("VALUE", (condition.getCompareValue() != null ? URLEncoder.encode(condition.getCompareValue(), "UTF-8") : ""), false));
		
			// An explicit child operator wins; otherwise the condition's own operator is copied,
			// but only when it has children. A leaf with no child operator gets no CHILDOPERATOR.
			if (condition.getChildOperator() != null)
			{
				addComma(json);
				json.append(jsonName("CHILDOPERATOR", condition.getChildOperator(), false));
			}
	  		else if (condition.getOperator() != null && condition.getConditionList().size() > 0)
			{
				addComma(json);
				json.append(jsonName("CHILDOPERATOR", condition.getOperator(), false));
			}
	  			  		
			// The recursion writes the child array inside this object before its closing brace, so
			// the JSON nesting matches the condition tree.
			conditionalJSON(json, condition.getConditionList());
			
			json.append("}");
	  	}
	  	
	  	json.append("]");
	}
	
	/**
	 * Builds a TEMPLATE document: TEMPLATE_HEADER holds one INFO per header string, then
	 * FIELDTYPE, then the CONDITION elements, and BODY follows. The document is printed to text,
	 * and the file and its revision id are written only when doSave is true. It returns the XML
	 * text, or ERROR on any failure.
	 */
	public String saveTemplate(boolean doSave) 
	{
		boolean isServerMode = BridgeGateController.getInstance().isServerMode();
		
		// Outside server mode the list is emptied here and then rebuilt by saveRecord from each
		// record's mappings, so the saved conditions come from the body.
		if (!isServerMode)
			conditions = new ArrayList();

		xmlParserUtil = new XMLParserUtil();
		StringBuffer req = new StringBuffer();

		try {
			// The Xerces DOM class is loaded by name, so Xerces must be on the classpath;
			// otherwise the general catch returns ERROR.
			Document doc = (Document)Class.forName("org.apache.xerces.dom.DocumentImpl").newInstance();

			Element root = doc.createElement("TEMPLATE");
			if (templateHeader == null) templateHeader = new HashMap();

			// VERSION and BUILD go into the live header map, so they stay there and also appear in
			// any later JSON.
			templateHeader.put("VERSION", Version.getVersion());
			templateHeader.put("BUILD", Version.getBuild());
			
			Element eTemplateHeader = doc.createElement("TEMPLATE_HEADER");

			if (templateHeader != null) {
				Set thKS = templateHeader.keySet();
				Iterator i = thKS.iterator();

				while (i.hasNext()) {
					String key = (String) i.next();
					Object obj = templateHeader.get(key);

					if (obj instanceof String && obj != null) {
						String value = (String) obj;
						// Each header string gets its own INFO element with a single attribute
						// named after its key; for example, DELIMITER , becomes an INFO element
						// with DELIMITER set to %2C.
						Element info = doc.createElement("INFO");
						if (key.equals("DELIMITER")
								|| key.equals("VAL_BEGIN_DELIMITER")
								|| key.equals("VAL_END_DELIMITER")
								|| key.equals("LINEDELIMITER")
								|| key.equals("NOTES")
								|| key.equals("GROUP_SEPARATOR"))
						{
							if (value != null)						
								value = URLEncoder.encode(value != null ? value : "", "UTF-8");

						}
						else if (key.equals("PASSWORD"))
						{
							if (value != null && value.length() > 0) {
								value = cryptPlug.encrypt(value, CRYPTKEY);
							}
						}
						else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
							value = "ERROR_STRING";
						}
						info.setAttribute(key, value);
						eTemplateHeader.appendChild(info);
					}
				}
			}

			// Each field-type key becomes an element name, so a key that is not a legal XML name
			// makes createElement throw, and the save returns ERROR.
			Element fieldType = doc.createElement("FIELDTYPE");

			if (this.fieldTypeMap != null) {
				Set ftmKs = fieldTypeMap.keySet();
				Iterator i = ftmKs.iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					Element ft = doc.createElement(key);

					ft = addAttributes(ft, (HashMap) this.fieldTypeMap.get(key));

					fieldType.appendChild(ft);
				}

				eTemplateHeader.appendChild(fieldType);
			}

			// The body must be saved before the conditions loop runs, because saveRecord adds each
			// record's mappings to conditions; reversing the order would leave those mappings out
			// of the header.
			Element bodyElement = doc.createElement("BODY");

			if (body != null) 
				saveRecord(body, doc, bodyElement);

			// Top-level conditions sit directly under TEMPLATE_HEADER, and their children are
			// nested inside them by recurseConditionalOutbounds.
			if (this.conditions != null) {
				Iterator i = conditions.iterator();
				while (i.hasNext()) {
					Condition condition = (Condition) i.next();
					Element conditionElement = doc.createElement("CONDITION");
					if (condition.getName() != null && condition.getName().length() > 0)
						conditionElement.setAttribute("NAME", condition.getName());
					conditionElement.setAttribute("BEGIN", String.valueOf(condition.getBegin()));
					conditionElement.setAttribute("END", String.valueOf(condition.getEnd()));
					conditionElement.setAttribute("COMPARE", condition.getCompare());
					conditionElement.setAttribute("COMPARE_ACTION_IGNORECASE", (condition.getCompareActionIgnoreCase()+"").toUpperCase());
					conditionElement.setAttribute("COMPARE_ACTION_NOT", (condition.getCompareActionNot()+"").toUpperCase());
					conditionElement.setAttribute("COMPARE_ACTION_TRIM", (condition.getCompareActionTrim()+"").toUpperCase());
					conditionElement.setAttribute("RECORDTYPE", condition.getRecordType());
					
					if (condition.getMapName() != null && condition.getMapName().length() > 0) {
						conditionElement.setAttribute("MAPNAME", condition.getMapName());
					} else if ((condition.getCompareField() != null) && (condition.getCompareField().length() > 0)) {
						conditionElement.setAttribute("MAPNAME", String.valueOf(condition.getCompareField()));
					}
				
					conditionElement.setAttribute("FIELDNUM", String.valueOf(condition.getFieldNum()));
					// Uses the same rule as the JSON: a null, empty, or null-text outline level is
					// written as 0.
					conditionElement.setAttribute("FIELD_OUTLINE_LEVEL", 
							condition.getFieldOutlineLevel() != null &&
							!condition.getFieldOutlineLevel().isEmpty() &&  !"null".equalsIgnoreCase(condition.getFieldOutlineLevel())?
							String.valueOf(condition.getFieldOutlineLevel()) : "0");
					conditionElement.setAttribute("VALUE", (condition.getCompareValue() != null ? URLEncoder.encode(condition.getCompareValue(), "UTF-8") : ""));
					conditionElement.setAttribute("LEVEL", condition.getLevel());
					conditionElement.setAttribute("PARENT", (condition.getParentString() != null ? URLEncoder.encode(condition.getParentString(), "UTF-8") : ""));
					
					if ((condition.getCompareField() != null) && (condition.getCompareField().length() > 0)) 
						conditionElement.setAttribute("FIELD_NAME", String.valueOf(condition.getCompareField()));
					
					conditionElement.setAttribute("SUBSTRING", (condition.getSubstring() != null ? URLEncoder.encode(condition.getSubstring(), "UTF-8") : ""));					
					
					if (condition.getOperator() != null)
						conditionElement.setAttribute("OPERATOR", condition.getOperator());
								
					// Uses the same CHILDOPERATOR choice as conditionalJSON.
					if (condition.getChildOperator() != null)					
						conditionElement.setAttribute("CHILDOPERATOR", condition.getChildOperator());
					else if (condition.getOperator() != null && condition.getConditionList().size() > 0)
						conditionElement.setAttribute("CHILDOPERATOR", condition.getOperator());
					
					
					eTemplateHeader.appendChild(conditionElement);
						
					// Every top-level condition must return a non-null child list here, whereas
					// conditionalJSON accepts null.
					if (condition.getConditionList().size() > 0) {
						recurseConditionalOutbounds(doc, conditionElement, condition);
					}
				}
			}
			
			root.appendChild(eTemplateHeader);
			root.appendChild(bodyElement);

			doc.appendChild(root);
			
			// The text is produced even when doSave is false, so saveTemplate(false) returns the
			// XML without touching the disk.
			req = xmlParserUtil.printDOMTree(doc, req, "Doc", true);
			
			
			if(doSave){
				// conditionalTemplateFileName must already be set, either by parseTemplate or by
				// setFileName.
				String physicalFileName = BridgeGateController.getInstance().getAccountRootDir()+"/"+this.conditionalTemplateFileName;
				UnicodeSupport.outToFile(physicalFileName, req, "UTF8");
				
				// Set the Revision ID for this file.				
				File tempfile = new File(physicalFileName);
				// Both paths are lower-cased and use forward slashes so the root can be found
				// inside the absolute path. For example, root D:\Work\Root and file acct/grp/t.xml
				// give c:/… no: they give d:/work/root/acct/grp/t.xml, leaving /acct/grp/t.xml,
				// which becomes /bridgegate/acct/grp/t.xml.
				String tempfileAbsolutePath = tempfile.getAbsolutePath().toLowerCase().replace('\\', '/');
				String accountRoot = BridgeGateController.getInstance().getAccountRootDir().toLowerCase().replace('\\', '/');
				String node3 = tempfileAbsolutePath.substring(tempfileAbsolutePath.indexOf(accountRoot) + accountRoot.length());
				node3 = node3.replace('\\', '/');
				if (node3.startsWith("/")) {
					node3 = "/bridgegate" + node3;
				} else {
					node3 = "/bridgegate/" + node3;
				}
				// Collapses a double slash into a single one in the revision path.
				node3 = GeneralUtil.replace(node3, "//", "/");
				TemplateRevisionUtil.updateRevisionId(new File(physicalFileName), node3);
			}
			return req.toString();
		} catch (FileNotFoundException fnfe) {
			// As in getTemplateJSON, a denied-access error is only a warning, and every failure
			// returns ERROR.
			if (fnfe.getLocalizedMessage().contains("Access is denied")) {
				Log.warn(getClass(), "Inbound template NOT saved : " + fnfe.getLocalizedMessage());
			} else {
				fnfe.printStackTrace();
			}
			return "ERROR";
		} catch (Exception e) 
		{
			Log.exception(getClass(), e);
			e.printStackTrace();
			return "ERROR";
		}
	}

	/**
	 * Writes the children of parentCondition depth-first, nesting each CONDITION element inside
	 * its parent's element. Unlike the top level, OPERATOR here comes from the parent's child
	 * operator, FIELD_OUTLINE_LEVEL is written with String.valueOf and no 0 default, and
	 * CHILDOPERATOR has no fallback.
	 */
	private void recurseConditionalOutbounds(Document doc, Element parentElement, Condition parentCondition) throws Exception
	{
	  	for (int i = 0; i < parentCondition.getConditionList().size(); i++)
		{
	  		Condition condition = parentCondition.getConditionList().get(i);
	  		Element conditionElement = doc.createElement("CONDITION");
	  		if (condition.getName() != null && condition.getName().length() > 0)
	  			conditionElement.setAttribute("NAME", condition.getName());
	  		conditionElement.setAttribute("BEGIN", String.valueOf(condition.getBegin()));
	  		conditionElement.setAttribute("END", String.valueOf(condition.getEnd()));
	  		conditionElement.setAttribute("COMPARE", condition.getCompare());
	  		conditionElement.setAttribute("COMPARE_ACTION_IGNORECASE", (condition.getCompareActionIgnoreCase()+"").toUpperCase());
	  		conditionElement.setAttribute("COMPARE_ACTION_NOT", (condition.getCompareActionNot()+"").toUpperCase());
	  		conditionElement.setAttribute("COMPARE_ACTION_TRIM", (condition.getCompareActionTrim()+"").toUpperCase());
	  		conditionElement.setAttribute("RECORDTYPE", condition.getRecordType());
	  		
			if (condition.getMapName() != null && condition.getMapName().length() > 0)
			{
				conditionElement.setAttribute("MAPNAME", condition.getMapName());				
			}
			else if ((condition.getCompareField() != null) && (condition.getCompareField().length() > 0))
			{
		  		conditionElement.setAttribute("MAPNAME", String.valueOf(condition.getCompareField()));
			}
			
	  		conditionElement.setAttribute("FIELDNUM", String.valueOf(condition.getFieldNum()));
	  		conditionElement.setAttribute("FIELD_OUTLINE_LEVEL",
	  				String.valueOf(condition.getFieldOutlineLevel()));	
	  		conditionElement.setAttribute("VALUE", (condition.getCompareValue() != null ? URLEncoder.encode(condition.getCompareValue(), "UTF-8") : ""));
	  		conditionElement.setAttribute("LEVEL", condition.getLevel());
	  		conditionElement.setAttribute("PARENT", (condition.getParentString() != null ? URLEncoder.encode(condition.getParentString(), "UTF-8") : ""));
	  		
			if ((condition.getCompareField() != null) && (condition.getCompareField().length() > 0))
			{
		  		conditionElement.setAttribute("FIELD_NAME", String.valueOf(condition.getCompareField()));
			}
			
	  		conditionElement.setAttribute("SUBSTRING", (condition.getSubstring() != null ? URLEncoder.encode(condition.getSubstring(), "UTF-8") : ""));
	  		
			// Because OPERATOR comes from the parent, every child of one parent carries the same
			// OPERATOR value.
			if (parentCondition.getChildOperator() != null)
				conditionElement.setAttribute("OPERATOR", parentCondition.getChildOperator());
	  		
			if (condition.getChildOperator() != null)
				conditionElement.setAttribute("CHILDOPERATOR", condition.getChildOperator());
			
	  		parentElement.appendChild(conditionElement);
	
	  		if (condition.getConditionList().size() > 0)
	  			recurseConditionalOutbounds(doc, conditionElement, condition);
		}

	}
	
	/**
	 * Maps a data type and an item kind to a display label, and returns the kind unchanged when no
	 * rule matches. REPEATING goes through Boolean.valueOf, so only true in any case counts, and
	 * null counts as false. For example, XML, RECORD, TRUE gives REPEATING_ELEMENT; DATABASE,
	 * FIELD gives DATABASE_FIELD; and DELIMITED, FIELD_GROUP, yes gives FIELD_GROUP.
	 */
	private String getIconDisplay(String type, String object, String repeatingStr)
	{
		String returnType = object;
		boolean repeating = Boolean.valueOf(repeatingStr);
		
		if(object != null)
		{
			// When object is non-null, type must be non-null too; a FIELD_GROUP under XML or
			// DATABASE falls through and comes back as FIELD_GROUP.
			if(type.equalsIgnoreCase("XML"))
			{
				if(object.equalsIgnoreCase("RECORD"))
				{
					if(repeating)
					{
						returnType = "REPEATING_ELEMENT";
					}
					else
					{
						returnType = "ELEMENT";
					}
				}
				else if(object.equalsIgnoreCase("FIELD"))
				{
					returnType = "ATTRIBUTE";
				}
			}
			else if(type.equalsIgnoreCase("DATABASE"))
			{
				if(object.equalsIgnoreCase("RECORD"))
				{
					returnType = "QUERY";
				}
				else if(object.equalsIgnoreCase("FIELD"))
				{
					returnType = "DATABASE_FIELD";
				}
			}
			else
			{
				if(object.equalsIgnoreCase("RECORD"))
				{
					returnType = "RECORD";
				}
				else if(object.equalsIgnoreCase("FIELD_GROUP"))
				{
					if(repeating) 
					{
						returnType = "REPEATING_FIELD_GROUP";
					}
					else
					{
						returnType = "FIELD_GROUP";
					}
				}
				else if(object.equalsIgnoreCase("FIELD"))
				{
					returnType = "FIELD";
				}
			}
		}
		
		return returnType;
	}
	
	/**
	 * Writes a RECORD array for the children of rootRecord, and nothing if there are none. Each
	 * record object holds, in order, its attributes, its conditions, QUERY, EDIT_RULE, FIELD,
	 * RECORD_DETAILS, CLAUSE and QUERY_LINK, followed by its own nested RECORD array.
	 */
	public void recordToJSON(StringBuilder json, Record rootRecord, String type) throws Exception
	{
  		ArrayList recordList = rootRecord.getRecordList();
				
	  	if (recordList == null || recordList.size() == 0) return;

		addComma(json);
		json.append("\"RECORD\":[");
	  	Iterator i = recordList.iterator();
	  		
	  	while(i.hasNext()) 
	  	{
	  		Record record = (Record)i.next();
	  		addComma(json);	  	
	  		json.append("{");
	  		record.fillAttribs();
	  		HashMap hm = record.getAttribs();
			// DATA_TYPE and ICON_DISPLAY are put into the attribute map just before it is
			// serialized.
			hm.put("DATA_TYPE", type);
			hm.put("ICON_DISPLAY", getIconDisplay(type, "RECORD", (String)hm.get("REPEATING")));
	  		json.append(HashMapToJSON(hm, false));			  			
			  		
			// In the JSON, each record carries its own conditions, while saveRecord moves them
			// into the header-level list.
			conditionalJSON(json, record.getRecordMappingsForGUI());						
	  					  	
	  		if (record.getQueryType() != null && record.getQueryType().length() > 0)
	  		{
	  			// QUERY_TYPE and VALUE are placed between quotes as they are, without jsonName or
	  			// quoteJSON.
	  			json.append(",\"QUERY\": {");
	  			json.append("\"QUERY_TYPE\": \"" + record.getQueryType() + "\"");
	  			String queryValue = record.getQueryValue();
	  			if(queryValue != null)
	  			{
	  				json.append(",\"VALUE\": \"" + queryValue + "\"");
	  			}
	  			json.append("}");
	  		}
	  		
			// The record's edit rules come first, then its record rules, in one EDIT_RULE array;
			// the brackets are written only when the array is non-empty.
			ArrayList tempList = new ArrayList();
			tempList.addAll(record.getEditRuleList());
			tempList.addAll(record.getRecordRules());
   			
   			if (tempList.size() > 0)
   			{
   				json.append(",\"EDIT_RULE\": [");
   			}
   			
   			Iterator rrlItr = tempList.iterator();
	  		
		  	while(rrlItr.hasNext()) 
		  	{
		  		EditRule rule = (EditRule)rrlItr.next();
		  		addComma(json);
		  		json.append(HashMapToJSON(rule.getAttribMap(), true));
		  	}
   			
   			if (tempList.size() > 0)
   			{
   				json.append("]");
   			}
   			
	  		// A record-level FIELD is written only when the record's field has a record type, is
	  		// CONSTANT, or has a non-empty element name; saveRecord uses the same test.
	  		if (record.getField() != null &&
	  				(record.getField().getRecordType() != null ||
					"CONSTANT".equals(record.getField().getFieldType()) ||
	  				(record.getField().getElementName() != null && record.getField().getElementName().length() > 0)))
	  		{
	  			json.append(",\"FIELD\": ");
		  		json.append(HashMapToJSON(record.getField().getTemplateAttribs(), true));
	  		}

	  		List<TemplateItem> fieldList = record.getFieldList();
			// RECORD_DETAILS is always present, even when the record has no fields.
			json.append(",\"RECORD_DETAILS\":[");

			Iterator flItr = fieldList.iterator();

			while (flItr.hasNext()) {
			    Object obj = flItr.next();
			    if (obj instanceof Field) {
					addComma(json);
					json.append("{\"FIELD\": ");
					Field field = (Field)obj;	
			    	hm = field.getTemplateAttribs();
			    	// DATA is set to TEST followed by the field's MAPNAME; for example, AMT gives
			    	// TEST AMT, and a missing MAPNAME gives TEST null.
			    	hm.put("DATA", "TEST " + field.getTemplateAttribs().get("MAPNAME"));
			    	hm.put("DATA_TYPE", type);
			    	hm.put("ICON_DISPLAY", getIconDisplay(type, "FIELD", (String)hm.get("REPEATING")));
			    	json.append(HashMapToJSON(hm, true));
			    	
			    	List<EditRule> ruleList = field.getEditRuleList();
			    	
			    	for(EditRule rule : ruleList)
			    	{
			    		json.append(",{\"EDIT_RULE\":");
			    		json.append(HashMapToJSON(rule.getAttribMap(), true));
			    		json.append("}");
			    	}
					json.append("}");
			    	
			    }
			    else if(obj instanceof CommentItem)
			    {
			        CommentItem comment = (CommentItem) obj;
			    	HashMap fieldMap = (HashMap)comment.getTemplateAttribs();
			    	String commentStr = (String)fieldMap.get("COMMENT");
			    
			    	// Comments that are null or empty are left out; the rest are quoted with
			    	// TextUtil.quoteJSON.
			    	if(commentStr != null && commentStr.length()>0)
			    	{
			    		json.append(",{\"COMMENT\": " + TextUtil.quoteJSON(commentStr) + " }");
			    	}
			    }
			    else if (obj instanceof FieldGroup)
			    {
			    	fieldGroupToJSON(json, (FieldGroup)obj, type);
			    }
			}
			json.append("]");
	    	  		
		    ArrayList clauseList = record.getClauseList ();

    		if (clauseList != null && clauseList.size() > 0)
			{
    			json.append(",\"CLAUSE\":[");
			}
	  		
	  		Iterator cli = clauseList.iterator();
	  		
		  	while(cli.hasNext()) 
		  	{
		  		Clause clause = (Clause)cli.next();
		  		
		  		addComma(json);
		  		json.append("{");

		  		// A clause with a blank value still produces an empty object in the array, while
		  		// saveRecord writes no element for it.
		  		if (clause != null && clause.getValue() != null && clause.getValue().trim().length() > 0)
		  		{
			  		json.append(jsonName("TYPE", clause.getType(), true));
				  	json.append(jsonName("VALUE", URLEncoder.encode(clause.getValue(), "UTF-8"), false));
		  			
			  		if (clause.getFieldList () != null)
		  			{
		  				ArrayList inFieldList = clause.getFieldList();
	
		  				// The ARG array collects only the Field entries of the clause's list;
		  				// other entry types are ignored.
		  				json.append (",\"ARG\": [ ");
	
		  				Iterator ifl = inFieldList.iterator();
	
		  				while(ifl.hasNext ())
		  				{
		  					Object obj = ifl.next();
	
		  					if(obj instanceof Field)
		  					{
		  						Field field = (Field)obj;
		  						HashMap fieldMap = field.getTemplateAttribs();
		  						
		  						addComma(json);
				  				json.append(HashMapToJSON(fieldMap, true));
		  					}
		  				}
	
		  				json.append ("]");
		  			}
		  		}
		  			
		  		json.append ("}");
		  	}

    		if (clauseList != null && clauseList.size() > 0)
			{
    			json.append("]");
			}
		  	
		  	ArrayList queryLinkList = record.getQueryLinkList();
   			
	  		Iterator qli = queryLinkList.iterator();
	  		
			// QUERY_LINK objects are appended with separators between them.
			if(queryLinkList.size()>0)
			{
				json.append(",\"QUERY_LINK\": [");
			}
			
	    	while(qli.hasNext())
	    	{
	    		QueryLink queryLink = (QueryLink)qli.next();
	    		addComma(json);
	    		json.append(HashMapToJSON(queryLink.getAttribs(), true));
	    	}
			if(queryLinkList.size()>0)
			{
				json.append("]");
			}
	    	
	  		// Recursing here writes this record's children inside its own object, so the JSON
	  		// nests records the same way the tree does.
	  		recordToJSON(json, record, type);
	  		
			json.append("}");
	  	}
		
		json.append("]");
	}
  	
	/**
	 * Appends every record below rootRecord to bodyElement depth-first, flattening the tree rather
	 * than nesting it. For example, a body with A (child A1) and B gives BODY children A, A1, B.
	 * It returns the same bodyElement it was given.
	 */
	public Element saveRecord(Record rootRecord, Document doc, Element bodyElement) throws Exception
	{
  		ArrayList recordList = rootRecord.getRecordList();
  		
	  	Iterator i = recordList.iterator();
	  		
	  	while(i.hasNext()) 
	  	{
	  		Record record = (Record)i.next();
	  		Element recordElement = doc.createElement("RECORD_TYPE");	
	  		record.fillAttribs();
	  		recordElement = addAttributes(recordElement, record.getAttribs());
	  	
	  		// Adds the record's GUI mappings to the shared conditions list, so conditions must be
	  		// non-null here; outside server mode, saveTemplate has just set it to an empty list.
	  		conditions.addAll(record.getRecordMappingsForGUI());
	  		  		
	  		if (record.getQueryType() != null && record.getQueryType().length() > 0)
	  		{
	  			Element queryElement = doc.createElement("QUERY");
	  			queryElement.setAttribute("QUERY_TYPE", record.getQueryType());
	  			String queryValue = record.getQueryValue();
	  			if(queryValue != null)
	  				queryElement.setAttribute("VALUE", queryValue);
	  			recordElement.appendChild(queryElement);
	  		}
	  		
			ArrayList tempList = new ArrayList();
			tempList.addAll(record.getEditRuleList());
			tempList.addAll(record.getRecordRules());
   			
   			Iterator rrlItr = tempList.iterator();
	  		
		  	while(rrlItr.hasNext()) 
		  	{
		  		EditRule rule = (EditRule)rrlItr.next();
		  		Element ruleElement = doc.createElement("EDIT_RULE");
		  		ruleElement = addAttributes(ruleElement, rule.getAttribMap());
		  		recordElement.appendChild(ruleElement);
		  	}
	  		   			
	  		if (record.getField() != null && 
	  				(record.getField().getRecordType() != null ||
					"CONSTANT".equals(record.getField().getFieldType()) ||
	  				(record.getField().getElementName() != null && record.getField().getElementName().length() > 0)))
	  		{
	  			Element eField = doc.createElement("FIELD");
	  			addAttributes(eField, record.getField().getTemplateAttribs());
		  		recordElement.appendChild(eField);
	  		}
	  		
	  		List<TemplateItem> fieldList = record.getFieldList();

			Iterator flItr = fieldList.iterator();

			while (flItr.hasNext()) {
			    Object obj = flItr.next();
			    if (obj instanceof Field) {
			    	Field field = (Field)obj;	
			    	HashMap fieldMap = field.getTemplateAttribs();
			    	// Each Field becomes a DATA element holding its attributes, its EDIT_RULE
			    	// children, and optional CODELIST_REMOVE and CODELIST_ADD elements.
			    	Element fieldElement = doc.createElement("DATA");
			    	fieldElement = addAttributes(fieldElement, fieldMap);
			    	
			    	
			    	List<EditRule> ruleList = field.getEditRuleList();
			    	
			    	for(EditRule rule : ruleList)
			    	{
			    		Element ruleElement = doc.createElement("EDIT_RULE");
			    		ruleElement = addAttributes(ruleElement, rule.getAttribMap());
			    		fieldElement.appendChild(ruleElement);
			    	}

					// Each deleted code is followed by the record-separator control character, and
					// the whole string is URL-encoded; for example, A and B give A%1EB%1E. An
					// empty list writes no element.
					List<String> codeListDeletions = field.getCodeListDeletions();
					if (codeListDeletions != null) {
						StringBuilder codeListDeletionsString = new StringBuilder();
						for (String deletedCode : codeListDeletions) {
							codeListDeletionsString.append(deletedCode).append("\u001e");
						}

						if (codeListDeletionsString.length() > 0) {
							Element deletionsElement = doc.createElement("CODELIST_REMOVE");
							deletionsElement.setAttribute("CODES",
								URLEncoder.encode(codeListDeletionsString.toString(), "UTF-8"));
							fieldElement.appendChild(deletionsElement);
						}
					}

					// Each addition is written as key, unit separator, value, record separator, in
					// the map's key order; for example, X mapped to Ex gives X%1FEx%1E.
					Map<String, String> codeListAdditions = field.getCodeListAdditions();
					if (codeListAdditions != null) {
						StringBuilder codeListAdditionsString = new StringBuilder();
						Set ks = codeListAdditions.keySet();
						Iterator claItr = ks.iterator();
						while(claItr.hasNext()) {
							String key = (String) claItr.next();
							String value = codeListAdditions.get(key);
							codeListAdditionsString.append(key).append("\u001f").append(value).append("\u001e");
						}
						if (codeListAdditionsString.length() > 0) {
							Element additionsElement = doc.createElement("CODELIST_ADD");
							additionsElement.setAttribute("CODES",
								URLEncoder.encode(codeListAdditionsString.toString(), "UTF-8"));
							fieldElement.appendChild(additionsElement);
						}
					}

					recordElement.appendChild(fieldElement);
			    }
			    else if(obj instanceof CommentItem)
			    {
			        CommentItem comment = (CommentItem) obj;
			    	HashMap fieldMap = (HashMap)comment.getTemplateAttribs();
			    	Element commentElement = doc.createElement("COMMENT");
			    	commentElement = addAttributes(commentElement, fieldMap);
			    	recordElement.appendChild(commentElement);
			    }
			    else if(obj instanceof FieldGroup)
			    {
			    	// Field groups are nested inside the record element, unlike child records,
			    	// which are flattened.
			    	saveFieldGroup((FieldGroup)obj, doc, recordElement);
			    }
			}

		  	ArrayList clauseList = record.getClauseList ();
		  		
			Iterator cli = clauseList.iterator();
		  		
			while(cli.hasNext()) 
			{
			  	Clause clause = (Clause)cli.next();
			  		
			  	// Clauses whose value is null or blank write no CLAUSE element at all.
			  	if (clause != null && clause.getValue() != null && clause.getValue().trim().length() > 0)
			  	{
				  	Element clauseElement = doc.createElement("CLAUSE");
				  		
			  		clauseElement.setAttribute("TYPE", clause.getType());
			  		clauseElement.setAttribute("VALUE", URLEncoder.encode(clause.getValue(), "UTF-8"));
			  			
				  	if (clause.getFieldList () != null)
					{
						ArrayList inFieldList = clause.getFieldList();
			
						Iterator ifl = inFieldList.iterator();
			
						while(ifl.hasNext ())
						{
							Object obj = ifl.next();
			
							if(obj instanceof Field)
							{
								Field field = (Field)obj;
								HashMap fieldMap = field.getTemplateAttribs();
								Element dataItem = doc.createElement("ARG");
								addAttributes(dataItem, fieldMap);
								clauseElement.appendChild(dataItem);
							}
						}
					}
			  			
				  	recordElement.appendChild(clauseElement);
				}
			}
			
			ArrayList queryLinkList = record.getQueryLinkList();
   			
			Iterator qli = queryLinkList.iterator();
			
			while(qli.hasNext())
			{
				QueryLink queryLink = (QueryLink)qli.next();
				Element queryLinkElement = doc.createElement("QUERY_LINK");
				HashMap qlAttribs = queryLink.getAttribs();
				queryLinkElement = addAttributes(queryLinkElement, qlAttribs);
				recordElement.appendChild(queryLinkElement);
			}
	  		
	  		// Each record element is appended before its children, which gives the pre-order
	  		// layout of the flattened body.
	  		bodyElement.appendChild(recordElement);

	  		// The children go to the same bodyElement, not inside recordElement.
	  		bodyElement = saveRecord(record, doc, bodyElement);
	  	}
		
	  	return bodyElement;
	}
	
	/**
	 * Always writes a leading comma, then {"FIELD_GROUP": {attributes, EDIT_RULE,
	 * RECORD_DETAILS}}; nested groups recurse into the same RECORD_DETAILS array.
	 */
	public void fieldGroupToJSON(StringBuilder json, FieldGroup fieldGroup, String type)
	{
		json.append(",{\"FIELD_GROUP\": {");	  		
   		fieldGroup.fillAttribs();
   		HashMap hm = fieldGroup.getAttribs();
		hm.put("DATA_TYPE", type);
		hm.put("ICON_DISPLAY", getIconDisplay(type, "FIELD_GROUP", (String)hm.get("REPEATING")));
	  	json.append(HashMapToJSON(hm, false));			  			
	  			  	
   		ArrayList tempList = new ArrayList();
   		tempList.addAll(fieldGroup.getEditRuleList());
   		tempList.addAll(fieldGroup.getRecordRules());
   		
   		// tempList is never null, so only the size check decides whether the EDIT_RULE array is
   		// written.
   		if(tempList != null && tempList.size() > 0) 
   		{
   			json.append(",\"EDIT_RULE\": [");   	
 
			Iterator rrlItr = tempList.iterator ();
  		
	  		while(rrlItr.hasNext()) 
	  		{
	  			EditRule rule = (EditRule)rrlItr.next();
	  			addComma(json);
	  			json.append(HashMapToJSON(rule.getAttribMap(), true));
	  		}
	  		
			json.append("]");
   		}
			
		List<TemplateItem> fieldList = fieldGroup.getFieldList();
		json.append(",\"RECORD_DETAILS\":[");	
			
		Iterator flItr = fieldList.iterator();
			  	

		while(flItr.hasNext()) 
		{
		    Object obj = flItr.next();
		    if (obj instanceof Field) 
		    {
		    	addComma(json);
		    	json.append("{ \"FIELD\": ");
		    	Field field = (Field)obj;	
		    	hm = field.getTemplateAttribs();
		    	hm.put("DATA_TYPE", type);
		    	hm.put("ICON_DISPLAY", getIconDisplay(type, "FIELD", (String)hm.get("REPEATING")));
		    	json.append(HashMapToJSON(hm, true));
		    	
		    	List<EditRule> ruleList = field.getEditRuleList();
		    	
		    	// Here a field's rules go into an EDIT_RULE array inside the field's wrapper
		    	// object, unlike recordToJSON, which writes each rule as its own object.
		    	if(ruleList.size() > 0)
		    	{
		    		json.append(",\"EDIT_RULE\": [");
		    		
		    		for(EditRule rule : ruleList)
			    	{
			    		addComma(json);
			    		json.append(HashMapToJSON(rule.getAttribMap(), true));
			    	}

		    		json.append("]");
		    	}
	
		    	json.append("}");
		    	
		    }
		    else if(obj instanceof CommentItem)
		    {
		        CommentItem comment = (CommentItem) obj;
		    	HashMap fieldMap = (HashMap)comment.getTemplateAttribs();
		    	String commentStr = (String)fieldMap.get("COMMENT");
		    	
		    	if(commentStr != null && commentStr.length()>0)
		    	{
		    		json.append(",{\"COMMENT\": " + TextUtil.quoteJSON(commentStr) + " }");
		    		
		    	}
		    }
		    else if (obj instanceof FieldGroup)
		    {
		    	fieldGroupToJSON(json, (FieldGroup)obj, type);
		    }
		}
		// Closes, in order, the RECORD_DETAILS array, the attribute object, and the outer
		// FIELD_GROUP wrapper.
		json.append("]}}");
	}
	
	
	/**
	 * Builds a FIELD_GROUP element and appends it inside the given parent, which is a record
	 * element or another group, so groups stay nested. Fields in a group get DATA and EDIT_RULE
	 * children only; no CODELIST elements are written here.
	 */
	public void saveFieldGroup(FieldGroup fieldGroup, Document doc, Element bodyElement)
	{
  		Element recordElement = doc.createElement("FIELD_GROUP");
   		fieldGroup.fillAttribs();
  		recordElement = addAttributes(recordElement, fieldGroup.getAttribs());
  	    		
 		ArrayList tempList = new ArrayList();
 		tempList.addAll(fieldGroup.getEditRuleList());
 		tempList.addAll(fieldGroup.getRecordRules());
 		Iterator rrlItr = tempList.iterator();
  		
	  	while(rrlItr.hasNext()) 
	  	{
	  		EditRule rule = (EditRule)rrlItr.next();
	  		Element ruleElement = doc.createElement("EDIT_RULE");
	  		ruleElement = addAttributes(ruleElement, rule.getAttribMap());
	  		recordElement.appendChild(ruleElement);
	  	}

		List<TemplateItem> fieldList = fieldGroup.getFieldList();
		Iterator flItr = fieldList.iterator();
			  	
		while(flItr.hasNext()) 
		{
			Object obj = flItr.next();
			if (obj instanceof Field)
			{
				Field field = (Field)obj;	
				HashMap fieldMap = field.getTemplateAttribs();
				Element fieldElement = doc.createElement("DATA");
				fieldElement = addAttributes(fieldElement, fieldMap);
				
				List<EditRule> ruleList = field.getEditRuleList();
			    	
			    for(EditRule rule : ruleList)
			    {
			    	Element ruleElement = doc.createElement("EDIT_RULE");
			    	ruleElement = addAttributes(ruleElement, rule.getAttribMap());
			    	fieldElement.appendChild(ruleElement);
			    }
				
				recordElement.appendChild(fieldElement);
			}
		    else if(obj instanceof CommentItem)
		    {
		        CommentItem comment = (CommentItem) obj;
		    	HashMap fieldMap = (HashMap)comment.getTemplateAttribs();
		    	Element commentElement = doc.createElement("COMMENT");
		    	commentElement = addAttributes(commentElement, fieldMap);
		    	recordElement.appendChild(commentElement);
		    }
		    else if(obj instanceof FieldGroup)
		    {
		    	saveFieldGroup((FieldGroup)obj, doc, recordElement);
		    }
		}
		bodyElement.appendChild(recordElement);
	}
	
  	/**
  	 * Unlike the delimiter setters, this one and the map setters below do not touch
  	 * templateHeader; the serializers read these fields directly.
  	 */
  	public void setConditions(ArrayList newConditions)
  	{
  		conditions = newConditions;
  	} 	
	/**
	 * The header setters write both the field and the header key, so templateHeader must be
	 * non-null first (set by parseTemplate or setTemplateHeader), or they throw
	 * NullPointerException.
	 */
	public void setDelimiter(String newDelimiter)
	{
		delimiter = newDelimiter;
	  	templateHeader.put("DELIMITER", newDelimiter);
	}
  	public void setGroupDelimiter(String newDelimiter)
  	{
  		groupDelimiter = newDelimiter;
	  	templateHeader.put("GROUP_SEPARATOR", newDelimiter);
  	}
  	public void setRepetitionDelimiter(String newDelimiter)
  	{
  		repetitionDelimiter = newDelimiter;
	  	templateHeader.put("REPETITION_DELIMITER", newDelimiter);
  	}
  	public void setSubGroupDelimiter(String newDelimiter)
  	{
  		subGroupDelimiter = newDelimiter;
	  	templateHeader.put("SUBCOMPONENT_DELIMITER", newDelimiter);
  	}
  	public void setEscapeChar(String newDelimiter)
  	{
  		escapeChar = newDelimiter;
	  	templateHeader.put("ESCAPE_CHARACTER", escapeChar);
  	}
	public void setFieldTypeMap(HashMap newFieldTypeMap)
	{
		fieldTypeMap = newFieldTypeMap;
	}
	public void setFileType(String newFileType)
	{
		fileType = newFileType;
	  	templateHeader.put("FILETYPE", newFileType);
	} 
	public void setFileTypeVersion(String newFileTypeVersion)
	{
		fileTypeVersion = newFileTypeVersion;
	  	templateHeader.put("FILETYPE_VERSION", newFileTypeVersion);
	} 
  	public void setLineDelimiter(String newLineDelimiter) 
  	{
  		lineDelimiter = newLineDelimiter;
	  	templateHeader.put("LINEDELIMITER", newLineDelimiter);
  	} 
  	public void setStructureMap(HashMap newStructureMap)
	{
		structureMap = newStructureMap;
	}
  	public void setTempBody(Record newTempBody)
  	{
  		body = newTempBody;
  	}
  	public void setTemplate(HashMap newTemplate)
  	{
  		template = newTemplate;
  	}
  	
	/**
	 * Replacing the header does not refresh the cached delimiter and type fields; each keeps its
	 * old value until its own setter runs.
	 */
	public void setTemplateHeader( Map<String, Object> newTemplateHeader ) {
		templateHeader = newTemplateHeader;
	}

  	public void setTrailerLineId(String newTrailerLineId)
  	{
  		trailerLineId = newTrailerLineId;
	  	templateHeader.put("TRAILERLINEID", newTrailerLineId);
  	}
	public void setValBeginDelimiter(String newValBeginDelimiter)
	{
		valBeginDelimiter = newValBeginDelimiter;
	  	templateHeader.put("VAL_BEGIN_DELIMITER", newValBeginDelimiter);
	} 
	public void setValEndDelimiter(String newValEndDelimiter)
	{
		valEndDelimiter = newValEndDelimiter;
	  	templateHeader.put("VAL_END_DELIMITER", newValEndDelimiter);
	} 	
	
	/**
	 * Delegates to body, which must be non-null.
	 */
	public ArrayList getRecordList() {
		return body.getRecordList();
	}

	public void setRecordList(ArrayList<Record> recordList) {
		body.setRecordList(recordList);
	}
 
	/**
	 * Counts every record below body at all depths, not counting body itself. For example, two top
	 * records, the first with three children, give 2 + 3 = 5.
	 */
	public int getTotalBodyRecordCount()
	{
		int totalCount=0;
		Record record = getTempBody();
		if(record.getRecordList().size()>0)
		{
			totalCount += record.getRecordList().size();
			totalCount += getTotalBodyRecordCountRecurse(record);
		}
		return totalCount;
	}
	
	/**
	 * Adds the child count of each record in the list and then recurses into those children, so
	 * each record is counted once, at its parent's level.
	 */
	private int getTotalBodyRecordCountRecurse(Record record)
	{
		int totalCount=0;
		for(int i=0; i<record.getRecordList().size(); i++ )
		{
			Record innerRecord = record.getRecordList().get(i);
			if(innerRecord.getRecordList().size()>0)
			{
				totalCount += innerRecord.getRecordList().size();
				totalCount += getTotalBodyRecordCountRecurse(innerRecord);
			}
		}
		return totalCount;
	}

	/**
	 * Returns the conditions whose record type and parent string both match exactly. If the
	 * condition list is null, an empty list is created and stored first. Every condition must have
	 * a non-null record type and parent string.
	 */
	public ArrayList getRecordMappingsForRecord(String recordName, String parent)
	{
		ArrayList retVal = new ArrayList();

		ArrayList mappingConditions = getConditions();

		if (mappingConditions == null) {
			mappingConditions = new ArrayList();
			this.setConditions(mappingConditions);
		}

		for (int i=0; i<mappingConditions.size(); i++) {
			Condition cond = (Condition)mappingConditions.get(i);

			// We are only concerned with getting mappings specific to the record

			if (cond.getRecordType().equals(recordName)) {
				// Also check if the parent matches
				if (cond.getParentString().equals(parent)) {
					retVal.add(cond);
				}
			}
		}

		return retVal;
	}
	
	public Record getBody() {
		return body;
	}

	public void setBody(Record body) {
		this.body = body;
	}
	
	public HashMap getFileFooterMap() {
		return fileFooterMap;
	}

	public void setFileFooterMap(HashMap fileFooterMap) {
		this.fileFooterMap = fileFooterMap;
	}

	public HashMap getFileHeaderMap() {
		return fileHeaderMap;
	}

	public void setFileHeaderMap(HashMap fileHeaderMap) {
		this.fileHeaderMap = fileHeaderMap;
	}
	
	/**
	 * Normalizes separators to / and returns the first segment, but only when there are at least
	 * two segments. For example, acct\grp\t.xml gives acct, t.xml gives an empty string, and a
	 * leading slash also gives an empty string because split makes the first token empty.
	 */
	private String retrieveAccountNameFromPath( String s ) {
	
		if ( s == null) {
			return "";
		}
		
		s =	GeneralUtil.replace( s, "\\", "/" );
		s =	GeneralUtil.replace( s, "\\\\", "/" );
		s =	GeneralUtil.replace( s, "//", "/" );
		String[] tokens = s.split("/");
		if(tokens.length > 0 && tokens.length > 1)
		{
			return tokens[0];
		}
		
		return "";
			
	}
	
	/**
	 * Returns the second segment whenever there are two or more. For example, acct/grp/t.xml gives
	 * grp, but acct/t.xml gives t.xml.
	 */
	private String retrieveWfGroupNameFromPath( String s ) {
		
		if ( s == null) {
			return "";
		}
		
		s =	GeneralUtil.replace( s, "\\", "/" );
		s =	GeneralUtil.replace( s, "\\\\", "/" );
		s =	GeneralUtil.replace( s, "//", "/" );
		String[] tokens = s.split("/");
		if(tokens.length > 0 && tokens.length > 1)
		{
			return tokens[1];
		}
		return "";
	}

	public String getMessageType() {
		return messageType;
	}

	/**
	 * Like the other header setters, this needs a non-null templateHeader and keeps the
	 * MESSAGE_TYPE key in step with the field.
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
		templateHeader.put("MESSAGE_TYPE", messageType);
	}

	public String getTriggerEvent() {
		return triggerEvent;
	}

	public void setTriggerEvent(String triggerEvent) {
		this.triggerEvent = triggerEvent;
		templateHeader.put("TRIGGER_EVENT", triggerEvent);
	}

}
