/*
 * Serves the AS2 server management pages: statistics, statistics list, configuration, chart,
 * message list, a JSON report and a log viewer. Every handler except as2LogView first calls
 * setAccount, which puts ACCOUNT_NAME, and ACCNTS_LIST when the user lacks exactly one account,
 * into the model. The statistics handlers then let IAS2Service.getAS2Stats fill the model and copy
 * AS2_STATS and refreshrate into the session. statsView can also restart AS2 servers, logging a
 * user event before running a restart script. as2LogView lists log files locally or remotely,
 * reads the newest file's tail and tops it up from the next-newest.
 */
package com.norsalor.bridgegate.web4.as2.mvc;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.clustering.as2.AS2MessageStats;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.as2.svc.IAS2Service;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class AS2MgrController extends ExtMultiActionController {
	private IGroupService groupService;
	private SessionManager sessionMgr;
	private ListBoxInputUtil lbInputUtil;
	private IAS2Service AS2Service;
	private Msger msger;
	private String configView;
	private String statsView;
	private String statsListView;
	private String reportView;
	private String chartView;
	private String as2msgListView;
	private String as2LogView;

	/**
	 * Before rendering, resolves the system at the IPADDRESS attribute and swaps that address for
	 * the cluster URL from its load stats. It restarts the AS2 servers when MODE equals
	 * RESTARTAS2SERVER in any letter case. A failure in this first block is only printed, so the
	 * page still renders, and the restart outcome never reaches the user.
	 */
	@SuppressWarnings({ "rawtypes" })

	public ModelAndView statsView(HttpServletRequest request,
			HttpServletResponse response) throws Exception,
			CommandExecutionException {

		Map<String, Object> model = new HashMap<>();
		try {

			String mode = (String) request.getAttribute("MODE");

			User user = (User) sessionMgr.getUser(request);

			// Exactly one account reference selects that account. A null list, no accounts or
			// several accounts fall back to the name ALL and a blank Account, and that blank
			// Account is what the restart event records.
			String accountName = "";
			Account account = new Account();
			ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr
					.getAccountRefs(request);
			if (_accounts != null && _accounts.size() == 1) {
				accountName = _accounts.get(0).getAccountName();
				account = _accounts.get(0);
			} else {
				accountName = "ALL";
				account = new Account();
			}

			String serverURL = (String) request.getAttribute("IPADDRESS");
			ISystem systemProxy = SystemManager.getSystem(serverURL);

			ServerLoadStats sls = systemProxy.getServerLoadStats();
			serverURL = sls.getClusterURL();
			if ("RESTARTAS2SERVER".equalsIgnoreCase(mode)) {
				restartAS2Server(user, accountName, account, serverURL);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A missing or empty refreshrate becomes the string 120. It is put in the model and
		// mirrored into the session.
		String refreshrate = (String) request.getAttribute("refreshrate");
		setAccount(request, model);
		try {

			if (refreshrate == null || refreshrate.isEmpty()) {
				refreshrate = "120";
			}

			model.put("refreshrate", refreshrate);

			request.getSession().setAttribute("AS2_STATS",
					model.get("AS2_STATS"));
			request.getSession().setAttribute("refreshrate",
					model.get("refreshrate"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ModelAndView(getStatsView(), model);
	}

	/**
	 * Unlike statsView, fetches statistics from the AS2 service and restarts nothing. A failure
	 * after setAccount is printed, and the view renders with whatever the model held at that
	 * moment.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })

	public ModelAndView statsListView(HttpServletRequest request,
			HttpServletResponse response) throws Exception,
			CommandExecutionException {

		Map<String, Object> model = new HashMap<>();
		String mode = (String) request.getAttribute("MODE");

		String refreshrate = (String) request.getAttribute("refreshrate");
		setAccount(request, model);
		try {

			if (refreshrate == null || refreshrate.isEmpty()) {
				refreshrate = "120";
			}

			// The map returned by the service replaces the local model. The view, the session copy
			// and the refreshrate entry all use the returned map.
			model = (Map<String, Object>) this.getAS2Service().getAS2Stats(
					request, (Map) model, msger);
			List<AS2Stats> as2Stats = (List<AS2Stats>) model.get("AS2_STATS");
			model.put("AS2_STATS", as2Stats);
			model.put("refreshrate", refreshrate);
			request.getSession().setAttribute("AS2_STATS",
					model.get("AS2_STATS"));
			request.getSession().setAttribute("refreshrate",
					model.get("refreshrate"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ModelAndView(getStatsListView(), model);
	}

	/**
	 * Renders the configuration view with account data only.
	 */
	@SuppressWarnings({ "rawtypes" })
	public ModelAndView configView(HttpServletRequest request,
			HttpServletResponse response) throws Exception,
			CommandExecutionException {

		Map<String, Object> model = new HashMap<>();
		String mode = (String) request.getAttribute("MODE");
		setAccount(request, model);

		return new ModelAndView(getConfigView(), model);
	}

	/**
	 * Returns statistics as JSON instead of a view. The service's model is wrapped in a Response
	 * with status 200 and written to the body, and null is returned so no view renders. If
	 * building that Response throws, errorCondition supplies a 500 Response whose body holds only
	 * an error message.
	 */
	@SuppressWarnings("rawtypes")
	public ModelAndView reportView(HttpServletRequest request,
			HttpServletResponse response) throws Exception,
			CommandExecutionException {
		Map<String, Object> model = new HashMap<>();
		String mode = (String) request.getAttribute("MODE");
		String ipAddress = (String) request.getAttribute("IPADDRESS");
		String userName = (String) request.getAttribute("USER_NAME");
		setAccount(request, model);

		try {

			model = this.getAS2Service().getAS2Stats(request, (Map) model,
					msger);
			List<AS2Stats> as2Stats = (List<AS2Stats>) model.get("AS2_STATS");
			request.getSession().setAttribute("AS2_STATS",
					model.get("AS2_STATS"));
			request.getSession().setAttribute("refreshrate",
					model.get("refreshrate"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		Response result = null;
		try {
			result = new Response(HttpServletResponse.SC_OK, model);
		} catch (Exception e) {
			result = errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not generate report link").apply();
		}

		response.setContentType("application/json");
		response.setStatus(result.getResultCode());

		new ObjectMapper().writeValue(response.getWriter(), result.getModel());

		return null;
	}

	/**
	 * Renders the chart view with account data only; no chart data is loaded here.
	 */
	@SuppressWarnings({ "rawtypes" })
	public ModelAndView chartView(HttpServletRequest request,
			HttpServletResponse response) throws Exception,
			CommandExecutionException {

		Map<String, Object> model = new HashMap<>();
		String mode = (String) request.getAttribute("MODE");
		setAccount(request, model);

		return new ModelAndView(getChartView(), model);
	}

	/**
	 * Uses only the first AS2Stats entry: the entry itself, its message-list label and a list of
	 * its AS2MessageStats map values, in that map's iteration order. A null or empty list, or a
	 * null first entry, leaves just the account data.
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView as2msgListView(HttpServletRequest request,
			HttpServletResponse response) throws Exception,
			CommandExecutionException {
		Map<String, Object> model = new HashMap<>();
		setAccount(request, model);

		try {

			model = this.getAS2Service().getAS2Stats(
					request, model, msger);
			List<AS2Stats> as2Stats = (List<AS2Stats>) model.get("AS2_STATS");
			if (as2Stats != null && !as2Stats.isEmpty()) {

				AS2Stats stats = as2Stats.get(0);
				if (stats != null) {
					model.put("as2Stats", stats);
					model.put("msgListLabel", stats.getMsgListLabel());
					if (stats.getAS2MessageStats().values() != null) {
						List<AS2MessageStats> as2MessageList = Lists
								.newArrayList(stats.getAS2MessageStats()
										.values());
						model.put("as2StatsMsgs", as2MessageList);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ModelAndView(getAs2msgListView(), model);
	}

	/**
	 * Server IP, line count and server type are each read from the request attribute first and the
	 * request parameter second. Errors while choosing or reading files are logged and rethrown as
	 * CommandExecutionException. Otherwise the text is returned as JSON when ajaxmode is true, or
	 * through the log view.
	 */
	public ModelAndView as2LogView(HttpServletRequest request,
			HttpServletResponse response)
			throws CommandExecutionException, JsonGenerationException,
			JsonMappingException, IOException {
		Map model = new HashMap();

		User _user = (User) sessionMgr.getUser(request);
		String file = "";
		int linesBack = 0;
		String serverIP = (String) request.getAttribute("IPADDRESS");
		if (serverIP == null) {
			serverIP = request.getParameter("IPADDRESS");
		}
		// Keeps only the part before the first tilde, so host~suffix becomes host.
		if (serverIP != null && serverIP.contains("~")) {
			serverIP = serverIP.substring(0, serverIP.indexOf("~"));
		}

		String linesBackStr = (String) request
				.getAttribute("LOG_LINES_BACK");
		if (linesBackStr == null) {
			linesBackStr = request.getParameter("LOG_LINES_BACK");
		}

		String serverType = (String) request.getAttribute("SERVER_TYPE");
		if (serverType == null) {
			serverType = request.getParameter("SERVER_TYPE");
		}

		try {
			if (linesBackStr != null) {
				// A non-numeric value throws NumberFormatException, which the catch below turns
				// into CommandExecutionException. With no value at all, 50000 lines are requested.
				linesBack = Integer.parseInt(linesBackStr);
			}

			if (linesBackStr == null || linesBackStr.length() < 0) {
				linesBack = 50000;
			}

			String bgRootDir = BridgeGateController.getInstance()
					.getBridgeGateRootDir();

			// The local as2-log*.txt listing is the default. It is replaced only when the AS2
			// server is not local and the remote steps below yield a non-empty list.
			File[] files = FileUtil.getFileListingFiltered(
					FileUtil.makePathConsistant(bgRootDir
							+ "/AS2Server/logs"), "as2-log*.txt");

			if (!BridgeGateController.getInstance().isAS2ServerLocal()) {
				// try to get the AS2 log listing from a remote AS2 server
				List<File> fileList = Lists.newArrayList();
				// Asks the file EJB of the system at serverIP to list AS2Server/logs/, filtered to
				// txt. Null stats or a null proxy leave the list empty, and any exception is only
				// logged at debug level.
				try {
					ServerLoadStats sls = SystemManager.getSystem(serverIP)
							.getServerLoadStats();
					if (sls != null) {
						IFile fielProxy = SystemManager
								.getFileEJB(sls).orNull();
						if (fielProxy != null) {

							String[] filePaths = fielProxy
									.getDirectoryListing(
											"AS2Server/logs/",
											4,
											"txt");

							if (filePaths != null) {
								for (String path : filePaths) {
									fileList.add(new File(path));
								}
							}

						}
					}
				} catch (Exception ex) {
					Log.debug(this.getClass(),
							" as2LogView error getting remote AS2Server logs",
							ex);
				}
				// if we did not get a remote fileList listing, we just get today's AS2
				// log
				try {
					// Without a remote listing, the only candidate is today's name by the local
					// clock, as2-log-MMddyyyy.txt.
					if (fileList == null || fileList.isEmpty()) {
						LocalDateTime dateTime = LocalDateTime.now();
						String dtTmStr = dateTime
								.format(DateTimeFormatter
										.ofPattern("MMddyyyy"));

						String logFileStr = "as2-log-" + dtTmStr
								+ ".txt";

						fileList = Lists.newArrayList();
						fileList.add(new File(logFileStr));
					}
				} catch (Exception ex) {
					Log.debug(this.getClass(),
							" as2LogView error building AS2Server log list by date",
							ex);
				}
				if (fileList != null && !fileList.isEmpty()) {
					files = fileList.toArray(new File[fileList.size()]);
				}
			}

			// Only the two newest entries are read, each requested as AS2Server/logs/ plus
			// getName(), so any directory part from a remote listing is dropped.
			if (files != null && files.length > 0) {
				// Newest file first. Files with no readable modification time are ordered by the
				// date in their name; files with neither return 0 and sort last.
				Arrays.sort(files, Comparator.comparingLong(AS2MgrController::logFileTime)
						.reversed());

				file = readFileContents(
						"AS2Server/logs/" + files[0].getName(), linesBack,
						serverIP, serverType);

				if (StringUtils.isNotBlank(file)) {
					// The newline count stands for lines read. If the newest file gave fewer than
					// linesBack, the remainder is read from the next-newest file and prepended to
					// keep the text oldest-first. For example, 50000 requested and 12000 found
					// asks the older file for 38000.
					int fileCharcsSize = StringUtils.countMatches(file, "\n");
					if (fileCharcsSize < linesBack && files.length > 1) {
						String file1 = readFileContents(
								"AS2Server/logs/" + files[1].getName(),
								(linesBack - fileCharcsSize), serverIP,
								serverType);
						if (StringUtils.isNotBlank(file1)) {
							file = file1 + file;
						}
					}
				}
			}
		} catch (Exception e) {

			Log.debug(this.getClass(), "as2LogView error:", e);
			throw new CommandExecutionException("Exception getting server log "
					+ e.getMessage(), e);
		}

		// Echoes the inputs so the page can show them again; LOG_LINES_BACK is stored as a string.
		model.put("SERVER_TYPE", serverType);
		model.put("LOG_LINES_BACK", String.valueOf(linesBack));
		model.put("SERVER_IP", serverIP);
		model.put("LOG_MODEL", file);

		String mode = (String) request.getAttribute("ajaxmode");
		if (null == mode) {
			mode = request.getParameter("ajaxmode");
		}

		// Ajax mode writes only LOG_MODEL as JSON, flags the session with ajaxMode and returns
		// null so no view renders.
		if (StringUtils.isNotEmpty(mode) && mode.equalsIgnoreCase("true")) {
			Map model1 = new HashMap();
			model1.put("LOG_MODEL", file);

			response.setContentType("application/json");
			request.getSession().setAttribute("ajaxMode", "true");

			new ObjectMapper().writeValue(response.getWriter(), model1);

			return null;
		}

		return new ModelAndView(this.getAs2LogView(), model);
	}

	/**
	 * Fetches up to linesBack lines of the named file from serverIP through the file EJB. The
	 * caller checks the result with isNotBlank, so a null or blank result counts as nothing read.
	 */
	private String readFileContents(String fileName, int linesBack,
			String serverIP, String serverType) throws Exception {
		String file = null;

		if (serverType != null && serverType.equals("AS2SERVER")) {
			file = SystemManager.getFileEJB().getFile(serverIP, fileName, 4,
					linesBack, true);
		} else {
			file = SystemManager.getFileEJB().getFile(serverIP, fileName, 4,
					linesBack, true);

		}
		return file;
	}

	/**
	 * Sort key: the modification time when it is positive. Otherwise the sort key is the date in a
	 * name shaped as2-log-MMddyyyy.txt, turned into milliseconds as epoch day times 86400000 so
	 * both kinds compare on one scale. A name too short to slice, or one whose middle part does
	 * not parse, gives 0.
	 */
	private static long logFileTime(File f) {
		long t = f.lastModified();
		if (t > 0) {
			return t;
		}
		try {
			String name = f.getName();
			String dt = name.substring("as2-log-".length(), name.length() - ".txt".length());
			return LocalDate.parse(dt, DateTimeFormatter.ofPattern("MMddyyyy")).toEpochDay() * 86400000L;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The Response, with statusCode and a model holding only the key error, is built only when
	 * apply() is called.
	 */
	private Function0<Response> errorCondition(int statusCode,
			final String errorString) {

		return new Function0<Response>() {
			public Response apply() {
				Map<String, Object> model = new HashMap<>();

				model.put("error", errorString);

				return new Response(statusCode, model);
			}
		};
	}

	public void afterPropertiesSet() throws Exception {

	}

	/**
	 * Exactly one account reference yields its name and no ACCNTS_LIST entry. Otherwise the name
	 * is ALL, and ACCNTS_LIST holds every account name in list order. ACCOUNT_NAME is set both in
	 * the model and on the request.
	 */
	private void setAccount(HttpServletRequest request, Map model) {
		String accountName = "";

		@SuppressWarnings("unchecked")
		ArrayList<Account> _accounts = (ArrayList<Account>) getSessionMgr()
				.getAccountRefs(request);
		String[] accnts = new String[_accounts.size()];
		if (_accounts != null && _accounts.size() == 1) {
			accountName = _accounts.get(0).getAccountName();
			accnts = null;
		} else {
			accountName = "ALL";

			for (int i = 0; i < _accounts.size(); i++) {
				Account accnt = _accounts.get(i);
				accnts[i] = accnt.getAccountName();
			}
			model.put("ACCNTS_LIST", accnts);
		}

		request.setAttribute("ACCOUNT_NAME", accountName);
		model.put("ACCOUNT_NAME", accountName);

	}

	/**
	 * Decodes the URL as UTF-8, fetches its load stats and logs a user event. Each ISystem that
	 * SystemManager returns for those stats then runs the restart script under getBGRootDir:
	 * bin/restartAS2.bat on Windows, bin/restartAS2 elsewhere. Failures are logged at debug level
	 * or dropped, and nothing reaches the caller.
	 */
	private void restartAS2Server(User user, String accountName,
			Account account, String serverURL) {
		try {

			ServerLoadStats stats = null;
			try {

				serverURL = URLDecoder.decode(serverURL, "UTF-8");

				ISystem systemProxy = SystemManager.getSystem(serverURL);

				stats = systemProxy.getServerLoadStats();
				if (stats != null) {
					// Has its own try, so a failed event record never stops the restart.
					try {
						logAS2RestartEvent(user, account,
								stats);
					} catch (Exception e) {
					}

					for (ISystem remote : SystemManager.getSystem(stats)) {

						String bgRootDir = getBGRootDir();
						String restartCommand = bgRootDir + "bin/restartAS2.bat";
						if (!GeneralUtil.isWindows) {
							restartCommand = bgRootDir + "bin/restartAS2";
						}

						Log.debug(this.getClass(),
								"restartAS2Server()  restartCommand="
										+ restartCommand);

						remote.runLocalSystemCommand(restartCommand);

					}

				}
			} catch (Exception e) {
				Log.debug(this.getClass(),
						"Could not restartAS2Server  serverURL= " + serverURL,
						e);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Records a user event of type SERVER_MANAGEMENT_HISTORY_. Its description comes from the
	 * localized RESTART_AS2_LOG template, filled in this order: user name, account name, server
	 * name, server URL; the template's placeholders must follow that order. A null account gives
	 * UNKNOWN. Any exception is swallowed.
	 */
	private void logAS2RestartEvent(User user,
			Account account, ServerLoadStats stats) {

		try {
			UserEvent userEvent = new UserEvent();

			userEvent.setAccountId(account != null ? account.getAccountId()
					: null);

			userEvent.setUserId(user.getId());
			userEvent.setType("SERVER_MANAGEMENT_HISTORY_");
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
					"RESTART_AS2_LOG", LocaleContextHolder.getLocale()));

			dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder(account != null ? account.getAccountName()
					: "UNKNOWN");
			dt.setNextPlaceHolder(stats.getName());
			dt.setNextPlaceHolder(stats.getURL());

			userEvent.setDescription(dt.getText());

			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) {
		}

	}

	/**
	 * Returns the canonical root directory, or the current working directory if that lookup fails
	 * or is empty, with a trailing slash. A trailing /bin or /client is cut off, so /opt/bg/bin
	 * and /opt/bg/client both become /opt/bg/.
	 */
	private String getBGRootDir() {

		String path = null;
		try {
			String rootDir = null;
			try {
				rootDir = BridgeGateController.getInstance()
						.getBridgeGateRootDir();
				path = new File(rootDir).getCanonicalPath();
				path = FileUtil.makePathConsistant(path);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (path == null || path.isEmpty()) {

				try {

					path = new File(".").getCanonicalPath();
					path = FileUtil.makePathConsistant(path);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if ((path != null) && (!path.isEmpty())) {
				if (path.endsWith("/bin")) {
					path = path.substring(0, path.length() - 4);
				} else if (path.endsWith("/client")) {
					path = path.substring(0, path.length() - 6);
				}

				if (!path.endsWith("/")) {
					path = path + "/";
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return path;
	}

	/**
	 * The service whose getAS2Stats fills the models of statsListView, reportView and
	 * as2msgListView.
	 */
	public IAS2Service getAS2Service() {
		return AS2Service;
	}

	public void setAS2Service(IAS2Service as2Service) {
		AS2Service = as2Service;
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	public Msger getMsger() {
		return msger;
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public IGroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(IGroupService groupService) {
		this.groupService = groupService;
	}

	public String getStatsView() {
		return statsView;
	}

	public void setStatsView(String as2StatsView) {
		this.statsView = as2StatsView;
	}

	public String getStatsListView() {
		return statsListView;
	}

	public void setStatsListView(String statsListView) {
		this.statsListView = statsListView;
	}

	public String getConfigView() {
		return configView;
	}

	public void setConfigView(String configView) {
		this.configView = configView;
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

	public String getAs2msgListView() {
		return as2msgListView;
	}

	public void setAs2msgListView(String as2msgListView) {
		this.as2msgListView = as2msgListView;
	}

	public String getAs2LogView() {
		return as2LogView;
	}

	public void setAs2LogView(String as2LogView) {
		this.as2LogView = as2LogView;
	}
}
