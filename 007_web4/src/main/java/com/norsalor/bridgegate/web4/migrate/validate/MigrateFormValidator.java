/*
 * Validates a migration form before a migration runs: it checks that the target URL answers, that
 * credentials are present and accepted, that the service accepts the server versions, and that
 * accounts exist when trading partners or account keys are chosen. Along the way
 * migrateWfsValidate rewrites the form, parsing the '~'-separated id strings for workflows,
 * calendars, schedules and depots into item lists and rebuilding each available list as its total
 * list minus the selections. Failures are added as global errors without returning early, so the
 * caller sees them together. validate only repeats the login check.
 */
package com.norsalor.bridgegate.web4.migrate.validate;

import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;
import com.norsalor.bridgegate.web4.migrate.models.MigrationModel;
import com.norsalor.bridgegate.web4.migrate.models.TemplateMigrator;
import com.norsalor.bridgegate.web4.migrate.svc.IMigrationService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.Errors;

public class MigrateFormValidator extends AbstractMultiActionValidator {

	/**
	 * Supplies the remote checks; it must be set before either validate method runs, because both
	 * call it without a null check.
	 */
	private IMigrationService migrationService;
	private SessionManager sessionMgr;
	
	/*
	 * @see org.springframework.validation.Validator#supports(java.lang.Class)
	 */
	@Override
	public boolean supports(Class clazz) {

		// We can validate *any* class
		return true;
	}
	
	public IMigrationService getMigrationService() {
		return migrationService;
	}

	public void setMigrationService(IMigrationService migrationService) {
		this.migrationService = migrationService;
	}

	public void migrateWfsValidate(MigrationModel form, Errors errors){

		String alreadyLocalizedError = null;
		// The normalized URL is used only for the connection test; the later service calls receive
		// the raw form URL.
		String migrationUrl = TemplateMigrator.validateMigrationUrl(form.getMigrationUrl());
		alreadyLocalizedError = TemplateMigrator.testUrlConnection(migrationUrl, LocaleContextHolder.getLocale());
		// A non-empty result is already a localized message and becomes the error text as is.
		if (!StringUtils.isEmpty(alreadyLocalizedError)) {
			errors.reject(null, alreadyLocalizedError);
		}
		
		if(StringUtils.isBlank(form.getUserName()) || StringUtils.isBlank(form.getPassword())){
			errors.reject(null, LocalizedText.getLocalizedString("ERR_USER_AND_PWRD_NULL", LocaleContextHolder.getLocale()));
		}
		
		// Runs even when the blank check above failed, so a missing name or password can produce
		// both errors.
		boolean isValidLogin = migrationService.verifyLogin(form.getMigrationUrl(), form.getUserName(), form.getPassword(), LocaleContextHolder.getLocale());
		if(!isValidLogin){
			errors.reject(null, LocalizedText.getLocalizedString("ERR_USER_ANDOR_PWRD_INVALID", LocaleContextHolder.getLocale()));
		}
					
		// Collects distinct account names from the selected workflows for the account existence
		// check further down.
		ArrayList<String> accounts = new ArrayList<String>();
		if(!StringUtils.isBlank(form.getWfIds())){
			// selected ids are '~'-separated, each one '/'-separated: /account/group/name
			String [] wfArr = form.getWfIds().split("~");
			
			// just remove whatever is selected, rather than sorting 
			
		    ArrayList<Workflow> wfsAvail = form.getWfsAvailListTot();	
		    // Working copy, so matches can be removed while the total list is iterated; the total
		    // list itself is left untouched.
		    ArrayList<Workflow> newWfsAvail = new ArrayList<Workflow>();
		    newWfsAvail.addAll(wfsAvail);
		    // Selected workflows are rebuilt on every submit, so keys from an earlier submit do
		    // not linger.
		    form.clearWorkflows();
		    
			for(String wfItem: wfArr){
				if(!StringUtils.isBlank(wfItem)){
					// For "/acc1/grpA/wf1" the split gives "", "acc1", "grpA", "wf1", so index 1
					// is the account, 2 the group and 3 the workflow name.
					if(wfItem.split("/")[2] != null && wfItem.split("/")[3] != null){
						form.addWorkflow(new WorkflowKey(wfItem.split("/")[1], wfItem.split("/")[2], wfItem.split("/")[3]));
					}
					if(!accounts.contains(wfItem.split("/")[1])){
						accounts.add(wfItem.split("/")[1]);
					}			
					
					// selected ones are taken off the available list
					for(Workflow awf: wfsAvail){
						// A workflow leaves the available list only when its name, group and
						// account all match the selected id.
						if(StringUtils.equals(awf.getName(), wfItem.split("/")[3]) &&
								StringUtils.equals(awf.getWfGroup().getName(), wfItem.split("/")[2]) && 
								StringUtils.equals(awf.getWfGroup().getAccountName(), wfItem.split("/")[1])){
							newWfsAvail.remove(awf);
						}
					}
				}				
			}
			
			form.setWfsAvailList(newWfsAvail);   	
	        
			// account names, skipping consecutive repeats
			String parId = "";
			List<String> tmpArr = new ArrayList<String>();
			// For selections in accounts a, a, b, a this yields a, b, a: only adjacent repeats
			// collapse, unlike the distinct accounts list above.
			for(String wf:wfArr){
				if(!StringUtils.isBlank(wf)){
					String splitAcc = wf.split("/")[1];
					if(!StringUtils.equals(splitAcc, parId )){
						tmpArr.add(splitAcc);
					}
					parId = splitAcc;
				}				
			}
			
			String [] trunArr = new String[tmpArr.size()];
			int i = 0;
			for(String tmpStr: tmpArr){
				trunArr[i] = tmpStr;
				i++;
			}			
			
			form.setAccounts(trunArr);
		}
		else{
			form.clearWorkflows();
			// With no workflows chosen, the full available list is restored and an error is raised
			// only when neither trading partners nor account keys are selected, so a run of only
			// those passes without workflows.
			if(!form.isMigTradingPartners() && !form.isMigAccountKeys()){
				form.setWfsAvailList(form.getWfsAvailListTot());
				errors.reject(null, LocalizedText.getLocalizedString("ERR_WF_NAME", LocaleContextHolder.getLocale()));
			}
		}
		
		if(!StringUtils.isBlank(form.getCalIds())){
			String [] arr = form.getCalIds().split("~");			
			
			ArrayList<ScheduleCalendar> calsAvail = form.getCalsAvailListTot();	
		    ArrayList<ScheduleCalendar> newList = new ArrayList<ScheduleCalendar>();
		    newList.addAll(calsAvail);
		    
		    // Calendar ids have the form /account/name, so index 1 is the account and index 2 the
		    // calendar name.
		    ArrayList<ScheduleCalendar> calsList = new ArrayList<ScheduleCalendar>();
						
			ScheduleCalendar cal = null;
			for(String item: arr){
				if(!StringUtils.isBlank(item)){
					cal = new ScheduleCalendar();
					cal.setAccountName(item.split("/")[1]);
					cal.setCalendarName(item.split("/")[2]);
					calsList.add(cal);
					
		    		// selected ones are taken off the available list
		    		for(ScheduleCalendar sc: calsAvail){
					    	if(StringUtils.equals(sc.getCalendarName(), item.split("/")[2]) &&
					    			StringUtils.equals(sc.getAccountName(), item.split("/")[1])){
				    			newList.remove(sc);		
			    			} 
		    			}
					}
				}	
		    		
		    form.setCalsAvailList(newList);
			form.setCalendarsList(calsList);
		}
		
		if(!StringUtils.isBlank(form.getSchedIds())){
			String [] arr = form.getSchedIds().split("~");			
			
			ArrayList<Schedule> schedsAvail = form.getSchedsAvailListTot();	
		    ArrayList<Schedule> newList = new ArrayList<Schedule>();
		    newList.addAll(schedsAvail);
		    
		    ArrayList<Schedule> schedsList = new ArrayList<Schedule>();
						
			Schedule sched = null;
			for(String item: arr){
				if(!StringUtils.isBlank(item)){
					sched = new Schedule();
					sched.setAccountName(item.split("/")[1]);
					sched.setName(item.split("/")[2]);
					// Stays null when the schedule is not in the total available list; otherwise
					// it takes the workflow group of the last matching entry.
					String wfGroup = null;
                    //take the group name along, then move to separate list
					for(Schedule s:schedsAvail){
						if(StringUtils.equals(s.getName(), item.split("/")[2]) &&
					    			StringUtils.equals(s.getAccountName(), item.split("/")[1])){
							wfGroup = s.getWfGroup();
							newList.remove(s);		
		    			} 
					}
					sched.setWfGroup(wfGroup);
					schedsList.add(sched);
				}
			}
			form.setSchedsAvailList(newList);
			form.setSchedulesList(schedsList);
		}	

		if(!StringUtils.isBlank(form.getDepotIds())){
			String [] arr = form.getDepotIds().split("~");			
			
			// As in the other sections this starts from the total list, so depots removed on an
			// earlier submit are restored when they are no longer selected.
			ArrayList<DataDepot> availLst = form.getDepotsAvailListTot();	
		    ArrayList<DataDepot> newList = new ArrayList<DataDepot>();
		    newList.addAll(availLst);
		    
		    ArrayList<DataDepot> tmpLst = new ArrayList<DataDepot>();
						
			DataDepot dd = null;
			for(String item: arr){
				if(!StringUtils.isBlank(item)){
					// The account name is passed to the constructor and also set explicitly.
					dd = new DataDepot(item.split("/")[1]);
					dd.setAccountName(item.split("/")[1]);
					dd.setName(item.split("/")[2]);
					tmpLst.add(dd);
					
		    		// selected ones are taken off the available list
		    		for(DataDepot sc: availLst){
					    	if(StringUtils.equals(sc.getName(), item.split("/")[2]) &&
					    			StringUtils.equals(sc.getAccountName(), item.split("/")[1])){
				    			newList.remove(sc);		
			    			} 
		    			}
					}
				}	
		    		
		    form.setDepotsAvailList(newList);   			
			form.setDepotsList(tmpLst);
		}
		
		boolean valid = migrationService.validateServerVersions(form.getMigrationUrl(), LocaleContextHolder.getLocale());
		if(!valid){
			errors.reject(null, "");
		}
		
		// When no workflow was selected, the form's own account is the one checked.
		if(accounts.isEmpty()){
			accounts.add(form.getAccountName());
		}
		
		/*
		 * Trading partners and account keys need the accounts to exist on the target
		 */
		if(form.isMigTradingPartners() || form.isMigAccountKeys()){
			valid = migrationService.verifyAccountExists(accounts, form.getMigrationUrl(), LocaleContextHolder.getLocale());
			
			if(!valid){
				String selectedOption = "";
				// The option text is not localized; it fills the first placeholder of
				// ERR_ACC_NOT_EXISTS, and the form's account name fills the second.
				if(form.isMigTradingPartners() && form.isMigAccountKeys()){
					selectedOption = "Trading Partner(s) and Account Key(s)";
				}
				else if(form.isMigTradingPartners()){
					selectedOption = "Trading Partner(s)";
				}
				else{
					selectedOption = "Account Key(s)";
				}
				String msg = MessageFormat.format(LocalizedText.getLocalizedString("ERR_ACC_NOT_EXISTS", LocaleContextHolder.getLocale()), selectedOption, form.getAccountName());
				errors.reject(null, msg);		
			}
		}
		
		// Choosing trading partners or account keys also requires their id string to be non-blank.
		if(form.isMigTradingPartners() && StringUtils.isBlank(form.getTradingPartnerIds())){
			errors.reject(null, LocalizedText.getLocalizedString("ERR_TP_NAME", LocaleContextHolder.getLocale()));
		}
		
		if(form.isMigAccountKeys() && StringUtils.isBlank(form.getAccountKeysIds())){
			errors.reject(null, LocalizedText.getLocalizedString("ERR_AK_NAME", LocaleContextHolder.getLocale()));
		}
		
		if(errors.hasErrors()){
			return;
		}
	}
	
	/**
	 * Checks only the credentials against the migration URL; none of the form's lists are touched.
	 */
	public void validate(MigrationModel form, Errors errors) {
		
		boolean isValidLogin = migrationService.verifyLogin(form.getMigrationUrl(), form.getUserName(), form.getPassword(), LocaleContextHolder.getLocale());
		if(!isValidLogin){
			errors.reject(null, LocalizedText.getLocalizedString("ERR_USER_ANDOR_PWRD_INVALID", LocaleContextHolder.getLocale()));
		}
		
	}
	
}
