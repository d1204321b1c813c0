/*
 * Serves the message queue pages: listing the queues, creating a queue and saving edits to several
 * queues posted in one form. Each handler reads the current user and that user's account list from
 * SessionManager and passes them, with the current locale, to IBGServicesService, which fills the
 * model or acts on the form. Requests to the edit URI count as form submissions even when not
 * posted, and for posted edits both the binder and editMsgQue turn indexed row parameters into a
 * list of MsgQueParams on the form object. Creation and edit redirect to the list view once the
 * service call succeeds and turn a failure into a CommandExecutionException, while a failure
 * during listing only prints the stack trace.
 */
package com.norsalor.bridgegate.web4.workflow.proc.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.proc.MsgQueParams;
import com.norsalor.bridgegate.web4.workflow.proc.svc.IBGServicesService;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class BGServicesFormMgrController extends ExtAbstractMultiFormController
{
    /**
     * Set through its setter; referenceData and all three handlers call it, so it must be set
     * before requests arrive.
     */
    private IBGServicesService bgservicesService;
    private SessionManager sessionMgr;
    /**
     * Used only by referenceData, to build the account list box when the user does not have
     * exactly one account.
     */
    private ListBoxInputUtil lbInputUtil;

    /**
     * Serves both as the view name rendered by listMsgQue and as the path after the fixed prefix
     * in the redirects of editMsgQue and newMsgQue.
     */
    private String listMsgQueView;

    public BGServicesFormMgrController()
    {

    }

    public IBGServicesService getBgservicesService()
    {
        return bgservicesService;
    }

    public void setBgservicesService(IBGServicesService service)
    {
        this.bgservicesService = service;
    }

    /**
     * @return the listMsgQueView
     */
    public String getListMsgQueView()
    {
        return listMsgQueView;
    }

    /**
     * @param listMsgQueView the listMsgQueView to set
     */
    public void setListMsgQueView(String listMsgQueView)
    {
        this.listMsgQueView = listMsgQueView;
    }

    public SessionManager getSessionMgr()
    {
        return sessionMgr;
    }

    public void setSessionMgr(SessionManager sessionMgr)
    {
        this.sessionMgr = sessionMgr;
    }

    /**
     * @return the lbInputUtil
     */
    public ListBoxInputUtil getLbInputUtil()
    {
        return lbInputUtil;
    }

    /**
     * @param lbInputUtil the lbInputUtil to set
     */
    public void setLbInputUtil(ListBoxInputUtil lbInputUtil)
    {
        this.lbInputUtil = lbInputUtil;
    }



    public void afterPropertiesSet() throws Exception
    {
    }

    /**
     * A new MsgQueParams is made for each request, so its row list starts null until createBinder
     * or editMsgQue fills it.
     */
    protected Object formBackingObject(HttpServletRequest request)
            throws Exception
    {
        MsgQueParams command = new MsgQueParams();

        
        return command;
    }

    /**
     * The edit URI counts as a submission for any HTTP method, so even a GET to it takes the
     * submission path; any other URI is a submission only when posted. The URI is compared
     * exactly, so a trailing slash makes it a different URI.
     */
    protected boolean isFormSubmission(HttpServletRequest request)
    {
        boolean retVal = false;
        
        String reqAction = request.getRequestURI();
        
        if("/bridgegate/ops/proc/msgqueues/edit".equals(reqAction) )
        {
            retVal=true;
        }
        else
        {
            retVal = "POST".equals(request.getMethod());
        }
        return retVal;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected Map referenceData(HttpServletRequest request, Object object,
            Errors errors) throws CommandExecutionException
    {

        Map model = new HashMap();
        
        // MODE, SELECTED_MSGQUE_KEY and SELECTED_MSGQUE are read from request attributes, not
        // parameters, so they are null unless earlier request handling set them.
        String mode = (String) request.getAttribute("MODE");
        
        String selectedMsgQueKey=(String)request.getAttribute("SELECTED_MSGQUE_KEY");
        model.put("SELECTED_MSGQUE_KEY",selectedMsgQueKey);
        
        User user = (User) sessionMgr.getUser(request);
        ArrayList<Account> _accounts = 
                (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        
        String selectedMsgQue=null;
        
        selectedMsgQue=(String)request.getAttribute("SELECTED_MSGQUE");
        
        // Defaults are prepared only in new mode. With exactly one account its name is used; with
        // none, several or a null list the name becomes ALL and an account list box is added to
        // the model.
        if(mode != null && mode.equals("new"))
        {
            String accountName="";
            
            if(_accounts!=null && _accounts.size()==1)
            {
                accountName = _accounts.get(0).getAccountName();
            }
            else
            {
                accountName = "ALL";
                
                model.put("ACCNTS_LIST",lbInputUtil.listDynAccsBox(accountName, _accounts,true));
            }
            request.setAttribute("ACCOUNT_NAME",accountName);
            model.put("ACCOUNT_NAME",accountName);
            
            ((MsgQueParams)object).setAccountName(accountName);
            
            // The default queue name is this fixed prefix followed by the account name, so a sole
            // account acct gives a name ending in /acct, while ALL leaves just the prefix with its
            // trailing slash.
            String defaultQname = "bridgegate/";
            
            if(accountName!=null && !accountName.equals("ALL"))
                defaultQname+=accountName;
            
            ((MsgQueParams)object).setQueueName(defaultQname);
            
        }
        
        try
        {
            // From here on the model is the map the service returns; if the service throws, the
            // exception is only printed and the model keeps the entries put above.
            model = bgservicesService
                    .getMsgQueues(model,user,_accounts,LocaleContextHolder.getLocale());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // These are put after the service call, so they appear in whichever map the service
        // returned.
        model.put("SELECTED_MSGQUE",selectedMsgQue);
        model.put("MODE",mode);
       
      
        
        return model;
    }
    
    /**
     * Collects every posted row that has a non-empty queue name, hands them to the service, then
     * redirects to the list view when the service call succeeds.
     */
    public ModelAndView editMsgQue(HttpServletRequest request,
            HttpServletResponse response, MsgQueParams form, BindException errors)
                    throws CommandExecutionException,
                    ServletRequestBindingException
    {
        
        Map model = new HashMap();

        User user = (User) sessionMgr.getUser(request);

        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr
                .getAccountRefs(request);

        // Collects one entry per posted row, where each row is found through its queueId
        // parameter.
        ArrayList<MsgQueParams> MsgQueParamsList = new ArrayList<MsgQueParams>();
        
        Enumeration enumer = request.getParameterNames();

        while(enumer.hasMoreElements())
        {
            String key = (String) enumer.nextElement();

            if(key.startsWith("queueId"))
            {
                // The text after the seven-character queueId prefix is the row suffix, so queueId3
                // reads accountId3, accountName3, queueName3 and queueType3, and a bare queueId
                // reads the unsuffixed names.
                String rowIndex = (key != null && key.length() > 7) ? key
                        .substring(7) : "";
                String accountId = ServletRequestUtils.getStringParameter(
                        request, "accountId" + rowIndex, null);
                
                String accountName = ServletRequestUtils.getStringParameter(
                        request, "accountName" + rowIndex, null);
                
                String queueId = ServletRequestUtils.getStringParameter(
                        request, "queueId" + rowIndex, null);
                
                String queueName = ServletRequestUtils.getStringParameter(
                        request, "queueName" + rowIndex, null);

                String queueType = ServletRequestUtils.getStringParameter(
                        request, "queueType" + rowIndex, null);

                // Rows whose queue name is missing or empty are dropped, so a blanked name leaves
                // that row out of the list sent to the service.
                if(queueName!=null && queueName.length()>0)
                {
                    MsgQueParams mqp = new MsgQueParams();
                    mqp.setAccountId(accountId);
                    mqp.setAccountName(accountName);
                    mqp.setQueueId(queueId);
                    mqp.setQueueName(queueName);
                    mqp.setQueueType(queueType);
                    MsgQueParamsList.add(mqp);
                }
                
            }
        } 
        
        // Replaces any list createBinder set, so the service gets the rows parsed here, which may
        // be an empty list.
        form.setMsgQueParamsList(MsgQueParamsList);
        
        try
        {
            model = bgservicesService
                    .modMsgQueues(model, user,_accounts, form,
                            LocaleContextHolder.getLocale());
            
        }
        catch(Exception e)
        {
            
            e.printStackTrace();
            // Wrapping and rethrowing means no redirect happens and the failure propagates out of
            // the handler.
            throw new CommandExecutionException(e.getMessage(), e);
        }

        // With the false flag the path is not made relative to the servlet context and is sent as
        // given; the model the service returned is not carried across the redirect.
        return new ModelAndView(new RedirectView("/bridgegate/" + getListMsgQueView(), false));
        
    }
    

    

    /**
     * Fills the model from the service and renders the list view directly; on a service error the
     * trace is printed and the view gets the empty map.
     */
    public ModelAndView listMsgQue(HttpServletRequest request,
            HttpServletResponse response, MsgQueParams form, BindException errors)
                    throws CommandExecutionException,
                    ServletRequestBindingException
    {
        
        Map model = new HashMap();

        User user = (User) sessionMgr.getUser(request);

        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr
                .getAccountRefs(request);
        

        try
        {
            model = bgservicesService
                    .getMsgQueues(model, user,_accounts,
                            LocaleContextHolder.getLocale());
        }
        catch(Exception e)
        {
            
            e.printStackTrace();
        }

        return new ModelAndView(getListMsgQueView(), model);
    }

    public ModelAndView newMsgQue(HttpServletRequest request,
            HttpServletResponse response, MsgQueParams form, BindException errors)
                    throws CommandExecutionException,
                    ServletRequestBindingException
    {
       Map model = new HashMap();

        // QID, AID and MODE come from request attributes and are copied into the model before the
        // service call, which receives that map together with the bound form.
        String msgQueId = (String) request.getAttribute("QID");
        model.put("QID", msgQueId);

        String accountId = (String) request.getAttribute("AID");
        model.put("AID", accountId);

        String mode = (String) request.getAttribute("MODE");
        model.put("MODE", mode);

        User user = (User) sessionMgr.getUser(request);

        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr
                .getAccountRefs(request);
        
        try
        {
            model = bgservicesService
                    .newMsgQueue(model, user, _accounts, form,
                            LocaleContextHolder.getLocale());
        }
        catch(Exception e)
        {
            
            e.printStackTrace();
            throw new CommandExecutionException(e.getMessage(), e);
        }

        // Redirects to the list after the service call succeeds.
        return new ModelAndView(new RedirectView("/bridgegate/" + getListMsgQueView(), false));
        
       
    }
    
    @Override
    @SuppressWarnings("rawtypes")
    protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command) throws Exception 
    {
        // The parent binder is returned unchanged; this override only adds the parsed rows to the
        // command as a side effect.
        ServletRequestDataBinder binder = super.createBinder(request, command);
        
        String reqAction = request.getRequestURI();
        
        //Only do this if a POST and of the editMQ flow
        
        ArrayList<MsgQueParams> MsgQueParamsList = new ArrayList<MsgQueParams>();
        
        // Rows are parsed only for a POST to the edit URI, so any other request leaves the
        // command's list untouched.
        if("POST".equals(request.getMethod()) && "/bridgegate/ops/proc/msgqueues/edit".equals(reqAction) )
        {
            Enumeration enumer = request.getParameterNames();

            while(enumer.hasMoreElements())
            {
                String key = (String) enumer.nextElement();

                if(key.startsWith("queueId"))
                {
                    // Same suffix rule as in editMsgQue: queueId7 is paired with accountId7,
                    // accountName7, queueName7 and queueType7.
                    String rowIndex = (key != null && key.length() > 7) ? key
                            .substring(7) : "";
                    String accountId = ServletRequestUtils.getStringParameter(
                            request, "accountId" + rowIndex, null);
                    
                    String accountName = ServletRequestUtils.getStringParameter(
                            request, "accountName" + rowIndex, null);
                    
                    String queueId = ServletRequestUtils.getStringParameter(
                            request, "queueId" + rowIndex, null);
                    
                    String queueName = ServletRequestUtils.getStringParameter(
                            request, "queueName" + rowIndex, null);

                    String queueType = ServletRequestUtils.getStringParameter(
                            request, "queueType" + rowIndex, null);

                    if(queueName!=null && queueName.length()>0)
                    {
                        MsgQueParams mqp = new MsgQueParams();
                        mqp.setAccountId(accountId);
                        mqp.setAccountName(accountName);
                        mqp.setQueueId(queueId);
                        mqp.setQueueName(queueName);
                        mqp.setQueueType(queueType);
                        MsgQueParamsList.add(mqp);
                    }
                    
                }
            } 
            
        }
        
        // The list is set only when at least one row had a queue name; otherwise the command's
        // list stays null.
        if(MsgQueParamsList!=null && MsgQueParamsList.size()>0)
            ((MsgQueParams) command).setMsgQueParamsList(MsgQueParamsList);
         
        return binder;
    }
    

}
