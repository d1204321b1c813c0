/*
 * Models one element of an SEF segment or composite and parses its own definition text. The
 * constructor reads text of the form id@ordinal;min:max,requirement,repeat, which may start with a
 * prefix mark. setRawElementData later adds the field type and fills in any length still at "0".
 * setElements expands a composite structure into child Element objects, which parse themselves in
 * the same way, and records its dependency rules. Ordinals are chained: the ordinal each child
 * reports through getOrdinalNumber sets the one suggested for the next child.
 */
package com.norsalor.bridgegate.importUtils.dr.sef;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Element {

	/**
	 * Requirement codes. The constructor keeps the raw requirement token, falls back to C for
	 * agency UN or O for agency X when that token is empty, and forces M for a "!" prefix.
	 */
	public static final String MANDATORY = "M";
	public static final String OPTIONAL = "O";
	public static final String CONDITIONAL = "C";
	
	/**
	 * Values for userRequirement, chosen by the prefix mark; an element with no mark keeps the int
	 * default 0, which equals NOT_USED.
	 */
	public static final int NOT_USED = 0;
	public static final int USED_ACCORDING_TO_CONVENTION = 1;
	public static final int RECOMMENDED_ACCORDING_TO_CONVENTION = 2;
	public static final int NOT_RECOMMENDED_ACCORDING_TO_CONVENTION = 3;
	public static final int DEPENDANT = 4;

	
	/**
	 * Starts as the suggested ordinal and is replaced by the text after "@" when one is present.
	 */
	String ordinalNumber;	
	String elementId;
	String minLength="0";
	String maxLength="0";;
	/**
	 * No parsing step here sets this; it stays "1" unless setMaxRepetition is called.
	 */
	String maxRepetition="1";
	String requirement; //Mandatory Optional Conditional
	String repeatCount="1";
	int userRequirement;
	String fieldType;
	String pattern;
	String responsibleAgency;
	String elementName;
	private String ediType;

	private List<Element> elements = new ArrayList();
	/**
	 * Created on first use by getDependencyRules, so it stays null until that getter runs.
	 */
	ArrayList<DependencyRule> dependencyRules;
	
	/**
	 * Example: raw "$98@4;1:35,M,2" with suggested ordinal 3 gives minLength "1", maxLength "35",
	 * ordinalNumber "4", requirement "M", userRequirement RECOMMENDED_ACCORDING_TO_CONVENTION,
	 * elementId "98" and repeatCount "2". Missing trailing tokens arrive from Tokenize as empty
	 * strings.
	 */
	public Element(String raw, String responsibleAgency, int suggestedOrdinalNumber) {
		this.responsibleAgency=responsibleAgency;
		this.ordinalNumber = ""+suggestedOrdinalNumber;
		Tokenize tokenizer = new Tokenize(raw, ',');
		String elementSection = tokenizer.nextToken();
		String requirementSection = tokenizer.nextToken(); //M,O,C
		String countSection = tokenizer.nextToken(); //repeat count
		// Lengths are cut off first, so an "@" ordinal is only found when it comes before the ";".
		int minMaxDelimiter = elementSection.indexOf(";");
		if (minMaxDelimiter!=-1) {
			this.minLength = elementSection.substring(minMaxDelimiter+1, elementSection.indexOf(":"));
			this.maxLength = elementSection.substring(elementSection.indexOf(":")+1);
			elementSection = elementSection.substring(0, minMaxDelimiter);
			if (minLength==null || minLength.length()==0) minLength="0";
			if (maxLength==null || maxLength.length()==0) maxLength="0";
		}
		
		
		int ordinalDelimiter = elementSection.indexOf("@");
		if (ordinalDelimiter!=-1) {
			this.ordinalNumber = elementSection.substring(elementSection.indexOf("@")+1);
			elementSection = elementSection.substring(0, ordinalDelimiter);
		}
		
		// With an empty token and any other agency, requirement stays null.
		if (requirementSection!=null && requirementSection.length()!=0) requirement=requirementSection;
		else if ("UN".equals(responsibleAgency)) requirement="C";
		else if ("X".equals(responsibleAgency)) requirement="O";
		
		// Only one leading mark is removed. "!" changes requirement rather than userRequirement,
		// and because it runs after the token above it overrides that token.
		boolean trimIt=false;
		if (elementSection.startsWith(".")) {
			trimIt=true;
			userRequirement=NOT_USED;
		}
		else if (elementSection.startsWith("$")) {
			trimIt=true;
			userRequirement=RECOMMENDED_ACCORDING_TO_CONVENTION;
		}
		else if (elementSection.startsWith("-")) {
			trimIt=true;
			userRequirement=NOT_RECOMMENDED_ACCORDING_TO_CONVENTION;
		}
		else if (elementSection.startsWith("&")) {
			trimIt=true;
			userRequirement=DEPENDANT;
		}
		else if (elementSection.startsWith("!")) {
			trimIt=true;
			requirement=Element.MANDATORY;//in SEF, mandatory elements can be preceded with "!"
		}
		
		if (trimIt) {
			elementSection = elementSection.substring(1,elementSection.length());
		}
		
		elementId=elementSection;
		if (countSection.length()>0) {
			this.repeatCount = countSection;
		}
	}
	
	/**
	 * Reads type,min,max. For example, "DT,8,8" gives DATE with pattern yyyyMMdd, "N2,1,9" gives
	 * FLOAT, and any other type stays ALPHA; ediType keeps the raw type token.
	 */
	public void setRawElementData(String rawData) {

		Tokenize tokenizer = new Tokenize(rawData, ',');
		
		String fType = tokenizer.nextToken();
		ediType = fType;
		fieldType = "ALPHA";
		//Application Specs
		if ("DT".equals(fType)) {
			fieldType="DATE";
			pattern="yyyyMMdd";
		}
		if ("TM".equals(fType)) {
			fieldType="DATE";
			pattern="HHmm";
		}

		if (fType.startsWith("N")) fieldType="FLOAT"; 
		
		String min = tokenizer.nextToken();
		String max = tokenizer.nextToken();
		// Lengths from the constructor take precedence: only a "0" placeholder is replaced, so a
		// definition with ";5:10" keeps 5 and 10.
		if ("0".equals(minLength)) minLength=min;
		if ("0".equals(maxLength)) maxLength=max;
	}
	
	/**
	 * Pads a one-character ordinal with a leading zero, so "4" reads back as "04". setElements and
	 * Segment parse this padded text back with Integer.parseInt.
	 */
	public String getOrdinalNumber() {
		if (ordinalNumber==null) return "";
		if (ordinalNumber.length()==0) return "";
		if (ordinalNumber.length()==1) return "0"+ordinalNumber;
		return ordinalNumber;
	}
	public void setOrdinalNumber(String ordinalNumber) {
		this.ordinalNumber = ordinalNumber;
	}
	public String getElementId() {
		return elementId;
	}
	public void setElementId(String elementId) {
		this.elementId = elementId;
	}
	public String getMinLength() {
		return minLength;
	}
	public void setMinLength(String minLength) {
		this.minLength = minLength;
	}
	public String getMaxLength() {
		return maxLength;
	}
	public void setMaxLength(String maxLength) {
		this.maxLength = maxLength;
	}
	public String getMaxRepetition() {
		return maxRepetition;
	}
	public void setMaxRepetition(String maxRepetition) {
		this.maxRepetition = maxRepetition;
	}
	public String getRequirement() {
		return requirement;
	}
	public void setRequirement(String requirement) {
		this.requirement = requirement;
	}
	public String getRepeatCount() {
		return repeatCount;
	}
	public void setRepeatCount(String repeatCount) {
		this.repeatCount = repeatCount;
	}
	public int getUserRequirement() {
		return userRequirement;
	}
	public void setUserRequirement(int userRequirement) {
		this.userRequirement = userRequirement;
	}
	public String getFieldType() {
		if (fieldType==null) return "ALPHA";
		return fieldType;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
	
	public String getEdiType() {
		return ediType;
	}
	
	public void setEdiType(String ediType) {
		this.ediType = ediType;
	}
	public String getElementName() {
		if (elementName==null) return "";
		return elementName;
	}
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
	public String getPattern() {
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public List<Element> getElements() {
		return elements;
	}

	/**
	 * The structure is components[+dependencies], where components are bracketed entries,
	 * optionally wrapped in {count...}. A null structure adds no components. Components are
	 * numbered 1, 2, 3...; one that carries its own "@" takes that ordinal and the next follows it.
	 */
	public void setElements(String structure) {
		int nexElementOrdinalNumber = 1;
		if (structure !=null) {
			// Only the text before the first "+" lists components, and only the piece right after
			// it is read for rules.
			String[] splitElements = structure.split("\\+");
			String comStructure = splitElements[0];
			if (splitElements.length>1) addDependencyConditions(splitElements[1]);
			String expandedStructure = addRepeatingElements(comStructure);
			// Splitting on brackets leaves empty strings between adjacent entries; "[a][b]" gives
			// "", "a", "", "b", and the length check drops the empty ones.
			String[] components = expandedStructure.split("[\\[]|[\\]]");
			for (int i=0;i<components.length;i++) {
				if (components[i].length()>0) {
					Element component = new Element(components[i],this.responsibleAgency,nexElementOrdinalNumber);
					this.getElements().add(component);
					nexElementOrdinalNumber=Integer.parseInt(component.getOrdinalNumber())+1;
				}
			}
		}
	}
	
	/**
	 * Each match is one word character for the type followed by digits, which are read in pairs.
	 * "P0102C0304" gives rule P with 01,02 and rule C with 03,04. Returns the field, which is
	 * still null if no match occurred.
	 */
	public List<DependencyRule> addDependencyConditions(String spec) {
		Pattern p = Pattern.compile ("\\w\\d*");
		Matcher rule = p.matcher(spec);
		
		while (rule.find()) {
			String ruleType = rule.group().substring(0,1);
			String ruleIndexes = rule.group().substring(1);
			ArrayList<String> elementIndexes = new ArrayList<String>();
			for (int i=0;i<ruleIndexes.length();i +=2) {
				String elementIndex = ruleIndexes.substring(i, i+2);
				elementIndexes.add(elementIndex);
			}
			
			this.getDependencyRules().add(new DependencyRule(ruleType, elementIndexes));
		}
		
		return dependencyRules;
	}
	
	/**
	 * Removes the braces and writes each piece that opens with a count that many times, without
	 * the count; "{3[x][y]}" becomes "[x][y][x][y][x][y]". Pieces with no match, such as "[z]" or
	 * empty ones, are copied once.
	 */
	public String addRepeatingElements(String comStructure) {
		StringBuffer newStructure = new StringBuffer();
		String[] repComponents = comStructure.split("[\\{]|[\\}]");
		for (int i=0;i<repComponents.length;i++) {
			Pattern p = Pattern.compile ("^(\\d*)(\\w)");
			Matcher matcher = p.matcher(repComponents[i]);
			if (matcher.find()) {
				int repetition = Integer.parseInt(matcher.group(0));
				for (int ii=0;ii<repetition; ii++) {
					newStructure.append(repComponents[i].substring(matcher.group(0).length()));
				}
			}
			else newStructure.append(repComponents[i]); 
		}
		
		
		return newStructure.toString();
	}

	public String getResponsibleAgency() {
		return responsibleAgency;
	}

	public void setResponsibleAgency(String responsibleAgency) {
		this.responsibleAgency = responsibleAgency;
	}
	
	public boolean hasChildren() {
		if (this.elements!=null && this.elements.size()>0) return true;
		return false;
	}

	/**
	 * Creates the list on the first call, so addDependencyConditions always has a list to add to.
	 */
	public ArrayList<DependencyRule> getDependencyRules() {
		if (this.dependencyRules==null) {
			this.dependencyRules = new ArrayList<DependencyRule>();
		}
		return this.dependencyRules;
	}

}
