/*
 * Validator for the workflow management list action. It accepts any class and adds no errors, so
 * both validate methods leave Errors unchanged.
 */
package com.norsalor.bridgegate.web4.workflow.proc.validate;

import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;
import com.norsalor.bridgegate.web4.workflow.proc.MngWorkflowParams;

import org.springframework.validation.Errors;

public class MngWorkflowFormValidator extends AbstractMultiActionValidator {

	public void validate(MngWorkflowParams form, Errors errors) {
	}

	public void listWfsValidate(MngWorkflowParams form, Errors errors) {
		if (errors.hasErrors()) {
			return;
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean supports(Class clazz) {
		return true;
	}
}
