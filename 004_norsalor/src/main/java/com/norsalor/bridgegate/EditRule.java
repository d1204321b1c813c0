package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.DataFormatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class EditRule {
    // General Rule information
    protected java.util.HashMap attribMap = new java.util.HashMap();
    protected String name;
    protected int minLoops = 0;
    protected int maxLoops = 0;
    protected int minLength = 0;
    protected int maxLength = 0;
    protected boolean required = false;
    protected java.util.ArrayList errorList = new java.util.ArrayList();
    protected java.util.ArrayList fieldNameList = new java.util.ArrayList();
    protected String fieldRuleType=null;
    protected String ruleType="";
    /**
     * Stored as an Integer. The constructor turns 0 into 1, and setMaxRepetition turns anything
     * below 1 into 1.
     */
    protected Integer maxRepetition=1;

    
    public EditRule (){
        this( new java.util.HashMap());
    }
	

    /**
     * putAll copies the entries, so later writes by getAttribMap change this rule's map and not
     * the caller's. REQUIRED counts as true only when it equals "TRUE" ignoring case.
     */
    public EditRule( java.util.HashMap attribMap ){
        this.attribMap.putAll( attribMap );
        this.name=(String)attribMap.get("NAME");
        this.minLoops=com.norsalor.util.GeneralUtil.getInt( (String)attribMap.get("MIN_LOOPS") );
        this.maxLoops=com.norsalor.util.GeneralUtil.getInt( (String)attribMap.get("MAX_LOOPS") );
        this.minLength=com.norsalor.util.GeneralUtil.getInt( (String)attribMap.get("MIN_LENGTH") );
        this.maxLength=com.norsalor.util.GeneralUtil.getInt( (String)attribMap.get("MAX_LENGTH") );
        this.required=(attribMap.get("REQUIRED")!=null && attribMap.get("REQUIRED").toString().equalsIgnoreCase("TRUE") );
        String fieldNames = (String)attribMap.get("FIELD_NAMES");
	// fieldNameList starts empty from its initializer, and this call appends the parsed names to
	// it.
	setFieldNameList( fieldNames );
        this.fieldRuleType = (String)attribMap.get("FIELD_RULE_TYPE");
		this.maxRepetition = com.norsalor.util.GeneralUtil.getInt( (String)attribMap.get("MAX_REPETITION") );
		// A MAX_REPETITION that getInt reads as 0 is stored as 1.
		if(this.maxRepetition==0){ this.maxRepetition= 1; }
		this.ruleType = (String)attribMap.get("TYPE");
    } 
    
 
    /**
     * Appends, not replaces: calling it twice with "A" leaves the list holding "A" twice. Each
     * parsed record is a map, and all of its values are added to the list.
     */
    public void setFieldNameList( String fieldNames ){
	HashMap recordMap = new HashMap();
	recordMap.put( "FIELD_SEPARATOR", "\u001f" );
	recordMap.put( "RECORD_SEPARATOR", "\u001e" );
	ArrayList recordList = new ArrayList();
	recordList.add( "MAPNAME" );
	recordMap.put( "RECORD_LIST", recordList );
        new DataFormatUtil();
	ArrayList records = DataFormatUtil.parseRecord( fieldNames, recordMap );
	Iterator rli = records.iterator();
	while( rli.hasNext() ) {
	    HashMap hm = (HashMap)rli.next();
	    fieldNameList.addAll( hm.values() );

	}
    }
    /**
     * Refreshes the known keys from the current fields on every call and returns the live internal
     * map, so caller edits change this rule's map.
     */
    public HashMap getAttribMap(){
        attribMap.put( "NAME", name );
        attribMap.put("MIN_LOOPS",String.valueOf( minLoops ));
        attribMap.put("MAX_LOOPS", String.valueOf( maxLoops ));
        attribMap.put("MIN_LENGTH", String.valueOf( minLength ));
        attribMap.put("MAX_LENGTH", String.valueOf( maxLength ));
        attribMap.put("REQUIRED",String.valueOf( required ));

	attribMap.put("FIELD_RULE_TYPE",fieldRuleType);
	attribMap.put("FIELD_NAMES", getFieldNamesAsString());
	attribMap.put("MAX_REPETITION", String.valueOf(maxRepetition));
	attribMap.put("TYPE", ruleType);
		
	return attribMap;
    }
    
    public String toString(){
        // A null type gives the localized unknown text. A type containing "CONDITIONAL" with at
        // least one field name gives, for names [A, B], "CONDITIONAL: A". Any other type is
        // returned as is.
        if( fieldRuleType==null )
		return LocalizedText.getLocalizedString( "UNKNOWN_RULE_TYPE" );
	else if( fieldRuleType.indexOf( "CONDITIONAL" )!=-1 && fieldNameList.size()>0 )
		return fieldRuleType + ": " + fieldNameList.get( 0 );
	
	return fieldRuleType;
    }

    public int getMaxLoops() {
        return maxLoops;
    }


    public void setMaxLoops( int maxLoops ) {
        this.maxLoops=maxLoops;
    }


    public int getMinLoops() {
        return minLoops;
    }


    public void setMinLoops( int minLoops ) {
        this.minLoops=minLoops;
    }


    public int getMaxLength() {
        return maxLength;
    }


    public void setMaxLength( int maxLength ) {
        this.maxLength=maxLength;
    }


    public int getMinLength() {
        return minLength;
    }


    public void setMinLength( int minLength ) {
        this.minLength=minLength;
    }


    public String getName() {
        return name;
    }


    public void setName( String name ) {
        this.name=name;
    }


    public boolean getRequired() {
        return required;
    }


    public void setRequired( boolean required ) {
        this.required=required;
    }

    public String getFieldNamesAsString(){
	String retVal = "";
	Iterator itr = fieldNameList.iterator();
	while( itr.hasNext() ){
	    String fieldName =(String)itr.next();
	    retVal += fieldName + "\u001e";
	}
	return retVal;
    }

    /**
     * Returns the live list, not a copy.
     */
    public java.util.ArrayList getFieldNameList() {
	return fieldNameList;
    }

    public void setFieldNameList( java.util.ArrayList fieldNameList) {
	this.fieldNameList = fieldNameList;
    }

    public String getFieldRuleType() {
	return fieldRuleType;
    }

    public void setFieldRuleType( String fieldRuleType) {
	this.fieldRuleType = fieldRuleType;
    }

	public String getRuleType() {
		return ruleType;
	}


	public void setRuleType( String ruleType ) {
		this.ruleType=ruleType;
	}
	
	/**
	 * The copy's field-name list is a shallow clone, so adding names to the copy leaves this
	 * rule's list alone. Extra keys held only in attribMap are not carried over. maxRepetition
	 * passes through its String form and its 1-or-more rule.
	 */
	public Object clone(){
		EditRule editRule = new EditRule();
		editRule.setMaxLoops( this.getMaxLoops() );
		editRule.setMaxLength( this.getMaxLength() );
		editRule.setMinLength( this.getMinLength() );
		editRule.setMinLoops( this.getMinLoops() );
		editRule.setRuleType( this.getRuleType() );
		editRule.setRequired( this.getRequired() );
		editRule.setName( this.getName() );
		editRule.setFieldRuleType( this.getFieldRuleType() );
		editRule.setFieldNameList( (ArrayList)this.getFieldNameList().clone() );
		editRule.setMaxRepetition( this.getMaxRepetition() );
		
		return editRule;	
	}

	public String getMaxRepetition() {
		
		return maxRepetition.toString();
	}
	
	/**
	 * null or "" gives 1, "0" or "-3" gives 1, "abc" fails parsing and gives 1, and "5" gives 5.
	 */
	public void setMaxRepetition(String maxRep ){
		if (maxRep==null || maxRep.length()==0){
			maxRepetition=1;
		} else {
			try{		
				maxRepetition=Integer.valueOf( maxRep );
				if( maxRepetition.intValue()<1 ){
					maxRepetition=1;
				}
			}catch( Exception e ){
				maxRepetition=1;
			}
		
		}
	}
	
}
