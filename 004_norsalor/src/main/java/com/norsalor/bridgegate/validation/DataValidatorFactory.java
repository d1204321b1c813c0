/*
 * Chooses the inbound validator from the translator's template header: a FILETYPE of EDI or a
 * SUB_TYPE of EDI X12 gives the EDI validator, a FILETYPE of JSON gives the JSON one, and anything
 * else gives the basic one. The EDI test runs first, so a JSON file with SUB_TYPE EDI X12 gets the
 * EDI validator.
 */
package com.norsalor.bridgegate.validation;

import com.norsalor.bridgegate.TranslatorInfo;
import com.norsalor.bridgegate.validator.EDIDataValidator;
import com.norsalor.bridgegate.validator.IValidator;
import com.norsalor.bridgegate.validator.JSONDataValidator;
import com.norsalor.bridgegate.workflow.WFSession;

public final class DataValidatorFactory {

	public IValidator instantiateValidator(String wfItemId, TranslatorInfo translatorInfo, WFSession wfSess) {
		IValidator retValidator = null;
		if ("EDI".equals(translatorInfo.getTemplateHeader().get("FILETYPE")) || "EDI X12".equals(translatorInfo.getTemplateHeader().get("SUB_TYPE"))) {
			retValidator = new EDIDataValidator(wfItemId, null, translatorInfo, wfSess);
		}  else if ("JSON".equals(translatorInfo.getTemplateHeader().get("FILETYPE"))) {
			retValidator = new JSONDataValidator( wfItemId, translatorInfo, wfSess );
		} else {
			// Any other file type uses the Basic Data Validator
			retValidator = new BasicDataValidator( wfItemId, translatorInfo.getTemplateHeader(), wfSess );
		}
		return retValidator;
	}
}
