/*
 * Deletes data-history files older than a retention period and returns an HTML-style status report
 * of the run. execute first calls initialize, which creates the database pool and lets the "Data
 * History Purge" system schedule override the configured period. It then turns the period in days
 * into a cutoff date, deletes every matching file directly under the history root directory, and
 * runs the cloud expired-links cleanup. Any exception is reported by email to the system
 * administrator and to support, with the pool settings minus the PASSWORD key, and is also
 * appended to the returned status.
 */
package com.norsalor.oam;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.CloudPersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.lang.time.DateUtils;

/**
 * Automatically deletes old database data files.
 * 
 */
public class DatabaseDataHistoryPurger {

	private StringBuffer status = new StringBuffer();
	/**
	 * Retention period in days, kept as text; "365" stays in force if initialize cannot read the
	 * configured value or a schedule override.
	 */
	private String dbHistoryPeriod = "365";
	
	public static void main(String[] args) throws Exception {
		// The cluster type is set to standalone before execute runs, so the purge can run as its
		// own process.
		SystemManager.clusterType = ClusterType.STANDALONE;
		new DatabaseDataHistoryPurger().execute();
		System.exit(0);
	}
	
	private void initialize() {
		// The pool must exist before the persister lists system schedules below; if creating it
		// fails, the stack trace is printed and the method carries on.
		try {
			DBPool.createInstance(BridgeGateController.getInstance().getDBPoolAttributes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			BridgeGateController bgc = BridgeGateController.getInstance();
			dbHistoryPeriod = bgc.getDBHistoryPeriod();
			List<Schedule> sysScheds = BridgegatePersister.getInstance().getSystemSchedules();
			for (Schedule sched : sysScheds) {
				// Only the first schedule with this exact name is used; the loop breaks after it
				// whether or not it overrides anything.
				if (sched != null && "Data History Purge".equals(sched.getName())) {
					// The schedule's retention days override the configured history period.
					if (sched.getRetentionDays() > -1) {
						// A retention of -1 or less keeps the configured period; for example, a
						// retention of 30 sets both the controller's period and this field to
						// "30".
						bgc.setDBHistoryPeriod("" + sched.getRetentionDays());
						dbHistoryPeriod = "" + sched.getRetentionDays();
					}
					break;
				}
			}
		} catch (Exception e) {
			Log.exception(getClass(), e);
		}
	}
	
    public String execute() {
    	BridgeGateController bc = BridgeGateController.getInstance();
        Map<String, String> poolMap = bc.getDBPoolAttributes();
        String archiverExceptionMessage = null;
        String pathRelToException = "";
        try {
			initialize();
            InetAddress inet = SystemManager.getLocalServer();
			// initialize runs before the status line, and status is rebuilt here, so each call
			// reports only its own run.
			status = new StringBuffer("Data History Purge started at" + Calendar.getInstance().getTime() + LocalizedText.encodeKey("_ON_") + inet.getHostName() + "<br>");
			String dbHistoryRootDir = bc.getDataHistoryRootDir();
			// The period is negated to step back in time, so "365" gives -365 and a cutoff one
			// year before now; text that is not a number throws and goes to the catch block.
			int days = Integer.parseInt(dbHistoryPeriod) * (-1);
			Date oldestAllowedFileDate = DateUtils.addDays(new Date(), days);
			int i = 0;
			// An empty iterator makes the delete loop run zero times when the root directory is
			// missing or is not a directory.
			Iterator<File> filesToDelete = new ArrayList<File>(1).iterator();
			File dbHistoryRootDirFile = new File(dbHistoryRootDir);
			if (dbHistoryRootDirFile.exists() && dbHistoryRootDirFile.isDirectory()) {
				// With a null directory filter, iterateFiles does not descend into subdirectories,
				// and AgeFileFilter with a date accepts files last modified at or before the
				// cutoff.
				filesToDelete = FileUtils.iterateFiles(dbHistoryRootDirFile, new AgeFileFilter(oldestAllowedFileDate), null);
			}
            while (filesToDelete.hasNext()) {
            	// The count includes every file the iterator returns, because deleteQuietly
            	// reports no failure here.
            	i++;
            	FileUtils.deleteQuietly(filesToDelete.next());
            }
            Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_WRITE_COMPLETE_HAVE_A_NICE_DAY_"));
            if(i != 0) {
            	status.append("Found" + i + "files to Purge.<br>");
            } else {
            	status.append("No files found that need to be purged.");
            }
        	// This cleanup runs only when the purge above completed without an exception.
        	CloudPersister.expiredLinksFilesCleanup();
       	} catch (Exception e) {
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            String errorMessage = TextUtil.obfuscatePassword("\n\n" + s.toString());
            Map<String, String> passwordRemovedPoolMap = new HashMap<String, String>();
            // The pool attributes are copied before the password is removed, so the controller's
            // map is not changed.
            passwordRemovedPoolMap.putAll(poolMap);
            passwordRemovedPoolMap.remove("PASSWORD");
            if(archiverExceptionMessage==null) {
            	archiverExceptionMessage = "ERR_BG_SERVER_EXCEPTION_RUNNING_A_SCHEDULED_DB_ARCHIVER_DB_POOL_MAP_";
            }
            BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("BRIDGEGATE_EXCEPTION_"), LocalizedText.getLocalizedString(archiverExceptionMessage) + pathRelToException + "\n\n" + LocalizedText.getLocalizedString("ERR_BG_SERVER_EXCEPTION_DB_POOL_MAP_")
                    + passwordRemovedPoolMap + LocalizedText.getLocalizedString("_EXCEPTION_") + errorMessage);
			// The administrator gets localized text, while support gets the English core strings
			// built from the same keys.
			BridgeGateController.notifyBridgeGateSupport(LocalizedText.getEnglishCoreString("BRIDGEGATE_EXCEPTION_"), LocalizedText.getEnglishCoreString(archiverExceptionMessage) + "\n\n" + pathRelToException + LocalizedText.getEnglishCoreString("ERR_BG_SERVER_EXCEPTION_DB_POOL_MAP_")
                    + passwordRemovedPoolMap + LocalizedText.getEnglishCoreString("_EXCEPTION_") + errorMessage);
            Log.debug(getClass(), s);
			status.append(LocalizedText.encodeKey("ERR_DATABASE_BACKUP_SCRIPT_ERROR_") + e.getMessage());
		}
    	return status.toString();
    }
}
