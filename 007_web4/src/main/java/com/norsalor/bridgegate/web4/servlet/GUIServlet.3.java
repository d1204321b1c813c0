package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.apache.commons.lang.StringUtils;
import org.quartz.Calendar;
import org.quartz.impl.calendar.AnnualCalendar;
import org.quartz.impl.calendar.HolidayCalendar;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class GUIServlet extends MultiActionController {
	String grpDelim;
	String recDelim;
	
	
	/*
	 * This method needs to return a boolean as to whether the add/update fails.
	 */
	private boolean updateKeysAndSearcblesForTp(String accountName, String fieldKeysAndSearchbles,
			TradingPartnerPersister tpPersister, boolean success,
			int accountId, String tpName) {
	
		List<Map<String,List<String>>> keys = extractKeysAndSearchbles(fieldKeysAndSearchbles);
		List<String> allExistingKeys = tpPersister.getAllDistinctAccountKeysForAccountName(accountName,tpName);
		
		for (Map<String,List<String>> keyMap : keys) {
			// Each map in the list holds exactly one key, so the first entry is the whole record.
			Map.Entry<String, List<String>> fieldkeyMap = keyMap.entrySet().iterator().next();
			String fieldkey = fieldkeyMap.getKey();
			List<String> attributesList = fieldkeyMap.getValue();
			// The list always has three slots in the order searchable, unique, value, as built by
			// prepareKeyValueMapList. Null or blank slots become "".
			String searchable =  StringUtils.isNotBlank(attributesList.get(0)) ? attributesList.get(0) : "";
			String unique =  StringUtils.isNotBlank(attributesList.get(1)) ? attributesList.get(1) : "";			
			String fieldValue =  StringUtils.isNotBlank(attributesList.get(2)) ? attributesList.get(2) : "";
			Boolean updateStatus = false;
			logger.info("updateKeysAndSearcblesForTp(): tp: " + tpName + ", existing keys: " + allExistingKeys.toString());
			// The existing-key check trims the key, but the trimmed key is not what gets stored. A
			// key with surrounding spaces matches an existing key and is then updated under its
			// untrimmed form.
			if (allExistingKeys.contains(fieldkey.trim())) {
				logger.info("updateKeysAndSearcblesForTp(): updating key: " + fieldkey + " for tp: " + tpName);
				updateStatus = tpPersister.updateValuesForAccountAndFieldKeyAndTp(fieldkey, fieldValue, unique, searchable, accountName, tpName);
			} else {
				logger.info("updateKeysAndSearcblesForTp(): inserting key: " + fieldkey + " for tp: " + tpName);
				updateStatus = tpPersister.insertAccountKeyAndValueForTp(String.valueOf(accountId), fieldkey, fieldValue, searchable, unique, tpName);
			}
			
			// One failed key sets the result to false, but the loop still goes on with the
			// remaining keys. The result is false if the caller passed false, even when every
			// write succeeds.
			if (!updateStatus) {
				success=false;
				logger.error("_MTP(): TP Field updates failed for fieldKey : " + fieldkey +" with fieldValue: " + fieldValue + " for Account :" + accountName);
			}
			
		}		
		return success;
		
	}

	private List<Map<String,List<String>>> extractKeysAndSearchbles(String fieldKeysAndSearchbles) {
		List<Map<String,List<String>>> keys = new ArrayList<>(); 
		// Records are split on "|", and each record splits on "~" into key, searchable, unique and
		// value. StringTokenizer skips empty tokens, so "||" adds no record.
		StringTokenizer colTokenizer = new StringTokenizer(fieldKeysAndSearchbles,"|");
		while (colTokenizer.hasMoreTokens()) {
			String colData = colTokenizer.nextToken();
			prepareKeyValueMapList(colData,keys);
		}
		
		return keys;
	}
	
	
	private void prepareKeyValueMapList(String colData, List<Map<String, List<String>>> keys) {
		// Split drops trailing empty strings, so "k~~~" gives only the key. The padding below then
		// makes the other three slots null.
		String[] data = colData.split(Pattern.quote("~"));
		// Arrays.copyOf pads to four slots, so an entry with fewer than four "~" parts gives null
		// searchable, unique or value slots instead of throwing. Parts past the fourth are
		// dropped.
		String[] cols = Arrays.copyOf(data,4);
		try {
			String key = cols[0];
			String searchable = cols[1];
			Map<String, List<String>>  hm = new HashMap<>();
			List<String> attributeList = new ArrayList<>(2);
			attributeList.add(searchable);
			String unique = cols[2];
			attributeList.add(unique);
			String fieldValue = cols[3];
			attributeList.add(fieldValue);
			hm.put(key, attributeList);
			keys.add(hm);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void writeLargeText(String fileData, DataOutputStream out) throws IOException{
    	
    	// The first payload ends with DONE when it has at most 10000 characters. A longer payload
    	// is split into chunks, each followed by MORE, and the last one is followed by DONE. The
    	// receiver must read pairs until it sees DONE.
    	if(fileData.length()<=10000) {
    		out.writeUTF(fileData);
            out.writeUTF("DONE");
            Log.debug(getClass()," Sending whole");
    	} else {
    		
    		StringBuffer buffer= new StringBuffer(fileData);
            while(buffer.toString().length()>10000) {
            	// Each full chunk takes 9999 characters; the loop runs while more than 10000
            	// remain, so the final DONE piece can be up to 10000 characters. Example: 25000
            	// characters go out as 9999, 9999 and then 5002 with DONE.
            	String chunk = buffer.substring(0, 9999);
            	Log.debug(getClass()," Sending chunk");
            	buffer.delete(0, 9999);            	
            	out.writeUTF(chunk);
            	out.writeUTF("MORE"); 
            }            
            
            Log.debug(getClass()," Sending chunk");            
        	out.writeUTF(buffer.toString());
        	out.writeUTF("DONE");            
    	}
    	
    }	
    
    Stream<String> getRecursiveSHA( File root ) throws IOException {
    	return getRecursiveSHA(root, t -> true);
    }
    
    Stream<String> getRecursiveSHA( File root, Predicate<String> filter ) throws IOException {
    	
    	Path rootPath = root.toPath();
    	
    	return FileUtil.getSHAsForFileTree(rootPath)
        		.flatMap(tuple -> Stream.of( tuple.getFirst() )
        			.map( rootPath::relativize )
        			.map( Path::toString )
        			.filter( filter )
        			.map( pathStr -> pathStr.replace(File.separatorChar, '/') )
        			.map( str -> String.format("%s:%s",str,tuple.getSecond()) ));       
        
    }   
    

    private void doCheckForDupeBGSocket(DataInputStream in, DataOutputStream out, String value) {

			try {
				String bgSocketList = in.readUTF();			
				String warnings = checkForDupeBGSocket(bgSocketList);
				// _X2 is followed by the duplicate list, and _X1 means there are none. On error,
				// _X0 is followed by a message; if that write also fails, only the log records the
				// error.
				if(warnings != null && !warnings.isEmpty()) {
					out.writeUTF("_X2");
					out.writeUTF(warnings);					
				} else {
					out.writeUTF("_X1");
				}
			} catch (Exception e) {
				try {
					out.writeUTF("_X0");
					out.writeUTF(LocalizedText.getLocalizedString("ERROR_") + e);
				} catch (IOException e1) {
	
				}
	
				Log.error(getClass(), e.getMessage(), e);
			}
	
    }
    
    private void doCheckForDupeBGWeb(DataInputStream in, DataOutputStream out, String value) {

			try {
				String bgWebSvcList = in.readUTF();			
				String warnings = checkForDupeBGWeb(bgWebSvcList);
				if(warnings != null && !warnings.isEmpty()) {
					out.writeUTF("_X2");
					out.writeUTF(warnings);					
				} else {
					out.writeUTF("_X1");
				}
			} catch (Exception e) {
				try {
					out.writeUTF("_X0");
					out.writeUTF(LocalizedText.getLocalizedString("ERROR_") + e);
				} catch (IOException e1) {
	
				}
	
				Log.error(getClass(), e.getMessage(), e);
			}
	
    }


	private String checkForDupeBGSocket(String bgSocketStr) {
		
		StringBuilder retSB = new StringBuilder();
		if(bgSocketStr != null && !bgSocketStr.isEmpty()) {
			List<String> bgSocketList = new ArrayList<>();
			// Items are separated by "~~~" and empty items are dropped. Inside an item, the fields
			// are split on a single "~".
			String[] splits = bgSocketStr.split("~~~");
			for (String split : splits) {
				if(split != null && !split.isEmpty()) {
					bgSocketList.add(split);
				}
			}
			
			if(!bgSocketList.isEmpty()) {
				for (String bgSocketItem : bgSocketList) {
					if(bgSocketItem != null && !bgSocketItem.isEmpty()) { //ex: /test/DemoAccount/xml4/wf1.xml~12346~~
						String[] bgSocketItemSplits = bgSocketItem.split("~");
						String remotePath = bgSocketItemSplits.length > 0 ? bgSocketItemSplits[0] : "";
						String bgSocketItemPortStr = bgSocketItemSplits.length > 1 ? bgSocketItemSplits[1] : "";
						String bgSocketPDCAccntStr = bgSocketItemSplits.length > 2 ? bgSocketItemSplits[2] : "";
						String bgSocketPDCStr = bgSocketItemSplits.length > 3 ? bgSocketItemSplits[3] : "";
						
						List<String> dependentFilesList = getAllDupeBGSocketFiles(remotePath, bgSocketItemPortStr, bgSocketPDCAccntStr, bgSocketPDCStr);
						if(dependentFilesList != null && !dependentFilesList.isEmpty()) {
							for (String filePath : dependentFilesList) {
								filePath = FileUtil.makePathConsistant(filePath);
								if (filePath.startsWith("/")) {
									filePath = filePath.substring(1);
								}
								String[] filePathSplits = filePath.split("/");
								// Only paths with at least account, group and file segments are
								// reported. The reply format is account~group~name, with each
								// record ending in "~~~".
								if(filePathSplits.length > 2) {
									String accountName = filePathSplits.length > 2 ? filePathSplits[0] : "";
									String wfGroupName = filePathSplits.length > 2 ? filePathSplits[1] : "";
									String wfName = filePathSplits.length > 2 ? filePathSplits[2] : "";
									if(wfName != null && wfName.contains(".xml")) {
										wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));
									}
									retSB.append(accountName).append("~").append(wfGroupName);
									retSB.append("~").append(wfName).append("~~~");
								}
							
							}
						}
					
					}
				}
			}
		
		}
		
		return retSB.toString();
	
	}	
	
	
	private List<String> getAllDupeBGSocketFiles(String remotePath, String bgSocketItemPortStr, String bgSocketPDCAccntStr, String bgSocketPDCStr) {
	
		List<String> dependentFilesList = new ArrayList<>();
		try {
			if(bgSocketItemPortStr != null) {
				remotePath = FileUtil.makePathConsistant(remotePath);
				String tmpRemotepath = remotePath;
				// The account name is the path segment right after "/accounts/". If "/accounts" is
				// missing, indexOf gives -1 and the substring starts at offset 9. A missing
				// trailing "/" or ".xml" makes substring throw, and the catch below then returns
				// an empty list.
				String accountName = tmpRemotepath.substring(tmpRemotepath.indexOf("/accounts") + "/accounts".length() + 1);
				accountName = accountName.substring(0, accountName.indexOf("/"));
	
				if(accountName != null && !accountName.isEmpty()) {
					String[] remotePathSplits = remotePath.split("/");
					String wfGroupName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length-2] : "";
					String wfName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length-1] : "";
					wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));
					String remoteXmlPath = FileUtil.makePathConsistant(File.separator + accountName.toLowerCase() + File.separator + wfGroupName.toLowerCase() + File.separator + wfName.toLowerCase() + ".xml");
	
					Map<String, String> adapterParams = new HashMap<>();
					if(bgSocketItemPortStr != null && !bgSocketItemPortStr.isEmpty()) {
						adapterParams.put("PORT", bgSocketItemPortStr);
					}
					
					if(bgSocketPDCAccntStr != null && !bgSocketPDCAccntStr.isEmpty()) {
						adapterParams.put("PDC_ACCOUNT", bgSocketPDCAccntStr);
					}
					if(bgSocketPDCStr != null && !bgSocketPDCStr.isEmpty()) {
						adapterParams.put("PREDEFINED", bgSocketPDCStr);
					}
					List<Workflow> bgSocketWfs = BridgeGateController.getInstance().getWorkFlowsByAdaptrAndParams("GET_DATA", "BridgeGateSocket", adapterParams, true, remoteXmlPath);
					for (Workflow wf : bgSocketWfs) {
						String wfXmlPath = FileUtil.makePathConsistant(File.separator + wf.getWfGroup().getAccountName().toLowerCase() + File.separator + wf.getWfGroup().getName().toLowerCase() + File.separator + wf.getName().toLowerCase() + ".xml");
						// The workflow being saved is compared by its lower-cased
						// account/group/name path and left out, so it is never reported as its own
						// duplicate.
						if(remoteXmlPath == null || wfXmlPath == null || !remoteXmlPath.equalsIgnoreCase(wfXmlPath)) {
							dependentFilesList.add(wfXmlPath);
						}
					}
						
				}
				
			}	
		} catch (Exception e) {
			//Silent
		}
		
		return dependentFilesList;
	}



	private String checkForDupeBGWeb(String bgWebSvcsStr) {
		
		StringBuilder retSB = new StringBuilder();
		if(bgWebSvcsStr != null && !bgWebSvcsStr.isEmpty()) {
			List<String> bgWebSvcList = new ArrayList<>();
			String[] splits = bgWebSvcsStr.split("~~~");
			for (String split : splits) {
				if(split != null && !split.isEmpty()) {
					bgWebSvcList.add(split);
				}
			}
			
			if(!bgWebSvcList.isEmpty()) {
				for (String bgWebSvcItem : bgWebSvcList) {
					if(bgWebSvcItem != null && !bgWebSvcItem.isEmpty()) { //ex: /test/DemoAccount/xml4/wf1.xml~http://127.0.0.1:9080/BridgeGate/services/TestService/pollfortest//2modify/1^/1^/1^HttpGet^3^/test^1^1^12345^
						String[] bgWebSvcItemSplits = bgWebSvcItem.split("~");
						String remotePath = bgWebSvcItemSplits[0];
						String bgWebSvcItemConnectStr = bgWebSvcItemSplits.length > 1 ? bgWebSvcItemSplits[1] : "";
							
						List<String> dependentFilesList = getAllDupeServiceFiles(remotePath, bgWebSvcItemConnectStr );
						if(dependentFilesList != null && !dependentFilesList.isEmpty()) {
							for (String filePath : dependentFilesList) {
								String[] filePathSplits = filePath.split("/");
								String wfGroupName = (filePathSplits.length > 2) ? filePathSplits[filePathSplits.length-2] : "";
								String wfName = (filePathSplits.length > 2) ? filePathSplits[filePathSplits.length-1] : "";
								// The file name must contain ".xml", or substring throws and the
								// exception reaches doDupeBGWeb's catch. The reply lists
								// group~name, each record ending in "~~~", without the account.
								wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));
								retSB.append(wfGroupName).append("~").append(wfName).append("~~~");
							}
						}
					
					}
				}
			}
		
		}
		
		return retSB.toString();
	
	}
	
	
	private List<String> getAllDupeServiceFiles(String remotePath, String bgWebSvcItemConnectStr) {
	
		List<String> dependentFilesList = new ArrayList<>();
		try {
			if(bgWebSvcItemConnectStr != null) {
				remotePath = FileUtil.makePathConsistant(remotePath);
				String tmpRemotepath = remotePath;
				String accountName = tmpRemotepath.substring(tmpRemotepath.indexOf("/accounts") + "/accounts".length() + 1);
				accountName = accountName.substring(0, accountName.indexOf("/"));
	
				if(accountName != null && !accountName.isEmpty()) {
					String[] remotePathSplits = remotePath.split("/");
					String wfGroupName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length-2] : "";
					String wfName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length-1] : "";
					wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));
					bgWebSvcItemConnectStr = URLDecoder.decode((bgWebSvcItemConnectStr != null) ? bgWebSvcItemConnectStr : "", "UTF-8");
					// The service name is the text after the last "/" of the URL-decoded connect
					// string. Names that are empty or start with one of the % placeholders are not
					// checked, because they cannot be matched literally.
					String servicename = bgWebSvcItemConnectStr.substring(bgWebSvcItemConnectStr.lastIndexOf("/")+1);
					if(servicename == null || servicename.isEmpty() || servicename.startsWith("%ACCOUNT_DATA") || servicename.startsWith("%WF_DATA") || servicename.startsWith("%CWF_DATA") || servicename.startsWith("%TODAY")) {
						return dependentFilesList;
					}
							
					String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
					File acctRootDir = new File(accountRoot + "/" + accountName);
					// The account name comes from the client path. Canonical paths are compared,
					// so a name such as ".." that points outside the account root, or at the root
					// itself, returns no matches.
					if (!isInsideDir(new File(accountRoot), acctRootDir)) {
						return dependentFilesList;
					}
					File[] workflowGroupDirs = acctRootDir.listFiles();
					if(workflowGroupDirs != null) {
						for (int i = 0; i < workflowGroupDirs.length; i++) {
							File workflowGroupDir = workflowGroupDirs[i];
							if(workflowGroupDir.isDirectory()) {
								File[] files = workflowGroupDir.listFiles();
								if(files != null) {
									for (int j = 0; j < files.length; j++) {
										boolean hasDependency = false;
										File file = files[j];
										String filePath = FileUtil.makePathConsistant(file.getAbsolutePath());
										if (filePath.toLowerCase().endsWith(".xml")) {
											String pathXMLName = file.getName().substring(0, file.getName().lastIndexOf(".xml")).toLowerCase();
											// Only the workflow's own file is skipped. The file
											// name is lower-cased for the compare, but the group
											// directory name must match exactly.
											if(pathXMLName != null && pathXMLName.equals(wfName) && workflowGroupDir.getName().equals(wfGroupName)) {
												//Ignore the file to be saved.
											} else {
												hasDependency = doesServiceNameExistInXmlFile(filePath, servicename);
												if(hasDependency) {
													dependentFilesList.add(filePath);
												}
											}
										}
									}
								}
								
							}
							
						}
					}
										
				}
				
			}		
		} catch (Exception e) {
			//Silent
		}
		
		return dependentFilesList;
	}
	
	
	
	private static boolean isInsideDir(File baseDir, File dir) throws IOException {
		Path basePath = baseDir.getCanonicalFile().toPath();
		Path dirPath = dir.getCanonicalFile().toPath();
		// The base directory itself does not count as inside.
		return dirPath.startsWith(basePath) && !dirPath.equals(basePath);
	}
	
	private String checkForEhObt(String ehObtStr) {
		
		StringBuilder retSB = new StringBuilder();
		if(ehObtStr != null && !ehObtStr.isEmpty()) {
			List<String> ehOBTList = new ArrayList<>();
			String[] splits = ehObtStr.split("~~~");
			for (String split : splits) {
				if(split != null && !split.isEmpty()) {
					ehOBTList.add(split);
				}
			}
			
			if(!ehOBTList.isEmpty()) {
				for (String ehObt : ehOBTList) {
					if(ehObt != null && !ehObt.isEmpty()) {
						// Each "~~~"-separated path that does not exist once prefixed is returned,
						// each followed by "~~~". An empty result means every file was found.
						File ehObtFile = new File(FileUtil.prefixFile(ehObt, 1));
						if(!ehObtFile.exists()) {
							retSB.append(ehObt).append("~~~");
						}
					}
				}
			}
		
		}
		
		return retSB.toString();
	
	}


	private void writeChunked(DataOutputStream out, String dataString) throws IOException {
		int CHUNK_SIZE = 10000;
		if (dataString.length() <= CHUNK_SIZE) {
			out.writeUTF(dataString);
			out.writeUTF("DONE");
		} else {
			int nextCharPtr = 0;
			// Unlike writeLargeText, the chunks here are a full 10000 characters. Example: 25000
			// characters go out as 10000, 10000 and then 5000 with DONE. Either way,
			// DataOutputStream.writeUTF throws UTFDataFormatException if a chunk's modified-UTF-8
			// encoding is longer than 65535 bytes.
			while (dataString.length() - nextCharPtr > CHUNK_SIZE) {
				String chunk = dataString.substring(nextCharPtr, nextCharPtr + 10000);
				nextCharPtr += CHUNK_SIZE;
				out.writeUTF(chunk);
				out.writeUTF("MORE");
			}

			out.writeUTF(dataString.substring(nextCharPtr));
			out.writeUTF("DONE");
		}	
	}
	
	private String createScheduleCalendarsString(String accountName, String clientVersion) throws Exception {
		IScheduler schedBean = SystemManager.getSchedulerEJB();
		List<ScheduleCalendar> schedCals = schedBean.getCalendars(accountName);
		// A null list from the scheduler is passed on as null, not as an empty string, so callers
		// must tell the two apart.
		if (schedCals == null) {
			return null;
		}
		
		// Cal name, Description
		StringBuilder strBldr = new StringBuilder();
		// When a client version is sent, the delimiters become the ASCII record separator (0x1E)
		// between name and description and the group separator (0x1D) after each calendar. These
		// are stored on the shared servlet instance and stay set for later requests.
		if (clientVersion != null) {
			recDelim = "\u001e";
			grpDelim = "\u001d";
		}
		
		for (ScheduleCalendar schedCal : schedCals) {
			strBldr.append(schedCal.getCalendarName());
			strBldr.append(recDelim);
			strBldr.append(schedCal.getDescription());
			strBldr.append(grpDelim);
		}
		
		return strBldr.toString();
	}
	
	private String createExclusionCalendarString(String accountName, String calendarName) throws Exception {
		IScheduler schedBean = SystemManager.getSchedulerEJB();
		Calendar cal = schedBean.getCalendar(accountName, calendarName);
		if (cal instanceof HolidayCalendar) {
			return createHolidayCalString((HolidayCalendar)cal);
		}
		else if (cal instanceof AnnualCalendar) {
			return createAnnualCalString((AnnualCalendar)cal);
		}
		else {
			// Any other calendar type, or a calendar that is not found, gives an empty string.
			return "";
		}
	}

}
