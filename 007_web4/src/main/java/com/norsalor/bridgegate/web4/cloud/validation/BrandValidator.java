/*
 * Checks a brand settings form for required values and reports every blank one at once, not just
 * the first. Each check uses StringUtils.isBlank, so null, empty and whitespace-only values all
 * fail. A failing check adds an object-level error to the shared Errors, with no error code and a
 * message localized for the current request locale. The checks run only through brandValidate,
 * since validate is empty.
 */
package com.norsalor.bridgegate.web4.cloud.validation;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;
import com.norsalor.bridgegate.web4.cloud.SaveBrand;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.Errors;

public class BrandValidator extends AbstractMultiActionValidator {

	/**
	 * Runs all eight checks independently. Eight blank fields therefore add eight separate errors
	 * to the same Errors instance.
	 */
	public void brandValidate(SaveBrand form, Errors errors) {
		// Default message
		if (StringUtils.isBlank(form.getDefaultMessage())) {
			// A null error code makes the localized text act as the default message, so this text
			// is what gets shown.
			errors.reject(
					null,
					LocalizedText.getLocalizedString(
							"ERR_CLOUD_BRAND_DEFAULT_MESSAGE",
							LocaleContextHolder.getLocale()));
		}

		// Header left background color
		if (StringUtils.isBlank(form.getHeaderLeftBGColor())) {
			errors.reject(
					null,
					LocalizedText.getLocalizedString(
							"ERR_CLOUD_BRAND_HEADER_LEFT_BGCOLOR",
							LocaleContextHolder.getLocale()));
		}

		// Header left font color
		if (StringUtils.isBlank(form.getHeaderLeftFontColor())) {
			errors.reject(
					null,
					LocalizedText.getLocalizedString(
							"ERR_CLOUD_BRAND_HEADER_LEFT_FONTCOLOR",
							LocaleContextHolder.getLocale()));
		}

		// Header top background color
		if (StringUtils.isBlank(form.getHeaderTopBGColor())) {
			errors.reject(
					null,
					LocalizedText.getLocalizedString(
							"ERR_CLOUD_BRAND_HEADER_TOP_BGCOLOR",
							LocaleContextHolder.getLocale()));
		}

		// Header top font color
		if (StringUtils.isBlank(form.getHeaderTopFontColor())) {
			errors.reject(
					null,
					LocalizedText.getLocalizedString(
							"ERR_CLOUD_BRAND_HEADER_TOP_FONTCOLOR",
							LocaleContextHolder.getLocale()));
		}

		// Image URL
		if (StringUtils.isBlank(form.getImageURL())) {
			errors.reject(
					null,
					LocalizedText.getLocalizedString(
							"ERR_CLOUD_BRAND_IMAGE_URL",
							LocaleContextHolder.getLocale()));
		}
		
		// Share email address
		if (StringUtils.isBlank(form.getShareFromEmail())) {
			errors.reject(
					null,
					LocalizedText.getLocalizedString(
							"ERR_CLOUD_BRAND_SHARE_EMAIL",
							LocaleContextHolder.getLocale()));
		}
		
		// URL
		if (StringUtils.isBlank(form.getURL())) {
			errors.reject(
					null,
					LocalizedText.getLocalizedString(
							"ERR_CLOUD_BRAND_URL",
							LocaleContextHolder.getLocale()));
		}
	}

	/**
	 * Adds no errors, so a SaveBrand that goes through this method always passes.
	 */
	public void validate(SaveBrand form, Errors errors) {
	}

	@Override
	public boolean supports(Class clazz) {
		// Returns true for every class, so this validator is never refused for a command type.
		return true;
	}
}
