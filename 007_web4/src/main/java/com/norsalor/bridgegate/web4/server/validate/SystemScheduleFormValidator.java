/*
 * Validates schedule and calendar forms from the system schedule pages, reporting problems as
 * global localized errors and normalizing the form in place as it goes. newSysSchedValidate checks
 * the required names and parses the time strings into Calendar fields. It also clamps interval
 * quantities and priority, clears fields that do not apply to the chosen recurrence unit, and
 * test-parses advanced cron text with Quartz. editSysSchedValidate first clears blank start and
 * end dates, then runs the same checks. Calendar forms go through newCalValidate, which checks
 * each exclusion row with checkDateLocal; most other static helpers forward to ScheduleValidator.
 */
package com.norsalor.bridgegate.web4.server.validate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.scheduler.ScheduleValidator;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.Errors;

public class SystemScheduleFormValidator extends AbstractMultiActionValidator {

	public void validate(Schedule form, Errors errors ) {
	}


	/**
	 * Errors accumulate rather than stopping at the first one, so a single submission can report
	 * several, and the form is still modified when errors are found.
	 */
	public void newSysSchedValidate(Schedule form, Errors errors) {
	
		if(StringUtils.isBlank(form.getName())){
			errors.reject(null, LocalizedText.getLocalizedString("ERR_SCHEDULE_NAME", LocaleContextHolder.getLocale()));
		}
		if(StringUtils.isBlank(form.getWfGroup())){
			errors.reject(null, LocalizedText.getLocalizedString("ERR_SCHEDULE_WF_GROUP", LocaleContextHolder.getLocale()));
		}
		
		if(StringUtils.isBlank(form.getAccountName())){
			errors.reject(null, LocalizedText.getLocalizedString("ERR_SCHEDULE_ACCOUNT_NAME", LocaleContextHolder.getLocale()));
		}
		
		// A non-empty string that ScheduleValidator cannot parse leaves the field null, which is
		// what raises the 24-hour format error; an empty string just clears the field.
		if( !StringUtils.isEmpty( form.getTimeString() ) ) {
			form.setTime( convertTimeToCalendar( form.getTimeString() ) );
			
			if ( form.getTime() == null ){
				errors.reject( null, LocalizedText.getLocalizedString( "BOX_INVALID_TM_USE_24_TM_FORMAT", LocaleContextHolder.getLocale() ) );
			}
		}
		else {
			form.setTime( null );
		}
		
		if( !StringUtils.isEmpty( form.getEndTimeString() ) ) {
			form.setEndTime( convertTimeToCalendar( form.getEndTimeString() ) );
			
			if ( form.getEndTime() == null ){
				errors.reject( null, LocalizedText.getLocalizedString( "BOX_INVALID_TM_USE_24_TM_FORMAT", LocaleContextHolder.getLocale() ) );
			}
		}
		else {
			form.setEndTime( null );
		}
		
		if( !StringUtils.isEmpty( form.getRunTimeString() ) ) {
			form.setRunTime( convertTimeToCalendar( form.getRunTimeString() ) );
			
			if ( form.getRunTime() == null ){
				errors.reject( null, LocalizedText.getLocalizedString( "BOX_INVALID_TM_USE_24_TM_FORMAT", LocaleContextHolder.getLocale() ) );
			}
		}
		else {
			form.setRunTime( null );
		}
		
		
		
		// **************************************************************
		// check for recurrence information 
		// **************************************************************
		if ( StringUtils.isBlank( form.getIntervalUnit() ) ) {
			errors.reject( null, LocalizedText.getLocalizedString( "ERR_RECUR_FLD_EMPTY", LocaleContextHolder.getLocale() ) );
		}
		
		// For SECOND, MINUTE, HOUR, DAY and WEEK, a quantity below 1 is raised to 1, so 0 or -3
		// becomes 1; MONTH and ADVANCED quantities are left as entered.
		if ( StringUtils.equalsIgnoreCase( form.getIntervalUnit(), "SECOND" ) ) {
			if ( form.getIntervalQty() < 1 ){
				form.setIntervalQty( 1 );
			}
		}
		
		if ( StringUtils.equalsIgnoreCase( form.getIntervalUnit(), "MINUTE" ) ) {
			if ( form.getIntervalQty() < 1 ){
				form.setIntervalQty( 1 );
			}
		}
		
		if ( StringUtils.equalsIgnoreCase( form.getIntervalUnit(), "HOUR" ) ) {
			if ( form.getIntervalQty() < 1 ){
				form.setIntervalQty( 1 );
			}
		}

		if ( StringUtils.equalsIgnoreCase( form.getIntervalUnit(), "DAY" ) ) {
			if ( form.getIntervalQty() < 1 ){
				form.setIntervalQty( 1 );
			}
		}

		if ( StringUtils.equalsIgnoreCase( form.getIntervalUnit(), "WEEK" ) ) {
			if ( form.getIntervalQty() < 1 ){
				form.setIntervalQty( 1 );
			}
			
			// Weekly recurrence needs at least one of eight includeDays flags set; the array must
			// hold at least eight entries or the loop throws.
			boolean noneChecked = true;
			for ( int i = 0; i < 8; i++ ) {
				if ( form.getIncludeDays()[i] ){
					noneChecked = false;
				}
			}
			
			if ( noneChecked ){
				errors.reject( null, MessageFormat.format( LocalizedText.getLocalizedString( "WRN_ENTER_VALID_WEEK_DAY", LocaleContextHolder.getLocale() ), new Object[] { form.getName() } ) );
			}
		}
		
		// YEAR forces the quantity to exactly 1 whatever was entered; every unit other than WEEK
		// and YEAR clears all eight day flags so earlier day choices do not carry over.
		if ( StringUtils.equalsIgnoreCase( form.getIntervalUnit(), "YEAR" ) ) {
			form.setIntervalQty( 1 );
		} else {
			if ( !StringUtils.equalsIgnoreCase( form.getIntervalUnit(), "WEEK" ) ) {
				for( int i = 0; i < 8; i++ ) {
					form.setIncludeDays( i, false );
				}
			}
		}
		
		// month1 keeps the day-of-month choice, zeroes week-of-month and sets type 0; month2 keeps
		// week-of-month, zeroes day-of-month and sets type 1; any other radio value is an error.
		// YEAR below follows the same pattern with year1 and year2.
		if ( StringUtils.equalsIgnoreCase( form.getIntervalUnit(), "MONTH" ) ) {
			if ( StringUtils.equalsIgnoreCase( form.getMonthRadio(), "month1" ) ) {
				form.setWeekOfMonth( 0 );
				form.setIntervalUnitType( 0 );
			} else if ( StringUtils.equalsIgnoreCase( form.getMonthRadio(), "month2" ) ) {
				form.setDayOfMonth( 0 );
				form.setIntervalUnitType( 1 );
			} else {
				errors.reject( null, LocalizedText.getLocalizedString( "ERR_CHOOSE_RECUR_OPT", LocaleContextHolder.getLocale() ) );
			}
		}
		
		if ( StringUtils.equalsIgnoreCase( form.getIntervalUnit(), "YEAR" ) ) {
			if ( StringUtils.equalsIgnoreCase( form.getYearRadio(), "year1" ) ) {
				form.setWeekOfMonth( 0 );
				form.setIntervalUnitType( 0 );
			} else if ( StringUtils.equalsIgnoreCase( form.getYearRadio(), "year2" ) ) {
				form.setDayOfMonth( 0 );
				form.setIntervalUnitType( 1 );
			} else {
				errors.reject( null, LocalizedText.getLocalizedString( "ERR_CHOOSE_RECUR_OPT", LocaleContextHolder.getLocale() ) );
			}
		}
		
		// The four symbols take indexes 0 to 3 and the strings "0" to "50" take indexes 4 to 54,
		// which fills all 55 slots.
		String[] validString = new String[55];
		validString[0] = "*";
		validString[1] = "-";
		validString[2] = "/";
		validString[3] = ",";
		
		for( int i = 0; i <= 50; i++ ) {
			validString[i+4] = String.valueOf( i );
		}
		
		boolean advErr = false;
		if ( StringUtils.equalsIgnoreCase( form.getIntervalUnit(), "ADVANCED" ) ) {
			// Only the Quartz constructor's parse serves as the check; the object is discarded,
			// and any exception it throws becomes one advanced-parameter error.
			String cronStr = form.getCronExprBuilder().toString();
			try {
				// this should get flagged if it's really not valid
				new CronExpression( cronStr );
			} catch ( Exception e ) {
				errors.reject( null, LocalizedText.getLocalizedString( "ERR_INVALID_ADV_PARAM_OPT", LocaleContextHolder.getLocale() ) );
				advErr = true;
			}
		}
		
		// A null or empty priority becomes 0; a number is clamped to 0 to 99 and written back as
		// text, so "150" becomes 99 and "-4" becomes 0; non-numeric text such as "high" adds an
		// error and leaves the priority as it was.
		if ( form.getPriorityString() == null || form.getPriorityString().length() <= 0 ) {
			form.setPriority( 0 );
			form.setPriorityString( "0" );
		} else {
			int p = 0;
			try {
				p = Integer.parseInt( form.getPriorityString() );
				if ( p > 99 ) {
					p = 99;
				} else if ( p < 0 ) {
					p = 0;
				}
				
				form.setPriority( p );
				form.setPriorityString( String.valueOf( p ) );
			} catch ( Exception e ) {
				errors.reject( null, LocalizedText.getLocalizedString( "BOX_PRIORITY_INVALID_NUMBER_FORMAT", LocaleContextHolder.getLocale() ) );
			}
		}
		if ( errors.hasErrors() ) {
			return;
		}
	}
		
		/**
		 * Start and end dates are cleared only when their strings are null or empty, then every
		 * new-schedule rule applies; the dates themselves are not parsed here.
		 */
		public void editSysSchedValidate( Schedule form, Errors errors ) {

			if ( form.getStartDateString() == null || form.getStartDateString().length() == 0 ){
				form.setStartDate( null );
			}
			
			if ( form.getEndDateString() == null || form.getEndDateString().length() == 0 ){
				form.setEndDate( null );
			}
			
			newSysSchedValidate(form, errors);
			
			if ( errors.hasErrors() ) {
				return;
			}
		}
		
		/**
		 * Edited calendars go through exactly the same rules as new ones.
		 */
		public void editCalValidate( ScheduleCalendar form, Errors errors ) {
			newCalValidate( form, errors );
			if ( errors.hasErrors() ) {
				return;
			}
		}
		
		/**
		 * Each calParams row holds its first date at index 0 and, when index 1 is "Y", a second
		 * date at index 4. A blank first date adds the required-date error, a bad first or second
		 * date adds the format error, and a null or empty list is an error in itself.
		 */
		public void newCalValidate( ScheduleCalendar form, Errors errors) {
			if(StringUtils.isBlank(form.getCalendarName())){
				errors.reject(null, LocalizedText.getLocalizedString("ERR_CALENDAR_NAME", LocaleContextHolder.getLocale()));
			}
			
			boolean exclDateReqErr = false;
			boolean dateFmtErr = false;
			
			List<String[]> calParams = form.getCalParams();
			if ( calParams != null && calParams.size() > 0 ) {
				for ( String[] calParam : calParams) {
					if ( calParam[0] == null || calParam[0].length() <= 0 ) {
						if ( !exclDateReqErr ) {
							errors.reject( null, LocalizedText.getLocalizedString( "ERR_CALENDAR_EXCLUDE_DATES_REQ", LocaleContextHolder.getLocale() ) );
						}
					} else if ( !dateFmtErr ){
						if ( !checkDateLocal( calParam[0] ) && !dateFmtErr ) {
							errors.reject( null, LocalizedText.getLocalizedString( "BOX_INVALID_DT_USE_DT_MMDDYYYY_FORMAT", LocaleContextHolder.getLocale() ) );
						} else if ( !dateFmtErr ) {
							if ( calParam[1] != null && calParam[1].length() > 0 && calParam[1].equals( "Y" ) && !checkDateLocal( calParam[4] ) && !dateFmtErr ) {
								errors.reject( null, LocalizedText.getLocalizedString( "BOX_INVALID_DT_USE_DT_MMDDYYYY_FORMAT", LocaleContextHolder.getLocale() ) );
							}
						}
					}
				}
			} else {
				errors.reject( null, LocalizedText.getLocalizedString( "ERR_CALENDAR_EXCLUDE_DATE_REQ_NONE_FND", LocaleContextHolder.getLocale() ) );
			}
			
			if ( errors.hasErrors() ) {
				return;
			}
		}
		

        /**
         * Accepts every class, so the framework may apply this validator to any command object.
         */
        @Override
        public boolean supports(Class clazz) {
            return true;
        }
        
    /**
     * Parses the text in the current request locale, reformats it through DateUtil's MMddyyyy
     * formatter, and passes that to ScheduleValidator, so callers can supply locale-formatted
     * dates.
     */
    public static Calendar createCalendarFromDate( String date ) {
    	Date tempDate = DateUtil.convertDate( date, LocaleContextHolder.getLocale() );
    	String tempDateStr = DateUtil.formatDateMMddyyyy( tempDate );
    	
    	return ScheduleValidator.createCalendarFromDate( tempDateStr );
    }
    
    public static Calendar convertTimeToCalendar(String time) {
        return ScheduleValidator.convertTimeToCalendar( time );
    }
    
    public static Calendar convertDateToCalendar( String date ) {
    	
        return ScheduleValidator.convertDateToCalendar( date );
    }
    
    public static boolean checkDate( String date ) {
    	return ScheduleValidator.checkDate( date );
    }
    
    /**
     * Expects year/month/day separated by slashes, year first. The month must be 1 to 12, the day
     * no more than that month's maximum, and the year 1998 or later. Null or empty text still ends
     * up false, because the parse below throws and resets the result.
     */
    public static boolean checkDateLocal( String date ) {
    	boolean retVal = false;
    	
    	if ( date == null ) {
    		date = "";
    	}
    	
    	if ( date.length() == 0 ) {
    		retVal = true;
    	}
    	
    	// Indexed by month minus 1; February allows 29 days, so a leap day passes in any year.
    	int[] days = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    	
    	try {
    		int year  = Integer.parseInt( date.substring( 0, date.indexOf( "/" ) ) );
    		int month = Integer.parseInt( date.substring( date.indexOf( "/" ) + 1, date.lastIndexOf( "/" ) ) );
    		int day   = Integer.parseInt( date.substring( date.lastIndexOf( "/" ) + 1 ) );
    		
    		if ( month > 0 && month < 13 ) {
    			if ( day <= days[month - 1] ) {
    				if ( year >= 1998 ) {
    					retVal = true;
    				}
    			}
    		}
    	} catch ( Exception e ) {
    		retVal = false;
    	}
    	
    	return retVal;
    }
    
    /**
     * Returns true only when strToTst exactly equals some entry of valid, and false for null or
     * empty input. valid must not be null, but its entries may be, since equals is called on
     * strToTst.
     */
    public static boolean checkAdvRecur( String strToTst, String[] valid ) {
    	boolean result = false;
    	if ( strToTst != null && strToTst.length() > 0 ) {
    		for( int i = 0; i < valid.length; i++ ) {
    			if ( strToTst.equals( valid[i] ) ) {
    				result = true;
    			}
    		}
    	}
    	return result;
    }
}
