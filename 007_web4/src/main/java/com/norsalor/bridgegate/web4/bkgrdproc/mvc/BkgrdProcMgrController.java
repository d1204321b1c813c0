/*
 * Serves the background-process page for a chosen server. bkgrdProcView renders a view with the
 * account and server identity. bkgrdProcList gathers the same context plus ajax and chart state
 * and the server's local background-process data, then writes it out as JSON. Both resolve the
 * account through setAccount, read SERVER_IP from a request attribute or parameter, and store
 * USER_NAME and SERVER_IDENT_DISPLAY in the HTTP session. getCharts builds line-chart data from
 * Collector process statistics and getDisplayables adds per-account displayable statistics;
 * neither is called within this class.
 */
package com.norsalor.bridgegate.web4.bkgrdproc.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.apm.Chart;
import com.norsalor.bridgegate.apm.Collector;
import com.norsalor.bridgegate.apm.Displayable;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.bkgrdproc.svc.IBkgrdProcService;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.util.log.Log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class BkgrdProcMgrController extends ExtMultiActionController
{

    /**
     * Supplies the logged-in user and the account list for each request. Both actions dereference
     * it, so it must be injected before requests arrive.
     */
    private SessionManager sessionMgr;

    private WorkFlowMgrController wfMgrController;
    private IBkgrdProcService bkgrdProcService;

    /**
     * Spring view name that bkgrdProcView renders.
     */
    private String bkgrdProcView;
    private String bkgrdProcList;


    /**
     * Getter for property 'sessionMgr'.
     *
     * @return Value for property 'sessionMgr'.
     */
    public SessionManager getSessionMgr()
    {
        return sessionMgr;
    }


    /**
     * Setter for property 'sessionMgr'.
     *
     * @param _sessionMgr Value to set for property 'sessionMgr'.
     */
    public void setSessionMgr(SessionManager _sessionMgr)
    {
        sessionMgr = _sessionMgr;
    }


    /**
     * Getter for property 'wfMgrController'.
     *
     * @return Value for property 'wfMgrController'.
     */
    public WorkFlowMgrController getWfMgrController()
    {
        return wfMgrController;
    }


    /**
     * Setter for property 'wfMgrController'.
     *
     * @param _wfMgrController Value to set for property 'wfMgrController'.
     */
    public void setWfMgrController(WorkFlowMgrController _wfMgrController)
    {
        wfMgrController = _wfMgrController;
    }


    /**
     * Getter for property 'bkgrdProcService'.
     *
     * @return Value for property 'bkgrdProcService'.
     */
    public IBkgrdProcService getBkgrdProcService()
    {
        return bkgrdProcService;
    }


    /**
     * Setter for property 'bkgrdProcService'.
     *
     * @param _bkgrdProcService Value to set for property 'bkgrdProcService'.
     */
    public void setBkgrdProcService(IBkgrdProcService _bkgrdProcService)
    {
        bkgrdProcService = _bkgrdProcService;
    }


    /**
     * Required by InitializingBean; it does no setup after injection.
     */
    @Override
    public void afterPropertiesSet() throws Exception
    {

    }


    public ModelAndView bkgrdProcView(HttpServletRequest request,
                                      HttpServletResponse response) throws
                                                                    CommandExecutionException
    {
        Map<String, Object> model = new HashMap<String, Object>();

        User user = (User) sessionMgr.getUser(request);

        // set account
        setAccount(request,
            model);
        // setAccount has already put ACCOUNT_NAME and copied it to the request attribute.
        // Re-reading that attribute keeps the model and the request in agreement.
        model.put("ACCOUNT_NAME",
            (String) request.getAttribute("ACCOUNT_NAME"));

        // Records the user name in the session, creating the session if absent. The cast requires
        // the session manager to return a User.
        User _sessionUser = (User) getSessionMgr().getUser(request);
        request.getSession(true).setAttribute("USER_NAME",
            _sessionUser.getUserName());

        // get "serverIP"
        String serverIP = getInArg(request,
            "SERVER_IP");

        // SERVER_IP may be null when neither the attribute nor the parameter is present, and the
        // model stores it as it is.
        model.put("SERVER_IP",
            serverIP);

        // With a null or empty serverIP the model comes back unchanged and SERVER_IDENT_DISPLAY
        // stays unset. Storing that null in the session then removes the attribute, as the Servlet
        // API defines for a null value.
        model =
            fillinServerIdentificationForDisplay(serverIP,
                model);

        // keep the display what it is
        request.getSession(true).setAttribute("SERVER_IDENT_DISPLAY",
            (String) model.get("SERVER_IDENT_DISPLAY"));

        return new ModelAndView(getBkgrdProcView(),
            model);
    }


    /**
     * Writes the model as JSON directly to the response and returns null so no view is rendered;
     * if writing fails the error is printed and null is returned.
     */
    public ModelAndView bkgrdProcList(HttpServletRequest request,
                                      HttpServletResponse response) throws
                                                                    CommandExecutionException
    {
        Map<String, Object> model = new HashMap<String, Object>();

        User user = (User) sessionMgr.getUser(request);

        // set account
        setAccount(request,
            model);

        User _sessionUser = (User) getSessionMgr().getUser(request);
        request.getSession(true).setAttribute("USER_NAME",
            _sessionUser.getUserName());

        // get "serverIP"
        String serverIP = getInArg(request,
            "SERVER_IP");


        // Each of these three keys takes the request attribute, then the parameter, then the
        // default when missing or empty, and the result is written back to both request and model.
        // For example, a request with no chartstate gets CREATE.
        getSetKeyValues(request,
            model,
            "ajaxmode",
            "CHART");
        getSetKeyValues(request,
            model,
            "chartstate",
            "CREATE");
        getSetKeyValues(request,
            model,
            "lasttick",
            "");

        // getSetKeyValues has already substituted CREATE for a missing value, so this check leaves
        // the value unchanged here.
        String chartState = (String) model.get("chartstate");
        if (chartState == null) chartState = "CREATE";

        model.put("SERVER_IP",
            serverIP);
        model.put("ACCOUNT_NAME",
            (String) request.getAttribute("ACCOUNT_NAME"));


        try
        {
            // The server's local background-process data is merged over the model, so any keys it
            // returns replace those set above. An exception from looking up the server or reading
            // the data is logged at debug level, and the response is sent without that data.
            model.putAll(SystemManager.getSystem(serverIP).getLocalBkgrdProc(model));
        }
        catch (Exception ex)
        {
            Log.debug(getClass(),
                () -> " getLog4jProperties() error; ",
                ex);
        }


        model =
            fillinServerIdentificationForDisplay(serverIP,
                model);

        // keep the display what it is
        request.getSession(true).setAttribute("SERVER_IDENT_DISPLAY",
            (String) model.get("SERVER_IDENT_DISPLAY"));


        Response result = null;
        ModelAndView mAndV = null;

        try
        {
            // The response status is 200. Only the model map, not the wrapper, is serialized as
            // JSON to the response writer.
            result = new Response(HttpServletResponse.SC_OK,
                model);
            // Content type and status are set before the writer is obtained and written to.
            response.setContentType("application/json");
            response.setStatus(result.getResultCode());
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.writeValue(response.getWriter(),
                result.getModel());
            mAndV = null;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return mAndV;
    }


    /**
     * Adds SERVER_IDENT_DISPLAY as " name (url)" from the server's load statistics when serverIP
     * is non-empty. For example, name n1 and URL u give " n1 (u)". On failure the stack trace is
     * printed and the key is left unset; the same map instance is returned in every case.
     */
    private Map fillinServerIdentificationForDisplay(String serverIP,
                                                     Map model){
        if (serverIP != null && !serverIP.isEmpty())
        {
            ServerLoadStats stats= null;

            try
            {
                stats = SystemManager.getSystem(serverIP).getServerLoadStats();
                String hostnameDisplay = " " + stats.getName() + " (" + stats.getURL() + ")";
                model.put("SERVER_IDENT_DISPLAY", hostnameDisplay);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return model;
    }


    /**
     * Puts a line Chart under the model key "chart" for chartState CREATE or UPDATE; any other
     * state returns the model unchanged. RTP_SERVICES is plotted against axis y and
     * RTP_FILE_LISTENERS against y2, with "time" as the x key.
     */
    public Map<String, Object> getCharts(HttpServletRequest request,
                                         Map<String, Object> model,
                                         String chartState) throws
                                                            CommandExecutionException
    {
        if ("CREATE".equals(chartState))
        {
            Map<String, Object> json = new HashMap<String, Object>();

            List<String> plots = new ArrayList<String>();

            List<String> times = new ArrayList<String>();

            List<Map<String, Object>> l;

            // The returned instance is discarded; the statistics are read through the static
            // getProcessStatsByKey.
            Collector.getInstance();
            l = Collector.getProcessStatsByKey(Collector.Process.RTP_SERVICES);

            // Values and times are converted with String.valueOf, so a missing entry becomes the
            // text "null".
            for (Map<String, Object> mp : l)
            {
                plots.add(String.valueOf(mp.get(Collector.Process.RTP_SERVICES.
                    name())));
                times.add(String.valueOf(mp.get("time")));
            }

            json.put(Collector.Process.RTP_SERVICES.name(),
                plots);
            // Times come from the first series. The second series adds times only when the first
            // was empty, so a single list serves as the shared x axis. For example, 3 service
            // points and 3 listener points give 3 times; 0 service points and 2 listener points
            // give 2 times.
            boolean fillTimes = times.isEmpty();

            plots = new ArrayList<String>();

            Collector.getInstance();
            l = Collector.getProcessStatsByKey(Collector.Process.RTP_FILE_LISTENERS);

            for (Map<String, Object> mp : l)
            {
                plots.add(String.valueOf(mp.get(Collector.Process.RTP_FILE_LISTENERS.name())));
                if (fillTimes)
                {
                    times.add(String.valueOf(mp.get("time")));
                }
            }

            json.put(Collector.Process.RTP_FILE_LISTENERS.name(),
                plots);


            // Maps each series name to the y axis it is drawn against.
            Map<String, Object> axes = new HashMap<String, Object>();

            axes.put(Collector.Process.RTP_SERVICES.name(),
                "y");
            axes.put(Collector.Process.RTP_FILE_LISTENERS.name(),
                "y2");


            Map<String, Object> data = new HashMap<String, Object>();

            data.put("json",
                json);
            data.put("axes",
                axes);


            // Turns on display of the secondary y2 axis; the flag is stored as the string "true".
            Map<String, Object> axis = new HashMap<String, Object>();
            Map<String, Object> y2 = new HashMap<String, Object>();

            y2.put("show",
                "true");

            axis.put("y2",
                y2);


            // Tells the chart to use the "time" field for x and both series names as the values.
            Map<String, Object> keys = new HashMap<String, Object>();

            keys.put("x",
                "time");
            plots = new ArrayList<String>();
            plots.add(String.valueOf(Collector.Process.RTP_SERVICES.name()));
            plots.add(String.valueOf(Collector.Process.RTP_FILE_LISTENERS.name()));
            keys.put("value",
                plots);

            Chart c = new Chart("chartAjxDspId",
                Chart.Type.LINE,
                data,
                axis);
            // The last tick is left unset if both series are empty.
            if (!times.isEmpty())
            {
                c.setLasttick(times.get(times.size() - 1));
            }
            // The keys are attached after construction, separately from the data and axis maps.
            c.setKeys(keys);

            model.put("chart",
                c);

        }
        else if ("UPDATE".equals(chartState))
        {

            // lasttick must be an ISO-8601 local date-time. Otherwise LocalDateTime.parse throws
            // the unchecked DateTimeParseException, which leaves this method.
            String lasttick = (String) model.get("lasttick");

            DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
            LocalDateTime lastTickDate;

            lastTickDate = LocalDateTime.parse(lasttick,
                formatter);

            List<String> times = new ArrayList<String>();

            Map<String, Object> json = new HashMap<String, Object>();

            List<String> plots = new ArrayList<String>();


            List<Map<String, Object>> l;

            Collector.getInstance();
            l = Collector.getProcessStatsByKey(Collector.Process.RTP_SERVICES);

            // In this branch times are gathered from both series in order, so the last tick is the
            // final time of RTP_FILE_LISTENERS when that series has entries. The series lists put
            // into json stay empty.
            for (Map<String, Object> mp : l)
            {
                times.add(String.valueOf(mp.get("time")));
            }

            json.put(Collector.Process.RTP_SERVICES.name(),
                plots);


            plots = new ArrayList<String>();

            Collector.getInstance();
            l = Collector.getProcessStatsByKey(Collector.Process.RTP_FILE_LISTENERS);

            for (Map<String, Object> mp : l)
            {
                times.add(String.valueOf(mp.get("time")));
            }


            json.put(Collector.Process.RTP_FILE_LISTENERS.name(),
                plots);


            Map<String, Object> axes = new HashMap<String, Object>();

            axes.put(Collector.Process.RTP_SERVICES.name(),
                "y");
            axes.put(Collector.Process.RTP_FILE_LISTENERS.name(),
                "y2");


            Map<String, Object> data = new HashMap<String, Object>();

            data.put("json",
                json);
            data.put("axes",
                axes);


            Map<String, Object> axis = new HashMap<String, Object>();
            Map<String, Object> y2 = new HashMap<String, Object>();

            y2.put("show",
                "true");

            axis.put("y2",
                y2);


            Map<String, Object> keys = new HashMap<String, Object>();

            keys.put("x",
                "time");
            plots = new ArrayList<String>();
            plots.add(String.valueOf(Collector.Process.RTP_SERVICES.name()));
            plots.add(String.valueOf(Collector.Process.RTP_FILE_LISTENERS.name()));
            keys.put("value",
                plots);

            Chart c = new Chart("chartAjxDspId",
                Chart.Type.LINE,
                data,
                axis);
            // Reading the last element requires at least one time across the two series.
            c.setLasttick(times.get(times.size() - 1));
            c.setKeys(keys);

            model.put("chart",
                c);
        }


        return model;
    }


    /**
     * Narrows to the given account the displayables headed Enabled Services, Enabled Schedules or
     * Queued Transactions (matched ignoring case), then stores Collector.getDisplayableStats()
     * under "displayables". On an exception the error is logged and the model is returned without
     * that key.
     */
    public Map<String, Object> getDisplayables(Map<String, Object> model,
                                               String account) throws
                                                               CommandExecutionException
    {
        try
        {
            List<Displayable> displayables = Collector.getDisplayableStats();

            for (Displayable d : displayables)
            {
                if ("Enabled Services".equalsIgnoreCase(d.getHeader()) ||
                        "Enabled Schedules".equalsIgnoreCase(d.getHeader()) ||
                        "Queued Transactions".equalsIgnoreCase(d.getHeader()))
                    d.buildStatsByAccount(account);
            }

            model.put("displayables",
                Collector.getDisplayableStats());
        }
        catch (Exception ex)
        {
            Log.error(getClass(),
                "",
                ex);

        }
        return model;
    }


    /**
     * With exactly one account, its name becomes ACCOUNT_NAME. Otherwise the name is ALL and
     * ACCNTS_LIST holds every account name in list order, which is an empty array for zero
     * accounts. For example, accounts A and B give ALL and [A, B], while only A gives A and no
     * list. The name goes to both the request attribute and the model.
     */
    private void setAccount(HttpServletRequest request,
                            Map model)
    {
        String accountName = "";

        // The cast requires getAccountRefs to return an ArrayList.
        ArrayList<Account> _accounts = (ArrayList<Account>) getSessionMgr().getAccountRefs(request);

        String[] accnts = new String[_accounts.size()];
        if (_accounts != null && _accounts.size() == 1)
        {
            accountName = _accounts.get(0).getAccountName();
            accnts = null;
        }
        else
        {
            accountName = "ALL";
            for (int i = 0; i < _accounts.size(); i++)
            {
                Account accnt = _accounts.get(i);
                accnts[i] = accnt.getAccountName();
            }
            model.put("ACCNTS_LIST",
                accnts);
        }
        request.setAttribute("ACCOUNT_NAME",
            accountName);
        model.put("ACCOUNT_NAME",
            accountName);
    }


    /**
     * Resolves key from the request attribute first, then the parameter. An empty attribute counts
     * as present, so the parameter is not consulted and the default applies. For example, no
     * attribute and parameter UPDATE give UPDATE. The result is written to the request and the
     * model so later reads see it.
     */
    private void getSetKeyValues(HttpServletRequest request,
                                 Map model,
                                 String key,
                                 String defaultValue)
    {
        String value = (String) request.getAttribute(key);
        if (value == null)
        {
            value = request.getParameter(key);
        }

        if (value == null || value.isEmpty())
        {
            value = defaultValue;
        }
        request.setAttribute(key,
            value);
        model.put(key,
            value);
    }


    public String getBkgrdProcList()
    {
        return bkgrdProcList;
    }


    public void setBkgrdProcList(String bkgrdProcList)
    {
        this.bkgrdProcList = bkgrdProcList;
    }


    public String getBkgrdProcView()
    {
        return bkgrdProcView;
    }


    public void setBkgrdProcView(String _bkgrdProcView)
    {
        bkgrdProcView = _bkgrdProcView;
    }


    /**
     * Unlike getSetKeyValues, an empty attribute falls through to the parameter, and no default
     * applies, so the result can be null or empty.
     */
    private String getInArg(HttpServletRequest request,
                            String key)
    {
        String value;

        value = (String) request.getAttribute(key);
        if (value == null || value.isEmpty())
        {
            value = request.getParameter(key);
        }
        return value;
    }


}
