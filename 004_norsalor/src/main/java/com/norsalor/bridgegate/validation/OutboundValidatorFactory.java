/*
 * Picks the outbound validator by the FILETYPE entry of the template header: EDI, JSON and HL7
 * each get their own class, and any other value gets the basic one. EDI and JSON validators are
 * built empty and then configured through initValidator with the work item id, template, header
 * and session. HL7 and basic validators receive only the status container and session, so the
 * template never reaches them. Unlike the inbound factory, SUB_TYPE is not consulted.
 */
package com.norsalor.bridgegate.validation;

import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.validator.BasicOutboundValidator;
import com.norsalor.bridgegate.validator.EDIOutboundValidator;
import com.norsalor.bridgegate.validator.HL7OutboundValidator;
import com.norsalor.bridgegate.validator.IValidator;
import com.norsalor.bridgegate.validator.JSONOutboundValidator;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.Map;

public final class OutboundValidatorFactory {

	public static IValidator instantiateValidator(String wfItemId, OutboundTemplate template, StatusContainer sctr, Map<String, Object> templateHeader, WFSession wfSess) {
		IValidator newValidator = null;
		
		if ("EDI".equals(templateHeader.get("FILETYPE"))) {
			newValidator = new EDIOutboundValidator();
			newValidator.initValidator(wfItemId, template, templateHeader, wfSess);
		} else if ("JSON".equals(templateHeader.get("FILETYPE"))) {
			newValidator = new JSONOutboundValidator();
			newValidator.initValidator(wfItemId, template, templateHeader, wfSess);
		} else if ("HL7".equals(templateHeader.get("FILETYPE"))) {
			newValidator = new HL7OutboundValidator( sctr, wfSess );
		} else {
			// Any other file type uses the basic outbound validator
			newValidator = new BasicOutboundValidator( sctr, wfSess );			
		}
		
		return newValidator;
	}	
}
