package com.norsalor.bridgegate.web4.workflow.svc;

import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotField;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service contract for workflows, workflow groups, their executed files, archives, data depots and
 * user event logging. Most lookups take account and group names as plain strings and report
 * failures as CommandExecutionException.
 */
public interface IWorkFlowService {

    /**
     *
     * @param accountMgrList
     * @param locale
     * @return
     * @throws CommandExecutionException
     */
    public Map getWFGroupNamesByAcc(ArrayList<Account> accountMgrList, Locale locale) throws CommandExecutionException;

    /**
     *
     * @param accountMgrList
     * @param locale
     * @return
     * @throws CommandExecutionException
     */
    public Map getWFsByAcc(ArrayList<Account> accountMgrList, Locale locale) throws CommandExecutionException;

    /**
     *
     * @param wfss
     * @param isNew
     * @param locale
     * @return
     */
    public Map saveWorkflowUpdates(List<Workflow> wfss, boolean isNew, Locale locale);

    /**
     *
     * @param wfss
     * @param isNew
     * @param locale
     * @param isAutoPrcSched
     * @param isStageWfMode
     * @return
     */
    public Map saveWorkflowUpdates(List<Workflow> wfss, boolean isNew, Locale locale, boolean isAutoPrcSched, boolean isStageWfMode);

    /**
     *
     * @param wfss
     * @param isNew
     * @param locale
     * @param isAutoPrcSched
     * @param isStageWfMode
     * @param b
     * @return
     */
    public Map saveWorkflowUpdates(List<Workflow> wfss, boolean isNew, Locale locale, boolean isAutoPrcSched, boolean isStageWfMode, boolean b);

    /**
     *
     * @param accountName
     * @param wfgName
     * @param wfName
     * @param locale
     * @return
     * @throws CommandExecutionException
     */
    public Map getSingleWfByNm(String accountName, String wfgName,
                                        String wfName, Locale locale) throws CommandExecutionException;

    /**
     *
     * @param wfgs
     * @param locale
     * @return
     * @throws CommandExecutionException
     */
    public Map getWFsByWfgs(ArrayList<WorkflowGroup> wfgs, Locale locale) throws CommandExecutionException;

    /**
     *
     * @param wfgs
     * @param locale
     * @param isFromScheduler
     * @return
     * @throws CommandExecutionException
     */
    public Map getWFsByWfgs(ArrayList<WorkflowGroup> wfgs, Locale locale, boolean isFromScheduler) throws CommandExecutionException;

    /**
     *
     * @param accountName
     * @param wfgName
     * @param wfName
     * @param locale
     * @param wfNamePattern
     * @return
     * @throws CommandExecutionException
     */
    public Map getExecutedFiles(String accountName, String wfgName,
                                String wfName, Locale locale, String wfNamePattern) throws CommandExecutionException;

    /**
     * Removes one execution file of a workflow, chosen by account, group, workflow name, name
     * pattern and file name.
     */
    public Map deleteProcExecFile(String accountName, String wfgName,
                                        String wfName, String wfNamePattern, Locale locale, String file) throws CommandExecutionException;

    /**
     *
     * @param accountName
     * @param wfgName
     * @param wfName
     * @param wfNamePattern
     * @param file
     * @param locale
     * @param response
     * @param execution
     * @return
     * @throws CommandExecutionException
     */
    public Map getProcExecFile(String accountName, String wfgName,
                                     String wfName, String wfNamePattern, String file,
                                     Locale locale, HttpServletResponse response, String execution) throws CommandExecutionException;

    /**
     *
     * @param accName
     * @param wfgName
     * @param wfName
     * @param wfNamePattern
     * @param locale
     * @param iterator
     * @return
     * @throws CommandExecutionException
     */
    public Map<String, Workflow> processWfItem(String accName, String wfgName, String wfName, String wfNamePattern, Locale locale, String iterator) throws CommandExecutionException;

    /**
     *
     * @param account
     * @param actionname
     * @param actionuser
     * @param description
     * @param locale
     */
    public void logUserEvent(Account account, String actionname, User actionuser, String description, Locale locale) throws CommandExecutionException;

    /**
     * Logging a User Event for a workflow
     *
     * @param wf
     * @param item
     * @param user
     * @param req
     * @param locale
     */
    public void logUserEvent(Workflow wf, IWorkflowItem item, SessionManager user,
                             HttpServletRequest req, Locale locale) throws CommandExecutionException;

    /**
     * Logging a User Event for a workflow and a Schedule
     *
     * @param wf
     * @param item
     * @param user
     * @param req
     * @param locale
     * @param svc
     * @param schedule
     */
    public void logUserEvent(Workflow wf, IWorkflowItem item, SessionManager user,
                             HttpServletRequest req, Locale locale, Service svc, Schedule schedule) throws CommandExecutionException;

    /**
     * To update the workflow executions
     *
     * @param wf
     */
    public void updateWorkflowArchive(Workflow wf);

    /**
     *
     * @param wfs
     */
    public void retrieveWorkflowArchiveInfo(List<Workflow> wfs);

    /**
     *
     * @param files
     * @param accName
     * @param wfgName
     * @param wfName
     * @param locale
     * @param fileitems
     * @return
     * @throws CommandExecutionException
     */
    public Map<String, Workflow> processSelectFiles(ArrayList files,
                                                                           String accName, String wfgName, String wfName, Locale locale,
                                                                           String fileitems) throws CommandExecutionException;

    /**
     *
     * @param accountName
     * @param locale
     * @return
     * @throws CommandExecutionException
     */
    public ArrayList<DataDepot> getDataDepots(String accountName,
                                              Locale locale) throws CommandExecutionException;

    /**
     * Looks up one data depot by account and depot name.
     */
    public DataDepot getDataDepot(String accountName, String dataDepotName,
                                  Locale locale) throws CommandExecutionException;

    /**
     *
     * @param dataDepot
     * @param locale
     * @return
     * @throws CommandExecutionException
     */
    public ArrayList<DataDepotField> getDataDepotFields(
            DataDepot dataDepot, Locale locale) throws CommandExecutionException;

    /**
     * Lists workflows for an account within a named workflow group.
     */
    public Map getWfsByAcct(String accountName, String wfgName,
                                  Locale locale) throws CommandExecutionException;

    public Map getWFsByWfg(String accName, String wfgName,
                                 String wfName, Locale locale) throws CommandExecutionException;

    /**
     * maxWfCnt is a String, so any parsing into a count, and its failure mode, happens in the
     * implementation.
     */
    public Map getWFByName(String acctName, String wfName, String maxWfCnt, String wfgNm, Locale locale) throws CommandExecutionException;
}
