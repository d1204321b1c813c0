/*
 * Validates a BAM rule form and changes the Rule command in place, adding each problem as a
 * localized global error to Spring's Errors. createRuleValidate checks required text and choice
 * fields and clears whichever notification target was not chosen. It rebuilds the rule's workflow
 * keys and calendar names from '~'-separated selection strings, and removes the chosen items from
 * available lists copied from the full lists. When recurrence is on, it checks the built cron
 * expression with Quartz. modifyRuleValidate runs the same checks, and the Rule is changed whether
 * or not errors were added.
 */
package com.norsalor.bridgegate.web4.bam.validate;

import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.Errors;

public class BamFormValidator extends AbstractMultiActionValidator
{
    /**
     * This overload takes a Rule and is separate from validate(Object, Errors), which the base
     * class leaves empty, so the checks run only through the named action methods.
     */
    public void validate(Rule obj, Errors errors)
    {
        // Not implemented
    }


    /**
     * Each failed check calls errors.reject with a null code and the localized text as the default
     * message, so errors are global, not tied to fields. Every check runs even after an earlier
     * one has failed.
     */
    public void createRuleValidate(Rule obj,
                                   Errors errors)
    {

        if (StringUtils.isBlank(obj.getName()))
        {
            errors.reject(null,LocalizedText.getLocalizedString("ERR_BAMRULE_NAME",
                LocaleContextHolder.getLocale()));
        }

        if (StringUtils.isBlank(obj.getDescription()))
        {
            errors.reject(null,LocalizedText.getLocalizedString("ERR_BAMRULE_DESCRIPTION",
                LocaleContextHolder.getLocale()));
        }

        // The unchosen target is cleared before the presence checks, so a leftover email or PDC
        // value from the other option can neither satisfy nor trip them. The comparison ignores
        // case, and any other value leaves both fields as they are.
        if ("EMAIL".equalsIgnoreCase(obj.getEmailpdc()))
        {
            obj.setRule_pdc(null);
        }
        else if ("PDC".equalsIgnoreCase(obj.getEmailpdc()))
        {
            obj.setEmail(null);
        }

        if ("EMAIL".equalsIgnoreCase(obj.getEmailpdc()) &&
                StringUtils.isBlank(obj.getEmail()))
        {
            errors.reject(null,LocalizedText.getLocalizedString("ERR_BAMRULE_EMAIL",
                LocaleContextHolder.getLocale()));
        }

        if ("PDC".equalsIgnoreCase(obj.getEmailpdc()) &&
                StringUtils.isBlank(obj.getRule_pdc()))
        {
            errors.reject(null,LocalizedText.getLocalizedString("ERR_BAMRULE_PDC",
                LocaleContextHolder.getLocale()));
        }

        // Warning-target checks are skipped for rule types containing _AS2_. A null rule type does
        // not contain it, so the checks still run.
        if (!StringUtils.contains(obj.getRule_type(), "_AS2_"))
        {
            if ("EMAIL".equalsIgnoreCase(obj.getEmailpdcwarn()) &&
                    StringUtils.isBlank(obj.getEmailwarn()))
            {
                errors.reject(null,
                    LocalizedText.getLocalizedString("ERR_BAMRULE_EMAIL",
                    LocaleContextHolder.getLocale()));
            }

            if ("PDC".equalsIgnoreCase(obj.getEmailpdcwarn()) &&
                    StringUtils.isBlank(obj.getRule_pdc_warn()))
            {
                errors.reject(null,
                    LocalizedText.getLocalizedString("ERR_BAMRULE_PDC",
                    LocaleContextHolder.getLocale()));
            }
        }


        // SELECT is matched case-sensitively, unlike the EMAIL and PDC choices above.
        if (StringUtils.isBlank(obj.getRule_type()) ||
                "SELECT".equals(obj.getRule_type()))
        {
            errors.reject(null,LocalizedText.getLocalizedString("ERR_BAMRULE_RULETYPE",
                LocaleContextHolder.getLocale()));
        }

        if (StringUtils.isBlank(obj.getIcon()) ||
                "SELECT".equals(obj.getIcon()))
        {
            errors.reject(null,LocalizedText.getLocalizedString("ERR_BAMRULE_ICON",
                LocaleContextHolder.getLocale()));
        }

        // Selected workflows arrive as '~'-separated entries of '/'-separated parts. The rule's
        // workflow keys are rebuilt from scratch, and the available list starts as a full copy
        // from which each chosen workflow is removed.
        if (!StringUtils.isBlank(obj.getWfIds()))
        {
            String[] wfArr = obj.getWfIds().split("~");

            obj.clearWorkflows();
            List<Workflow> wfsAvail = obj.getWfsAvailListTot();
            List<Workflow> newWfsAvail = new ArrayList<Workflow>();
            newWfsAvail.addAll(wfsAvail);
            for (String wfItem : wfArr)
            {
                try
                {
                    if (!StringUtils.isBlank(wfItem))
                    {
                        String[] splits = wfItem.split("/");

                        // will be displayed as "Account/Group/WF","Account",
                        // "Group","WF"
                        if (splits.length > 3)
                        {
                            // Parts 1 to 3 form the key. For example, 'x/A/G/W' splits into four
                            // parts and adds key (A, G, W), while an entry with three or fewer
                            // parts adds nothing.
                            obj.addWorkflow(new WorkflowKey(splits[1],
                                splits[2],
                                splits[3]));
                            for (Workflow awf : wfsAvail)
                            {
                                // An available workflow is removed when both its name and its
                                // group's name match, whatever its account.
                                if (StringUtils.equals(awf.getName(),splits[3]) &&
                                        StringUtils.equals(awf.getWfGroup().getName(),
                                            splits[2]))
                                {
                                    newWfsAvail.remove(awf);
                                }
                            }
                        }
                        // This is set after every non-blank entry, so the list already holds the
                        // earlier removals if a later entry throws into the catch below.
                        obj.setWfsAvailList(newWfsAvail);
                    }
                }
                catch (Exception ex)
                {
                    // just for if erroneous arrives in "splits[]"
                    Log.debug(getClass()," cleaning up wfs error: ",ex);
                }
            }
        }
        else
        {
            // These three AS2 rule types may have no workflow. Any other type gets
            // ERR_BAMRULE_WF_NAME, and both paths reset the available list to the full list.
            if ("BAM_AS2_UNKNOWN_PARTNERSHIP".equalsIgnoreCase(obj.getRule_type()) ||
                    "BAM_AS2_RECEIVE_MESSAGE_ERRORS".equalsIgnoreCase(obj.getRule_type()) ||
                    "BAM_AS2_SEND_MESSAGE_ERRORS".equalsIgnoreCase(obj.getRule_type()))
            {
                obj.clearWorkflows();
                obj.setWfsAvailList(obj.getWfsAvailListTot());
            }
            else
            {
                obj.clearWorkflows();
                obj.setWfsAvailList(obj.getWfsAvailListTot());

                errors.reject(null,LocalizedText.getLocalizedString("ERR_BAMRULE_WF_NAME",
                    LocaleContextHolder.getLocale()));
            }
        }

        // Calendars follow the workflow pattern: index 2 of each '/'-split entry is the calendar
        // name, which is added to the rule and removed by name from the copied full list. Each
        // non-blank entry needs at least three parts.
        if (!StringUtils.isBlank(obj.getCalIds()))
        {
            String[] arr = obj.getCalIds().split("~");
            obj.clearCalendarNames();
            List<ScheduleCalendar> calsAvail = obj.getCalsAvailListTot();
            List<ScheduleCalendar> newList = new ArrayList<ScheduleCalendar>();
            newList.addAll(calsAvail);

            for (String item : arr)
            {
                // 79/wait/sampleCal1/system/0
                if (!StringUtils.isBlank(item))
                {
                    obj.addCalendarName(item.split("/")[2]);
                    for (ScheduleCalendar sc : calsAvail)
                    {
                        if (StringUtils.equals(sc.getCalendarName(),
                            item.split("/")[2]))
                        {
                            newList.remove(sc);
                        }
                    }
                    obj.setCalsAvailList(newList);
                }
            }
        }
        else
        {
            obj.clearCalendarNames();
            obj.setCalsAvailList(obj.getCalsAvailListTot());
        }

        // Recurrence forces the ADVANCED unit, so the cron check below runs for every recurring
        // rule.
        if (obj.isRecurrence())
        {
            obj.setIntervalUnit("ADVANCED");
        }
        boolean advErr = false;
        if (obj.isRecurrence() &&
                StringUtils.equalsIgnoreCase(obj.getIntervalUnit(),"ADVANCED"))
        {
            // checking if the cron expression is valid
            String cronStr = obj.getCronExprBuilder().toString();
            // Quartz's CronExpression constructor throws ParseException for an invalid expression,
            // and that is reported here as a global error.
            try
            {
                // instantiate a CronExpression based on this string
                new CronExpression(cronStr);
            }
            catch (Exception e)
            {
                // The cause is appended after a <br> break unless its text contains Exception.
                // Because of the four-character prefix, any such occurrence has an index above
                // zero, and the detail is dropped.
                String msg = "<br>" + e.getMessage();
                if (msg.indexOf("Exception") > 0)
                    msg = "";
                errors.reject(null,LocalizedText.getLocalizedString("ERR_INVALID_ADV_ACT_PARAM_OPT",
                    LocaleContextHolder.getLocale()) + msg);
                advErr = true;
            }
        }

        if (errors.hasErrors())
            return;
    }


    /**
     * Modify applies exactly the create rules, including the same changes to the rule's lists.
     */
    public void modifyRuleValidate(Rule obj,
                                   Errors errors)
    {
        createRuleValidate(obj,
            errors);

        if (errors.hasErrors())
            return;

    }


    /**
     * Accepts every class.
     */
    @Override
    public boolean supports(Class clazz)
    {
        return true;
    }

}
