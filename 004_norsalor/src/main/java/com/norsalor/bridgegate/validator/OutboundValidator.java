/*
 * Abstract base for outbound validators that supplies shared helpers and fills in the OldValidator
 * contract. Subclasses provide the status container, loop start and end, field output and
 * rule-loop collection. This class keeps the template header and the header rule list, reports
 * field errors to both the error relation and the workflow session, and checks Excel serial dates
 * and blank fixed-length fields. Inbound-style methods inherited from OldValidator throw
 * RuntimeException. Schema validation returns false unless a subclass such as
 * JSONOutboundValidator overrides it.
 */
package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.FieldGroupLoop;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.exception.UnsupportedException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.StatusContainer;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;

public abstract class OutboundValidator extends Validator {


    /**
     * Raw list. getHeaderRuleList recreates it if it has been set to null, so that getter never
     * returns null.
     */
    private ArrayList headerRuleList = new ArrayList();
    /**
     * Only setTemplateHeader assigns this field; until then getTemplateHeader returns null.
     */
    private Map<String, ? extends Object> templateHeader = null;

    @Override
    public abstract StatusContainer getStatusContainer() throws UnsupportedException ;

    @Override
    public void setCurrInstanceVariables(Loop loop, Relation relation) {
    }
    @Override
    public void setCurrInstanceVariables(Loop loop, Relation relation, OutboundLoopProcessor oblp) {
    }
    @Override
    public void initTranslatorInfo() {
    }


    /**
     * Returns true when the value parses as a number that HSSFDateUtil accepts as an Excel date
     * serial, for example "43831". Otherwise it returns the flag passed in unchanged, because the
     * parameter is only a local copy. A non-numeric value such as "abc" also sets the
     * VALIDATION_ERRORS item variable, and a null value raises NullPointerException out of the
     * method.
     */
    protected boolean validateExcelDate(String value, String mapName, boolean dateFromExcel) {
        try {
          BigDecimal bd = new BigDecimal(value);
          if (HSSFDateUtil.isValidExcelDate(bd.doubleValue())) {
              HSSFDateUtil.getJavaDate(bd.doubleValue());
              dateFromExcel = true;
          }
      } catch (NumberFormatException ex) {
          getWorkflowSession().addWfItemVar(getWfItemId(), "VALIDATION_ERRORS", "TRUE");
      }
      return dateFromExcel;
  }

    /**
     * Returns TRUE only for a required field outside an optional group, and only when the header's
     * FILL_CHARACTER_VALIDATION is "true" (any case) and the fill character is a single space. The
     * output must also be exactly the field length and blank after trimming. With length "5", five
     * spaces give TRUE and "  a  " gives FALSE. A non-numeric length leaves 0, so only an empty
     * string can match.
     */
    public Boolean validateFixedLengthRequiredField(Field field, String tgtFldString, Map<String, Object> templateHeader, boolean isOptionalFg) {
        Boolean retVal = Boolean.FALSE;
        boolean isFillCharacterValidation = Boolean.parseBoolean((String)templateHeader.get("FILL_CHARACTER_VALIDATION"));

        if (!isOptionalFg && field.isRequired()) {
            if(isFillCharacterValidation && " ".equals(field.getFillChar())) {
                int fieldLength = 0;
                try{
                   fieldLength = Integer.parseInt(field.getLength());
                }
                catch(Exception ex){
                   // a non-numeric length leaves fieldLength at 0
                }
                if(tgtFldString.length() == fieldLength && tgtFldString.trim().length() == 0) {
                    retVal = Boolean.TRUE;
                }
            }
        }
        return retVal;
    }

    /**
     * Records the error in the error relation under the given record type and the field's map
     * name. It then writes one localized message with the current record number and the field's
     * own record type, description and value. Finally it sets VALIDATION_ERRORS for the item and
     * raises the session error count by one.
     */
    protected void addValidationError(String recordType, Field field, String errType, String errMsg, String value) {
    	getErrorRelation().addErrorField(errType, recordType, field.getMapName(), value);

        getWorkflowSession().getStatusContainer(getWfItemId()).addValidationError(LocalizedText.encodeKey("ERR_VALIDATION_")
        + " "+ errMsg
        + " " + LocalizedText.encodeKey("_RECORD_NUMBER_") + " "+ getRecNum()
        + " " + LocalizedText.encodeKey("_RECORD_TYPE_") + " " + field.getRecordType()
        + " " + LocalizedText.encodeKey("_FIELD_") + " " + field.getDescr()
        + " " + LocalizedText.encodeKey("_VALUE_") + " " + value );

        getWorkflowSession().addWfItemVar(getWfItemId(), "VALIDATION_ERRORS", "TRUE");
        getWorkflowSession().incrementValidationErrorCount();
    }

	@Override
	public String validate(Field field, String value) {
		return null;
	}

	@Override
	public boolean foundValidationErrors() {
		return false;
	}

	public abstract void addRecordValError(String errType, String errMsg, int recNum, int recInstance);

	/**
	 * From here through validateRecords, each of these OldValidator methods throws
	 * RuntimeException on every call, so a subclass that needs one must override it.
	 */
	@Override
	public void addError(String errorType) {
		throw new RuntimeException("This method is not implemented");

	}

	@Override
	public boolean addErrors(Field field, ArrayList errors, String fieldString) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public void addRecordValError(String recordType, String errorString) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public HashMap getFieldCountMap() {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public void incrementCountMap(HashMap fieldCountMap, String key) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public Record nestRecords(Record r, HashMap body) {
		throw new RuntimeException("This method is not implemented");
	}



	@Override
	public void setFieldCountMap(HashMap fieldCountMap) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public String validate(FieldGroup fg, String fgName) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public String validate(Field field, Date date) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public String validateFieldBasic(Field field, String value) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public String validateFieldRanges(Field field, String value) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public String validateRecords(HashMap valMap) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public String validateRecords(Record valRecord) {
		throw new RuntimeException("This method is not implemented");
	}

	@Override
	public ArrayList getHeaderRuleList() {
		if (headerRuleList == null)
			headerRuleList = new ArrayList();
		return headerRuleList;
	}

	@Override
	public void setHeaderRuleList(ArrayList headerRuleList) {
		this.headerRuleList = headerRuleList;
	}

	public abstract void getRuleLoopsDeep(Object obj, LinkedList<Loop> linkedList);

    protected OutboundTemplate getTemplate() {
		return this.getOutboundTemplate();
	}

	 @Override
	public Map<?,?> getTemplateHeader() {
		return templateHeader;
	}

	@Override
	public void setTemplateHeader(Map<String,Object> templateHeader) {
		this.templateHeader = templateHeader;
	}

	@Override
	public abstract String fieldOutput(FieldGroupLoop fg, String tgtFldString, DataFormatter dataFormatter,
			Map<String, Object> templateHeader, String loopMapName, int recordInstanceNumber2)
			throws UnsupportedException;
	@Override
	public abstract void startLoop(Loop currLoop, DataFormatter dataFormatter) throws UnsupportedException;
	@Override
	public abstract void endLoop(int[] loopCount) throws UnsupportedException;

	@Override
	public abstract String fieldOutput(Field field, String tFldString, DataFormatter dataFormatter,
			Map<String, Object> templateHeader, String mapName, int loopIteration, boolean optionalFG)
			throws UnsupportedException;

	/**
	 * Reports false, meaning no schema validation by default. JSONOutboundValidator overrides this
	 * and returns true when errors were found.
	 */
	public boolean validateWithSchema(InputStream inputStream) {
		return false;
	}
}
