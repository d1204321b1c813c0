/*
 * Loads an outbound template through OutputTemplateXMLParser and keeps its parts in memory for
 * callers to edit. It writes them back either as an XML document saved under the account root
 * directory or as a JSON string. parseTemplate and initFromOTXMLParser fill the shared state: the
 * template header map, the body, header and trailer loops, and the delimiter, substitution,
 * trading-partner and field-type values copied out of the header. Every later getter, setter and
 * writer reads that state, so a load must run before saveTemplate, getTemplateJSON or any
 * header-backed setter. Both writers walk the same tree: the header first, then each loop through
 * saveLoop or getLoopJSON, whose field lists recurse through saveFieldList or getFieldListJSON
 * into fields, conditions, variables, custom database fields and plugins. Values that may hold
 * separators or paths are URL-encoded on the way out, and PASSWORD values are encrypted with the
 * Crypt instance.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.db.CustomDBField;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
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
 * Extends JSONUtils for the jsonName, addComma and HashMapToJSON helpers that every JSON writer
 * here relies on.
 */
public class OutboundTemplateMaintenance extends JSONUtils implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Built by initFromOTXMLParser with the keys BODY, TEMPLATEHEADER, HEADERLOOP and FOOTERLOOP
	 * pointing at the objects held in the fields below; the writers read those fields, not this
	 * map.
	 */
	private HashMap template;
	/**
	 * Header values keyed by attribute name. String entries become INFO attributes in XML or pairs
	 * in JSON, while the SUBSTITUTEMAP, TRADING_PARTNER and FIELDTYPE entries are copied into
	 * their own fields on load. Header-backed setters write here as well as to their field, so
	 * this map must be non-null before they are called.
	 */
	private HashMap<String, Object> templateHeader;
	/**
	 * Starts empty and is replaced by the parser's map in initFromOTXMLParser; neither writer
	 * outputs it.
	 */
	private HashMap masterVariableMap = new HashMap();
	/**
	 * Values are lists of Substitution objects; both writers iterate only the values, so the map
	 * keys never reach the output.
	 */
	private HashMap substituteMap = null;
	/**
	 * Maps a field-type name to a map of its attributes; each name becomes an element tag in XML
	 * and a TYPE value in JSON.
	 */
	private HashMap fieldTypeMap;
	/**
	 * One attribute map per trading partner, written through addAttributes in XML or HashMapToJSON
	 * in JSON.
	 */
	private ArrayList tradingPartnerList;
	private String lineDelimiter;
	/**
	 * Set only through setTrailerLineId; a load leaves it unchanged and neither writer outputs it.
	 */
	private String trailerLineId;
	private String fileType;
	private String fileTypeVersion;
	private String messageType;
	private String triggerEvent;
	private String delimiter;
	private String groupDelimiter;
	private String subGroupDelimiter;
	private String repetitionDelimiter;
	private String escapeChar;
	private String valBeginDelimiter;
	private String valEndDelimiter;
	/**
	 * Path relative to the account root directory, built by parseTemplate as location, a slash,
	 * then template name; saveTemplate(true) writes to it.
	 */
	private String fileName;
	private String recordDelimiter = null;
	private String trimData = null;
	private String suppAttribMissngFldIdent = null;
    private String suppressEmptyRecords = null;
	private Loop body;
	private Loop headerLoop = null;
	private Loop trailerLoop = null;
	/**
	 * Replaced by a new instance on each saveTemplate call and used only to print the DOM tree.
	 */
	private XMLParserUtil xmlParserUtil;
    /**
     * Key passed with every non-empty PASSWORD value to cryptPlug.encrypt.
     */
    private static final String CRYPTKEY = "REPLACE_WITH_CRYPT_KEY";
    /**
     * Built with the algorithm named by BridgeGateController when the instance is created, and
     * used by addAttributes, saveTemplate and getTemplateJSON for PASSWORD values.
     */
    Crypt cryptPlug = new Crypt(BridgeGateController.getEncryptionAlgorithm()); 
	
	/**
	 * Copies each map entry with a non-empty value onto the element as an attribute and returns
	 * the same element. Keys in the listed set, such as PARENT, VALUE, MASK and PATTERN, are
	 * URL-encoded in UTF-8, so "a b/c" becomes "a+b%2Fc". Any other key keeps its value, with two
	 * exceptions: PASSWORD is encrypted with CRYPTKEY, and a MAPNAME of MAP_ERROR_STRING is
	 * written as ERROR_STRING. Null and empty values are skipped, except an empty RESET_VALUE.
	 */
	public Element addAttributes(Element element, Map<String, String> attributes) throws Exception 
	{
		Iterator i = attributes.entrySet().iterator();
		while (i.hasNext()) 
		{
			// The iterator is raw, so the entry is cast unchecked; a key or value that is not a
			// String fails with ClassCastException when it is read into a String just below.
			Map.Entry<String, String> entry = (Map.Entry<String, String>) i.next();		
			String key = entry.getKey();
			String value = entry.getValue();
			if (value != null && value.length() > 0) 
			{
				// Keys in this list take the URL-encoding branch further down; every other key
				// takes the password and map-name branch.
				if (!key.equals("PARENT") && !key.equals("SOURCE_PARENT") && !key.equals("PARENT2") && !key.equals("VALUE") && !key.equals("FILLCHAR") && !key.equals("START_VALUE")
						&& !key.equals("SUBSTRING") && !key.equals("SUB") && !key.equals("REPLACE") && !key.equals("MASK") && !key.equals("PATTERN") && !key.equals("RANGE_VALUES") && !key.equals("COMMENT") && !key.equals("BY_PASS_VALIDATION_ALLOW_VALUES") && !key.equals("SHOULD_ALLOW_BY_PASS") && !key.equals("FIELD_NAMES")) {
					// Encrypting passwords
					if (key.equals("PASSWORD")){
						if (value != null && value.length() > 0) 
						{ 
							value = this.cryptPlug.encrypt(value, CRYPTKEY);
						}
					}  else if (	"MAPNAME".equals(key)
							    && "MAP_ERROR_STRING".equals(value)
							    ){
						value = "ERROR_STRING";
					}
				} else {
					
					if (value != null) {
						value = URLEncoder.encode((value != null ? value : ""),"UTF-8");
					}
				}
				// Reached only for non-empty values, so this call never writes an empty attribute.
				element.setAttribute(key, value);
			}
			
			// URLEncoding RESET_VALUE
			if ((key.equals("RESET_VALUE")) && value != null) 
			{ 
				element.setAttribute(key, (value != null ? URLEncoder.encode(value,"UTF-8") : "" )); 
			}		
			
		}
		return element;
	}

	public Loop getBody() 
	{
		return body;
	}

	public String getDelimiter() 
	{
		return delimiter;
	}
	
	public String getGroupDelimiter() 
	{
		return groupDelimiter;
	}
	
	public String getSubGroupDelimiter() 
	{
		return subGroupDelimiter;
	}

	public String getRepetitionDelimiter() 
	{
		return repetitionDelimiter;
	}
	
	public String getEscapeChar() 
	{
		return escapeChar;
	}	

	/**
	 * Returns the field itself, so changes the caller makes to the map appear in the next save.
	 */
	public HashMap getFieldTypeMap() 
	{
		return fieldTypeMap;
	}

	public String getFileType() 
	{
		return fileType;
	}
	
	public String getFileTypeVersion() 
	{
		return fileTypeVersion;
	}
	

	public Loop getTrailerLoop() 
	{
		return trailerLoop;
	}

	public Loop getHeaderLoop() 
	{
		return headerLoop;
	}
	
	public String getLineDelimiter() 
	{
		return lineDelimiter;
	}

	public String getRecordDelimiter() 
	{
		return recordDelimiter;
	}
	
	public HashMap getSubstituteMap() 
	{
		return substituteMap;
	}

	/**
	 * The map is built at load time, while setBody, setHeaderLoop, setTrailerLoop and
	 * setTemplateHeader change only the fields, so after those setters its entries can differ from
	 * what the writers use.
	 */
	public HashMap getTemplate() 
	{
		return template;
	}

	public HashMap<String, Object> getTemplateHeader() 
	{
		return templateHeader;
	}
	
	
	public String getTrailerLineId() 
	{
		return trailerLineId;
	}

	public String getTrimData() 
	{
		return trimData;
	}	
	
	public String getValBeginDelimiter() 
	{
		return valBeginDelimiter;
	}

	public String getValEndDelimiter() 
	{
		return valEndDelimiter;
	}	

	/**
	 * Replaces the list the writers read; the TRADING_PARTNER entry in the header map is not
	 * touched and is skipped by both writers because it is not a String.
	 */
	public void setTradingPartnerList(ArrayList tradingPartners) 
	{
		tradingPartnerList = tradingPartners;
	}

	public ArrayList getTradingPartnerList() 
	{
		return tradingPartnerList;
	}
	
	/**
	 * Loads the named template into this instance, replacing the current state, and returns
	 * getTemplateJSON's output, which is "ERROR" if building the JSON threw.
	 */
	public String getTemplateJSON(String outTemplateLocation, String outTemplate) {
		parseTemplate(outTemplateLocation, outTemplate);
		return getTemplateJSON();		
	}
	
	/**
	 * Clears the loops and header, then builds an OutboundTemplate from the location and name and
	 * lets OutputTemplateXMLParser read it before copying its results in. Always returns true.
	 */
	public boolean parseTemplate(String outTemplateLocation, String outTemplate)
	{
		// For location "templates" and name "orders.xml", fileName becomes "templates/orders.xml",
		// which saveTemplate later appends to the account root directory.
		this.fileName = outTemplateLocation + "/" + outTemplate;
		body = null;
		templateHeader = null;
		headerLoop = null;
		trailerLoop = null;
		OutboundTemplate ot = new OutboundTemplate();
		ot.setTemplateFileName(outTemplate);
		ot.setTemplateLocation(outTemplateLocation);
		OutputTemplateXMLParser xmlparser = new OutputTemplateXMLParser(ot);
		// readTemplate(false) is called only when the parser has not already parsed the document,
		// so the file is not read a second time.
		if (!xmlparser.isDocParsed()) {
			xmlparser.readTemplate(false);
		}
		initFromOTXMLParser(xmlparser);
		return true;
	}
	
	/**
	 * Copies the parser's body, header and loops into the fields, rebuilds the template map, then
	 * pulls each header entry that has its own field out of the header by key. A missing key
	 * leaves its field null. The casts expect SUBSTITUTEMAP and FIELDTYPE to be HashMaps,
	 * TRADING_PARTNER an ArrayList and the rest Strings, and throw ClassCastException otherwise. A
	 * null header throws NullPointerException at the first get.
	 */
	public void initFromOTXMLParser(OutputTemplateXMLParser xmlparser){
		body = xmlparser.getBody();
		templateHeader = xmlparser.getTemplateHeader();
		headerLoop = xmlparser.getFileHeaderLoop();
		trailerLoop = xmlparser.getFileFooterLoop();

		// Rebuilt on each load so that its entries point at the newly parsed objects rather than
		// those of a previous template.
		template = new HashMap();
		template.put("BODY", body);
		template.put("TEMPLATEHEADER", templateHeader);
		template.put("HEADERLOOP", headerLoop);
		template.put("FOOTERLOOP", trailerLoop);	
		substituteMap = (HashMap) templateHeader.get("SUBSTITUTEMAP");
		tradingPartnerList = (ArrayList) templateHeader.get("TRADING_PARTNER");
		fieldTypeMap = (HashMap) templateHeader.get("FIELDTYPE");
		recordDelimiter = (String) templateHeader.get("RECORDDELIM");
		lineDelimiter = (String) templateHeader.get("LINEDELIMITER");
		groupDelimiter = (String) templateHeader.get("GROUP_SEPARATOR");
		subGroupDelimiter = (String) templateHeader.get("SUBCOMPONENT_DELIMITER");
		repetitionDelimiter = (String) templateHeader.get("REPETITION_DELIMITER");
		trimData = (String) templateHeader.get("TRIMDATA");
		suppAttribMissngFldIdent = (String) templateHeader.get("SUPP_ATTRIB_MSSNG_FIELD_IDENTIFIER");
		fileType = (String) templateHeader.get("FILETYPE");
		fileTypeVersion = (String) templateHeader.get("FILETYPE_VERSION");
		messageType = (String) templateHeader.get("MESSAGE_TYPE");
		triggerEvent = (String) templateHeader.get("TRIGGER_EVENT");
		delimiter = (String) templateHeader.get("DELIMITER");
		escapeChar = (String) templateHeader.get("ESCAPE_CHARACTER");
		valBeginDelimiter = (String) templateHeader.get("VAL_BEGIN_DELIMITER");
		valEndDelimiter = (String) templateHeader.get("VAL_END_DELIMITER");
		this.masterVariableMap  = xmlparser.getMasterVariableMap();
	}
	
	
	/**
	 * Same as saveTemplate(true): builds the XML, writes it to disk and returns its text.
	 */
	public String saveTemplate() 
	{
		return saveTemplate(true);
		
	}
	
	/**
	 * Builds a DOM tree rooted at TEMPLATE and returns it printed as text, writing it to the
	 * account root directory plus fileName only when doSave is true. The children appear in the
	 * order TEMPLATE_HEADER, optional FILE_HEADER, BODY, optional FILE_TRAILER. On any exception
	 * it prints or logs the error and returns "ERROR". It needs a loaded or set header, since the
	 * header map is written to without a null check.
	 */
	public String saveTemplate(boolean doSave) 
	{
		StringBuffer req = new StringBuffer();
		
		
		try 
		{
			// The DOM implementation is loaded by class name, so the Xerces class must be on the
			// classpath; if it is not, the exception is caught below and the method returns
			// "ERROR".
			Document doc = (Document) Class.forName("org.apache.xerces.dom.DocumentImpl").newInstance();
			Element root = doc.createElement("TEMPLATE");
		 
			Element tempHeader = doc.createElement("TEMPLATE_HEADER");
			// VERSION and BUILD are stored in the header map itself, so they stay there after the
			// call and are also written out as INFO attributes.
			templateHeader.put("VERSION", Version.getVersion());
			templateHeader.put("BUILD", Version.getBuild());
			Set thKS = templateHeader.keySet();
			Iterator i = thKS.iterator();
			while (i.hasNext()) 
			{
				String key = (String) i.next();
				Object obj = templateHeader.get(key);
				// Only String entries become INFO elements, one element with a single attribute
				// per key. Map and list entries such as SUBSTITUTEMAP are skipped here and written
				// from their own fields below.
				if (obj instanceof String) {
					String value = (String) obj;
					Element info = doc.createElement("INFO");
					// Delimiter and free-text keys are URL-encoded, so a line delimiter made of
					// carriage return and line feed is stored as %0D%0A.
					if (key.equals("DELIMITER") 
							|| key.equals("SUBCOMPONENT_DELIMITER") 
							|| key.equals("REPETITION_DELIMITER")
							|| key.equals("GROUP_SEPARATOR") 
							|| key.equals("ESCAPE_CHARACTER") 
							|| key.equals("LINEDELIMITER")
							|| key.equals("GLOBAL_REPLACE") 
							|| key.equals("GLOBAL_DATA_TYPE_REPLACE")
							|| key.equals("NOTES") 
							|| key.equals("SUBSTRING")
					) {
						try {
							if (value != null) {
								value = URLEncoder.encode(	(value != null ? value : "")
															, "UTF-8");
							}
						} catch (Exception e) {
							// If encoding fails, the failure is logged and the value is written
							// unencoded.
							Log.debug(this.getClass(), "Exception decoding delimiter: "+value);
							e.printStackTrace();
						}
					} else if (key.equals("PASSWORD")) {
						// Empty passwords are written as they are; any other password is encrypted
						// with CRYPTKEY before it becomes an attribute.
						if (value != null && value.length() > 0) { 
							value = this.cryptPlug.encrypt(value, CRYPTKEY);
						}
					} else if (	"MAPNAME".equals(key)
							    && "MAP_ERROR_STRING".equals(value)
							    ){
						value = "ERROR_STRING";
					}
					info.setAttribute(key, value);
					tempHeader.appendChild(info);				
				}
			}		
		
			// Each Substitution becomes one SUBSTITUTE element under a single SUBSTITUTEMAP.
			// Booleans are written as TRUE or FALSE through toUpperCase. PARENT, VALUE and
			// REPLACEMENT are URL-encoded, and a null value for them is written as an empty
			// string. MAPPED_FROM_XML_ATTRIBUTE appears only when true.
			if (substituteMap != null && substituteMap.size() > 0) 
			{
				Element eSubstMap = doc.createElement("SUBSTITUTEMAP");
				Iterator smi = substituteMap.values().iterator();
				while(smi.hasNext()) {
					ArrayList subList = (ArrayList) smi.next();
					Iterator sitr = subList.iterator();
					while(sitr.hasNext()) {
						Substitution sub = (Substitution) sitr.next();
						Element eSubstitute = doc.createElement("SUBSTITUTE");
						eSubstitute.setAttribute("RECORD_TYPE", sub.getRecordType());
						eSubstitute.setAttribute("PARENT", (sub.getParentString() != null ? URLEncoder.encode(sub.getParentString(),"UTF-8") : ""));
						eSubstitute.setAttribute("MAPNAME", sub.getMapName());
						eSubstitute.setAttribute("COMPARE", sub.getCompare());
						eSubstitute.setAttribute("COMPARE_ACTION_IGNORECASE", (sub.getCompareActionIgnoreCase()+"").toUpperCase());
						eSubstitute.setAttribute("COMPARE_ACTION_TRIM", (sub.getCompareActionTrim()+"").toUpperCase());
						eSubstitute.setAttribute("COMPARE_ACTION_NOT", (sub.getCompareActionNot()+"").toUpperCase());
						eSubstitute.setAttribute("VALUE", (sub.getCompareValue() != null ? URLEncoder.encode(sub.getCompareValue(),"UTF-8") : ""));
						eSubstitute.setAttribute("REPLACEMENT", (sub.getReplacementValue()!=null ? URLEncoder.encode(sub.getReplacementValue(),"UTF-8") : ""));
						eSubstitute.setAttribute("SEQ_ORDER", sub.getSeqOrder()+"");
						eSubstitute.setAttribute("REPLACE_ENTIRE_FLD", (sub.isReplaceEntireField()+"").toUpperCase());
						if (sub.isMappedFromXMLAttribute()) { eSubstitute.setAttribute("MAPPED_FROM_XML_ATTRIBUTE", "TRUE"); }
						eSubstMap.appendChild(eSubstitute);
					}
				}
				tempHeader.appendChild(eSubstMap);
			}
	
			// Each trading partner map becomes its own TRADING_PARTNER element through
			// addAttributes, so empty values are dropped and passwords are encrypted.
			if (tradingPartnerList != null && tradingPartnerList.size() > 0) 
			{
				Iterator tpItr = tradingPartnerList.iterator();
				while(tpItr.hasNext()) {
					HashMap tpMap = (HashMap) tpItr.next();
					Element eTradingPartnerMap = doc.createElement("TRADING_PARTNER");
					addAttributes(eTradingPartnerMap, tpMap);
					tempHeader.appendChild(eTradingPartnerMap);
				}
			}
			// The FIELDTYPE element is always created but is appended only when fieldTypeMap is
			// set. Each field-type name becomes the tag of a child element, so it must be a valid
			// XML element name or createElement throws. Only String attributes are kept, and
			// FILLCHAR is URL-encoded, so a space fill character is stored as "+".
			Element fieldType = doc.createElement("FIELDTYPE");
			if (fieldTypeMap != null) 
			{
				Set ftmKS = fieldTypeMap.keySet();
				Iterator fti = ftmKS.iterator();
				while (fti.hasNext()) 
				{
					String fieldTypeKey = (String)fti.next();
					HashMap ftMap = (HashMap) fieldTypeMap.get(fieldTypeKey);
					Set ftKS = ftMap.keySet();
					Element eFieldType = doc.createElement(fieldTypeKey);
					Iterator ksi = ftKS.iterator();
					while(ksi.hasNext()) {
						String key = (String) ksi.next();
						Object obj = ftMap.get(key);
						if (obj instanceof String) {
							String value = (String) obj;
							if (key.equals("FILLCHAR") && value != null) 
							{ 
								value = URLEncoder.encode((value != null ? value : ""),"UTF-8");
							}				
							eFieldType.setAttribute(key, value);
						}
					}
					fieldType.appendChild(eFieldType);
				}
				tempHeader.appendChild(fieldType);	
			}
			root.appendChild(tempHeader);

			// saveLoop returns false for a loop whose field list is null or empty, so such a
			// header or trailer is left out. A null loop returns true and yields an empty
			// FILE_HEADER or FILE_TRAILER element. BODY is appended whatever saveLoop returns.
			Element headerElement = doc.createElement("FILE_HEADER");
			if (saveLoop(headerElement, headerLoop, doc)) 
			{
				root.appendChild(headerElement);				
			}
			Element bodyElement = doc.createElement("BODY");
			saveLoop(bodyElement, body, doc);
			root.appendChild(bodyElement);
			Element footerElement = doc.createElement("FILE_TRAILER");
			if (saveLoop(footerElement, trailerLoop, doc)) 
			{
				root.appendChild(footerElement);
			}
			 
			doc.appendChild(root);
			// The buffer returned by printDOMTree replaces req, and its text is both what gets
			// written and what the method returns.
			xmlParserUtil = new XMLParserUtil();
			req = xmlParserUtil.printDOMTree(doc, req, "Doc", true);
			if (doSave) {
				 // The file path is the account root directory, a slash, then fileName; the text
				 // is written in UTF8.
				 UnicodeSupport.outToFile(BridgeGateController.getInstance().getAccountRootDir() + "/" + fileName, req, "UTF8");
			}
		}
		catch (FileNotFoundException fnfe) 
		{
			// A message containing "Access is denied" is logged as a warning, and any other
			// missing-file error prints a stack trace; both cases return "ERROR".
			if (fnfe.getLocalizedMessage().contains("Access is denied")) {
				Log.warn(this.getClass(), "Outbound template NOT saved : " + fnfe.getLocalizedMessage() );
			} else {
				fnfe.printStackTrace();
			}
			return "ERROR";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "ERROR";
		} 
		return req.toString();
	}
	
	/**
	 * Builds the same content as saveTemplate as a JSON object keyed TEMPLATE, without writing a
	 * file, and returns "ERROR" if anything throws. Header keys, field-type names and field-type
	 * attributes are sorted, so they come out in alphabetical order. Like saveTemplate, it stores
	 * VERSION and BUILD into the header map and needs a non-null header.
	 */
	public String getTemplateJSON()
	{
		StringBuilder json = new StringBuilder();
		try 
		{
			Document doc = (Document) Class.forName("org.apache.xerces.dom.DocumentImpl").newInstance();
			json.append("{\"TEMPLATE\": {" );
			json.append("\"TEMPLATE_HEADER\": {") ;
			// fileType is refreshed from the header before any loop is written, because
			// getIconDisplay reads it for every ICON_DISPLAY value. A header without FILETYPE
			// makes that lookup throw on equalsIgnoreCase, and the method then returns "ERROR".
			fileType = (String) templateHeader.get("FILETYPE");
			templateHeader.put("VERSION", Version.getVersion());
			templateHeader.put("BUILD", Version.getBuild());
			// The keys are copied into a list and sorted, which requires them to be mutually
			// comparable, as Strings are.
			ArrayList thKS = new ArrayList(templateHeader.keySet());
			Collections.sort(thKS);
			Iterator i = thKS.iterator();
			while (i.hasNext()) 
			{
				addComma(json);
				String key = (String) i.next();
				Object obj = templateHeader.get(key);
				if (obj instanceof String) {
					String value = (String) obj;
					
					if (key.equals("DELIMITER") 
							|| key.equals("SUBCOMPONENT_DELIMITER") 
							|| key.equals("REPETITION_DELIMITER")
							|| key.equals("GROUP_SEPARATOR") 
							|| key.equals("ESCAPE_CHARACTER") 
							|| key.equals("LINEDELIMITER")
							|| key.equals("GLOBAL_REPLACE") 
							|| key.equals("GLOBAL_DATA_TYPE_REPLACE")
							|| key.equals("NOTES") 
							|| key.equals("SUBSTRING")
					) {
						try {
							if (value != null) {
								value = URLEncoder.encode(	(value != null ? value : "")
															, "UTF-8");
							}
						} catch (Exception e) {
							Log.debug(this.getClass(), "Exception decoding delimiter: "+value);
							e.printStackTrace();
						}
					} else if (key.equals("PASSWORD")) {
						if (value != null && value.length() > 0) { 
							value = this.cryptPlug.encrypt(value, CRYPTKEY);
						}
					} else if (	"MAPNAME".equals(key)
							    && "MAP_ERROR_STRING".equals(value)
							    ){
						value = "ERROR_STRING";
					}
					json.append(this.jsonName(key, value, false)) ;				
				}
			}		
			json.append("}");
			// Substitutions from all map entries are emitted into one flat JSON array. Each list
			// is sorted in place first, so the stored lists keep the sorted order afterwards, and
			// Substitution must be Comparable or the sort throws ClassCastException.
			if (substituteMap != null && substituteMap.size() > 0) 
			{
				json.append(",\"SUBSTITUTEMAP\": [");
				doc.createElement("SUBSTITUTEMAP");
				Iterator smi = substituteMap.values().iterator();
				while(smi.hasNext()) {
					addComma(json);
					ArrayList subList = (ArrayList) smi.next();
					Collections.sort(subList);
					Iterator sitr = subList.iterator();
					while(sitr.hasNext()) {
						addComma(json);
						json.append("{");
						Substitution sub = (Substitution) sitr.next();
						doc.createElement("SUBSTITUTE");
						json.append(this.jsonName("RECORD_TYPE", sub.getRecordType(),true)); 
						json.append(this.jsonName("PARENT", (sub.getParentString() != null ? URLEncoder.encode(sub.getParentString(),"UTF-8") : ""),true));
						json.append(this.jsonName("MAPNAME", sub.getMapName(),true));
						json.append(this.jsonName("COMPARE", sub.getCompare(),true));
						json.append(this.jsonName("COMPARE_ACTION_IGNORECASE", (sub.getCompareActionIgnoreCase()+"").toUpperCase(),true));
						json.append(this.jsonName("COMPARE_ACTION_TRIM", (sub.getCompareActionTrim()+"").toUpperCase(),true));
						json.append(this.jsonName("COMPARE_ACTION_NOT", (sub.getCompareActionNot()+"").toUpperCase(),true));
						json.append(this.jsonName("VALUE", (sub.getCompareValue() != null ? URLEncoder.encode(sub.getCompareValue(),"UTF-8") : ""),true));
						json.append(this.jsonName("REPLACEMENT", (sub.getReplacementValue()!=null ? URLEncoder.encode(sub.getReplacementValue(),"UTF-8") : "") )) ; addComma(json);
						json.append(this.jsonName("SEQ_ORDER", sub.getSeqOrder()+"",true));
						json.append(this.jsonName("REPLACE_ENTIRE_FLD", (sub.isReplaceEntireField()+"").toUpperCase(),true));
						if (sub.isMappedFromXMLAttribute()) { addComma(json); json.append(this.jsonName("MAPPED_FROM_XML_ATTRIBUTE", "TRUE")); }
						json.append("}");
					}
				}
				json.append("]");
			}
	
			// Each trading partner map is written as one JSON value by HashMapToJSON, in list
			// order.
			if (tradingPartnerList != null && tradingPartnerList.size() > 0) 
			{
				json.append(",\"TRADING_PARTNER\": [");
				Iterator tpItr = tradingPartnerList.iterator();
				while(tpItr.hasNext()) {
					addComma(json);
					HashMap tpMap = (HashMap) tpItr.next();
					json.append(this.HashMapToJSON(tpMap,true));
				}
				json.append("]");
			}
			// Each field type becomes an object that starts with a TYPE pair holding the
			// field-type name, followed by its String attributes in sorted order; FILLCHAR is
			// URL-encoded as in saveTemplate.
			if (fieldTypeMap != null) 
			{
				ArrayList ftmKS = new ArrayList(fieldTypeMap.keySet());
				Collections.sort(ftmKS);
				json.append(",\"FIELDTYPE\": [");
				Iterator fti = ftmKS.iterator();
				while (fti.hasNext()) 
				{
					addComma(json);
					String fieldTypeKey = (String)fti.next();
					HashMap ftMap = (HashMap) fieldTypeMap.get(fieldTypeKey);
					ArrayList ftKS = new ArrayList(ftMap.keySet());
					Collections.sort(ftKS);
					json.append("{" + this.jsonName("TYPE", fieldTypeKey) );
					Iterator ksi = ftKS.iterator();
					while(ksi.hasNext()) {
						String key = (String) ksi.next();
						Object obj = ftMap.get(key);
						if (obj instanceof String) {
							String value = (String) obj;
							addComma(json);
							if (key.equals("FILLCHAR") && value != null) { 
								value = URLEncoder.encode((value != null ? value : ""),"UTF-8");
							}						
							json.append(this.jsonName(key, value,false)) ;
						}
					}
					json.append("}");
				}
				json.append("]");	
			}
			
			// The three loops are added under FILE_HEADER, BODY and FILE_TRAILER; getLoopJSON
			// returns an empty string for a null loop.
			json.append(",");
			json.append(this.getLoopJSON("FILE_HEADER", headerLoop));
			json.append(",");
			json.append(this.getLoopJSON("BODY", body));
			json.append(",");
			json.append(this.getLoopJSON("FILE_TRAILER", trailerLoop));



			json.append("}");
			json.append("}");
		}
		catch (FileNotFoundException fnfe) 
		{
			if (fnfe.getLocalizedMessage().contains("Access is denied")) {
				Log.warn(this.getClass(), "Outbound template NOT saved : " + fnfe.getLocalizedMessage() );
			} else {
				fnfe.printStackTrace();
			}
			return "ERROR";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "ERROR";
		} 
		return json.toString();
	}
	
	/**
	 * Writes a field-group loop as a named object: first its field-group flags, then the ordinary
	 * loop content from getLoopJSON. getLoopJSON is called with a null element, so it adds no key
	 * or braces of its own. The builder starts with a comma. ICON_DISPLAY uses the FIELD_GROUP
	 * kind with the repeating flag, so in a file that is neither XML nor DATABASE a loop
	 * representing a repeating field shows REPEATING_FIELD_GROUP.
	 */
	public String getFieldGroupLoopJSON(String element, Loop loop) throws Exception {

		StringBuilder json = new StringBuilder(",");
		FieldGroupLoop fgl = (FieldGroupLoop) loop;
		json.append(TextUtil.quoteJSON(element) + ": {");
		json.append(this.jsonName("FIELD_GROUP", "TRUE",true));
		if (fgl.getHl7DataType() != null) {  json.append(this.jsonName("HL7_DATA_TYPE", fgl.getHl7DataType(),true)); }
		if (fgl.getComponentType() != null) {  json.append(this.jsonName("COMPONENT_TYPE", fgl.getComponentType(),true)); }
		if (fgl.getField() != null && fgl.getField().isRepeatingField()) {  json.append(this.jsonName("REPEATING", "TRUE",true)); }
		if (fgl.isRepresentingRepeatingField()) {  json.append(this.jsonName("REPRESENTS_REPEATING_FIELD", "TRUE",true)); }
		json.append(this.jsonName("ELEMENT_ID", fgl.getElementId(),true));
		json.append(this.jsonName("ICON_DISPLAY", getIconDisplay(this.fileType, "FIELD_GROUP", fgl.isRepresentingRepeatingField() + ""),true));
		json.append(this.getLoopJSON(null, loop));
		json.append("}");
		return json.toString();
	}

	
	/**
	 * Sets the field-group attributes on the element, then hands it to saveLoop for the shared
	 * loop attributes and children, returning saveLoop's result. REPEATING is written when the
	 * underlying field repeats, and REPRESENTS_REPEATING_FIELD when the loop itself stands for
	 * one. Each flag is left out rather than written as FALSE.
	 */
	public boolean saveFieldGroupLoop(Element element, Loop loop, Document doc)throws Exception {
		FieldGroupLoop fgl = (FieldGroupLoop) loop;
		element.setAttribute("FIELD_GROUP", "TRUE");
		if (fgl.getHl7DataType() != null) {  element.setAttribute("HL7_DATA_TYPE", fgl.getHl7DataType()); }
		if (fgl.getComponentType() != null) {  element.setAttribute("COMPONENT_TYPE", fgl.getComponentType()); }
		if (fgl.getField() != null && fgl.getField().isRepeatingField()) {  element.setAttribute("REPEATING", "TRUE"); }
		if (fgl.isRepresentingRepeatingField()) {  element.setAttribute("REPRESENTS_REPEATING_FIELD", "TRUE"); }
		element.setAttribute("ELEMENT_ID", fgl.getElementId());
		return saveLoop(element, loop, doc);
	}
	
	/**
	 * Writes the loop's attributes as JSON pairs under the same names saveLoop uses, followed by
	 * its hidden field, edit rules, XML attributes and nested RECORD_DETAILS. With a non-null
	 * element the result is wrapped as that key with an object. With null, only the inner content
	 * is returned, as getFieldGroupLoopJSON needs. A null loop gives an empty string. The
	 * single/multi flag is named RECORD here but LOOP in XML, and ICON_DISPLAY exists only here.
	 */
	public String getLoopJSON(String element, Loop loop) throws Exception 
	{
		StringBuilder json = new StringBuilder("");
		if (loop == null) { return ""; }
		if (element != null) {	json.append(TextUtil.quoteJSON(element) + ": {"); }
		// URLEncoding PARENT
		if (loop.getParentString() != null && loop.getParentString().length() > 0) {  json.append(this.jsonName("PARENT", URLEncoder.encode(loop.getParentString(),"UTF-8"),true)); }
		// The BODY loop's element name is not written; nested loops are passed the key RECORD, so
		// they keep theirs.
		if (loop.getElementName() != null && loop.getElementName().length() > 0 && !"BODY".equals(element) ) {  json.append(this.jsonName("ELEMENT_NAME", loop.getElementName(),true)); }
		if (loop.getType() != null && loop.getType().length() > 0) { json.append(this.jsonName("TYPE", loop.getType(),true)); }
		if (loop.getFileType() != null && loop.getFileType().length() > 0) { json.append(this.jsonName("FILE_TYPE", loop.getFileType(),true)); }
		if (loop.getDescription() != null && loop.getDescription().length() > 0) { json.append(this.jsonName("DESCRIPTION", loop.getDescription(),true)); }
		
		// statements
		if (loop.getStatement() != null && loop.getStatement().length() > 0) 
		{ 
			// ON_STATEMENT_ERROR_FLIP and UNIQUE are written only together with a non-empty
			// statement.
			json.append(this.jsonName("STATEMENT", loop.getStatement(),true)); 
			json.append(this.jsonName("ON_STATEMENT_ERROR_FLIP", loop.getOnStatementErrorInsertUpdate()+"",true)); 
			json.append(this.jsonName("UNIQUE",loop.getCheckFieldChange()+"",true));
		}
		if (loop.getLoopSourceName()  != null && loop.getLoopSourceName().length()  > 0) { json.append(this.jsonName("LOOP_SOURCE_NAME",   loop.getLoopSourceName(),true));  }
		if (loop.getLoopSourceRepetitionIndex()  != null && !loop.getLoopSourceRepetitionIndex().isEmpty()) { json.append(this.jsonName("LOOP_SOURCE_REPETITION_INDEX",   loop.getLoopSourceRepetitionIndex(),true));  }
		if (loop.getLoopSourceMappedFromInboundXMLAttribute(     )       ) { json.append(this.jsonName("MAPPED_FROM_XML_ATTRIBUTE",loop.getLoopSourceMappedFromInboundXMLAttribute() ? "TRUE" : "FALSE",true));   }  
		if (loop.getWfItemId() != null) 
		{ 
			json.append(this.jsonName("WF_ITEM_ID", loop.getWfItemId(),true)); 
		}
		if (loop.getWfItemLocation() != null) 
		{ 
			json.append(this.jsonName("WF_ITEM_LOCATION", loop.getWfItemLocation(),true));
		}
		if (loop.getTableName() != null && loop.getTableName().length() > 0) { json.append(this.jsonName("TABLE_NAME", loop.getTableName(),true)); }
		if (loop.getDatabaseSchema() != null && loop.getDatabaseSchema().length() > 0) 
		{ 
			json.append(this.jsonName("SCHEMA_NAME", loop.getDatabaseSchema(),true)); 
		}
		if (loop.isSingle()) { json.append(this.jsonName("RECORD", "SINGLE",true)); }				// SINGLE represents a non-looping record type
		else { json.append(this.jsonName("RECORD", "MULTI",true)); }								// MULTI represents a looping record type
		// A looping record passes "true" as the repeating flag. In an XML file a MULTI loop
		// therefore shows REPEATING_ELEMENT and a SINGLE loop shows ELEMENT; in a DATABASE file
		// both show QUERY.
		json.append(this.jsonName("ICON_DISPLAY", getIconDisplay(this.fileType, "RECORD", (!loop.isSingle()) + ""),true));
		if (loop.isResetLoop) { json.append(this.jsonName("LOOP_RESET", "TRUE",true)); }
		// AUTO_DELIMIT appears only when automatic record delimiting is off, and never for a
		// DATABASE file.
		if (!loop.getUseAutoRecordDelimiter() && !"DATABASE".equals(this.fileType)) { json.append(this.jsonName("AUTO_DELIMIT","FALSE",true)); }
		if (loop.isCountLoops()) { json.append(this.jsonName("LOOP_COUNT", "TRUE",true)); }			// LOOP_COUNT counts loop iterations
		if (loop.isProcessLast()) { json.append(this.jsonName("PROCESS_LAST", "TRUE",true)); }		// PROCESS_LAST keeps the record from processing until the end
		if (loop.isGlobalCountSegments()) { json.append(this.jsonName("GLOBAL_SEGMENT_COUNT", "TRUE",true)); }
		if (loop.isCountSegments()) { json.append(this.jsonName("SEGMENT_COUNT", "TRUE",true)); }
		if (loop.isXMLRecord()) { json.append(this.jsonName("XML_RECORD", "TRUE",true)); }
		if (loop.getSegmentId() != null && !loop.getSegmentId().isEmpty() ) 
		{ 
			json.append(this.jsonName("SEGMENT_ID", loop.getSegmentId() ,true)); 
		}
		if (loop.getPositionNumber() != null && !loop.getPositionNumber().isEmpty()) 
		{ 
			json.append(this.jsonName("POSITION_NUMBER", loop.getPositionNumber(),true)); 
		}
		if (loop.getLoopId() != null && !loop.getLoopId().isEmpty() ) 
		{ 
			json.append(this.jsonName("LOOP_ID", loop.getLoopId() ,true)); 
		}
		if (loop.getSequence() != null && !loop.getSequence().isEmpty() ) 
		{ 
			json.append(this.jsonName("SEQUENCE", loop.getSequence(),true)); 
		}
		if (loop.getArea() != null && !loop.getArea().isEmpty() ) 
		{ 
			json.append(this.jsonName("EDI_AREA", loop.getArea(),true)); 
		}		
		
		json.append(this.jsonName("EMPTY_ACTION", loop.getEmptyLoopAction().name(),true));  // EMPTY_ACTION is stored by its name
		
		// SUPPRESS_ARRAY 
		// 
		// Suppress (or strip/pull out) the array that encloses the nodes for this loop element
		json.append(this.jsonName("SUPPRESS_ARRAY", loop.isSuppressArray() ? "TRUE" : "FALSE",true)); 
		json.append(this.jsonName("SUPPRESS_ARRAY_NAME", loop.isSuppressArrayNameAndBraces() ? "TRUE" : "FALSE",true));
		json.append(this.jsonName("SUPPRESS_BRACES"    , loop.isSuppressBraces()             ? "TRUE" : "FALSE",true));
		// Every optional pair after this point is written with an explicit leading comma in the
		// code.
		json.append(this.jsonName("SUPPRESS_ARRAY_NAME_ONLY", loop.isSuppressArrayNameOnly() ? "TRUE" : "FALSE",false));
		
		// URLEncoding Error Type
		String errorTypes = loop.getErrorTypesAsString();
		// All error types arrive as one string and are URL-encoded as a whole.
		if (errorTypes != null && errorTypes.length() > 0) { 
			errorTypes = URLEncoder.encode(errorTypes,"UTF-8");
			json.append("," + this.jsonName("ERROR_TYPE", errorTypes,true)); 			
		}
		// A source type of RELATION is never written.
		if (loop.getSourceType() != null && loop.getSourceType().length() > 0 && !loop.getSourceType().equals("RELATION")) { json.append("," + this.jsonName("SOURCE_TYPE", loop.getSourceType(),true)); }
		// URLEncoding Source Parent
		if (loop.getSourceTypeParent() != null && loop.getSourceTypeParent().length() > 0) { json.append("," + this.jsonName("SOURCE_PARENT", URLEncoder.encode(loop.getSourceTypeParent()  ,"UTF-8"),true)); }
		
		// The loop's own field is written only when saveHiddenField allows it, as a FIELD object
		// built from its template attributes.
		if (loop.getField() != null && loop.saveHiddenField()) 
		{
			json.append(",\"FIELD\" : {");
			json.append(this.HashMapToJSON(loop.getField().getTemplateAttribs(), false));
			json.append("}");
		}
		// Edit rules and record rules go into one EDIT_RULE array, edit rules first, and each
		// rule's attribute map becomes one object.
		ArrayList tempList = new ArrayList();
		tempList.addAll(loop.getEditRuleList());
		tempList.addAll(loop.getRecordRules());
		if (tempList.size() > 0) 
		{
			json.append(",\"EDIT_RULE\" : ["); 
			Iterator rrlItr = tempList.iterator();
			while(rrlItr.hasNext()) 
			{
				EditRule rule = (EditRule) rrlItr.next();
				addComma(json);
				json.append("{");
				json.append(this.HashMapToJSON(rule.getAttribMap(),false));
				json.append("}");
			}
			json.append("]");
		}
		// getXMLAttributeList is used without a null check, so the loop must return a list, even
		// an empty one.
		ArrayList attribList = loop.getXMLAttributeList();
		if (attribList.size() > 0) 
		{
			json.append(", \"ATTRIBUTE_LIST\" : {");
			json.append(this.getFieldListJSON(attribList));
			json.append("}");					
		}
		// Nested records, fields and other items go through getFieldListJSON, which calls back
		// into getLoopJSON for nested loops, so the recursion goes as deep as the template's
		// nesting.
		ArrayList fieldList = loop.getFieldList();
		if (fieldList != null && fieldList.size() > 0) 
		{
			json.append(", \"RECORD_DETAILS\" : [");
			json.append(this.getFieldListJSON(fieldList));
			json.append("]");
		}		
		if (element != null) {	json.append("}"); }
		return json.toString();
	}
	
	/**
	 * Writes the loop's attributes onto the given element, then appends FIELD, EDIT_RULE and
	 * ATTRIBUTE_LIST children and the items of its field list. Returns true for a null loop, which
	 * writes nothing, and for a loop with a non-empty field list. Returns false when the field
	 * list is null or empty; saveTemplate uses that to leave out an empty file header or trailer.
	 * Nested loops are saved recursively through saveFieldList.
	 */
	public boolean saveLoop(Element element, Loop loop, Document doc)throws Exception 
	{
		boolean retVal = true;
		if (loop == null) 
		{
			return true;
		}
		Element eRecordRule;
		if (loop.getParentString() != null && loop.getParentString().length() > 0) 
		{
			// URLEncoding PARENT
			element.setAttribute("PARENT", URLEncoder.encode(loop.getParentString(),"UTF-8"));
		}
		
		// The check compares the tag name, so the BODY element created in saveTemplate never
		// carries ELEMENT_NAME, while nested LOOP elements do.
		if (loop.getElementName() != null && loop.getElementName().length() > 0 && !"BODY".equals(element.getNodeName())) 
		{
			element.setAttribute("ELEMENT_NAME", loop.getElementName());
		}
		if (loop.getType() != null && loop.getType().length() > 0) 
		{
			element.setAttribute("TYPE", loop.getType());
		}
		if (loop.getFileType() != null && loop.getFileType().length() > 0) 
		{
			element.setAttribute("FILE_TYPE", loop.getFileType());
		}
		if (loop.getDescription() != null && loop.getDescription().length() > 0) 
		{
			element.setAttribute("DESCRIPTION", loop.getDescription());
		}
		
		if (loop.getStatement() != null && loop.getStatement().length() > 0) 
		{ 
			element.setAttribute("STATEMENT", loop.getStatement()); 
			element.setAttribute("ON_STATEMENT_ERROR_FLIP", loop.getOnStatementErrorInsertUpdate()+""); 
			element.setAttribute("UNIQUE",loop.getCheckFieldChange()+"");
		}
		if (loop.getLoopSourceName()  != null && loop.getLoopSourceName().length()  > 0) { element.setAttribute("LOOP_SOURCE_NAME",   loop.getLoopSourceName());  }
		if (loop.getLoopSourceRepetitionIndex()  != null && !loop.getLoopSourceRepetitionIndex().isEmpty()) { element.setAttribute("LOOP_SOURCE_REPETITION_INDEX",   loop.getLoopSourceRepetitionIndex());  }
		if (loop.getLoopSourceMappedFromInboundXMLAttribute(     )       ) { element.setAttribute("MAPPED_FROM_XML_ATTRIBUTE",loop.getLoopSourceMappedFromInboundXMLAttribute() ? "TRUE" : "FALSE");   }  
		if (loop.getWfItemId() != null) 
		{ 
			element.setAttribute("WF_ITEM_ID", loop.getWfItemId()); 
		}
		if (loop.getWfItemLocation() != null) 
		{ 
			element.setAttribute("WF_ITEM_LOCATION", loop.getWfItemLocation());
		}
		
		if (loop.getTableName() != null && loop.getTableName().length() > 0) 
		{
			element.setAttribute("TABLE_NAME", loop.getTableName());
		}
		if (loop.getDatabaseSchema() != null && loop.getDatabaseSchema().length() > 0) 
		{
			element.setAttribute("SCHEMA_NAME", loop.getDatabaseSchema());
		}
		// XML uses the attribute name LOOP for what getLoopJSON calls RECORD.
		if (loop.isSingle()) { element.setAttribute("LOOP", "SINGLE"); }				// SINGLE represents a non-looping record type
		else { element.setAttribute("LOOP", "MULTI"); }									// MULTI represents a looping record type
		if (loop.isResetLoop) {    element.setAttribute("LOOP_RESET", "TRUE"); }
		if (!loop.getUseAutoRecordDelimiter() && !"DATABASE".equals(this.fileType))
		{
			element.setAttribute("AUTO_DELIMIT","FALSE");
		}
		if (loop.isCountLoops()) { element.setAttribute("LOOP_COUNT", "TRUE"); }			// LOOP_COUNT counts loop iterations
		if (loop.isProcessLast()) { element.setAttribute("PROCESS_LAST", "TRUE"); }			// PROCESS_LAST keeps the record from processing until the end
		if (loop.isGlobalCountSegments()) { element.setAttribute("GLOBAL_SEGMENT_COUNT", "TRUE"); }
		if (loop.isCountSegments()) { element.setAttribute("SEGMENT_COUNT", "TRUE"); }
		if (loop.isXMLRecord()) { element.setAttribute("XML_RECORD", "TRUE"); }
		if (loop.getSegmentId() != null && !loop.getSegmentId().isEmpty() ) 
		{ 
			element.setAttribute("SEGMENT_ID", loop.getSegmentId() ); 
		}
		if (loop.getPositionNumber() != null && !loop.getPositionNumber().isEmpty()) 
		{ 
			element.setAttribute("POSITION_NUMBER", loop.getPositionNumber()); 
		}
		if (loop.getLoopId() != null && !loop.getLoopId().isEmpty() ) 
		{ 
			element.setAttribute("LOOP_ID", loop.getLoopId() ); 
		}
		if (loop.getSequence() != null && !loop.getSequence().isEmpty() ) 
		{ 
			element.setAttribute("SEQUENCE", loop.getSequence() ); 
		}
		if (loop.getArea() != null && !loop.getArea().isEmpty() ) 
		{ 
			element.setAttribute("EDI_AREA", loop.getArea() ); 
		}
		
		// getEmptyLoopAction must not return null. The enum constant's name is written, so
		// renaming a constant changes what is saved.
		element.setAttribute("EMPTY_ACTION", loop.getEmptyLoopAction().name());
		
		// SUPPRESS_ARRAY 
		// 
		// Suppress (or strip/pull out) the array that encloses the nodes for this loop element
		element.setAttribute("SUPPRESS_ARRAY",       loop.isSuppressArray() ? "TRUE" : "FALSE");
		element.setAttribute("SUPPRESS_ARRAY_NAME",  loop.isSuppressArrayNameAndBraces() ? "TRUE" : "FALSE");
		element.setAttribute("SUPPRESS_BRACES",      loop.isSuppressBraces() ? "TRUE" : "FALSE");
		element.setAttribute("SUPPRESS_ARRAY_NAME_ONLY",  loop.isSuppressArrayNameOnly() ? "TRUE" : "FALSE");
		
		// URLEncoding ERROR_TYPE
		String errorTypes = loop.getErrorTypesAsString();
		// ERROR_TYPE, like PARENT and SOURCE_PARENT, is URL-encoded before it becomes an
		// attribute.
		if (errorTypes != null && errorTypes.length() > 0) { 
			errorTypes = URLEncoder.encode(errorTypes,"UTF-8");
			element.setAttribute("ERROR_TYPE", errorTypes); 		
		}
		// A source type of RELATION produces no SOURCE_TYPE attribute.
		if (loop.getSourceType() != null && loop.getSourceType().length() > 0 && !loop.getSourceType().equals("RELATION")) { element.setAttribute("SOURCE_TYPE", loop.getSourceType()); }
		// URLEncoding SOURCE_PARENT
		if (loop.getSourceTypeParent() != null && loop.getSourceTypeParent().length() > 0) { element.setAttribute("SOURCE_PARENT", URLEncoder.encode(loop.getSourceTypeParent(),"UTF-8")); }
		// The hidden field goes through addAttributes as a FIELD child, so its empty values are
		// dropped and listed keys are encoded.
		if (loop.getField() != null && loop.saveHiddenField()) 
		{
			Element eField = doc.createElement("FIELD");
			addAttributes(eField, loop.getField().getTemplateAttribs());
			element.appendChild(eField);
		}
		// Now append on the new list of all EditRules read in - including RecordRules
		ArrayList tempList = new ArrayList();
		// Edit rules are added before record rules, and that is their order in the saved file.
		tempList.addAll(loop.getEditRuleList());
		tempList.addAll(loop.getRecordRules());
		Iterator rrlItr = tempList.iterator();
		while(rrlItr.hasNext()) 
		{
			EditRule rule = (EditRule) rrlItr.next();
			eRecordRule = doc.createElement("EDIT_RULE");	
			eRecordRule = addAttributes(eRecordRule, rule.getAttribMap());
			element.appendChild(eRecordRule);
		}	
		ArrayList attribList = loop.getXMLAttributeList();
		// ATTRIBUTE_LIST is added only when the loop has XML attributes; its items go through the
		// same saveFieldList as the field list.
		if (attribList.size() > 0) 
		{
			Element eAttributeList= doc.createElement("ATTRIBUTE_LIST");
			saveFieldList(eAttributeList, attribList, doc);
			element.appendChild(eAttributeList);					
		}
		ArrayList fieldList = loop.getFieldList();
		// Field-list items are appended directly under the loop's element with no wrapper, unlike
		// the RECORD_DETAILS array in JSON.
		if (fieldList != null && fieldList.size() > 0) 
		{
			saveFieldList(element, fieldList, doc);
		}
		else
		{
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * Same as calling the two-argument form with false, so every item is wrapped in braces.
	 */
	public String getFieldListJSON(ArrayList fieldList) throws Exception 
	{
		return getFieldListJSON(fieldList,false);
	}
	
	/**
	 * Turns each item of a field list into a JSON fragment chosen by its runtime type. Nested
	 * loops go to getFieldGroupLoopJSON or getLoopJSON, fields to getFieldJSON, and conditional
	 * blocks back to this method for their IF and ELSE lists. A closing brace follows every item,
	 * and an opening one precedes it unless skipStartingBrace is true. A String or unknown item
	 * therefore yields an empty pair of braces. FieldGroupLoop is tested before Loop because a
	 * field group is also a Loop and would otherwise lose its FIELD_GROUP pairs.
	 */
	public String getFieldListJSON(ArrayList fieldList, boolean skipStartingBrace) throws Exception {
		StringBuilder json = new StringBuilder();
		Iterator fli = fieldList.iterator();
		while (fli.hasNext()) 
		{
			addComma(json);
			if (!skipStartingBrace) {
				json.append("{");
			}
			Object obj = fli.next();
			if (obj instanceof FieldGroupLoop) 
			{
				FieldGroupLoop newLoop = (FieldGroupLoop) obj;
				addComma(json);
				json.append(this.getFieldGroupLoopJSON("RECORD", newLoop));
			} else if (obj instanceof Loop) {
				Loop newLoop = (Loop) obj;
				addComma(json);
				json.append(this.getLoopJSON("RECORD", newLoop));				
			} else if (obj instanceof CommentItem) {
				CommentItem comment = (CommentItem) obj;
				addComma(json);
				json.append(" \"COMMENT\" : {");
				HashMap fieldMap = (HashMap) comment.getTemplateAttribs();
				// The icon name is put into the comment's attribute map before the map is
				// serialized.
				fieldMap.put("ICON_DISPLAY", getIconDisplay(this.fileType, "COMMENT", ""));
				json.append(this.HashMapToJSON(fieldMap,false));
				json.append("}");
			}			
			else if (obj instanceof Field) 
			{
				Field field = (Field) obj;
				json.append(getFieldJSON(field));				
			}
			else if (obj instanceof Variable) 
			{
				Variable variable = (Variable) obj;
				addComma(json);
				json.append(" \"VARIABLE\" : {");
				HashMap fieldMap = variable.getFieldMap();
				fieldMap.put("ICON_DISPLAY", getIconDisplay(this.fileType, "VARIABLE", ""));
				json.append(this.HashMapToJSON(fieldMap ,false));
				json.append("}");		
			}
			else if (obj instanceof OutboundActionItem) 
			{
				OutboundActionItem action = (OutboundActionItem) obj;
				addComma(json);
				json.append(" \"ACTION_ITEM\" : {");
				json.append(this.jsonName("ICON_DISPLAY",getIconDisplay(this.fileType, "ACTION_ITEM","")));
				if (action != null && action.getName() != null) {
					addComma(json);
					json.append(this.jsonName("NAME", action.getName(),false));				
				}
				if (action != null && action.getActionType() != null) {
					addComma(json);
					json.append(this.jsonName("TYPE", action.getActionType(),false));}		
				if (action != null && action.getActionName() != null)        {
					addComma(json);
					json.append(this.jsonName("OUTBOUND_ACTION_NAME", action.getActionName().trim(),false));      }
				json.append("}");	
			}
			else if (obj instanceof VariableList) 
			{
				VariableList varList = (VariableList) obj;
				addComma(json);
				json.append(" \"VARIABLE_LIST\" : {");
				// A variable list becomes an object with its TYPE, description, icon and name,
				// followed, when the list is not empty, by a VARIABLE array holding each
				// variable's field map.
				json.append(this.jsonName("TYPE",varList.isVariableCollection() ? "VARIABLE_COLLECTION" : "VARIABLE",true));
				json.append(this.jsonName("DESCRIPTION", varList.getDescription(),true));
				json.append(this.jsonName("ICON_DISPLAY", getIconDisplay(this.fileType, "VARIABLE_COLLECTION",""),true));
				json.append(this.jsonName("NAME",varList.getName(),false));
				if (varList.size() > 0)
				{
					json.append(", \"VARIABLE\" : [");
					Iterator itr = varList.iterator();
					while(itr.hasNext()) {
						addComma(json);
						Variable variable = (Variable) itr.next();
						HashMap fieldMap = variable.getFieldMap();
						json.append(this.HashMapToJSON(fieldMap ,true));
					}
					json.append("]");
				}
				json.append("}");					
			}	
			else if (obj instanceof ConditionalFields) 
			{
				// A condition with child conditions is written inside a CONDITION object under
				// CONDITIONLIST; one without children is written directly. The IF block always
				// follows, and the ELSE block only when its field list is non-empty; both recurse
				// into this method.
				addComma(json);
				ConditionalFields cField = (ConditionalFields) obj;
				Condition condition = cField.getCondition();
				if (condition.getConditionList().size() > 0) 
				{
					addComma(json);
					json.append(" \"CONDITION\" : {");
					json.append(" \"CONDITIONLIST\" : ");
					json.append(this.getConditionJSON(condition));
					json.append(" }");
				}
				else
				{
					json.append(this.getConditionJSON(condition));
				}
				addComma(json);
				json.append(" \"IF\" : {");
				json.append(this.jsonName("NAME", condition.getName() ,true));
				json.append(" \"IF_FIELDLIST\" : [");
				json.append(this.getFieldListJSON(cField.getFieldList()));
				json.append("] }");
				if (cField.getElseFieldList().size() > 0)	
				{
					addComma(json);
						
					json.append(" \"ELSE\" : {");
					json.append(this.jsonName("NAME", cField.getElseFieldListName(),true));
					json.append(" \"ELSE_FIELDLIST\" : [ ");
					json.append(this.getFieldListJSON(cField.getElseFieldList()));
					json.append("] }");							
				}
				
			}
			else if (obj instanceof CustomDBField) 
			{
				addComma(json);
				CustomDBField dbField = (CustomDBField) obj;
				json.append(getCustomDBFieldJSON(dbField));
			}
			else if (obj instanceof Plugin) 
			{
				addComma(json);
				Plugin plugin = (Plugin) obj;
				json.append(getPluginJSON(plugin));
			}
			else if (obj instanceof String) 
			{
				Log.debug(this.getClass(), obj);
			}
			json.append("}");
		}		
		return json.toString();
	}
	
	/**
	 * Appends one child element to element for each list item, choosing the tag and writer by
	 * runtime type: LOOP for loops and field groups, or COMMENT, DATA, VARIABLE, ACTION_ITEM,
	 * VARIABLE_LIST, CONDITION, CUSTOM_FIELD or PLUGIN. Loops and conditional blocks recurse back
	 * into saveLoop and this method, so nested records are written depth first in list order.
	 * String items are only logged, and items of any other type are skipped without output.
	 */
	public void saveFieldList(Element element, ArrayList fieldList, Document doc)throws Exception 
	{
		Iterator fli = fieldList.iterator();
		while (fli.hasNext()) 
		{
			Object obj = fli.next();
			if (obj instanceof FieldGroupLoop) 
			{
				FieldGroupLoop newLoop = (FieldGroupLoop) obj;
				Element newElement = doc.createElement("LOOP");
				saveFieldGroupLoop(newElement, newLoop, doc);
				element.appendChild(newElement);				
			} else if (obj instanceof Loop) {
				Loop newLoop = (Loop) obj;
				Element newElement = doc.createElement("LOOP");
				saveLoop(newElement, newLoop, doc);
				element.appendChild(newElement);				
			} else if (obj instanceof CommentItem) {
				CommentItem comment = (CommentItem) obj;
				HashMap fieldMap = (HashMap) comment.getTemplateAttribs();
				Element dataItem = doc.createElement("COMMENT");
				addAttributes(dataItem, fieldMap);
				element.appendChild(dataItem);				
			}			
			else if (obj instanceof Field) 
			{
				Field field = (Field) obj;
				Element dataItem = saveField(doc, field);
				element.appendChild(dataItem);				
			}
			else if (obj instanceof Variable) 
			{
				Variable variable = (Variable) obj;
				HashMap fieldMap = variable.getFieldMap();
				Element variableItem = doc.createElement("VARIABLE");
				addAttributes(variableItem, fieldMap);
				element.appendChild(variableItem);		
			}
			else if (obj instanceof OutboundActionItem) 
			{
				OutboundActionItem action = (OutboundActionItem) obj;
				Element actionItem = doc.createElement("ACTION_ITEM");
				// Each of the three attributes is left out when its getter returns null, and
				// OUTBOUND_ACTION_NAME is trimmed.
				if (action != null && action.getName() != null)        {       actionItem.setAttribute("NAME", action.getName());}
				if (action != null && action.getActionType() != null)  {       actionItem.setAttribute("TYPE", action.getActionType());}		
				if (action != null && action.getActionName() != null)        {       actionItem.setAttribute("OUTBOUND_ACTION_NAME", action.getActionName().trim());}
				element.appendChild(actionItem);	
			}
			else if (obj instanceof VariableList) 
			{
				VariableList varList = (VariableList) obj;
				Element varListEl = doc.createElement("VARIABLE_LIST");
				// The list's variables become VARIABLE children through addAttributes, the same as
				// a single Variable item.
				varListEl.setAttribute("TYPE", (varList.isVariableCollection() ? "VARIABLE_COLLECTION" : "VARIABLE"));
				varListEl.setAttribute("DESCRIPTION", varList.getDescription());
				varListEl.setAttribute("NAME",varList.getName());
				Iterator itr = varList.iterator();
				while(itr.hasNext()) {
					Variable variable = (Variable) itr.next();
					HashMap fieldMap = variable.getFieldMap();
					Element variableItem = doc.createElement("VARIABLE");
					addAttributes(variableItem, fieldMap);
					varListEl.appendChild(variableItem);
				}
				element.appendChild(varListEl);					
			}			
			else if (obj instanceof ConditionalFields) 
			{
				// With child conditions, the outer CONDITION gets no attributes of its own and
				// holds a CONDITIONLIST containing one CONDITION built by saveCondition, which
				// carries the children in turn. Without children, the attributes go on the outer
				// CONDITION itself. IF_FIELDLIST is always appended, and ELSE_FIELDLIST only for a
				// non-empty else list.
				ConditionalFields cField = (ConditionalFields) obj;
				Condition condition = cField.getCondition();
				Element conditionElement = doc.createElement("CONDITION");
				Element conditionListElement = null;
				if (condition.getConditionList().size() > 0)
				{
					conditionListElement = doc.createElement("CONDITIONLIST");
					conditionListElement.appendChild(saveCondition(condition, doc.createElement("CONDITION"), doc));
				}
				else
				{
					conditionElement = saveCondition(condition, conditionElement, doc);
				}
				if (conditionListElement != null)
				{
					conditionElement.appendChild(conditionListElement);
				}
				Element ifFieldListElement = doc.createElement("IF_FIELDLIST");
				saveFieldList(ifFieldListElement, cField.getFieldList(), doc);
				conditionElement.appendChild(ifFieldListElement);
				if (cField.getElseFieldList().size() > 0)	
				{
					Element elseFieldListElement = doc.createElement("ELSE_FIELDLIST");
					// The else list's name is kept on ELSE_FIELDLIST, while the IF side's name is
					// set on the condition by saveCondition.
					elseFieldListElement.setAttribute("NAME",cField.getElseFieldListName());
					saveFieldList(elseFieldListElement, cField.getElseFieldList(), doc);
					conditionElement.appendChild(elseFieldListElement);							
				}
				element.appendChild(conditionElement);
			}
			else if (obj instanceof CustomDBField) 
			{
				CustomDBField dbField = (CustomDBField) obj;
				saveCustomDBField(element, dbField, doc);
			}
			else if (obj instanceof Plugin) 
			{
				Plugin plugin = (Plugin) obj;
				savePlugin(element, plugin, doc);
			}
			else if (obj instanceof String) 
			{
				Log.debug(this.getClass(), obj);
			}
		}		
	}
	
	/**
	 * Writes a field as a DATA object built from its template attributes. When present, it then
	 * adds the field's ATTRIBUTE_LIST and its code-list changes under CODELIST_REMOVE and
	 * CODELIST_ADD. Each code list is packed into one string and URL-encoded, matching the CODES
	 * attribute that saveField writes.
	 */
	public String  getFieldJSON(Field field) throws Exception, UnsupportedEncodingException {
		StringBuilder json = new StringBuilder("");
		HashMap fieldMap = field.getTemplateAttribs();
		addComma(json);
		json.append("\"DATA\" : {");
		json.append(this.HashMapToJSON(fieldMap, false));
		json.append("}");
		ArrayList attribList = field.getAttributeList();
		if (attribList.size() > 0) 
		{
			json.append(", \"ATTRIBUTE_LIST\" : {");
			json.append(this.getFieldListJSON(attribList));
			json.append("}");
		}
		List<String> codeListDeletions = field.getCodeListDeletions();
		StringBuilder codeListDeletionsString = new StringBuilder();
		Iterator cldItr = codeListDeletions.iterator();
		while(cldItr.hasNext()) 
		{
			codeListDeletionsString.append((String)cldItr.next()).append("\u001e");
		}
		if (codeListDeletionsString.length() > 0)
		{
			json.append(",\"CODELIST_REMOVE\" : {" );
			json.append(this.jsonName("CODES", URLEncoder.encode(codeListDeletionsString.toString(),"UTF-8"),false));
			json.append("}");
		}
	
		Map<String,String> codeListAdditions = field.getCodeListAdditions();
		StringBuilder codeListAdditionsString = new StringBuilder();
		Set ks = codeListAdditions.keySet();
		Iterator claItr = ks.iterator();
		while (claItr.hasNext()) {
			String key = (String)claItr.next();
			String value = codeListAdditions.get(key);
			codeListAdditionsString.append(key).append("\u001f").append(value).append("\u001e");
		}
		if (codeListAdditionsString.length() > 0)
		{
			json.append(",\"CODELIST_ADD\" : {" );
			json.append(this.jsonName("CODES", URLEncoder.encode(codeListAdditionsString.toString(),"UTF-8"),false));
			json.append("}");
		}			
		return json.toString();		
	}

	
	/**
	 * Builds the DATA element for a field from its template attributes through addAttributes. It
	 * adds an ATTRIBUTE_LIST child filled by saveFieldList when the field has attributes. It also
	 * adds CODELIST_REMOVE and CODELIST_ADD children whose CODES attribute packs the code lists
	 * the same way getFieldJSON does. An empty code list adds no child.
	 */
	public Element saveField(Document doc, Field field) throws Exception, UnsupportedEncodingException {
		HashMap fieldMap = field.getTemplateAttribs();
		Element dataItem = doc.createElement("DATA");
		addAttributes(dataItem, fieldMap);
		ArrayList attribList = field.getAttributeList();
		if (attribList.size() > 0) 
		{
			Element eAttributeList = doc.createElement("ATTRIBUTE_LIST");
			saveFieldList(eAttributeList, attribList, doc);
			dataItem.appendChild(eAttributeList);
		}
		// getCodeListDeletions and getCodeListAdditions are iterated without null checks, so the
		// field must return collections, even empty ones.
		List<String> codeListDeletions = field.getCodeListDeletions();
		StringBuilder codeListDeletionsString = new StringBuilder();
		Iterator cldItr = codeListDeletions.iterator();
		while(cldItr.hasNext()) 
		{
			codeListDeletionsString.append((String)cldItr.next()).append("\u001e");
		}
		if (codeListDeletionsString.length() > 0)
		{
			Element deletionsElement = doc.createElement("CODELIST_REMOVE");    
			deletionsElement.setAttribute("CODES",URLEncoder.encode(codeListDeletionsString.toString(),"UTF-8"));
			dataItem.appendChild(deletionsElement);
		}
	
		Map<String,String> codeListAdditions = field.getCodeListAdditions();
		StringBuilder codeListAdditionsString = new StringBuilder();
		Set ks = codeListAdditions.keySet();
		Iterator claItr = ks.iterator();
		while (claItr.hasNext()) {
			String key = (String)claItr.next();
			String value = codeListAdditions.get(key);
			codeListAdditionsString.append(key).append("\u001f").append(value).append("\u001e");
		}
		if (codeListAdditionsString.length() > 0)
		{
			Element additionsElement = doc.createElement("CODELIST_ADD");    
			additionsElement.setAttribute("CODES",URLEncoder.encode(codeListAdditionsString.toString(),"UTF-8"));
			dataItem.appendChild(additionsElement);
		}			
		return dataItem;
	}
	
	/**
	 * Writes a condition, and recursively its child conditions as a nested CONDITION array.
	 * Compare flags and the workflow, collection and date-pattern values are always written. Map
	 * names, record types, parents and similar values are written only when non-empty. VALUE,
	 * PARENT, PARENT2 and BIT_MAP are URL-encoded. PATTERN is the last pair before the child
	 * array.
	 */
	public String getConditionJSON(Condition condition) throws Exception {
		StringBuilder json = new StringBuilder("");
		json.append("{");
		if (condition.getName() != null && condition.getName().length() > 0) { json.append(this.jsonName("NAME", condition.getName(),true)); }
		if (condition.getCompare() != null && condition.getCompare().length() > 0) { json.append(this.jsonName("COMPARE", condition.getCompare(),true)); }
		json.append(this.jsonName("COMPARE_ACTION_IGNORECASE", (condition.getCompareActionIgnoreCase()+"").toUpperCase(),true));
		json.append(this.jsonName("COMPARE_ACTION_TRIM", (condition.getCompareActionTrim()+"").toUpperCase(),true));
		json.append(this.jsonName("COMPARE_ACTION_NOT", (condition.getCompareActionNot()+"").toUpperCase(),true));
		json.append(this.jsonName("WF_ITEM_1", condition.getWfItemName1(),true));
		json.append(this.jsonName("WF_ITEM_2", condition.getWfItemName2(),true)); 
		json.append(this.jsonName("WF_ITEM_ID_1", condition.getWfItemId1(),true));
		json.append(this.jsonName("WF_ITEM_ID_2", condition.getWfItemId2(),true));
		json.append(this.jsonName("WF_ITEM_LOCATION_1", condition.getWfItemLocation1(),true)); 
		json.append(this.jsonName("WF_ITEM_LOCATION_2", condition.getWfItemLocation2(),true));	
		
		json.append(this.jsonName("ACTION1", condition.getVariableCollectionAction1(),true));	
		json.append(this.jsonName("INDEX1", condition.getVariableCollectionIndex1(),true));

		json.append(this.jsonName("INBOUND_PATTERN", condition.getInboundDatePattern(),true));
		json.append(this.jsonName("INBOUND_PATTERN_2", condition.getInboundDatePattern2(),true));

		if (condition.getCompareValue() != null && condition.getCompareValue().length() > 0) { json.append(this.jsonName("VALUE", URLEncoder.encode(condition.getCompareValue(),"UTF-8"),true)); }
		if (condition.getMapName() != null && condition.getMapName().length() > 0) { json.append(this.jsonName("MAPNAME", condition.getMapName(),true)); }
		if (condition.getRecordType() != null && condition.getRecordType().length() > 0) { json.append(this.jsonName("RECORD_TYPE", condition.getRecordType(),true)); }
		if (condition.getMapName2() != null && condition.getMapName2().length() > 0) { json.append(this.jsonName("MAPNAME2", condition.getMapName2(),true)); }
		if (condition.getMapRepetitionIndex() != null && condition.getMapRepetitionIndex().length() > 0) { json.append(this.jsonName("MAP_REPETITION_INDEX", condition.getMapRepetitionIndex(),true)); }
		if (condition.getMapRepetitionIndex2() != null && condition.getMapRepetitionIndex2().length() > 0) { json.append(this.jsonName("MAP_REPETITION_INDEX_2", condition.getMapRepetitionIndex2(),true)); }
		
		// MAP2_HEX is written only when the flag is false, and then as FALSE.
		if (!condition.isMapping2Hex()) { json.append(this.jsonName("MAP2_HEX", Boolean.toString(condition.isMapping2Hex()).toUpperCase(),true)); }
		if (condition.getRecordType2() != null && condition.getRecordType2().length() > 0) { json.append(this.jsonName("RECORD_TYPE2", condition.getRecordType2(),true)); }
		if (condition.getFieldType() != null && condition.getFieldType().length() > 0) { json.append(this.jsonName("FIELDTYPE", condition.getFieldType(),true)); }
		// URLEncoding Parent
		if (condition.getParentString() != null && condition.getParentString().length() > 0) { json.append(this.jsonName("PARENT", URLEncoder.encode(condition.getParentString(),"UTF-8"),true)); }
		if (condition.getParentString2() != null && condition.getParentString2().length() > 0) { json.append(this.jsonName("PARENT2", URLEncoder.encode(condition.getParentString2(),"UTF-8"),true)); }
		if (condition.isMappedFromXMLAttribute()) { json.append(this.jsonName("MAPPED_FROM_XML_ATTRIBUTE", "TRUE",true)); }
		if (condition.isMappedFromXMLAttribute2()) { json.append(this.jsonName("MAPPED_FROM_XML_ATTRIBUTE2", "TRUE",true)); }
		if (condition.getBitMap() != null) { json.append(this.jsonName("BIT_MAP", URLEncoder.encode(condition.getBitMap(),"UTF-8"),true)); }
		
		if (condition.getOperator() != null) { json.append(this.jsonName("OPERATOR", condition.getOperator(),true)); }
		if (condition.getChildOperator() != null) { json.append(this.jsonName("CHILDOPERATOR", condition.getChildOperator(),true)); }
		json.append(this.jsonName("PATTERN",  condition.getPattern(),false));
		
		if (condition.getConditionList().size() > 0)
		{
			json.append(", \"CONDITION\" : [");
			for(int i=0; i<condition.getConditionList().size();i++) {
				Condition con = condition.getConditionList().get(i);
				addComma(json);
				json.append(getConditionJSON(con));
			}
			json.append("]");
		}
		json.append("}");
		return json.toString();
	}
	
	/**
	 * Sets the condition's attributes on the given element, appends each child condition as a
	 * nested CONDITION element built by recursion, and returns the same element. Compare flags,
	 * workflow items, collection action and index, and the patterns are set unconditionally; the
	 * optional values are set only when non-empty.
	 */
	public Element saveCondition(Condition condition, Element conditionElement, Document doc) throws Exception 
	{

		if (condition.getName() != null && condition.getName().length() > 0) { conditionElement.setAttribute("NAME", condition.getName()); }
		if (condition.getCompare() != null && condition.getCompare().length() > 0) { conditionElement.setAttribute("COMPARE", condition.getCompare()); }
		conditionElement.setAttribute("COMPARE_ACTION_IGNORECASE", (condition.getCompareActionIgnoreCase()+"").toUpperCase());
		conditionElement.setAttribute("COMPARE_ACTION_TRIM", (condition.getCompareActionTrim()+"").toUpperCase());
		conditionElement.setAttribute("COMPARE_ACTION_NOT", (condition.getCompareActionNot()+"").toUpperCase());	
		conditionElement.setAttribute("WF_ITEM_1", condition.getWfItemName1());
		conditionElement.setAttribute("WF_ITEM_2", condition.getWfItemName2());
		
		conditionElement.setAttribute("WF_ITEM_ID_1", condition.getWfItemId1());
		conditionElement.setAttribute("WF_ITEM_ID_2", condition.getWfItemId2());		
		conditionElement.setAttribute("WF_ITEM_LOCATION_1", condition.getWfItemLocation1());
		conditionElement.setAttribute("WF_ITEM_LOCATION_2", condition.getWfItemLocation2());
		
		conditionElement.setAttribute("ACTION1",condition.getVariableCollectionAction1());
		conditionElement.setAttribute("INDEX1",condition.getVariableCollectionIndex1());
		conditionElement.setAttribute("INBOUND_PATTERN",condition.getInboundDatePattern());
		conditionElement.setAttribute("INBOUND_PATTERN_2",condition.getInboundDatePattern2());
		conditionElement.setAttribute("PATTERN",condition.getPattern());
		
		// VALUE is URL-encoded, so a compare value of "a&b" is stored as "a%26b".
		if (condition.getCompareValue() != null && condition.getCompareValue().length() > 0) { conditionElement.setAttribute("VALUE", URLEncoder.encode(condition.getCompareValue(),"UTF-8")); }
		if (condition.getMapName() != null && condition.getMapName().length() > 0) { conditionElement.setAttribute("MAPNAME", condition.getMapName()); }
		if (condition.getRecordType() != null && condition.getRecordType().length() > 0) { conditionElement.setAttribute("RECORD_TYPE", condition.getRecordType()); }		
		if (condition.getMapName2() != null && condition.getMapName2().length() > 0) { conditionElement.setAttribute("MAPNAME2", condition.getMapName2()); }
		if (condition.getMapRepetitionIndex() != null && condition.getMapRepetitionIndex().length() > 0) { conditionElement.setAttribute("MAP_REPETITION_INDEX", condition.getMapRepetitionIndex()); }
		if (condition.getMapRepetitionIndex2() != null && condition.getMapRepetitionIndex2().length() > 0) { conditionElement.setAttribute("MAP_REPETITION_INDEX_2", condition.getMapRepetitionIndex2()); }
		if (!condition.isMapping2Hex()) { conditionElement.setAttribute("MAP2_HEX", Boolean.toString(condition.isMapping2Hex()).toUpperCase()); }
		if (condition.getRecordType2() != null && condition.getRecordType2().length() > 0) { conditionElement.setAttribute("RECORD_TYPE2", condition.getRecordType2()); }
		
		if (condition.getFieldType() != null && condition.getFieldType().length() > 0) { conditionElement.setAttribute("FIELDTYPE", condition.getFieldType()); }
		// URLEncoding PARENTS
		if (condition.getParentString() != null && condition.getParentString().length() > 0) { conditionElement.setAttribute("PARENT", URLEncoder.encode(condition.getParentString(),"UTF-8")); }
		if (condition.getParentString2() != null && condition.getParentString2().length() > 0) { conditionElement.setAttribute("PARENT2", URLEncoder.encode(condition.getParentString2(),"UTF-8")); }
		if (condition.isMappedFromXMLAttribute()) { conditionElement.setAttribute("MAPPED_FROM_XML_ATTRIBUTE", "TRUE"); }
		if (condition.isMappedFromXMLAttribute2()) { conditionElement.setAttribute("MAPPED_FROM_XML_ATTRIBUTE2", "TRUE"); }
		// BIT_MAP is written whenever it is non-null, even when empty.
		if (condition.getBitMap() != null) { conditionElement.setAttribute("BIT_MAP", URLEncoder.encode(condition.getBitMap(),"UTF-8")); }
		
		if (condition.getOperator() != null) { conditionElement.setAttribute("OPERATOR", condition.getOperator()); }
		if (condition.getChildOperator() != null) { conditionElement.setAttribute("CHILDOPERATOR", condition.getChildOperator()); }
		if (condition.getInboundDatePattern() != null && condition.getInboundDatePattern().length() > 0) { conditionElement.setAttribute("INBOUND_PATTERN", condition.getInboundDatePattern()); }
		if (condition.getInboundDatePattern2() != null && condition.getInboundDatePattern2().length() > 0) { conditionElement.setAttribute("INBOUND_PATTERN_2", condition.getInboundDatePattern2()); }		
		if (condition.getPattern() != null && condition.getPattern().length() > 0) { conditionElement.setAttribute("PATTERN", condition.getPattern()); }
		
		// Children are appended in list order, each into a fresh CONDITION element.
		for(int i=0; i<condition.getConditionList().size();i++) {
			Condition con = condition.getConditionList().get(i);
			conditionElement.appendChild(saveCondition(con, doc.createElement("CONDITION"), doc));
		}
		return conditionElement;
	}
	
	/**
	 * Writes a custom database field as a CUSTOM_FIELD object with its type, name, description,
	 * icon and cacheable flag. For type QUERY it adds a QUERY object with the URL-encoded query
	 * and CONNECTION attributes; for type SEQUENCE it adds a SEQUENCE object. IN_ARG and OUT_ARG
	 * arrays of argument attribute maps follow. The type must not be null, since equals is called
	 * on it.
	 */
	public String getCustomDBFieldJSON(CustomDBField dbField) throws Exception {
		StringBuilder json = new StringBuilder("");
		json.append("\"CUSTOM_FIELD\" : {");
		json.append(this.jsonName("TYPE", dbField.getType() ,true));
		json.append(this.jsonName("NAME", dbField.getName() ,true));
		json.append(this.jsonName("DESCRIPTION", dbField.getDescription() ,true));
		json.append(this.jsonName("ICON_DISPLAY", getIconDisplay(this.fileType, "CUSTOM_FIELD", ""),true));
		json.append(this.jsonName("IS_CACHEABLE", (dbField.isCacheable() ? "TRUE" : "FALSE") , false ));  // last entry, no trailing comma
		// Types other than QUERY and SEQUENCE get no nested object.
		if (dbField.getType().equals("QUERY")) 
		{
			json.append(",\"QUERY\" : {");
			String value =  URLEncoder.encode((dbField.getQueryString() != null ? dbField.getQueryString() : ""),"UTF-8");
			json.append(this.jsonName("VALUE", value, false ));
			json.append(",\"CONNECTION\" : {");
			json.append(this.HashMapToJSON(dbField.getConnectionAttribs(), false));
			json.append("} }");
		}
		else if (dbField.getType().equals("SEQUENCE")) 
		{
			json.append(",\"SEQUENCE\" : {");
			json.append(this.HashMapToJSON(dbField.getSequenceAttribs(), false));
			json.append("}");
		}
		if (dbField.getInboundFieldList() != null && dbField.getInboundFieldList().size() > 0) 
		{
			ArrayList inFieldList = dbField.getInboundFieldList();
			json.append(",\"IN_ARG\" : [");
			Iterator ifl = inFieldList.iterator();
			while (ifl.hasNext()) 
			{
				Object obj = ifl.next();
				if (obj instanceof Field) 
				{
					addComma(json);
					Field field = (Field) obj;
					HashMap fieldMap = field.getTemplateAttribs();
					json.append(this.HashMapToJSON(fieldMap,true));
				}
			}
			json.append("]");
		}
		if (dbField.getOutboundFieldList() != null && dbField.getOutboundFieldList().size() > 0) 
		{
			ArrayList outFieldList = dbField.getOutboundFieldList();
			json.append(",\"OUT_ARG\" : [");
			Iterator ofl = outFieldList.iterator();
			while (ofl.hasNext()) 
			{
				Object obj = ofl.next();
				if (obj instanceof Field) 
				{
					addComma(json);
					Field field = (Field) obj;
					HashMap fieldMap = field.getTemplateAttribs();
					json.append(this.HashMapToJSON(fieldMap,true));
				}
			}
			json.append("]");
		}
		json.append("}"); 
		return json.toString();	
	}
	
	/**
	 * Writes a plugin as a PLUGIN object with name, description and icon, then CLASS and PATH when
	 * set. IN_ARG and OUT_ARG arrays follow, built from the template attributes of each Field in
	 * the argument lists; other entries are skipped. Unlike getCustomDBFieldJSON, it calls
	 * addComma before the PLUGIN key.
	 */
	public String  getPluginJSON(Plugin plugin) throws Exception {
		StringBuilder json = new StringBuilder("");
		{
			addComma(json);
			json.append("\"PLUGIN\" : {");
			json.append(this.jsonName("NAME", plugin.getName(),true));
			json.append(this.jsonName("DESCRIPTION", plugin.getDescription(),true));
			json.append(this.jsonName("ICON_DISPLAY", getIconDisplay(this.fileType, "PLUGIN", ""),true));
			// CLASS and PATH are written only when non-null, each preceded by its own addComma
			// call.
			if (plugin.getClassName() != null) { addComma(json);  json.append(this.jsonName("CLASS", plugin.getClassName(),false)); }
			if (plugin.getPluginPath() != null) { addComma(json); json.append(this.jsonName("PATH", plugin.getPluginPath(),false));}
			
			if (plugin.getInboundFieldList() != null && plugin.getInboundFieldList().size() > 0) 					
			{
				ArrayList inFieldList = plugin.getInboundFieldList();
				json.append(",\"IN_ARG\" : [");
				Iterator ifl = inFieldList.iterator();
				while (ifl.hasNext()) 
				{
					Object obj = ifl.next();
					if (obj instanceof Field) 
					{
						addComma(json);
						Field field = (Field) obj;
						HashMap fieldMap = field.getTemplateAttribs();
						json.append(this.HashMapToJSON(fieldMap,true));
					}
				}
				json.append("]");
			}
			if (plugin.getOutboundFieldList() != null && plugin.getOutboundFieldList().size() > 0) 
			{
				ArrayList outFieldList = plugin.getOutboundFieldList();
				json.append(",\"OUT_ARG\" : [");
				Iterator ofl = outFieldList.iterator();
				while (ofl.hasNext()) 
				{
					Object obj = ofl.next();
					if (obj instanceof Field) 
					{
						addComma(json);
						Field field = (Field) obj;
						HashMap fieldMap = field.getTemplateAttribs();
						json.append(this.HashMapToJSON(fieldMap,true));
					}
				}
				json.append("]");
			}
			json.append("}"); 
		}
		return json.toString();	
	
	}
	
	/**
	 * XML form of getCustomDBFieldJSON, appended to element as CUSTOM_FIELD. Inbound and outbound
	 * arguments are both written as ARG children through addAttributes, inbound first. Null lists
	 * add nothing, and non-Field entries are skipped.
	 */
	public void saveCustomDBField(Element element, CustomDBField dbField, Document doc) throws Exception 
	{
		Element dbFieldElement = doc.createElement("CUSTOM_FIELD");
		dbFieldElement.setAttribute("TYPE", dbField.getType());
		dbFieldElement.setAttribute("NAME", dbField.getName());
		dbFieldElement.setAttribute("DESCRIPTION", dbField.getDescription());
		dbFieldElement.setAttribute("IS_CACHEABLE", (dbField.isCacheable() ? "TRUE" : "FALSE"));		
		if (dbField.getType().equals("QUERY")) 
		{
			Element dbQueryElement = doc.createElement("QUERY");
			// URLEncoding the query
			String value =  URLEncoder.encode((dbField.getQueryString() != null ? dbField.getQueryString() : ""),"UTF-8");
			// A null query string becomes an empty VALUE attribute.
			dbQueryElement.setAttribute("VALUE", value);
			dbFieldElement.appendChild(dbQueryElement);
			Element dbConnectionElement = doc.createElement("CONNECTION");
			addAttributes(dbConnectionElement, dbField.getConnectionAttribs());
			dbFieldElement.appendChild(dbConnectionElement);
		}
		else if (dbField.getType().equals("SEQUENCE")) 
		{
			Element dbSeqElement = doc.createElement("SEQUENCE");
			addAttributes(dbSeqElement, dbField.getSequenceAttribs());
			dbFieldElement.appendChild(dbSeqElement);
		}		
		if (dbField.getInboundFieldList() != null) 
		{
			ArrayList inFieldList = dbField.getInboundFieldList();
			Iterator ifl = inFieldList.iterator();
			while (ifl.hasNext()) 
			{
				Object obj = ifl.next();
				if (obj instanceof Field) 
				{
					Field field = (Field) obj;
					HashMap fieldMap = field.getTemplateAttribs();
					Element dataItem = doc.createElement("ARG");
					addAttributes(dataItem, fieldMap);
					dbFieldElement.appendChild(dataItem);
				}
			}
		}
		if (dbField.getOutboundFieldList() != null) 
		{
			ArrayList outFieldList = dbField.getOutboundFieldList();
			Iterator ofl = outFieldList.iterator();
			while (ofl.hasNext()) 
			{
				Object obj = ofl.next();
				if (obj instanceof Field) 
				{
					Field field = (Field) obj;
					HashMap fieldMap = field.getTemplateAttribs();
					Element dataItem = doc.createElement("ARG");
					addAttributes(dataItem, fieldMap);
					dbFieldElement.appendChild(dataItem);
				}
			}
		}
		element.appendChild(dbFieldElement);	
	}
	
	/**
	 * Appends a PLUGIN element with name and description, class and path when set, and one ARG
	 * child for each Field in the inbound list, then the outbound list.
	 */
	public void savePlugin(Element element, Plugin plugin, Document doc) throws Exception 
	{
		Element pluginElement = doc.createElement("PLUGIN");
		pluginElement.setAttribute("NAME", plugin.getName());
		pluginElement.setAttribute("DESCRIPTION", plugin.getDescription());		
		if (plugin.getClassName() != null) { pluginElement.setAttribute("CLASS", plugin.getClassName()); }
		if (plugin.getPluginPath() != null) { pluginElement.setAttribute("PATH", plugin.getPluginPath()); }
		if (plugin.getInboundFieldList() != null) 
		{
			ArrayList inFieldList = plugin.getInboundFieldList();
			Iterator ifl = inFieldList.iterator();
			while (ifl.hasNext()) 
			{
				Object obj = ifl.next();
				if (obj instanceof Field) 
				{
					Field field = (Field) obj;
					HashMap fieldMap = field.getTemplateAttribs();
					Element dataItem = doc.createElement("ARG");
					addAttributes(dataItem, fieldMap);
					pluginElement.appendChild(dataItem);
				}
			}
		}		
		if (plugin.getOutboundFieldList() != null) 
		{
			ArrayList outFieldList = plugin.getOutboundFieldList();
			Iterator ofl = outFieldList.iterator();
			while (ofl.hasNext()) 
			{
				Object obj = ofl.next();
				if (obj instanceof Field) 
				{
					Field field = (Field) obj;
					HashMap fieldMap = field.getTemplateAttribs();
					Element dataItem = doc.createElement("ARG");
					addAttributes(dataItem, fieldMap);
					pluginElement.appendChild(dataItem);
				}
			}
		}
		element.appendChild(pluginElement);
	}

	public void setBody(Loop newBody)
	{
		body = newBody;
	}

	/**
	 * Delimiter setters update both the field and the header map, so the new value reaches the
	 * INFO attributes on the next save; they throw NullPointerException if no header has been
	 * loaded or set.
	 */
	public void setDelimiter(String newDelimiter)
	{
		delimiter = newDelimiter;
		templateHeader.put("DELIMITER", delimiter);
	}
	
	public void setRepetitionDelimiter(String newDelimiter)
	{
		repetitionDelimiter = newDelimiter;
		templateHeader.put("REPETITION_DELIMITER", newDelimiter);
	}
	
	public void setEscapeChar(String newDelimiter)
	{
		this.escapeChar  = newDelimiter;
		templateHeader.put("ESCAPE_CHARACTER", this.escapeChar );
	}	

	public void setSubGroupDelimiter(String newDelimiter)
	{
		subGroupDelimiter = newDelimiter;
		templateHeader.put("SUBCOMPONENT_DELIMITER", newDelimiter);
	}
	
	public void setGroupDelimiter(String newDelimiter)
	{
		groupDelimiter = newDelimiter;
		templateHeader.put("GROUP_SEPARATOR", groupDelimiter);
	}	

	/**
	 * Only the field changes; saveTemplate and getTemplateJSON read this field, not the header's
	 * FIELDTYPE entry.
	 */
	public void setFieldTypeMap(HashMap newFieldTypeMap)
	{
		fieldTypeMap = newFieldTypeMap;
	}

	/**
	 * Also changes which icon names getIconDisplay returns, because the JSON writers pass this
	 * field to it.
	 */
	public void setFileType(String newFileType)
	{
		fileType = newFileType;
		templateHeader.put("FILETYPE", fileType);
	}
	
	public void setFileTypeVersion(String newFileTypeVersion)
	{
		fileTypeVersion = newFileTypeVersion;
		templateHeader.put("FILETYPE_VERSION", fileTypeVersion);
	}	

	public void setTrailerLoop(Loop newTrailerLoop)
	{
		trailerLoop = newTrailerLoop;
	}

	public void setHeaderLoop(Loop newHeaderLoop)
	{
		headerLoop = newHeaderLoop;
	}

	public void setLineDelimiter(String newLineDelimiter)
	{
		lineDelimiter = newLineDelimiter;
		templateHeader.put("LINEDELIMITER",  lineDelimiter);
	}

	public void setRecordDelimiter(String newRecordDelimiter)
	{
		recordDelimiter = newRecordDelimiter;
		templateHeader.put("RECORDDELIM",  recordDelimiter);
	}

	/**
	 * Only the field changes; both writers read this field rather than the header's SUBSTITUTEMAP
	 * entry.
	 */
	public void setSubstituteMap(HashMap newSubstituteMap)
	{
		substituteMap = newSubstituteMap;
	}

	public void setTemplate(HashMap newTemplate)
	{
		template = newTemplate;
	}

	/**
	 * Replaces the header map without refreshing the delimiter and other fields copied from it on
	 * load, so those getters keep their old values until their own setters run.
	 */
	public void setTemplateHeader(HashMap newTemplateHeader)
	{
		templateHeader = newTemplateHeader;
	}

	/**
	 * Kept only in the field; it is not in the header and so is never saved.
	 */
	public void setTrailerLineId(String newTrailerLineId)
	{
		trailerLineId = newTrailerLineId;
	}

	public void setTrimData(String newTrimData)
	{
		trimData = newTrimData;
		templateHeader.put("TRIMDATA", trimData);
	}
	
	/**
	 * Stored only in the header map; this class has no field or getter for it.
	 */
	public void setIncludeNull(String includeNull)
	{
		templateHeader.put("INCLUDE_NULL", includeNull);
	}

	public void setValBeginDelimiter(String newValBeginDelimiter)
	{
		valBeginDelimiter = newValBeginDelimiter;
		templateHeader.put("VAL_BEGIN_DELIMITER", valBeginDelimiter);
	}

	public void setValEndDelimiter(String newValEndDelimiter)
	{
		valEndDelimiter = newValEndDelimiter;
		templateHeader.put("VAL_END_DELIMITER", valEndDelimiter);
	}

	/**
	 * Filled from the parser on load; empty until a template is loaded.
	 */
	public HashMap getMasterVariableMap() 
	{
		return masterVariableMap;
	}
	public String getFileName() 
	{
		return fileName;
	}

	/**
	 * Changing the name redirects the next saveTemplate(true) to a different path under the
	 * account root directory.
	 */
	public void setFileName(String fileName) 
	{
		this.fileName = fileName;
	}
	
	/**
	 * Updates both the field and the header, so the value is saved; the header must already be
	 * set.
	 */
	public void setSuppAttribMissngFldIdent(String newSuppAttribMissngFldIdent) 
	{
		this.suppAttribMissngFldIdent = newSuppAttribMissngFldIdent;
		templateHeader.put("SUPP_ATTRIB_MSSNG_FIELD_IDENTIFIER", this.suppAttribMissngFldIdent);
	}
	
	public String getSuppAttribMissngFldIdent() 
	{
		return suppAttribMissngFldIdent;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String newMessageType) {
		this.messageType = newMessageType;
		this.templateHeader.put("MESSAGE_TYPE", newMessageType);
	}

	public String getTriggerEvent() {
		return triggerEvent;
	}

	public void setTriggerEvent(String newTriggerEvent) {
		this.triggerEvent = newTriggerEvent;
		this.templateHeader.put("TRIGGER_EVENT", newTriggerEvent);
	}

	
    /**
     * Loading does not read SUPPRESS_EMPTY_RECORDS into this field, so getSuppressEmptyRecords
     * returns null after a load until this setter runs.
     */
    public void setSuppressEmptyRecords(String newSuppressEmptyRecords)
    {
        suppressEmptyRecords = newSuppressEmptyRecords;
        templateHeader.put("SUPPRESS_EMPTY_RECORDS", suppressEmptyRecords);
    }
    
    public String getSuppressEmptyRecords()
    {
        return suppressEmptyRecords;
    }
    
    /**
     * Maps a file type and item kind to the icon name sent as ICON_DISPLAY. For XML, RECORD
     * becomes REPEATING_ELEMENT when repeating is "true" and ELEMENT otherwise, and FIELD becomes
     * ATTRIBUTE. For DATABASE, RECORD becomes QUERY and FIELD becomes DATABASE_FIELD. For any
     * other type, a repeating FIELD_GROUP becomes REPEATING_FIELD_GROUP. Any other kind comes back
     * unchanged, so COMMENT stays COMMENT. type must be non-null whenever object is.
     */
    private String getIconDisplay(String type, String object, String repeating){
    	String returnType = object;
    	// Boolean.valueOf is true only for "true" in any letter case; an empty or null string
    	// gives false.
    	boolean repeatingField = Boolean.valueOf(repeating);
    	if (object != null) {
    	if (type.equalsIgnoreCase("XML")){
    		if (object.equalsIgnoreCase("RECORD")) {
    			if (repeatingField) {
        			returnType = "REPEATING_ELEMENT";
    			} else {
        			returnType = "ELEMENT";    				
    			}
    		} else if (object.equalsIgnoreCase("FIELD")) {
    			returnType = "ATTRIBUTE";
    		}
    	} else if (type.equalsIgnoreCase("DATABASE")){
    		if (object.equalsIgnoreCase("RECORD")) {
    			returnType = "QUERY";
    		} else if (object.equalsIgnoreCase("FIELD")) {
    			returnType = "DATABASE_FIELD";
    		}
    	} else {
    		// RECORD and FIELD map to themselves here, so only FIELD_GROUP can change for these
    		// file types.
    		if (object.equalsIgnoreCase("RECORD")) {
    			returnType = "RECORD";
    		} else if (object.equalsIgnoreCase("FIELD_GROUP")) {
    			if (repeatingField){
    				returnType = "REPEATING_FIELD_GROUP";
    			} else {
    				returnType = "FIELD_GROUP";
    			}
    		} else if (object.equalsIgnoreCase("FIELD")) {
    			returnType = "FIELD";
    		} 
    	}
    	}
    	return returnType;
    }

	}
