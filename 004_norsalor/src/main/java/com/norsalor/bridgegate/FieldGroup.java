package com.norsalor.bridgegate;

import com.norsalor.bridgegate.template.IEDIFieldGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * FieldGroup: Similar to a Field Container. Used to represent a group of fields when parsing.
 */
public class FieldGroup extends Record implements IEDIFieldGroup {

	private String hl7DataType;
	private String hl7ComponentType;
	private String elementId;
	private int errRep = 0;
	private String referenceNumber;
	private String[] origFGDataSplit = null;
	private int fldNum;//field number of this group, used when it is returned as a Field
	/**
	 * fldNum defaults to 0 until setFieldNumber is called, and returnAsField copies it as is.
	 */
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
	public FieldGroup() {
		super();
		// Only the no-argument constructor defaults the component type to "COMPONENT"; the other
		// constructors leave it null so that setAttribs can fill it from the map.
		hl7ComponentType = "COMPONENT";
	}

	/**
	 * Constructor
	 * @param parentTemplate Template
	 */
	public FieldGroup(Template parentTemplate) {
		super();
		setParentTemplate(parentTemplate);
	}
	/**
	 * Constructor
	 * @param attribMap HashMap
	 */
	public FieldGroup(HashMap attribMap) {
		super();
		setAttribs(attribMap);
	}

	/**
	 * Constructor
	 * @param attribMap HashMap
	 * @param parentTemplate Template
	 */
	public FieldGroup(HashMap attribMap,Template parentTemplate) {
		super();
		setAttribs(attribMap);
		setParentTemplate(parentTemplate);
	}

	/**
	 * Set Attributes
	 * @param attribs HashMap
	 */
	public void setAttribs(HashMap attribs) {
		super.setAttribs(attribs);

		// COMPONENT_TYPE takes precedence over HL7_COMPONENT_TYPE, and neither overrides a
		// component type that is already set, including the "COMPONENT" default from the
		// no-argument constructor.
		if(hl7ComponentType==null)setComponentType((String)attribs.get("COMPONENT_TYPE"));
		if(hl7ComponentType==null)setComponentType((String)attribs.get("HL7_COMPONENT_TYPE"));

		// The data type and element id are overwritten on every call, so a map that lacks these
		// keys clears them to null.
		setHl7DataType((String)attribs.get("HL7_DATA_TYPE"));
		setElementId((String)attribs.get("ELEMENT_ID"));
	}

	/**
	 * Fill Attribs from any feilds assigned to class variables
	 */
	@Override
	public void fillAttribs()
	{
		super.fillAttribs();

		attribs.put("HL7_DATA_TYPE",getHl7DataType());
		// The component type is written back under COMPONENT_TYPE only, so a value first read from
		// HL7_COMPONENT_TYPE ends up in the map under the other key.
		attribs.put("COMPONENT_TYPE",getComponentType());
		attribs.put("ELEMENT_ID",getElementId());
	}
	/**
	 * Similar to clone(), but only sets the Record objects class variables, all of which a FieldGroup is comprised of
	 * @return Record - duplicated object
	 */
	public Record returnAsRecord()
	{
		// The result is a plain Record, so the group-only data is not carried over: data type,
		// component type, element id, field number, errRep and the reference number.
		Record newRecord = new Record();

		newRecord.setAttribs((HashMap)this.getAttribs().clone());
		newRecord.setClauseList((ArrayList)this.getClauseList().clone());
		newRecord.setDelimiter(this.getDelimiter());
		// The list is copied but its elements are shared, so fields edited through the copy change
		// this group too.
		newRecord.setFieldList(new ArrayList(this.getFieldList()));
		newRecord.setIndex(this.getIndex());
		newRecord.setName(this.getName());
		newRecord.setParent(this.getParent());
		newRecord.setQueryLinkList((ArrayList)this.getQueryLinkList().clone());
		newRecord.setQueryType(this.getQueryType());
		newRecord.setQueryValue(this.getQueryValue());
		newRecord.setRecordType(this.getRecordType());
		newRecord.setTableList((ArrayList)this.getTableList().clone());
		newRecord.setRecordMappingsForGUI(this.getRecordMappingsForGUI());
		newRecord.setTableName(this.getTableName());
		newRecord.setRepeatingField(this.isRepeatingField());
		newRecord.isXML = this.isXML;

		return newRecord;
	}

	/**
	 * Returns (cloned) object copy of itself.
	 * @return Object
	 */
	@Override
	public Object clone() {

		// The no-argument constructor sets the component type to "COMPONENT", so this group's own
		// component type is copied below; nothing below copies its field number, errRep or isXML.
		FieldGroup newFieldGroup = new FieldGroup();

		newFieldGroup.setAttribs((HashMap)this.getAttribs().clone());
		newFieldGroup.setClauseList((ArrayList)this.getClauseList().clone());
		newFieldGroup.setDelimiter(this.getDelimiter());
		newFieldGroup.setFieldList(new ArrayList(this.getFieldList()));
		newFieldGroup.setIndex(this.getIndex());
		newFieldGroup.setName(this.getName());
		newFieldGroup.setParent(this.getParent());
		newFieldGroup.setQueryLinkList((ArrayList)this.getQueryLinkList().clone());
		newFieldGroup.setQueryType(this.getQueryType());
		newFieldGroup.setQueryValue(this.getQueryValue());
		newFieldGroup.setRecordType(this.getRecordType());
		newFieldGroup.setTableList((ArrayList)this.getTableList().clone());
		newFieldGroup.setRecordMappingsForGUI(this.getRecordMappingsForGUI());
		newFieldGroup.setTableName(this.getTableName());
		newFieldGroup.setRepeatingField(this.isRepeatingField());
		newFieldGroup.setHl7DataType(this.getHl7DataType());
		newFieldGroup.setComponentType(this.getComponentType());
		newFieldGroup.setElementId(this.getElementId());
		newFieldGroup.setReferenceNumber(this.getReferenceNumber());

		ArrayList<EditRule> clonedList = new ArrayList<EditRule>();

		// The edit rules are cloned one by one, while the fields themselves stay shared with this
		// group.
		for(EditRule ediRule: this.getEditRuleList()){
			clonedList.add((EditRule)ediRule.clone());
		}
		newFieldGroup.setEditRuleList(clonedList);

		return newFieldGroup;
	}

	/**
	 * Gets the hl7 data type.
	 * @return hl7 data type
	 */
	public String getHl7DataType() {

		return hl7DataType;
	}

	/**
	 * set the hl7 data type.
	 * @param hl7DataType String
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
	 *	set the hl7 component type.
	 * @param hl7ComponentType String
	 */
	public void setComponentType(String hl7ComponentType) {

		this.hl7ComponentType = hl7ComponentType;
	}
	/**
	 * Gets the element id.
	 * @return String
	 */
	public String getElementId() {

		return elementId;
	}

	/**
	 * set the element id.
	 * @param elementId String
	 */
	public void setElementId(String elementId) {

		this.elementId = elementId;
	}

	public void setFieldNumber(int fieldNumber){
		this.fldNum = fieldNumber;
	}

	public int getFieldNumber(){
		return this.fldNum;
	}

	/**
	 * Makes a best attempt to create a Field  for this FieldGroup.
	 * The field is not a total clone, trims some extra less important characteristics
	 * @return Field
	 */
	public Field returnAsField()
	{
		return returnAsField(null);
	}

	/**
	 *Makes a best attempt to create a Field  for this FieldGroup.
	 * The field is not a total clone, trims some extra less important characteristics
	 * @param returnAsFieldDelimiter - the delimiter to use for joining fields together within this field group when returning.
	 * @return Field
	 */
	public Field returnAsField(String returnAsFieldDelimiter)
	{

		Field newField = new Field();

		newField.setName(this.getName());
		newField.setMapName(this.getName());
		newField.setFieldNumber(this.getFieldNumber());
		// The value joins the member values with no separator, while the parsed data uses the
		// requested delimiter; a null delimiter is treated as "".
		newField.setValue(this.getFieldValues(new StringBuffer(),"").toString());
		newField.setParsedData(this.getFieldValues(new StringBuffer(),(returnAsFieldDelimiter!=null?returnAsFieldDelimiter:"")).toString());
		newField.setParentRecord(this.getParentRecord());
		newField.setParent(this.getParent());
		newField.setRepeatingField(this.isRepeatingField());
		newField.setErrRep(this.getErrRep());
		// If the group has no fields, the element id is left unset.
		if(this.getFieldList()!=null && !this.getFieldList().isEmpty()) {
			//take the element ID from the first field of the group
			Object fld = this.getFieldList().get(0);
			if (fld instanceof FieldGroup) {
				newField.setElementID(((FieldGroup) fld).getElementId());
			} else {
				// Any first member that is not a FieldGroup is cast to Field, so a member of
				// another type throws ClassCastException.
				newField.setElementID(((Field) fld).getElementID());
			}
		}

		return newField;
	}
	/**
	 * Gets the values of the fields inside the FG, without a separator
	 * @param sb StringBuffer
	 * @return StringBuffer
	 */
	public StringBuffer getFieldValues(StringBuffer sb){

		return getFieldValues(sb,"");
	}
	/**
	 * Gets the values of the fields inside the FG, separated by the given delimiter
	 * @param sb StringBuffer
	 * @param delimiter String the delimiter to use within the field group
	 * @return StringBuffer
	 */
	public StringBuffer getFieldValues(StringBuffer sb, String delimiter){

		String delim ="";

    	for(Object field:this.getFieldList()){
    		// The delimiter is written before every member after the first, an empty one or a
    		// nested group too. For example, with "^", the values A, "", C give "A^^C".
    		sb.append(delim);
    		// The first member never gets a delimiter because delim starts out empty.
    		delim = delimiter;
    		if(field instanceof FieldGroup){
    			// A nested group is joined with the same delimiter.
    			sb.append(((FieldGroup)field).getFieldValues(new StringBuffer(),delimiter));
    		}else{
    			// Members that are not FieldGroups are cast to Field, and a null member throws
    			// NullPointerException here.
    			if(((Field)field).getValue()!=null)sb.append(((Field)field).getValue());
    		}
		}
    	return sb;
    }

	public void setErrRep(int errRep) {
		this.errRep = errRep;
	}

	public int getErrRep() {
		return this.errRep;
	}

	public String[] getOrigFGDataSplit() {
		return origFGDataSplit;
	}

	public void setOrigFGDataSplit(String[] theOrigFGDataSplit) {
		this.origFGDataSplit = theOrigFGDataSplit;
	}

}
