/*
 * Checks a produced JSON document against a JSON Schema named in the outbound template header,
 * using the everit schema library on top of org.json. initValidator runs the base setup first and
 * then takes the data type from the header's FILETYPE entry. validateWithSchema reads
 * VALIDATION_TYPE and FILE_PATH from the same header and expands the path with workflow session
 * variables. It then loads the schema and validates the input stream. Anything thrown while
 * loading or validating goes to processJSONException, which writes messages to status containers
 * and flags or counts errors in the workflow session.
 */
package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.everit.json.schema.Schema;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This validator handles JSON outbound validation.
 */
public class JSONOutboundValidator extends BasicOutboundValidator implements IValidator {
    
    /**
     * If the header is null or has no FILETYPE entry, the data type is left as it was.
     */
    @SuppressWarnings("unchecked")
    @Override
	 public void initValidator(String id,
                       OutboundTemplate template, Map<String, Object> tmpltHeader, WFSession wfSession) {
    super.initValidator(id, template, tmpltHeader,  wfSession);
    if (this.getTemplateHeader()!=null && this.getTemplateHeader().get("FILETYPE")!=null) {
	    DataType dataType = (DataType) DataType.getDataType((String)this.getTemplateHeader().get("FILETYPE"));
	    setDataType(dataType);
    }
	 }

    
    /**
     * Returns true when errors were found, not when the document is valid. It returns false
     * without checking when the header or template is missing, when the template turns data
     * validation off, or when VALIDATION_TYPE is absent or NONE. A missing FILE_PATH, or a path
     * that does not exist after expansion, counts as an error and returns true.
     */
    @Override
    public boolean validateWithSchema(InputStream inputStream) {

    	boolean errors = false;
    	
        if (this.getTemplateHeader() == null  || this.getOutboundTemplate()==null)
            return false;
        
        if (!this.getOutboundTemplate().isValidateData())
            return false;
        
    	String type = (String)getTemplateHeader().get("VALIDATION_TYPE"); 
    	if (type != null && !type.equals("NONE")) {

    		// Get Schema file info and check that is exists
    		String schemaPath = (String)this.getTemplateHeader().get("FILE_PATH");
    		File schemaf;
    		if (schemaPath == null) {
    			getStatusContainer().addValidationError(LocalizedText.encodeKey("JSON_VALIDATION_NOFILE") + " No schema path set");
    			getWorkflowSession().addWfItemVar(getWfItemId(), "VALIDATION_ERRORS", "TRUE");
    			return true;
    		}
    		else {
    			schemaPath = getWorkflowSession().expandWithSessionVars(getWfItemId(), schemaPath);
    			schemaf = new File(schemaPath);
    	         if (!schemaf.exists()) {
    	        	getStatusContainer().addValidationError(LocalizedText.encodeKey("JSON_VALIDATION_NOFILE") + " " +  schemaPath);
    	 			getWorkflowSession().addWfItemVar(getWfItemId(), "VALIDATION_ERRORS", "TRUE");
    	 			return true;
    	         }
    	    }
    		
    		
            
    	    // The elapsed-time message is written after the try block, so it appears whether
    	    // validation passed or failed.
    	    long startTime = java.lang.System.currentTimeMillis();
        	// Try-with-resources closes only the schema stream; the document stream passed in is
        	// read but not closed here.
        	try (InputStream schemaStream = new FileInputStream(schemaf)) {
                // load the schema
    			getStatusContainer().addStatusMessage(LocalizedText.encodeKey("JSON_VALIDATION") + " " + schemaPath);

                JSONObject rawSchema = new JSONObject(new JSONTokener(schemaStream));
                Schema schema = SchemaLoader.load(rawSchema);
                
                // org.json's JSONObject constructor expects a top-level object, so a document
                // whose root is an array fails with a JSONException rather than a schema
                // violation.
                schema.validate(new JSONObject(new JSONTokener(inputStream)));
            } 
        	catch (Throwable ee) {
                processJSONException(ee, schemaPath);
        		errors = true;
        	}
            
            
		    getStatusContainer().addStatusMessage(LocalizedText.encodeKey("VALIDATION_TIME") + " " +DateUtil.formatTimeString(java.lang.System.currentTimeMillis() - startTime));


	    }
    	else {
    		return false;
    	}
    	
        
        return errors;
    }
    

    /**
     * A schema violation with n causing exceptions adds one summary line plus n messages and
     * raises the session's error count by n. For example, three causes give four entries and +3,
     * while zero causes give one message and +1. JSON parse errors and any other Throwable set the
     * VALIDATION_ERRORS item variable instead of raising the count.
     */
    private void processJSONException(Throwable exc, String schemaPath) {
        if (exc instanceof org.everit.json.schema.ValidationException) {
            org.everit.json.schema.ValidationException e = (org.everit.json.schema.ValidationException) exc;
        	int cs = e.getCausingExceptions().size();
        	if (cs == 0) {
        		getWorkflowSession().getStatusContainer(getWfItemId()).addValidationError(LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + e.getMessage());
                getWorkflowSession().incrementValidationErrorCount();	
        	}
        	else {
        		getStatusContainer().addValidationError(cs + " " + LocalizedText.encodeKey("JSON_VALIDATION_ERROS") + " " +  schemaPath);
        		for (int i=0; i<cs; i++) {
        			getWorkflowSession().getStatusContainer(getWfItemId()).addValidationError(LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + e.getCausingExceptions().get(i).getMessage());
        			getWorkflowSession().incrementValidationErrorCount();
        		}
        	}
        }
        else if (exc instanceof JSONException) {
   			getStatusContainer().addValidationError(exc + " " + LocalizedText.encodeKey("JSON_VALIDATION_ERROS") + " " +  schemaPath);
   			getStatusContainer().addValidationError(LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + exc.getMessage());
			getWorkflowSession().addWfItemVar(getWfItemId(), "VALIDATION_ERRORS", "TRUE");
        }
        else {
			getStatusContainer().addValidationError(LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + exc.getMessage());
			getWorkflowSession().addWfItemVar(getWfItemId(), "VALIDATION_ERRORS", "TRUE");
        }
        		
    }
}
