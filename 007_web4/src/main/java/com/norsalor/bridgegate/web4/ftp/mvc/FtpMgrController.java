/*
 * Spring multi-action handlers for the FTP monitoring pages. Each handler first calls setAccount,
 * which puts the account name into the model and the request, and also the list of account names
 * when there are several. Most handlers then return a view whose name was injected through a
 * setter. reportView instead writes JSON straight to the response. FTP stats come from
 * IFtpService.getFtpStats, whose returned map becomes the model from then on. ftpTabView and
 * statsListView also copy FTP_STATS and the refresh rate into the HTTP session.
 */
package com.norsalor.bridgegate.web4.ftp.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.clustering.ftp.FtpReportItem;
import com.norsalor.bridgegate.clustering.ftp.FtpStats;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.ftp.ReportGridCell;
import com.norsalor.bridgegate.web4.ftp.svc.IFtpService;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the FTP stats, config, report and chart views.
 * 
 */
public class FtpMgrController extends ExtMultiActionController {
	
	/**
	 * Collaborators, each injected through its setter below.
	 */
	private IGroupService groupService;
    private SessionManager sessionMgr;
    private ListBoxInputUtil lbInputUtil;
    private IFtpService ftpService;
    private Msger msger;

    /**
     * Logical view names, each returned by the handler of the same name and set through the
     * setters below.
     */
    private String configView;
    private String ftpTabView;
    private String sshStatsView;
    private String statsView;
    private String statsListView;
    private String reportView;
    private String chartView;


    /**
     * Shows the FTP tab with the current FTP stats.
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return The ModelAndView which contains viewName, model
     */

    public ModelAndView ftpTabView(HttpServletRequest request,
            HttpServletResponse response) throws Exception,
            CommandExecutionException {

        Map<String, Object> model = new HashMap<String, Object>();
        String mode = (String) request.getAttribute("MODE");
        String refreshrate = (String) request.getAttribute("refreshrate");

        setAccount(request, model);
        
        try {
        	// A missing or empty refreshrate request attribute falls back to "120". The value goes
        	// into the model and is then copied to the session from the model, so the session also
        	// gets the defaulted value.
        	if(refreshrate==null || refreshrate.isEmpty()) {
        		// default setting
        		refreshrate="120";
        	}
        	// The map returned by the service replaces the local model, so the entries setAccount
        	// added survive only if the service returns them.
        	model = getFtpService().getFtpStats(request, model);
			model.put("refreshrate", refreshrate);
			
			request.getSession().setAttribute("FTP_STATS", model.get("FTP_STATS"));
			request.getSession().setAttribute("refreshrate", model.get("refreshrate"));
		} catch (Exception e) {
			e.printStackTrace();
		} 
             
         return new ModelAndView(getFtpTabView(), model);        
    }
    
    /**
     * Shows the stats view without loading the FTP stats.
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return The ModelAndView which contains viewName, model
     */

    public ModelAndView statsView(HttpServletRequest request,
            HttpServletResponse response) throws Exception,
            CommandExecutionException {

        Map<String, Object> model = new HashMap<String, Object>();
        String mode = (String) request.getAttribute("MODE");
        String refreshrate = (String) request.getAttribute("refreshrate");

        setAccount(request, model);
        
        try {
        	if(refreshrate==null || refreshrate.isEmpty()) {
        		// default setting
        		refreshrate="120";
        	}
			// No stats are loaded here, so the model holds only the account entries and the
			// refresh rate, and FTP_STATS is copied to the session from this model.
			model.put("refreshrate", refreshrate);
			
			request.getSession().setAttribute("FTP_STATS", model.get("FTP_STATS"));
			request.getSession().setAttribute("refreshrate", model.get("refreshrate"));
		} catch (Exception e) {
			e.printStackTrace();
		} 
             
         return new ModelAndView(getStatsView(), model);        
    }
    
    /**
     * Shows the stats list with the current FTP stats.
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return The ModelAndView which contains viewName, model
     */

    public ModelAndView statsListView(HttpServletRequest request,
            HttpServletResponse response) throws Exception,
            CommandExecutionException {

        Map<String, Object> model = new HashMap<String, Object>();
        String mode = (String) request.getAttribute("MODE");
        String refreshrate = (String) request.getAttribute("refreshrate");

        setAccount(request, model);
       
        
        try {
        	if(refreshrate==null || refreshrate.isEmpty()) {
        		// default setting
        		refreshrate="120";
        	}
        	// Same loading steps as ftpTabView; only the returned view name differs.
        	model = getFtpService().getFtpStats(request, model);
			model.put("refreshrate", refreshrate);
			
			request.getSession().setAttribute("FTP_STATS", model.get("FTP_STATS"));
			request.getSession().setAttribute("refreshrate", model.get("refreshrate"));
		} catch (Exception e) {
			e.printStackTrace();
		} 
             
         return new ModelAndView(getStatsListView(), model);        
    }
    
    /**
     * Shows the config view.
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return The ModelAndView which contains viewName, model
     */

    public ModelAndView configView(HttpServletRequest request,
            HttpServletResponse response) throws Exception,
            CommandExecutionException {

        Map<String, Object> model = new HashMap<String, Object>();
        String mode = (String) request.getAttribute("MODE");

        setAccount(request, model);
        
        return new ModelAndView(getConfigView(), model);        
    }
    
    /**
     * Writes the FTP report of one server, optionally filtered by user, as JSON.
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return null, the report is written to the response
     */

    public ModelAndView reportView(HttpServletRequest request,
            HttpServletResponse response) throws Exception,
            CommandExecutionException {

        Map<String, Object> model = new HashMap<String, Object>();
        String mode = (String) request.getAttribute("MODE");
        String ipAddress = (String) request.getAttribute("IPADDRESS");
        String userName = (String) request.getAttribute("USER_NAME");

        setAccount(request, model);
        
        // we need to pull the latest report
        try {			
        	
			// The report is taken from the freshly loaded stats, where FTP_STATS is read as a list
			// of FtpStats, one per server.
			model = getFtpService().getFtpStats(request, model);
			List<FtpStats> ftpStats = (List<FtpStats>)model.get("FTP_STATS");
			for(FtpStats ftpStat : ftpStats) {
								
				// Servers are matched case-insensitively on their IP key. If several match, the
				// model built for the last one is the one sent. A null IPADDRESS throws here, and
				// the catch below prints it.
				if(ipAddress.equalsIgnoreCase(ftpStat.getIpAddressKey())) {
					
					Long totalDownloadCount = 0L;
					Long totalDownloadSize = 0L;
					
					Long totalFailedDownloadCount = 0L;
					Long totalFailedDownloadSize = 0L;
					
					Long totalUploadCount = 0L;
					Long totalUploadSize = 0L;
					
					List<FtpReportItem> ftpReports = ftpStat.getFtpUserReports();
					List<ReportGridCell> rows =  new ArrayList<ReportGridCell>(ftpReports .size()); 
					for(FtpReportItem item : ftpReports) {
						// With USER_NAME set, only items whose username matches it
						// case-insensitively become rows and count toward the totals; with it
						// null, every item is kept.
						if(userName!=null && !userName.equalsIgnoreCase(item.getUsername())) 
							continue;
						
						rows.add(new ReportGridCell(item));
						
						// Each kept row is counted at most once. A successful download adds its
						// download_count and size to the download totals, and a failed download
						// adds them to the failed totals. Example: (TRUE, download, count 3, size
						// 100) gives totalDownloadCount 3 and totalDownloadSize 100.
						if("TRUE".equalsIgnoreCase(item.getSuccess()) &&
								"download".equalsIgnoreCase(item.getType())) {
							totalDownloadCount += item.getDownload_count(); 
							totalDownloadSize += item.getSize();
						}		
						else if("FALSE".equalsIgnoreCase(item.getSuccess()) &&
								"download".equalsIgnoreCase(item.getType())) {
							totalFailedDownloadCount += item.getDownload_count(); 
							totalFailedDownloadSize += item.getSize();
						}
							
						else if("upload".equalsIgnoreCase(item.getType())) {	
							totalUploadCount ++;
						   	totalUploadSize += item.getSize();	
						}
					}
					
					// A fresh map replaces the stats model, so the JSON carries only the grid
					// rows, the totals and the server fields. It does not carry FTP_STATS or the
					// account entries.
					model = new HashMap();
					model.put("gridObject", rows);
					model.put("totalDownloadCount", totalDownloadCount);
					model.put("totalDownloadSize", totalDownloadSize);
					model.put("totalFailedDownloadCount", totalFailedDownloadCount);
					model.put("totalFailedDownloadSize", totalFailedDownloadSize);
					model.put("totalUploadCount", totalUploadCount);
					model.put("totalUploadSize", totalUploadSize);
					// Joins the server's IP address and its localhost value with a single space.
					model.put("FTP_SERVER_IP", ftpStat.getIpAddress() + " "+ftpStat.getLocalhost());
					model.put("IPADDRESS", ftpStat.getIpAddress());
					model.put("USER_NAME", userName);
				}
				
			}
						
		} catch (Exception e) {
			// If no server matched, or loading failed, the model from getFtpStats, or the one
			// setAccount filled, is sent unchanged.
			e.printStackTrace();
		} 
       
        Response result = null;
        try {
            result = new Response(HttpServletResponse.SC_OK, model);
        } catch (Exception e) {
            // If building the Response throws, a 500 result whose model holds only an error
            // message is sent instead.
            result = errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
            		"Could not generate report link").apply();
        }
        
        response.setContentType("application/json");
        response.setStatus(result.getResultCode());
        ObjectMapper mapper = new ObjectMapper();
        // Only the model is serialized by Jackson, not the Response wrapper. The result code
        // becomes the HTTP status.
        mapper.writeValue(response.getWriter(), result.getModel());
        

        // Returning null tells Spring the response has already been written, so no view is
        // rendered.
        return null;
    }
    
    /**
     * Shows the chart view.
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return The ModelAndView which contains viewName, model
     */

    public ModelAndView chartView(HttpServletRequest request,
            HttpServletResponse response) throws Exception,
            CommandExecutionException {

        Map<String, Object> model = new HashMap<String, Object>();
        String mode = (String) request.getAttribute("MODE");

        setAccount(request, model);
        
        return new ModelAndView(getChartView(), model);        
    }
    
    
    /**
     * Shows the SSH stats view.
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return The ModelAndView which contains viewName, model
     */

    public ModelAndView sshStatsView(HttpServletRequest request,
            HttpServletResponse response) throws Exception,
            CommandExecutionException {

        Map<String, Object> model = new HashMap<String, Object>();
        String mode = (String) request.getAttribute("MODE");

        setAccount(request, model);
        
        return new ModelAndView(getSshStatsView(), model);        
    }
    
    
    /**
     * Builds the error Response lazily: nothing is created until apply() is called. The model then
     * holds one "error" entry, and the given status becomes the result code.
     */
    private Function0<Response> errorCondition(final int status, final String err){
        return new Function0<Response>(){
            @Override
            public Response apply() {
                Map<String, Object> model = new HashMap<String, Object>();
                model.put("error", err);
                return new Response(status, model);
            }
        };
    }
    
    public void afterPropertiesSet() throws Exception {

    }
    
    /**
     * Puts ACCOUNT_NAME into both the request and the model. Exactly one account gives that
     * account's name and no ACCNTS_LIST. Any other count gives "ALL" plus ACCNTS_LIST holding
     * every name in list order; for example, accounts A and B give "ALL" and [A, B]. Zero accounts
     * give "ALL" and an empty array.
     */
    private void setAccount(HttpServletRequest request, Map model) {
        String accountName = "";
        ArrayList<Account> _accounts = (ArrayList<Account>) getSessionMgr()
                .getAccountRefs(request);
        String[] accnts = new String[_accounts.size()];
        
        if (_accounts != null && _accounts.size() == 1) {
            Account accnt = _accounts.get(0);
            accountName = accnt.getAccountName();
            accnts = null;
            // a single account needs no account list in the model
        } else {
            accountName = "ALL";
            for (int i=0; i<_accounts.size(); i++) {
                Account accnt = _accounts.get(i);
                accnts[i] = accnt.getAccountName();
            }
            model.put("ACCNTS_LIST", accnts);
        }
        
        // Set on the request as well as the model so that later code reading request attributes
        // sees the same name.
        request.setAttribute("ACCOUNT_NAME", accountName);
        model.put("ACCOUNT_NAME", accountName);
    }
    
    public IFtpService getFtpService() {
        return ftpService;
    }
    
    public void setFtpService(IFtpService ftpService) {
        this.ftpService = ftpService;
    }
    

    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    /**
     * @param sessionMgr The sessionMgr to set.
     */
    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    /**
     * @return Returns the lbInputUtil.
     */
    public ListBoxInputUtil getLbInputUtil() {
        return lbInputUtil;
    }

    /**
     * @param lbInputUtil The lbInputUtil to set.
     */
    public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
        this.lbInputUtil = lbInputUtil;
    }



    /**
     * @return Returns the msger.
     */
    public Msger getMsger() {
        return msger;
    }

    /**
     * @param msger The msger to set.
     */
    public void setMsger(Msger msger) {
        this.msger = msger;
    }

	/**
	 * @return the groupService
	 */
	public IGroupService getGroupService() {
		return groupService;
	}

	/**
	 * @param groupService the groupService to set
	 */
	public void setGroupService(IGroupService groupService) {
		this.groupService = groupService;
	}

	public String getStatsView() {
		return statsView;
	}

	public void setStatsView(String statsView) {
		this.statsView = statsView;
	}

	public String getStatsListView() {
		return statsListView;
	}

	public void setStatsListView(String statsListView) {
		this.statsListView = statsListView;
	}

	public String getFtpTabView() {
		return ftpTabView;
	}

	public void setFtpTabView(String ftpTabView) {
		this.ftpTabView = ftpTabView;
	}

	public String getConfigView() {
		return configView;
	}

	public void setConfigView(String configView) {
		this.configView = configView;
	}

    /**
     * @return Returns the sshStatsView.
     */
    public String getSshStatsView() {
        return sshStatsView;
    }

    /**
     * @param sshStatsView The sshStatsView to set.
     */
    public void setSshStatsView(String sshStatsView) {
        this.sshStatsView = sshStatsView;
    }

	public String getReportView() {
		return reportView;
	}

	public void setReportView(String reportView) {
		this.reportView = reportView;
	}

	public String getChartView() {
		return chartView;
	}

	public void setChartView(String chartView) {
		this.chartView = chartView;
	}
	
	
}
