package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotField;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * This class contains methods for generating the allowed values for selection lists on a webpage.
 * 
 * The method body is to obtain displayable values for options and then to reorder them.
 * 
 * Depending on what is being displayed, the ALL or SELECT option may be at the top of the list.
 * The reordering helps to solve this. Also a hashtable of localized names is available.
 * 
 *  e.g. DATASRC_DEST, ADAPT_VW
 *  For the DataDepots the names are used directly as keys.
 */
public class ListBoxInputUtil {

	
    /**
     * Create a hashmap of localized names
     * 
     * It is better to keep this locally, in case multiple use of the same key and also to reduce
     * duplication of code.
     * 
     * @return A map of localization keys to localized text
     */
    public HashMap localeKeys() {
    	
        HashMap<String, String> localeKeys = new HashMap<String, String>();
        // All lookups use the locale of the current thread from LocaleContextHolder, so the labels
        // follow the request being served.
        localeKeys.put("DELETED", LocalizedText.getLocalizedString("DELETED", LocaleContextHolder.getLocale()));
        localeKeys.put("ACTIVE", LocalizedText.getLocalizedString("ACTIVE", LocaleContextHolder.getLocale()));
        localeKeys.put("INACTIVE", LocalizedText.getLocalizedString("INACTIVE", LocaleContextHolder.getLocale()));
        localeKeys.put("ALL", LocalizedText.getLocalizedString("ALL", LocaleContextHolder.getLocale()));
        
        localeKeys.put("ALL_SYSTEM_USERS", LocalizedText.getLocalizedString("ALL_SYSTEM_USERS", LocaleContextHolder.getLocale()));
        localeKeys.put("ALL_SYS_ACCOUNTS", LocalizedText.getLocalizedString("ALL_SYS_ACCOUNTS", LocaleContextHolder.getLocale()));
                
        localeKeys.put("LANG_ENG", LocalizedText.getLocalizedString("LANG_ENG", LocaleContextHolder.getLocale()));
        localeKeys.put("LANG_JAPANESE", LocalizedText.getLocalizedString("LANG_JAPANESE", LocaleContextHolder.getLocale()));
        localeKeys.put("LANG_CHINESE", LocalizedText.getLocalizedString("LANG_CHINESE", LocaleContextHolder.getLocale()));
        
        localeKeys.put("SCHEDULES", LocalizedText.getLocalizedString("SCHEDULES", LocaleContextHolder.getLocale()));
        localeKeys.put("WF_GROUPS", LocalizedText.getLocalizedString("WF_GROUPS", LocaleContextHolder.getLocale()));
        
        localeKeys.put("ALL_SCHEDS", LocalizedText.getLocalizedString("ALL_SCHEDS", LocaleContextHolder.getLocale()));
        localeKeys.put("ENABLED_SCHEDS", LocalizedText.getLocalizedString("ENABLED_SCHEDS", LocaleContextHolder.getLocale()));
        localeKeys.put("DISABLE_SCHEDS", LocalizedText.getLocalizedString("DISABLE_SCHEDS", LocaleContextHolder.getLocale()));

        localeKeys.put("ALL_WKFLO_GROUPS", LocalizedText.getLocalizedString("ALL_WKFLO_GROUPS", LocaleContextHolder.getLocale()));
        localeKeys.put("ENABLED", LocalizedText.getLocalizedString("ENABLED", LocaleContextHolder.getLocale()));
        localeKeys.put("DISABLED", LocalizedText.getLocalizedString("DISABLED", LocaleContextHolder.getLocale()));
        
        localeKeys.put("DATASRC_DEST", LocalizedText.getLocalizedString("DATASRC_DEST", LocaleContextHolder.getLocale()));
        localeKeys.put("SCHEDULED", LocalizedText.getLocalizedString("SCHEDULED", LocaleContextHolder.getLocale()));
        localeKeys.put("RUNNING", LocalizedText.getLocalizedString("RUNNING", LocaleContextHolder.getLocale()));
        localeKeys.put("ALL_WORKFLOWS", LocalizedText.getLocalizedString("ALL_WORKFLOWS", LocaleContextHolder.getLocale()));
        localeKeys.put("ADAPT_VW", LocalizedText.getLocalizedString("ADAPT_VW", LocaleContextHolder.getLocale()));
        localeKeys.put("WF_VW", LocalizedText.getLocalizedString("WF_VW", LocaleContextHolder.getLocale()));
        localeKeys.put("MNU_ACCS", LocalizedText.getLocalizedString("MNU_ACCS", LocaleContextHolder.getLocale()));
        // "WF_GROUPS" is put a second time; HashMap keeps a single entry with the same value.
        localeKeys.put("WF_GROUPS", LocalizedText.getLocalizedString("WF_GROUPS", LocaleContextHolder.getLocale()));
        
        localeKeys.put("MSG_LIC_ALL_ACNTS", LocalizedText.getLocalizedString("MSG_LIC_ALL_ACNTS", LocaleContextHolder.getLocale()));
        localeKeys.put("ALL_SERVERS", LocalizedText.getLocalizedString("ALL_SERVERS", LocaleContextHolder.getLocale()));
        // The "ALL_WFS" key is resolved with the generic "ALL" text, not a workflow-specific key.
        localeKeys.put("ALL_WFS", LocalizedText.getLocalizedString("ALL", LocaleContextHolder.getLocale()));
        localeKeys.put("ENABLED_WFS", LocalizedText.getLocalizedString("ENABLED_WFS", LocaleContextHolder.getLocale()));
        localeKeys.put("DISABLE_WFS", LocalizedText.getLocalizedString("DISABLE_WFS", LocaleContextHolder.getLocale()));
        
        localeKeys.put("SELECT", LocalizedText.getLocalizedString("SELECT", LocaleContextHolder.getLocale()));
        return localeKeys;
    }

    
    /**
     * list available locales
     *
     * @param sortby The Locale you want to appear at the top of the list. This is normally the current.
	 * @return An ordered list of available locales
     */
    public LinkedHashMap<Locale, String> localeChoices(Locale sortby) {

        LinkedHashMap<Locale, String> map = new LinkedHashMap<Locale, String >();
        // localeKeys() rebuilds every localized string on each call. It is called once per entry
        // here.
        map.put(Locale.US, (String) localeKeys().get("LANG_ENG"));
        map.put(Locale.JAPAN, (String) localeKeys().get("LANG_JAPANESE"));
        
        LinkedHashMap<Locale, String> returnMap = new LinkedHashMap<Locale, String >();
        // The given locale is moved to the front only if it is one of the offered locales.
        // Otherwise, the order stays US then JAPAN. Locale equality includes the country, so a
        // locale with no country is not matched.
        if (sortby != null && map.containsKey(sortby)) {
            returnMap.put(sortby, map.get(sortby));
            map.remove(sortby);
        }
        returnMap.putAll(map);
        return returnMap;
    }
    
 
    /**
     * list available account status checkbox options
     *
     * @param sortby A hashmap key for the item you want to appear at the top of the list
	 * @return An ordered list
     */
    public LinkedHashMap<String, String> listAccountStatusBox(String sortby) {            

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        map.put("ALL", (String) localeKeys().get("ALL"));
        map.put("DELETED", (String) localeKeys().get("DELETED"));
        map.put("ACTIVE", (String) localeKeys().get("ACTIVE"));
        map.put("INACTIVE", (String) localeKeys().get("INACTIVE"));
        
        // Without resort, the insertion order above is the display order, apart from a pinned
        // sortby entry.
        return sortMap(sortby, map);
    }
    
 
    /**
     * list available Schedule status checkbox options
     *
     * @param sortby A hashmap key for the item you want to appear at the top of the list
	 * @return An ordered list
     */
    public LinkedHashMap<String, String> listSchedStatusBox(String sortby) {            

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        // The keys differ from the localization keys used for the labels. The form submits these
        // SCHEDULE_* values.
        map.put("SCHEDULE_ALL", (String) localeKeys().get("ALL_SCHEDS"));
        map.put("SCHEDULE_INACTIVE", (String) localeKeys().get("DISABLE_SCHEDS"));
        map.put("SCHEDULE_ACTIVE", (String) localeKeys().get("ENABLED_SCHEDS"));
        
        return sortMap(sortby, map);
    }
    
 
    /**
     * list available workflow status checkbox options
     *
     * @param sortby A hashmap key for the item you want to appear at the top of the list
	 * @return An ordered list
     */
    public LinkedHashMap<String, String> listWfsStatusBox(String sortby) {            

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        map.put("WORKFLOW_ALL", (String) localeKeys().get("ALL_WFS"));
        map.put("WORKFLOW_INACTIVE", (String) localeKeys().get("DISABLE_WFS"));
        map.put("WORKFLOW_ACTIVE", (String) localeKeys().get("ENABLED_WFS"));
        
        return sortMap(sortby, map);
    }
    
 
    /**
     * list available Schedule List Group By checkbox options
     *
     * @param sortby A hashmap key for the item you want to appear at the top of the list
	 * @return An ordered list
     */
    public LinkedHashMap<String, String> listSchedLstGrpByBox(String sortby) {            

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        map.put("SCHEDULES", (String) localeKeys().get("SCHEDULES"));
        map.put("WORKFLOW_GROUPS", (String) localeKeys().get("WF_GROUPS"));
        
        return sortMap(sortby, map);
    }
    
	
    /**
     * list available Restriction checkbox options
     *
     * @param sortby A hashmap key for the item you want to appear at the top of the list
	 * @return An ordered list
     */
    public LinkedHashMap<String, String> listAccUsrRestictBox(String sortby) {            

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        map.put("ALL_SYS_ACCOUNTS", (String) localeKeys().get("ALL_SYS_ACCOUNTS"));
        map.put("ALL_SYSTEM_USERS", (String) localeKeys().get("ALL_SYSTEM_USERS"));
        return sortMap(sortby, map);
    }
    
    /**
     * This method lists the available Workflows in a list box. 
     *
     * The input and output arrays are only populated for display so only one value is used. The display value
     * is got from splitting the value i.e. slash ("/") delimited. But in case these change, the Content
     * always has the original value.
     * 
     * @param sortby The item you want to be at the top of the list
     * @param wrkflws A list of workflows
	 * @param hideAllOption true=no All selection; false = All is shown
	 * @return The list of appropriate workflows sorted as was preset
     */
    public LinkedHashMap<String, String> listDynWfsBox(String sortby, ArrayList<String> wrkflws, boolean hideAllOption) {

        // This overload never adds SELECT, so hideAllOption alone decides whether "ALL" appears.
        return listDynWfsBox(sortby, wrkflws, hideAllOption, false);
    }
    
    /**
     * Lists the available workflows in a list box.
     *
     * @param sortby The item you want to be at the top of the list
     * @param wrkflws A list of workflows
	 * @param hideAllOption True if no "All" option to be shown
	 * @param addSelectOption true if to populate the "SELECT" option
	 * @return A hashmap of the appropriate workflows
     */
    public LinkedHashMap<String, String> listDynWfsBox(String sortby, ArrayList<String> wrkflws, boolean hideAllOption, boolean addSelectOption) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        // Either flag suppresses "ALL". "SELECT" is added only when addSelectOption is true, so if
        // both flags are true, only SELECT is shown.
        if (hideAllOption || addSelectOption) {
        
        	if (addSelectOption){
        		map.put("SELECT", (String) localeKeys().get("SELECT"));
        	}
        } else {
            map.put("ALL", (String) localeKeys().get("ALL_WORKFLOWS"));
        }
        
        for (String name: wrkflws) {
        	// Only names with exactly three slash-separated parts are shortened to the third part.
        	// For example, "a/b/c" shows as "c", while "a/b" or "a/b/c/d" is shown in full. The
        	// key always stays the full name.
        	String[] splitName = name.split("/");
        	
        	if (splitName.length == 3) {
            	map.put(name, splitName[2]);
        	} else {
            	map.put(name, name);
        	}
        }
        
        // Resorting puts ALL, or SELECT, right after the sortby entry. A workflow whose full name
        // is "ALL" or "SELECT" would overwrite that option and be lifted as well.
        return sortMap(sortby, map, true);
    }
    
    /**
     * Provides accounts for display.
     *
     * Note that the account id is used as the key here.
     * 
     * @param sortby The account by which the list will be sorted
     * @param accs A list of the accounts to create the select box with
     * @return A sorted list of accounts 
     */
    public LinkedHashMap<String, String> listDynAccs(String sortby, ArrayList<Account> accs) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        for (Account acc: accs) {
        	// Keys are account ids, so the selected value submitted back is the id. Duplicate ids
        	// keep the last name but keep the first position.
        	map.put(acc.getAccountId(), acc.getAccountName());
        }
        
        return sortMap(sortby, map, true);
    }
    
    
    /**
     * Provides accounts for display.
     *
     * Note that the account name is used as the key here.
     * 
     * @param sortby The account by which the list will be sorted
     * @param accs A list of the accounts to create the select box with
	 * @param hideAllOption true=no All selection; false = All is shown
     * @return A sorted list of accounts 
     */
    public LinkedHashMap<String, String> listDynAccsBox(String sortby, ArrayList<Account> accs, boolean hideAllOption) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        if (!hideAllOption) {
        	// The "ALL" key can clash with an account named "ALL", which would overwrite the
        	// localized label.
        	map.put("ALL", (String) localeKeys().get("MSG_LIC_ALL_ACNTS"));
        }
        
        for (Account acc: accs) {
        	// Keys are account names here. Accounts sharing a name collapse into one option.
        	map.put(acc.getAccountName(), acc.getAccountName());
        }
        
        return sortMap(sortby, map, true);
    }
    
    
    /**
     * Lists the available servers in a list box.
     *
     * @param sortby The item you want to be at the top of the list
     * @param srvrs A list of servers
	 * @param hideAllOption true=no All selection; false = All is shown
	 * @return The list of appropriate servers sorted as was preset
     */
    public LinkedHashMap<String, String> listDynSrvrsBox(String sortby, Collection<String> srvrs, boolean hideAllOption) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        if (!hideAllOption) {
        	map.put("ALL", (String) localeKeys().get("ALL_SERVERS"));
        }
        
        for (String srvr: srvrs) {
        	map.put(srvr, srvr);
        }
        
        return sortMap(sortby, map, true);
    }
    
    /**
     * Populate workflow groups box
     *
     * @param sortby List to be sorted by
     * @param wfGroups A list of the workflow groups 
	 * @param hideAllOption true if no "All" option to be shown
	 * @return List of workflow groups
     */
    public LinkedHashMap<String, String> listDynWfGroupsBox(String sortby, ArrayList<String> wfGroups, boolean hideAllOption) {

        return listDynWfGroupsBox(sortby, wfGroups, hideAllOption, false);
    }
    
    /**
     * list workflow groups
     *
     * @param sortby List to be sorted by
     * @param wfGroups A list of the workflow groups 
	 * @param hideAllOption true if no "All" option to be shown
	 * @param addSelectOption true if to populate the "SELECT" option
	 * @return List of workflow groups
     */
    public LinkedHashMap<String, String> listDynWfGroupsBox(String sortby, ArrayList<String> wfGroups, boolean hideAllOption, boolean addSelectOption) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        if (hideAllOption || addSelectOption) {
        	if (addSelectOption){
        		map.put("SELECT", (String) localeKeys().get("SELECT"));
        	}
        } else {
            map.put("ALL", (String) localeKeys().get("ALL_WKFLO_GROUPS"));
        }
        
        for (String name: wfGroups) {
        	String[] splitName = name.split("/");
        	// Workflow groups use two parts. For example, "x/grp" displays as "grp"; any other
        	// shape shows the whole name.
        	if (splitName.length == 2) {
            	map.put(name, splitName[1]);
        	} else {
            	map.put(name, name);
        	}
        }
        
        return sortMap(sortby, map, true);
    }
    
 
    /**
     * list available schedule change status 
     *
     * @param sortby A hashmap key for the item you want to appear at the top of the list
	 * @return An ordered list
     */
    public LinkedHashMap<String, String> listSchedChngStatusBox(String sortby) {            

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        // The keys are the strings "true" and "false", so the submitted value can be parsed as a
        // boolean.
        map.put("true", (String) localeKeys().get("ENABLED"));
        map.put("false", (String) localeKeys().get("DISABLED"));
        
        return sortMap(sortby, map);
    }
    
    
    /**
     * Populate misfire schedule instructions 
     *
     * @param sortby Item to be sorted by
     * @param misfireInstructions An array of misfire instructions 
	 * @return Ordered list of misfire instructions
     */
    public LinkedHashMap<String, String> listSchedMisfireBox(String sortby, String[] misfireInstructions) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        for (String misfireInstruction: misfireInstructions) {
            map.put(misfireInstruction, misfireInstruction);
        }
        
        return sortMap(sortby, map, true);
    }
    
 
    /**
     * Populate queues selection check boxes
     *
     * @param sortby Item to be sorted by
	 * @return Ordered list
     */
    public LinkedHashMap<String, String> listQueuesBox(String sortby) {            

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        map.put("DATASRC_DEST", (String) localeKeys().get("DATASRC_DEST"));
        map.put("SCHEDULED", (String) localeKeys().get("SCHEDULED"));
        map.put("RUNNING", (String) localeKeys().get("RUNNING"));
        
        return sortMap(sortby, map);
    }
    
 
    /**
     * Populate service views checkboxes
     *
     * @param sortby Item to be sorted by
	 * @return Ordered list
     */
    public LinkedHashMap<String, String> listSvcViewsBox(String sortby) {            

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        map.put("ADAPTERS", (String) localeKeys().get("ADAPT_VW"));
        map.put("WORKFLOWS", (String) localeKeys().get("WF_VW"));
        
        return sortMap(sortby, map);
    }
    
 
    /**
     * Populate the service views checkboxes and mark the given one as checked
     *
     * @param sortby Item to be marked as checked
	 * @return Ordered list
     */
    public Map<String, String> chkSvcViewsBox(String sortby) {            

        // The TreeMap orders keys as ACCOUNTS, WORKFLOWS, WORKFLOW_GROUPS, because "S" sorts
        // before "_".
        TreeMap<String, String> map = new TreeMap<String, String >();
        map.put("ACCOUNTS", (String) localeKeys().get("MNU_ACCS"));
        map.put("WORKFLOW_GROUPS", (String) localeKeys().get("WF_GROUPS"));
        map.put("WORKFLOWS", (String) localeKeys().get("WF_VW"));
        
        return chkMarkMap(sortby, map);
    }
    
    /**
     * Insert into display map and move the appropriate entry to the top of the list.
     *
     * @param sortby Key to item to be sorted by
     * @param map The map to be sorted    
     * @return Ordered list
     */
    public LinkedHashMap<String, String> sortMap(String sortby, LinkedHashMap<String, String> map) {
    	
    	// Without resort, ALL and SELECT are not lifted; they keep their insertion position.
    	return sortMap(sortby, map, false);
    }
    
    /**
     * Insert into display map and move the appropriate entry to the top of the list. 
     * May optionally sort the display by value. If so, ALL (or otherwise SELECT) follows the sortby entry
     *
     * @param sortby Key to item to be sorted by
     * @param map The map to be sorted    
     * @param resort Set to true to resort the Map
     * @return Ordered list
     */
    public LinkedHashMap<String, String> sortMap(String sortby, LinkedHashMap<String, String> map, boolean resort) {

    	LinkedHashMap<String, String> returnMap = new LinkedHashMap<String, String >();
        // The pinned entry goes into returnMap first, before any re-sorting. Removing it from map
        // keeps it from appearing twice, and this mutates the caller's map. An empty or unknown
        // sortby leaves the order unchanged.
        if (sortby != null && sortby.length() > 0 && map.containsKey(sortby)) {
            returnMap.put(sortby, map.get(sortby));
            map.remove(sortby);
        }
        
        
		if (resort){
	    	
	    	  // With resort, the remaining entries are ordered by display value, not by key.
	    	  // String.compareTo is case-sensitive, so uppercase labels sort before lowercase
	    	  // ones. A null display value throws NullPointerException here.
	    	  List<Entry<String,String>> list = new Vector<Entry<String,String>>(map.entrySet());

	          Collections.sort(list, new Comparator<Entry<String,String>>() {

	        	  public int compare(Entry<String,String> entry, Entry<String,String> entry1) {
	        		  return entry.getValue().compareTo(entry1.getValue());
	          		  }
	          }
	          );

	          // The LinkedHashMap is refilled in sorted order because its iteration order is its
	          // insertion order. Clearing it first is what makes the new order take effect.
	          map.clear();
	              
	          for (Entry<String, String> e : list) {
	        	  map.put(e.getKey(), e.getValue());
	          }
	          
	          // After sorting, "ALL" is lifted out of alphabetical position so it sits directly
	          // after the pinned entry. "SELECT" is lifted only when no "ALL" key exists. Without
	          // resort, neither is moved, so they stay wherever the caller inserted them.
	          if (map.containsKey("ALL")) {
	              returnMap.put("ALL", map.get("ALL"));
	              map.remove("ALL");
	          } else if (map.containsKey("SELECT")) {
	              returnMap.put("SELECT", map.get("SELECT"));
	              map.remove("SELECT");
	          }
        	
        }
        // Remaining entries follow the pinned entry and the ALL or SELECT entry. For example,
        // sortby "b" with {ALL:All, a:Zed, b:Bee, c:Ant} and resort gives b, ALL, c, a.
        returnMap.putAll(map);
        
        return returnMap;
    }
    
    

    
    /**
     * Similar to above except that also allows for marking the entry as checked in the list
     *
     * @param sortby Key to item to be sorted by
     * @param map The map to be sorted    
     * @return Ordered list
     */
    public Map<String, String> chkMarkMap(String sortby, TreeMap<String, String> map) {

    	// A TreeMap keeps keys in natural string order, so the result is always alphabetical by
    	// key regardless of sortby.
    	TreeMap<String, String> returnMap = new TreeMap<String, String >();
    	returnMap.putAll(map);
        for (Map.Entry<String, String> entrySet : map.entrySet()) {
        	
	        // The matching key is replaced by "key/CHECKED", so the page can tell which option is
	        // selected from the key alone. For example, sortby "WORKFLOWS" yields the key
	        // "WORKFLOWS/CHECKED". The new key can sort to a different position than the original
	        // one.
	        if (sortby != null && sortby.length() > 0 && StringUtils.equals(entrySet.getKey(), sortby)) {
	        	returnMap.remove(sortby);
	            returnMap.put(sortby + "/" + "CHECKED", map.get(sortby));
	        }else {
	        	// Non-matching entries are removed and re-put with the same key and value, which
	        	// leaves returnMap unchanged for them.
	        	returnMap.remove(entrySet.getKey());
	            returnMap.put(entrySet.getKey(), entrySet.getValue());
	        }
			
		}
        
        
        
        return returnMap;
    }
   
    /**
     * Lists Data Sources for the cached Workflows.
     * 
     * @param sortby The item by which to sort
     * @param dataDepotsArr The list of data depots
	 * @param hideAllOption Not used
	 * @return List sorted as preset in arguments
     */
    public LinkedHashMap<String, String> listDynWfDataDepotsBox(String sortby, ArrayList<DataDepot> dataDepotsArr, boolean hideAllOption) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        
		for (DataDepot dd : dataDepotsArr) {
			String name = dd.getName();
			map.put(name, name);
		}
			
		return sortMap(sortby, map, true);
    }
    

    /**
     * Lists Data Field Names for the cached Workflows.
     * 
     * @param sortby The item to be sorted by
     * @param dataDepotFieldsArr The list of data depot fields
	 * @param hideAllOption Not used
	 * @return A sorted list
     */
    public LinkedHashMap<String, String> listDynWfDataFieldsBox(String sortby, ArrayList<DataDepotField> dataDepotFieldsArr, boolean hideAllOption) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        
		for (DataDepotField ddf : dataDepotFieldsArr) {
			String name = ddf.getFieldName();
			map.put(name, name);
		}
			
		return sortMap(sortby, map, true);
    }
    

 
    
    /**
     * Lists Rule Types.
     * 
     * @param sortby The item to be sorted by
     * @param ruleTypeList The list of rule types
	 * @return A sorted list
     */
    public LinkedHashMap<String, String> listDynBAMRulesBox(String sortby, List<String> ruleTypeList) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        
		for (String ruletype : ruleTypeList) {
			// Each rule type is both the key and the localization key. The display text is the
			// localized string, and sorting uses that text.
			map.put(ruletype, LocalizedText.getLocalizedString(ruletype, LocaleContextHolder.getLocale(), false));
		}
			
		return sortMap(sortby, map, true);
    }

    
	/**
	 * The pdc names are returned in input order. sortby is not applied, and no resort takes place.
	 */
	public LinkedHashMap<String, String> listDynBAMRulePdcsBox(String sortby, List<String> pdcList) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        for (String pdcName : pdcList) {
			map.put(pdcName, pdcName);
		}
		
        return map;
	}
    
	
    /**
     * Lists As2 Server IDs.
     * 
     * @param sortby The item to be sorted by
     * @param as2ServerIDList The list of Server IDs
	 * @return A sorted list
     */
    public LinkedHashMap<String, String> listDynBAMAS2ServerIDsBox(String sortby, List<String> as2ServerIDList) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        
		for (String as2ID : as2ServerIDList) {
			// Server IDs are localized as if they were keys. The sort order follows the resulting
			// text.
			map.put(as2ID, LocalizedText.getLocalizedString(as2ID, LocaleContextHolder.getLocale(), false));
		}
			
		return sortMap(sortby, map, true);
    }

    
    
    /**
     * Lists PDC Types.
     * 
     * @param sortby The item to be sorted by
     * @param pdcAdapterTypeMap The list of adapter types
	 * @return A sorted list
     */
    public LinkedHashMap<String, String> listDynPDCAdapterTypeBox(String sortby, Map<String, String> pdcAdapterTypeMap) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        
        // Each key is copied from the caller's map, so the caller's map is not mutated by sortMap.
        // The input order matters only for equal display values, because the sort is stable.
        for (String key : pdcAdapterTypeMap.keySet()) {
			map.put(key, pdcAdapterTypeMap.get(key));
		}
			
		return sortMap(sortby, map, true);
    }
    
    
    /**
     * Lists PDC Adapter Directions.
     * 
     * @param sortby The item to be sorted by
     * @param pdcDirectionMap The list of adapter directions
	 * @return A sorted list
     */
    public LinkedHashMap<String, String> listDynPDCDirectionBox(String sortby, Map<String, String> pdcDirectionMap) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        
        for (String key : pdcDirectionMap.keySet()) {
			map.put(key, pdcDirectionMap.get(key));
		}
			
		return sortMap(sortby, map, true);
    }
    
    /**
     * Lists TPs (Trading Partners)
     * 
     * The input and output arrays are only populated for display so only one value is used. The display value
     * is got from splitting the value i.e. slash ("/") delimited. But in case these change, the Content
     * always has the original value.
     * 
     * @param sortby The item you want to be at the top of the list
     * @param tps A list of TPs
	 * @param hideAllOption true=no All selection; false = All is shown
	 * @param addSelectOption true if to populate the "SELECT" option
	 * @return The list of appropriate TPs sorted as was preset
     */
    public LinkedHashMap<String, String> listDynTPsBox(String sortby, List<String> tps, boolean hideAllOption, boolean addSelectOption) {
    	
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        if (hideAllOption || addSelectOption) {
        
        	if (addSelectOption){
        		map.put("SELECT", (String) localeKeys().get("SELECT"));
        	}
        } else {
            map.put("ALL", (String) localeKeys().get("ALL"));
        }
        
        for (String name: tps) {
        	String[] splitName = name.split("/");
        	
        	// The same three-part shortening as for workflows applies. The default "ALL" here uses
        	// the generic label.
        	if (splitName.length == 3) {
            	map.put(name, splitName[2]);
        	} else {
            	map.put(name, name);
        	}
        }
        
        return sortMap(sortby, map, true);
    }
    
    
    public LinkedHashMap<String, String> listFTPCloudUserBox(String sortby, List<User> users, boolean hideAllOption, boolean addSelectOption) {
    	return listUserBox(sortby, users, hideAllOption, addSelectOption);
    }
    
    /**
     * Lists Users
     * 
     * @param sortby The item you want to be at the top of the list
     * @param users A list of Users
	 * @param hideAllOption true=no All selection; false = All is shown
	 * @param addSelectOption true if to populate the "SELECT" option
	 * @return The list of appropriate Users sorted as was preset
     */
    public LinkedHashMap<String, String> listUserBox(String sortby, List<User> users, boolean hideAllOption, boolean addSelectOption) {
    	
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        if (hideAllOption || addSelectOption) {
        	if (addSelectOption){
        		map.put("SELECT", (String) localeKeys().get("SELECT"));
        	}
        } else {
            map.put("ALL", (String) localeKeys().get("ALL"));
        }
        
        for (User user: users) {
        	map.put(user.getId(), user.getUserName());
        }
        
        // There is no resort here: users keep input order after the pinned entry, and ALL or
        // SELECT stays first unless sortby names another entry. Keys are user ids.
        return sortMap(sortby, map);
    }
    
    
    public LinkedHashMap<String, String> listUserEventTypeBox(String sortby, List<String> types, boolean hideAllOption, boolean addSelectOption) {
    	
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        if (hideAllOption || addSelectOption) {
        	if (addSelectOption){
        		map.put("SELECT", (String) localeKeys().get("SELECT"));
        	}
        } else {
            map.put("ALL", (String) localeKeys().get("ALL"));
        }
        
        for (String t: types) {
        	map.put(t, LocalizedText.getLocalizedString(t, LocaleContextHolder.getLocale(), false));
        }
        
        // Types keep input order without resort. Each display value is localized with the type
        // string as the key.
        return sortMap(sortby, map);
    }
    
    
    
    /**
     * Lists HostNames that are available
     * 
     * @param sortby The item you want to be at the top of the list
     * @param hostNames A map of host names
	 * @param hideAllOption true=no All selection; false = All is shown
     * @return The list of appropriate host names sorted as was preset
     */
    public LinkedHashMap<String, String> listDynHostNamesBox(String sortby, Map<String, String> hostNames, boolean hideAllOption) {

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        if (!hideAllOption) {
            map.put("ALL", (String) localeKeys().get("ALL"));
        }
        
        // Without resort, host names keep the iteration order of the given map. That order is
        // unpredictable for a HashMap.
        for (String key : hostNames.keySet()) {
			map.put(key, hostNames.get(key));
		}
        
        return sortMap(sortby, map);
    }

	/**
     * Lists As2 ID Types.
     * 
     * @param sortby The item to be sorted by
     * @param as2IDTypeMap The map of ID types
	 * @return A sorted list
     */
	public LinkedHashMap<String, String> listDynAS2IDTypeBox(String sortby, Map<String, String> as2IDTypeMap) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String >();
        
        for (String key : as2IDTypeMap.keySet()) {
			map.put(key, as2IDTypeMap.get(key));
		}
			
		return sortMap(sortby, map, true);
	}
    
}
