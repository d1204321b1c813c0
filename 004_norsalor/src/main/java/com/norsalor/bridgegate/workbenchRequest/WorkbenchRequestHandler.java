/*
 * Serves query-string requests from the BGWorkbench over the JDK HTTP server, turning each request
 * into JSON about workflows, templates or template test runs. handle parses the query into a map,
 * handleRequest validates it and branches on the action parameter, and sendResponse writes the
 * resulting text with the status left in returnCode. Debug sessions live in a static map keyed by
 * session id, shared by every handler instance. Test runs write per-session data and output files
 * under the data archive root, and cancelPreviousDebug deletes those files when a session is
 * started again.
 */
package com.norsalor.bridgegate.workbenchRequest;

import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.TemplateOptions;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.debug.DebugSession;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.BridgeGateWFAPI;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

public class WorkbenchRequestHandler implements HttpHandler {

	private static final int HTTP_OK_STATUS = 200;
	private static final int HTTP_ERROR_STATUS = 500;
	private static final String AND_DELIMITER = "&";
	private static final String EQUAL_DELIMITER = "=";
	/**
	 * Static, so all handler instances share these sessions; an entry is replaced each time the
	 * same session id starts a workflow debug.
	 */
	private static HashMap<String, DebugSession> debugSessions = new HashMap<String, DebugSession>();
	/**
	 * Shared between handle and handleRequest: handle resets it to 200 and handleRequest sets it
	 * to 500 on any rejected request, so it must be reset before each call.
	 */
	public int returnCode = HTTP_OK_STATUS;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			returnCode = HTTP_OK_STATUS;
			URI uri = exchange.getRequestURI();

			// Any exception thrown while parsing or handling falls to the catch below and becomes
			// a 500 response carrying the exception message.
			String result = (handleRequest(createMapFromQueryParams(uri.getQuery())));
			sendResponse(exchange, returnCode, result);

		} catch (Exception e) {
			System.out.println("Exception in processing URL from BGWorkbench");
			e.printStackTrace();
			try {
				sendResponse(exchange, HTTP_ERROR_STATUS, "Error processing request.  " + e.getMessage());
			} catch (Exception e2) {
				System.out.println("Exception in processing URL from BGWorkbench");
				e2.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the two files a template test writes for this session, using the same names built in
	 * start_test_template, so a new run starts without the previous output.
	 */
	public void cancelPreviousDebug(DebugSession dsess) {
		File fin = new File(BridgeGateController.getInstance().getDataArchiveRootDir() + File.separator + "testTemplateData-" + dsess.getId() + ".dat");
		if (fin.exists())
			fin.delete();
		File fout = new File(BridgeGateController.getInstance().getDataArchiveRootDir() + File.separator + "testtempout-" + dsess.getId() + ".txt");
		if (fout.exists())
			fout.delete();

	}

	/**
	 * Dispatches on action and returns the body text; validation failures and unknown actions
	 * return a plain message instead of JSON after setting returnCode to 500.
	 */
	public String handleRequest(HashMap<String, String> request) throws Exception {
		String action = request.get("action");
		String account = request.get("account");
		String pretty = request.get("pretty");
		// query parameter names are stored in lower case
		String sessionId = request.get("sessionid");

		String json = "";

		if (action == null || action.length() == 0) {
			returnCode = HTTP_ERROR_STATUS;
			return "Request must include action=";
		} else {
			// These parameters are joined into file paths below, so each must be a single path
			// segment; absent parameters pass this check.
			for (String nameParam : new String[] { "account", "sessionid", "workflow_group_name",
					"template_name", "wfgroupname_in", "wfgroupname_out", "inbound", "outbound" }) {
				if (!isSingleNameSegment(request.get(nameParam))) {
					returnCode = HTTP_ERROR_STATUS;
					return "Invalid value for " + nameParam;
				}
			}

			if ("get_workflows".equals(action)) {
				json = "{" + BridgeGateController.getInstance().getWfGroupsJSONByAccount(account)
						+ "}";
			} else if ("start_wf_debug".equals(action)) {
				String wfGroupName = request.get("workflow_group_name");
				String workflowName = request.get("workflow_name");

				DebugSession dsess = debugSessions.get(sessionId);

				if (dsess != null) {
					// delete debug inbound file if exists
					cancelPreviousDebug(dsess);
				}
				// get next debugSessionId.

				String debugSessionId = UUID.randomUUID().toString();
				Workflow wf = BridgeGateController.getInstance().getWorkflowByName(account,
						wfGroupName, workflowName);
				// The new session is keyed by the client's session id, not by a generated id, so a
				// later start_wf_debug with the same id replaces it.
				dsess = new DebugSession(sessionId, wf);

				debugSessions.put(sessionId, dsess);

				json = getDebugSessionData(sessionId);

			} else if ("start_test_template".equals(action)) {
				String wfGroupNameIn = request.get("wfgroupname_in");
				String wfGroupNameOut = request.get("wfgroupname_out");
				String inbound = request.get("inbound");
				String outbound = request.get("outbound");
				String inEncoding = "UTF-8";
				String outEncoding = "UTF-8";
				TemplateOptions outboundTemplateOptions = null;
				TemplateOptions inboundTemplateOptions = null;
				String filePrefix = "";

				DebugSession dsess = debugSessions.get(sessionId);

				if (dsess != null) {
					cancelPreviousDebug(dsess);
				} else {
					// get next debugSessionId.
					sessionId = UUID.randomUUID().toString();
					// The client sent no known session, so a fresh UUID becomes the session id; it
					// is returned in the JSON so the client can reuse it and have the old files
					// cleaned up next time.
					dsess = new DebugSession(sessionId, null);

					debugSessions.put(sessionId, dsess);
				}

				String results = "";
				BridgeGateWFAPI bgwfapi = new BridgeGateWFAPI();
				// Both flags put the workflow session into test mode before either template test
				// runs.
				bgwfapi.getWfSession().setTestDBAccess(true);
				bgwfapi.getWfSession().setTestTemplate(true);
				// For example account a, group g and inbound orders give
				// a/g/inbound_templates/orders.xml.
				String inTemplate = account + "/" + wfGroupNameIn + "/" + "inbound_templates" + "/" + inbound + ".xml";
				String outTempFolder = account + "/" + wfGroupNameOut + "/" + "outbound_templates";
				// No inbound template chosen, either blank or one of the localized combo
				// placeholders, so only the outbound template is tested against static data.
				if (inbound == null || inbound.length() == 0 || inbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || inbound.equals(LocalizedText.getLocalizedString("SELECT"))) {
					// use static template
					results = bgwfapi.testStaticTemplate(account, filePrefix,
							wfGroupNameIn,
							outTempFolder,
							outbound + ".xml",
							BridgeGateController.getInstance().getDataArchiveRootDir(), "testTemplateData-"
									+ sessionId + ".dat", inEncoding, outEncoding, false,
							"testtempout-" + sessionId + ".txt");

				} else {
					results = bgwfapi.testTemplates(
							account,
							filePrefix,
							wfGroupNameIn,
							inTemplate,
							outTempFolder,
							outbound + ".xml",
							BridgeGateController.getInstance().getDataArchiveRootDir(), "testTemplateData-"
									+ sessionId + ".dat", inEncoding, outEncoding, false,
							inboundTemplateOptions, outboundTemplateOptions, "testtempout-"
									+ sessionId + ".txt");
				}

				// Both values go through quote so the results text can contain quotes or newlines
				// without breaking the JSON.
				json = "{\"sessionid\":" + quote(sessionId) + ",\"results\":" + quote(results) + "}";

			} else if ("get_debug_txn_session_data".equals(action)) {

				String debugID = request.get(sessionId);

				json = getDebugSessionData(sessionId);

			} else if ("get_debug_wf_session_data".equals(action)) {

				String debugID = request.get(sessionId);

				json = getDebugSessionData(sessionId);

			} else if ("get_inbound_templates_tree".equals(action)) {
				json = getTemplateListJSON(account, "inbound_templates");

			} else if ("get_inbound_template".equals(action)) {
				String wfGroupName = request.get("workflow_group_name");
				String template = request.get("template_name");
				json = new InboundTemplateMaintenance().getTemplateJSON(account + "/" + wfGroupName + "/"
						+ "inbound_templates" + "/" + template + ".xml");

			} else if ("get_outbound_template".equals(action)) {
				String wfGroupName = request.get("workflow_group_name");
				String template = request.get("template_name");
				json = new OutboundTemplateMaintenance().getTemplateJSON(account + "/" + wfGroupName + "/"
						+ "outbound_templates", template + ".xml");

			} else if ("get_outbound_templates_tree".equals(action)) {
				json = getTemplateListJSON(account, "outbound_templates");

			} else if ("get_workflow".equals(action)) {
				String wfGroupName = request.get("workflow_group_name");
				String workflowName = request.get("workflow_name");
				Workflow wf = BridgeGateController.getInstance().getWorkflowByName(account,
						wfGroupName, workflowName);

				json = new WorkFlowTemplateMaintenance().getTemplateJSON(wf.getWfGroup(), wf);
			} else {
				returnCode = HTTP_ERROR_STATUS;
				return "Unknown action " + action;
			}

			// Pretty printing is triggered by the parameter's presence alone, since pretty with no
			// value still maps to an empty string.
			if (pretty != null) {
				return JsonFormatter.prettyPrint(json);
			} else {
				return json;
			}
		}
	}

	/**
	 * Returns false for ".", "..", and any value containing a forward slash, backslash or NUL
	 * character; for example "orders" passes while "../x" and "a/b" do not.
	 */
	private static boolean isSingleNameSegment(String name) {
		if (name == null) {
			return true;
		}
		return !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	private String getDebugSessionData(String debugID) {
		StringBuilder json = new StringBuilder();

		return json.toString();
	}

	private void sendResponse(HttpExchange t, int responseCode, String results) throws Exception {
		// A length of 0 tells the JDK server the body length is not known in advance, so the body
		// is sent chunked and ends when the stream is closed.
		t.sendResponseHeaders(responseCode, 0);
		try (BufferedOutputStream bos = new BufferedOutputStream(t.getResponseBody())) {
			try (ByteArrayInputStream bis = new ByteArrayInputStream(results.getBytes())) {

				byte[] buffer = new byte[1024];
				int count;

				while ((count = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, count);
				}
			}
		}
	}

	/**
	 * Splits on & and then =, so "action=get_workflows&Account=x" yields action and account keys;
	 * with "a=b=c" only "b" is kept as the value, and a repeated key keeps its last value.
	 */
	private HashMap<String, String> createMapFromQueryParams(String query) {
		HashMap<String, String> returnMap = new HashMap<String, String>();

		if (query != null) {
			System.out.println("Query: " + query);
			// split apart the parameters
			String[] queryParams = query.split(AND_DELIMITER);
			if (queryParams.length > 0) {
				for (String qParam : queryParams) {
					String[] param = qParam.split(EQUAL_DELIMITER);

					// parse the key,value pair
					if (param.length > 0) {
						// a key without a value maps to an empty string
						if (param.length < 2) {
							returnMap.put(param[0], "");
						} else {
							// Keys are lowercased here, which is why handleRequest looks up
							// sessionid and other names in lower case.
							returnMap.put(param[0].toLowerCase(), param[1]);
						}
					}
				}
			}
		}
		return returnMap;
	}

	/**
	 * Builds
	 * {"workflow_groups":[{"name":"g","inbound_templates":[{"name":"t","type":"TEMPLATE"}]}]} from
	 * the account's directory tree, or returns an empty string when the account directory cannot
	 * be listed.
	 */
	public String getTemplateListJSON(String account, String folderType) {
		StringBuilder json = new StringBuilder();

		String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
		File acctRootDir = new File(accountRoot + "/" + account);
		File[] workflowGroupDirs = acctRootDir.listFiles();

		if (workflowGroupDirs != null) {
			// sort
			ArrayList orderedWfGroupList = new ArrayList();
			HashMap hm = new HashMap();
			for (int i = 0; i < workflowGroupDirs.length; i++) {
				File workflowGroupDir = workflowGroupDirs[i];
				hm.put(workflowGroupDir.getName(), workflowGroupDir);
				orderedWfGroupList.add(workflowGroupDir.getName());
			}

			Collections.sort(orderedWfGroupList, String.CASE_INSENSITIVE_ORDER);
			json.append("{\"workflow_groups\": [");

			boolean firstTimeW = true;
			for (int i = 0; i < orderedWfGroupList.size(); i++) {
				String key = (String) orderedWfGroupList.get(i);
				File workflowGroupDir = (File) hm.get(key);
				// Plain files at the account level are skipped, and firstTimeW only flips once a
				// directory has actually been written, so commas stay correct.
				if (workflowGroupDir.isDirectory()) {
					if (!firstTimeW) {
						json.append(",");
					}
					firstTimeW = false;
					// Group names are lowercased in the output even though sorting used the
					// original case-insensitive names.
					json.append("{ \"name\":" + quote(workflowGroupDir.getName().toLowerCase()));
					json.append("," + quote(folderType)
							+ ": [");
					File inboundDir = new File(workflowGroupDir.getAbsolutePath()
							+ "/" + folderType);

					File[] files = inboundDir.listFiles();
					if (files != null) {
						ArrayList orderedFileList = new ArrayList();
						for (int j = 0; j < files.length; j++) {
							File file = files[j];

							if (file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
								// Drops the four-character .xml extension and lowercases, so
								// Order.XML is listed as order.
								String templateName = file.getName()
										.substring(0, file.getName().length() - 4)
										.toLowerCase();
								orderedFileList.add(templateName);
							} else if(FileUtil.isHTML(file.getAbsolutePath())) {
								String templateName = file.getName().toLowerCase();
								orderedFileList.add(templateName);
							}
						}

						Collections.sort(orderedFileList, String.CASE_INSENSITIVE_ORDER);

						boolean firstTime = true;
						for (int j = 0; j < orderedFileList.size(); j++) {
							String templateName = (String) orderedFileList.get(j);
							if (!firstTime) {
								json.append(",");
							}
								json.append("{ \"name\":" + quote(templateName) + ", \"type\":");
								// HTML files keep their full name, extension included, and that
								// extension is what marks them as DOCUMENT here; names from .xml
								// files no longer carry an extension and are listed as TEMPLATE.
								if(FileUtil.isHTML(templateName)) {
									json.append(quote("DOCUMENT"));
								} else {
									json.append(quote("TEMPLATE"));									
								}

							json.append("}");
							firstTime = false;
						}
					}

					// Closes this group's template array and group object even when its template
					// folder is missing, giving an empty list.
					json.append("]}");
				}
			}

			json.append("]}");
		}

		return json.toString();
	}

	/**
	 * All JSON string values in this class are escaped through TextUtil rather than concatenated
	 * raw.
	 */
	private String quote(String value) {
		return TextUtil.quoteJSON(value);
	}

}
