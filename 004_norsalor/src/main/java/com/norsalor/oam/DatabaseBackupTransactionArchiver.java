/*
 * Backs up one calendar day of transactions: backUp writes that day's bg_transaction rows and the
 * workflow items joined to them into one SQL file, zips it, deletes the SQL file and records the
 * zip in the backup history. execute picks yesterday, while backUpTodaysData and
 * initiateBackupManually pick today. Each path returns a text that starts with the encoded SUCCESS
 * or ERROR key, and failures are never thrown.
 */
package com.norsalor.oam;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.compressor.ZipCompressor;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The "Database Backup Transaction Tables" system schedule: the transactions of one day and their
 * workflow items go to a SQL script, zipped with the schedule's password as
 * bg_transactions_yyMMdd.zip in the active backup location and recorded in bg_backup_history, from
 * where the server's restore (BridgegatePersister.executeBackupScript) reads them back.
 */
public class DatabaseBackupTransactionArchiver {
    static final String SCHEDULE = "Database Backup Transaction Tables";

    /** The scheduled run backs up yesterday. */
    public String execute() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        return backUp(day);
    }

    public String backUpTodaysData() {
        return backUp(Calendar.getInstance());
    }

    /**
     * A manual start covers today up to now, unlike the scheduled run.
     */
    public String initiateBackupManually() {
        return backUpTodaysData();
    }

    String backUp(Calendar day) {
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        String name = "bg_transactions_" + new SimpleDateFormat("yyMMdd").format(day.getTime());
        File dir = new File(BridgeGateController.getInstance().getDbBackUpActiveTransLoc());
        File sql = new File(dir, name + ".sql");
        File zip = new File(dir, name + ".zip");
        // Both bounds are inclusive under BETWEEN, so the whole day is covered to the second.
        String from = date + " 00:00:00", to = date + " 23:59:59";
        try (Connection conn = DBPool.getConnection()) {
            dir.mkdirs();
            int n;
            try (Writer out = Files.newBufferedWriter(sql.toPath(), StandardCharsets.UTF_8)) {
                // n keeps only the bg_transaction count; the workflow-item count is not used.
                n = BridgeGateDatabaseArchiver.dumpRows(conn, "bg_transaction",
                        "SELECT * FROM bg_transaction WHERE BG_TIMESTAMP BETWEEN ? AND ? ORDER BY TRANS_ID", out, from, to);
                BridgeGateDatabaseArchiver.dumpRows(conn, "bg_workflow_item", "SELECT i.* FROM bg_workflow_item i JOIN bg_transaction t"
                        + " ON t.TRANS_ID = i.TRANS_ID WHERE t.BG_TIMESTAMP BETWEEN ? AND ? ORDER BY i.WF_ITEM_ID", out, from, to);
            }
            // A day without transactions leaves no SQL file, no zip and no history entry.
            if (n == 0) {
                Files.deleteIfExists(sql.toPath());
                return LocalizedText.encodeKey("SUCCESS") + " no transactions on " + date;
            }
            HashMap<String, String> files = new HashMap<String, String>();
            files.put(sql.getAbsolutePath(), sql.getName());
            // Removes an archive left by an earlier run of the same day before the new one is
            // written.
            Files.deleteIfExists(zip.toPath());
            new ZipCompressor().addFiles(zip.getAbsolutePath(), files, null, null,
                    BridgegatePersister.getInstance().getZipPasswordForSchdule(SCHEDULE));
            Files.deleteIfExists(sql.toPath());
            // A history row is added only when none exists for this zip name, so re-running a day
            // does not duplicate it.
            if (BridgegatePersister.getInstance().getBackupHistoryByFileName(zip.getName()).getId() == null)
                BridgegatePersister.getInstance().addEntryinControlTable(date, zip);
            Log.info(getClass(), "Backed up " + n + " transactions of " + date + " to " + zip);
            return LocalizedText.encodeKey("SUCCESS") + " " + zip.getPath();
        } catch (Exception e) {
            Log.error(getClass(), "Transaction backup of " + date + " failed: " + e.getMessage(), e);
            return LocalizedText.encodeKey("ERROR") + " " + e.getMessage();
        }
    }
}
