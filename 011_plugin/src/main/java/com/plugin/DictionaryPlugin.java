/*
 * Keeps named key-to-value-list dictionaries in the workflow's session variables and runs one
 * operation per execute call against the dictionary named by DICTIONARY. getMap finds or creates
 * the map for that name, so every call that shares a workflow status container sees the same
 * entries. execute then either loads rows from INIT_SQL, or, depending on ACTION, removes one key,
 * clears the map, bulk-loads a delimited string through fillOption, or looks up a single value and
 * may write it through setValue. Each key maps to a list of strings, and VALUE_INDEX picks the
 * position a lookup reads or a write replaces. Results come back as PREVIOUS_VALUE and
 * DICTIONARY_SIZE.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Iplugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DictionaryPlugin extends PluginBase implements Iplugin {
	
	private static final long serialVersionUID = 1l;

	@Override
	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("DICTIONARY_PLUGIN_DESC");
	}

	/**
	 * Returns the map stored under "__DICTIONARY_PLUGIN_MAP_" plus the dictionary name, and
	 * creates it on first use. The second lookup inside the lock on the status container stops two
	 * first callers from each storing a separate map. The ConcurrentHashMap lets later calls read
	 * and write entries without that lock.
	 */
	private Map<String,ArrayList<String>> getMap(String key) {
				
		//ok return the hashMap
		StatusContainer sc = getWfSession().getWorkflow().getStatusContainer();
		Map sessVar = sc.getSessionVarMap();
		String varName = "__DICTIONARY_PLUGIN_MAP_" + key;
		Map<String,ArrayList<String>> map = (Map) sessVar.get(varName);
		if (map == null) {
			synchronized(sc) {
				map = (Map) sessVar.get(varName);
				if (map == null) {
					map = new ConcurrentHashMap<String,ArrayList<String>>();
					sessVar.put(varName, map);
				}
			}	
		}
		return map;
		
		
	}

	@Override
	public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {
		
		HashMap<String,String> retVal = new HashMap<String,String>();
		
		String dict = args.get("DICTIONARY");
		if(dict == null || dict.trim().length() == 0) {
			appendErrorMessage("DICTIONARY value must be specified");
			return retVal;
		}
		// log controls the per-call status messages and loginit controls the INIT_SQL messages.
		// LOGGING "ERROR ONLY" turns both off, "INIT and ERROR" keeps only loginit, and any other
		// value, including none, keeps both.
		boolean log = true;
		boolean loginit = true;
		if("ERROR ONLY".equals(args.get("LOGGING"))) {
			log = false;
			loginit = false;
		} else if("INIT and ERROR".equals(args.get("LOGGING"))) {
			log = false;
			loginit = true;
		}
		if(log) {
			appendStatusMessage("DICTIONARY = " + dict);
			appendStatusMessage("ACTION = " + args.get("ACTION"));
		}
		Map<String,ArrayList<String>> map = this.getMap(dict);
		String valueIdx = args.get("VALUE_INDEX");
		int valueIndex = 0;
		// VALUE_INDEX is one-based for callers, so "3" becomes position 2. "0" stays 0, and a
		// missing or non-numeric value leaves 0, so all three read the first value.
		try{ valueIndex =  Integer.parseInt(valueIdx); if(valueIndex>0){ valueIndex--; }
		}
		catch(Exception e){ }
		
		/********************** INIT Populate*********************************************/
		if(args.get("INIT_SQL") != null && args.get("INIT_SQL").length() > 0) {
			// A non-empty INIT_SQL takes this branch in place of any ACTION, so a call that
			// carries both only loads rows.
			if(loginit) {
				appendStatusMessage("Executing INIT SQL " + args.get("INIT_SQL") + " with PDC " + args.get("PREDEFINED"));
			}
			// A missing PREDEFINED only records an error; the code still goes on to look up
			// settings with it.
			if(args.get("PREDEFINED") == null || args.get("PREDEFINED").length() == 0) {
				appendErrorMessage("Database PREDEFINED is required to use the INIT_SQL function");
			}
			Statement stmt = null;
			ResultSet rs = null;
			// Puts the account name into args, and the whole args map is passed to
			// DBPool.getConnection below.
			args.put("ACCOUNT", this.getWfSession().getAccount().getAccountName());
			int valueCnt = 1;
			try {
				HashMap settings = BridgeGateController.getInstance().getPredefinedSettings(this.getWfSession().getAccount().getAccountName() ,args.get("PREDEFINED") , "");
				if(settings == null) {
					appendErrorMessage("Unable to connect to database using PREDEFINED " + args.get("PREDEFINED"));
				} else {
					Connection conn = DBPool.getConnection(args, getWfSession());
					if(conn == null) {
						appendErrorMessage("Unable to connect to database using PREDEFINED " + args.get("PREDEFINED"));
					}
					stmt = conn.createStatement();		
					rs = stmt.executeQuery(args.get("INIT_SQL"));
					// Rows are added to the existing entries without clearing them, so a key
					// already present is overwritten and other keys remain. Locking on the map
					// keeps two INIT loads of the same dictionary from interleaving.
					synchronized(map) {
						while(rs.next()) {
							// valueCnt is reset on every row, so the reported value count is the
							// number of value columns in the last row read. With no rows it stays
							// 1.
							valueCnt = 0;
							ResultSetMetaData rsmd = rs.getMetaData();
							int columnsNumber = rsmd.getColumnCount();
		                	// Column 1 is the key and columns 2 onward are the values in order. A
		                	// one-column row stores [""], so position 0 still reads as empty. For
		                	// a row ("A", "x", NULL) the entry is A -> ["x", ""]. Rows with a null
		                	// key are skipped.
		                	String key = rs.getString(1);
		                	ArrayList list = new ArrayList();
		                	if(columnsNumber < 2) {
		                		list.add("");
		                	}
		                	for (int i = 2; i <= columnsNumber; i++) {
		                		valueCnt++;
		                		String value = rs.getString(i);
		                		if(value == null) {
		                			value = "";
		                		}
		                        list.add(value);
		                    }
		                	if(key != null) {
			                	map.put(key,list);
		                	}
		                }
					}
				}
				if(loginit) {
					appendStatusMessage("Dictionary Size = " + map.size() + " Value count = " + valueCnt);
				}
			} catch (SQLException se) {
				appendErrorMessage("Exception executing INIT SQL " + se.getMessage());
			} catch (Exception e) {
				appendErrorMessage("Exception processing results " + e.getMessage());
				e.printStackTrace();
			}
			finally {
				DBUtils.closeDBObjects(rs, stmt, null);
			}	
		}
		/********************** REMOVE action *********************************************/
		else if("REMOVE".equals(args.get("ACTION"))) {
			String key = args.get("KEY");
			if(key == null || key.trim().length() == 0) {
				if(log) {
					appendStatusMessage("KEY value not specified for Remove Action.");
				}
				return retVal;
			}

			Log.debug(getWfKey(), this.getClass(), "[" + this.getWfSession().getTransaction().getTransactionId() + "] Removing " + dict + "[" + key + "]");
			String prev = "";
			// Returns the removed list's value at VALUE_INDEX, or "" when the key was absent or
			// the index is past the end of the list.
			ArrayList al = map.remove(key);
			if(al != null) {
				try{ prev = (String)al.get(valueIndex); } catch(Exception e) { }
				if(prev == null) {
					prev = "";
				}
			}
			retVal.put("PREVIOUS_VALUE", prev);
			retVal.put("DICTIONARY_SIZE", "" + map.size());
		}
		/********************** REMOVE ALL action ****************************************/
		else if("REMOVE ALL".equals(args.get("ACTION"))) {						

			Log.debug(getWfKey(), this.getClass(), "[" + this.getWfSession().getTransaction().getTransactionId() + "] Clearing the dictionary " + dict);
			map.clear();
			retVal.put("PREVIOUS_VALUE", "");
			retVal.put("DICTIONARY_SIZE", "0");
		}
		/******************** Fill option *****************************************************/
		else if("FILL".equals(args.get("ACTION"))) {
			Log.debug(getWfKey(), this.getClass(), "[" + this.getWfSession().getTransaction().getTransactionId() + "] Fill the dictionary " + dict);
			// FILL needs KEY DELIMITER, GROUP DELIMITER and SOURCE. If any one is missing, the
			// call returns an empty result with no size.
			String keyDelm = args.get("KEY DELIMITER");
			if(keyDelm == null || keyDelm.trim().length() == 0) {
				if(log) {
					appendStatusMessage("KEY DELIMITER value not specified for FILL Action.");
				}
				return retVal;
			}
			String groupDelm = args.get("GROUP DELIMITER");
			if(groupDelm == null || groupDelm.trim().length() == 0) {
				if(log) {
					appendStatusMessage("GROUP DELIMITER value not specified for FILL Action.");
				}
				return retVal;
			}
			String source = args.get("SOURCE");
			if(source == null || source.trim().length() == 0) {
				if(log) {
					appendStatusMessage("SOURCE value not specified for FILL Action.");
				}
				return retVal;
			}
			if(log) {
				appendStatusMessage("Filling Dictionary will SOURCE: " + source);
			}
			Map<String,ArrayList<String>> hashMap = new HashMap<String,ArrayList<String>>();
			// Parsed entries are merged into the dictionary one at a time and replace existing
			// keys. HashMap iteration order is unspecified, so PREVIOUS_VALUE ends up as the first
			// value of whichever entry happens to come last.
			hashMap = fillOption(source, keyDelm, groupDelm);
			Iterator it = hashMap.entrySet().iterator();
			//loop through hashMap
			while (it.hasNext()) {

		        Map.Entry pair = (Map.Entry)it.next();
		        String key = (String) pair.getKey();
		        ArrayList<String> value = (ArrayList<String>) pair.getValue();
				Log.debug(getWfKey(), this.getClass(), "[" + this.getWfSession().getTransaction().getTransactionId() + "] Setting " + dict + "[" + key + "] to [" + value + "]");
				String prev = "";
				// This prev is only logged. It is the new list's value at VALUE_INDEX, not a value
				// that was replaced.
				try{ prev = value.get(valueIndex); } catch(Exception e) {}
				Log.debug(getWfKey(), this.getClass(), "[" + this.getWfSession().getTransaction().getTransactionId() + "] Returning previous value: [" + prev + "]");								
				map.put(key, value);
				
				if(log) {
					appendStatusMessage("Dictionary Fill Adding Key = " + key + " value = " + value);
				}
				Log.debug(getWfKey(), this.getClass(), "[" + this.getWfSession().getTransaction().getTransactionId() + "] Filling " + dict + "[" + key +", " + value + "]");
				// The key check comes after the put, so a blank key is stored before the loop
				// returns, and entries not yet visited are left out.
				if(key == null || key.trim().length() ==0) {
					if(log) {
						appendStatusMessage("KEY value not specified.");
					}
					return retVal;
				}
			// A group holding only a key has an empty list, so PREVIOUS_VALUE is ""
			// for it.
			retVal.put("PREVIOUS_VALUE", value.isEmpty() ? "" : value.get(0));
			retVal.put("DICTIONARY_SIZE", "" + map.size());
		}
			if(log) {
				appendStatusMessage("Dictionary size = " + map.size());
			}
		}
		/**** Default LOOKUP (with SET), SET, and LOOKUP OR SET actions **********************/
		else {
			// Any other ACTION lands here, including none and READ. A lookup result is always
			// produced; the test below decides whether the value is also written.
			String action = args.get("ACTION");
			String key = args.get("KEY");
			if(log) {
				appendStatusMessage("Key ="+key);
				appendStatusMessage("Value Index="+(valueIndex+1));
			}
			if(key == null || key.trim().length() ==0) {
				if(log) {
					appendStatusMessage("KEY value not specified.");
				}
				return retVal;
			}
			String value = args.get("VALUE");
			Log.debug(getWfKey(), this.getClass(), "[" + this.getWfSession().getTransaction().getTransactionId() + "] Setting " + dict + "[" + key + "] to [" + value + "]");
			String prev = "";
			// prev is the stored value at VALUE_INDEX. It stays "" when the key is absent (unless
			// LOOKUP with RETURN_KEY_WHEN_NOT_FOUND returns the key) or the index is beyond the list.
			ArrayList al = map.get(key);
			if(al != null) {
				try{ prev = (String)al.get(valueIndex); } catch(Exception e) {}
				if(prev == null) {
					if( "TRUE".equalsIgnoreCase(args.get("RETURN_KEY_WHEN_NOT_FOUND")) && "LOOKUP".equals(action) && !map.containsKey(key)) {
						prev = key;
					} else {
						prev = "";
					}
				}
				if(log) {
					appendStatusMessage("Dictionary Lookup set PREVIOUS_VALUE = [" + prev + "]");
				}
			} else if("TRUE".equalsIgnoreCase(args.get("RETURN_KEY_WHEN_NOT_FOUND")) && "LOOKUP".equals(action)) {
				prev = key;
			}
			Log.debug(getWfKey(), this.getClass(), "[" + this.getWfSession().getTransaction().getTransactionId() + "] Returning previous value: [" + prev + "]");								
			// && binds tighter than ||. SET always writes, even with an empty or absent VALUE
			// (stored as ""), while no ACTION or LOOKUP OR SET writes only a non-empty VALUE.
			// LOOKUP and READ never write. Example: LOOKUP OR SET with VALUE "x" on a missing key
			// returns PREVIOUS_VALUE "" and stores ["x"].
			if("SET".equals(action) || (action == null || "LOOKUP OR SET".equals(action) || "LOOKUP_OR_SET".equals(action)) && (value != null && value.length() > 0)) {
				// When the key exists, setValue changes the stored list in place and the list is
				// then put back under the same key.
				map.put(key, setValue(al, value, valueIndex));
						
				if(log) {
					appendStatusMessage("Value =" +value);
				}
				
				if(log) {
					appendStatusMessage("Dictionary Updated new size = " + map.size());
				}
			}
			retVal.put("PREVIOUS_VALUE", prev);
			retVal.put("DICTIONARY_SIZE", "" + map.size());
		}
		// The INIT branch never sets DICTIONARY_SIZE itself, so it is reported for INIT only
		// through this line and only when logging is on.
		if(log) {
			retVal.put("DICTIONARY_SIZE", "" + map.size());
		}
		return retVal;
	}
	
	/**
	 * Pads vList with "" up to valueIndex, replaces that position, and creates the list when it is
	 * null. Example: ["a"] with index 2 and value "c" gives ["a", "", "c"]; a null value stores
	 * "".
	 */
	private ArrayList<String> setValue(ArrayList<String> vList, String value, int valueIndex) {

		if(value == null) {
			value = "";
		}
		if(vList == null) {
			vList = new ArrayList<String>();
		} 
		// pad the list so that valueIndex can be set
		for(int i = 0;i<=valueIndex;i++) {
			if (i>=vList.size()) {
				vList.add(new String(""));
			}

		}
		vList.set(valueIndex, value);
		return vList;

	}

	@Override
	public ArrayList<String> getOutboundMapNames() {
		ArrayList<String> outboundMapNames = new ArrayList<String>();
		outboundMapNames.add("PREVIOUS_VALUE");
		outboundMapNames.add("DICTIONARY_SIZE");
		return outboundMapNames;
	}

	/**
	 * Entries built with PluginInboundArg also carry the choices offered for that argument.
	 * PREDEFINED takes its choices from SessionBase.getDatabaseDataConnections.
	 */
	@Override
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("DICTIONARY");
		inboundArgumentNames.add(new PluginInboundArg("ACTION", new String[] {"LOOKUP OR SET", "SET", "LOOKUP", "REMOVE ALL", "REMOVE", "FILL", "READ"}));
		inboundArgumentNames.add("KEY");
		inboundArgumentNames.add(new PluginInboundArg("RETURN_KEY_WHEN_NOT_FOUND", new String[] {"FALSE", "TRUE"}));
		inboundArgumentNames.add("VALUE");
		inboundArgumentNames.add("VALUE_INDEX");
		inboundArgumentNames.add("INIT_SQL");
		inboundArgumentNames.add("SOURCE");
		inboundArgumentNames.add("KEY DELIMITER");
		inboundArgumentNames.add("GROUP DELIMITER");
		inboundArgumentNames.add(new PluginInboundArg("PREDEFINED", SessionBase.getDatabaseDataConnections("ALL")));
		inboundArgumentNames.add(new PluginInboundArg("LOGGING", new String[] { "INFO", "INIT and ERROR", "ERROR ONLY"}));
		return inboundArgumentNames;
	}

	/**
	 * Splits source into groups on groupDelimiter, then splits each group on keyDelimiter; the
	 * first piece is the key and the rest are its values. String.split treats both delimiters as
	 * regular expressions and drops trailing empty pieces. Example: "a=1=2;b=3;c" with "=" and ";"
	 * gives a -> [1, 2], b -> [3], c -> []. A repeated key keeps the later group.
	 */
	public static Map<String,ArrayList<String>> fillOption(String source, String keyDelimiter, String groupDelimiter) {
		//Create hashMap
		Map<String,ArrayList<String>> hashMap = new HashMap<String,ArrayList<String>>();

		//barrel up the source based on the delimiters
		String groups[] = null;
		groups = source.split(groupDelimiter);

		for(int groupIndex = 0;groupIndex < groups.length; groupIndex++){
			ArrayList al = new ArrayList();
			String keyvals[] = null;
			keyvals = groups[groupIndex].split(keyDelimiter);

			String key = keyvals[0];
			for(int keyIndex = 1;keyIndex < keyvals.length; keyIndex++) al.add(keyvals[keyIndex]);
			hashMap.put(key, al);
		}

		return hashMap;
	}
}
