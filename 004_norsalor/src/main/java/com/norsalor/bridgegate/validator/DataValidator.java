/*
 * Abstract base for validators that check inbound field values and record-level edit rules,
 * keeping per-run state: header rules, the current record number, per-field data counts and an
 * errors flag. validateParsedValue is the entry point for one value. It runs the integer/float
 * checks first, then an Excel serial-date check for EXCEL file types, then pattern-based date
 * parsing unless the file type is a database or the value was accepted as an Excel date. Every
 * failure goes through addValidationError, which writes to the error relation, the workflow status
 * container and the workflow session together. Outbound formatting and loop methods throw
 * UnsupportedException, and the instance-variable hooks do nothing.
 */
package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.EditRule;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.FieldGroupLoop;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.exception.UnsupportedException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.util.GeneralUtil;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;

/**
 * Subclasses supply the abstract record and field validation methods; this class holds the shared
 * parsing checks and the error reporting.
 */
abstract class DataValidator extends Validator {

  private ArrayList headerRuleList = new ArrayList();

  /**
   * Printed in every message built by addValidationError, so it must be set before each record's
   * fields are checked.
   */
  private int      recNum;             //current record number
  /**
   * Keyed by record type followed directly by field map name, with no separator; getCount adds a
   * zero entry for any key it has not seen.
   */
  private HashMap  fieldCountMap = new HashMap();
  /**
   * Not set anywhere in this class; read by both isValidationErrorsFound and
   * foundValidationErrors.
   */
  private boolean  validationErrorsFound;

  public abstract String validate(Field field, String fieldValue);

  public abstract String validate(FieldGroup recordInst, String recordValue);

  public abstract String validateFieldBasic(Field field, String fieldValue);

  public abstract String validateFieldRanges(Field field, String fieldValue);

  public abstract boolean addErrors(Field field, ArrayList errorCdVector,
                                    String messageCode);


  public abstract void addError(String errorMsg);

  public abstract void addRecordValError(String errType, String msg);

  public abstract String validate(Field field, Date dateValue);

  public abstract String validate(Record record, Relation errorRelation,boolean isSourceCompliant);

  public abstract String validateRecords(HashMap recordFilter);

  public abstract String validateRecords(Record record);

  public abstract String validateRecords(Record record, Relation errorRelation,boolean isSourceCompliant);

  public abstract Relation getErrorRelation();

  public abstract void setErrorRelation(Relation errorRelation);

  public abstract Record nestRecords(Record record, HashMap recordNestList);

  public abstract void incrementCountMap(HashMap countMap, String recordType);

  public ArrayList getHeaderRuleList() {
    // Recreates the list if the setter was given null, so callers never receive null.
    if (headerRuleList == null) headerRuleList = new ArrayList();
    return headerRuleList;
  }

  public void setHeaderRuleList(ArrayList headerRuleList) {
    this.headerRuleList = headerRuleList;
  }

  public int getRecNum() {
    return recNum;
  }

  public void setRecNum(int recNum) {
    this.recNum = recNum;
  }


  public HashMap getFieldCountMap() {
    return fieldCountMap;
  }

  public void setFieldCountMap(HashMap fieldCountMap) {
    this.fieldCountMap = fieldCountMap;
  }

  /**
   * Returns TRUE only when the record has a rule with a positive max-loop limit and the current
   * count exceeds it; for example, limit 3 with a count of "4" gives TRUE, while a limit of 0
   * never fails.
   */
  public Boolean validateRecordMaxLoops(Record record, Relation errorRelation) {
    Boolean retVal = Boolean.FALSE;
    EditRule currRecordRule = record.getRecordRule();

    if (currRecordRule != null) {
      // The running count for this record type is stored on the error relation as a String and
      // converted here.
      int recordTypeCount = GeneralUtil.getInt( (String)
          errorRelation.getDataObjectEager(record.getRecordType(),
                                           "INTERNAL_CURRENT_RECTYPE_COUNT",false,false,null));
      if (currRecordRule.getMaxLoops() > 0) {
        if (recordTypeCount > currRecordRule.getMaxLoops()) {
          retVal = Boolean.TRUE;
        }
      }
    }
    return retVal;
  }


  /**
   * Walks the rule's field names in order with running hasData/noData totals, so each test sees
   * only the fields read so far, and appends the offending Field objects to the caller's list.
   * REQUIRED with A empty, B filled adds A only. CONDITIONAL with A filled, B empty, C filled adds
   * B and C. LIST_CONDITIONAL with A filled, B empty adds B. The returned map holds the final
   * totals, and fieldDescr holds the last map name read.
   */
  public HashMap<String, Object> fillMisngReqrdFldList(ArrayList<Field> misngReqrdFldList, Record record,
                                                       EditRule rule) {
    HashMap<String, Object> ruleStatsMap = new HashMap<String, Object>();
    String mapName = null;
    boolean firstFldHasData = false;
    int hasData = 0;
    int noData = 0;

    int itrCount = 0;
    Field fld = null;
    String fieldDescr = "";
    for (Iterator flItr = rule.getFieldNameList().iterator(); flItr.hasNext(); ) {
      mapName = (String) flItr.next();
      fieldDescr = mapName;
      itrCount += 1;
      int fldCount = getCount(getFieldCountMap(), record.getRecordType() + mapName);
      if (itrCount == 1) {
        if (fldCount > 0) {
          firstFldHasData = true;
        }
      }
      if (fldCount > 0) {
        hasData += 1;
      } else {
        noData += 1;
      }
      // This EXCLUSION test stands apart from the else-if chain below; once a second filled field
      // is seen, every later field is added whether or not it is filled (A, B filled, C empty adds
      // B and C).
      if (rule.getFieldRuleType().equals("EXCLUSION")) {
        if (hasData > 1) {
          fld = record.getFieldByMapName(mapName);
          misngReqrdFldList.add(fld);
        }
      }
      if (rule.getFieldRuleType().equals("CONDITIONAL")) {
        if (firstFldHasData && noData > 0) {
          fld = record.getFieldByMapName(mapName);
          misngReqrdFldList.add(fld);
        }
      } else if (rule.getFieldRuleType().equals("REQUIRED")) {
        if (hasData == 0) {
          fld = record.getFieldByMapName(mapName);
          misngReqrdFldList.add(fld);
        }
      } else if (rule.getFieldRuleType().equals("PAIRING")) {
        // PAIRING adds each field from the point where both a filled and an empty field have been
        // seen.
        if (noData > 0 && hasData > 0) {
          fld = record.getFieldByMapName(mapName);
          misngReqrdFldList.add(fld);
        }
      } else if (rule.getFieldRuleType().equals("LIST_CONDITIONAL")) {
        if (firstFldHasData && hasData <= 1 && itrCount > 1) {
          fld = record.getFieldByMapName(mapName);
          misngReqrdFldList.add(fld);
        }
      }

    }

    ruleStatsMap.put("firstFldHasData", Boolean.valueOf(firstFldHasData));
    ruleStatsMap.put("hasData", Integer.valueOf(hasData));
    ruleStatsMap.put("noData", Integer.valueOf(noData));
    ruleStatsMap.put("fieldDescr", fieldDescr);
    return ruleStatsMap;
  }

  /**
   * Reading a missing key stores a zero for it, so looking up a count also adds an entry to the
   * map.
   */
  private int getCount(HashMap<String, Integer> countMap, String name) {
    if (!countMap.containsKey(name)) {
      countMap.put(name, Integer.valueOf(0));
    }
    return (  (countMap.get(name)).intValue());
  }

  /**
   * Returns true when a problem was found; a null or empty value returns false without any check.
   * When the date branch runs, its result replaces the numeric one.
   */
  protected boolean validateParsedValue(Field field, String fieldValue) {
    boolean retVal = false;
    String fieldName = field.getMapName();
    String recType = field.getRecordType();
    // The template header's FILETYPE decides whether the Excel-date and database shortcuts apply.
    IDataType dataType = DataType.getDataType( (String) getTemplateHeader().
                                        get("FILETYPE"));
    if (fieldValue != null && fieldValue.length() > 0) {
      retVal = validateNumberValues(recType, field, fieldValue);
      boolean dateFromExcel = false;

      //Validate Excel date.
      if (dataType.isEXCEL()) {
        if ("DATE".equals(field.getFieldType())) {
          dateFromExcel = validateExcelDate(fieldValue, fieldName,
                                            dateFromExcel);
        }
      }

      // Values read from a database skip the text-pattern date check.
      boolean dateFromRst = dataType.isDATABASE();
      String pattern = field.getPattern();

      // The pattern check runs for the three XML patterns, or for a DATE field that has a pattern.
      if (!dateFromRst)
        if (!dateFromExcel)
          if ( ("XML_DATETIME".equals(pattern))
              || ("XML_DATE".equals(pattern))
              || ("XML_TIME".equals(pattern))
              || (("DATE".equals(field.getFieldType())) && (pattern != null))) {

            retVal = validateParsedDate(recType, field, fieldValue);
          }
    }

    return retVal;
  }

  /**
   * Returns true only when the value is a number that POI accepts as an Excel date. A non-numeric
   * value returns the passed-in value, and the caller checks it against the field's pattern.
   */
  protected boolean validateExcelDate(String fieldValue, String fieldName,
                                      boolean dateFromExcel) {
    try {
      BigDecimal bd = new BigDecimal(fieldValue);
      // A numeric value outside POI's valid Excel date range leaves the passed flag unchanged, so
      // the pattern check still runs.
      if (HSSFDateUtil.isValidExcelDate(bd.doubleValue())) {
        HSSFDateUtil.getJavaDate(bd.doubleValue());
        dateFromExcel = true;
      }

    }
    catch (java.lang.NumberFormatException e) {
      // a text date: its pattern check records any error
    }
    return dateFromExcel;
	  }

  /**
   * XML patterns are parsed by DateUtil; any other pattern is adjusted to the value's length and
   * parsed strictly. Returns true only when parsing failed and validation is enabled.
   */
  private boolean validateParsedDate(String recType, Field field,
                                     String fieldValue) {
    boolean retVal = false;
    fieldValue = fieldValue.trim();
    String pattern = field.getPattern();
    Date returnDate = null;
    boolean dateParsed = false;

    if ("XML_DATETIME".equals(pattern)) {
      returnDate = DateUtil.parseXMLDateTime(fieldValue, false, false);
      dateParsed = true;
    }
    else if ("XML_DATE".equals(pattern)) {
      returnDate = DateUtil.parseXMLDateTime(fieldValue, true, false);
      dateParsed = true;
    }
    else if ("XML_TIME".equals(pattern)) {
      returnDate = DateUtil.parseXMLDateTime(fieldValue, false, true);
      dateParsed = true;
    }
    else if (("DATE" == field.getFieldType())) {
      //if field value and pattern isn't the same length it will not pass date.parse
      int lenVal = fieldValue.length();
      // Trims the pattern to match the value's length. Pattern "MM/dd/yyyy" (10) with value
      // "12/31/99" (8) differs by 2 and has no seconds, so the pattern becomes "MM/dd/yy".
      // "yyyyMMddHHmmssSS" (16) with a 12-character value drops both SS and ss.
      int lenPattern = pattern.length();
      if (lenVal != lenPattern) {
        // The year is shortened only when the pattern has no seconds or milliseconds; otherwise
        // those are removed instead.
        if (lenPattern - lenVal == 2) { //if pattern is longer than field value by 2 characters
          int yyyyIdx = pattern.indexOf("yyyy");
          int millisecondsIdx = pattern.indexOf("SS");
          int ssIdx = pattern.indexOf("ss");
          if (yyyyIdx > -1 && ssIdx <= -1 && millisecondsIdx <= -1) { //value has a 2 digit year, so shorten the year pattern
            pattern = pattern.replaceFirst("yyyy", "yy");
          }
          else if (millisecondsIdx > -1) {
            pattern = pattern.replaceFirst("SS", "");
          }
          else if (ssIdx > -1) {
            pattern = pattern.replaceFirst("ss", "");
          }
        }
        else if (lenPattern - lenVal == 4) { //if pattern is longer than field value by 4 characters
          int ssss1Idx = pattern.indexOf("SSSS");
          int ssss2Idx = pattern.indexOf("ssss");
          int millisecondsIdx = pattern.indexOf("SS");
          int secondsIdx = pattern.indexOf("ss");
          if (ssss1Idx > -1) {
            pattern = pattern.replaceFirst("SSSS", "");
          }
          else if (ssss2Idx > -1) {
            pattern = pattern.replaceFirst("ssss", "");
          }
          else if (millisecondsIdx > -1 && secondsIdx > -1){
            pattern = pattern.replaceFirst("SS", "");
            pattern = pattern.replaceFirst("ss", "");
          }
        }
      }
    }
    // The pattern is applied only on the non-XML path, since the XML branches already produced a
    // date.
    SimpleDateFormat formatter = new SimpleDateFormat();

    ParsePosition pos = new ParsePosition(0);

    if (!dateParsed) {
      formatter.applyPattern(pattern);
      pos.setIndex(0);
      formatter.setLenient(false); 	//turn lenient off to check if user has entered something like this
                                        // MM/dd/yyyy  (23/32/2232)
      returnDate = formatter.parse(fieldValue, pos);
    }
    // A null date comes either from DateUtil or from SimpleDateFormat failing at the start
    // position.
    if (returnDate == null) { //date not properly parsed
      // Errors are reported only when the translator or the template header's VALIDATE_DATA flag
      // enables validation; otherwise an unparsed date still returns false.
      if (getTranslatorInfo().isValidateInboundData()
          ||
          Boolean.valueOf( (String) getTemplateHeader().get("VALIDATE_DATA")).booleanValue()) {
        String msgCd = LocalizedText.encodeKey("ERR_IN_DATA_DATE_PATTERN_");
        addValidationError(recType, field, "PATTERN", msgCd,
                           fieldValue);
        retVal = true;
      }
      returnDate = null;
    }
    return retVal;
  }

  /**
   * Records one failure in four places at once: the error relation entry, a localized message on
   * the status container, the VALIDATION_ERRORS item variable set to "TRUE", and the session's
   * error count.
   */
  protected void addValidationError(String recType, Field field,
                                    String errType, String errMsg,
                                    String fieldValue) {
    getErrorRelation().addErrorField(errType, recType, field.getMapName(),
                                     fieldValue);
    // The message is assembled from localized keys: error text, record number, record type, field
    // description and the raw value.
    getWorkflowSession().getStatusContainer(getWfItemId()).addValidationError(
        LocalizedText.encodeKey("ERR_VALIDATION_") +
        " " +
        errMsg + " " +
        LocalizedText.encodeKey("_RECORD_NUMBER_") +
        " " + getRecNum() +
        " " +
        LocalizedText.encodeKey("_RECORD_TYPE_") +
        " " + field.getRecordType() +
        " " + LocalizedText.encodeKey("_FIELD_") + " " + field.getDescr() + " " +
        LocalizedText.encodeKey("_VALUE_") + " " + fieldValue);
    getWorkflowSession().addWfItemVar(getWfItemId(),
                                      "VALIDATION_ERRORS",
                                      "TRUE");
    getWorkflowSession().incrementValidationErrorCount();

  }

  /**
   * INTEGER fields first get the decimal-point check and then a Double parse; FLOAT fields get the
   * Double parse only. A parse failure returns true even when validation is off, and records an
   * error only when it is on. For example, "abc" in an INTEGER field fails the parse.
   */
  private boolean validateNumberValues(String recType, Field field,
                                       String fieldValue) {
    boolean retVal = false;
    boolean textNumber = false;
    if ("INTEGER" == field.getFieldType()) {
      textNumber = true;
      retVal = validateAsInteger(recType, field, fieldValue);
    }
    else if ("FLOAT" == field.getFieldType()) {
      textNumber = true;
    }
    if (textNumber) {
      if (fieldValue.length() > 0) {
        try {
          Double.parseDouble(fieldValue);
        }
        catch (NumberFormatException e) {

          if (getTranslatorInfo().isValidateInboundData()
              ||
              Boolean.valueOf( (String) getTemplateHeader().get("VALIDATE_DATA")).booleanValue()) {

            String msgCd = LocalizedText.encodeKey(
                "ERR_IN_DATA_NUMERIC_");
            addValidationError(recType, field, "NUMERIC", msgCd,
                               fieldValue);

          }
          retVal = true;
        }
      }
    }
    return retVal;
  }

  /**
   * Any '.' returns true. The error is recorded if the translator enables validation, or if this
   * is not a test workflow, VALIDATE_DATA is true and the value does not end in ".0". So "3.0"
   * under VALIDATE_DATA alone returns true with no error recorded.
   */
  private boolean validateAsInteger(String recType, Field field,
                                    String fieldValue) {
    boolean retVal = false;
    int decIdx = fieldValue.indexOf(".");
    if (decIdx >= 0) {
      if (getTranslatorInfo().isValidateInboundData()
          ||
          (!getWorkflowSession().isTestWorkflow()
           &&
           Boolean.valueOf( (String) getTemplateHeader().get("VALIDATE_DATA")).booleanValue()
           && !fieldValue.endsWith(".0"))) {
        String msgCd = LocalizedText.encodeKey("ERR_IN_DATA_DEC_INT_");
        addValidationError(recType, field, "INTEGER", msgCd,
                           fieldValue);
      }
      retVal = true;
    }
    return retVal;
  }

  /**
   * Status and outbound output methods are not available on inbound validators and always throw.
   */
  public StatusContainer getStatusContainer() throws UnsupportedException {
    throw new UnsupportedException();
  }

  public void sendErrorsToStatusContainer() throws UnsupportedException {
    throw new UnsupportedException();
  }

  public void endLoop(int[] sectionCounts) throws UnsupportedException {
    throw new UnsupportedException();
  }

  public String fieldOutput(Field currField, String fieldValue,
                            DataFormatter currFieldFormatter,
                            Map<String,Object> templateHeader, String cxpressRelationName,
                            int levelCount, boolean isOptionalFg) throws UnsupportedException {
    throw new UnsupportedException();
  }

  public String fieldOutput(FieldGroupLoop fieldGrpLoop, String tableName,
                            DataFormatter currFieldFormatter,
                            Map<String,Object> templateHeader, String cxpressRelationName,
                            int levelCount) throws UnsupportedException {
    throw new UnsupportedException();
  }

  public void startLoop(Loop loop, DataFormatter formatter) throws UnsupportedException {
    throw new UnsupportedException();
  }

  /**
   * Outbound loop hooks are accepted and ignored.
   */
  public void setCurrInstanceVariables(Loop outboundLoop, Relation
                                       cxpressRelation) {
  }

  public void setCurrInstanceVariables(Loop outboundLoop, Relation
                                       cxpressRelation,
                                       OutboundLoopProcessor outboundLoopProcessor) {
  }

  public void initTranslatorInfo() {
  }

  public boolean isValidationErrorsFound() {
    return validationErrorsFound;
  }

  public void setValidationErrorsFound(boolean validationErrorsFound) {
    this.validationErrorsFound = validationErrorsFound;
  }

  /**
   * Same flag as isValidationErrorsFound.
   */
  public boolean foundValidationErrors() {
    return validationErrorsFound;
  }

  /**
   * Validators work only against the inbound template.
   */
  protected InboundTemplate getTemplate() {
    return getInboundTemplate();
  }
}
