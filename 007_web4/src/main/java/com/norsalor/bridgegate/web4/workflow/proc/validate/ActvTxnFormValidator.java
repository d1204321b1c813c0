/*
 * Normalises the active transaction list form's refresh rate into a minutes:seconds string and
 * never adds errors. Input that cannot be parsed falls back to "02:00".
 */
package com.norsalor.bridgegate.web4.workflow.proc.validate;

import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;
import com.norsalor.bridgegate.web4.workflow.proc.ActvTxnParams;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;

public class ActvTxnFormValidator extends AbstractMultiActionValidator {

	public void validate(ActvTxnParams form, Errors errors) {
	}

	/**
	 * A blank refresh rate is left as it is. Any other value is parsed and written back to the
	 * form in place.
	 */
	public void listActvTxnValidate(ActvTxnParams form, Errors errors) {

		if(!StringUtils.isBlank(form.getRefreshrate())) {

			String refreshrate = form.getRefreshrate();
			if (refreshrate == null || refreshrate.length() == 0) {
				refreshrate = "02:00";
			} else {
				try {
					// The value is split at the first colon. Input without a colon makes
					// substring(0, -1) throw, so the catch sets "02:00". The result is not
					// zero-padded: "1:05" gives 1 and 5 and becomes "1:5".
					int iMinutes = Integer.parseInt(refreshrate.substring(	0, refreshrate.indexOf(":")));
					int iSeconds = Integer.parseInt(refreshrate.substring(refreshrate.indexOf(":") + 1));
					// Minutes outside 1..99 become 0, and seconds outside 6..60 then become 5. For
					// example, "0:3" becomes "0:5".
					if (iMinutes <= 0 || iMinutes > 99) {
						iMinutes = 0;
						if (iSeconds <= 5 || iSeconds > 60) {
							iSeconds = 5;
						}
					}
					// When the minutes are kept, seconds outside 1..60 become 0. For example,
					// "2:75" becomes "2:0".
					if (iSeconds <= 0 || iSeconds > 60) {
						iSeconds = 0;
					}
					refreshrate = iMinutes + ":" + iSeconds;
				} catch (Exception e) {
					refreshrate = "02:00";
				}
			}
			form.setRefreshrate(refreshrate);
		}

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
