/*
 * Serves the active-transaction page and the AJAX chart polls behind it. Each request resolves
 * filter and chart settings from request attributes, parameters or defaults into an ActvTxnParams
 * form kept in the session. It then has txnService fill the model and rebuilds the server list
 * box. In the default TXN mode the form and its results go back to the session, and the view is
 * rendered with two JFreeChart category datasets built from the workflows per server. In CHART
 * mode the service's historical thread statistics become rows of time plus _Active and _Total
 * values, fetched again a few times while none arrive, and are written to the response as JSON;
 * the lasttick returned there, when sent back with a chartstate other than CREATE, limits the next
 * reply to newer rows.
 */
package com.norsalor.bridgegate.web4.workflow.proc.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Strings;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.web4.workflow.proc.ActvTxnParams;
import com.norsalor.bridgegate.web4.workflow.proc.svc.IBGServicesService;
import com.norsalor.bridgegate.web4.workflow.svc.IWorkFlowService;
import com.norsalor.bridgegate.web4.workflow.txn.svc.ITxnService;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.data.category.DefaultCategoryDataset;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class ActvTxnMgrController extends ExtMultiActionController
{
	private IBGServicesService bgservicesService;

	private ITxnService txnService;
	
	private IWorkFlowService wfService;

	private SessionManager sessionMgr;

	private ListBoxInputUtil lbInputUtil;

	private WorkFlowMgrController wfMgrController;

	private Msger msger;

	/**
	 * Parses and formats 'yyyy-MM-dd', a space, then optional hour, minute, second and millisecond
	 * parts. Missing time parts default to zero, so 'yyyy-MM-dd 10:05' reads as 10:05:00.000.
	 * Formatting a LocalDateTime writes every part, as in 'yyyy-MM-dd 10:05:00.000'.
	 */
	private static DateTimeFormatter dateTimeFormat = new DateTimeFormatterBuilder()
	.appendPattern("yyyy-MM-dd [[HH][:mm][:ss][.SSS]]")
	.parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
	.parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
	.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
	.parseDefaulting(ChronoField.NANO_OF_SECOND, 0)
	.toFormatter();
	/**
	 * Reads the 'T'-joined text that getDateFmStr builds from dateTimeFormat output. The 'T'
	 * matches in either case, numbers need no zero padding, and the seconds and a fraction of up
	 * to nine digits after a '.' are optional.
	 */
	private static DateTimeFormatter dateTimeFormatT = new DateTimeFormatterBuilder()
	.parseCaseInsensitive()
	.appendValue(ChronoField.YEAR)
	.appendLiteral('-')
	.appendValue(ChronoField.MONTH_OF_YEAR)
	.appendLiteral('-')
	.appendValue(ChronoField.DAY_OF_MONTH)
	.optionalStart()
	.appendLiteral('T')
	.appendValue(ChronoField.HOUR_OF_DAY)
	.appendLiteral(':')
	.appendValue(ChronoField.MINUTE_OF_HOUR)
	.optionalStart()
	.appendLiteral(':')
	.appendValue(ChronoField.SECOND_OF_MINUTE)
	.optionalStart()
	.appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
	.optionalEnd()
	.parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
	.parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
	.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
	.parseDefaulting(ChronoField.NANO_OF_SECOND, 0)
	.toFormatter();

	/**
	 * View name returned with the model on the TXN path; the CHART path renders no view.
	 */
	private String actvTxnListView;

	public IBGServicesService getBgservicesService() {
		return bgservicesService;
	}

	public void setBgservicesService(IBGServicesService bgservicesService) {
		this.bgservicesService = bgservicesService;
	}

	public ITxnService getTxnService() {
		return txnService;
	}

	public void setTxnService(ITxnService txnService) {
		this.txnService = txnService;
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public IWorkFlowService getWfService() {
		return wfService;
	}

	public void setWfService(IWorkFlowService wfService) {
		this.wfService = wfService;
	}

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	public WorkFlowMgrController getWfMgrController() {
		return wfMgrController;
	}

	public void setWfMgrController(WorkFlowMgrController wfMgrController) {
		this.wfMgrController = wfMgrController;
	}

	public Msger getMsger() {
		return msger;
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public String getActvTxnListView() {
		return actvTxnListView;
	}

	public void setActvTxnListView(String actvTxnListView) {
		this.actvTxnListView = actvTxnListView;
	}

	/**
	 * Returns the list view with its model in TXN mode. In CHART mode it writes the JSON body and
	 * status itself and returns null. Most failures inside are caught and printed or turned into
	 * empty results.
	 */
	public ModelAndView actvTxnsList (HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {

		ActvTxnParams form;
		// Filters persist between requests: a form saved earlier in the session is reused, and its
		// filter values carry into this search. The refresh and chart settings below are
		// overwritten on every request.
		if (request.getSession().getAttribute("ACTIVE_TRANSACTION_SEARCH_PARAMS")!=null){
			form = (ActvTxnParams) request.getSession().getAttribute("ACTIVE_TRANSACTION_SEARCH_PARAMS");
		} else {
			form = new ActvTxnParams();
		}
		Map model = new HashMap();

		Response result = null;
		StringBuffer errors = new StringBuffer();
		String accountName = "";

		ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
		String[] accnts = new String[_accounts.size()];
		// With exactly one account, its name is shown and no choice list is offered. With any
		// other count, the name is 'ALL' and every account name goes into ACCNTS_LIST.
		if (_accounts!=null && _accounts.size() == 1) {
			accountName = _accounts.get(0).getAccountName();
			if(1==1) accnts = null;
		} else {
			accountName = "ALL";

			for (int i = 0; i < _accounts.size(); i++){
				Account accnt = _accounts.get(i);
				accnts[i] = accnt.getAccountName();
			}
			model.put("ACCNTS_LIST", accnts);
		}
		request.setAttribute("ACCOUNT_NAME",  accountName);
		model.put("ACCOUNT_NAME", accountName);

		// MODE and resetmode are read only from request attributes, so a query parameter of that
		// name does not clear the filter.
		String mode = (String)request.getAttribute("MODE");
		String resetmode = (String)request.getAttribute("resetmode");

		// Clearing drops the stored form and starts this request with a fresh one.
		if (("CLEARFILTER").equals(mode) ||
				("CLEARFILTER").equals(resetmode)) {
			request.getSession().removeAttribute("ACTIVE_TRANSACTION_SEARCH_PARAMS");
			form = new ActvTxnParams();
		}

		// Order matters: chartstart and chartrefreshrate are resolved before lasttick because its
		// default is derived from both. Each resolved value is also copied onto the form, so the
		// session form carries it on the TXN path.
		getSetKeyValues(request, model, "ajaxmode", "TXN");
		getSetKeyValues(request, model, "chartstate", "CREATE");
		getSetKeyValues(request, model, "refreshrate", "0:5");
		form.setRefreshrate((String)model.get("refreshrate"));
		getSetKeyValues(request, model, "chartrefreshrate", "0:2");
		form.setChartrefreshrate((String)model.get("chartrefreshrate"));
		getSetKeyValues(request, model, "srvrSelect", "");
		form.setSrvrSelect((String)model.get("srvrSelect"));
		getSetKeyValues(request, model, "chartstart", dateNowStr());
		form.setChartstart((String)model.get("chartstart"));
		getSetKeyValues(request, model, "lasttick", getDefaultlastTick((String)model.get("chartstart"), (String)model.get("chartrefreshrate")));
		form.setLasttick((String)model.get("lasttick"));
		String server = form.getSrvrSelect();

		try {
			String wfgroup = form.getWfGroup();
			// Null and 'ALL' both mean no filter, and the service receives null for either. The
			// same rule is applied to the workflow name, server and account option below.
			wfgroup = (wfgroup==null || "ALL".equals(wfgroup)) ? null : wfgroup;
			form.setWfGroup(wfgroup);

			String wfname = form.getWfName();
			// The name is published before it is normalised, so the page still sees 'ALL' while
			// the form passes null to the service.
			request.setAttribute("WORKFLOW_ITEM_NAME",  wfname);
			model.put("WORKFLOW_ITEM_NAME", wfname);

			wfname = (wfname==null || "ALL".equals(wfname)) ? null : wfname;
			form.setWfName(wfname);

			// server keeps the normalised value for the list box built here and in the chart
			// retries. An empty srvrSelect is not 'ALL', so it stays an empty string.
			server = form.getSrvrSelect();
			server = (server==null || "ALL".equals(server)) ? null : server;
			form.setSrvrSelect(server);

			String accountOptions = form.getAccountOptions();
			accountOptions = (accountOptions==null || "ALL".equals(accountOptions)) ? null : accountOptions;
			form.setAccountOptions(accountOptions);

			// The service receives and returns the model, so the reference is replaced by what it
			// hands back. Apart from the request settings, what is read from the model afterwards,
			// such as SERVERS and activeThreadsHistoricalStats, comes from this call.
			model = txnService.getActiveTransactions(model, form, LocaleContextHolder.getLocale());
			HashMap<String, String> srvrMap = (HashMap<String, String>)model.get("SERVERS");
			srvrMap = (srvrMap==null) ? new HashMap<>() : srvrMap;
			// A missing SERVERS map becomes empty so the list box is still built, from the map's
			// values with the chosen server. The box replaces the map in the model and is also
			// kept in the session.
			model.put("SERVERS", lbInputUtil.listDynSrvrsBox(server, srvrMap.values(), false));
			request.getSession().setAttribute("SERVERS", model.get("SERVERS"));
		} catch (Exception e) {
			// On any failure the TXN page still gets empty transaction and workflow lists to
			// render. A CHART request goes on with whatever the model holds and relies on the
			// retry loop below.
			if ("TXN".equals((String)model.get("ajaxmode"))) {
				model.put("TRANSACTION_SEARCH_LIST", new ArrayList<>());
				model.put("WORKFLOWS", new ArrayList<Workflow>());
			}
		}

		if ("CHART".equals((String)model.get("ajaxmode"))) {			
			// Retry a few times while no chart data is available yet
			int maxRetries = 3;
			int retries = 0;
			boolean keepChecking = true;
			while (keepChecking) {
				
				Map<String, Long> wfsMap = new HashMap<String, Long>();
				List<Map<String, String>> actvChartValuesList = new ArrayList<>();
				try {
					Map<String, String> chartValueMap = new HashMap<>();

					// If the service gave no statistics, this list is null and the loop below
					// throws. The outer catch prints it, and the finally block treats the pass as
					// empty.
					List<Map<String, Object>> filteredActiveThreadsHistoricalStats = (List<Map<String, Object>>) model.get("activeThreadsHistoricalStats");
					String chartState = (String)model.get("chartstate");
					// CREATE builds the whole history for a new chart; any other state adds only
					// rows newer than lasttick.
					if ("CREATE".equals(chartState)) {
						int counter = 1;
						// counter starts at 1 and is compared with size minus 1, so workflow
						// counts (_wfs keys) are taken only from the second-to-last row. With five
						// rows they come from the fourth.
						for (Map<String, Object> mp: filteredActiveThreadsHistoricalStats) {
							try {
								chartValueMap = new HashMap<>();
								Set<String> keys = mp.keySet();
								for (String key : keys) {
									try {
										if ("time".equalsIgnoreCase(key)) {
											chartValueMap.put(key, (String)mp.get(key));
											// Overwritten on every row, so lasttick ends as the
											// time of the last row in the list, which the JSON
											// reply returns.
											model.put("lasttick", (String)mp.get(key));
										} else if (key.endsWith("_Active")) {
											chartValueMap.put(key, (String)mp.get(key));
										} else if (key.endsWith("_Total")) {
											chartValueMap.put(key, (String)mp.get(key));
										} else if (key.endsWith("_wfs") && counter == filteredActiveThreadsHistoricalStats.size()-1) {
											try {
												// Recreated for each matching key, so wfsMap holds
												// the counts of the last _wfs entry read, keyed by
												// their names.
												wfsMap =  new HashMap<String, Long>();
												Map<String, Long> wfCountsMap = (Map<String, Long>)mp.get(key);
												if (wfCountsMap != null && !wfCountsMap.isEmpty()) {
													Set<String> wfKeys = wfCountsMap.keySet();
													for (String wfKey : wfKeys) {
														try {
															if (wfsMap.keySet().contains(wfKey)) {
																wfsMap.put(wfKey, (wfCountsMap.get(wfKey) + wfsMap.get(wfKey)));
															} else{
																wfsMap.put(wfKey, wfCountsMap.get(wfKey));
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								actvChartValuesList.add(chartValueMap);
								counter++;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}					
					} else {
						List<LocalDateTime> ticks = new ArrayList<>();
						// The stored lasttick and each row's time are both read with
						// dateTimeFormat. A lasttick that does not parse, such as an empty
						// default, sends this pass into the outer catch.
						LocalDateTime lastTickDT = LocalDateTime.parse((String)model.get("lasttick"), dateTimeFormat).atZone(ZoneId.systemDefault()).toLocalDateTime();
						for (Map<String, Object> mp: filteredActiveThreadsHistoricalStats) {
							try {
								LocalDateTime statsDT = LocalDateTime.parse(String.valueOf(mp.get("time")), dateTimeFormat).atZone(ZoneId.systemDefault()).toLocalDateTime();
								// Only rows strictly after lasttick are added, and a time seen
								// twice in this reply is added once. A poll that sends back the
								// previous lasttick therefore gets no row twice.
								if (lastTickDT.compareTo(statsDT) < 0 && !ticks.contains(statsDT)) {
									ticks.add(statsDT);
									chartValueMap = new HashMap<>();
									Set<String> keys = mp.keySet();
									for (String key : keys) {
										try {
											if ("time".equalsIgnoreCase(key)) {
												chartValueMap.put(key, (String)mp.get(key));
												model.put("lasttick", (String)mp.get(key));
											} else if (key.endsWith("_Active")) {
												chartValueMap.put(key, (String)mp.get(key));
											} else if (key.endsWith("_Total")) {
												chartValueMap.put(key, (String)mp.get(key));
											} else if (key.endsWith("_wfs")) {
												try {
													wfsMap =  new HashMap<String, Long>();
													Map<String, Long> wfCountsMap = (Map<String, Long>)mp.get(key);
													if (wfCountsMap != null && !wfCountsMap.isEmpty()) {
														Set<String> wfKeys = wfCountsMap.keySet();
														for (String wfKey : wfKeys) {
															try {
																if (wfsMap.keySet().contains(wfKey)) {
																	wfsMap.put(wfKey, (wfCountsMap.get(wfKey) + wfsMap.get(wfKey)));
																} else{
																	wfsMap.put(wfKey, wfCountsMap.get(wfKey));
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									actvChartValuesList.add(chartValueMap);
								}
							} catch (Exception e) {
								// A row whose time is missing or unparsable is skipped without
								// stopping the others; a missing time becomes the text 'null' and
								// fails to parse.
								e.printStackTrace();
							}
						}
					}

					try {
						// Collects the distinct value names across all rows in the order they are
						// met. For example, rows {time, A_Active} and {time, A_Total} give time,
						// A_Active and A_Total, with order inside a row following HashMap
						// iteration.
						List<String> actvChartValues = new ArrayList<>();
						for (Map<String, String> m : actvChartValuesList) {
							try {
								Set<String> keys = m.keySet();
								for (String key : keys) {
									try {
										if (!actvChartValues.contains(key)) {
											actvChartValues.add(key);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The session carries these results to the JSON step below and to the
						// retry check. An empty list is stored too, so the retry condition also
						// checks the local list.
						request.getSession().setAttribute("actvChartValuesList", actvChartValuesList);
						request.getSession().setAttribute("actvChartValues", actvChartValues);
						request.getSession().setAttribute("wfsChartList", wfsMap);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs after every pass, failed or not. retries is compared before it is
					// incremented, so passes with retries 0, 1 and 2 may refetch, and the pass
					// with 3 always ends the loop: at most four passes and three refetches.
					if (retries ++ < maxRetries) {
						// A pass counts as empty when the session holds no chart list or this pass
						// produced no rows. Otherwise the loop stops with the rows just stored.
						if (request.getSession().getAttribute("actvChartValuesList") == null || (actvChartValuesList == null || actvChartValuesList.isEmpty())) {
							try {
								try {
									// An interrupted or failed sleep is ignored and the refetch
									// goes ahead at once.
									Thread.sleep(500);
								} catch (Exception ee) {
								}
								// Same fetch and list box rebuild as before the loop, with the
								// normalised form and server, so the next pass reads fresh
								// activeThreadsHistoricalStats.
								model = txnService.getActiveTransactions(model, form, LocaleContextHolder.getLocale());
								HashMap<String, String> srvrMap = (HashMap<String, String>)model.get("SERVERS");
								srvrMap = (srvrMap==null) ? new HashMap<>() : srvrMap;
								model.put("SERVERS", lbInputUtil.listDynSrvrsBox(server, srvrMap.values(), false));
								request.getSession().setAttribute("SERVERS", model.get("SERVERS"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							keepChecking = false;
						}
					} else {
						keepChecking = false;
					}
				}
			}
		} else {
			// Only the TXN path stores the form, now holding the latest results, back into the
			// session. Chart polls read the stored form but do not save it.
			form.setTransactions((ArrayList)model.get("TRANSACTION_SEARCH_LIST"));
			form.setWorkflows((ArrayList)model.get("WORKFLOWS"));
			request.getSession().setAttribute("ACTIVE_TRANSACTION_SEARCH_PARAMS", form);
			// The service's chart mode is also kept in the session; putActvTxnCharts reads it from
			// the model to choose the category.
			String chartMode = (String)model.get("ACTVTXN_CHART_MODE");
			request.getSession().setAttribute("ACTVTXN_CHART_MODE", chartMode);
		}

		ModelAndView mAndV = null;

		if ("CHART".equals((String)model.get("ajaxmode"))) {
			try {
				if (!Strings.isNullOrEmpty(errors.toString())) {
					model.put("error", errors.toString());
					result = new Response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, model);
				} else {
					// The reply carries the rows, their value names and the updated lasttick for
					// the next poll.
					Map chartModel = new HashMap<>();
					chartModel.put("actvchartjson", request.getSession().getAttribute("actvChartValuesList"));
					chartModel.put("actvchartvalues", request.getSession().getAttribute("actvChartValues"));
					chartModel.put("lasttick", model.get("lasttick"));

					ObjectMapper mapper = new ObjectMapper();
					ArrayNode wfsChartValues = mapper.createArrayNode();
					// Workflow counts become an array of [name, count] pairs with the count as a
					// string, so a map {A=3} gives [["A","3"]].
					Map<String, Long> wfsMap = (Map<String, Long>)request.getSession().getAttribute("wfsChartList");
					Set<String> kList = wfsMap.keySet();
					for (String key : kList) {
						ArrayNode arrayNode2 = mapper.createArrayNode();
						arrayNode2.add(key);
						arrayNode2.add(String.valueOf(wfsMap.get(key)));
						wfsChartValues.add(arrayNode2);
					}
					chartModel.put("wfschartjson", wfsChartValues);

					result = new Response(HttpServletResponse.SC_OK, chartModel);
				}

				response.setContentType("application/json");
				// The status comes from the Response built above. The body is only its model,
				// written with Jackson, and the method returns null, so no view is rendered on top
				// of it.
				response.setStatus(result.getResultCode());
				ObjectMapper mapper = new ObjectMapper();
				mapper.writeValue(response.getWriter(), result.getModel());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Adds the two chart datasets to the model that the view receives.
			putActvTxnCharts(model);
			mAndV = new ModelAndView(getActvTxnListView(), model);
		}

		return mAndV;
	}

	/**
	 * The datasets of the list's charts (the view's ActvTxnCntDatasetProducer and
	 * ActvTxnElpTmDatasetProducer): the running transactions and their elapsed seconds, one series
	 * per server, by account or, in the WFG chart mode, by workflow group.
	 */
	private void putActvTxnCharts(Map model) {
		DefaultCategoryDataset cnt = new DefaultCategoryDataset();
		DefaultCategoryDataset elpTm = new DefaultCategoryDataset();
		// Any mode other than 'WFG', including none, groups by account name.
		boolean byWfGroup = "WFG".equals(model.get("ACTVTXN_CHART_MODE"));
		Map<String, ArrayList<Workflow>> wfByUrlMap = (Map<String, ArrayList<Workflow>>)model.get("wfByUrlMap");
		if (wfByUrlMap != null) {
			for (Map.Entry<String, ArrayList<Workflow>> e : wfByUrlMap.entrySet()) {
				for (Workflow wf : e.getValue()) {
					String category = byWfGroup ? wf.getWorkflowGroupName() : wf.getAccountName();
					// Each workflow adds 1, so a cell counts the workflows running on that server
					// for that category.
					addChartValue(cnt, 1, e.getKey(), category);
					// Elapsed time is divided by 1000 with integer division, so 2500 becomes 2,
					// and the results are summed per cell.
					addChartValue(elpTm, wf.getWorkFlowElapseTime() / 1000, e.getKey(), category);
				}
			}
		}
		model.put("ACTVTXN_CNT_CHART", cnt);
		model.put("ACTVTXN_ELPTM_CHART", elpTm);
	}

	/**
	 * Adds value to the server/category cell instead of replacing it. getValue is called only when
	 * both keys are already present, because the dataset rejects unknown keys. An empty cell
	 * counts as 0, so adding 1 three times to a new cell yields 3.
	 */
	private static void addChartValue(DefaultCategoryDataset ds, long value, String server, String category) {
		Number had = ds.getRowIndex(server) >= 0 && ds.getColumnIndex(category) >= 0 ? ds.getValue(server, category) : null;
		ds.setValue(value + (had == null ? 0 : had.longValue()), server, category);
	}

	/**
	 * For a new chart (CHART mode, CREATE state) whose stored rows are missing, empty or all zero,
	 * it stores placeholder rows in the session: 24 zero-valued rows per key of histWfByUrlMap,
	 * plus their value names and an empty workflow map. It reads lasttick, chartrefreshrate and
	 * histWfByUrlMap from the model and returns the model unchanged.
	 */
	private Map catchNoData (HttpServletRequest request, Map model) {
		try {
			if ("CHART".equals((String)model.get("ajaxmode"))) {
				String chartState = (String)model.get("chartstate");
				if ("CREATE".equals(chartState)) {
					List<Map<String, String>> histActvChartValuesList =  (List<Map<String, String>>)request.getSession().getAttribute("actvChartValuesList");
					histActvChartValuesList = histActvChartValuesList == null ? new ArrayList<>() : histActvChartValuesList;
					if (histActvChartValuesList == null || histActvChartValuesList.isEmpty() || checkNoData(histActvChartValuesList)) {
						histActvChartValuesList = new ArrayList<>(); 
						Map<String, String> histChartValueMap = new HashMap<>();
						try {
							String lasttick = (String)model.get("lasttick");
							LocalDateTime lastTickDT  = getDateFmStr(lasttick);
							String chartrefreshrate = (String)model.get("chartrefreshrate");
							Map<String, ArrayList<Workflow>> histWfByUrlMap = (Map<String, ArrayList<Workflow>>)model.get("histWfByUrlMap");
							// Placeholders start one refresh step after lasttick and advance one
							// step per row, and tickDT is not reset between keys. With lasttick
							// 10:00:00 and '0:2', the first key gets 10:00:02 to 10:00:48 and the
							// second starts at 10:00:50.
							LocalDateTime tickDT = lastTickDT.plus(getRefreshRate(chartrefreshrate), ChronoUnit.SECONDS);
							Set<String> urlList = histWfByUrlMap.keySet();
							for (String key : urlList) {
								for (int i=0; i<24; i++) {
									String tickDTKey = tickDT.format(dateTimeFormat);
									histChartValueMap = new HashMap<>();
									histChartValueMap.put("time", tickDTKey);
									histChartValueMap.put(key+"_Active", "0");
									histChartValueMap.put(key+"_Total", "0");
									histActvChartValuesList.add(histChartValueMap);
									tickDT = tickDT.plus(getRefreshRate(chartrefreshrate), ChronoUnit.SECONDS);
								}
							}
							List<String> histActvChartValues = new ArrayList<>();
							for (Map<String, String> m : histActvChartValuesList) {
								Set<String> keys = m.keySet();
								for (String key : keys) {
									if (!histActvChartValues.contains(key)) {
										histActvChartValues.add(key);
									}
								}
							}
							request.getSession().setAttribute("actvChartValuesList", histActvChartValuesList);
							request.getSession().setAttribute("actvChartValues", histActvChartValues);
							request.getSession().setAttribute("wfsChartList", new HashMap<String,Long>());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			Log.debug(this.getClass(), "catchNoData  ", e);
		}
		return model;
	}

	/**
	 * Returns true unless some non-time value parses to a number above zero. A value that does not
	 * parse ends the scan with the answer found so far, so it reads as no data unless a positive
	 * value came earlier.
	 */
	private boolean checkNoData(List<Map<String, String>> histActvChartValuesList) {
		boolean noData = true;
		try {
			for (Map<String, String> m : histActvChartValuesList) {
				Set<String> keys = m.keySet();
				for (String key : keys) {
					if (!"time".equalsIgnoreCase(key)) {
						if (Long.parseLong(m.get(key))>0) {
							noData = false;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.debug(this.getClass(), "catchNoData  ", e);
		}
		return noData;
	}

	/**
	 * The default lasttick is chartstart minus one refresh period, formatted with dateTimeFormat.
	 * The conversion to an Instant and back both use UTC, so no zone shift enters: '...
	 * 10:00:00.000' with '0:2' gives '... 09:59:58.000'. Any failure, such as an unparsable
	 * chartstart, yields an empty string.
	 */
	private String getDefaultlastTick(String chartstart, String refreshrate) {
		String lasttick = "";
		try {
			Instant lastTickInstant = getDateFmStr(chartstart).toInstant(ZoneOffset.UTC).plus(Math.negateExact(getRefreshRate(refreshrate)), ChronoUnit.SECONDS);
			LocalDateTime lastTickDT = LocalDateTime.ofInstant(lastTickInstant, ZoneOffset.UTC);
			lasttick = lastTickDT.format(dateTimeFormat);
		} catch (Exception e) {
			Log.debug(this.getClass(), "lasttick ", e);
		}
		return lasttick;		
	}

	/**
	 * Current local time in the default zone, in dateTimeFormat's full layout with milliseconds;
	 * this is the default chartstart.
	 */
	private String dateNowStr() {
		String dateNowStr = "";
		try {
			LocalDateTime now = LocalDateTime.now();
			dateNowStr = now.format(dateTimeFormat);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateNowStr;
	}

	/**
	 * Turns dateTimeFormat text into a LocalDateTime by joining the first two space-separated
	 * parts with 'T' for dateTimeFormatT; any later parts are dropped. Returns null for null,
	 * empty or unparsable input, after printing the parse error.
	 */
	public LocalDateTime getDateFmStr (String dateStr) {
		LocalDateTime dateFmStr = null;
		if (dateStr!=null && dateStr.length()>0) {
			try {
				String[] splits = dateStr.split(" ");
				if (splits.length > 1) {
					dateStr = splits[0] + 'T' + splits[1];
				}
				dateFmStr = LocalDateTime.parse(dateStr, dateTimeFormatT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dateFmStr;
	}

	/**
	 * Converts 'm:s' text to seconds, so '0:2' gives 2 and '1:30' gives 90; null or empty gives 5.
	 * Text without a colon or with a non-numeric part throws, and the callers here catch it.
	 */
	public Long getRefreshRate (String refreshRateStr) {
		Long refreshRate = 5L;
		if (refreshRateStr!=null && refreshRateStr.length()>0) {
			String[] splits = refreshRateStr.trim().split(":");
			Long mins = Long.parseLong(splits[0]);
			Long secs = Long.parseLong(splits[1]);
			refreshRate = (mins*60L) + secs;
		}
		return refreshRate;
	}

	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * Resolves one setting: a request attribute wins over a request parameter, and a null or empty
	 * result takes the default. The value is written back as a request attribute and into the
	 * model, so later reads of either see the same value.
	 */
	private void getSetKeyValues(HttpServletRequest request, Map model, String key, String defaultValue) {
		String value = (String)request.getAttribute(key);
		if (value==null)
			value = request.getParameter(key);
		if (value==null || value.isEmpty())
			value = defaultValue;

		request.setAttribute(key,  value);
		model.put(key, value);
	}

}
