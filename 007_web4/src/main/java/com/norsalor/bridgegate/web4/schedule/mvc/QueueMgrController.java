/*
 * Serves the queue management page through one handler that reads the OPTION request attribute.
 * Depending on it, the handler asks the schedule service for queue lists, scheduled or running
 * processes, one workflow's outbound items, an item removal, or a schedule log. Each branch merges
 * the service's returned map into one model, which always also carries the option and the
 * session's account list and goes to the configured view. The DATASRC_DEST branch stores the
 * QUEUE_MAP entry in the HTTP session so a later OUTBNDQUE request can read it, and the scheduled,
 * running, outbound-item and removal branches drop that entry.
 */
package com.norsalor.bridgegate.web4.schedule.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class QueueMgrController extends ExtMultiActionController {

    
    private ListBoxInputUtil lbInputUtil;
    private IScheduleService scheduleService;

    private SessionManager sessionMgr;
    
    /**
     * View name injected through its setter and used for every outcome of listQueues.
     */
    private String listQueuesView;
    
    public String getListQueuesView() {
        return listQueuesView;
    }

    public void setListQueuesView(String listQueuesView) {
        this.listQueuesView = listQueuesView;
    }

    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    public IScheduleService getScheduleService() {
        return scheduleService;
    }

    public void setScheduleService(IScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    public ListBoxInputUtil getLbInputUtil() {
        return lbInputUtil;
    }

    public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
        this.lbInputUtil = lbInputUtil;
    }

    public QueueMgrController() {

    }

    public ModelAndView listQueues(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {

        // Inputs come from request attributes rather than parameters, so an unset attribute reads
        // as null. A null or unknown option matches no branch and leaves only the two entries
        // added at the end.
        String queOption = (String)request.getAttribute("OPTION");        
        ArrayList<Account> _sessAccs = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
        Map model = new HashMap();
        
        if(StringUtils.equalsIgnoreCase(queOption, "DATASRC_DEST")) { 

            model.putAll(scheduleService.queManagerList(_sessAccs, LocaleContextHolder.getLocale()));
            // Kept in the session for the OUTBNDQUE step, which looks up one
            // account/group/workflow key in it.
            request.getSession().setAttribute("QUEUE_MAP", model.get("QUEUE_MAP"));
        
        } else if (StringUtils.equalsIgnoreCase(queOption, "SCHEDULED")) {
            
            model.putAll(scheduleService.getScheduleQueue("SCHEDULED", LocaleContextHolder.getLocale()));
            // Must follow getScheduleQueue, because it reads SCHEDULE_PROCESS_MODEL from the map
            // that call just merged in.
            model.putAll(scheduleService.dispScheduleProcess(_sessAccs, (HashMap)model.get("SCHEDULE_PROCESS_MODEL"), LocaleContextHolder.getLocale()));
            request.getSession().removeAttribute("QUEUE_MAP");
            
        } else if (StringUtils.equalsIgnoreCase(queOption, "RUNNING")) {

            model.putAll(scheduleService.getScheduleQueue("RUNNING", LocaleContextHolder.getLocale()));
            model.putAll(scheduleService.dispScheduleProcess(_sessAccs, (HashMap)model.get("SCHEDULE_PROCESS_MODEL"), LocaleContextHolder.getLocale()));
            request.getSession().removeAttribute("QUEUE_MAP");
            
        }  else if (StringUtils.equalsIgnoreCase(queOption, "OUTBNDQUE")) {

            // Null if no DATASRC_DEST request stored the map earlier in this session, or if a
            // later branch removed it; either way it is passed to the service as is.
            HashMap queueMap = (HashMap) request.getSession().getAttribute("QUEUE_MAP");
            String queueMapKey = (String) request.getAttribute("ACCOUNT_WFGROUP_WF_KEY");
            model.putAll(scheduleService.getOutboundQueueByWf(queueMapKey, queueMap, LocaleContextHolder.getLocale()));
            // The map is used once, so showing another workflow's items needs a new DATASRC_DEST
            // request first.
            request.getSession().removeAttribute("QUEUE_MAP");
        
        }  else if (StringUtils.equalsIgnoreCase(queOption, "QUEITEMREMVD")) {

            User user = (User) sessionMgr.getUser(request);
            String transId = (String)request.getAttribute("TRANS_ID");
            String wfItemId = (String)request.getAttribute("WORKFLOW_ITEM_ID");
            model.putAll(scheduleService.removeQueuedItem(user, transId, wfItemId,LocaleContextHolder.getLocale()));
            request.getSession().removeAttribute("QUEUE_MAP");
        
        } else if (StringUtils.equalsIgnoreCase(queOption, "SCHEDVIEWLOG")) {
        
            String accountName = (String)request.getAttribute("ACCOUNT_NAME");
            String scheduleKey = (String)request.getAttribute("SCHEDULE_NAME");
            String isAdminSchedule = (String)request.getAttribute("IS_SYSTEM_SCHEDULE");
            String wfGroup = (String)request.getAttribute("WORKFLOW_GROUP");
            // Unlike the other named branches, this one leaves any stored QUEUE_MAP in the
            // session.
            model.putAll(scheduleService.getScheduleLog(accountName, scheduleKey, isAdminSchedule, wfGroup, LocaleContextHolder.getLocale()));
            
        }
        
        model.put("queOption", queOption); //string option
        model.put("accounts", _sessAccs); //account ref list
        
        return new ModelAndView(getListQueuesView(), "model", model);
    }

    public void afterPropertiesSet() throws Exception {
    }
}
