/*
 * Checks a transaction search form and turns its text fields into typed search values: start and
 * end dates, a total elapsed time in milliseconds, a size in bytes, and less-than or greater-than
 * flags. listTxnsValidate records each problem as a global error with a message localized for the
 * current request's locale, and it keeps going after a failure so that every problem is reported.
 * The static helpers parse "yyyy/mm/dd" dates and "HH:mm" times, build a Calendar-based Date from
 * them, and scale a size by its unit.
 */
package com.norsalor.bridgegate.web4.workflow.txn.validate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;
import com.norsalor.bridgegate.web4.workflow.txn.TxnSearchParams;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.Errors;

public class TxnFormValidator extends AbstractMultiActionValidator {

	/**
	 * Does nothing; the search form checks are in listTxnsValidate.
	 */
	public void validate(TxnSearchParams form, Errors errors) {

	}

	/**
	 * Method called to validate transaction search result inputs
	 * @param form
	 * @param errors
	 */
	public void listTxnsValidate(TxnSearchParams form, Errors errors) {

		// Checking user inputs
		if (StringUtils.isBlank(form.getWfGroup())) {

			// A null error code with the localized text as the default message adds a global error
			// rather than one tied to a field.
			errors.reject(null, LocalizedText.getLocalizedString("ERR_TXN_SRCH_WFGROUP_REQ", LocaleContextHolder.getLocale()));
		}

		if (!StringUtils.isBlank(form.getEndDateStr())) {

			if (!checkDate(form.getEndDateStr())) {

				errors.reject(null, LocalizedText.getLocalizedString("ERR_TXN_SRCH_ENDDATE_INV", LocaleContextHolder.getLocale()));
			}

			if (!StringUtils.isBlank(form.getEndTimeStr())) {

				if (!checkTime(form.getEndTimeStr())) {
					
					errors.reject(null, LocalizedText.getLocalizedString("ERR_TXN_SRCH_ENDTIME_INV", LocaleContextHolder.getLocale()));
				}
			}
		}

		if (!StringUtils.isBlank(form.getStartDateStr())) {

			if (!checkDate(form.getStartDateStr())) {

				errors.reject(null, LocalizedText.getLocalizedString("ERR_TXN_SRCH_STARTDATE_INV", LocaleContextHolder.getLocale()));
			}

			if (!StringUtils.isBlank(form.getStartTimeStr())) {

				if (!checkTime(form.getStartTimeStr())) {
					
					errors.reject(null, LocalizedText.getLocalizedString("ERR_TXN_SRCH_STARTTIME_INV", LocaleContextHolder.getLocale()));
				}
			}
		}

		// The dates are still built after a failed check, because createDateFmStr returns null for
		// text it cannot parse, which leaves the form's date null.
		String endDateTemp = form.getEndDateStr();
		String endTimeTemp = form.getEndTimeStr();

		// The length tests decide whether a value is treated as present: a date of five or more
		// characters counts, and a time shorter than three characters is replaced by the default.
		if (endDateTemp != null && endDateTemp.length() > 4) {

			if (endTimeTemp == null || endTimeTemp.length() < 3) {

				endTimeTemp = "23:59";
			}

			// Seconds are appended so that the end bound covers its whole minute: "14:30" becomes
			// "14:30:59", and a missing time becomes "23:59:59".
			Date endDate = createDateFmStr(endDateTemp, endTimeTemp + ":59");

			form.setEndDate(endDate);
		}

		String startDateTemp = form.getStartDateStr();
		String startTimeTemp = form.getStartTimeStr();

		if (startDateTemp != null && startDateTemp.length() > 4) {

			if (startTimeTemp == null || startTimeTemp.length() < 3) {
				
				startTimeTemp = "00:00";
			}

			// A start time gets ":00", so a missing time starts the range at midnight.
			Date startDate = createDateFmStr(startDateTemp, startTimeTemp + ":00");

			form.setStartDate(startDate);
		}

		// An end date needs a start date, while a start date on its own is accepted.
		if (form.getStartDate() == null && form.getEndDate() != null) {

			errors.reject(null, LocalizedText.getLocalizedString("ERR_TXN_SRCH_BOTHDATES_REQ", LocaleContextHolder.getLocale()));
		}

		// Checking & Tracking elapsed time
		String ElapseTmHr = form.getElapseTmHr();
		String ElapseTmMin = form.getElapseTmMin();
		String ElapseTmSec = form.getElapseTmSec();
		int et_Hr = 0;
		int et_Min = 0;
		int et_Sec = 0;
		int et_Total = 0;

		if (!StringUtils.isBlank(ElapseTmHr) && !StringUtils.isNumeric(ElapseTmHr)) {

			errors.reject(null, LocalizedText.getLocalizedString("ERR_TXN_SRCH_ELAPSETM_INV", LocaleContextHolder.getLocale()));

		} else if (!StringUtils.isBlank(ElapseTmHr) && StringUtils.isNumeric(ElapseTmHr)) {

			et_Hr = Integer.parseInt(ElapseTmHr);

			if (et_Hr > 0) {
				// Each part is converted to milliseconds before summing; for example, 2 h, 5 min
				// and 10 s give 7,200,000 + 300,000 + 10,000 = 7,510,000.
				et_Hr = et_Hr * 1000 * 60 * 60;
			}
		}

		if (!StringUtils.isBlank(ElapseTmMin) && !StringUtils.isNumeric(ElapseTmMin)) {

			errors.reject(null, LocalizedText.getLocalizedString("ERR_TXN_SRCH_ELAPSETM_INV", LocaleContextHolder.getLocale()));

		} else if (!StringUtils.isBlank(ElapseTmMin) && StringUtils.isNumeric(ElapseTmMin)) {

			et_Min = Integer.parseInt(ElapseTmMin);

			if (et_Min > 0) {
				et_Min = et_Min * 1000 * 60;
			}
		}

		if (!StringUtils.isBlank(ElapseTmSec) && !StringUtils.isNumeric(ElapseTmSec)) {

			errors.reject(null, LocalizedText.getLocalizedString("ERR_TXN_SRCH_ELAPSETM_INV", LocaleContextHolder.getLocale()));

		} else if (!StringUtils.isBlank(ElapseTmSec) && StringUtils.isNumeric(ElapseTmSec)) {

			et_Sec = Integer.parseInt(ElapseTmSec);

			if (et_Sec > 0) {
				et_Sec = et_Sec * 1000;
			}
		}

		et_Total = et_Hr + et_Min + et_Sec;

		if (form.getElapseTmLt() != null && form.getElapseTmLt().length() > 0) {

			// Any value other than "LT" or "GT" leaves the flag as it was.
			if ("LT".equals(form.getElapseTmLt())) {
				form.setUseLtElapseTm(true);
			} else if ("GT".equals(form.getElapseTmLt())) {
				form.setUseLtElapseTm(false);
			}
		}

		if (et_Total > 0) {
			form.setElapseTm(et_Total);
		} else {
			form.setElapseTm(0);
		}

		// Checking & Tracking File Size
		if (form.getInRecLt() != null && form.getInRecLt().length() > 0) {

			if ("LT".equals(form.getInRecLt())) {
				form.setUseLtRecSz(true);
			} else if ("GT".equals(form.getInRecLt())) {
				form.setUseLtRecSz(false);
			}
		}

		String recSzTemp = form.getRecSzStr();
		int recSzInt = 0;
		// The size is reset to zero first, so a blank, non-numeric or zero entry means no size
		// filter.
		form.setRecSz(recSzInt);
		
		if (!StringUtils.isBlank(recSzTemp) && StringUtils.isNumeric(recSzTemp)) {
			
			recSzInt = Integer.parseInt(recSzTemp);

			if (recSzInt > 0) {

				form.setRecSz(getRecSzForType(form.getRecSzType(), recSzTemp));
			}
		}

		if (errors.hasErrors()) {
			return;
		}
	}

	/**
	 * Determine if a validator supports the validation of an object.
	 * 
	 * @param clazz
	 *            a Class object to indicate which object the validator was
	 *            asked to validate
	 * @return boolean Indicate whether or not the validator was looking for the
	 *         object provided or not.
	 */
	@Override
	public boolean supports(Class clazz) {
		// Accepts every class, so Spring will call this validator for any form bound with it.
		return true;
	}

	/**
	 * Method to create Date based off input dates
	 * @param dateTemp
	 * @param timeTemp
	 * @return Date
	 */
	public static Date createDateFmStr(String dateTemp, String timeTemp) {

		Date retDate = null;
		try {
			// Expects "year/month/day" and "hour:minute:second". Any parse failure, such as a
			// missing separator or a non-numeric part, is caught and gives null.
			if (dateTemp != null && dateTemp.trim().length() != 0) {
				// Create Date
				Integer year = new Integer(dateTemp.substring(0, dateTemp.indexOf("/")));
				String monthStr = dateTemp.substring(dateTemp.indexOf("/") + 1, dateTemp.lastIndexOf("/"));
				Integer day = new Integer(dateTemp.substring(dateTemp.lastIndexOf("/") + 1).trim());
				Integer month = new Integer(monthStr);
				// Calendar months count from zero, so a typed 4 is stored as 3.
				month = month.intValue() - 1;

				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.MONTH, month.intValue());
				cal.set(Calendar.DATE, day.intValue());
				cal.set(Calendar.YEAR, year.intValue());

				// Create time
				Integer hour = new Integer(timeTemp.substring(0, timeTemp.indexOf(":")).trim());
				Integer min = new Integer(timeTemp.substring(timeTemp.indexOf(":") + 1, timeTemp.lastIndexOf(":")).trim());
				Integer sec = new Integer(timeTemp.substring(timeTemp.lastIndexOf(":") + 1).trim());

				cal.set(Calendar.HOUR_OF_DAY, hour.intValue());
				cal.set(Calendar.MINUTE, min.intValue());
				cal.set(Calendar.SECOND, sec.intValue());

				retDate = cal.getTime();
			} else {
				retDate = null;
			}
		} catch (Exception err) {
			retDate = null;
		}

		return retDate;
	}

	/**
	 * Verify that the yyyy/mm/dd fmt is valid.
	 * 
	 * @param text The text to check
	 * @return True or False
	 */
	public static boolean checkDate(String text) {

		boolean isValid = false;

		if (text == null || text.length() == 0) {
			isValid = true;
		}

		// February allows 29 in every year, so leap years are not checked.
		int[] lastDateInMonth = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

		try {
			// Only use the date - no time
			text = text.split("\\s+")[0];

			Integer year = new Integer(text.substring(0, text.indexOf("/")));

			Integer month = new Integer(text.substring(text.indexOf("/") + 1, text.lastIndexOf("/")));

			Integer day = new Integer(text.substring(text.lastIndexOf("/") + 1));

			// Verify Month and day
			if (month.intValue() > 0 && month.intValue() < 13 && day.intValue() <= lastDateInMonth[month.intValue() - 1] && year.intValue() >= 1998) {
				
				isValid = true;
			}
		} catch (Exception err) {
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Check to verify the time.
	 * @param text
	 * @return True or false
	 */
	public static boolean checkTime(String text) {

		boolean isValid = false;

		if (text == null || text.length() == 0) {
			isValid = true;
		}

		try {
			// Exactly one colon is expected; "14:30:00" fails because "30:00" is not a number.
			Integer hour = new Integer(text.substring(0, text.indexOf(":")));
			Integer min = new Integer(text.substring(text.indexOf(":") + 1));

			// Hours 0–23 and minutes 0–59 are valid.
			if (hour.intValue() >= 0 && hour.intValue() < 24 && min.intValue() >= 0 && min.intValue() < 60) {
				isValid = true;
			}
		} catch (Exception err) {
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Return the File Size in bytes
	 * @param recSzType
	 * @param recSzTemp
	 * @return int
	 */
	public static int getRecSzForType(String recSzType, String recSzTemp) {

		// The input text is kept as the result when the unit is not recognized or the number
		// cannot be parsed; either way it is parsed again on return.
		String strRecSz = recSzTemp;

		try {
			int recSzInt = Integer.parseInt(recSzTemp);

			// Units match case-insensitively. An unrecognized or null unit leaves the number
			// unchanged as bytes. For example, 5 MB gives 5,242,880; a size past the int range gives
			// Integer.MAX_VALUE, the largest that the search takes.
			if ("GB".equalsIgnoreCase(recSzType)) {

				recSzInt = (int) Math.min(recSzInt * 1024L * 1024 * 1024, Integer.MAX_VALUE);
				strRecSz = String.valueOf(recSzInt);
			} else if ("MB".equalsIgnoreCase(recSzType)) {

				recSzInt = (int) Math.min(recSzInt * 1024L * 1024, Integer.MAX_VALUE);
				strRecSz = String.valueOf(recSzInt);
			} else if ("KB".equalsIgnoreCase(recSzType)) {

				recSzInt = (int) Math.min(recSzInt * 1024L, Integer.MAX_VALUE);
				strRecSz = String.valueOf(recSzInt);
			} else if ("BYTE".equalsIgnoreCase(recSzType)) {

				// BYTE only turns the parsed number back into text, so its value is unchanged.
				strRecSz = String.valueOf(recSzInt);
			}
		} catch (Exception err) {
			strRecSz = recSzTemp;
		}

		return Integer.parseInt(strRecSz);
	}
}
