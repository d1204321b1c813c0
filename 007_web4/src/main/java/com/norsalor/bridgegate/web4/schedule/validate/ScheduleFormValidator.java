/*
 * Checks schedule and calendar forms submitted from the web layer, reporting each problem as a
 * global localized message on the Spring Errors object. Besides checking, the schedule methods
 * write parsed values back onto the form: selected workflows and calendar names, the available
 * lists minus the selections, parsed dates and times, clamped interval quantities, the month/year
 * interval unit type and a clamped priority. editSchedValidate clears dates whose text was erased
 * and then runs newSchedValidate, while editCalValidate simply runs newCalValidate. Date and time
 * parsing is handed to ScheduleValidator through static helpers, except checkDateLocal, which
 * parses year/month/day text itself.
 */
package com.norsalor.bridgegate.web4.schedule.validate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.scheduler.ScheduleValidator;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.Errors;

/**
 * Errors are only ever added with errors.reject and a null code, so messages are global rather
 * than bound to a field, and several can pile up in one pass because no check returns early.
 */
public class ScheduleFormValidator extends AbstractMultiActionValidator
{

    public void validate(Schedule form, Errors errors)
    {
    }

    /**
     *
     * Validates a schedule form and fills in the derived values (workflows, calendars, dates, times, the integer
     * interval unit type and the priority).
     *
     * @param form the schedule being validated
     * @param errors collects the validation messages
     */
    public void newSchedValidate(Schedule form,Errors errors)
    {
        if (StringUtils.isBlank(form.getName()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_SCHEDULE_NAME", LocaleContextHolder.getLocale()));
        }
        
        if (StringUtils.isBlank(form.getWfGroup()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_SCHEDULE_WF_GROUP", LocaleContextHolder.getLocale()));
        }

        if (StringUtils.isBlank(form.getAccountName()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_SCHEDULE_ACCOUNT_NAME", LocaleContextHolder.getLocale()));
        }
        if (!StringUtils.isBlank(form.getWfIds()))
        {
            // Workflow selections arrive as one string of '~'-separated items, and each item is
            // split on '/' with part 1 taken as the group name and part 2 as the workflow name;
            // for "x/GroupA/WfB" the key is built from the account name, "GroupA" and "WfB". An
            // item with fewer than three parts makes the index throw.
            String wfArr[] = form.getWfIds().split("~");
            form.clearWorkflows();
            // Copy the Workflow name from wfsAvailListTot, restore it in wfsAvailList
            ArrayList<Workflow> wfsAvail = form.getWfsAvailListTot();
            ArrayList<Workflow> newWfsAvail = new ArrayList<>();
            // The available list is rebuilt from a copy of the total list with each selected
            // workflow removed, so the page's unselected list is total minus chosen; the total
            // list itself is left untouched.
            newWfsAvail.addAll(wfsAvail);
            for (String wfItem : wfArr)
            {
                if (!StringUtils.isBlank(wfItem))
                {
                    form.addWorkflow(new WorkflowKey(form.getAccountName(), 
                            wfItem.split("/")[1], wfItem.split("/")[2]));
                    for (Workflow awf : wfsAvail)
                    {
                        if (StringUtils.equals(awf.getName(), wfItem.split("/")[2])
                            && StringUtils.equals(awf.getWfGroup().getName(), wfItem.split("/")[1]))
                        {
                            newWfsAvail.remove(awf);
                        }
                    }
                    
                    // The same list object is set after each item, so the final result is that
                    // list after all removals; if every item is blank this is never reached and
                    // the available list keeps its previous value.
                    form.setWfsAvailList(newWfsAvail);
                }
                
            }
            
        } 
        else
        {
            form.clearWorkflows();
            form.setWfsAvailList(form.getWfsAvailListTot());
            // Missing workflows are an error, but the form is still reset so the page shows every
            // workflow as available again.
            errors.reject(null, LocalizedText.getLocalizedString("ERR_SCHEDULE_WF_NAME", LocaleContextHolder.getLocale()));
        }
        
        if(!StringUtils.isBlank(form.getCalIds())){
            String arr[] = form.getCalIds().split("~");
            form.clearCalendarNames();
            List<ScheduleCalendar> calsAvail = form.getCalsAvailListTot();
            List<ScheduleCalendar> newList = new ArrayList<>();
            newList.addAll(calsAvail);
            for(String item: arr){
                if(!StringUtils.isBlank(item)){
                    // Calendar items use the same '~' and '/' layout as workflows, but only part
                    // 2, the calendar name, is used; names equal to it are removed from the copied
                    // available list.
                    form.addCalendarName(item.split("/")[2]);
                    for(ScheduleCalendar sc: calsAvail){
                        if(StringUtils.equals(sc.getCalendarName(),item.split("/")[2])){
                            newList.remove(sc);
                        }
                    }
                    form.setCalsAvailList(newList);
                }
            }
        }else{
            // Unlike workflows, having no calendars is not an error; the selection is cleared and
            // the full list restored.
            form.clearCalendarNames();
            form.setCalsAvailList(form.getCalsAvailListTot());
        }

        // First, make sure the supporting date fields are ok
        if (form.getStartDateString() != null
                && form.getStartDateString().length() > 0)
        {
            if (checkDateLocal(form.getStartDateString()))
            {
                // createCalendarFromDate only runs after checkDateLocal accepts the text, so a bad
                // start date adds an error and leaves the stored start date unchanged.
                form.setStartDate(
                        ScheduleFormValidator.createCalendarFromDate(form.getStartDateString()));
            } else
            {
                errors.reject(null, LocalizedText.getLocalizedString("BOX_INVALID_DT_USE_DT_MMDDYYYY_FORMAT", LocaleContextHolder.getLocale()));
            }

            // check if start and end date are the same, then time shouldn't be after Ending time
            if (form.getEndDateString() != null
                    && form.getEndDateString().length() > 0
                    && form.getStartDateString() != null
                    && form.getStartDateString().length() > 0)
            {

                // The ordering check runs even if the start date text was rejected above;
                // convertDateToCalendar returning null for either string skips it without a
                // further message.
                Calendar endDateCal = ScheduleFormValidator.convertDateToCalendar(
                        form.getEndDateString());

                Calendar startDateCal = ScheduleFormValidator.convertDateToCalendar(
                        form.getStartDateString());

                if (endDateCal != null
                        && startDateCal != null
                        && endDateCal.compareTo(startDateCal) < 0)
                {
                    // An end date before the start date is reported; with equal dates the times
                    // decide, so a start of 14:00 and an end of 09:00 on the same day also gets
                    // this message.
                    errors.reject(null, LocalizedText.getLocalizedString("WRN_ENTER_START_NOT_GREATER_THAN_END", LocaleContextHolder.getLocale()));
                    // the end dates are the same, check the time 
                } else if (endDateCal != null
                        && startDateCal != null
                        && endDateCal.compareTo(startDateCal) == 0)
                {
                    if ((form.getTimeString() != null
                            && form.getTimeString().length() > 0)
                            && (form.getEndTimeString() != null
                            && form.getEndTimeString().length() > 0))
                    {

                        // On equal dates the time strings are parsed with the time converter, so
                        // the time check runs only if that converter accepts them.
                        Calendar endTimeCal = ScheduleFormValidator.convertTimeToCalendar(
                                form.getEndTimeString());

                        Calendar startTimeCal = ScheduleFormValidator.convertTimeToCalendar(
                                form.getTimeString());

                        if (startTimeCal != null
                                && endTimeCal != null
                                && endTimeCal.compareTo(startTimeCal) < 0)
                        {
                            errors.reject(null, LocalizedText.getLocalizedString("WRN_ENTER_START_NOT_GREATER_THAN_END", LocaleContextHolder.getLocale()));
                        }
                    }
                }
            }
        }

        if (form.getEndDateString() != null
                && form.getEndDateString().length() > 0)
        {
            if (checkDateLocal(form.getEndDateString()))
            {
                form.setEndDate(
                        ScheduleFormValidator.createCalendarFromDate(
                        form.getEndDateString()));
            } else
            {
                errors.reject(null, LocalizedText.getLocalizedString("BOX_INVALID_DT_USE_DT_MMDDYYYY_FORMAT", LocaleContextHolder.getLocale()));
            }
        } // end if enddate

        if (!StringUtils.isEmpty(form.getTimeString()))
        {
            // A time that convertTimeToCalendar cannot read comes back null, which is stored on
            // the form and then reported as a 24-hour format error; the end time and run time
            // below follow the same rule.
            form.setTime(
                    ScheduleFormValidator.convertTimeToCalendar(
                    form.getTimeString()));

            if (form.getTime() == null)
            {
                errors.reject(null, LocalizedText.getLocalizedString("BOX_INVALID_TM_USE_24_TM_FORMAT", LocaleContextHolder.getLocale()));
            }
        } else
        {
            // no time entered, so clear it
            form.setTime(null);
        }

        if (!StringUtils.isEmpty(form.getEndTimeString()))
        {
            form.setEndTime(
                    ScheduleFormValidator.convertTimeToCalendar(form.getEndTimeString()));
            if (form.getEndTime() == null)
            {
                errors.reject(null, LocalizedText.getLocalizedString("BOX_INVALID_TM_USE_24_TM_FORMAT", LocaleContextHolder.getLocale()));
            }
        } else
        {
            // no time entered, so clear it
            form.setEndTime(null);
        }

        if (!StringUtils.isEmpty(form.getRunTimeString()))
        {
            form.setRunTime(
                    ScheduleFormValidator.convertTimeToCalendar(form.getRunTimeString()));
            if (form.getRunTime() == null)
            {
                errors.reject(null, LocalizedText.getLocalizedString("BOX_INVALID_TM_USE_24_TM_FORMAT", LocaleContextHolder.getLocale()));
            }
        } else
        {
            // no time entered, so clear it
            form.setRunTime(null);
        }
        // make sure that all the recurrence fields were filled in on form
        if (StringUtils.isBlank(form.getIntervalUnit()))
        {
            // A blank unit is reported, and then none of the unit branches below match, so the
            // quantity is left as entered.
            errors.reject(null, LocalizedText.getLocalizedString("ERR_RECUR_FLD_EMPTY", LocaleContextHolder.getLocale()));
        }

        if (StringUtils.equalsIgnoreCase(form.getIntervalUnit(), "SECOND"))
        {
            // For SECOND through WEEK a quantity of zero or less becomes 1, so an entry of -5
            // minutes is stored as every 1 minute.
            if (form.getIntervalQty() < 1)
            {
                form.setIntervalQty(1);
            }
        }

        if (StringUtils.equalsIgnoreCase(form.getIntervalUnit(), "MINUTE"))
        {
            if (form.getIntervalQty() < 1)
            {
                form.setIntervalQty(1);
            }

        }

        if (StringUtils.equalsIgnoreCase(form.getIntervalUnit(), "HOUR"))
        {
            if (form.getIntervalQty() < 1)
            {
                form.setIntervalQty(1);
            }
        }

        if (StringUtils.equalsIgnoreCase(form.getIntervalUnit(), "DAY"))
        {
            if (form.getIntervalQty() < 1)
            {
                form.setIntervalQty(1);
            }
        }

        if (StringUtils.equalsIgnoreCase(form.getIntervalUnit(), "WEEK"))
        {
            if (form.getIntervalQty() < 1)
            {
                form.setIntervalQty(1);
            }

            boolean noneChecked = true;

            // includeDays is read at indices 0 through 7, so the array must have at least eight
            // entries; one true entry anywhere is enough to pass.
            for (int i = 0; i < 8; i++)
            {
                if (form.getIncludeDays()[i])
                {
                    noneChecked = false;
                }
            }

            if (noneChecked)
            {
                // The localized text is used as a MessageFormat pattern with the schedule name as
                // argument {0}.
                errors.reject(null, MessageFormat.format(LocalizedText.getLocalizedString("WRN_ENTER_VALID_WEEK_DAY", LocaleContextHolder.getLocale()),
                    form.getName()));

            }

        }

        // YEAR forces the quantity to 1 whatever was entered; the day flags are cleared only for
        // units other than YEAR and WEEK, so YEAR keeps whatever days were checked.
        if (StringUtils.equalsIgnoreCase(form.getIntervalUnit(), "YEAR"))
        {
            // no value should be set for year
            form.setIntervalQty(1);
        } else if (!StringUtils.equalsIgnoreCase(form.getIntervalUnit(), "WEEK"))
        {
            // reset all includeDays fields
            for (int i = 0; i < 8; i++)
            {
                form.setIncludeDays(i, false);
            }
        }

        if (StringUtils.equalsIgnoreCase(form.getIntervalUnit(), "MONTH"))
        {
            // For MONTH (and YEAR below) the radio choice sets intervalUnitType to 0 for
            // "month1"/"year1" and 1 for "month2"/"year2", zeroing the field of the option not
            // chosen; any other value is an error.
            if (StringUtils.equalsIgnoreCase(form.getMonthRadio(), "month1"))
            {
                //Make week Drop down false
                form.setWeekOfMonth(0);
                form.setIntervalUnitType(0);
            } else if (StringUtils.equalsIgnoreCase(form.getMonthRadio(), "month2"))
            {
                //Make day Drop down false
                form.setDayOfMonth(0);
                form.setIntervalUnitType(1);
            } else
            {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_CHOOSE_RECUR_OPT", LocaleContextHolder.getLocale()));
            }
        }

        if (StringUtils.equalsIgnoreCase(form.getIntervalUnit(), "YEAR"))
        {
            if (StringUtils.equalsIgnoreCase(form.getYearRadio(), "year1"))
            {
                //Make week Drop down false
                form.setWeekOfMonth(0);
                form.setIntervalUnitType(0);

            } else if (StringUtils.equalsIgnoreCase(form.getYearRadio(), "year2"))
            {
                //Make day Drop down false
                form.setDayOfMonth(0);
                form.setIntervalUnitType(1);
            } else
            {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_CHOOSE_RECUR_OPT", LocaleContextHolder.getLocale()));
            }
        }

        // Validation for advanced options.
        String[] validString = new String[55];

        validString[0] = "*";
        validString[1] = "-";
        validString[2] = "/";
        validString[3] = ",";

        for (int i = 0; i <= 50; i++)
        {
            validString[i + 4] = String.valueOf(i);
        }

        boolean advErr = false;

        if (StringUtils.equalsIgnoreCase(form.getIntervalUnit(), "ADVANCED"))
        {
            // An ADVANCED schedule is checked by building the cron text and letting Quartz's
            // CronExpression parse it; any exception during parsing counts as invalid advanced
            // options.
            String cronStr = form.getCronExprBuilder().toString();
            try {
                new CronExpression(cronStr);
            } catch (Exception e)
            {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_INVALID_ADV_PARAM_OPT", LocaleContextHolder.getLocale()));
                advErr = true;
            }
        }

        if (form.getPriorityString() != null
                && form.getPriorityString().length() > 0)
        {
            int p = 0;
            try
            {
                // The priority is clamped to 0..99 and written back as both number and text, so
                // "150" becomes 99 and "-3" becomes 0; non-numeric text such as "abc" throws, adds
                // an error and leaves the stored priority unchanged.
                p = Integer.parseInt(form.getPriorityString());

                if (p > 99)
                {
                    p = 99;
                } else if (p < 0)
                {
                    p = 0;
                }

                form.setPriority(p);
                form.setPriorityString(String.valueOf(p));
            } catch (Exception e)
            {
                errors.reject(null, LocalizedText.getLocalizedString("BOX_PRIORITY_INVALID_NUMBER_FORMAT", LocaleContextHolder.getLocale()));
            }
        } else
        {
            // An empty or null priority string defaults the priority to 0.
            form.setPriority(0);
            form.setPriorityString("0");
        }

        
        if (errors.hasErrors())
        {
            return;
        }
    }

    /**
     *
     * Clears the start and end dates if they were erased, then validates the schedule like a new one.
     *
     * @param form the schedule being validated
     * @param errors collects the validation messages
     */
    public void editSchedValidate(Schedule form, Errors errors)
    {


        // check to make sure begin date was not erased
        if (form.getStartDateString() == null
                || form.getStartDateString().length() == 0)
        {
            // newSchedValidate only sets dates when their text is present, so without clearing
            // here an erased date would keep its old stored value.
            form.setStartDate(null);
        }

        // check to make sure end date was not erased
        if (form.getEndDateString() == null
                || form.getEndDateString().length() == 0)
        {
            form.setEndDate(null);
        }

        // The date clearing must run first, because newSchedValidate reads and rewrites the same
        // form.
        newSchedValidate(form, errors);

        if (errors.hasErrors())
        {
            return;
        }

    }

    /**
     *
     * Validates an edited calendar the same way as a new one.
     *
     * @param form the calendar being validated
     * @param errors collects the validation messages
     */
    public void editCalValidate(ScheduleCalendar form, Errors errors)
    {


        newCalValidate(form, errors);

        if (errors.hasErrors())
        {
            return;
        }
    }

    /**
     * A calendar needs a name and at least one parameter row; each row is a String array whose
     * entry 0 is a required date, and when entry 1 is exactly "Y" entry 4 must also be a valid
     * date.
     */
    public void newCalValidate(ScheduleCalendar form, Errors errors)
    {


        if (StringUtils.isBlank(form.getCalendarName()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_CALENDAR_NAME", LocaleContextHolder.getLocale()));
        }




        
        // used to track which params do not have dates or times
        boolean exclDateReqErr = false;
        boolean dateFmtErr = false;

        // run through the params and make sure that the fields are ok
        List<String[]> calParams = form.getCalParams();
        // A null or empty parameter list is reported as no exclude dates found.
        if (calParams != null
                && calParams.size() > 0)
        {
            for (String[] calParam : calParams)
            {
                // make sure that start date exists and that it is ok
                if (!(calParam[0] != null
                        && calParam[0].length() > 0)
                        && !exclDateReqErr)
                {
                    // Checks run per row, so two rows with missing dates produce two copies of the
                    // same message.
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_CALENDAR_EXCLUDE_DATES_REQ", LocaleContextHolder.getLocale()));
                } else if (!dateFmtErr)
                {
                    // Dates are checked with checkDateLocal, so they must be year/month/day text
                    // such as "2024/3/15".
                    if (!checkDateLocal(calParam[0])
                            && !dateFmtErr)
                    {

                        errors.reject(null, LocalizedText.getLocalizedString("BOX_INVALID_DT_USE_DT_MMDDYYYY_FORMAT", LocaleContextHolder.getLocale()));
                    } else
                    {
                        if (!dateFmtErr)
                        {
                            if (calParam[1] != null
                                    && calParam[1].length() > 0
                                    && calParam[1].equals("Y"))
                            {
                                // If entry 4 is null or empty, checkDateLocal returns false here,
                                // so a "Y" row without a second date is reported as a bad date
                                // format.
                                if (!checkDateLocal(calParam[4])
                                        && !dateFmtErr)
                                {
                                    errors.reject(null, LocalizedText.getLocalizedString("BOX_INVALID_DT_USE_DT_MMDDYYYY_FORMAT", LocaleContextHolder.getLocale()));
                                }
                            }
                        }
                    }
                }

            } // end for
        } else
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_CALENDAR_EXCLUDE_DATE_REQ_NONE_FND", LocaleContextHolder.getLocale()));
        }



        if (errors.hasErrors())
        {
            return;
        }
    }

    @Override
    public boolean supports(Class clazz)
    {
        // Returns true for every class, so this validator never turns down a form type.
        return true;
    }

    public static Calendar createCalendarFromDate(String date)
    {
        // The date is parsed with the current request locale, reformatted as month-day-year text
        // and handed to ScheduleValidator, so the result depends on how DateUtil reads that
        // locale's format.
        Date tempDate = DateUtil.convertDate(date, LocaleContextHolder.getLocale());
        String tempDateStr = DateUtil.formatDateMMddyyyy(tempDate);
        return ScheduleValidator.createCalendarFromDate(tempDateStr);
    }

    /**
     * Returns a Calendar object using the time String passed in.
     */
    public static Calendar convertTimeToCalendar(String time)
    {
        return 
                ScheduleValidator.convertTimeToCalendar(time);
    }

    /**
     * Returns a Calendar object using the date String passed in.
     */
    public static Calendar convertDateToCalendar(String date)
    {
        return 
                ScheduleValidator.convertDateToCalendar(date);
    }

    /**
     * Returns true if the String passed in is a valid date for the scheduler.
     */
    public static boolean checkDate(String date)
    {
        return 
                ScheduleValidator.checkDate(date);
    }

    /**
     * Returns true if the String passed in is a year/month/day date from 1998 on.
     */
    public static boolean checkDateLocal(String date)
    {
        boolean retVal = false;

        if (date == null
                || date.length() == 0)
        {
            // This early true does not last: for null, indexOf throws, and for "", substring(0,
            // -1) throws, and the catch then sets false, so null and empty input both return
            // false.
            retVal = true;
        }

        // February allows 29 days, so "2023/2/29" passes as well as "2024/2/29", while "2024/2/30"
        // fails because 30 is over 29.
        int[] days =
        {
            31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
        };

        try
        {
            // Year is the text before the first '/', month the text between the first and last
            // '/', and day the text after the last '/'; "12/31/2024" parses as year 12 and month
            // 31 and fails both range tests.
            int year = Integer.parseInt(date.substring(0, date.indexOf("/")));
            int month = Integer.parseInt(date.substring(date.indexOf("/") + 1, date.lastIndexOf("/")));
            int day = Integer.parseInt(date.substring(date.lastIndexOf("/") + 1));

            // check appropriate dates using the array argument
            if (month > 0
                    && month < 13
                    && day <= days[month - 1]
                    && year >= 1998)
            {
                retVal = true;
            }
        } catch (Exception e)
        {
            // if parsing fails, return false
            retVal = false;
        }

        return retVal;
    }

    /**
     *
     * @return boolean true if string is a valid one with in valid list, else false.
     *
     */
    public static boolean checkAdvRecur(String strToTst, String[] valid)
    {

        // The match is exact and case-sensitive, so with the 55-entry list built in
        // newSchedValidate "5" and "*" pass while "51", " 5" and "" fail; null or empty input
        // returns false without reading the valid array.
        boolean result = false;
        if (strToTst != null
                && strToTst.length() > 0)
        {
            for (int i = 0; i < valid.length; i++)
            {
                if (strToTst.equals(valid[i]))
                {
                    result = true;
                }
            } // end for
        }// end if

        return result;

    } // end checkAdvRecur   
}
