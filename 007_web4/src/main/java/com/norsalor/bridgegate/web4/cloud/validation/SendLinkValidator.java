/*
 * Validates a send-link form, adding one localized, object-level error for each problem found. The
 * email and message are always required. A password is required only when the form asks for the
 * link to be password protected. All checks run, so several errors can be reported together.
 */
package com.norsalor.bridgegate.web4.cloud.validation;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;
import com.norsalor.bridgegate.web4.cloud.SendLink;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.Errors;

public class SendLinkValidator extends AbstractMultiActionValidator {

	public void sendLinkValidate(SendLink form, Errors errors) {
		// Email address
		if (StringUtils.isBlank(form.getEmail())) {
			errors.reject(
					null,
					LocalizedText.getLocalizedString(
							"ERR_CLOUD_SEND_LINK_NO_EMAIL",
							LocaleContextHolder.getLocale()));
		}

		// Password when the link is password protected
		if (form.isAddpassword() && StringUtils.isBlank(form.getPassword())) {
			errors.reject(
					null,
					LocalizedText.getLocalizedString(
							"ERR_CLOUD_SEND_LINK_PASSWORD_PROTECTED_NO_PASSWORD",
							LocaleContextHolder.getLocale()));
		}
				
		// Message
		if (StringUtils.isBlank(form.getMessage())) {
			errors.reject(
					null,
					LocalizedText.getLocalizedString(
							"ERR_CLOUD_SEND_LINK_NO_MESSAGE",
							LocaleContextHolder.getLocale()));
		}
	}

	/**
	 * Adds no errors, so the checks run only through sendLinkValidate.
	 */
	public void validate(SendLink form, Errors errors) {
	}

	@Override
	public boolean supports(Class clazz) {
		// Accepts every class.
		return true;
	}
}
