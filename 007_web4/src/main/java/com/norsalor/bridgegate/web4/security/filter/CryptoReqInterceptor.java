/*
 * Before a mapped handler runs, this interceptor decrypts the request's encrypted query with
 * QueryCrypt and copies a fixed list of named values into request attributes. Handlers and views
 * can then read each value from one place, whichever way it arrived. For each name, preHandle
 * takes the decrypted value and falls back to the plain request parameter only when the decrypted
 * map has nothing under that name. A few names are also URL-decoded when they come from the
 * decrypted map. The only shared state is the current request's attribute map, which is filled
 * before the handler runs, and the method returns true on every path, so the handler chain always
 * continues.
 */
package com.norsalor.bridgegate.web4.security.filter;

import com.guhesan.querycrypt.QueryCrypt;
import com.guhesan.querycrypt.beans.RequestParameterObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Extends HandlerInterceptorAdapter and overrides only preHandle, so postHandle and
 * afterCompletion keep the adapter's empty behaviour. The class has no fields, and all work is
 * done on the request passed in, so a single registered instance serves every request without
 * carrying values from one request to the next.
 */
public class CryptoReqInterceptor extends HandlerInterceptorAdapter{

	 /**
	  * Has no branch that returns false, so no request is rejected here. An exception thrown by
	  * QueryCrypt.decrypt, or a failed String cast on a decrypted value, leaves preHandle through
	  * its throws clause instead.
	  */
	 @Override
	 public boolean preHandle(HttpServletRequest request,
		        HttpServletResponse httpServletResponse,Object object) throws Exception {

		 // Decryption reads from the incoming request itself. A null result is allowed and is
		 // handled just below: every lookup then goes to the plain request parameters.
		 RequestParameterObject rpq = QueryCrypt.decrypt(request);
		  // Starts as an empty map so that each later get returns null when there is no decrypted
		  // result, which sends every name to its fallback without a separate check per name. The
		  // map is raw, so each lookup casts its value to String, and a decrypted value of another
		  // type would make that cast throw.
		  Map eParams = new HashMap<>();
		
		  if (rpq != null) {
			  
			  // Swaps the empty map for the decrypted parameters. From here on, a name present in
			  // this map always wins over a plain parameter of the same name, even when the
			  // decrypted value is an empty string, because only null triggers the fallback.
			  eParams = rpq.getParameterMap();
		  }
		  
		   // Each value comes from the decrypted query first, then from the plain request parameters
		   String MODE = (String)eParams.get("MODE");
		   // Worked case: if the decrypted query holds MODE=edit and the plain query also has
		   // MODE=view, MODE stays edit and the plain value is never read. If only the plain
		   // MODE=view is present, the fallback returns view.
		   if(MODE == null){
			   // A null default makes getStringParameter return null when the parameter is absent,
			   // so MODE ends up null only when neither source supplies it.
			   MODE = ServletRequestUtils.getStringParameter(request, "MODE",null);
		   }
		   // Under the Servlet API, setting an attribute to null removes it. An absent value
		   // therefore leaves no MODE attribute rather than one holding null, and readers of the
		   // attribute get null either way.
		   request.setAttribute("MODE", MODE);
		   // Keys are case-sensitive. userNameTxt here and USER_NAME further down are separate
		   // keys stored in separate attributes, as are userEmail and useremailtxt.
		   String userNameTxt =  (String)eParams.get("userNameTxt");
		   if(userNameTxt == null){
			   userNameTxt = ServletRequestUtils.getStringParameter(request, "userNameTxt",null);
		   }
		   request.setAttribute("userNameTxt", userNameTxt);
		   String userEmail = (String)eParams.get("userEmail");
		   if(userEmail == null){
			   userEmail = ServletRequestUtils.getStringParameter(request, "userEmail",null);
		   }
		   request.setAttribute("userEmail", userEmail);
		   String userStatus = (String)eParams.get("userStatus");
		   if(userStatus == null){
			   userStatus = ServletRequestUtils.getStringParameter(request, "userStatus",null);
		   }
		   request.setAttribute("userStatus", userStatus);
		   String userType = (String)eParams.get("userType");
		   if(userType == null){
			   userType = ServletRequestUtils.getStringParameter(request, "userType",null);
		   }
		   request.setAttribute("userType", userType);
		   // FILE_ID is copied as plain text with no format or range check, so whatever either
		   // source holds reaches the handler unchanged.
		   String FILE_ID = (String)eParams.get("FILE_ID");
		   if(FILE_ID == null){
			   FILE_ID = ServletRequestUtils.getStringParameter(request, "FILE_ID",null);
		   }
		   request.setAttribute("FILE_ID", FILE_ID);
		   String randomUUID = (String)eParams.get("randomUUID");
		   if(randomUUID == null){
			   randomUUID = ServletRequestUtils.getStringParameter(request, "randomUUID",null);
		   }
		   request.setAttribute("randomUUID", randomUUID);
		   String TYPE = (String)eParams.get("TYPE");
		   if(TYPE == null){
			   TYPE = ServletRequestUtils.getStringParameter(request, "TYPE",null);
		   }
		   request.setAttribute("TYPE", TYPE);
		   String AID = (String)eParams.get("AID");
		   if(AID == null){
			   AID = ServletRequestUtils.getStringParameter(request, "AID",null);
		   }
		   request.setAttribute("AID", AID);
		   
		   String ACCOUNT_STATUS = (String)eParams.get("ACCOUNT_STATUS");
		   if(ACCOUNT_STATUS == null){
			   ACCOUNT_STATUS = ServletRequestUtils.getStringParameter(request, "ACCOUNT_STATUS",null);
		   }
		   request.setAttribute("ACCOUNT_STATUS", ACCOUNT_STATUS);
		   String UID = (String)eParams.get("UID");
		   if(UID == null){
			   UID = ServletRequestUtils.getStringParameter(request, "UID",null);
		   }
		   request.setAttribute("UID", UID);
		   
		   String TP = (String)eParams.get("TP");
		   if(TP == null){
			   TP = ServletRequestUtils.getStringParameter(request, "TP",null);
		   }
		   request.setAttribute("TP", TP);
		   
		   String ID = (String)eParams.get("ID");
		   if(ID == null){
			   ID = ServletRequestUtils.getStringParameter(request, "ID",null);
		   }
		   request.setAttribute("ID", ID);
		   
		   // The local variable's name differs from the key, but the value is read from and stored
		   // under TPKEY. For every name in this method the attribute name is exactly the lookup
		   // key, whatever the local variable is called.
		   String tpKey = (String)eParams.get("TPKEY");
		   if(tpKey == null){
			   tpKey = ServletRequestUtils.getStringParameter(request, "TPKEY",null);
		   }
		   request.setAttribute("TPKEY", tpKey);
		   
		   String tradingPartnerId = (String)eParams.get("tradingPartnerId");
		   if(tradingPartnerId == null){
			   tradingPartnerId = ServletRequestUtils.getStringParameter(request, "tradingPartnerId",null);
		   }
		   request.setAttribute("tradingPartnerId", tradingPartnerId);
		   
		   // Only the decrypted value is URL-decoded. For example, a decrypted SCHED of a%20b%2Bc
		   // becomes a b+c, and a literal + in the decrypted text would turn into a space.
		   String SCHED = (String)eParams.get("SCHED");
		   if(SCHED != null){
			   // If decoding throws, for example on a malformed escape such as %zz, the empty
			   // catch keeps the still-encoded string and the request carries on.
			   try{
				   SCHED = URLDecoder.decode(SCHED, "UTF-8");
			   }catch(Throwable e){}
		   }
		   // This check runs after the decode, and decode never returns null for non-null input,
		   // so the plain parameter is consulted only when the decrypted map had no SCHED. The
		   // plain value is stored as the container returns it, without this extra decode.
		   if(SCHED == null){
			   SCHED = ServletRequestUtils.getStringParameter(request, "SCHED",null);
		   }
		   request.setAttribute("SCHED", SCHED);
		   
		   String SCHED_GROUP_BY = (String)eParams.get("SCHED_GROUP_BY");
		   if(SCHED_GROUP_BY == null){
			   SCHED_GROUP_BY = ServletRequestUtils.getStringParameter(request, "SCHED_GROUP_BY",null);
		   }
		   request.setAttribute("SCHED_GROUP_BY", SCHED_GROUP_BY);
		   
		   String GROUP_BY = (String)eParams.get("GROUP_BY");
		   if(GROUP_BY == null){
			   GROUP_BY = ServletRequestUtils.getStringParameter(request, "GROUP_BY",null);
		   }
		   request.setAttribute("GROUP_BY", GROUP_BY);
		   
		   String RESTRICT_BY = (String)eParams.get("RESTRICT_BY");
		   if(RESTRICT_BY == null){
			   RESTRICT_BY = ServletRequestUtils.getStringParameter(request, "RESTRICT_BY",null);
		   }
		   request.setAttribute("RESTRICT_BY", RESTRICT_BY);
		   
		   String WORKFLOW_GROUP = (String)eParams.get("WORKFLOW_GROUP");
		   if(WORKFLOW_GROUP == null){
			   WORKFLOW_GROUP = ServletRequestUtils.getStringParameter(request, "WORKFLOW_GROUP",null);
		   }
		   request.setAttribute("WORKFLOW_GROUP", WORKFLOW_GROUP);
		   
		   // The local is named WORKFLOW_NAME, but both the key and the attribute are
		   // WORKFLOW_ITEM_NAME.
		   String WORKFLOW_NAME = (String)eParams.get("WORKFLOW_ITEM_NAME");
		   if(WORKFLOW_NAME == null){
			   WORKFLOW_NAME = ServletRequestUtils.getStringParameter(request, "WORKFLOW_ITEM_NAME",null);
		   }
		   request.setAttribute("WORKFLOW_ITEM_NAME", WORKFLOW_NAME);
		   
		   // The key keeps its trailing underscore in both the lookup and the attribute, so
		   // callers must send and read exactly WORKFLOW_.
		   String WORKFLOW = (String)eParams.get("WORKFLOW_");
		   if(WORKFLOW == null){
			   WORKFLOW = ServletRequestUtils.getStringParameter(request, "WORKFLOW_",null);
		   }
		   request.setAttribute("WORKFLOW_", WORKFLOW);
		   
		   String SCHEDULE_STATUS = (String)eParams.get("SCHEDULE_STATUS");
		   if(SCHEDULE_STATUS == null){
			   SCHEDULE_STATUS = ServletRequestUtils.getStringParameter(request, "SCHEDULE_STATUS",null);
		   }
		   request.setAttribute("SCHEDULE_STATUS", SCHEDULE_STATUS);
		   
		   String SCHEDULE_SORT = (String)eParams.get("SCHEDULE_SORT");
		   if(SCHEDULE_SORT == null){
			   SCHEDULE_SORT = ServletRequestUtils.getStringParameter(request, "SCHEDULE_SORT",null);
		   }
		   request.setAttribute("SCHEDULE_SORT", SCHEDULE_SORT);
		   
		   String OPTION = (String)eParams.get("OPTION");
		   if(OPTION == null){
			   OPTION = ServletRequestUtils.getStringParameter(request, "OPTION",null);
		   }
		   request.setAttribute("OPTION", OPTION);
		   
		   // This reads the camel-case key accountName, which is separate from the ACCOUNT_NAME
		   // key further down. Only ACCOUNT_NAME is URL-decoded, and the two can hold different
		   // values in the same request.
		   String ACTNM = (String)eParams.get("accountName");
		   if(ACTNM == null){
			   ACTNM = ServletRequestUtils.getStringParameter(request, "accountName",null);
		   }
		   request.setAttribute("accountName", ACTNM);
		   
		   String CAL = (String)eParams.get("CAL");
		   // Follows the same decode rules as SCHED. A decrypted CAL that is an empty string
		   // decodes to an empty string and is stored, so the plain CAL parameter is not read in
		   // that case.
		   if(CAL != null){
			   try{
				   CAL = URLDecoder.decode(CAL, "UTF-8");
			   }catch(Throwable e){}
		   }
		   if(CAL == null){
			   CAL = ServletRequestUtils.getStringParameter(request, "CAL",null);
		   }
		   request.setAttribute("CAL", CAL);
		   
		   String WFGID = (String)eParams.get("WFGID");
		   if(WFGID == null){
			   WFGID = ServletRequestUtils.getStringParameter(request, "WFGID",null);
		   }
		   request.setAttribute("WFGID", WFGID);
		   
		   String WFID = (String)eParams.get("WFID");
		   if(WFID == null){
			   WFID = ServletRequestUtils.getStringParameter(request, "WFID",null);
		   }
		   request.setAttribute("WFID", WFID);
		   
		   String UISTATE = (String)eParams.get("UISTATE");
		   if(UISTATE == null){
			   UISTATE = ServletRequestUtils.getStringParameter(request, "UISTATE",null);
		   }
		   request.setAttribute("UISTATE", UISTATE);
		   
		   // The local TRANSACTION_ID holds the value of the key TRANS_ID, and the attribute is
		   // stored under TRANS_ID as well.
		   String TRANSACTION_ID = (String)eParams.get("TRANS_ID");
		   if(TRANSACTION_ID == null){
			   TRANSACTION_ID = ServletRequestUtils.getStringParameter(request, "TRANS_ID",null);
		   }
		   request.setAttribute("TRANS_ID", TRANSACTION_ID);
		   
		   String LOGGING_LEVEL = (String)eParams.get("LOGGING_LEVEL");
		   if(LOGGING_LEVEL == null){
			   LOGGING_LEVEL = ServletRequestUtils.getStringParameter(request, "LOGGING_LEVEL",null);
		   }
		   request.setAttribute("LOGGING_LEVEL", LOGGING_LEVEL);
		   
		   String WORKFLOW_ITEM_ID = (String)eParams.get("WORKFLOW_ITEM_ID");
		   if(WORKFLOW_ITEM_ID == null){
			   WORKFLOW_ITEM_ID = ServletRequestUtils.getStringParameter(request, "WORKFLOW_ITEM_ID",null);
		   }
		   request.setAttribute("WORKFLOW_ITEM_ID", WORKFLOW_ITEM_ID);
		   
		   String WORKFLOW_FILES = (String)eParams.get("WORKFLOW_FILES");
		   if(WORKFLOW_FILES == null){
			   WORKFLOW_FILES = ServletRequestUtils.getStringParameter(request, "WORKFLOW_FILES",null);
		   }
		   request.setAttribute("WORKFLOW_FILES", WORKFLOW_FILES);
		   
		   String FILE = (String)eParams.get("FILE");
		   if(FILE == null){
			   FILE = ServletRequestUtils.getStringParameter(request, "FILE",null);
		   }
		   request.setAttribute("FILE", FILE);
		   
		   String DOWNLOADNAME = (String)eParams.get("DOWNLOADNAME");
		   if(DOWNLOADNAME == null){
			   DOWNLOADNAME = ServletRequestUtils.getStringParameter(request, "DOWNLOADNAME",null);
		   }
		   request.setAttribute("DOWNLOADNAME", DOWNLOADNAME);
		   
		   String IPADDRESS = (String)eParams.get("IPADDRESS");
		   if(IPADDRESS == null){
			   IPADDRESS = ServletRequestUtils.getStringParameter(request, "IPADDRESS",null);
		   }
		   request.setAttribute("IPADDRESS", IPADDRESS);
		   
		   
		   // The local queueMapKey only names the variable. The key and the attribute are
		   // ACCOUNT_WFGROUP_WF_KEY.
		   String queueMapKey = (String)eParams.get("ACCOUNT_WFGROUP_WF_KEY");
		   if(queueMapKey == null){
			   queueMapKey = ServletRequestUtils.getStringParameter(request, "ACCOUNT_WFGROUP_WF_KEY",null);
		   }
		   request.setAttribute("ACCOUNT_WFGROUP_WF_KEY", queueMapKey);
		   
		   String accountName = (String)eParams.get("ACCOUNT_NAME");
		   if(accountName != null){
			   // When decoding fails, the encoded text is kept, so a handler can receive an
			   // account name that still contains % escapes.
			   try{
				   accountName = URLDecoder.decode(accountName, "UTF-8");
			   }catch(Throwable e){}
		   }
		   if(accountName == null){
			   accountName = ServletRequestUtils.getStringParameter(request, "ACCOUNT_NAME",null);
		   }
		   request.setAttribute("ACCOUNT_NAME", accountName);
		   
		   String schedulename = (String)eParams.get("SCHEDULE_NAME");
		   if(schedulename == null){
			   schedulename = ServletRequestUtils.getStringParameter(request, "SCHEDULE_NAME",null);
		   }
		   request.setAttribute("SCHEDULE_NAME", schedulename);
		   
		   String serverurl = (String)eParams.get("SERVER_URL");
		   if(serverurl == null){
			   serverurl = ServletRequestUtils.getStringParameter(request, "SERVER_URL",null);
		   }
		   request.setAttribute("SERVER_URL", serverurl);
		   
		   String serverip = (String)eParams.get("SERVER_IP");
		   if(serverip == null){
			   serverip = ServletRequestUtils.getStringParameter(request, "SERVER_IP",null);
		   }
		   request.setAttribute("SERVER_IP", serverip);
		   
		   String serverType = (String)eParams.get("SERVER_TYPE");
		   if(serverType == null){
			   serverType = ServletRequestUtils.getStringParameter(request, "SERVER_TYPE",null);
		   }
		   request.setAttribute("SERVER_TYPE", serverType);
		   
		   // LOG_LINES_BACK stays a string here. Parsing it as a number, and deciding what to do
		   // with a non-number or a negative count, is left to whatever reads the attribute.
		   String logLinesBack = (String)eParams.get("LOG_LINES_BACK");
		   if(logLinesBack == null){
			   logLinesBack = ServletRequestUtils.getStringParameter(request, "LOG_LINES_BACK",null);
		   }
		   request.setAttribute("LOG_LINES_BACK", logLinesBack);
		   
		   // START_DATE, END_DATE, START_TIME and END_TIME are passed through as raw text without
		   // parsing, so a malformed date reaches the handler as sent. The lowercase startdate and
		   // enddate further down are separate keys.
		   String startDateString = (String)eParams.get("START_DATE");
		   if(startDateString == null){
			   startDateString = ServletRequestUtils.getStringParameter(request, "START_DATE",null);
		   }
		   request.setAttribute("START_DATE", startDateString);
		   
		   String endDateString = (String)eParams.get("END_DATE");
		   if(endDateString == null){
			   endDateString = ServletRequestUtils.getStringParameter(request, "END_DATE",null);
		   }
		   request.setAttribute("END_DATE", endDateString);
		   
		   String startTimeString = (String)eParams.get("START_TIME");
		   if(startTimeString == null){
			   startTimeString = ServletRequestUtils.getStringParameter(request, "START_TIME",null);
		   }
		   request.setAttribute("START_TIME", startTimeString);
		   
		   String endTimeString = (String)eParams.get("END_TIME");
		   if(endTimeString == null){
			   endTimeString = ServletRequestUtils.getStringParameter(request, "END_TIME",null);
		   }
		   request.setAttribute("END_TIME", endTimeString);
		   
		   String ASID = (String)eParams.get("ASID");
		   if(ASID == null){
			   ASID = ServletRequestUtils.getStringParameter(request, "ASID",null);
		   }
		   request.setAttribute("ASID", ASID);
		   
		   String QID = (String)eParams.get("QID");
		   if(QID == null){
			   QID = ServletRequestUtils.getStringParameter(request, "QID",null);
		   }
		   request.setAttribute("QID", QID);
		   
		   String monthToView = (String)eParams.get("monthToView");
		   if(monthToView == null){
			   monthToView = ServletRequestUtils.getStringParameter(request, "monthToView",null);
		   }
		   request.setAttribute("monthToView", monthToView);
		   
		   String operation = (String)eParams.get("operation");
		   if(operation == null){
			   operation = ServletRequestUtils.getStringParameter(request, "operation",null);
		   }
		   request.setAttribute("operation", operation);
		   
		   // The keys from logger through appender are copied like the rest. None of them is
		   // checked here against known logger names, levels or appenders.
		   String logger = (String)eParams.get("logger");
		   if(logger == null){
			   logger = ServletRequestUtils.getStringParameter(request, "logger",null);
		   }
		   request.setAttribute("logger", logger);
		   
		   String newLogLevel = (String)eParams.get("newLogLevel");
		   if(newLogLevel == null){
			   newLogLevel = ServletRequestUtils.getStringParameter(request, "newLogLevel",null);
		   }
		   request.setAttribute("newLogLevel", newLogLevel);
		   
		   String logNameFilter = (String)eParams.get("logNameFilter");
		   if(logNameFilter == null){
			   logNameFilter = ServletRequestUtils.getStringParameter(request, "logNameFilter",null);
		   }
		   request.setAttribute("logNameFilter", logNameFilter);
		   
		   String logParentFilter = (String)eParams.get("logParentFilter");
		   if(logParentFilter == null){
			   logParentFilter = ServletRequestUtils.getStringParameter(request, "logParentFilter",null);
		   }
		   request.setAttribute("logParentFilter", logParentFilter);
		   
		   String logNameFilterType = (String)eParams.get("logNameFilterType");
		   if(logNameFilterType == null){
			   logNameFilterType = ServletRequestUtils.getStringParameter(request, "logNameFilterType",null);
		   }
		   request.setAttribute("logNameFilterType", logNameFilterType);
		   
		   String changeAppenderThreshold = (String)eParams.get("changeAppenderThreshold");
		   if(changeAppenderThreshold == null){
			   changeAppenderThreshold = ServletRequestUtils.getStringParameter(request, "changeAppenderThreshold",null);
		   }
		   request.setAttribute("changeAppenderThreshold", changeAppenderThreshold);
		   
		   String newThreshold = (String)eParams.get("newThreshold");
		   if(newThreshold == null){
			   newThreshold = ServletRequestUtils.getStringParameter(request, "newThreshold",null);
		   }
		   request.setAttribute("newThreshold", newThreshold);
		   
		   String appender = (String)eParams.get("appender");
		   if(appender == null){
			   appender = ServletRequestUtils.getStringParameter(request, "appender",null);
		   }
		   request.setAttribute("appender", appender);
		   
		   // getStringParameters returns every plain BAMFILTER value, or an empty array when there
		   // is none, and it never reads the decrypted map. The nested length checks together
		   // require more than two values. For example, with a, b and c sent the array is stored,
		   // while with only a and b nothing is stored at this step.
		   String[] filterStatuses = ServletRequestUtils.getStringParameters(request, "BAMFILTER");
		   if(filterStatuses != null && filterStatuses.length > 0){
			   if(filterStatuses != null && filterStatuses.length > 1){
				   if(filterStatuses != null && filterStatuses.length > 2){
					   request.setAttribute("BAMFILTER", filterStatuses);
				   }
			   }	   
		   }
		   
		   // The single-value lookup takes the decrypted BAMFILTER if there is one, otherwise the
		   // first plain BAMFILTER value. It then stores that string under the BAMFILTER attribute
		   // name.
		   String bamFilter = (String)eParams.get("BAMFILTER");
		   if(bamFilter == null){
			   bamFilter = ServletRequestUtils.getStringParameter(request, "BAMFILTER",null);
		   }
		   request.setAttribute("BAMFILTER", bamFilter);
		   
		   // rule, event and icon are short generic key names, so any plain form field with one of
		   // those names fills the attribute whenever the decrypted query lacks it.
		   String bamRule = (String)eParams.get("rule");
		   if(bamRule == null){
			   bamRule = ServletRequestUtils.getStringParameter(request, "rule",null);
		   }
		   request.setAttribute("rule", bamRule);
		   
		   String bamEvent = (String)eParams.get("event");
		   if(bamEvent == null){
			   bamEvent = ServletRequestUtils.getStringParameter(request, "event",null);
		   }
		   request.setAttribute("event", bamEvent);
		   
		   String eventId = (String)eParams.get("EVENT_ID");
		   if(eventId == null){
			   eventId = ServletRequestUtils.getStringParameter(request, "EVENT_ID",null);
		   }
		   request.setAttribute("EVENT_ID", eventId);
		   
		   String resolvenote = (String)eParams.get("resolvenote");
		   if(resolvenote == null){
			   resolvenote = ServletRequestUtils.getStringParameter(request, "resolvenote",null);
		   }
		   request.setAttribute("resolvenote", resolvenote);
		   
		   String bamRuleIcon = (String)eParams.get("icon");
		   if(bamRuleIcon == null){
			   bamRuleIcon = ServletRequestUtils.getStringParameter(request, "icon",null);
		   }
		   request.setAttribute("icon", bamRuleIcon);
		   
		   // pdcDirection is not URL-decoded, unlike PDC just below, so any escapes in a decrypted
		   // pdcDirection reach the attribute intact.
		   String pdcDirection = (String)eParams.get("pdcDirection");
		   if(pdcDirection == null){
			   pdcDirection = ServletRequestUtils.getStringParameter(request, "pdcDirection",null);
		   }
		   request.setAttribute("pdcDirection", pdcDirection);
		   
		   
		   // PDC uses the same decode-then-fallback order as SCHED, and a failed decode again
		   // keeps the encoded text.
		   String pdc = (String)eParams.get("PDC");
		   if(pdc != null){
			   try{
				   pdc = URLDecoder.decode(pdc, "UTF-8");
			   }catch(Throwable e){}
		   }
		   if(pdc == null){
			   pdc = ServletRequestUtils.getStringParameter(request, "PDC",null);
		   }
		   request.setAttribute("PDC", pdc);
		   
		   String wfAccnt = (String)eParams.get("WFACCNT");
		   if(wfAccnt == null){
			   wfAccnt = ServletRequestUtils.getStringParameter(request, "WFACCNT",null);
		   }
		   request.setAttribute("WFACCNT", wfAccnt);
		   
		   String wfGroup = (String)eParams.get("WFGROUP");
		   if(wfGroup == null){
			   wfGroup = ServletRequestUtils.getStringParameter(request, "WFGROUP",null);
		   }
		   request.setAttribute("WFGROUP", wfGroup);
		   
		   
		   String txnRngFm = (String)eParams.get("TXNRNGFM");
		   if(txnRngFm == null){
			   txnRngFm = ServletRequestUtils.getStringParameter(request, "TXNRNGFM",null);
		   }
		   request.setAttribute("TXNRNGFM", txnRngFm);
		   
		   String txnRngTo = (String)eParams.get("TXNRNGTO");
		   if(txnRngTo == null){
			   txnRngTo = ServletRequestUtils.getStringParameter(request, "TXNRNGTO",null);
		   }
		   request.setAttribute("TXNRNGTO", txnRngTo);
		   
		   // FILE_NAME and FILE_PATH are decoded before storing, so an escape such as %2F turns
		   // into a slash. For example, a decrypted FILE_PATH of dir%2Ffile.txt is stored as
		   // dir/file.txt.
		   String fileName = (String)eParams.get("FILE_NAME");
		   if(fileName != null){
			   try{
				   fileName = URLDecoder.decode(fileName, "UTF-8");
			   }catch(Throwable e){}
		   }
		   if(fileName == null){
			   fileName = ServletRequestUtils.getStringParameter(request, "FILE_NAME",null);
		   }
		   request.setAttribute("FILE_NAME", fileName);
		   
		   String filePath = (String)eParams.get("FILE_PATH");
		   if(filePath != null){
			   try{
				   filePath = URLDecoder.decode(filePath, "UTF-8");
			   }catch(Throwable e){}
		   }
		   if(filePath == null){
			   filePath = ServletRequestUtils.getStringParameter(request, "FILE_PATH",null);
		   }
		   request.setAttribute("FILE_PATH", filePath);
		   
		   String viewFile = (String)eParams.get("viewFile");
		   if(viewFile == null){
			   viewFile = ServletRequestUtils.getStringParameter(request, "viewFile",null);
		   }
		   request.setAttribute("viewFile", viewFile);
		   
		   String mngWorkflowStatus = (String)eParams.get("WORKFLOW_STATUS");
		   if(mngWorkflowStatus == null){
			   mngWorkflowStatus = ServletRequestUtils.getStringParameter(request, "WORKFLOW_STATUS",null);
		   }
		   request.setAttribute("WORKFLOW_STATUS", mngWorkflowStatus);
		   
		   String accountKey = (String)eParams.get("ACCOUNTKEY");
		   if(accountKey == null){
			   accountKey = ServletRequestUtils.getStringParameter(request, "ACCOUNTKEY",null);
		   }
		   request.setAttribute("ACCOUNTKEY", accountKey);
		   
		   // Only the value side, ACCOUNTVALUE, is URL-decoded. ACCOUNTKEY above and
		   // ACCOUNTFIELDID below are stored exactly as received.
		   String accountValue = (String)eParams.get("ACCOUNTVALUE");
		   if(accountValue != null){
			   try{
				   accountValue = URLDecoder.decode(accountValue, "UTF-8");
			   }catch(Throwable e){}
		   }
		   if(accountValue == null){
			   accountValue = ServletRequestUtils.getStringParameter(request, "ACCOUNTVALUE",null);
		   }
		   request.setAttribute("ACCOUNTVALUE", accountValue);
		   
		   String accountFldId = (String)eParams.get("ACCOUNTFIELDID");
		   if(accountFldId == null){
			   accountFldId = ServletRequestUtils.getStringParameter(request, "ACCOUNTFIELDID",null);
		   }
		   request.setAttribute("ACCOUNTFIELDID", accountFldId);
		   
		   // The key is the short lowercase dir. cloudDir is only the name of the local variable.
		   String cloudDir = (String)eParams.get("dir");
		   if(cloudDir == null){
			   cloudDir = ServletRequestUtils.getStringParameter(request, "dir",null);
		   }
		   request.setAttribute("dir", cloudDir);
		   
		   // DELETE_INFO is decoded when it comes from the decrypted map. If the decode fails, the
		   // encoded text is stored instead of an error being raised.
		   String deleteInfo = (String)eParams.get("DELETE_INFO");
		   if(deleteInfo != null){
			   try{
				   deleteInfo = URLDecoder.decode(deleteInfo, "UTF-8");
			   }catch(Throwable e){}
		   }
		   if(deleteInfo == null){
			   deleteInfo = ServletRequestUtils.getStringParameter(request, "DELETE_INFO",null);
		   }
		   request.setAttribute("DELETE_INFO", deleteInfo);
		   
		   // The key zoom_query is read as one string, so a search text containing several words
		   // arrives here as a single value.
		   String cloudSearchParam = (String)eParams.get("zoom_query");
		   if(cloudSearchParam == null){
			   cloudSearchParam = ServletRequestUtils.getStringParameter(request, "zoom_query",null);
		   }
		   request.setAttribute("zoom_query", cloudSearchParam);
		   
		   String cloudLinkId = (String)eParams.get("CLOUD_LINK_ID");
		   if(cloudLinkId == null){
			   cloudLinkId = ServletRequestUtils.getStringParameter(request, "CLOUD_LINK_ID",null);
		   }
		   request.setAttribute("CLOUD_LINK_ID", cloudLinkId);
		   
		   String description = (String)eParams.get("description");
		   if(description == null){
			   description = ServletRequestUtils.getStringParameter(request, "description",null);
		   }
		   request.setAttribute("description", description);
		   
		   String protocol = (String)eParams.get("protocol");
		   if(protocol == null){
			   protocol = ServletRequestUtils.getStringParameter(request, "protocol",null);
		   }
		   request.setAttribute("protocol", protocol);
		   
		   String txnid = (String)eParams.get("txnid");
		   if(txnid == null){
			   txnid = ServletRequestUtils.getStringParameter(request, "txnid",null);
		   }
		   request.setAttribute("txnid", txnid);
		   
		   String startdate = (String)eParams.get("startdate");
		   if(startdate == null){
			   startdate = ServletRequestUtils.getStringParameter(request, "startdate",null);
		   }
		   request.setAttribute("startdate", startdate);
		   
		   String enddate = (String)eParams.get("enddate");
		   if(enddate == null){
			   enddate = ServletRequestUtils.getStringParameter(request, "enddate",null);
		   }
		   request.setAttribute("enddate", enddate);
		   
		   String actionSet = (String)eParams.get("actionSet");
		   if(actionSet == null){
			   actionSet = ServletRequestUtils.getStringParameter(request, "actionSet",null);
		   }
		   request.setAttribute("actionSet", actionSet);
		   
		   // SITEID here and siteid further down are two keys. A request may send either, both or
		   // neither, and each value lands in its own attribute.
		   String siteID = (String)eParams.get("SITEID");
		   if(siteID == null){
			   siteID = ServletRequestUtils.getStringParameter(request, "SITEID",null);
		   }
		   request.setAttribute("SITEID", siteID);
		   
		   // The local connectID holds the key CONNECT_UID, and the attribute is also stored under
		   // CONNECT_UID.
		   String connectID = (String)eParams.get("CONNECT_UID");
		   if(connectID == null){
			   connectID = ServletRequestUtils.getStringParameter(request, "CONNECT_UID",null);
		   }
		   request.setAttribute("CONNECT_UID", connectID);
		   
		   String activityLevel = (String)eParams.get("activityLevel");
		   if(activityLevel == null){
			   activityLevel = ServletRequestUtils.getStringParameter(request, "activityLevel",null);
		   }
		   request.setAttribute("activityLevel", activityLevel);
		   
		   String activitySource = (String)eParams.get("activitySource");
		   if(activitySource == null){
			   activitySource = ServletRequestUtils.getStringParameter(request, "activitySource",null);
		   }
		   request.setAttribute("activitySource", activitySource);
		   
		   String activityMessageFilter = (String)eParams.get("activityMessageFilter");
		   if(activityMessageFilter == null){
			   activityMessageFilter = ServletRequestUtils.getStringParameter(request, "activityMessageFilter",null);
		   }
		   request.setAttribute("activityMessageFilter", activityMessageFilter);
		   
		   String field = (String)eParams.get("field");
		   if(field == null){
			   field = ServletRequestUtils.getStringParameter(request, "field",null);
		   }
		   request.setAttribute("field", field);
		   
		   String contains = (String)eParams.get("contains");
		   if(contains == null){
			   contains = ServletRequestUtils.getStringParameter(request, "contains",null);
		   }
		   request.setAttribute("contains", contains);
		   
		   String siteid = (String)eParams.get("siteid");
		   if(siteid == null){
			   siteid = ServletRequestUtils.getStringParameter(request, "siteid",null);
		   }
		   request.setAttribute("siteid", siteid);
		   
		   String uptime = (String)eParams.get("uptime");
		   if(uptime == null){
			   uptime = ServletRequestUtils.getStringParameter(request, "uptime",null);
		   }
		   request.setAttribute("uptime", uptime);
		   
		   String status = (String)eParams.get("status");
		   if(status == null){
			   status = ServletRequestUtils.getStringParameter(request, "status",null);
		   }
		   request.setAttribute("status", status);
		   
		   String trackingField = (String)eParams.get("trackingField");
		   if(trackingField == null){
			   trackingField = ServletRequestUtils.getStringParameter(request, "trackingField",null);
		   }
		   request.setAttribute("trackingField", trackingField);
		   
		   String trackingMessageFilter = (String)eParams.get("trackingMessageFilter");
		   if(trackingMessageFilter == null){
			   trackingMessageFilter = ServletRequestUtils.getStringParameter(request, "trackingMessageFilter",null);
		   }
		   request.setAttribute("trackingMessageFilter", trackingMessageFilter);
		   
		   String useremailtxt = (String)eParams.get("useremailtxt");
		   if(useremailtxt == null){
			   useremailtxt = ServletRequestUtils.getStringParameter(request, "useremailtxt",null);
		   }
		   request.setAttribute("useremailtxt", useremailtxt);
		   
		   String refreshrate = (String)eParams.get("refreshrate");
		   if(refreshrate == null){
			   refreshrate = ServletRequestUtils.getStringParameter(request, "refreshrate",null);
		   }
		   request.setAttribute("refreshrate", refreshrate);
		   
		   // The local latestSP_URL holds the key SP_URL, and the value is stored under SP_URL as
		   // received, with no decoding.
		   String latestSP_URL = (String)eParams.get("SP_URL");
		   if(latestSP_URL == null){
			   latestSP_URL = ServletRequestUtils.getStringParameter(request, "SP_URL",null);
		   }
		   request.setAttribute("SP_URL", latestSP_URL);
		   
		   String USER_NAME = (String)eParams.get("USER_NAME");
		   if(USER_NAME == null){
			   USER_NAME = ServletRequestUtils.getStringParameter(request, "USER_NAME",null);
		   }
		   request.setAttribute("USER_NAME", USER_NAME);
		   
		   String ajaxMode = (String)eParams.get("ajaxMode");
		   if(ajaxMode == null){
			   ajaxMode = ServletRequestUtils.getStringParameter(request, "ajaxMode",null);
		   }
		   request.setAttribute("ajaxMode", ajaxMode);
		   
		   String statusChgType = (String)eParams.get("statusChgType");
		   if(statusChgType == null){
			   statusChgType = ServletRequestUtils.getStringParameter(request, "statusChgType",null);
		   }
		   request.setAttribute("statusChgType", statusChgType);
		   
		   // eventStartdate and eventEnddate are separate from startdate, enddate, START_DATE and
		   // END_DATE. Each of these six keys lands in its own attribute.
		   String eventStartdate = (String)eParams.get("eventStartdate");
		   if(eventStartdate == null){
			   eventStartdate = ServletRequestUtils.getStringParameter(request, "eventStartdate",null);
		   }
		   request.setAttribute("eventStartdate", eventStartdate);
		   
		   String eventEnddate = (String)eParams.get("eventEnddate");
		   if(eventEnddate == null){
			   eventEnddate = ServletRequestUtils.getStringParameter(request, "eventEnddate",null);
		   }
		   request.setAttribute("eventEnddate", eventEnddate);
		   
		   String submit = (String)eParams.get("submit");
		   if(submit == null){
			   submit = ServletRequestUtils.getStringParameter(request, "submit",null);
		   }
		   request.setAttribute("submit", submit);
		   
		   String clearFilter = (String)eParams.get("clearFilter");
		   if(clearFilter == null){
			   clearFilter = ServletRequestUtils.getStringParameter(request, "clearFilter",null);
		   }
		   request.setAttribute("clearFilter", clearFilter);
		   
		   String eventUser = (String)eParams.get("eventUser");
		   if(eventUser == null){
			   eventUser = ServletRequestUtils.getStringParameter(request, "eventUser",null);
		   }
		   request.setAttribute("eventUser", eventUser);
		   
		   String eventType = (String)eParams.get("eventType");
		   if(eventType == null){
			   eventType = ServletRequestUtils.getStringParameter(request, "eventType",null);
		   }
		   request.setAttribute("eventType", eventType);
		   
		   String eventDescriptionFilter = (String)eParams.get("eventDescriptionFilter");
		   if(eventDescriptionFilter == null){
			   eventDescriptionFilter = ServletRequestUtils.getStringParameter(request, "eventDescriptionFilter",null);
		   }
		   request.setAttribute("eventDescriptionFilter", eventDescriptionFilter);
		   
		   // A request with none of these values still reaches its handler, only with fewer
		   // attributes set, so any check that a value is required has to be done by the handler.
		   return true;
	 }
	
	 
	 
	
}
