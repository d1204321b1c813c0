package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;

/**
 * The dataType interface. This converts the field objects into it's internal formats.
 */
public interface IDataType {

    /**
     * Templates not loops!
     * 
     * @param template
     */
    void init(Loop template);

    /**
     * Initialize the DataType. Used in workflow where we have a status container at design time.
     * 
     * @param loop
     * @param sc
     */
    public void init(Loop loop, StatusContainer sc);

    /**
     * Takes all the information in the object, does the needed processing to transform it into it's
     * internal format, and then returns the String internal format.
     * 
     * @return String format of internal data
     */
    String flush(WFSession wfSession, IAdapter inAdapter);

    /**
     * This one flushes SQL statement and data and column values
     * 
     * @return String format of internal data
     */
    String flush(WFSession aWFSession, IAdapter inAdapter, boolean includeLabels);

    /**
     * Transform a field for Source manipulation.
     * 
     * @return String representation of field.
     */
    String processFields(Field field);

    /**
     * Will return true if we need to also append a delimiter to the field. Useful in formats that do
     * not require the use of delimiter.
     * 
     * @return true if we need to append a delimiter
     */
    boolean appendDelimiter();

    /**
     * Children will return an actual struct in String format
     * 
     * @return Actual String ObjectData structure
     */
    String getDataTypeString();

    /**
     * This is usually guessed by the repository adapter but can be set by the element if possible
     * 
     * @param aDataType
     */
    void setDataType(String aDataType);

    /**
     * Appended to the end of the buffer
     * 
     * @param aggData
     * @param field
     */
    public void append(StringBuffer aggData, String field);

    /**
     * Give the delimiter
     * 
     * @param aggData
     * @param field
     */
    public void appendDelimiter(StringBuffer aggData, String field);

    /**
     * What do we do begin processing a loop?
     * 
     * @return loop header
     */
    String openLoop(Loop loop);

    /**
     * What do we do finish processing a loop?
     * 
     * @return loop end
     */
    String closeLoop(Loop loop);

    /**
     * The begin Map structure (if supported)
     * 
     * @param mapName
     * @param f
     */
    String createLoop(String mapName, Field f);

    /**
     * The end map structure
     * 
     * @param mapName
     * @param f
     */
    String closeLoop(String mapName, Field f);

    /**
     * The close of a field
     * 
     * @param fldName
     * @param f
     */
    String closeField(String fldName, Field f);

    /**
     * What to place around fields
     * 
     * @return quote char or null
     */
    String getQuoteChar();

    /**
     * Start a repeating element in the data
     * 
     * @param field
     */
    String startRepeatingField(Field field);

    /**
     * close a repeating element in the data
     * 
     * @param field
     */
    String closeRepeatingField(Field field);

    /**
     * We can merge in subloops if true
     * 
     * @param loop
     */
    boolean isMergeSubLoop(Loop loop);

    /**
     * These format queries let callers branch on the concrete type without instanceof. Of the
     * types shown, only JSONDataType overrides one, isJSON, to return true.
     */
    boolean isCSV();

    boolean isDELIMITED();

    boolean isMULTI_DELIMITED();

    boolean isEXCEL();

    boolean isEDI();

    boolean isFIXED_LENGTH();

    boolean isBYTE_DELIMITED();

    boolean isDATABASE();

    boolean isSERVLET();

    boolean isXML();

    boolean isNVP();

    boolean isJSON();

    boolean isSalesForce();

    boolean isNCPDP();

    boolean isHL7();

    void setProcessRecordRealTime(boolean processRTFAL);

    boolean processRecordRealTime();

    /**
     * Since this 'can' be shared across workitems
     */
    String getWfItemId();

    /**
     * Because an instance can be shared across work items, the id holds whichever item set it
     * last.
     */
    void setWfItemId(String wfItemId);
    
    /**
     * JSONDataType and XMLDataType return true here.
     */
    boolean isStreaming();

}
