/*
 * Models one segment of an SEF definition. The constructor parses the segment's header text, and
 * setRawElementData then turns the rest of its definition into Element objects, dependency rules
 * and masks. The caller supplies the ordinal and position numbers and a warning set that this
 * class only adds to. addChildSegment links segments into a tree. Composite elements are expanded
 * by looking up each element id in a dictionary that the caller passes in.
 */
package com.norsalor.bridgegate.importUtils.dr.sef;

import com.norsalor.bridgegate.importUtils.dr.RepositoryException;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class Segment {

	String responsibleAgency;
	String name;
	String requirement; //Mandatory, Optional, Conditional
	String maxUsage;
	String maskId;
	String maxLoops;
	String startsLoopId;
	Segment parentSegment;
	/**
	 * These lists are untyped: as filled below, childSegments holds Segment objects, elements
	 * holds Element objects and masks holds strings.
	 */
	ArrayList childSegments = new ArrayList();
	int ordinalNumber;
	int positionNumber;
	ArrayList elements = new ArrayList();
	ArrayList<DependencyRule> dependencyRules = new ArrayList<DependencyRule>();
	ArrayList masks = new ArrayList();

	int identifier;
	/**
	 * Shared with the caller; a parse failure adds its message here before throwing.
	 */
	Set<String> warningMessages; 
	
	/**
	 * Same values as in Element. When the name has no prefix mark, identifier keeps the int
	 * default 0, which is NOT_USED.
	 */
	public static final int NOT_USED = 0;
	public static final int USED_ACCORDING_TO_CONVENTION = 1;
	public static final int RECOMMENDED_ACCORDING_TO_CONVENTION = 2;
	public static final int NOT_RECOMMENDED_ACCORDING_TO_CONVENTION = 3;
	public static final int DEPENDANT = 4;
	
	int area = 1;
	
	int loopLevel = 0;
	
	/**
	 * Example: "$AB*2@5,M,3" gives identifier RECOMMENDED_ACCORDING_TO_CONVENTION, name "AB",
	 * maskId "2", ordinalNumber 5, requirement "M" and maxUsage "3". Here "!" means
	 * USED_ACCORDING_TO_CONVENTION, whereas in Element it forces a mandatory requirement.
	 */
	public Segment(String rawSegment, String responsibleAgency, int suggestedOrdinalNumber, int nextPositionNumber, Set<String> warningMessages) {
		this.responsibleAgency=responsibleAgency;
		this.warningMessages = warningMessages;
		this.ordinalNumber = suggestedOrdinalNumber;
		this.positionNumber = nextPositionNumber;
		
		String raw = rawSegment;
		
		if (raw.startsWith(".")) {
			raw = raw.substring(1);
			identifier=NOT_USED;
		}
		else if (raw.startsWith("!")) {
			raw = raw.substring(1);
			identifier=USED_ACCORDING_TO_CONVENTION;
		}
		else if (raw.startsWith("$")) {
			raw = raw.substring(1);
			identifier=RECOMMENDED_ACCORDING_TO_CONVENTION;
		}
		else if (raw.startsWith("-")) {
			raw = raw.substring(1);
			identifier=NOT_RECOMMENDED_ACCORDING_TO_CONVENTION;
		}
		else if (raw.startsWith("&")) {
			raw = raw.substring(1);
			identifier=DEPENDANT;
		}
		
		Tokenize tokenizer = new Tokenize(raw, ',');
		name = tokenizer.nextToken();
		requirement = tokenizer.nextToken(); //M,O,C
		maxUsage = tokenizer.nextToken();
		
		// The mask and ordinal suffixes may come in either order, and each branch cuts the name at
		// whichever comes first, so "AB@5*2" parses the same as "AB*2@5".
		int maskIdx = name.indexOf("*");
		int ordinalIdx = name.indexOf("@");
		if (maskIdx!=-1 && ordinalIdx !=-1) {
			if (maskIdx < ordinalIdx) {
				maskId = name.substring(maskIdx+1, ordinalIdx);
				ordinalNumber = Integer.parseInt(name.substring(ordinalIdx+1));
				name = name.substring(0, maskIdx);
			}
			else {
				ordinalNumber = Integer.parseInt(name.substring(ordinalIdx+1, maskIdx));
				maskId = name.substring(maskIdx+1);
				name = name.substring(0, ordinalIdx);
			}
				
		}
		else if (maskIdx!=-1) {
			maskId = name.substring(maskIdx+1);
			name = name.substring(0, maskIdx);
		}
		else if (ordinalIdx!=-1) {
			ordinalNumber = Integer.parseInt(name.substring(ordinalIdx+1));
			name = name.substring(0, ordinalIdx);
		}
		
		// An empty token becomes C for agency UN or O for agency X; for any other agency it stays
		// empty.
		if (requirement==null || requirement.length()==0) {
			if ("UN".equals(responsibleAgency)) requirement="C";
			else if ("X".equals(responsibleAgency)) requirement="O";
		}
		
		if (maxUsage==null || maxUsage.length()==0) maxUsage="1";
	}

	public void setArea(int area) {
		this.area = area;
	}
	
	public int getArea() {
		return this.area;
	}
	
	public String getStartsLoopId() {
		return startsLoopId;
	}

	public void setStartsLoopId(String startsLoopId) {
		this.startsLoopId = startsLoopId;
	}

	public ArrayList getChildSegments() {
		return childSegments;
	}

	public void setChildSegments(ArrayList childSegments) {
		this.childSegments = childSegments;
	}

	public Segment getParentSegment() {
		return parentSegment;
	}

	public void setParentSegment(Segment parentSegment) {
		this.parentSegment = parentSegment;
	}

	/**
	 * Sets the child's parent link as well as adding it to this list.
	 */
	public void addChildSegment(Segment seg) {
		seg.setParentSegment(this);
		this.childSegments.add(seg);
	}
	
	public String toString() {
		return this.name;
	}
	
	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRequirement() {
		return requirement;
	}

	public void setRequirement(String requirement) {
		this.requirement = requirement;
	}

	public String getMaxUsage() {
		return maxUsage;
	}

	public void setMaxUsage(String maxUsage) {
		this.maxUsage = maxUsage;
	}

	public String getMaskId() {
		return maskId;
	}

	public void setMaskId(String maskId) {
		this.maskId = maskId;
	}

	public int getOrdinalNumber() {
		return ordinalNumber;
	}

	public void setOrdinalNumber(int ordinalNumber) {
		this.ordinalNumber = ordinalNumber;
	}

	public String getMaxLoops() {
		return maxLoops;
	}

	public void setMaxLoops(String maxLoops) {
		this.maxLoops = maxLoops;
	}

	public int getPositionNumber() {
		return positionNumber;
	}

	public void setPositionNumber(int positionNumber) {
		this.positionNumber = positionNumber;
	}

	/**
	 * Consumes the text from the front, as in "[a][b]+P0102,X,Y": a "[" entry becomes an Element,
	 * "+" starts dependency rules and "," starts masks. Any other leading character adds a warning
	 * and throws RepositoryException, and elements parsed so far remain on the segment. Braces are
	 * expanded first, so the loop only ever sees brackets.
	 */
	public void setRawElementData(String remaining, Map<String,String> comsDictionary) throws RepositoryException {
		if (remaining.indexOf("{")!=-1) remaining = evaluateBraces(remaining);
		Element lastElementCreated=null;
		int nextElementOrdinalNumber = 1;
		while (remaining.length()>0) {
			if (remaining.charAt(0)=='[') {
				String thisElement = remaining.substring(1, remaining.indexOf("]"));
				lastElementCreated = new Element(thisElement,this.responsibleAgency,nextElementOrdinalNumber);
				// A composite's structure comes from comsDictionary by element id; an id with no
				// entry yields null, which adds no components.
				lastElementCreated.setElements(comsDictionary.get(lastElementCreated.getElementId()));
				nextElementOrdinalNumber=Integer.parseInt(lastElementCreated.getOrdinalNumber())+1;
				remaining = remaining.substring(remaining.indexOf("]")+1);
				this.getElements().add(lastElementCreated);
			}
			else if (remaining.charAt(0)=='+') {
				String dependencies = "";
				int maskDelimiterIndex = -1;
				// A comma inside parentheses separates indexes of a rule, not a mask.
				for (int i=1, depth=0; i<remaining.length() && maskDelimiterIndex==-1; i++) {
					char c = remaining.charAt(i);
					if (c=='(') depth++;
					else if (c==')') depth--;
					else if (c==',' && depth==0) maskDelimiterIndex = i;
				}
				// Example: "+P0102,X" gives dependencies "P0102" and leaves ",X" for the mask
				// branch. With no top-level comma, the whole rest of the text is dependencies.
				if (maskDelimiterIndex!=-1) {
					dependencies = remaining.substring(1, maskDelimiterIndex);
					remaining = remaining.substring(maskDelimiterIndex);
				}
				else {
					dependencies = remaining.substring(1);
					remaining="";
				}
				this.setRawDependencyData(dependencies);
			}
			else if (remaining.charAt(0)==',') {
				int nextMaskDelimiterIndex;
				String thisMask="";
				// Each pass drops the leading comma and takes the text up to the next one, so
				// ",X,Y" yields masks "X" and "Y", and adjacent commas yield empty masks. This
				// branch consumes all remaining text.
				while (remaining.indexOf(",")!=-1) {
					remaining = remaining.substring(1);
					nextMaskDelimiterIndex = remaining.indexOf(",");
					if (nextMaskDelimiterIndex!=-1) {
						thisMask = remaining.substring(0,nextMaskDelimiterIndex);
						remaining = remaining.substring(nextMaskDelimiterIndex);
					}
					else {
						thisMask=remaining;
						remaining = "";
					}
					this.setRawMaskData(thisMask);
				}
			}
			else {
				warningMessages.add("unknown char at 0: " + remaining + " for segment: " + this.getName());
				throw new RepositoryException("unknown char at 0: " + remaining + " for segment: " + this.getName());
			}
		}
		
	}
	
	private void setRawMaskData(String mask) {
		this.getMasks().add(mask);
	}
	
	/**
	 * Starts a new rule at each letter, so "P0102C0304" is passed on as "P0102" and then "C0304";
	 * addDependency discards the empty first piece.
	 */
	private void setRawDependencyData(String dependencies) {
		String thisDependency = "";
		while (dependencies.length()>0) {
			if (Character.isLetter(dependencies.charAt(0))) {
				addDependency(thisDependency);
				thisDependency = "" + dependencies.charAt(0);
			}
			else {
				thisDependency+=dependencies.charAt(0);
			}
			dependencies = dependencies.substring(1);
		}
		if (thisDependency.length()>0) addDependency(thisDependency);
	}
	
	/**
	 * Handles two forms. With parentheses, the first two characters are the type and the comma
	 * list inside gives the indexes, so "X1(01,2)" gives type "X1" with "01" and "2". Otherwise
	 * the first character is the type and the remaining digits are cut into pairs, so "P0102"
	 * gives "P" with "01" and "02".
	 */
	private void addDependency(String dependency) {
		if (dependency==null || dependency.length() == 0) return;
		String ruleType;
		if (dependency.indexOf("(")!=-1) {
			ruleType = dependency.substring(0, 2);
			dependency = dependency.substring(dependency.indexOf("(")+1, dependency.indexOf(")"));
			StringTokenizer tokenizer = new StringTokenizer(dependency, ",");
			ArrayList<String> elementIndexes = new ArrayList<String>();
			while (tokenizer.hasMoreTokens()) {
				String elementIndex = tokenizer.nextToken();
				elementIndexes.add(elementIndex);
			}
			this.getDependencyRules().add(new DependencyRule(ruleType, elementIndexes));
		}
		else {
			ruleType = ""+dependency.charAt(0);
			dependency = dependency.substring(1);
			ArrayList<String> elementIndexes = new ArrayList<String>();
			for (int i=0;i<dependency.length();i +=2) {
				String elementIndex = dependency.substring(i, i+2);
				elementIndexes.add(elementIndex);
			}
			this.getDependencyRules().add(new DependencyRule(ruleType, elementIndexes));
		}
		
	}

	/**
	 * Example: "{2[a]{3[b]}}" becomes "{2[a][b][b][b]}" and then "[a][b][b][b][a][b][b][b]".
	 * Recursion stops after a pass that began with at most one brace.
	 */
	private String evaluateBraces(String text) {
		//Expands the last opening brace first, then recurses for the rest
		ArrayList braceStartIndexes = new ArrayList();
		for (int i=0;i<text.length();i++) {
			if (text.charAt(i)=='{') braceStartIndexes.add("" + i);
		}
		if (braceStartIndexes.size()>0) {
			int startIdx = Integer.parseInt((String)braceStartIndexes.get(braceStartIndexes.size()-1));
			String pre = text.substring(0,startIdx);
			String braced = text.substring(startIdx+1);
			// The first "}" after the chosen brace closes it; because this is the last "{", no
			// other brace lies between them.
			String post = braced.substring(braced.indexOf("}")+1);
			braced = braced.substring(0, braced.indexOf("}"));
			braced = resolveBrace(braced);
			text = pre + braced + post;
		}
		
		if (braceStartIndexes.size()>1) text = evaluateBraces(text);
		return text;
	}
	/**
	 * The text before the first "[" is the repeat count, with empty meaning 1; "3[b]" gives
	 * "[b][b][b]".
	 */
	private String resolveBrace(String braced) {
		StringBuffer retVal = new StringBuffer();
		String sCount = braced.substring(0, braced.indexOf("["));
		if (sCount.length()==0) sCount="1";
		String element = braced.substring(braced.indexOf("["));
		int count = Integer.parseInt(sCount);
		for (int i=0;i<count;i++) { 
			retVal.append(element);
		}
		return retVal.toString();
	}
	
	public ArrayList getElements() {
		if (this.elements==null) {
			this.elements= new ArrayList();
		}
		return elements;
	}

	public void setElements(ArrayList elements) {
		this.elements = elements;
	}

	public String getResponsibleAgency() {
		return responsibleAgency;
	}

	public void setResponsibleAgency(String responsibleAgency) {
		this.responsibleAgency = responsibleAgency;
	}

	public ArrayList<DependencyRule> getDependencyRules() {
		return dependencyRules;
	}

	public void setDependencyRules(ArrayList dependencyRules) {
		this.dependencyRules = dependencyRules;
	}

	public ArrayList getMasks() {
		return masks;
	}

	public void setMasks(ArrayList masks) {
		this.masks = masks;
	}

	public int getLoopLevel() {
		return loopLevel;
	}

	public void setLoopLevel(int loopLevel) {
		this.loopLevel = loopLevel;
	}
	
	
	
}
