package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.template.IEDIFieldGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * FieldGroupLoop: Similar to a Loop. Used to represent a group of fields when parsing. 
 */
public class FieldGroupLoop extends Loop implements IEDIFieldGroup {

	private static final long serialVersionUID = 1L;
	
	private String hl7DataType;
	private String hl7ComponentType;
	private String elementId;
	private boolean representingRepeatingField = false;
	private String referenceNumber;

	@Override
	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	/**
	 * Constructor
	 */
	public FieldGroupLoop() {
		super();
		hl7ComponentType = "COMPONENT";
	}

	/**
	 * Constructor
	 * @param hm HashMap
	 */
	public FieldGroupLoop(HashMap hm) {
		super(hm);
		hl7DataType = (String)hm.get("HL7_DATA_TYPE");
		// hl7ComponentType is always null at this point, so the first key found wins,
		// COMPONENT_TYPE before HL7_COMPONENT_TYPE, with "COMPONENT" as the last fallback.
		if(hl7ComponentType==null)hl7ComponentType = (String)hm.get("COMPONENT_TYPE");
		if(hl7ComponentType==null)hl7ComponentType = (String)hm.get("HL7_COMPONENT_TYPE");
		if(hl7ComponentType==null)hl7ComponentType = "COMPONENT";
		this.setElementId((String)hm.get("ELEMENT_ID"));
		// A missing key or any value other than "true" (ignoring case) gives false.
		this.setRepresentingRepeatingField(Boolean.parseBoolean((String)hm.get("REPRESENTS_REPEATING_FIELD")));
	}

	/**
	 * Builds the display text from the description, or the type when there is no description.
	 * @return String
	 */
	public String toString() 
	{		
		 
		// A null type is replaced with "" on the stored object itself, so calling toString changes
		// this object.
		if(description==null || description.length()<=0) {
			if(getType()==null){
				setType("");
			}
			if (isRepresentingRepeatingField()){
				return getType();
			}
			else {
				// No colon is put between the localized label and the type, unlike the description
				// branch below.
				return LocalizedText.getLocalizedString("FIELD_GROUP")+getType();
			}
		}else{
			if (isRepresentingRepeatingField()){
				return description;
			}
			else {
				return LocalizedText.getLocalizedString("FIELD_GROUP")+":" + description;
			}
		}
	}

	/**
	 * Makes a best attempt to create a Loop for this FieldGroup.
	 * The field is not a total clone, trims some extra less important characteristics
	 * @return Loop
	 */
	public Loop returnAsLoop()
	{

		Loop loop = new Loop();
		// The null lists are filled in on this object, not on the copy.
		if(this.fieldList==null)fieldList = new ArrayList();
		if(this.attribMap==null)attribMap = new HashMap();
		if(this.recordRuleList!=null){
			for(EditRule rule:recordRuleList){
				// New rules are built from each rule's attribute map, so any rule state held
				// outside that map is not carried over.
				loop.recordRuleList.add(new EditRule(rule.getAttribMap()));
			}
		}
		if(this.editRuleList!=null){
			for(EditRule rule:editRuleList){
				loop.editRuleList.add(new EditRule(rule.getAttribMap()));
			}
		}

		// The attribute map and field list are given to the new Loop as the same references, not
		// copies, so the Loop and this group share them.
		loop.setAttribMap(getAttribMap());
		loop.setFieldList(getFieldList());
		loop.setType(getType());
		loop.setSourceType(getSourceType());
		loop.setFileType(getFileType());
		loop.setDescription(getDescription());
		loop.setUseAutoRecordDelimiter(getUseAutoRecordDelimiter());
		loop.hasMapping = hasMapping;
		loop.setParentString(this.getParentString());
		loop.isXML=isXML;
		return loop;
	}
	/**
	 * Returns (cloned) object copy of itself.
	 * @return Object
	 */
	public Object clone() {

		// isXML and the field number are not copied to the clone.
		FieldGroupLoop fg = new FieldGroupLoop();
		if(this.fieldList==null)fieldList = new ArrayList();
		if(this.attribMap==null)attribMap = new HashMap();
		if(this.recordRuleList!=null){
			for(EditRule rule:recordRuleList){
				fg.recordRuleList.add(new EditRule(rule.getAttribMap()));
			}
		}
		if(this.editRuleList!=null){
			for(EditRule rule:editRuleList){
				fg.editRuleList.add(new EditRule(rule.getAttribMap()));
			}
		}

		fg.setAttribMap(new HashMap(getAttribMap()));
		fg.setFieldList(new ArrayList(getFieldList()));
		fg.setType(this.getType());
		fg.setSourceType(this.getSourceType());
		fg.setFileType(this.getFileType());
		fg.setDescription(this.getDescription());
		fg.setUseAutoRecordDelimiter(this.getUseAutoRecordDelimiter());
		fg.hasMapping = this.hasMapping;
		fg.setParentString(this.getParentString());
		fg.setHl7DataType(this.getHl7DataType());
		fg.setComponentType(this.getComponentType());
		fg.setElementId(this.getElementId());
		fg.setRepresentingRepeatingField(this.isRepresentingRepeatingField());
		fg.setReferenceNumber(referenceNumber);
		return fg;
	}

	/**
	 * get hl7DataType
	 */
	public String getHl7DataType() {

		return hl7DataType;
	}

	/**
	 * set hl7DataType
	 * @param hl7DataType
	 */
	public void setHl7DataType(String hl7DataType) {

		this.hl7DataType = hl7DataType;
	}
	
	/**
	 * get the component type
	 */
	public String getComponentType() {

		return hl7ComponentType;
	}

	/**
	 * set the component type
	 * @param hl7ComponentType
	 */
	public void setComponentType(String hl7ComponentType) {

		this.hl7ComponentType = hl7ComponentType;
	}
	/**
	 * 
	 * @return whether this field group represents a repeating field or not
	 */
	public boolean isRepresentingRepeatingField() {
		return representingRepeatingField;
	}
	/**
	 * Sets whether this field group represents a repeating field.
	 * @param representingRepeatingField
	 */
	public void setRepresentingRepeatingField(boolean representingRepeatingField) {
		this.representingRepeatingField = representingRepeatingField;
	}

	/**
	 * get the element id
	 * @return String
	 */
	public  String getElementId() {

		return elementId;
	}

	/**
	 * set the elementid 
	 * @param elementId String
	 */
	public void setElementId(String elementId) {

		this.elementId = elementId;
	}

	/**
	 * Gets the values of the fields inside the FiedlGroupLoop
	 * @param sb the StringBuffer
	 * @param delimiter the delimiter placed between the values
	 * @return StringBuffer
	 */
	public StringBuffer getFieldValues(StringBuffer sb, String delimiter){

		String delim ="";
		// A null delimiter is treated as "".
		if(delimiter==null)delimiter="";
    	for(Object field:this.getFieldList()){
    		// Unlike FieldGroup.getFieldValues, a delimiter goes before every member after the
    		// first, even an empty one. For example, with "^", the values A, "", C give "A^^C".
    		sb.append(delim);
    		delim = delimiter;
    		// Only FieldGroup members are recursed into; a nested FieldGroupLoop falls into the
    		// Field cast and throws ClassCastException.
    		if(field instanceof FieldGroup){
    			sb.append(((FieldGroup)field).getFieldValues(new StringBuffer(),delimiter));
    		}else{
    			if(((Field)field).getValue()!=null)sb.append(((Field)field).getValue());
    		}
		}
    	return sb;
    }
	
	public boolean saveHiddenField(){
		// A repeating-field group is saved as a hidden field only when getField() is not null.
		return super.saveHiddenField()||(this.getField()!=null&&isRepresentingRepeatingField());//field groups that represent repeating fields are also saved as hidden fields
	}
	
	public boolean containsRepeatingInstance(){
		boolean containsRepeating=false;
		// This assumes fieldList is not null; the null check in clone and returnAsLoop is not done
		// here.
		if(isRepresentingRepeatingField()&&fieldList.size()>0){
			containsRepeating=true;
		}
		return containsRepeating;
	}

	private int fldNum;//field number of this group, used when it is returned as a Field

	public void setFieldNumber(int fieldNumber){
		this.fldNum = fieldNumber;
	}

	public int getFieldNumber(){
		return this.fldNum;
	}
	/**
	 * Makes a best attempt to create a Field  for this FieldGroupLoop.
	 * The field is not a total clone, trims some extra less important characteristics
	 * @return Field
	 */
	public Field returnAsField()
	{
		return returnAsField(null);
	}

	/**
	 *Makes a best attempt to create a Field  for this FieldGroupLoop.
	 * The field is not a total clone, trims some extra less important characteristics
	 * @param returnAsFieldDelimiter - the delimiter to use for joining fields together within this field group when returning.
	 * @return Field
	 */
	public Field returnAsField(String returnAsFieldDelimiter)
	{

		Field newField = new Field();

		newField.setMapName(this.getName());
		newField.setFieldNumber(this.getFieldNumber());
		newField.setValue(this.getFieldValues(new StringBuffer(),"").toString());
		newField.setParsedData(this.getFieldValues(new StringBuffer(),(returnAsFieldDelimiter!=null?returnAsFieldDelimiter:"")).toString());
		newField.setParentLoop(this.getParentLoop());
		// The parent is set from getParentString(), and the name is not set, only the map name.
		newField.setParent(this.getParentString());
		newField.setRepeatingField(this.isRepresentingRepeatingField());
		if(this.getFieldList()!=null && !this.getFieldList().isEmpty()) {
			//take the element ID from the first field of the group
			Object fld = this.getFieldList().get(0);
			// A first member that is not a FieldGroup is cast to Field, as in getFieldValues.
			if (fld instanceof FieldGroup) {
				newField.setElementID(((FieldGroup) fld).getElementId());
			} else {
				newField.setElementID(((Field) fld).getElementID());
			}
		}


		return newField;
	}

}
