package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.workflow.WFSession;

/**
 * Validator of EDI X12 inbound data: the segments' elements are checked against the template's
 * segment definitions like any inbound record.
 */
public class EDIDataValidator extends InboundValidator {

	public EDIDataValidator(String wfItemId, InboundTemplate template, TranslatorInfo translatorInfo, WFSession wfSession) {
		initValidator(wfItemId, template, translatorInfo, wfSession);
	}
}
