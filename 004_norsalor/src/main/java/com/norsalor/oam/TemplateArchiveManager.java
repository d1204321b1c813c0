/*
 * Runs one background daemon thread that, on start, copies preference keys from the system root to
 * the user root, and passes template archive requests on to a shared TemplateArchiver. getInstance
 * creates and starts the thread once under a lock. The constructor builds a new static archiver
 * pointed at the controller's zip location and registers a shutdown hook that clears keepGoing.
 * The migration covers the transfer-locks node, each workflow group, each of its workflows, and
 * the group's inbound, outbound and schedule files. It then fills in a missing USERNAME from the
 * latest revision history, and a user-root marker key keeps the whole migration to a single run.
 */
package com.norsalor.oam;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.clustering.BridgeGateLoadBalancePolicy;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.Preferences;

/**
 * Manages template archiving through a TemplateArchiver and migrates
 * preference data from the system root to the user root.
 *
 */
public class TemplateArchiveManager extends Thread {
	
	private static BridgeGateController bc = BridgeGateController.getInstance();
	/**
	 * Static, so each new TemplateArchiveManager replaces the archiver used by every instance,
	 * including the helper instances made during migration.
	 */
	private static TemplateArchiver archiver;
	private static volatile TemplateArchiveManager theMgr;
	private static final Lock instanceLock = new ReentrantLock();
	private String zipPath;
	private AtomicBoolean keepGoing = new AtomicBoolean(true);

	public TemplateArchiveManager() {
		super("TemplateArchiveManager");
		this.setDaemon(true);
		
		zipPath = bc.templateArchiveZipLocation;
		archiver = new TemplateArchiver();
		archiver.setArchiveLocation(zipPath); 
		
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
            	interruptThread();            	
            }
        });
		
	}
	
	public static TemplateArchiveManager getInstance() {
		// Double-checked creation: theMgr is volatile and checked again under instanceLock, so
		// concurrent callers get one instance and start() is called once.
		if (theMgr == null) {
			try {
				instanceLock.lock();
				if (theMgr == null) {					
					theMgr = new TemplateArchiveManager();
					theMgr.start();
				}
			} finally {
				instanceLock.unlock();
			}
		}
		
		return theMgr;
	}

	/**
	 * Archive the data for the specified file.
	 * @param path
	 * @param data
	 * @param lastModifiedUser
	 * @param revisionId
	 */
	public void archiveTemplate(String path, String data, String lastModifiedUser, String revisionId) {

		Log.debug(getClass(), "Archiving " + path );
		
		archiver.archiveTemplate(path, data, lastModifiedUser, revisionId);
		
		Log.debug(getClass(), "Finished Archiving " + path );
		
	}
	
	public void interruptThread() {
		Log.info(getClass(), "interruptThread()");
		keepGoing.set(false);
	}

	public void run() {
		try { 
			runSystemToUserRootMigration();
		} catch (Exception e) {
			Log.exception(getClass(),e);
		}
		Log.info(getClass(), "TemplateArchiveManager Finished.");
	}

	public void runTemplateArchiveZipToDB() {
		archiver.runTemplateArchiveZipToDB();
	}	
	
	public String getRevisionHistoryForFile(String path) {
		return archiver.getRevisionHistoryForFile(path);
	}
	
	public String retrieveFileByRevisionId(String path, String revId) {
		return archiver.retrieveFileByRevisionId(path, revId);
	}
	
	public void getLatestRevisionHistoryForFile(String path, Preferences pref) {
		archiver.getLatestRevisionHistoryForFile(path, pref);
	}
	
	/*
	 * Migrate data stored in systemRoot to userRoot
	 * 
	 */
	private void runSystemToUserRootMigration()  {

		try {
			// only migrate if not already migrated
			Preferences migratePrep = Preferences.userRoot().node("/bridgegate/server/migration");
			// The default "X" is returned only when MIGRATED is absent, so any stored value skips
			// the whole migration.
			if ("X".equals(migratePrep.get("MIGRATED", "X"))) {
				migrateAllSystemPrefKeys("/bridgegate/client/transfer/locks");
				
				ArrayList<WorkflowGroup> wfGroups = BridgeGateController.getInstance().getWfGroups();
				if (wfGroups!=null) {
					Iterator iter = wfGroups.iterator();					
					while (iter.hasNext() ) {
						WorkflowGroup wfGroup = (WorkflowGroup)iter.next();					
	
						String wfGroupName = wfGroup.getName();

						// Preference node paths use the account and group names in lower case,
						// while wfGroupDir keeps their case for file listings.
						migrateAllSystemPrefKeys("/bridgegate/" + wfGroup.getAccountName().toLowerCase() + "/" + wfGroupName.toLowerCase() + ".xml");						
						String wfGroupDir = wfGroup.getAccountName() + "/" + wfGroupName;
		
						Map wfMap = wfGroup.getFullWorkFlowMap();
						if (wfMap != null) {
							List wfNames = new ArrayList(wfMap.keySet());
							Iterator wfNamesIter = wfNames.iterator();
							while (wfNamesIter.hasNext()) {
								String wfName = (String) wfNamesIter.next();
								String node = wfGroupDir.toLowerCase() + "/" + wfName.toLowerCase();
								
								migrateAllSystemPrefKeys("/bridgegate/" + node + ".xml");
								
								//Run USERNAME migration
								Preferences prefsUsr = Preferences.userRoot().node("/bridgegate/" + node + ".xml");
								String userIdStr = prefsUsr.get("USERNAME", "unknown");
								// When the user node still has no USERNAME after copying, it is
								// filled from the file's latest revision history.
								if ("unknown".equals(userIdStr)) {
									new TemplateArchiveManager().getLatestRevisionHistoryForFile(node + ".xml", prefsUsr);
								}							
							}
							
							// Run WFG include files migration
							migrateFileForWFG(wfGroupDir + "/" + "inbound_templates", "IBT/");
							migrateFileForWFG(wfGroupDir + "/" + "outbound_templates", "OBT/");
							migrateFileForWFG(wfGroupDir + "/" + "schedules", "SCH/");
						}
					}
				}			
			}
			// The marker is written once the loop finishes, even with no workflow groups; an
			// exception thrown in the loop skips it, so the migration runs again next time.
			migratePrep.put("MIGRATED", "9.0.10");
		} catch (Exception exp) {
			Log.exception(BridgeGateLoadBalancePolicy.class, exp);
		}
	}
	
	private void migrateAllSystemPrefKeys(String node) {
		// Run Migration...
		try {
			Preferences prefs = Preferences.systemRoot().node(node);
			Preferences prefsUser = Preferences.userRoot().node(node);
			// Empty values are skipped, non-empty ones overwrite any user-root value with the same
			// key, and any failure is silently ignored.
			String[] keys = prefs.keys();
			for (String key : keys) {
				String value = prefs.get(key, "");
				if (value.length() > 0) {
					prefsUser.put(key, value);
				}
			}
		} catch (Exception ignore) {}
	}
	
	private void migrateFileForWFG(String subDirectory, String prefix) {
		try {
		  	// Run Migration...
		  	String[] files = FileUtil.getDirectoryListing(subDirectory, 1, "ALL_FILE_TYPES");
		  	if (files != null) {
		  		for (int i = 0; i < files.length; i++) {
		  			String node;
		  			String fileName = files[i];
		  			if (fileName.toLowerCase().endsWith(".xml") || FileUtil.isHTML(fileName)) {
		  				node = subDirectory.toLowerCase() + "/" + fileName.toLowerCase();
		  				migrateAllSystemPrefKeys("/bridgegate/" + node);
		  				//Run USERNAME migration
		  				Preferences prefsUser = Preferences.userRoot().node("/bridgegate/" + node);
		  				String revId = prefsUser.get("USERNAME", "unknown");
		  				if ("unknown".equals(revId)) {
		  					new TemplateArchiveManager().getLatestRevisionHistoryForFile(node, prefsUser);
		  				}
		  			}
		  		}
		  	}
		} catch (Exception e) {
			Log.exception(BridgeGateLoadBalancePolicy.class, e);
		}
	}
}
