/*
 * Describes an error handler's template and adapter settings and tallies errors reported while
 * data is processed. Each add method turns its input into a message with getErrorString and counts
 * it, as a decimal string, in one of four maps. The compound variants also keep the first non-null
 * value string per message. getKeysFromHm lists the messages and, when given a value map, writes
 * "%OCCURRANCES%" and "%VALUE%" entries into it for later lookup. getAdapter builds an adapter
 * from the attribute map on each call and points it at location/file.
 */
package com.norsalor.bridgegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ErrorTemplate implements java.io.Serializable{
    private static final long serialVersionUID = 1L;
    protected String inboundConveyMethod;
    protected String ErrorTemplateFile;
    protected boolean primary;
    /**
     * Replaced on every getAdapter call, or set through setAdapter.
     */
    protected com.norsalor.bridgegate.adapter.IAdapter adapter;
    protected String ErrorTemplateLocation;
    protected java.util.HashMap adapterAttributeMap = null;
    /**
     * Filled by the no-argument constructor with the one fixed message keyed IN_DATA_1.
     */
    protected java.util.HashMap errorCodes;
    protected Transaction transaction=null;
    
    // used for error reporting:
    private HashMap translationErrors = new java.util.HashMap();
    private HashMap transErrorValues = new java.util.HashMap();
    private HashMap missingRequiredFields = new java.util.HashMap();
    private HashMap processingErrors = new java.util.HashMap();
    private HashMap validationErrors = new java.util.HashMap();
    private HashMap validationErrorValues = new java.util.HashMap();
    
    // whether data translation errors are to be sent
    private boolean sendTranslationErrors=false;
    /**
     * Stays "UNDEFINED" unless the attribute map gives TYPE.
     */
    private String type="UNDEFINED";
    
    public ErrorTemplate(){
        adapterAttributeMap = new java.util.HashMap();
        errorCodes=new HashMap();
        errorCodes.put( "IN_DATA_1","The Inbound data was tested against all Conditions where there was no Default Condition, and none of the Conditions were met. No Outbound data was created.");
    }
    
    /**
     * this() creates fresh maps first. adapterAttributeMap is then set to the caller's own map,
     * not a copy, so setTemplateFileName writes into that map.
     */
    public ErrorTemplate( java.util.HashMap attribMap ){
        this();
        this.inboundConveyMethod=( String)attribMap.get(
                         "ADAPTER_TYPE" );
        this.ErrorTemplateFile=( String )attribMap.get(
                            "TEMPLATENAME" );
        this.ErrorTemplateLocation=( String )attribMap.get(
                                "TEMPLATELOCATION" );
        // Boolean.valueOf is true only for "true" ignoring case; a missing PRIMARY gives false.
        setPrimary( ( String )attribMap.get(
                "PRIMARY" ) );
        String sendDT = ( String )attribMap.get( "SEND_DATA_TRANS_ERROR");
        if( sendDT!=null && sendDT.equalsIgnoreCase( "TRUE" ) ){
        	setSendTranslationErrors( true );
        }else{
        	setSendTranslationErrors( false );
        }
        String type = (String)attribMap.get( "TYPE");
        if( type!=null ){
        	this.type=type;
        }
        
        adapterAttributeMap = attribMap;
        
    }
    
    /**
     * The first call for "X" stores "1", and the second stores "2".
     */
    public void addMissingRequiredField( String str){
        String sCount=( String )missingRequiredFields.get( str );
        int count = 0;
        if( sCount!=null ) count = Integer.valueOf( sCount ).intValue();
        count++;
        missingRequiredFields.put( str, String.valueOf( count ));
    }
    
    public void addTranslationError( Object be){
    	String errorString = getErrorString( be );
        String sCount=( String )translationErrors.get( errorString );
        int count = 0;
        if( sCount!=null ) count = Integer.valueOf( sCount ).intValue();
        count++;
        translationErrors.put( errorString, String.valueOf( count ));
    }
    /**
     * Keys an exception by its toString text rather than by the message pair from getErrorString.
     * It shares translationErrors with addTranslationError, and values are kept only from the
     * first report that has them.
     */
    public void addCompoundTransError( Object be, String values){
    	String errorString = getErrorString( be.toString() );
        String sCount=( String )translationErrors.get( errorString );
        int count = 0;
        if( sCount!=null ) count = Integer.valueOf( sCount ).intValue();
        count++;
        translationErrors.put( errorString, String.valueOf( count ));
        if( transErrorValues.get( errorString )==null && values!=null )
        	transErrorValues.put( errorString, values );
        
    }
    /**
     * Shares validationErrors with addValidationError, so both add to the same per-message count.
     */
    public void addCompoundValidError( Object be, String values){
    	String errorString = getErrorString( be );
        String sCount=( String )validationErrors.get( errorString );
        int count = 0;
        if( sCount!=null ) count = Integer.valueOf( sCount ).intValue();
        count++;
        validationErrors.put( errorString, String.valueOf( count ));
        if( validationErrorValues.get( errorString )==null && values!=null )
        	validationErrorValues.put( errorString, values );
        
    }
    public void addProcessingError( Object be ){
    	String errorString = getErrorString( be );
        String sCount=( String )processingErrors.get( errorString );
        int count = 0;
        if( sCount!=null ) count = Integer.valueOf( sCount ).intValue();
        count++;
        processingErrors.put( errorString, String.valueOf( count ));
    }
    public void addValidationError( Object be ){
    	String errorString = getErrorString( be );
        String sCount=( String )validationErrors.get( errorString );
        int count = 0;
        if( sCount!=null ) count = Integer.valueOf( sCount ).intValue();
        count++;
        validationErrors.put( errorString, String.valueOf( count ));
    }
    /**
     * Any argument that is not a BridgeGateException is cast to String, so another type throws
     * ClassCastException.
     */
    public String getErrorString( Object obj ){
    	String retString="";

    	if( obj instanceof BridgeGateException ){
        	BridgeGateException be =(BridgeGateException)obj;
        	// Joins the message and the localized message with two spaces.
        	retString=be.getMessage()+"  "+be.getLocalizedMessage();
        }else{
    		retString =(String)obj;
    	}
    	return retString;
	
    }
    /**
     * Order follows HashMap iteration and is not fixed.
     */
    public java.util.ArrayList getMissingRequiredField(){
        return getKeysFromHm( missingRequiredFields, null );
    }
    
    public java.util.ArrayList getTranslationError(){
        return getKeysFromHm( translationErrors,transErrorValues );
    }
    
    public java.util.ArrayList getProcessingError(){
        return getKeysFromHm( processingErrors,null );
    }
    
    /**
     * The map getters return the live maps that the add methods update.
     */
    public java.util.HashMap getMissingRequiredFieldMap(){
        return missingRequiredFields;
    }
    
    public java.util.HashMap getTranslationErrorMap(){
        return translationErrors;
    }
    
    public java.util.HashMap getProcessingErrorMap(){
        return processingErrors;
    }
    
    public String getInboundConveyMethod(){
        return inboundConveyMethod;
    }
    
    public java.util.HashMap getAdapterAttributeMap(){
        return adapterAttributeMap;
    }
    public void setAdapterAttributeMap(java.util.HashMap hm ){
        adapterAttributeMap=hm;
    }
    
    public String getErrorTemplateFile(){
        return ErrorTemplateFile;
    }
    
    public String getErrorTemplateLocation(){
        return ErrorTemplateLocation;
    }
    
    /**
     * Builds a new adapter on every call. A null result is returned without setting a template
     * file.
     */
    public com.norsalor.bridgegate.adapter.IAdapter getAdapter(){
        adapter=com.norsalor.bridgegate.adapter.AdapterFactory.getAdapter(
                            adapterAttributeMap ,null,"","" );
        if( adapter!=null ) adapter.setTemplateFile(
                            ErrorTemplateLocation + "/" + ErrorTemplateFile );
        
        return adapter;
    }
    
    public boolean isPrimary(){
        return primary;
    }
    
    public void setInboundConveyMethod( String newInboundConveyMethod ){
        inboundConveyMethod=newInboundConveyMethod;
    }
    
    public void setErrorTemplateFile( String newErrorTemplateFile ){
        ErrorTemplateFile=newErrorTemplateFile;
    }
    
    public void setErrorTemplateLocation(
                        String newErrorTemplateLocation ){
        ErrorTemplateLocation=newErrorTemplateLocation;
    }
    
    public void setAdapter(
        com.norsalor.bridgegate.adapter.IAdapter newAdapter ){
        adapter=newAdapter;
    }
    
    public void setPrimary( String val ){
        primary=Boolean.valueOf( val ).booleanValue();
    }
    
    public void setPrimary( boolean newPrimary ){
        primary=newPrimary;
    }
    
    public String getTemplateFileName(){
        return( String )adapterAttributeMap.get("TEMPLATE");
    }
    
    public void setTemplateFileName( String s ){
        adapterAttributeMap.put("TEMPLATE", s );
    }
    
    public void processError(
    String comGroupName,
    String comName,
    com.norsalor.bridgegate.Transaction trans,
    com.norsalor.bridgegate.Relation relation ){
        
    }
    
    public String toString(){
        return "Error Handler";
    }

	public boolean sendTranslationErrors(){
		return sendTranslationErrors;
	}

	public void setSendTranslationErrors( boolean sendTranslationErrors ) {
		this.sendTranslationErrors = sendTranslationErrors;
	}

	public void setTransaction( Transaction trans){
		transaction = trans;
	}

	/**
	 * putAll replaces counts instead of adding them: "E" counted 2 here and 1 in et ends as "1".
	 * Only the four count maps are merged; the value maps are left as they are.
	 */
	public void setErrors( ErrorTemplate et ){
		processingErrors.putAll( et.getProcessingErrorMap() );
		translationErrors.putAll( et.getTranslationErrorMap() );
		missingRequiredFields.putAll( et.getMissingRequiredFieldMap() );
		validationErrors.putAll( et.getValidationErrorsMap() );

	}

	public java.util.ArrayList getValidationErrors() {
		return getKeysFromHm( validationErrors, validationErrorValues );
	}

	public java.util.HashMap getValidationErrorsMap() {
		return validationErrors;
	}
	/**
	 * With map {"E":"3"} and valueMap {"E":"v"}, it returns ["E"] and adds "E%OCCURRANCES%" → "(3
	 * occurrences )" and "E%VALUE%" → "v" to valueMap. A count of "1" adds no occurrences entry.
	 * Repeat calls rewrite the same keys.
	 */
	public java.util.ArrayList getKeysFromHm( HashMap map, HashMap valueMap ){
		ArrayList arrayList = new ArrayList();
		
		
		Iterator itr = map.keySet().iterator();
		while (itr.hasNext() ){
			String keyString = (String)itr.next();
			String count = ( String )map.get( keyString );
			arrayList.add( keyString );

			if( valueMap!=null ){
				String values = (String)valueMap.get( keyString );
				if( !count.equals( "1" )){
					valueMap.put( keyString+"%OCCURRANCES%","(" + count +" occurrences )" );
				}
				if( values!=null ){
					valueMap.put( keyString+"%VALUE%",values );
				}
				
			}
		}
		
		return arrayList;
	}

	/**
	 * Replaces the map with the caller's own map rather than copying it.
	 */
	public void setValidationErrors( HashMap validationErrors ) {
		this.validationErrors = validationErrors;
	}

	public String getType() {
		return type;
	}

	public void setType( String type ) {
		this.type = type;
	}

	public HashMap getTransErrorValues() {
		return transErrorValues;
	}

	/**
	 * Copies configuration only; error counts, value maps, the transaction and the adapter are not
	 * carried over. The attribute map is a shallow clone, and TEMPLATE is written into it again,
	 * as null if it was absent.
	 */
	public Object clone(){
		
		ErrorTemplate et = new ErrorTemplate();
		et.setAdapterAttributeMap( ( HashMap ) getAdapterAttributeMap().clone() ); 
		et.setErrorTemplateFile( getErrorTemplateFile() );
		et.setErrorTemplateLocation( getErrorTemplateLocation() );
		et.setInboundConveyMethod( getInboundConveyMethod() );
		et.setPrimary( isPrimary() );
		et.setSendTranslationErrors( sendTranslationErrors() );
		et.setTemplateFileName( getTemplateFileName() );
		et.setType( getType() );
		
		return et;
	
	}
}
