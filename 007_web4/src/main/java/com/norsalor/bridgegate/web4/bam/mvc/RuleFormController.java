/*
 * Serves the create, view, edit and modify screens for BAM monitoring rules in a Spring
 * multi-action form controller. formBackingObject builds the Rule command. For edit or view it
 * loads the stored rule by id, splits its cron expression into schedule fields and gathers every
 * workflow in the same rule group; in every mode it fills the available workflow, calendar and
 * email connection lists. referenceData then adds the list-box models for the page. On submit,
 * createRule or modifyRule turn the one form into one stored Rule per selected workflow, or into
 * one account-wide rule for the three AS2 rule types, save them as a batch, log a user event per
 * rule and redirect to the success view with the encrypted user id.
 */
package com.norsalor.bridgegate.web4.bam.mvc;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.CronExprBuilder;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.bam.svc.IBamService;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Collaborators are all injected through setters, and the command object handled by every method
 * is the Rule returned by formBackingObject.
 */
public class RuleFormController extends ExtAbstractMultiFormController
        
{
    private SessionManager sessionMgr;
	private WorkFlowMgrController wfMgrController;
	private IBamService bamService; 
	private IGroupService groupService;
	private ListBoxInputUtil lbInputUtil;
	private String successView;
	private Msger msger;
	/**
	 * Template loader read by getWorkflowLogAdapterDetailsForBAM; it is assigned only inside
	 * createRule and modifyRule just before that check, so it stays null until the first
	 * submission of a rule type other than the three AS2 ones.
	 */
	private WorkFlowTemplateMaintenance wftm = null;

	/**
	 * Last randomUUID request attribute seen by createRule, shared by every instance and session
	 * because it is static; a request repeating the same value, ignoring case, saves no rules.
	 */
	private static String prevRandomUUID = null;
	
    public void setMsger(Msger msger) {
		this.msger = msger;
	}
    
	public ListBoxInputUtil getLbInputUtil() 
	{
		return lbInputUtil;
	}
	
	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) 
	{
		this.lbInputUtil = lbInputUtil;
	}	

	@Override
	public String getSuccessView() {
		return successView;
	}
	
	@Override
	public void setSuccessView(String successView) {
		this.successView = successView;
	}
	
	public IBamService getBamService() 
	{
		return bamService;
	}
	
	public void setBamService(IBamService bamService) 
	{
		this.bamService = bamService;
	}	
	
	public IGroupService getGroupService()
	{
		return this.groupService;
	}
	
	public void setGroupService(IGroupService groupService)
	{
		this.groupService = groupService;
	}	
	
	public void setSessionMgr(SessionManager sessionMgr)
	{
		this.sessionMgr = sessionMgr;
	}
	
	public WorkFlowMgrController getWfMgrController() {
		return wfMgrController;
	}

	public void setWfMgrController(WorkFlowMgrController wfMgrController) {
		this.wfMgrController = wfMgrController;
	}

	
	public void afterPropertiesSet() throws Exception 
	{
	}	
	
    /**
     * Reads MODE, rule and AID from request attributes, not parameters, so whatever forwards here
     * must set them; a null MODE throws inside the outer try and the bare new Rule is returned.
     */
    protected Object formBackingObject(HttpServletRequest request) throws Exception
    {
       
    	Rule command = new Rule();
        String mode = (String)request.getAttribute("MODE");
        String bamRule = (String)request.getAttribute("rule");
        ArrayList <Account> _sessAccs = (ArrayList<Account>) sessionMgr.getAccountRefs(request); 
        
    	try
    	{


        	// Only edit and view replace the fresh Rule with the stored one; new and any other
        	// mode keep the empty command.
        	if(mode.equalsIgnoreCase("edit") || mode.equalsIgnoreCase("view"))
        	{
          		try {
          		    // The rule id must be a positive integer string, otherwise no lookup happens;
          		    // any failure here, such as an unparsable stored cron expression, is printed
          		    // and the method continues with whatever command holds.
          		    if (bamRule != null && TextUtil.isPositiveIntegralNumeric(bamRule)) {
          		        command = BridgegatePersister.getInstance().getBamRuleById(Integer.parseInt(bamRule));

          	            // Splits the stored expression so the form can show one schedule field
          	            // each; a blank part leaves the Rule's existing field value untouched.
          	            CronExprBuilder cronExpr = new CronExprBuilder(command.getCronExpr());
          		        
          	            // set individual fields
          	            if (StringUtils.isNotBlank(cronExpr.getSeconds())) {
          	                command.setSeconds(cronExpr.getSeconds());
          	            }

          	            if (StringUtils.isNotBlank(cronExpr.getMinutes())) {
          	                command.setMinutes(cronExpr.getMinutes());
          	            }

          	            if (StringUtils.isNotBlank(cronExpr.getHours())) {
          	                command.setHours(cronExpr.getHours());
          	            }

          	            if (StringUtils.isNotBlank(cronExpr.getMonth())) {
          	                command.setMonth(cronExpr.getMonth());
          	            }

          	            if (StringUtils.isNotBlank(cronExpr.getDayOfMonth())) {
          	                command.setDayOfMonth(cronExpr.getDayOfMonth());
          	            }

          	            if (StringUtils.isNotBlank(cronExpr.getDayOfWeek())) {
          	                command.setDayOfWeek(cronExpr.getDayOfWeek());
          	            }

          	            if (StringUtils.isNotBlank(cronExpr.getYear())) {
          	                command.setYear(cronExpr.getYear());
          	            }                         
          		    }
          		} catch (Exception e) {
                    e.printStackTrace();
                }
          		
          		try{
        			// The three AS2 rule types are not tied to workflows, so only other types look
        			// up the workflows that share this rule's group.
        			if (command != null && 
        					( !"BAM_AS2_UNKNOWN_PARTNERSHIP".equals(command.getRule_type()) 
        							&& !"BAM_AS2_SEND_MESSAGE_ERRORS".equals(command.getRule_type()) 
        							&& !"BAM_AS2_RECEIVE_MESSAGE_ERRORS".equals(command.getRule_type())
        							)
        			){
        			    // Stored rules arrive as one list per group and the first rule of each
        			    // list stands for its group, so get(0) needs non-empty lists; every rule
        			    // of the matching list adds its monitored account, group and workflow as a
        			    // WorkflowKey.
        			    List<ArrayList<Rule>> groupRuleList = BridgegatePersister.getInstance().getBamRulesGrouped();
        			    
          				Iterator<ArrayList<Rule>> itr = groupRuleList.iterator();
          				while(itr.hasNext()){
          					ArrayList<Rule> ruleList = itr.next();
          					Rule firstRule = ruleList.get(0);
          					if (firstRule != null && firstRule.getGroup_id() == command.getGroup_id()){
          										
          						try{
          							Iterator<Rule> itr2 = ruleList.iterator();
          							while(itr2.hasNext()){
          								Rule aRule = itr2.next();
          								
          								WorkflowKey wfKey = new WorkflowKey(aRule.getMonitor_account(), aRule.getMonitor_wf_group(), aRule.getMonitor_workflow());											
          								command.addWorkflow(wfKey);
          							}
          						}
          						catch(Exception ex){
          							Log.error(this.getClass(), " " + ex.getMessage());
          							ex.printStackTrace();
          						}
          					}
          				}
        			}
				} catch (Exception ex) {
					ex.printStackTrace();
				}        		
        	}
		     
        	// AID picks the account whose workflows and calendars are listed; when it is absent or
        	// empty the first session account is used, and a session with no accounts throws here
        	// and skips the rest of the setup.
        	String accountName = (String)request.getAttribute("AID");
        	String newAccountName = "";

        	if (!StringUtils.isEmpty(accountName))
        		newAccountName = accountName;
        	else
        		newAccountName = _sessAccs.get(0).getAccountName();

    		try
    		{
    			// The same sorted workflow list is fetched by two separate calls: wfsAvailList is
    			// later trimmed of selected workflows while wfsAvailListTot stays complete, so the
    			// edit loop can scan one list while removing from the other.
    			command.setWfsAvailList( bamService.getWorkflowsForAccountSorted(newAccountName, LocaleContextHolder.getLocale()));        		    	
    		}catch(Throwable th)
    		{
    			Log.error(this.getClass(), " ", th);
    		}

    		try
    		{
    			command.setWfsAvailListTot(bamService.getWorkflowsForAccountSorted(newAccountName, LocaleContextHolder.getLocale()));        		    	
    		}catch(Throwable th)
    		{
    			Log.error(this.getClass(), " ", th);
    		}
            
    		try
    		{
    			// Calendars follow the same pattern as workflows, with calsAvailList trimmed
    			// further down and calsAvailListTot kept whole.
    			command.setCalsAvailList( scheduleService.getCalendars(newAccountName, LocaleContextHolder.getLocale()));        		    	
    		}catch(Throwable th)
    		{
    			Log.error(this.getClass(), "Failed. Errors found while trying to edit schedule calling setCalsAvailList");
    		}
    		
    		try
    		{
    			command.setCalsAvailListTot( scheduleService.getCalendars(newAccountName, LocaleContextHolder.getLocale()));        		    	
    		}catch(Throwable th)
    		{
    			Log.error(this.getClass(), "Failed. Errors found while trying to edit schedule calling setCalsAvailListTot");
    		}
    		
    		try
    		{
    			// The connection lookup receives every session account name plus the raw AID
    			// value, which may be null even when newAccountName fell back to a session
    			// account; only outgoing EMAIL connections are requested.
    			List<String> accntList = new ArrayList<String>();
    			for(Account accnt: _sessAccs)
    			{
    				accntList.add(accnt.getAccountName());
    			}
    			String [] accnts = accntList.toArray(new String[accntList.size()]);
    			//To get only outgoing send email PDCs
    			Map<?,?> mp = bamService.getDataConnections(request, sessionMgr, accountName, accnts, "EMAIL", "OUT", LocaleContextHolder.getLocale());
    			// The result map carries display names under PDCStrings and wrapper objects under
    			// PDCWrappers; the wrappers resolve the details of the rule's selected and warning
    			// connections.
    			command.setPdcNames((String [])mp.get("PDCStrings"));
    			List<PDCWrapper> connections = (List<PDCWrapper>)mp.get("PDCWrappers");
    			command.setCurrentPDCDetail(bamService.getPDCDetail(connections, command.getRule_pdc()));
    			command.setCurrentPDCWarnDetail(bamService.getPDCDetail(connections, command.getRule_pdc_warn()));
    		}
    		catch(Throwable th)
    		{
    			Log.error(this.getClass(), " ", th);
    		}    		

    		// Builds the selected-workflow id string joined by tildes, e.g. keys acc/g1/wfA and
    		// acc/g1/wfB give item/acc/g1/wfA~item/acc/g1/wfB; setWfIds is rewritten after each
    		// key, so the last call holds the full string.
    		if((mode.equalsIgnoreCase("edit") || mode.equalsIgnoreCase("view")) && command.getWorkflows() != null)
    		{
    			StringBuffer wfsb = new StringBuffer();
    			int i = 0;
    			for(WorkflowKey wfk : command.getWorkflows())
    			{
    		    	String idkey = "item/" + wfk.getAccountName()
    		    	+ "/" + wfk.getWorkflowGroup()
    		    	+ "/" + wfk.getWorkflowName();
    		    	
    		    	if(i==0)
    		    	{
    		    		wfsb.append(idkey);
    		    	}
    		    	else
    		    	{
    		    		wfsb.append("~"+idkey);    		    			    		
    		    	}
    		    	command.setWfIds(wfsb.toString());
    		    	i++;

    		    	// remove the selected workflow from available workflows
    		    	for(Workflow awf : command.getWfsAvailListTot())
    		    	{
    		    		// A listed workflow matches only when its name, group name and group
    		    		// account all equal the key; removal happens on wfsAvailList while
    		    		// iteration runs over wfsAvailListTot.
    		    		if(StringUtils.equals(awf.getName(),wfk.getWorkflowName()) && StringUtils.equals(awf.getWfGroup().getName(),wfk.getWorkflowGroup()) && StringUtils.equals(awf.getWfGroup().getAccountName(),wfk.getAccountName()))
    		    		{
    		    			command.getWfsAvailList().remove(awf);
    		    		}
    		    	}
    			}
    		}	
    		
    		if(mode.equalsIgnoreCase("new"))
    		{
		    	// Activation time and status are defaulted only when absent, so values already on
		    	// the command survive.
		    	if(command.getActivationTime() == null){
		    		command.setActivationTime(new Timestamp(Calendar.getInstance().getTime().getTime()));
		    	}
		    	if(command.getStatus() == null){
		    		command.setStatus("Active");
		    	}  	
		    	// Preselect the default schedule values for new rules.
				command.setSeconds("*");
				command.setMinutes("*");
				command.setHours("*");
				command.setMonth("*");
				command.setDayOfMonth("*");
				command.setDayOfWeek("?");
    		}
    		
  			// Splits calendars into already selected ones, whose ids go into calIds as
  			// item/Calendars/name joined by tildes, and the rest, which become the available list;
  			// isFirstTime decides whether a separator is needed.
  			ArrayList <ScheduleCalendar> scList = new ArrayList <ScheduleCalendar> ();
  			boolean isFirstTime = true;
  			StringBuffer sb = new StringBuffer();
  			if (command.getCalsAvailListTot()!= null)
  			{		
	  		    for(ScheduleCalendar sc : command.getCalsAvailListTot())
	  		    {	
  			    	boolean isFound = false;
	  				for(String nm : command.getCalendarNames())
	  				{ 					
	  					// A selected name may carry an account prefix that the listed calendar
	  					// lacks: 'acct/Daily' compared with 'Daily' is cut after the first slash
	  					// to 'Daily', while a name compared with a slashed calendar name keeps its
	  					// prefix.
	  					if (nm.contains("/") && !sc.getCalendarName().contains("/"))
	  						nm = nm.substring(nm.indexOf("/")+1);
	  					
	  					if(StringUtils.equals(nm,sc.getCalendarName()))
	  					{	
		  		    	    String idkey = "item/"+"Calendars"
		  		    						+ "/" +nm;
		  		    	
			  		    	if(!isFirstTime)
			  		    	{
			  		    		sb.append("~");			  		    		
			  		    	}
  	  		    			sb.append(idkey);

                            command.setCalIds(sb.toString());
			  		    	isFound = true;
			  		    	isFirstTime = false;	
	  					}
	  				}
	  				
	  				if(!isFound)
	  				{
	  					scList.add(sc);
	  				}
	  		    }  			    
	  		    // The trimmed list replaces the full one fetched earlier, while calsAvailListTot
	  		    // keeps every calendar.
	  		    command.setCalsAvailList(scList);
  		    }	    
    	}
    	catch(Exception ex)
    	{
    		// A failure leaves the command partly populated but still returns it, so the form
    		// renders with whichever lists were filled.
    		ex.printStackTrace();
    	}
    	
    	return command;    	
    }
    /**
     * Builds the list-box models for the page; an exception stops filling at that point, but the
     * model is still returned with the command under 'command'.
     */
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws CommandExecutionException
    {
        Map model = new HashMap();

	    try
	    {
    
		    User _sessionUser = (User)sessionMgr.getUser(request);
            String accountName = "";
            ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);

            // A single session account is preselected by name; zero or several accounts give ALL,
            // which the AS2 sender-id lookup below treats as every account.
            if (_accounts != null && _accounts.size() == 1) 
            {
                accountName = _accounts.get(0).getAccountName();
            }            
            else 
            {
                accountName = "ALL";
            }       

            request.setAttribute("ACCOUNT_NAME", accountName);
            model.put("ACCOUNT_NAME", accountName);  
    	    		
    		// _accounts is reused for the user's active accounts, replacing the session list that
    		// chose accountName.
    		_accounts = groupService.getAccountsList(_sessionUser, "ACTIVE", LocaleContextHolder.getLocale());
    		model.put("ACCOUNTS",lbInputUtil.listDynAccsBox(null,_accounts, true));
    		
    		// SELECT is appended to the returned list, so getRuleTypeList must return a list that
    		// accepts add; the same holds for the icon list below.
    		List <String> ruleTypes = Rule.getRuleTypeList();
    		ruleTypes.add("SELECT");
    		model.put("RULETYPES",lbInputUtil.listDynBAMRulesBox(null,ruleTypes));
    		
    		List <String> pdcList = new ArrayList<String>();
    		// Names come from the connection lookup in formBackingObject; null entries are
    		// dropped, and a null array throws and ends the model building.
    		String [] pdcnames = ((Rule)command).getPdcNames();
    		for(int i=0;i<pdcnames.length;i++)
    		{
    			if (pdcnames[i] != null)
    			{
    				pdcList.add(pdcnames[i]);
    			}	
    		}
    		
    		model.put("RULEPDCS",lbInputUtil.listDynBAMRulePdcsBox(null,pdcList));
    		
    		List <String> ruleIcons =Rule.getRuleIconList();
    		ruleIcons.add("SELECT");
    		model.put("RULEICONS",lbInputUtil.listDynBAMRulesBox(null,ruleIcons));
    		
    		((Rule)command).setMonitor_account(accountName);
    		//send in the account name as the default / preselected listbox item		
    		String wfGroup = request.getParameter("wfgSelect");
    		// The workflow group comes from the wfgSelect parameter, else the session's
    		// WORKFLOW_GROUP, else ALL; a value containing a slash keeps only its second part, so
    		// 'acct/Sales' becomes 'Sales' and 'a/b/c' becomes 'b'.
    		if (wfGroup == null) {
    			wfGroup = (String) request.getSession().getAttribute("WORKFLOW_GROUP");
    		}
    		if (wfGroup == null) {
    			wfGroup = "ALL";
    		}
			if (wfGroup != null) {
				String[] theSplit= wfGroup.split("/");
				if (theSplit != null && theSplit.length > 1) {
					wfGroup = theSplit[1];
				}
    		}
    		// Loads the workflow groups, with their workflow items, for the chosen account and
    		// group.
    		Map wfGroupsForAccount = wfMgrController.getWfItemsSel(request, accountName, wfGroup, true, true); //with wfItem.
    		model.put("WORKFLOW_GROUPS", wfGroupsForAccount);

			// ALL fetches the AS2 sender ids of every account, otherwise only those of the single
			// session account; SELECT is appended, so the returned list must accept add.
			List <String> _AS2SenderIds = "ALL".equalsIgnoreCase(accountName) ? BridgeGateController.getInstance().getAS2SenderIds() : BridgeGateController.getInstance().getAS2SenderIds(accountName);
			_AS2SenderIds.add("SELECT");
			model.put("AS2SERVERIDS",lbInputUtil.listDynBAMAS2ServerIDsBox(null,_AS2SenderIds));
    		
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }            
		model.put("command", command);
        return model;
    }
 
 
	/**
	 * Handles the create submission in stages, each with its own guard so a failure in one does
	 * not stop the next: cron expression, BAM-disabled warning, icon, activation time, then the
	 * save.
	 */
	public ModelAndView createRule(HttpServletRequest request, HttpServletResponse response,
			Rule form, BindException errors)
			throws CommandExecutionException, ServletRequestBindingException, BridgeGateException {

		try {
			// Without recurrence or without a builder, the rule gets the fixed expression '* * * *
			// * ?', so it carries a cron expression whether or not it recurs.
			if (form.isRecurrence() && null != form.getCronExprBuilder()) {
			    form.setCronExpr(form.getCronExprBuilder().toString());
			} else {
			    form.setCronExpr("* * * * * ?"); // default if not set
			}
			if (!"BAM_AS2_UNKNOWN_PARTNERSHIP".equals(form.getRule_type()) && !"BAM_AS2_SEND_MESSAGE_ERRORS".equals(form.getRule_type()) && !"BAM_AS2_RECEIVE_MESSAGE_ERRORS".equals(form.getRule_type())) {
				// A fresh template loader is set before the loop because
				// getWorkflowLogAdapterDetailsForBAM reads it; each selected workflow with BAM
				// logging off adds a line like 'acc/grp/wf - BAM Disabled<br>', and the lines go
				// out as one error message that does not stop the save.
				wftm = new WorkFlowTemplateMaintenance();
				StringBuffer sb = new StringBuffer();
				if (form.getWorkflows() != null && !form.getWorkflows().isEmpty()) {
					Iterator<WorkflowKey> itr = form.getWorkflows().iterator();
					while (itr.hasNext()) {
						WorkflowKey key = itr.next();
						if (key != null && !getWorkflowLogAdapterDetailsForBAM(key)) {
							sb.append(getKeyDisplayString(key)).append(" - ");
							sb.append("BAM Disabled");
							sb.append("<br>");
						}
					}
				}
	    		if(sb.length() > 0){ 
	    			String warning = 
	    				LocalizedText.getLocalizedString("RULE_WORKFLOW_BAM_DISABLED", LocaleContextHolder.getLocale()) + sb.toString(); 
	    			msger.ERR(warning, null);
	    		}
			}
		} catch (Throwable e) {
		}
		try {
	    	// The icon request attribute overrides the bound value only on POST and only when
	    	// non-empty, the same rule createBinder applies.
	    	String icon = (String)request.getAttribute("icon");
	    	if (("POST").equals(request.getMethod())) {
	    		if (icon != null && !icon.isEmpty()) {
	    			form.setIcon(icon);
	    		}
	    	}
		} catch (Throwable e) {
		}

		try {
	    	if (("POST").equals(request.getMethod())) { 
	    		Date activationDate = null;
	    		// The time string is taken as hours and minutes and gets ':00' appended, so
	    		// '14:30' becomes '14:30:00'; no time means midnight, and no date clears the
	    		// activation time to null.
	    		if (form.getActivationDateStr() != null && form.getActivationDateStr().length() > 0) 
	    			activationDate = GeneralUtil.parseDateyyyyMMdd(
	    			    form.getActivationDateStr(), 
	    			    ((form.getActivationTimeStr() != null && form.getActivationTimeStr().length() > 0) ? form.getActivationTimeStr() + ":00" : "00:00:00"));
	    		if (activationDate != null) {
	    			form.setActivationTime(new java.sql.Timestamp(activationDate.getTime()));
	    		} else {
	    			form.setActivationTime(null);
	    		}
	    	}

		} catch (Throwable e) {
		}

        String randomUUID = (String) request.getAttribute("randomUUID");
        // A null randomUUID always saves, while one equal to the stored previous value skips the
        // save but still redirects; the stored value is updated before saving, so it counts as
        // seen even if the save fails.
        if (randomUUID == null || (randomUUID != null && !randomUUID.equalsIgnoreCase(getPrevRandomUUID()))) {
            setPrevRandomUUID(randomUUID);

		try {

			try {

				ArrayList<Rule> rules = new ArrayList<Rule>(1);
				// One Rule copy per selected workflow, each carrying that workflow's account,
				// group and name; an empty selection saves an empty batch.
				if (!"BAM_AS2_UNKNOWN_PARTNERSHIP".equals(form.getRule_type()) && !"BAM_AS2_SEND_MESSAGE_ERRORS".equals(form.getRule_type()) && !"BAM_AS2_RECEIVE_MESSAGE_ERRORS".equals(form.getRule_type())) {
					for (WorkflowKey key: form.getWorkflows())
					{
						Rule newRule = new Rule(form);
						newRule.setMonitor_account(key.getAccountName());
						newRule.setMonitor_wf_group(key.getWorkflowGroup());
						newRule.setMonitor_workflow(key.getWorkflowName());
						rules.add(newRule);
					}
				} else {
	    			// AS2 rules are not bound to a workflow: one rule is saved for the single
	    			// session account, or for ALL when the session has zero or several accounts,
	    			// with empty group and workflow.
	    			String accountName = "";
	    			ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
	    			if (_accounts != null && _accounts.size() == 1) 
	    			{
	    				accountName = _accounts.get(0).getAccountName();
	    			}	    		
	    			else
	    			{
	    				accountName = "ALL";
	    			}
					Rule newRule = new Rule(form);
					newRule.setMonitor_account(accountName);
					newRule.setMonitor_wf_group("");
					newRule.setMonitor_workflow("");
					rules.add(newRule);
				}
				// All rules of the submission go to the persister in one call; the localized
				// success message is queued before the per-rule user events are logged.
				BridgegatePersister.getInstance().saveBamRules(rules);
				msger.INFO(LocalizedText.getLocalizedString("RULE_SAVED", LocaleContextHolder.getLocale()),
		                "Success. Rule "+ form.getDescription() + " was successfully created. ");

				try {
					for (Rule r : rules) {
						// Each rule's status picks the audit action: Active, in any case, logs an
						// enable event and any other status logs a disable event.
						r.setPortalUserEventActionType("Active".equalsIgnoreCase(r.getStatus()) ? "BAM_RULE_ENABLED" : "BAM_RULE_DISABLED");
						WebUtil.logUserEvent(null, null, sessionMgr, request, LocaleContextHolder
						.getLocale(), null, null, r);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception ex)
			{
				ex.printStackTrace();
				msger.ERR("Failed. Rule " + form.getDescription() + " was not created. " + ex.getMessage(), null);
			}	
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
        }
        // The redirect carries the session user's id as an encrypted query string, so a session
        // user must exist.
        User user = (User)sessionMgr.getUser(request);
        String paramStr = user.getId(); 

    	return new ModelAndView(getSuccessView()+"?"+QueryCrypt.encrypt(request, paramStr));
	}


	/**
	 * Reconciles the stored rules of the form's group with the submitted selection: kept workflows
	 * update their stored rule, newly selected ones get a new rule in the same group, and dropped
	 * ones are saved with status DELETE, all in one batch.
	 */
	public ModelAndView modifyRule(HttpServletRequest request, HttpServletResponse response,
			Rule form, BindException errors)
			throws CommandExecutionException, ServletRequestBindingException {

        try {
			if (form.isRecurrence() && null != form.getCronExprBuilder()) {
                form.setCronExpr(form.getCronExprBuilder().toString());
			} else {
			    form.setCronExpr("* * * * * ?"); // default if not set
			}
			
			if (!"BAM_AS2_UNKNOWN_PARTNERSHIP".equals(form.getRule_type()) && !"BAM_AS2_SEND_MESSAGE_ERRORS".equals(form.getRule_type()) && !"BAM_AS2_RECEIVE_MESSAGE_ERRORS".equals(form.getRule_type())) {
				wftm = new WorkFlowTemplateMaintenance();
				StringBuffer sb = new StringBuffer();
				if (form.getWorkflows() != null && !form.getWorkflows().isEmpty()) {
					Iterator<WorkflowKey> itr = form.getWorkflows().iterator();
					while (itr.hasNext()) {
						WorkflowKey key = itr.next();
						if (key != null && !getWorkflowLogAdapterDetailsForBAM(key)) {
							sb.append(getKeyDisplayString(key)).append(" - ");
							sb.append("BAM Disabled");
							sb.append("<br>");
						}
					}
				}
	    		if(sb.length() > 0){ 

	    			String warning = 
	    				LocalizedText.getLocalizedString("RULE_WORKFLOW_BAM_DISABLED", LocaleContextHolder.getLocale()) + sb.toString(); 
	    			msger.ERR(warning, null);
	    		}
			}
		} catch (Throwable e) {
		}
        
        User user = (User)sessionMgr.getUser(request);
        String paramStr = user.getId();

    	// Holds the group's stored rules by workflow key; entries are removed as the form claims
    	// them, so whatever remains afterwards must be deleted. Matching relies on WorkflowKey
    	// equality by value, since the keys here and from the form are built separately.
    	Map<WorkflowKey, Rule> ruleMap = new HashMap<WorkflowKey, Rule>();

				try {
					
					ArrayList<Rule> rules = new ArrayList<Rule>(1);

					// A group id of zero or less loads nothing, so every selected workflow becomes
					// a new rule and nothing is deleted.
					if (form.getGroup_id() > 0){
						try {
							
							List<ArrayList<Rule>> groupRuleList = BridgegatePersister.getInstance().getBamRulesGrouped();
							
            				Iterator<ArrayList<Rule>> itr = groupRuleList.iterator();
            				while(itr.hasNext()){
            					ArrayList<Rule> ruleList = itr.next();
            					Rule firstRule = ruleList.get(0);
            					if (firstRule != null && firstRule.getGroup_id() == form.getGroup_id()){
            										
            						try{
            							Iterator<Rule> itr2 = ruleList.iterator();
            							while(itr2.hasNext()){
            								Rule aRule = itr2.next();
            								
            								WorkflowKey wfKey = new WorkflowKey(aRule.getMonitor_account(), aRule.getMonitor_wf_group(), aRule.getMonitor_workflow());											            
            								ruleMap.put(wfKey, aRule);
            							}
            						}
            						catch(Exception ex){
            							Log.error(this.getClass(), " " + ex.getMessage());
            							ex.printStackTrace();
            						}
            					}
            				}
						} catch (Exception ex) {
							ex.printStackTrace();
						}        		
            		}

					if (!"BAM_AS2_UNKNOWN_PARTNERSHIP".equals(form.getRule_type()) && !"BAM_AS2_SEND_MESSAGE_ERRORS".equals(form.getRule_type()) && !"BAM_AS2_RECEIVE_MESSAGE_ERRORS".equals(form.getRule_type())) {
						// Modify existing rules to exact match of what is in modify form.
						for (WorkflowKey key: form.getWorkflows())
						{
							Rule modifyRule = null;
	
							// An existing rule is copied and keeps its stored id so the save
							// updates it; otherwise a new rule from the form gets the form's group
							// id and the key's account, group and workflow.
							if (ruleMap.get(key) != null){
								modifyRule = new Rule(ruleMap.get(key));
								modifyRule.setId(ruleMap.get(key).getId());
								ruleMap.remove(key);
							}
							else{
								modifyRule = new Rule(form);
								modifyRule.setGroup_id(form.getGroup_id());
								modifyRule.setMonitor_account(key.getAccountName());
								modifyRule.setMonitor_wf_group(key.getWorkflowGroup());
								modifyRule.setMonitor_workflow(key.getWorkflowName());
							}
							
							// On either path every listed field is then overwritten from the form,
							// so a kept rule keeps only its id, group and monitored workflow from
							// storage.
							modifyRule.setAs2_id(form.getAs2_id());
							modifyRule.setDescription(form.getDescription());
							modifyRule.setSubject(form.getSubject());
							modifyRule.setEmail(form.getEmail());
							modifyRule.setEmailwarn(form.getEmailwarn());
							modifyRule.setStatus(form.getStatus());
							modifyRule.setIcon(form.getIcon());
							modifyRule.setInterval(form.getInterval());
							modifyRule.setName(form.getName());
							modifyRule.setWarn_interval(form.getWarn_interval());
							modifyRule.setRule_type(form.getRule_type());
							modifyRule.setAutoResolve(form.isAutoResolve());
							modifyRule.setRule_pdc(form.getRule_pdc());
							modifyRule.setRule_pdc_warn(form.getRule_pdc_warn());
							modifyRule.setCronExpr(form.getCronExpr());
							modifyRule.setRecurrence(form.isRecurrence());
							// A new TreeSet gives each rule its own sorted copy of the calendar
							// names instead of the form's collection.
							modifyRule.setCalendarNames(new TreeSet<String>(form.getCalendarNames()));
							modifyRule.setActivationDateStr(form.getActivationDateStr());
							modifyRule.setActivationTimeStr(form.getActivationTimeStr());

							// Same date and time handling as createRule, done per rule; a parse
							// failure leaves the activation time of the copied or new rule
							// unchanged.
							try {
					    		Date activationDate = null;
					    		if (form.getActivationDateStr() != null && form.getActivationDateStr().length() > 0) 
					    			activationDate = GeneralUtil.parseDateyyyyMMdd(
					    			    form.getActivationDateStr(), 
					    			    ((form.getActivationTimeStr() != null && form.getActivationTimeStr().length() > 0) ? form.getActivationTimeStr() + ":00" : "00:00:00"));
					    		if (activationDate != null) {
					    			modifyRule.setActivationTime(new java.sql.Timestamp(activationDate.getTime()));
					    		} else {
					    			modifyRule.setActivationTime(null);
					    		}
							} catch (Exception e) {
							}

							rules.add(modifyRule);
						}
	    			} else {
	    				// AS2 unknown partnership and AS2 message error rules.
						Rule modifyRule = null;
						// AS2 rules have no workflow selection, so the stored rule is matched by
						// the form's own monitored account, group and workflow, which the
						// submitted form must carry.
						WorkflowKey key = new WorkflowKey(form.getMonitor_account(), form.getMonitor_wf_group(), form.getMonitor_workflow());

    					if (ruleMap.get(key) != null){
    						modifyRule = new Rule(ruleMap.get(key));
    						modifyRule.setId(ruleMap.get(key).getId());
    						ruleMap.remove(key);
    					}
    					else{
    						modifyRule = new Rule(form);
    						modifyRule.setGroup_id(form.getGroup_id());
    						modifyRule.setMonitor_account(key.getAccountName());
    						modifyRule.setMonitor_wf_group(key.getWorkflowGroup());
    						modifyRule.setMonitor_workflow(key.getWorkflowName());
						}

						modifyRule.setAs2_id(form.getAs2_id());
						modifyRule.setDescription(form.getDescription());
						modifyRule.setSubject(form.getSubject());
						modifyRule.setEmail(form.getEmail());
						modifyRule.setEmailwarn(form.getEmailwarn());
						modifyRule.setStatus(form.getStatus());
						modifyRule.setIcon(form.getIcon());
						modifyRule.setInterval(form.getInterval());
						modifyRule.setName(form.getName());
						modifyRule.setWarn_interval(form.getWarn_interval());
						modifyRule.setRule_type(form.getRule_type());
						modifyRule.setAutoResolve(form.isAutoResolve());
						modifyRule.setRule_pdc(form.getRule_pdc());
						modifyRule.setRule_pdc_warn(form.getRule_pdc_warn());
						modifyRule.setCronExpr(form.getCronExpr());
						modifyRule.setRecurrence(form.isRecurrence());
						modifyRule.setCalendarNames(new TreeSet<String>(form.getCalendarNames()));
						modifyRule.setActivationDateStr(form.getActivationDateStr());
						modifyRule.setActivationTimeStr(form.getActivationTimeStr());

						try {
				    		Date activationDate = null;
				    		if (form.getActivationDateStr() != null && form.getActivationDateStr().length() > 0) 
				    			activationDate = GeneralUtil.parseDateyyyyMMdd(
				    			    form.getActivationDateStr(), 
				    			    ((form.getActivationTimeStr() != null && form.getActivationTimeStr().length() > 0) ? form.getActivationTimeStr() + ":00" : "00:00:00"));
				    		if (activationDate != null) {
				    			modifyRule.setActivationTime(new java.sql.Timestamp(activationDate.getTime()));
				    		} else {
				    			modifyRule.setActivationTime(null);
				    		}
						} catch (Exception e) {
						}
		
						rules.add(modifyRule);
					}

					// Stored rules no longer selected join the same batch marked DELETE instead of
					// being removed by a separate call.
					if (ruleMap.size() > 0){ // Remove deleted rules.
						Iterator<WorkflowKey> itr2 = ruleMap.keySet().iterator();
						while (itr2.hasNext())
						{
							WorkflowKey wfKey = itr2.next();
							Rule deleteRule = ruleMap.get(wfKey);
							deleteRule.setStatus("DELETE");
							rules.add(deleteRule);
						}
					}

					BridgegatePersister.getInstance().saveBamRules(rules);
					msger.INFO(LocalizedText.getLocalizedString("RULE_SAVED", LocaleContextHolder.getLocale()),
			                "Success. Rule "+ form.getDescription() + " was successfully modified. ");

					try {
						for (Rule r : rules) {
						    // Every rule in the batch, including those marked DELETE, is logged as
						    // a modification.
						    r.setPortalUserEventActionType("BAM_RULE_MODIFIED");
							WebUtil.logUserEvent(null, null, sessionMgr, request, LocaleContextHolder
							.getLocale(), null, null, r);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}


				} catch (Exception ex)
				{
					ex.printStackTrace();
					msger.ERR("Failed. Rule " + form.getDescription() + " was not modified. " + ex.getMessage(), null);
				}	

            
    	return new ModelAndView(getSuccessView()+"?"+QueryCrypt.encrypt(request, paramStr));
	}


	/**
	 * On POST, copies icon and status from request attributes onto the command; ACTIVE and
	 * INACTIVE map to 'Active' and 'InActive' ignoring case, and any other status leaves the
	 * command unchanged.
	 */
	@Override
	protected ServletRequestDataBinder createBinder(
			HttpServletRequest request, Object command)
			throws Exception {
		ServletRequestDataBinder binder = super.createBinder(request, command);
	    String status = (String) (request.getAttribute("status"));
	    String icon = (String) request.getAttribute("icon");
    	if (("POST").equals(request.getMethod())) {
    		if (icon != null && !icon.isEmpty()) {
    			((Rule)command).setIcon(icon);
    		}
    		if (status != null && !status.isEmpty() && "ACTIVE".equalsIgnoreCase(status)) {
    			((Rule)command).setStatus("Active");
    		} else if (status != null && !status.isEmpty() && "INACTIVE".equalsIgnoreCase(status)) {
    			((Rule)command).setStatus("InActive");
    		}
    	}
		return binder;
	}


	/**
	 * MODE newRule opens a blank create form: it is never treated as a submission, and MODE is
	 * rewritten to new so formBackingObject applies the new-rule defaults. Any other mode counts
	 * as a submission only on POST.
	 */
	protected boolean isFormSubmission(HttpServletRequest request) 
    {
    	boolean retVal = false;
        String mode = (String)request.getAttribute("MODE");
        if ("newRule".equals(mode)) {
        	retVal = false;
    	    request.setAttribute("MODE", "new");
        }
        else {
        	retVal =  ("POST").equals(request.getMethod());
        }
        return retVal;
    }
    
    /**
     * Joins account, group and workflow with slashes, e.g. acc/grp/wf, for the BAM-disabled
     * warning.
     */
    public String getKeyDisplayString(WorkflowKey key) {
		String keyString = 
			key.getAccountName() + "/" +
			key.getWorkflowGroup() + "/" +
			key.getWorkflowName(); 
    	return keyString;
    }

	/**
	 * Returns false when the workflow cannot be loaded or loading throws, so such workflows are
	 * reported as BAM disabled; wftm must be assigned first, which only createRule and modifyRule
	 * do.
	 */
	public boolean getWorkflowLogAdapterDetailsForBAM(WorkflowKey key) {
		boolean bamEnabled = false;
		try {
			Workflow masterWf = wftm.loadWfFromWfGroup(key.getAccountName(), key.getWorkflowGroup(), key.getWorkflowName());
			if (masterWf != null) {
			   bamEnabled = masterWf.isLogAdapterDetailsForBAM();
			}
		} catch (Exception ex) {
			Log.error(this.getClass()," getWorkflowBAMEnabled() error getting BAM Enabled for workflow" + key, ex);
		}
		return bamEnabled;
	}

    public static String getPrevRandomUUID() {
        return prevRandomUUID;
    }


    public static void setPrevRandomUUID(String randomUUID) {
        prevRandomUUID = randomUUID;
    }
    /**
     * Supplies the calendar lists in formBackingObject; if it is unset, those lookups throw and
     * are only logged.
     */
    private IScheduleService scheduleService;

    public IScheduleService getScheduleService() {
        return scheduleService;
    }

    public void setScheduleService(IScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }
}
