package com.norsalor.bridgegate.importUtils.xml;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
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
import java.util.Iterator;

/**
 * This class is used to update or create a new Outbound Xml
 * template based on elements verified against an XML DTD. It also
 * provides details on DTD informtion like root elements
 */

public class DTDToOutboundTemplate {
	protected DTD dtd = null;

	protected String dtdFile = null;

	protected String previousParentname = null;

	protected boolean haltDueToParentChild = false;

	protected ArrayList dtdRootList = new ArrayList();

	protected OutboundTemplateMaintenance otm = null;

	protected HashMap parents = new HashMap();

	protected Collection<DTDElement> rootElements = null;

	protected String rootGuess = null;

	private ArrayList<String> ancestorNames = new ArrayList<String>();

	/**
	 * Command line entry: args[0] is the DTD file, args[1] the root element name.
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			DTDToOutboundTemplate dtot = new DTDToOutboundTemplate(args[0]);
			dtot.createTemplate(args[1]);
		} catch (Exception e) {
			Log.debug(DTDToOutboundTemplate.class, e.getMessage());
		}
	}

	/**
	 * Constructor that does nothing
	 */
	public DTDToOutboundTemplate() {
	}

	/**
	 * Constructor that will load the DTD passed in
	 * 
	 * @param dtdStr
	 * @throws IOException
	 */
	public DTDToOutboundTemplate(String dtdStr) throws IOException {
		File theFile = new File(dtdStr);
		if (theFile.exists()) {
			this.dtdFile = dtdStr;
			try {
				this.parseDtd();
			
			} catch (Exception e) {
				throw new BridgeGateException(LocalizedText
					.getLocalizedString("ERR_PARSING_DTD")
					+ "\r\n"
					+ e.getMessage()
					+ "\r\n");
			}
		} else {
			throw new BridgeGateException(LocalizedText
					.getLocalizedString("ERR_DTD_DOESNT_EXIST"));
		}
	}

	/**
	 * Load and parse the DTD file at the given path
	 * 
	 * @param dtdStr
	 * @throws IOException
	 */
	protected void parseDtd(String dtdStr) throws IOException {
		this.dtdFile = dtdStr;
		this.parseDtd();
	}

	/**
	 * Parse out the DTD using both strict and non strict to try and get results where ever possible
	 * 
	 * @throws IOException
	 */
	protected void parseDtd() throws IOException {

		// The second argument false turns off the parser's verbose output; each parse attempt
		// below reads the file from its start.
		DTDParser parser = new DTDParser(new File(dtdFile), false);
		
		// A strict parse is tried first; if it throws, a fresh parser is asked again in lenient
		// mode, and an exception from that second attempt propagates to the caller.
		try {
			this.dtd = parser.parse(true);
		} catch (Exception e) {
			parser = new DTDParser(new File(dtdFile), false);
			this.dtd = parser.parse(false);
		}
		
		// Every declared element is kept as a candidate root, so a DTD with many elements
		// gives many candidates; only the parser's own root guess narrows it to one.
		this.rootElements = dtd.getItemsByType(DTDElement.class);
		// The null check on dtd comes after getItemsByType has already used it, so it only guards
		// the root guess, not the line above.
		if ((dtd != null) && (dtd.rootElement != null)
				&& (dtd.rootElement.getName() != null)) {

			this.rootGuess = dtd.rootElement.getName();
		}
	}

	/**
	 * Returns the elements found in the DTD that could possibly be the root
	 * of an XML file.
	 * 
	 * @return
	 */
	public Collection getPossibleRoots() {
		return this.rootElements;
	}

	/**
	 * Return a list of possible root element name
	 * 
	 * @return List
	 */
	public Collection getPossibleRootNames() {
		// A new list is built on every call and sorted ignoring case, so callers get a fresh copy;
		// when no DTD has been parsed the list is empty rather than null.
		ArrayList possibleRoots = new ArrayList();
		try {
			if (this.rootElements != null) {
				Iterator it = this.rootElements.iterator();
				DTDElement element = null;
				while (it.hasNext()) {
					element = (DTDElement) it.next();
					possibleRoots.add(element.getName());
				}
				Collections.sort(possibleRoots, String.CASE_INSENSITIVE_ORDER);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return possibleRoots;
	}

	
	/**
	 * Based on the DTD, when there is only one root, it can be guessed
	 * @return rootGuess - the guess is a string
	 */
	public String getRootGuess() {
		return this.rootGuess;
	}
	

	/**
	 * Checks to see if a root element with the given name exists.
	 * 
	 * @param root
	 * @return
	 */
	public boolean doesRootExist(String root) {
		// The match is case sensitive even though the list was sorted ignoring case, so "Order"
		// and "order" are different roots here.
		return this.getPossibleRootNames().contains(root);
	}

	/**
	 * Build the template header and body. Based on the XML template and loops,
	 * the organization is done to mirror the DTD.
	 * 
	 * @param rootElementName
	 */

	public OutboundTemplateMaintenance createTemplate(String rootElementName) throws BridgeGateException {
		// The name must match a declared element exactly; an unknown name fails here before any
		// template state is created or changed.
		DTDElement rootElement = (DTDElement)this.dtd.elements.get(rootElementName);
		if (rootElement == null) {
			throw new BridgeGateException(LocalizedText
				.getLocalizedString("ERR_ELEM_NOT_FOUND_RETYPE_")
				+ LocalizedText
						.getLocalizedString("ROOT_") + rootElementName
				+ " \r\n");
		}
		
		//build a new otm object when this is the first template created
		if (this.otm == null) {
			// The maintenance object is reused across calls, so a second createTemplate replaces
			// the header and body of the same instance that was returned before.
			this.otm = new OutboundTemplateMaintenance();
		}
		
		//create the master header
		HashMap templateHeader = this.buildTemplateHeader(rootElementName);

		//loop through the DTD to construt the XML template
		Loop templateBody = this.buildTemplateBody(rootElement);

		this.otm.setTemplateHeader(templateHeader);
		this.otm.setBody(templateBody);
		return otm;
	}

	/**
	 * First create the XML build header which is a base list of fields for FIELD_TYPE
	 * that are required for XSD building. Then instantiate the header map
	 * and add that to the header.
	 * 
	 * @return HashMap header Map that represents header tuples
	 */
	protected HashMap buildTemplateHeader(String rootElementName) {

		//create the field types at a basic level.
		//1. INTEGER 2. FLOAT 3. ALPHA  4. DATE
		HashMap fieldTypeMap = new HashMap();
		fieldTypeMap.put("INTEGER", "");
		fieldTypeMap.put("FLOAT", "");
		fieldTypeMap.put("ALPHA", "");
		// Only DATE carries a default pattern, for example "yyyyMMdd" formats the date as
		// 20240131-style eight digits; the other types start with an empty format.
		fieldTypeMap.put("DATE", "yyyyMMdd");

		//create the header, using the root element as the root of the Template
		HashMap templateHeaderTmp = new HashMap(); 
		templateHeaderTmp.put("FIELDTYPE", fieldTypeMap);
		templateHeaderTmp.put("XML_BODY_NAME", rootElementName);
		templateHeaderTmp.put("ROOT_ELEMENT", rootElementName);
		templateHeaderTmp.put("FILETYPE", "XML");

		return templateHeaderTmp;
	}

	/**
	 * This is used to build the top level of the template body, which then kicks off, 
	 * the CORE DTD Loop Parser which builds as many Loops and Fields as necessary.
	 * 
	 * @param rootElement
	 * @return masterRootLoop
	 */
	protected Loop buildTemplateBody(DTDElement rootElement) {
		Loop masterRootLoop = new Loop();
		// The root loop gets the parent string "NONE" so it is never taken for a child of another
		// element.
		masterRootLoop.setElementName(rootElement.name);
		masterRootLoop.setIsSingle(true);
		masterRootLoop.setType(rootElement.name);
		masterRootLoop.setParentString("NONE");
		masterRootLoop.setDescription(rootElement.name);
		masterRootLoop.isXML = true;
		// A new Loop is filled with an empty CONSTANT field only when it has none, so every loop
		// produced here carries a field for later processing.
		Field fs = masterRootLoop.getField();
		if (fs == null) {
			fs = new Field();
			fs.isXML = true;
			fs.setFieldType("CONSTANT");
			fs.setValue("");
			masterRootLoop.setField(fs);
		}
		this.buildLoopContent(rootElement, masterRootLoop);

		return masterRootLoop;
	}	

	/**
	 * Recurse through the elements with recursion to build the child fields and loops.
	 * 
	 * @param parentElement
	 * @param parentLoop
	 */
	protected void buildLoopContent(DTDElement parentElement, Loop parentLoop) {
		// The parent name is the loop type, which buildLoopByName sets to the element name; it is
		// compared with each child name to spot an element that contains itself.
		String parentName = parentLoop.getType();
		ancestorNames.add(parentElement.name);
		// This placeholder loop is replaced by buildLoopByName or convertFieldToLoop before it is
		// ever added, so its field setup only matters when neither runs.
		Loop testForContainerLoop = new Loop();
		Field fs = testForContainerLoop.getField();
		if (fs == null) {
			fs = new Field();
			fs.isXML = true;
			fs.setFieldType("CONSTANT");
			fs.setValue("");
			testForContainerLoop.setField(fs);
		}
		DTDItem currentItem = parentElement.content;
		
		if (currentItem instanceof DTDContainer) {
			DTDItem[] itemList = ((DTDContainer) currentItem).getItems();
			for (int i = 0; i < itemList.length; i++) {
				DTDCardinal cardinalType = itemList[i].cardinal;
				
				// Repeating children, marked + or *, always become their own loop and are recursed
				// into, whatever their content model.
				if ((cardinalType == DTDCardinal.ONEMANY) || (cardinalType == DTDCardinal.ZEROMANY)) {
					if (itemList[i] instanceof DTDContainer) {
						// A nested group such as (a|b)* adds its members directly to the current
						// parent loop instead of creating a loop for the group.
						expandContainer((DTDContainer)itemList[i], parentLoop);
					} else if (itemList[i] instanceof DTDName) {
						DTDElement currElem = (DTDElement)this.dtd.elements.get(((DTDName) itemList[i]).value);
						testForContainerLoop = buildLoopByName(currElem.name, parentName);
						// The halt flag reflects only the loop just built, so an element found
						// inside a same-named parent or ancestor is skipped and its siblings go on.
						if (haltDueToParentChild) {
							continue;
						}
						buildLoopContent(currElem, testForContainerLoop);
						parentLoop.getFieldList().add(testForContainerLoop);
					}
				} else {
					if (itemList[i] instanceof DTDContainer) {
						expandContainer((DTDContainer)itemList[i], parentLoop);
						
					} else if (itemList[i] instanceof DTDName) {
						DTDElement currElem = (DTDElement)this.dtd.elements.get(((DTDName) itemList[i]).value);
						DTDItem currElemDef = currElem.content;
						
						if (currElemDef instanceof DTDContainer) {
	
							DTDItem[] subItemList = ((DTDContainer) currElemDef).getItems();
							// A child with more than one item, or whose only item is not text, is
							// treated as a structure; an element whose content is plain #PCDATA
							// becomes a field.
							if ((subItemList.length > 1) || !(subItemList[0] instanceof DTDPCData)) {
								testForContainerLoop = buildLoopByName(currElem.name, parentName);
								if (haltDueToParentChild) {
									continue;
								}
								buildLoopContent(currElem, testForContainerLoop);
								parentLoop.getFieldList().add(testForContainerLoop);
							} else {
								if (containsAttributes(currElem)) {
									Field f = buildFieldFromElement(currElem);
									// A text-only element with attributes has to be a loop,
									// because only loops hold XML attributes here; the text itself
									// stays on the loop's field.
									testForContainerLoop = convertFieldToLoop(f, parentName);
									buildLoopAttributes(currElem, testForContainerLoop);
									parentLoop.getFieldList().add(testForContainerLoop);
									if (haltDueToParentChild) {
										continue;
									}	
								} else {
									Field f = buildFieldFromElement(currElem);
									parentLoop.getFieldList().add(f);
								}
							}
						} else if (containsAttributes(currElem)) {
							testForContainerLoop = buildLoopByName(currElem.name, parentName);
							buildLoopAttributes(currElem, testForContainerLoop);
							parentLoop.getFieldList().add(testForContainerLoop);
						}
					} else if (itemList[i] instanceof DTDPCData) {
						// Mixed or text content of the parent itself becomes the parent loop's own
						// field, replacing the empty constant set up earlier.
						Field f = buildFieldFromElement(parentElement);
						parentLoop.setField(f);
						
					}
				}
			}
		}
		// Attributes of the element are added after its children, so they come last in the loop's
		// attribute list.
		buildLoopAttributes(parentElement, parentLoop);
		ancestorNames.remove(ancestorNames.size() - 1);
		
	}	

	/**
	 * Expands the multi container
	 * @param container
	 * @param parentLoop
	 */
	protected void expandContainer(DTDContainer container, Loop parentLoop) {
		String parentName = parentLoop.getType();
		Loop testForContainerLoop = new Loop();
		Field fs = testForContainerLoop.getField();
		if (fs == null) {
			fs = new Field();
			fs.isXML = true;
			fs.setFieldType("CONSTANT");
			fs.setValue("");
			testForContainerLoop.setField(fs);
		}
		DTDItem[] itemList = container.getItems();
		for (int i = 0; i < itemList.length; i++) {
			DTDCardinal cardinalType = itemList[i].cardinal;
		
			if ((cardinalType == DTDCardinal.ONEMANY) || (cardinalType == DTDCardinal.ZEROMANY)) {
				
				if (itemList[i] instanceof DTDContainer) {
					expandContainer((DTDContainer)itemList[i], parentLoop);
				} else if (itemList[i] instanceof DTDName) {
					DTDElement currElem = (DTDElement)this.dtd.elements.get(((DTDName) itemList[i]).value);
					testForContainerLoop = buildLoopByName(currElem.name, parentName);
					if (haltDueToParentChild) {
						continue;
					}
					buildLoopContent(currElem, testForContainerLoop);
					parentLoop.getFieldList().add(testForContainerLoop);
				}
				
			} else {
				if (itemList[i] instanceof DTDContainer) {
					expandContainer((DTDContainer)itemList[i], parentLoop);
					
				} else if (itemList[i] instanceof DTDName) {
					DTDElement currElem = (DTDElement)this.dtd.elements.get(((DTDName) itemList[i]).value);
					DTDItem currElemDef = currElem.content;
					
					if (currElemDef instanceof DTDContainer) {

						DTDItem[] subItemList = ((DTDContainer) currElemDef).getItems();
						if ((subItemList.length > 1) || !(subItemList[0] instanceof DTDPCData)) {
							testForContainerLoop = buildLoopByName(currElem.name, parentName);
							if (haltDueToParentChild) {
								continue;
							}
							buildLoopContent(currElem, testForContainerLoop);
							parentLoop.getFieldList().add(testForContainerLoop);
						} else {
							if (containsAttributes(currElem)) {
								Field f = buildFieldFromElement(currElem);
								testForContainerLoop = convertFieldToLoop(f, parentName);
								buildLoopAttributes(currElem, testForContainerLoop);
								parentLoop.getFieldList().add(testForContainerLoop);
								if (haltDueToParentChild) {
									continue;
								}	
							} else {
								Field f = buildFieldFromElement(currElem);
								parentLoop.getFieldList().add(f);
							}
						}
					} else if (containsAttributes(currElem)) {
						testForContainerLoop = buildLoopByName(currElem.name, parentName);
						buildLoopAttributes(currElem, testForContainerLoop);
						parentLoop.getFieldList().add(testForContainerLoop);
					}
				}
			}
		}
	}	

	/**
	 * Build out the attributes of the element as attribute fields of a field.
	 * @param currElem
	 * @param field
	 */
	protected void buildFieldAttributes(DTDElement currElem, Field field) {
		// Attribute order follows the element's attribute map iteration order, not the order
		// written in the DTD.
		Object[] attr = currElem.attributes.values().toArray();
		for (int i = 0; i < attr.length; i++) {
			Field f = buildFieldFromAttribute((DTDAttribute) attr[i]);
			field.getAttributeList().add(f);
		}
	}

	/**
	 * Build out the attributes of the element as XML attribute fields of a Loop.
	 *
	 * @param currElem
	 * @param loop
	 */
	protected void buildLoopAttributes(DTDElement currElem, Loop loop) {
		Object[] attr = currElem.attributes.values().toArray();
		for (int i = 0; i < attr.length; i++) {
			Field f = buildFieldFromAttribute((DTDAttribute) attr[i]);
			loop.getXMLAttributeList().add(f);
		}
	}

	/**
	 * Builds an ALPHA field from the base DTDElement definition.
	 *
	 * @param currElem
	 * @return
	 */
	protected Field buildFieldFromElement(DTDElement currElem) {
		HashMap element = new HashMap();
		element.put("FIELDTYPE", "ALPHA");
		element.put("DESCRIPTION", currElem.name);
		element.put("MAPNAME", currElem.name);
		element.put("ELEMENT_NAME", currElem.name);
		Field f = new Field(element);
		f.isXML = true;
		return f;
	}

	/**
	 * Build an attribute field from a DTD attribute
	 * @param currAttr
	 * @return
	 */
	protected Field buildFieldFromAttribute(DTDAttribute currAttr) {
		HashMap element = new HashMap();
		element.put("FIELDTYPE", "ALPHA");
		element.put("DESCRIPTION", currAttr.name);
		element.put("MAPNAME", currAttr.name);
		element.put("ATTRIBUTE_NAME", currAttr.name);
		element.put("MAPPED_FROM_XML_ATTRIBUTE", "TRUE");
		element.put("XML_ATTRIBUTE", "TRUE");
		Field f = new Field(element);
		f.isXML = true;
		f.setMappedFromAttribute(true);
		f.setIsAttribute(true);
		return f;
	}

	/**
	 * Test to see if there are attributes present in the element
	 * 
	 * @param currElem
	 * @return
	 */
	protected boolean containsAttributes(DTDElement currElem) {
		Object[] attr = currElem.attributes.values().toArray();
		if (attr.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Instantiates a new single XML Loop for the named element under the given parent.
	 * Flags a halt when the element has the same name as its parent or an ancestor.
	 * 
	 * @param elementName
	 * @param parentName
	 */
	protected Loop buildLoopByName(String elementName, String parentName) {
		// Both a direct parent with the same name and a cycle running through an intermediate
		// element are detected here.
		haltDueToParentChild = elementName.equals(parentName) || ancestorNames.contains(elementName);
		Loop testForContainerLoop = new Loop();
		testForContainerLoop.setElementName(elementName);
		testForContainerLoop.setIsSingle(true);
		testForContainerLoop.setType(elementName);
		testForContainerLoop.setParentString(parentName);
		testForContainerLoop.setDescription(elementName);
		testForContainerLoop.isXML = true;
		// The last parent name is recorded on every call, so it holds the parent of the most
		// recently built loop.
		previousParentname = parentName;
		Field fs = testForContainerLoop.getField();
		if (fs == null) {
			fs = new Field();
			fs.isXML = true;
			fs.setFieldType("CONSTANT");
			fs.setValue("");
			testForContainerLoop.setField(fs);
		}
		return testForContainerLoop;
	}

	/**
	 * Wraps a field in a new XML Loop named after the field's element
	 * @param field
	 * @param parentName
	 * @return
	 */
	protected Loop convertFieldToLoop(Field field, String parentName) {
		// The check runs before the field is wrapped, so the halt flag is already set when the
		// caller tests it after adding the loop.
		haltDueToParentChild = field.getElementName().equals(parentName);
		Loop testForContainerLoop = new Loop();
		testForContainerLoop.isXML = true;
		testForContainerLoop.setElementName(field.getElementName());
		testForContainerLoop.setField(field);
		previousParentname = parentName;
		Field fs = testForContainerLoop.getField();
		if (fs == null) {
			fs = new Field();
			fs.isXML = true;
			fs.setFieldType("CONSTANT");
			fs.setValue("");
			testForContainerLoop.setField(fs);
		}
		return testForContainerLoop;
	}	
	
}
