package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.FileInputStream;
import java.io.InputStream;

import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Validator of JSON inbound data: the document against a JSON schema (VALIDATION_TYPE SCHEMA,
 * FILE_PATH the schema file), then the parsed records like any inbound record.
 */
public class JSONDataValidator extends InboundValidator {

	private Schema schema;

	/** With type SCHEMA the schema at path is loaded; a schema that cannot be read is an error. */
	public JSONDataValidator(String type, String path) throws BridgeGateException {
		if ("SCHEMA".equals(type) && path != null && path.length() > 0) {
			try (InputStream in = new FileInputStream(path)) {
				schema = SchemaLoader.load(new JSONObject(new JSONTokener(in)));
			} catch (Exception e) {
				throw new BridgeGateException(LocalizedText.encodeKey("ERR_JSON_SCHEMA_") + " " + path + ": " + e.getMessage(), e);
			}
		}
	}

	public JSONDataValidator(String wfItemId, TranslatorInfo translatorInfo, WFSession wfSession) {
		initValidator(wfItemId, null, translatorInfo, wfSession);
	}

	public void initValidator(String wfItemId, WFSession wfSession) {
		setWfItemId(wfItemId);
		setWorkflowSession(wfSession);
	}

	/** True when the document breaks the schema; each violation is reported as a validation error. */
	public boolean validateWithSchema(InputStream inputStream) {
		if (schema == null) return false;
		try {
			schema.validate(new JSONObject(new JSONTokener(inputStream)));
			return false;
		} catch (ValidationException e) {
			for (String msg : e.getAllMessages()) addError(LocalizedText.encodeKey("ERR_VALIDATION_") + " " + msg);
			return true;
		}
	}
}
