/*
 * Loads an XML transfer template into in-memory structures: readTemplate parses the file and
 * loadFromDOMTree walks the DOM, handing each TEMPLATE_HEADER, BODY, FILE_HEADER and FILE_FOOTER
 * element to its own reader. Header attributes, conditions and field types go into templateHeader,
 * RECORD_TYPE elements become a Record tree under body, and file header and footer attributes go
 * into their own maps. templateVersion is set at the end of readTemplateHeader and read by
 * getAttribs, so the version-dependent upper-casing of body attributes only applies if the header
 * element comes before BODY in the document.
 */
package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Clause;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.EditRule;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.QueryLink;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.log.Log;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InTemplateMigrateReader {

	/**
	 * Root of the record tree; getBody attaches each built record below it, directly or through a
	 * parent record.
	 */
	private Record body;
	/**
	 * Holds records whose parent type could not be found during the first pass of getBody; the
	 * second pass drains it.
	 */
	private ArrayList recordList; 
	private ArrayList RecordType;
	/**
	 * Keys are upper-cased attribute names, plus CONDITIONLIST, FIELDTYPE and STRUCTUREMAP, so
	 * values are a mix of Strings, ArrayLists and HashMaps.
	 */
	private HashMap templateHeader;
	private HashMap fileHeaderMap;
	private HashMap fileFooterMap;
    
    private String templateVersion;  // null when the template has no VERSION
	
    
    
    public static void main(String[] args){
    }
    
	public InTemplateMigrateReader(){
        
		body = new Record();
		recordList = new ArrayList();
        RecordType = new ArrayList();
        templateHeader = new HashMap();
		fileHeaderMap = new HashMap();
		fileFooterMap = new HashMap();
		templateVersion = null;
	}
	
	/**
	 * The status container is not kept; the object is built exactly as by the no-argument
	 * constructor.
	 */
	public InTemplateMigrateReader(StatusContainer statusForDebugging){
        
		this();
	}

	/**
	 * Loads the template from a file below the account root directory.
	 * @param templateFileName
	 * @return true if the template was read
	 */
	@Deprecated
	public  boolean readTemplate (String templateFileName)
	{
        // The body record type is reset before parsing, so a failed read still leaves the body
        // typed "NONE".
        body.setRecordType("NONE");
        
		
		// The path is the account root directory, a "/" and the given name; the stream is closed
		// by the try-with-resources block whether or not parsing succeeds.
		try (FileInputStream fs = new FileInputStream(BridgeGateController.getInstance().getAccountRootDir() + "/" + templateFileName)) {
				
				Document doc = DOM.parse(fs);
				
				StringBuffer buf = new StringBuffer();
				this.loadFromDOMTree(doc, "Doc", null);
				
				return true;
            
		}catch (Exception e){
			e.printStackTrace();
			System.out.println("Error in inputtemplatexmlparser.readTemplate.");
		}

		return false;

	}
    
	/**
	 * Case-insensitive match on "TRUE": "true" and "True" give true, while null, "yes" and "1"
	 * give false.
	 */
	public  boolean isTrue(String testValue)
	{
        return testValue != null && testValue.equalsIgnoreCase("TRUE");
	}


	public void loadFromDOMTree( Node node , String nodename,  String nodeVal )
	{

		int type = node.getNodeType();

		switch (type) {
			case Node.DOCUMENT_NODE:
				// A document node only forwards to its root element; the recursion starts from
				// there.
				loadFromDOMTree( ((Document)node).getDocumentElement() , node.getNodeName() , node.getNodeValue());
				break;

			case Node.ELEMENT_NODE:

				// The four known sections are handled by their readers, which read their own
				// children, so recursion stops at them; any other element has its children walked,
				// so a section can be found at any depth below unknown elements.
				if (node.getNodeName().equals("TEMPLATE_HEADER")){
					readTemplateHeader(node);
				}
				else if(node.getNodeName().equals("BODY")){
					getBody(node);
				}
				else if (node.getNodeName().equals("FILE_HEADER")){
					createHeaderList(node);
				}
				else if (node.getNodeName().equals("FILE_FOOTER")){
					fillHashMap(node , fileFooterMap);
				}
				else{
					NamedNodeMap attrs = node.getAttributes();

					if (attrs.getLength() > 0) {                                                      //Defines the Attributes
						HashMap attribTable = new HashMap();
						for (int i = 0; i < attrs.getLength(); i++) {
							Node attr = attrs.item(i);
							String key = node.getNodeName() + attr.getNodeName();
							attribTable.put (key.toUpperCase().intern(), attr.getNodeValue().intern());
						}
						
					}


					NodeList children = node.getChildNodes();                                           //Recurse into the child nodes
					if (children != null) {
						int len = children.getLength();
						for (int i = 0; i < len; i++)
							loadFromDOMTree(children.item(i), node.getNodeName(), node.getNodeValue());
					}
				}
				
				break;

			// Text content is never stored; both paths end the case without action.
			case Node.TEXT_NODE:
				String nodevalue = node.getNodeValue();

				if( nodevalue.substring( 0, 1 ).equals( "\t" ) ||
					nodevalue.substring( 0, 1 ).equals( "\r" ) ||
					nodevalue.substring( 0, 1 ).equals( "\n" ) ) break;                          //filters the empity lines
                       
				break;
		}

	}

	
	/**
	 * Fills the given record from its child elements and returns that same object: TABLE adds a
	 * table name, DATA adds a Field, QUERY sets query type and value, CLAUSE, QUERY_LINK and
	 * EDIT_RULE each add one entry, and other elements are ignored.
	 */
	public Record createRecord( Node node, String recordType, Record record2Build )
	{
		
		ArrayList fieldList = new ArrayList();
		NodeList nodes = node.getChildNodes();
		Field field = null;
		
		 for (int i = 0; i < nodes.getLength(); i++){
			 Node currNode = nodes.item(i);
			 if (currNode.getNodeType() == Node.ELEMENT_NODE){
				String currNodeName = currNode.getNodeName();
				NamedNodeMap attrs = currNode.getAttributes();
				HashMap attribTable = getAttribs(currNode);
				if (currNodeName.equals("TABLE")){
					record2Build.getTableList().add(attribTable.get("TABLE_NAME"));
				}
				else if(currNodeName.equals("DATA")){
					// The record type is placed in the attribute map before the Field is built, so
					// every field carries the type of the RECORD_TYPE element it came from.
					attribTable.put("RECORD_TYPE", recordType);
					field = createField(currNode , attribTable);
					field.setParentRecord(record2Build);
					fieldList.add(field);
					// The same growing list is handed over after each DATA element, so the record
					// ends up with all its fields in document order; a record without DATA
					// children keeps whatever field list it already had.
					record2Build.setFieldList(fieldList);
				}				
				else if (currNodeName.equals("QUERY")){
					// A later QUERY element overwrites the type and value set by an earlier one.
					record2Build.setQueryType((String) attribTable.get("QUERY_TYPE"));
					record2Build.setQueryValue((String) attribTable.get("VALUE"));
				}
				else if (currNodeName.equals("CLAUSE")){
					record2Build.getClauseList().add(getClause(currNode, attribTable));
				}
				else if (currNodeName.equals("QUERY_LINK")){
					record2Build.getQueryLinkList().add(new QueryLink(attribTable));
				}
				else if (currNodeName.equals("EDIT_RULE")){
					record2Build.addRule(new EditRule(attribTable));
				}
			 }
		 }
		 return record2Build;
	}

	/**
	 * Builds a Clause from the TYPE and VALUE attributes; of its ARG children only those with
	 * ARGTYPE "IN" become Fields, and all other ARG types are skipped.
	 */
	public  Clause getClause(Node node, HashMap tempAttribs)
	{
		String cType = (String) tempAttribs.get("TYPE");
		String cValue = (String) tempAttribs.get("VALUE");
		Clause retClause = new Clause(cType, cValue);
		// IN arguments are appended to the list obtained from the clause, in document order.
		ArrayList inFieldList = retClause.getFieldList();
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++){
			Node currNode = nodes.item(i);
			if (currNode.getNodeType() == Node.ELEMENT_NODE){
				String currNodeName = currNode.getNodeName();
				NamedNodeMap attrs = currNode.getAttributes();
				if (currNodeName.equals("ARG")){
					HashMap argAttribs = getAttribs(currNode);
					String argType = (String) argAttribs.get("ARGTYPE");
					if (argType.equals("IN")){
						inFieldList.add(new Field(argAttribs));
					}
				}
			}
		}
		return retClause;
	}
	
	/**
	 * The field gets its attributes from the given map, then one EditRule for each EDIT_RULE child
	 * element; other child elements are ignored.
	 */
	public Field createField( Node node, HashMap attribMap )
	{
		Field field = new Field(attribMap);

		NodeList nodes = node.getChildNodes();
       
		 for (int i = 0; i < nodes.getLength(); i++){
			 Node currNode = nodes.item(i);
			 if (currNode.getNodeType() == Node.ELEMENT_NODE){
				 String currNodeName = currNode.getNodeName();
				 NamedNodeMap attrs = currNode.getAttributes();
				 HashMap attribTable = getAttribs(currNode);
				
				 if (currNodeName.equals("EDIT_RULE")){
					field.getEditRuleList().add(new EditRule(attribTable));
				 }		
			 }
		 }

		return field;
	}

	/**
	 * Given a node, maps all the attributes to a HashMap
	 * @param nodeIn
	 * @return HashMap of the node's attributes
	 */
	public  HashMap getAttribs(Node nodeIn)
	{
		// Attribute names are upper-cased and interned, which lets the checks below compare them
		// with string literals using ==, since literals are interned too.
		NamedNodeMap attrs = nodeIn.getAttributes();
        
		HashMap attribMap = new HashMap();
        
		int attrsLength = attrs.getLength();
		 
		 if (attrsLength > 0) {                                                      
			 for (int j = 0; j < attrsLength; j++) {
				 Node attr = attrs.item(j);
				                  
				 String attribValue;                                              //Get the attribute values into the hash table
				 String attribName = attr.getNodeName();
				 attribName = attribName.toUpperCase().intern();
				 attribValue = attr.getNodeValue();                           

				 // These attributes are URL-decoded as UTF-8, so "%2C" becomes "," and "+" becomes
				 // a space; a null value is decoded as "". If a step throws, it is logged and the
				 // value from before that step is kept.
				 if (attribName == "DELIMITER" || attribName == "LINEDELIMITER" || attribName == "VALUE" || attribName== "COMPARE" || attribName== "FIELD_NAMES" || attribName =="PATTERN" || attribName == "SUBSTRING"){
						try {
							attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
							// If there isn't a reserved character (31) in attribValue, then it probably doesn't want converting.
							if (attribName.equals("SUBSTRING") &&
								attribValue.indexOf ( 31 ) == -1 )
							{
								attribValue = TextUtil.replaceForAttribs( attribValue );
							}
						} catch ( Exception e ){
							Log.debug(this.getClass(), "Exception decoding delimiter.");
							e.printStackTrace();
						}
				}
				 // unversioned and 2.7 templates get these values in upper case
				 else if ( (templateVersion == null || templateVersion.startsWith("2.7"))
						 && (attribName == "MAPNAME" || attribName == "DESCRIPTION" || attribName == "ELEMENT_NAME") ){
					attribValue = attribValue.toUpperCase();
				 }
                  
				 attribMap.put(attribName, attribValue.intern());                           //Insert the attribs into the Hashtables
                  
			 }
		}
		return attribMap;
	}

    
	/**
	 * Given a node, builds records from its RECORD_TYPE children and
	 * attaches them to their parent records in the body.
	 * @param node
	 */
	public  void getBody ( Node node )
	{
		NodeList nodes = node.getChildNodes();
		HashMap structureMap = new HashMap();
        // Replaced by the TYPE of each RECORD_TYPE element; it becomes the record name, the
        // structure map key and the type stamped on every field of that record.
        String recordType = "DEFAULT";
		// The parent search for each new record starts from the most recently attached record, not
		// from the root.
		Record lastRec = body;
		Record newRecord;
		
		 for (int i = 0; i < nodes.getLength(); i++){
			 Node currNode = nodes.item(i);
			 if (currNode.getNodeType() == Node.ELEMENT_NODE){
				 String currNodeName = currNode.getNodeName();
				 NamedNodeMap attrs = currNode.getAttributes();
				HashMap recordTypeMap = new HashMap();
				 
				 if (currNodeName.equals("RECORD_TYPE")){
					newRecord = new Record();
					recordTypeMap = getAttribs(currNode);
					newRecord.setAttribs(recordTypeMap);
					recordType = (String) recordTypeMap.get("TYPE");
					// Keyed by TYPE, so a second RECORD_TYPE with the same type replaces the first
					// entry in the structure map, although both records are still built.
					structureMap.put(recordType , recordTypeMap);
					newRecord = createRecord( currNode, recordType, newRecord);
					newRecord.setName(recordType);
					
					Record parentRecord =  lastRec.getParentByTypeDeep(lastRec, newRecord.getParent());
					// When no parent is found, the record is kept in recordList for the second
					// pass; only attached records become the new search start.
					if (parentRecord == null){
						recordList.add(newRecord);
					}
					else{
						newRecord.setParentRecord(parentRecord);
						parentRecord.getRecordList().add(newRecord);
						lastRec = newRecord;
					}
				 }
			 }
		 }
		 Iterator itr1 = null;
		 Record rec = null;
		 int counter = 0;
		 // Each pass attaches at most one deferred record and then breaks out, because the list is
		 // modified during iteration. For example, with B (parent type A) deferred before A: pass
		 // one skips B and attaches A, and pass two finds A in the tree and attaches B. The
		 // counter stops the loop after 10000 passes if nothing more can be attached.
		 while (recordList.size() > 0 && counter < 10000){
			 counter ++;
			 itr1 = recordList.iterator();
			 while (itr1.hasNext()){
				 rec = (Record) itr1.next();
				 Record parentRecord =  body.getRecordByTypeDeep(body, rec.getParent());
				 if (parentRecord != null){
					 rec.setParentRecord(parentRecord);
					 parentRecord.getRecordList().add(rec);
					 lastRec = rec; 
					 recordList.remove(rec);
					 break;
				 }
			 }
		 }
		// Records that still have no parent are added directly to the body's record list without a
		// parent link, and they also stay in recordList.
		if (recordList.size() > 0){
			body.getRecordList().addAll(recordList);
		}
		
		// Stored in the header map so the record type attributes can be looked up by type name.
		templateHeader.put("STRUCTUREMAP" ,  structureMap);
	}

	
	/**
	 * Walks the header's child elements: CONDITION elements become Condition trees, FIELDTYPE
	 * becomes a map of its sub tags, and every other element's attributes are copied flat into
	 * templateHeader, so the same attribute name on two elements keeps only the later value.
	 */
	public void readTemplateHeader(Node node)
	{
		ArrayList conditionList = new ArrayList();
        NodeList nodes = node.getChildNodes();
		String subType = ""; // from the template header

		for (int i = 0; i < nodes.getLength(); i++){
			Node currNode = nodes.item(i);
			if (currNode.getNodeType() == Node.ELEMENT_NODE){
				String currNodeName = currNode.getNodeName();
				NamedNodeMap attrs = currNode.getAttributes();
				
				/* CONDITION - holds the conditions that allow the input file to be processed,
				 * including nested child conditions
				 */
				 if (currNodeName.equals("CONDITION")){
					Condition condition = new Condition();
					 
					if (attrs.getLength() > 0) {                                                      //Defines the Attributes
						for (int j = 0; j < attrs.getLength(); j++) {
							Node attr = attrs.item(j);
							applyConditionSettings(attr, condition); // does this for each condition (#1)
						}
						conditionList.add(condition);
						// (#2)
						condition.setConditionList( createConditions(currNode) );
						
					}
				}

				/* FIELDTYPE - contains the field type definitions,
				 * returned as a HashMap of its sub tags
				 */
				else if(currNodeName.equals("FIELDTYPE")){
					HashMap fieldTypeMap = new HashMap();
					fillHashMap(currNode , fieldTypeMap);
					templateHeader.put("FIELDTYPE", fieldTypeMap);
				}
				else if (attrs.getLength() > 0) {    
					for (int j = 0; j < attrs.getLength(); j++) {
						Node attr = attrs.item(j);
						String attribValue;
						String attribName = attr.getNodeName().toUpperCase().intern();
						attribValue = attr.getNodeValue();

							// This decode set differs from getAttribs: it adds
							// VAL_BEGIN_DELIMITER, VAL_END_DELIMITER and NOTES and leaves out
							// VALUE.
							if (attribName.equals("DELIMITER") || 
								attribName.equals("LINEDELIMITER") || 
								attribName.equals("VAL_BEGIN_DELIMITER") ||
								attribName.equals("VAL_END_DELIMITER") ||
								attribName.equals("NOTES") ||
								attribName.equals("SUBSTRING")) {
									try {
										attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
										// If there isn't a reserved character (31) in attribValue, then it probably doesn't want converting.
										if (attribName.equals("SUBSTRING") &&
											attribValue.indexOf ( 31 ) == -1 )
										{
											attribValue = TextUtil.replaceForAttribs( attribValue );
										}
									} catch ( Exception e ){
										Log.debug(this.getClass(), "Exception decoding delimiter.");
										e.printStackTrace();
									}
							}
							// used by the FILETYPE mapping below
							if (attribName.equals("SUB_TYPE")){
								subType = attribValue;
								}

							/* map differing filetype strings to the ones used at runtime */
							if (attribName.equals("FILETYPE")){
								if (attribValue.equals("XLS")){
									attribValue = "EXCEL";
								}
								if (attribValue.equals("SDF")){
									attribValue = "FIXED_LENGTH";
								}
								if (attribValue.equals("DELIMITED")){
									if("EDI X12".equals(subType)){
										attribValue = "EDI";
									}
								}
									
							}

							 
						templateHeader.put(attribName, attribValue.intern());
					
					}
				}
				 // The list is never null, so CONDITIONLIST is written after every child element,
				 // and the key exists even when the header has no conditions.
				 if(conditionList != null){
					templateHeader.put("CONDITIONLIST", conditionList);
				}

			}
		}
		// grab the version # for reference later
		templateVersion = (String)templateHeader.get("VERSION"); // might be null

	}
	
	/**
	 * Matches raw attribute names case-sensitively, so lowercase names are ignored here, unlike
	 * elsewhere in this class; unknown names change nothing.
	 */
	private void applyConditionSettings(Node attr, Condition condition) {
		String attribValue;
		attribValue= attr.getNodeValue();
		// Blank numeric attributes become 0, but a non-numeric value such as "abc" makes
		// Integer.valueOf throw, and nothing here catches that.
		if(attr.getNodeName().equals("FIELDNUM")){
			// there can be blanks for an outline level condition
			if ( attribValue == null || attribValue.trim().length() == 0 )
				attribValue = "0";
			condition.setFieldNum(Integer.valueOf(attribValue));
		}
		else if("FIELD_OUTLINE_LEVEL".equals(attr.getNodeName())) {
			// there can be blanks for an outline level condition
			if ( attribValue == null || attribValue.trim().length() == 0 )
				attribValue = "0";
			// The outline level is kept as a String, with blanks turned into "0".
			condition.setFieldOutlineLevel(attribValue);
			
		}
		else if(attr.getNodeName().equals("BEGIN")){
			// there can be blanks for an outline level condition
			if ( attribValue == null || attribValue.trim().length() == 0 )
				attribValue = "0";
			condition.setBegin(Integer.valueOf(attribValue));
		}
		else if(attr.getNodeName().equals("END")){
			// there can be blanks for an outline level condition
			if ( attribValue == null || attribValue.trim().length() == 0 )
				attribValue = "0";
			condition.setEnd(Integer.valueOf(attribValue));
		}
		else if(attr.getNodeName().equals("FIELD_NAME")){
			if (attribValue != null) // may be field number
				condition.setCompareField(attribValue.toUpperCase());
		}

		else if(attr.getNodeName().equals("MAPNAME")){
			condition.setMapName(attribValue);
		}
		else if(attr.getNodeName().equals("COMPARE")){
			condition.setCompare(attribValue);
		}
		else if ( attr.getNodeName().equals("COMPARE_ACTION_IGNORECASE") ){
			condition.setCompareActionIgnoreCase(isTrue(attribValue));
		}
		else if ( attr.getNodeName().equals("COMPARE_ACTION_TRIM") ){
			condition.setCompareActionTrim(isTrue(attribValue));
		}
		else if ( attr.getNodeName().equals("COMPARE_ACTION_NOT") ){
			condition.setCompareActionNot(isTrue(attribValue));
		}
		else if ( attr.getNodeName().equals("OPERATOR") ){
			// One OPERATOR value sets both the condition's own operator and the operator for its
			// child conditions.
			condition.setOperator(attribValue);
			condition.setChildOperator(attribValue);
		}
		else if(attr.getNodeName().equals("VALUE")){
			try {
				attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
			} catch ( Exception e ){
				Log.debug(this.getClass(), "Exception decoding condition value: "+ attribValue);
				e.printStackTrace();
			}
			condition.setCompareValue(attribValue);}
		else if(attr.getNodeName().equals("RECORDTYPE")){
			condition.setRecordType(attribValue);
		}
		else if(attr.getNodeName().equals("NAME")){
			condition.setName(attribValue);
		}
		else if(attr.getNodeName().equals("LEVEL")){
			condition.setLevel(attribValue);
		}
		else if (attr.getNodeName().equals("SUBSTRING")) {
			try {
				attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
				// If there isn't a reserved character (31) in attribValue, then it probably doesn't want converting.
				if (attribValue.indexOf(31) == -1) {
					attribValue = TextUtil.replaceForAttribs(attribValue);
				}
			} catch (Exception e) {
				Log.debug(this.getClass(), "Exception decoding condition substring: "+ attribValue);
				e.printStackTrace();
			}
			condition.setSubstring( attribValue );
		}
		else if(attr.getNodeName().equals("PARENT")) {
			try {
				//  Parent attribute of the <condition> value can be URL decoded;
				attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
				// a blank or missing value means there is no parent
				if ( attribValue.length() == 0)
					attribValue = "NONE";
			} catch ( Exception e ){
				Log.debug(this.getClass(), "Exception decoding condition parent: "+ attribValue);
				e.printStackTrace();
			}
			condition.setParentString( attribValue );
		}
	}

	/*
	 * Builds the conditions nested in the given node, recursing into their children
	 */
	private  ArrayList createConditions(Node node){

		// put the child conditions in an array
		ArrayList condList = new ArrayList();

		// Unlike the top-level CONDITION check, every child element becomes a Condition whatever
		// its name, even one without attributes, and nesting is followed to any depth.
		NodeList condNodes =  node.getChildNodes();		
		Condition condition;

		for (int i = 0; i < condNodes.getLength(); i++){			
			Node condCurrNode = condNodes.item(i);
			if (condCurrNode.getNodeType() == Node.ELEMENT_NODE){
				NamedNodeMap attrs = condCurrNode.getAttributes();

				condition = new Condition();
				condList.add(condition);

				for (int j = 0; j < attrs.getLength(); j++) {
					Node attr = attrs.item(j);
					applyConditionSettings(attr, condition);
				}
				
				// (#3) for sub children of this condition
				condition.setConditionList( createConditions(condCurrNode) );

			}
		}
		return condList;
	}

	
	
	/**
	 * Each child element's upper-cased name maps to a map of its upper-cased attributes; elements
	 * nested deeper are not read. DELIMITER, VALUE, LINEDELIMITER and SUBSTRING are decoded as in
	 * getAttribs.
	 */
	public  void fillHashMap(Node node2fill, HashMap tempMap)
	{
       
		NodeList nodes = node2fill.getChildNodes();
		 for (int i = 0; i < nodes.getLength(); i++){
			 Node currNode = nodes.item(i);
			 String currNodeName;
			 if (currNode.getNodeType() == Node.ELEMENT_NODE){
				currNodeName = currNode.getNodeName();
				NamedNodeMap attrs = currNode.getAttributes(); 
				String attribValue;
				HashMap attribMap = new HashMap();
				 //(1) if 2 elements have the same name, the later one overwrites the data
				 //(2) elements without attributes map to an empty map
				if (attrs.getLength() > 0) {
					for (int j = 0; j < attrs.getLength(); j++) {
						Node attr = attrs.item(j);
						String attribName = attr.getNodeName().toUpperCase().intern();
						attribValue = attr.getNodeValue();


						if (attribName.equals("DELIMITER") || 
							attribName.equals("VALUE") ||
							attribName.equals("LINEDELIMITER") || 
							attribName.equals("SUBSTRING")){
							try {
								attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
								// If there isn't a reserved character (31) in attribValue, then it probably doesn't want converting.
								if (attribName.equals("SUBSTRING") &&
									attribValue.indexOf ( 31 ) == -1 )
								{
									attribValue = TextUtil.replaceForAttribs( attribValue );
								}
							} catch ( Exception e ){
								Log.debug(this.getClass(), "Exception decoding delimiter.");
								e.printStackTrace();
							}
						}
						attribMap.put(attribName, attribValue.intern());
					}
				}
				tempMap.put(currNodeName.toUpperCase().intern(), attribMap );
			 }
		}
	}

	/**
	 * Attributes of all child elements are merged into one map with upper-cased keys and no
	 * decoding; element names are dropped, so when two elements share an attribute name the later
	 * value wins.
	 */
	public  void createHeaderList( Node node )
	{
		NodeList nodes = node.getChildNodes();
		
		 for (int i = 0; i < nodes.getLength(); i++){
			 Node currNode = nodes.item(i);
			 
			 if (currNode.getNodeType() == Node.ELEMENT_NODE){
				String currNodeName = currNode.getNodeName();
				NamedNodeMap attrs = currNode.getAttributes(); 

				if (attrs.getLength() > 0) {                                                      //Defines the Attributes
				     for (int j = 0; j < attrs.getLength(); j++){
				    	Node attr = attrs.item(j);
						fileHeaderMap.put(attr.getNodeName().toUpperCase().intern(), attr.getNodeValue().intern());
				     }
				 }
			 }
		 }
	}

	
	


	/*********************************************************************************************/

	
	public Record getBody() {
		return body;
	}


	public void setBody(Record body) {
		this.body = body;
	}

	
	/**
	 * Returns the field itself, so changes made by callers affect this reader.
	 */
	public ArrayList getRecordList() {
		return recordList;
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

	public ArrayList getRecordType() {
		return RecordType;
	}

	public void setRecordType(ArrayList recordType) {
		RecordType = recordType;
	}
    
    public HashMap getTemplateHeader() {
		return templateHeader;
	}

	public void setTemplateHeader(HashMap templateHeader) {
		this.templateHeader = templateHeader;
	}

	public String getTemplateVersion() {
		return templateVersion;
	}

	/**
	 * Changes how getAttribs treats MAPNAME, DESCRIPTION and ELEMENT_NAME for body elements read
	 * afterwards; reading a header replaces this value.
	 */
	public void setTemplateVersion(String templateVersion) {
		this.templateVersion = templateVersion;
	}

	
	public void setRecordList(ArrayList recordList) {
		this.recordList = recordList;
	}



    
}
