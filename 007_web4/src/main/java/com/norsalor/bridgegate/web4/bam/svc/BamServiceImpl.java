/*
 * Gathers workflow groups, workflows, data connections and connection statistics from
 * BridgeGateController, BridgegatePersister and SystemManager, mostly turning failures into logged
 * empty results instead of exceptions. Data connections flow from getDataConnections into
 * buildPDCList, which fetches each account's encoded connection string, splits it with
 * parseDataConnections, filters and permission-checks each entry in createPDCWrapper and attaches
 * a details link from getDetails. getDataConnections then reduces the wrappers to sorted, labelled
 * combo entries, and getPDCDetail later finds a link in that wrapper list by connection name. The
 * class holds no fields, so calls share no state.
 */
package com.norsalor.bridgegate.web4.bam.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.bam.ConnectionStats;
import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class BamServiceImpl implements IBamService
{
	
	/**
	 * Builds and returns a new empty list for any account name; nothing is looked up, so callers
	 * get zero rules.
	 */
	public List<Rule> getBAMRulesForAccountSorted(String accountName) throws CommandExecutionException
	{
		List<Rule> rules = new ArrayList<Rule>();
		return rules;
		
	}
	
	public List<String> getWfGroupNamesForAccountSorted(String accountName, Locale locale) throws CommandExecutionException
	{
		List<String> wfGroupsForAccount = new ArrayList<String>();
		// Any exception from the controller is logged and the empty list created above is
		// returned, so a failure looks the same as an account with no groups.
		try
		{
			wfGroupsForAccount = BridgeGateController.getInstance().getWfGroupNamesForAccountSorted(accountName);
		}
		catch(Exception e)
		{
			Log.error(BamServiceImpl.class,  " getWfGroupNamesForAccountSorted() ",  e);
		}
		return wfGroupsForAccount;
	}
	
	/**
	 * Collects every workflow of the account's groups, ordered first by group key and then by each
	 * group's own sorted workflow names. Each key must hold the account name before its first "/",
	 * matched ignoring case: key "Sales/Orders" gives workflowAccount "Sales", which matches
	 * accountName "sales".
	 */
	public List<Workflow> getWorkflowsForAccountSorted(String accountName, Locale locale) 
	{
		List<Workflow> workflowsForAccount = new ArrayList<Workflow>();
		Map<String, WorkflowGroup> workflowGroups = BridgeGateController.getInstance().refreshWfGroupMap();
		ArrayList<String> wfGroupList = new ArrayList<String>();
		Iterator<String> itr = workflowGroups.keySet().iterator();
		while(itr.hasNext())
		{
			String key      = itr.next();
			String workflowAccount = key.substring(0, key.indexOf("/"));
			if (accountName.toLowerCase().equals(workflowAccount.toLowerCase())) {
				wfGroupList.add(key);
			}
		}
		// Sorting the matched keys gives a group order independent of the map's iteration order.
		Collections.sort(wfGroupList);
		Iterator<String> itr1 = wfGroupList.iterator();
		while(itr1.hasNext())
		{
			String wfGroupName = itr1.next();
			WorkflowGroup workflowGroup = workflowGroups.get(wfGroupName);
			Map<String, Workflow> workflows = workflowGroup.getWorkFlowMap();
			// Workflows are taken in getWorkFlowsSorted order and resolved through the group's
			// workflow map, one list entry per sorted name.
			List<String> list = workflowGroup.getWorkFlowsSorted();
			Iterator<String> it2 = list.iterator();
			while(it2.hasNext()){	
			String key2 = it2.next();
			Workflow workflow = workflows.get(key2);
			workflowsForAccount.add(workflow);
			}
		}
		
		return workflowsForAccount;
	}
	
	/**
	 * Returns a map with "PDCStrings", the filtered connection names as a combo-box array, and
	 * "PDCWrappers", the whole wrapper list from buildPDCList. An accountName of null or "ALL"
	 * draws connections from the accounts in accnts instead.
	 */
	public Map<String, Object> getDataConnections(HttpServletRequest request, SessionManager sessionMgr, String accountName,  String [] accnts, String type, String direction,Locale locale)
	{
		Map<String, Object> retMap = new HashMap<String, Object>();
		List<PDCWrapper> connections = null;
		try 
		{
			connections = buildPDCList(request, sessionMgr,accountName, accnts,type,direction,locale);	
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		// A build failure is only printed and leaves connections null; the empty list keeps both
		// map entries present and the loop below runnable.
		if (connections == null)
		{
			connections = new ArrayList<PDCWrapper>();
		}
		List<String> foundConnections = new ArrayList<String>();
		for(int i = 0; i < connections.size(); i++) 
		{
			PDCWrapper pdc = connections.get(i);
			DataConnection dc = pdc.getDataConnection();

			String thisDirection = dc.getDirection();

			// Connections without a direction are filtered by type only: type must be "ALL" or
			// equal the connection's type, so a null type matches none of them.
			if(thisDirection == null || thisDirection.length() == 0) 
			{
				if("ALL".equals(type) || dc.getType().equals(type))
				{
					foundConnections.add(dc.getName());
				}
			}
			else 
			{
				// Directed connections also pass a direction test: null or "ALL" accepts all,
				// otherwise the connection's direction must start with the requested text; the
				// type test is the same as above.
				if((direction == null || "ALL".equals(direction) || thisDirection.startsWith(direction)) && ("ALL".equals(type) || dc.getType().equals(type))) 
				{
					foundConnections.add(dc.getName());
				}
			}
		}

		// Ignoring case, "FTPa" sorts before "ftpB" because "ftpa" precedes "ftpb".
		Collections.sort(foundConnections, String.CASE_INSENSITIVE_ORDER);
		
		// An empty result becomes a one-entry list holding the localized EMPTY_COMBO text;
		// otherwise the localized SELECT text goes in at index 0, so three names yield a
		// four-element array.
		if (foundConnections.isEmpty()){
			foundConnections.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
		}else 
			if(foundConnections.size() > 0) 
			{
				foundConnections.add(0,LocalizedText.getLocalizedString("SELECT"));
			}
			
		retMap.put("PDCStrings", foundConnections.toArray(new String[]{}));
		// The wrappers are returned unfiltered, so they can include connections whose names the
		// filter above dropped.
		retMap.put("PDCWrappers", connections);
		
		return retMap;
	}
	

/**
 * Splits an account's encoded connection string into DataConnection objects, each entry being a
 * leading separator, a URL-encoded name, the name/data separator and URL-encoded data, both
 * decoded as UTF-8. Writing S for the char-29 separator and P for the char-30 one, input
 * "Sa%20bPxScPy" gives ("a b", "x") and then ("c", "y").
 */
public static List<DataConnection> parseDataConnections(String accountName, String dataConnections ) 
{
	
	// separator used to break up the different dataConnections 
	// within the Hashtable for an account 
	String seperator = String.valueOf((char)29);
	
	// separator used to break up a single DataConnection string into its 
	// corresponding DataConnection type and DataConnection value
	// within the Hashtable for an account 
	String pwSept = String.valueOf((char)30);
	
	List<DataConnection> connections = new ArrayList<DataConnection>();
	
	for(;;) {
	// Drops the separator that starts the remaining text; the branch below leaves the remainder
	// beginning with the next separator for this step.
	dataConnections = dataConnections.substring(seperator.length());
		
		try 
		{
			String completeDataConnection = "";
				// Another separator means this is not the last entry: cut up to it and keep the
				// rest, separator included, for the next pass.
				if (dataConnections.indexOf(seperator) != -1){
					completeDataConnection = dataConnections.substring(0, dataConnections.indexOf(seperator));
					dataConnections = dataConnections.substring(dataConnections.indexOf(seperator));
					// The entry splits at its first char-30 separator, name before and data after;
					// any later char-30 stays in the data.
					String connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf(pwSept));
					String connectionData = completeDataConnection.substring(completeDataConnection.indexOf(pwSept) + pwSept.length());
					DataConnection dc = new DataConnection(URLDecoder.decode(connectionName, "UTF-8"), URLDecoder.decode(connectionData, "UTF-8"));
					connections.add(dc);
				}
				else 
				{
					// The last entry runs to the end of the text, and the break after adding it is
					// the loop's normal exit.
					completeDataConnection = dataConnections;
					String connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf(pwSept));
					String connectionData = completeDataConnection.substring(completeDataConnection.indexOf(pwSept) + pwSept.length());
					DataConnection dc = new DataConnection(URLDecoder.decode(connectionName, "UTF-8"), URLDecoder.decode(connectionData, "UTF-8"));
					connections.add(dc);
					break;
				}
		} 
		catch (Exception e) 
		{
			// An entry that fails to split or decode is logged at debug level and skipped; when it
			// is not the last, the remainder was already advanced, so parsing goes on with the
			// next entry.
			Log.debug(BamServiceImpl.class,"Exception: " + e.getMessage(), e);
		}
	
	}

	return connections;
}

	/**
	 * Builds the complete list of PDCs for the current account or all accounts
	 * based on parameters.
	 * 
	 * The building involves looping through the data connections of the accounts,
	 * filtered by direction or type if specified.  If none is specified,
	 * then all are assumed. To filter down to the current account only, pass in
	 * the accountName.  Otherwise the accounts given in accnts
	 * are iterated over.
	 * @param request The request of the jsp page
	 * @param accountName  The current account OR empty
	 * @return the List of all the PDCs for the optionally filtered or complete system
	 */
	private static List<PDCWrapper> buildPDCList(HttpServletRequest request, SessionManager sessionMgr, String accountName, String [] accnts, String type,String direction, Locale currentLocale) throws Exception
	{
		List<PDCWrapper> pdcList=new ArrayList<PDCWrapper>();
		
		// Get the Data Connections for all the account passed
		try {
			
			Map<String, String> pdcAccountMap = new HashMap<String, String>();
			
			// null or "ALL" in any case selects the accounts in accnts; a null accnts leaves the
			// map empty and so the result empty.
			if (accountName == null || "ALL".equalsIgnoreCase(accountName)){
				// array of accounts can be null if user has admin rights. 
				if (accnts != null){
					pdcAccountMap = BridgegatePersister.getInstance().getDataConnectionsByAcctName(accnts);
				}
			} else {  //accountName != ALL then specific account 
				pdcAccountMap = BridgegatePersister.getInstance().getDataConnectionsByAcctName(accountName);
			}
			
			// Keys are used as account names and values as the encoded connection strings that
			// parseDataConnections splits.
			if (pdcAccountMap != null) {
				Iterator<String> itr = pdcAccountMap.keySet().iterator();
				while (itr.hasNext()) {
					String pdcAccountName = itr.next();
					List<DataConnection> pds = null;
					if (pdcAccountName != null) {		
						// The session user is fetched for each account and passed to
						// createPDCWrapper for the permission check in the all-accounts case.
						User _sessionUser = (User) sessionMgr.getUser(request);						
						
						String pdcAccountId = null;
						// A failed id lookup is logged and leaves pdcAccountId null; the account's
						// connections are still processed with that null id.
						try {
							AdminPersister ap = AdminPersister.getInstance();
							pdcAccountId = ap.getAccountIdForAccountName(pdcAccountName);
						} catch (Exception e) {
							Log.debug(BamServiceImpl.class," error getting AccountId For AccountName ", e);
						}
						
						// Parse Data Connection
						try {
							pds = parseDataConnections(pdcAccountName, pdcAccountMap.get(pdcAccountName));
						} catch (Exception e ) {
							Log.debug(BamServiceImpl.class, " error parsing DataConnections ", e );
						}
						
						// If parsing failed, pds is null and iterating it ends in this try's
						// catch, so that account adds no wrappers; a failure partway through
						// likewise drops that account's remaining connections.
						try {
							for (Iterator<DataConnection> itr2 = pds.iterator(); itr2.hasNext();) {
								DataConnection dc  = itr2.next();
								PDCWrapper pdcw = null;
								
								if (dc != null) {
									pdcw = createPDCWrapper(_sessionUser, dc, accountName,
											pdcAccountName, pdcAccountId, type, direction);
									
									// createPDCWrapper returns null for connections filtered out
									// or not permitted, so only accepted ones reach the list.
									if (pdcw != null) {
										pdcw.setActiveUser(_sessionUser);
										// Add details (DET) link for the properties to PDCWrapper Object
										String details = getDetails(pdcw, currentLocale);
										// getDetails returns an empty string on error, and the
										// wrapper's details are then left unset.
										if (details != null && !details.isEmpty())
											pdcw.setDetails(details);
										pdcList.add(pdcw);
									}
								}				
							}
						} catch (Exception e ) {
							Log.debug(BamServiceImpl.class, " error building PDC list ", e );
						}
	
					}
				}
			}
		} catch (Exception e) {
			// Any other failure is logged and whatever was collected so far is returned.
			Log.debug(BamServiceImpl.class,
					" error getting PDC List ", e);
		}
		return pdcList;
	}

	/**
	 * Factory method for the creation of the PDCWrappers based on the current
	 * filtering criteria
	 * @param dc the data connection in question
	 * @param accountName the current account  OR ALL
	 * @param pdcAccountName the account this connection is associated to
	 * @param pdcAccountId the account's id
	 * @param type the filter by type
	 * @param direction the filter by direction
	 * @return PDCWrapper OR null
	 */
	protected static PDCWrapper createPDCWrapper(User _sessionUser, DataConnection dc,
			String accountName, String pdcAccountName, String pdcAccountId, String type,
			String direction)
			throws Exception {
		PDCWrapper pdcw = null;

		try {
			if (dc != null) {
				if (accountName != null && !"ALL".equalsIgnoreCase(accountName)){
					// A specific account passes only its own connections, compared
					// case-sensitively, with no right checked; direction and type each accept all
					// when null or "ALL", otherwise need exact equality, so direction "IN" rejects
					// "INBOUND".
					if (accountName.equals(pdcAccountName)) 
						if ((direction == null || "ALL".equals(direction) || direction.equals(dc.getDirection())) && 
							(type == null || "ALL".equals(type) || type.equals(dc.getType())))
						{
							pdcw = new PDCWrapper(pdcAccountId, pdcAccountName, dc.getName(),
								dc.getDirection(), dc, dc.getType());
						}
				}
				else {
					// For a null or "ALL" account the user needs "ADMIN_RIGHTS", or "Account
					// Admin" plus the right to administer this connection's account id, before the
					// same filters apply.
					if (_sessionUser.hasRight("ADMIN_RIGHTS")
					|| ((_sessionUser.hasRight("Account Admin") && _sessionUser.canAdminAccount(pdcAccountId))))  
					{
						if ((direction == null || "ALL".equals(direction) || direction.equals(dc.getDirection())) && 
								(type == null || "ALL".equals(type) || type.equals(dc.getType())))
						{
						pdcw = new PDCWrapper(pdcAccountId, pdcAccountName, dc.getName(),
							dc.getDirection(), dc, dc.getType());
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any exception is logged at debug level and null is returned, which buildPDCList
			// treats as a filtered-out connection.
			Log.debug(BamServiceImpl.class, " createPDCWrapper() Exception: "
					+ ex.getMessage(), ex);
		}

		return pdcw;
	}
	
	/**
	 * Builds an HTML link to the properties popup, masking values whose key contains "password" in
	 * any case. Keys come from the adapter key list, skipping those ending "_CB" or "_RDO", then
	 * from connection properties not in that list; each value is the stored one, else the argument
	 * default, else "".
	 */
	public static String getDetails(PDCWrapper pdcw,Locale currentLocale) {
		StringBuffer detailsSb = new StringBuffer();
		String pdcProperties = "";
		try {
			List<String> pdcKeyList = pdcw.getPDCAdapterKeyList();
			Map<String, String> paramsmap = pdcw.getDataConnection().getProps();	

			// Without an adapter key list no properties are added, but the link is still built
			// with empty property text.
			if (pdcKeyList != null) {
				Properties pdcProps = new Properties();
				for (String pdcKey : pdcKeyList) {
				      if (!pdcKey.endsWith("_CB") && !pdcKey.endsWith("_RDO")) {
				    	    if (pdcKey != null && pdcKey.toLowerCase().contains("password"))
				         			pdcProps.put(pdcKey, "**********");
				    			 else{
								      String defaultvalue ="";
								      if (pdcw.getPDCArgumentForKey(pdcKey) != null)
								      {
								    	  defaultvalue = pdcw.getPDCArgumentForKey(pdcKey).getDefaultValue();
								      }
								      pdcProps.put(pdcKey, paramsmap.get(pdcKey) != null ? paramsmap.get(pdcKey) : defaultvalue);
				    			 }	
				      }
				}
				for (String pdcKey : paramsmap.keySet()) {
					if (!pdcKeyList.contains(pdcKey)) {
						if (pdcKey != null && pdcKey.toLowerCase().contains("password"))
					      pdcProps.put(pdcKey, "**********");
						else
						{
							String defaultvalue ="";
							if (pdcw.getPDCArgumentForKey(pdcKey) != null)
							{
									    		  defaultvalue = pdcw.getPDCArgumentForKey(pdcKey).getDefaultValue();
							}
							 pdcProps.put(pdcKey, paramsmap.get(pdcKey) != null ? paramsmap.get(pdcKey) : defaultvalue);
						}
					}
				}	
				pdcProperties = TextUtil.formatPropertiesToString(pdcProps,true);
				// Escaping "%" before URL-encoding turns "50%" into "50%25" and then "50%2525", so
				// two URL decodings give back "50%".
				pdcProperties=pdcProperties.replaceAll("%", "%25");
				pdcProperties = URLEncoder.encode(pdcProperties, "UTF-8");
			}
			// The popup receives the field name, the locale's language and country, and a value
			// made of the localized PDC_DETAILS title, "~" and the encoded properties; the link
			// text is the localized DET string.
			detailsSb
			.append("<a id=\"pdcProperties\" onclick=\"popWindowCntrdWide('fragments/popup_itlists.jsp','field=pdcProperties")
			.append("&localeLang=" + currentLocale.getLanguage() + "&localeCntry=" + currentLocale.getCountry())
			.append("&value=" + LocalizedText.getLocalizedString("PDC_DETAILS",currentLocale) + "~" + pdcProperties)
			.append("','pdcProperties')\" href=\"javascript://nop/\" class=\"pdcProperties\">")
			.append(LocalizedText.getLocalizedString("DET",currentLocale))
			.append("</a>");
		} catch (Exception ex) {
			// On failure the partly built link is discarded so the caller gets an empty string.
			detailsSb=new StringBuffer();
			Log.debug(BamServiceImpl.class, " getDetails() error building details link "
					+ "for properties", ex);
		}
		return detailsSb.toString();
	}
	
	/**
	 * Scans the whole list without stopping, so when several wrappers share the connection name
	 * the last one's details win; "" comes back for null or empty input or no match.
	 */
	public String getPDCDetail(List<PDCWrapper> list, String rule_pdc) 
	{
		String retVal = "";
		try
		{
			if(rule_pdc != null && !rule_pdc.isEmpty() && list != null && !list.isEmpty())
			{
				for(PDCWrapper pdcw : list) 
				{
					if(pdcw.getConnName().equals(rule_pdc)) 
					{
						retVal = pdcw.getDetails();
					}
				}	
			}
		}
		catch(Exception ex) 
		{
			Log.debug(BamServiceImpl.class, " getPDCDetail() error"
					+ "getting details link for properties", ex);
		}
		return retVal;
	}
	
	/**
	 * Failures are logged and an empty list is returned instead of a CommandExecutionException.
	 */
	public List<ConnectionStats> getAllConnectionStats() throws CommandExecutionException
	{
		List<ConnectionStats> connectionStats = new ArrayList<ConnectionStats>();
		try
		{
			connectionStats =  SystemManager.getSystem().getAllConnectionStats();
		}
		catch(Exception e)
		{
			Log.error(BamServiceImpl.class,  " getConnectionStats() ",  e);
		}
		return connectionStats;
	}
	
	public List<String> getAllSocketsExceedMax(String accontName) throws CommandExecutionException
	{
		List<String> allSocketsExceedMax = new ArrayList<String>();
		try
		{
			// The account name is passed through unchanged, and any failure yields an empty list.
			allSocketsExceedMax =  SystemManager.getSystem().getAllSocketsExceedMax(accontName);
		}
		catch(Exception e)
		{
			Log.error(BamServiceImpl.class,  " getConnectionStats() ",  e);
		}
		return allSocketsExceedMax;
	}
	
	public void clearConnectionStats(String portKey) throws CommandExecutionException
	{
		try
		{
			// Clears the statistics for one port key; a failure is only logged, so the caller
			// cannot tell it happened.
			SystemManager.getSystem().clearConnectionStats(portKey);
		}
		catch(Exception e)
		{
			Log.error(BamServiceImpl.class,  " getConnectionStats() ",  e);
		}
		
	}
}
