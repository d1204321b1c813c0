/*
 * Service contract for listing an account's workflow groups, workflows and rules, building
 * data-connection choices and detail links, and reading or clearing connection statistics.
 */
package com.norsalor.bridgegate.web4.bam.svc;

import com.norsalor.bridgegate.bam.ConnectionStats;
import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IBamService {
	
	public List<String> getWfGroupNamesForAccountSorted(String accountName, Locale locale) throws CommandExecutionException;
	
	public List<Workflow> getWorkflowsForAccountSorted(String accountName, Locale locale) throws CommandExecutionException;
	
	public List<Rule> getBAMRulesForAccountSorted(String accountName) throws CommandExecutionException;

	/**
	 * BamServiceImpl answers with a map holding "PDCStrings", the sorted combo labels, and
	 * "PDCWrappers", the wrapper list; accountName null or "ALL" switches to the accounts in
	 * accnts.
	 */
	public Map<String, Object> getDataConnections(HttpServletRequest request, SessionManager sessionMgr, String accountName,  String [] accnts, String type, String direction, Locale locale) throws CommandExecutionException;
	
	/**
	 * Finds the details link of the wrapper whose connection name equals rule_pdc; BamServiceImpl
	 * yields an empty string when none matches.
	 */
	public String getPDCDetail(List<PDCWrapper> list, String rule_pdc) throws CommandExecutionException;
	
	public List<ConnectionStats> getAllConnectionStats() throws CommandExecutionException;
	
	public List<String> getAllSocketsExceedMax(String accontName) throws CommandExecutionException;
	
	public void clearConnectionStats(String portKey) throws CommandExecutionException;
	
}
