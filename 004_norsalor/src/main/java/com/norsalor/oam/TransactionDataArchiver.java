/*
 * Archives old files into zip files in the history directory and purges old database rows, driven
 * by system schedules. execute() is the entry point. It calls init() to load the zip password,
 * retention periods and directories from the BridgeGateController singleton. For the workflow data
 * archive schedule, or when no schedule name is given, zipIt() queues old files through
 * checkDirectory and getFilesToArchive, writes one zip per group and deletes what was zipped.
 * Unless the server is a proxy, the matching database tables are then purged, and old AS2 mdn and
 * archive files are removed. All steps share zipQueue, archiveCal, zipFile and the status buffer
 * that execute returns, so init must run before zipIt, and on a proxy setSysScheds must be called
 * first.
 */
package com.norsalor.oam;

import com.google.common.collect.Lists;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.compressor.ZipCompressor;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Data archiver is used to periodically archive log/data/archive directory
 * files that are old to zip files and delete the old data to recover hard disk
 * space.
 * 
 * <p>
 * 
 * The archiving is accomplished using Schedules. A Schedule can periodically gather all of
 * the data in the log directory and insert it into the data/archive directory in zip files.
 * The old data is then deleted. The data/archive directory can then be backed up to some
 * archive medium for system data backup and recovery.
 * 
 * <p>
 * 
 * The archiver runs when a special "archive" schedule is picked up by
 * the Scheduler engine.
 */
public class TransactionDataArchiver {
    /**
     * Files selected by checkDirectory across every archive directory in one run; zipIt later
     * groups them by a key derived from each file's parent path or modification day.
     */
    private final ArrayList<File> zipQueue = new ArrayList<>();
    /**
     * Path of the zip currently being written. zipIt sets it for each group just before doZipIt or
     * zipItPasswordProtected reads it, so after a run it holds the path of the last group written.
     */
    private String zipFile;
    /**
     * When non-null, zipIt takes the password-protected ZipCompressor path instead of the plain
     * ZipOutputStream path. An empty string is still non-null and so still selects that path.
     */
    private String dataHistoryZipPwd;
    /**
     * Absolute paths returned by archiveDirectories that existed when init ran; the data archive
     * root comes first, followed by the AS2 directories.
     */
    private Collection<String> archiveDirs;
    private String historyDir;
    /**
     * Retention periods are kept as day counts in strings and parsed only when used, so a
     * non-numeric value fails with NumberFormatException at that point rather than when it is
     * loaded.
     */
    private String dbTransactionRetentionPeriod;
    private String dbCloudRetentionPeriod;
    private String dbConnectRetentionPeriod;
    private String dbDataDepotRetentionPeriod;
    /**
     * Cutoff moment for file archiving: a file dated strictly before it is archived. init sets it
     * to now minus the data retention days, so a retention of 30 on a run at 10:00 gives 10:00
     * thirty days earlier.
     */
    private Calendar archiveCal;
    /**
     * Text returned by execute. Each step appends entries built from encoded localization keys,
     * most of them ending with "<br>".
     */
    private StringBuffer status = new StringBuffer();
    /**
     * Null means a full run: archive files and purge every table through the no-argument
     * deleteTransactionsByDateRange. A name restricts the database purge to the tables mapped to
     * that schedule.
     */
    private String systemScheduleName;
    /**
     * Read only when BridgeGateController.isBGProxy is true, in init and in cleanUpAs2Files; the
     * other branch loads schedules from BridgegatePersister instead.
     */
    private List<Schedule> sysScheds;

    /**
     * Paths relative to the AS2 root. archiveDirectories resolves them against bgc.AS2Root and
     * keeps only those that exist.
     */
    private static final List<String> AS2ArchiveDirectories = Lists.newArrayList(
        "inbox/msgheaders",
        "inbox/error",
        "outbox/error",
        "error",
        "archive",
        "mdn",
        "temp",
        "logs"
    );

    /**
     * No schedule name, so execute archives files and purges every table.
     */
    public TransactionDataArchiver() {
        systemScheduleName = null;
    }

    /**
     * The name selects the purge branch in deleteTransactionsByDateRange(String) and decides
     * whether the file archive step runs.
     */
    public TransactionDataArchiver(String _systemScheduleName) {
        systemScheduleName = _systemScheduleName;
    }

    /**
     * Used by zipIt to turn a file's last-modified time into the eight-digit day part of an AS2
     * zip key, so all AS2 files modified on the same day share one zip.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    /**
     * Standalone run that only removes old AS2 files. The cluster type is forced to standalone
     * first, and the JVM exits explicitly once cleanup finishes.
     */
    public static void main(String[] args) throws Exception {
        SystemManager.clusterType = ClusterType.STANDALONE;

        TransactionDataArchiver archiver = new TransactionDataArchiver();
        archiver.cleanUpAs2Files();
        System.exit(0);
    }

    private String dateStr(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyymmdd");
        return formatter.format(date);
    }

    /**
     * Scans the given directory (including all sub-directories) and selects
     * all of the files that are older than the configured retention period. These
     * files are put into a queue waiting to be zipped and then deleted from the file system.
     * 
     * @param dirName a String type which represents a directory name
     * @see #zipIt()
     */
    private void checkDirectory(String dirName) {
        File dirObj = new File(dirName);

        if (dirObj.exists()) {
            if (dirObj.isDirectory()) {
                // A fresh list is used for each directory. archiveCal is the cutoff set by init,
                // and every selected file is also logged one by one before it is queued.
                List<File> filesToArchive = getFilesToArchive(dirObj, new ArrayList<>(), archiveCal);
                for (File file : filesToArchive) {
                    Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_ARCHIVING_") + file.getAbsolutePath());
                }
                zipQueue.addAll(filesToArchive);
            } else {
                Log.debug(getClass(), dirName + LocalizedText.getLocalizedString("_FRG_NOT_DIR"));
                Log.println(getClass(), dirName + LocalizedText.getLocalizedString("_FRG_NOT_DIR"));
            }
        } else {
            Log.debug(getClass(), LocalizedText.getLocalizedString("DIRECTORY_") + dirName +
                LocalizedText.getLocalizedString("_FRG_DOESNT_EXIST"));
            Log.println(getClass(), LocalizedText.getLocalizedString("DIRECTORY_") + dirName +
                LocalizedText.getLocalizedString("_FRG_DOESNT_EXIST"));
        }
    }

    /**
     * Null-safe listing: a null dir, or a listFiles() call that returns null because the path is
     * not a directory or cannot be read, yields an empty stream, so the stream chains below need
     * no null checks.
     */
    private Stream<File> listFiles(File dir) {
        return Optional.ofNullable(dir)
            .flatMap(d -> Optional.ofNullable(d.listFiles()))
            .map(Arrays::stream)
            .orElse(Stream.empty());
    }

    /**
     * Looks one level below each archive directory and passes every child to
     * deleteOldEmptyTempFiles, which ignores anything that is not a BRIDGEGATE_ directory.
     */
    private void cleanupZeroLengthTempFiles() {
        archiveDirs.stream()
            .map(File::new)
            .flatMap(this::listFiles)
            .forEach(this::deleteOldEmptyTempFiles);
    }

    /**
     * Inside a directory whose name starts with BRIDGEGATE_, deletes the direct zero-byte files
     * last modified before archiveCal; subdirectories are not searched. If delete() returns false,
     * deleteOnExit queues the file for removal when the JVM exits.
     */
    private void deleteOldEmptyTempFiles(File directory) {
        Stream.of(directory)
            .filter(File::isDirectory)
            .filter(dir -> dir.getName().startsWith("BRIDGEGATE_"))
            .flatMap(this::listFiles)
            .filter(File::isFile)
            .filter(file -> file.length() == 0)
            .filter(file -> isInDateRange(file.lastModified(), archiveCal))
            .forEach(empty -> {
                try {
                    if (!empty.delete()) {
                        empty.deleteOnExit();
                    }
                } catch (SecurityException se) {
                    Log.warn(getClass(), "Exception deleting 0K temp file", se);
                }
            });
    }

    /**
     * Recursive method to add all files to be archived to a List.
     *
     * @param dirObj          the root directory to check for files
     * @param filesToArchive  a List of files to be archived
     * @param minAge          files dated before this time are archived
     * @return a list of files to be archived
     */
    public List<File> getFilesToArchive(final File dirObj, final List<File> filesToArchive, final Calendar minAge) {
        final File[] fileList = dirObj.listFiles();
        // Computed once per directory by walking up its parents, so every file listed in this call
        // is dated by the same rule; the recursive calls recompute it for their own
        // subdirectories.
        final boolean isAS2ServerSubDirectory = isAS2ServerSubDirectory(dirObj);

        if (fileList != null) {
            for (File file : fileList) {
                // BRIDGEGATE_ directories are not descended into here; their empty files are
                // handled separately by cleanupZeroLengthTempFiles.
                if (file.isDirectory() && !file.getName().startsWith("BRIDGEGATE_")) {
                    getFilesToArchive(file, filesToArchive, minAge);
                } else if (file.isFile()) {
                    try {
                        long fileTime;

                        try {
                            if (isAS2ServerSubDirectory) {
                                fileTime = file.lastModified();
                            } else {
                                // Outside an AS2Server tree the parent folder name is taken as the
                                // date, so a file in a folder named yyyyMMdd counts as midnight of
                                // that day whatever its modification time. A parent name that
                                // cannot be parsed throws ParseException, and the catch below
                                // falls back to the modification time.
                                fileTime = new SimpleDateFormat("yyyyMMdd").parse(file.getParentFile().getName()).getTime();
                            }
                        } catch (ParseException e) {
                            fileTime = file.lastModified();
                        }

                        // The comparison is strict, so a file dated exactly at the cutoff is kept.
                        if (isInDateRange(fileTime, minAge)) {
                            filesToArchive.add(file);
                        }
                    } catch (Exception e) {
                        Log.debug(getClass(), () -> " getFilesToArchive() error: " + e.getMessage(), e);
                    }
                }
            }
        }

        return filesToArchive;
    }

    /**
     * Returns true when dir or any ancestor is named AS2Server, ignoring case. The recursion ends
     * at the filesystem root, whose getParentFile() is null, or at a null dir, which gives false.
     */
    public boolean isAS2ServerSubDirectory(final File dir) {
        boolean isAS2ServerSubDirectory = false;
        try {
            if (dir != null && "AS2Server".equalsIgnoreCase(dir.getName())) {
                isAS2ServerSubDirectory = true;
            } else if (dir != null) {
                isAS2ServerSubDirectory = isAS2ServerSubDirectory(dir.getParentFile());
            }
        } catch (Exception e) {
            Log.debug(getClass(), () -> " isAS2ServerSubDirectory() error: " + e.getMessage(), e);
        }

        return isAS2ServerSubDirectory;
    }

    /**
     * Main method that performs the checking, archiving, and deleting of log files.
     *
     * @return String A string with the status of the archive operation.
     */
    public String execute() {

        try {
            // The local server's host name goes into the first status line together with the start
            // time.
            InetAddress inet = SystemManager.getLocalServer();
            status = new StringBuffer(LocalizedText.encodeKey("FRG_DATA_ARCH_START_AT") + " " +
                                      Calendar.getInstance().getTime() + " " + LocalizedText.encodeKey("_ON_") + " " +
                                      inet.getHostName() + "<br>");
            // init must come first because zipIt and the purge methods read archiveDirs,
            // archiveCal, historyDir and the retention fields that it sets.
            init();

            // File archiving runs only for a full run or the Workflow Data Archive Retention
            // schedule; any other named schedule goes straight to the database purge.
            if (systemScheduleName == null || "Workflow Data Archive Retention".equals(systemScheduleName)) {
                zipIt();
                cleanupZeroLengthTempFiles();
            }

            // The controller instance is fetched before the static isBGProxy flag is read.
            BridgeGateController.getInstance();
            // Proxies skip the database purge entirely; AS2 cleanup below still runs for them.
            if (!BridgeGateController.isBGProxy) {
                deleteTransactionsByDateRange(systemScheduleName);
            }

            // AS2 cleanup runs for every schedule name, including those that skipped file
            // archiving.
            cleanUpAs2Files();
        } catch (Throwable e) {
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("BRIDGEGATE_EXCEPTION_"),
                                                        LocalizedText.getLocalizedString("ERR_BG_SERV_EXCEPTION_WHILE_RUN_SCHED_TRANS_DATA_ARCH") +
                                                        "\n" + s);
            BridgeGateController.notifyBridgeGateSupport(LocalizedText.getEnglishCoreString("BRIDGEGATE_EXCEPTION_"),
                                                         LocalizedText.getEnglishCoreString("ERR_BG_SERV_EXCEPTION_WHILE_RUN_SCHED_TRANS_DATA_ARCH") +
                                                        "\n" + s);
            Log.debug(getClass(), s);
            status.append(LocalizedText.encodeKey("ERR_DATA_ARCH_")).append(e);
        } finally {
            // Runs in finally, so empty archive folders are removed even when an earlier step
            // failed.
            cleanupEmptyDataArchiveDailyDirs();
        }

        return status.toString();
    }

    /**
     * Removes all empty data archive parent folder which were all files removed
     */
    private void cleanupEmptyDataArchiveDailyDirs() {
        // Expects the layout root, then account folders, then workflow group folders, then daily
        // folders; files found at any of these levels are ignored.
        final String archiveRoot = BridgeGateController.getInstance().getDataArchiveRootDir();
        // A null or empty root, or a root with nothing in it, leaves the method with nothing done.
        if (archiveRoot != null && !archiveRoot.isEmpty()) {
            File rootFile = Paths.get(archiveRoot).toFile();
            File[] archiveRootFiles = rootFile.listFiles();
            if (archiveRootFiles != null && archiveRootFiles.length > 0) {
                try (Stream<File> accnts = Arrays.stream(archiveRootFiles)) {
                    accnts
                            .filter(File::isDirectory)
                            .forEach(accntDir -> {
                                try {
                                    if (accntDir != null && accntDir.exists()) {
                                        File[] wfGrpFIles = accntDir.listFiles();
                                        if (wfGrpFIles != null && wfGrpFIles.length > 0) {
                                            try (Stream<File> wfGrps = Arrays.stream(wfGrpFIles)) {
                                                wfGrps
                                                        .filter(File::isDirectory)
                                                        .forEach(wfGrpDir -> {
                                                            try {
                                                                if (wfGrpDir != null && wfGrpDir.exists()) {
                                                                    File[] dailyDirs = wfGrpDir.listFiles();
                                                                    if (dailyDirs != null && dailyDirs.length > 0) {
                                                                        try (Stream<File> dailyFldrs = Arrays.stream(dailyDirs)) {
                                                                            dailyFldrs
                                                                                    .filter(File::isDirectory)
                                                                                    .forEach(dailyFldr -> {
                                                                                        try {
                                                                                            FileUtil.cleanupEmptyDirs(wfGrpDir.toPath());
                                                                                        }catch (Exception ex3){
                                                                                            // Each nesting level has its own catch, so a failure
                                                                                            // on one directory is logged at debug level and its
                                                                                            // sibling directories are still processed.
                                                                                            Log.debug(FileUtil.class, " cleanupEmptyDataArchiveDailyDirs()1 error: "+ex3.getMessage());
                                                                                        }
                                                                                    });
                                                                        }
                                                                        catch(Exception ex2){
                                                                            Log.debug(FileUtil.class, " cleanupEmptyDataArchiveDailyDirs()2 error: "+ex2.getMessage());
                                                                        }
                                                                    }
                                                                }
                                                            }catch (Exception ex2){
                                                                Log.debug(FileUtil.class, " cleanupEmptyDataArchiveDailyDirs()3 error: "+ex2.getMessage());
                                                            }
                                                        });
                                            }catch (Exception ex1){
                                                Log.debug(FileUtil.class, " cleanupEmptyDataArchiveDailyDirs()4 error: "+ex1.getMessage());
                                            }
                                        }
                                    }
                                }catch (Exception ex1){
                                    Log.debug(FileUtil.class, " cleanupEmptyDataArchiveDailyDirs()5 error: "+ex1.getMessage());
                                }
                            });
                }catch (Exception ex){
                    Log.debug(FileUtil.class, " cleanupEmptyDataArchiveDailyDirs()6 error: "+ex.getMessage());
                }
            }
        }
    }

    /**
     * Deletes files under AS2Root/mdn and AS2Root/archive that are older than the retention days
     * of the Workflow Data Archive Retention schedule. A non-proxy reads the schedules from
     * BridgegatePersister, while a proxy reads the sysScheds field; in both cases the value found
     * is also stored in the controller.
     */
    private void cleanUpAs2Files() throws Exception {
        BridgeGateController bgc = BridgeGateController.getInstance();
        if (!BridgeGateController.isBGProxy) {
            List<Schedule> sysScheds = BridgegatePersister.getInstance().getSystemSchedules();
            for (Schedule sched : sysScheds) {
                if (sched != null && "Workflow Data Archive Retention".equals(sched.getName())) {
                    dbTransactionRetentionPeriod = String.valueOf(sched.getRetentionDays());
                    bgc.setDbTransactionRetentionPeriod(dbTransactionRetentionPeriod);

                    break;
                }
            }
        } else {
            for (Schedule sched : sysScheds) {
                if (sched != null && "Workflow Data Archive Retention".equals(sched.getName())) {
                    dbTransactionRetentionPeriod = String.valueOf(sched.getRetentionDays());
                    bgc.setDbTransactionRetentionPeriod(dbTransactionRetentionPeriod);
                    break;
                }
            }
        }

        // If no matching schedule was found, the value left by init or by an earlier call is used.
        // A null or non-numeric value throws here and propagates to execute's catch, or out of
        // main.
        int days = Integer.parseInt(dbTransactionRetentionPeriod);
        // Without an AS2 root directory there is nothing to clean, so the method returns after the
        // period has been read.
        if (!new File(BridgeGateController.getInstance().AS2Root).exists())
            return;

        String mdnPath=BridgeGateController.getInstance().AS2Root + File.separator + "mdn";
        String archivePath=BridgeGateController.getInstance().AS2Root + File.separator + "archive";
        List<String> pathsList = new ArrayList<String>();
        // A directory is included only if it exists and has at least one entry.
        if(new File(mdnPath).exists() && new File(mdnPath).listFiles().length >0){
            pathsList.add(mdnPath);
        }
        if(new File(archivePath).exists() && new File(archivePath).listFiles().length >0){
            pathsList.add(archivePath);
        }

        for (String path : pathsList) {
            // FileUtil.getFilesOlderThanRecursively selects the files by age in days. The result
            // of delete() is not checked, so a file that cannot be removed simply stays where it
            // is.
            Collection<File> filesOlderThanRecursively = FileUtil.getFilesOlderThanRecursively(path, days);
            if (null != filesOlderThanRecursively && filesOlderThanRecursively.size() > 0) {
                for (File file : filesOlderThanRecursively) {
                    file.delete();
                }
            }
        }
    }

    /**
     * The data archive root comes first, followed by the AS2 directories resolved to absolute
     * paths. The existence filter runs when the stream is consumed, which init does by collecting
     * it into archiveDirs.
     */
    private Stream<String> archiveDirectories() {
        BridgeGateController bgc = BridgeGateController.getInstance();
        Stream<String> as2Directories = AS2ArchiveDirectories.stream()
            .map(path -> new File(bgc.AS2Root, path))
            .map(File::getAbsolutePath);

        return Stream.concat(Stream.of(bgc.getDataArchiveRootDir()), as2Directories)
            .filter(dir -> new File(dir).exists());
    }

    /**
     * Do any initialization required.
     */
    private void init() {
        BridgeGateController bgc = BridgeGateController.getInstance();
        // Starts from the controller's password. A matching schedule with a non-empty zip password
        // replaces both the controller value and this field, while an empty one leaves the
        // controller value in place.
        dataHistoryZipPwd = bgc.getDataHistoryZipPwd();

        try {
            // A proxy reads its schedules from the sysScheds field, so setSysScheds must have been
            // called before execute.
            if (BridgeGateController.isBGProxy) {
                for (Schedule sched : sysScheds) {
                    if (sched != null && "Workflow Data Archive Retention".equals(sched.getName())) {
                        if (sched.getZipPassword() != null && !sched.getZipPassword().isEmpty()) {
                            bgc.setDataHistoryZipPwd(sched.getZipPassword());
                            dataHistoryZipPwd = sched.getZipPassword();
                        }
                        String retentionPeriod = String.valueOf(sched.getRetentionDays());
                        bgc.setDataRetentionPeriod(retentionPeriod);
                        break;
                    }
                }
            } else {
                // A non-proxy consults the persisted schedules only when running as Workflow Data
                // Archive Retention. A null or other name keeps whatever password and retention
                // the controller already holds.
                if ("Workflow Data Archive Retention".equals(systemScheduleName)) {

                    List<Schedule> sysScheds = BridgegatePersister.getInstance().getSystemSchedules();
                    for (Schedule sched : sysScheds) {
                        if (sched != null && "Workflow Data Archive Retention".equals(sched.getName())) {
                            if (sched.getZipPassword() != null && !sched.getZipPassword().isEmpty()) {
                                bgc.setDataHistoryZipPwd(sched.getZipPassword());
                                dataHistoryZipPwd = sched.getZipPassword();
                            }
                            // The schedule's retention is written into the controller and read
                            // back below through getDataRetentionPeriod, which is how it reaches
                            // archiveCal.
                            String retentionPeriod = String.valueOf(sched.getRetentionDays());
                            bgc.setDataRetentionPeriod(retentionPeriod);
                            break;
                        }

                    }
                }
            }
        } catch (Exception e) {
            Log.exception(getClass(), e);
        }

        archiveDirs = archiveDirectories().collect(Collectors.toList());

        historyDir = bgc.getDataHistoryRootDir();

        String dataRetentionPeriod = bgc.getDataRetentionPeriod();
        dbTransactionRetentionPeriod = bgc.getDBTransactionRetentionPeriod();
        dbCloudRetentionPeriod = bgc.getDBCloudRetentionPeriod();
        dbConnectRetentionPeriod = bgc.getDBConnectRetentionPeriod();
        dbDataDepotRetentionPeriod = bgc.getDBDataDepotRetentionPeriod();

        archiveCal = Calendar.getInstance();
        // A minus sign is prefixed to turn a period such as "30" into -30 days. A value that
        // already starts with a minus, or is not numeric, makes parseInt throw, and the exception
        // goes back to execute's catch.
        int period = Integer.parseInt("-" + dataRetentionPeriod);
        archiveCal.add(Calendar.DATE, period);

        // The history directory is created up front so that the zip files written by zipIt have a
        // parent folder to go into.
        makeDir(historyDir);
    }

    /**
     * Determines whether the date of a given file is older than the archive retention time.
     * 
     * @param date date of a file
     * @param archiveCal defines the archive retention period
     * @return true if the given date is before archiveCal
     */
    private boolean isInDateRange(long date, Calendar archiveCal) {
        Calendar fileCal = Calendar.getInstance();
        Date fileDate = new Date(date);
        fileCal.setTime(fileDate);

        // Calendar.before compares the two instants in milliseconds, so only a time strictly
        // earlier than the cutoff counts.
        return fileCal.before(archiveCal);
    }

    /**
     * Make a directory if it does not exist.
     * 
     * @param path
     */
    private void makeDir(String path) {
        File dir = new File(path);

        // The result of mkdirs is not checked; when the directory cannot be created, writing the
        // zip into it fails later.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /**
     * Zips up all the files in the zip queue into ZIP files, one per source folder,
     * in the history directory, then deletes the files.
     */
    private void zipIt() {
        Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_SEARCH_DATA_TO_ARCH"));
        // The queue is filled here, so zipIt relies on init having set archiveDirs and archiveCal
        // beforehand.
        archiveDirs.forEach(this::checkDirectory);


        if (zipQueue.size() > 0) {
            Map<String, List<File>> filesMap = new HashMap<>();

            for (final File file : zipQueue) {
                try {
                    List<File> files = null;  String key = null;

                    // The key is the part of the parent path after "data_archive" and one
                    // separator, with separators turned into underscores. For example,
                    // /srv/data_archive/acct1/grpA/day1 gives acct1_grpA_day1, and the zip is
                    // named data_archive_acct1_grpA_day1.zip.
                    if (file.getParent().indexOf("data_archive") > -1) {
                        key = file.getParent().substring(file.getParent().indexOf("data_archive") + "data_archive".length() + 1 );
                        // Both backslash and slash are replaced, so keys come out the same on
                        // Windows and Unix paths.
                        key=key.replaceAll("\\\\", "_");
                        key=key.replaceAll("/", "_");
                    } else if (file.getParent() != null) {
                        // Files from the AS2 directories are grouped by the day they were last
                        // modified, giving one zip per day.
                        key = "AS2Server_" + sdf.format(file.lastModified());
                    }

                    // A file whose key is null or empty is left out of every group.
                    if (key != null && !key.isEmpty()) {
                        if (filesMap.containsKey(key)) {
                            files = filesMap.get(key);
                            files.add(file);
                        } else{
                            files = new ArrayList<>(); files.add(file);
                        }
                        if (files != null && !files.isEmpty()) {
                            filesMap.put(key, files);
                        }

                    }
                } catch ( Exception | Error e1) {
                    Log.debug(getClass(),"get entries from zipqueue for file ["+file.getAbsolutePath() +"]   error:"+e1.getMessage(), e1);
                }
            }

            List<File> zipped = new ArrayList<>();
            for (Map.Entry<String, List<File>> entry : filesMap.entrySet()) {
                String folderName = entry.getKey();
                List<File> files = entry.getValue();
                // The zip path is set on the field before the zip call because both zip methods
                // read it from there.
                zipFile =
                    historyDir + File.separator + "data_archive_" + folderName + ".zip";
                // One status line is appended per group, naming the zip file that group is written
                // to.
                status.append(LocalizedText.encodeKey("FRG_FOUND_")).append(zipQueue.size()).append(LocalizedText.encodeKey("FRG_FILE_ARCH_LOC_")).append(zipFile).append("<br>");
                Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_ARCH_DATA_TO_") + zipFile);

                try {
                    if (dataHistoryZipPwd != null) {
                        zipItPasswordProtected(files);
                    } else {
                        doZipIt(files);
                    }
                    // Files are marked for deletion only when the zip call returns without
                    // throwing.
                    zipped.addAll(files);
                } catch (Exception e) {
                    Log.exception(getClass(), e);
                    status.append(LocalizedText.encodeKey("ERR_ARCH")).append(e.getMessage());
                }

            }
            // Only files written to a zip without error are deleted after the zip loop. Files
            // whose key left them out of every zip, or whose zip step failed, are kept.
            zipped.forEach(File::delete);
        } else {
            Log.debug(getClass(), LocalizedText.getLocalizedString("MSG_NO_DATA_TO_ARCH"));
            status.append(LocalizedText.encodeKey("MSG_NO_FILES_TO_ARCH")).append("<br>");
        }
    }

    /**
     * Writes every file of the group into the zip at zipFile in 1024-byte chunks. Entry names are
     * the full absolute paths, so extracting the zip recreates the source layout. A file that
     * cannot be read throws out of the method and leaves the whole group undeleted.
     * try-with-resources closes each input stream and finally the zip stream.
     */
    private void doZipIt(List<File> files) throws Exception {

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buf = new byte[1024];

            for (File file : files) {
                String path = file.getAbsolutePath();

                try (FileInputStream in = new FileInputStream(path)) {
                    out.putNextEntry(new ZipEntry(path));

                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                    out.closeEntry();
                }
            }
        }
    }

    /**
     * Each absolute path is mapped to itself in the map handed to ZipCompressor.addFiles, together
     * with the zip path and the password.
     */
    private void zipItPasswordProtected(List<File> files) throws Exception {
        if (zipFile == null || dataHistoryZipPwd == null) {
            return;
        }

        ZipCompressor zipCompressor = new ZipCompressor();
        HashMap<String, String> filesToZip = new HashMap<>();
        for (File file : files) {
            String path = file.getAbsolutePath();
            filesToZip.put(path, path);
        }

        zipCompressor.addFiles(zipFile, filesToZip, null, null, dataHistoryZipPwd);
    }

    /**
     * Purges the database records handled by the given system schedule, or all
     * purgeable tables when no schedule name is given.
     * 
     * @param systemScheduleName the name of the system schedule that is running this method. The intent is
     *            to have separate code run based on the schedule running.
     */
    private void deleteTransactionsByDateRange(String systemScheduleName) {
        Map<String, String> poolMap =
            BridgeGateController.getInstance().getDBPoolAttributes();
        try {

            // With no schedule name, the full purge runs using the retention strings that init
            // loaded from the controller.
            if (systemScheduleName == null) {
                deleteTransactionsByDateRange();
            } else {
                // The pool is created from the controller's attributes before the schedule lookup,
                // so the later DBPool.getConnection calls have a pool to draw from.
                DBPool.createInstance(poolMap);
                Scheduler.getInstance();
                // The schedule's retention days, run time and minimum row count drive every
                // deleteDBDataByDateRange call below.
                Schedule systemSchedule = Scheduler.getInstance().getSystemSchedule(systemScheduleName, true);
                try {
                    // Each schedule name maps to fixed tables and the date column to compare; a
                    // name that matches none of the branches purges nothing.
                    if ("BAM Adapter History Purge".equals(systemScheduleName)) {
                        deleteDBDataByDateRange(systemSchedule, "bg_udt_admin_adapter", "bg_timestamp");
                    } else if ("BAM Event History Purge".equals(systemScheduleName)) {
                        deleteDBDataByDateRange(systemSchedule, "bg_bam_event_history", "bg_timestamp");
                    } else if ("BridgeGate Connect History Purge".equals(systemScheduleName)) {
                        // The connect activity log is the only table here that uses a column named
                        // time as its date column.
                        deleteDBDataByDateRange(systemSchedule, "bg_connect_activity_log", "time");
                        deleteDBDataByDateRange(systemSchedule, "bg_connect_stats", "BG_TIMESTAMP");
                    } else if ("Cloud History Purge".equals(systemScheduleName)) {
                        deleteDBDataByDateRange(systemSchedule, "bg_cloud_history", "bg_timestamp");
                        deleteDBDataByDateRange(systemSchedule, "bg_cloud_file", "bg_timestamp");
                        deleteDBDataByDateRange(systemSchedule, "bg_cloud_share_link", "bg_timestamp");
                    } else if ("Data Depot History Purge".equals(systemScheduleName)) {
                        deleteDBDataByDateRange(systemSchedule, "bg_report_values", "BG_TIMESTAMP");

                        // Data depot tables are listed from BG_DATA_DEPOTS on a separate
                        // connection; a table that fails to purge is logged and the others are
                        // still tried.
                        try (Connection conn = DBPool.getConnection(BridgeGateController.getInstance().getDBPoolAttributes())) {
                            for (String depotTable : getDataDepots(conn)) {
                                try {
                                    deleteDBDataByDateRange(systemSchedule, depotTable, "BG_TIMESTAMP");
                                } catch (Throwable th) {
                                    Log.debug(getClass(), "Could not delete from " + depotTable, th);
                                }
                            }
                        } catch (Throwable th) {
                            Log.error(getClass(), "Error archiving data depot tables", th);
                        }
                    } else if ("Database Transaction History Purge".equals(systemScheduleName)) {
                        deleteDBDataByDateRange(systemSchedule, "bg_transaction", "BG_TIMESTAMP");
                        deleteDBDataByDateRange(systemSchedule, "bg_transaction_link", "BG_TIMESTAMP");
                        deleteDBDataByDateRange(systemSchedule, "bg_schedule_history", "BG_TIMESTAMP");
                        deleteDBDataByDateRange(systemSchedule, "bg_service_history", "BG_TIMESTAMP");
                        deleteDBDataByDateRange(systemSchedule, "bg_workflow_item", "BG_TIMESTAMP");
                        deleteDBDataByDateRange(systemSchedule, "bg_wf_file_history", "BG_TIMESTAMP");
                        deleteDBDataByDateRange(systemSchedule, "bg_report_reconciliation_error", "BG_TIMESTAMP");
                        deleteDBDataByDateRange(systemSchedule, "bg_udt_admin_system", "bg_timestamp");

                        // After the transaction tables have been purged, the matching backup
                        // history rows are flagged using the same schedule cutoff.
                        try (Connection conn = DBPool.getConnection(BridgeGateController.getInstance().getDBPoolAttributes())) {
                            updateBackUpData(systemSchedule, conn, "bg_backup_history", "TRANSACTION_DATE");
                        } catch (Throwable th) {
                            Log.error(getClass(), "Error Updating bg_backup_history table", th);
                        }

                    } else if ("User Interaction History Purge".equals(systemScheduleName)) {
                        deleteDBDataByDateRange(systemSchedule, "bg_user_interaction", "BG_TIMESTAMP");
                    } else if ("Server Stats History Purge".equals(systemScheduleName)) {
                        deleteDBDataByDateRange(systemSchedule, "bg_server_stats", "BG_TIMESTAMP");
                        deleteDBDataByDateRange(systemSchedule, "bg_as2server_stats", "BG_TIMESTAMP");
                    }
                } catch (Exception ex) {
                    Log.error(getClass(),"",ex);
                }
            }
        } catch (Throwable e) {
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            String errorMessage = s.toString();
            errorMessage = TextUtil.obfuscatePassword(errorMessage);
            // A copy of the pool attributes without its PASSWORD entry is the version that goes
            // into the reports below.
            Map<String, String> passwordRemovedPoolMap = new HashMap<String, String>();
            passwordRemovedPoolMap.putAll(BridgeGateController.getInstance().getDBPoolAttributes());
            passwordRemovedPoolMap.remove("PASSWORD");

            BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("BRIDGEGATE_EXCEPTION_"),
                                                        LocalizedText.getLocalizedString("ERR_BG_SERVER_EXCEPTION_RUNNING_A_SCHEDULED_DB_ARCHIVER_DB_POOL_MAP_")
                                                        + "\n\n"
                                                        + LocalizedText.getLocalizedString("ERR_BG_SERVER_EXCEPTION_DB_POOL_MAP_")
                                                        + passwordRemovedPoolMap
                                                        + LocalizedText.getLocalizedString("_EXCEPTION_")
                                                        + errorMessage);

            BridgeGateController.notifyBridgeGateSupport(LocalizedText.getEnglishCoreString("BRIDGEGATE_EXCEPTION_"),
                                                         LocalizedText.getEnglishCoreString("ERR_BG_SERVER_EXCEPTION_RUNNING_A_SCHEDULED_DB_ARCHIVER_DB_POOL_MAP_")
                                    + "\n\n"
                                    + LocalizedText.getEnglishCoreString("ERR_BG_SERVER_EXCEPTION_DB_POOL_MAP_")
                                    + passwordRemovedPoolMap
                                    + LocalizedText.getEnglishCoreString("_EXCEPTION_")
                                    + errorMessage);
                
            Log.debug(getClass(), s);
            status.append(LocalizedText.encodeKey("FRG_DB_PURGE_")).append(e.getMessage());
        }
    }

    /**
     * Returns true when minRows is positive and the table holds minRows rows or fewer, in which
     * case the caller skips the delete. With minRows 1000, a count of 800 gives true; a count of
     * 1500 gives false and all old rows are deleted, with no trimming down to 1000. A minRows of 0
     * or less runs no count query and gives false.
     */
    private boolean rowLimited(Connection conn, String tableName, int minRows) throws Exception {
        boolean rowLimited = false;
        Log.info(getClass(), "Minimum Row limit for table: " + tableName + "=" + minRows);
        if (minRows > 0) {
            try (Statement stmt = conn.createStatement())
            {
                String sql = "SELECT count(*) as cnt FROM " + tableName;
                Log.info(getClass(), sql);
                try (ResultSet rs = stmt.executeQuery(sql))
                {
                    if(rs.next()){
                        int count = rs.getInt("cnt");
                        Log.info(getClass(), "Row Count for table: " + tableName + "=" + count);
                        if (count <= minRows) {
                            rowLimited = true;
                        }
                    }
                }
            }
        }
        return rowLimited;
    }
    
    /**
     * Deletes the records of the given table whose date column is older than the
     * schedule's retention period. A failed attempt is retried once.
     * 
     * @param systemSchedule the system schedule that is running this method. The intent is
     *            to have separate code run based on the schedule running.
     * @param tableName the table to purge
     * @param whereColumn the date column compared against the purge date
     */
    private void deleteDBDataByDateRange(Schedule systemSchedule, String tableName, String whereColumn) throws Exception {
        try
        {
            // Holds the failure of the latest attempt; the finally block uses it to choose between
            // retrying and stopping.
            Throwable lastExceptionThrown = null;
            boolean continueDelete = true;
            int attempt = 1;

            while( continueDelete )
            {
                try( Connection conn = DBPool.getConnection( BridgeGateController.getInstance().getDBPoolAttributes() ) )
                {
                    lastExceptionThrown = null;
                    Calendar cal_DeleteDate = Calendar.getInstance();
                    // The cutoff is recomputed on each attempt, so a retry one second later uses
                    // the current clock.
                    int days = Integer.parseInt( systemSchedule.getRetentionDays() + "" );
    
                    Log.debug( getClass(), "Date before: " + cal_DeleteDate.getTime() );
                    cal_DeleteDate.add( Calendar.DATE, -days );
                    Log.debug( getClass(), "Date after: " + cal_DeleteDate.getTime() );
    
                    SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
                    // A null run time falls back to "23:59". With 7 retention days and a run time
                    // of "02:00", rows before 02:00:59 on the day seven days back are deleted.
                    String runTime = Option.of(systemSchedule.getRunTimeString()).getOrElse("23:59");
                    String eDtStr = formatter.format( cal_DeleteDate.getTime() ) + " " + runTime + ":59";
    
                    try( Statement stmt = conn.createStatement() )
                    {
                        status.append( LocalizedText.encodeKey( "FRG_START_DB_PURGE_REC_DT_TM_" ) ).append( "< " ).append( eDtStr ).append( " " )
                                .append( tableName )
                                .append( "<br>" );
                        // The row-count check uses the same connection and is repeated on every
                        // attempt, before each delete.
                        boolean rowLimited = rowLimited(conn, tableName, systemSchedule.getMinRows());
                        if (!rowLimited) {
                            // Only the cutoff value goes through quoteStr; the table and column
                            // names are joined into the SQL as passed in by the caller.
                            String sql = "DELETE FROM " + tableName + " WHERE " + whereColumn + " < " + new DBUtils().quoteStr(eDtStr);
                            Log.info( getClass(), "attempt=" + attempt + " sql=" + sql );
                            stmt.executeUpdate( sql );
                        }
                    }
                }
                catch(Throwable t)
                {
                    lastExceptionThrown = t;
                }
                finally
                {
                    // attempt starts at 1. A first failure passes 1 < 2, sets attempt to 2, sleeps
                    // one second and loops; a second failure fails 2 < 2 and stops with a warning.
                    // Success clears lastExceptionThrown and stops, so there are at most two
                    // attempts.
                    if(lastExceptionThrown != null && attempt++ < 2 ){
                        Thread.sleep(1000);
                    } else {
                        continueDelete = false;
                        if(lastExceptionThrown != null){
                            Log.warn( getClass(),
                                      " System Schedule " + (systemSchedule!=null&& systemSchedule.getKey()!=null&& systemSchedule.getKey().getScheduleName()!=null?systemSchedule.getKey().getScheduleName():"") +
                                      " failed to executeUpdate() properly.  error:"+lastExceptionThrown);
                        }
                    }
                }
            }
    
        }
        catch( Exception ex )
        {
            // Reached by exceptions that escape the retry loop, such as an interruption during the
            // one-second sleep; they are logged and not rethrown.
            Log.error( getClass(), " deleteDBDataByDateRange() schedule: " + systemSchedule.getName() +" Error: ", ex );
        }
    }
    
    /**
     * Update BG_BACKUP_HISTORY PURGE_DATA=1 and PURGE_DATE=today whenever bg_transaction records are purged
     * 
     * @param systemSchedule the system schedule that is running this method. The intent is
     *            to have separate code run based on the schedule running.
     * @param conn the database connection
     * @param tableName the table name, must be bg_backup_history
     * @param whereColumn the where column in where clause
     */
    private void updateBackUpData(Schedule systemSchedule, Connection conn, String tableName, String whereColumn) throws Exception {
        Calendar cal_DeleteDate = Calendar.getInstance();
        // The retention days and run time are turned into the cutoff string exactly as in
        // deleteDBDataByDateRange.
        int days = Integer.parseInt(systemSchedule.getRetentionDays() + "");

        Log.debug(getClass(), "Date before: " + cal_DeleteDate.getTime());
        cal_DeleteDate.add(Calendar.DATE, -days);
        Log.debug(getClass(), "Date after: " + cal_DeleteDate.getTime());

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String runTime = Option.of(systemSchedule.getRunTimeString()).getOrElse("23:59");
        String eDtStr = formatter.format(cal_DeleteDate.getTime()) + " " + runTime + ":59";
        // PURGE_DATE receives only today's date in yyyy-MM-dd form, with no time part.
        Date today = Calendar.getInstance().getTime();
        String todayStr = formatter.format(today);
        try (Statement stmt = conn.createStatement()) {
            // Only backup rows whose date column is before the cutoff are flagged. The
            // cutoff is built in the same way as the delete cutoff in deleteDBDataByDateRange, so
            // both use the same day and run time.
            String sql = "UPDATE " + tableName + " SET PURGE_DATA =1, PURGE_DATE = " + new DBUtils().quoteStr(todayStr) + "  WHERE " + whereColumn + " < " + new DBUtils().quoteStr(eDtStr);
            Log.info(getClass(), sql);
            stmt.executeUpdate(sql);
        }
    }
    

    /**
     * Deletes all transaction records, workflow item records and other history
     * records that are older than the configured retention periods.
     */
    private void deleteTransactionsByDateRange() {
        Calendar cal_DeleteDate;
        BridgeGateController bc = BridgeGateController.getInstance();
        Map<String, String> poolMap = bc.getDBPoolAttributes();
        try {

            DBPool.createInstance(poolMap);
            cal_DeleteDate = Calendar.getInstance();
            // The base cutoff comes from the transaction retention. A non-numeric value throws
            // into the outer catch and aborts the whole purge before any delete runs.
            int days = Integer.parseInt(this.dbTransactionRetentionPeriod);
            Log.debug(getClass(), "Date before: " + cal_DeleteDate.getTime());
            cal_DeleteDate.add(Calendar.DATE, -days);
            Log.debug(getClass(), "Date after: " + cal_DeleteDate.getTime());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat formatterDay = new SimpleDateFormat("dd");
            // The cutoff always ends at 23:59:59, unlike the per-schedule variant, which uses the
            // schedule's run time. With 30 days, rows before the last second of the day 30 days
            // back are removed.
            String eDtStr = formatter.format(cal_DeleteDate.getTime()) + " 23:59:59";

            // When a period fails to parse, days is reset to the transaction period, so the
            // system database retention period is used for that cutoff.
            try {
                days = Integer.parseInt(BridgeGateController.BAMAdapterRetentionDays);
            } catch (Exception ie) {
                Log.warn(getClass(),
                         "BAMAdapterRetentionDays is not valid, using system database retention period");
            }

            cal_DeleteDate = Calendar.getInstance();
            cal_DeleteDate.add(Calendar.DATE, -days);
            String eDtBAMStr = formatter.format(cal_DeleteDate.getTime()) + " 23:59:59";

            // Each later period is parsed on its own; when parsing fails, it falls back to the
            // transaction retention days for its cutoff.
            try {
                days = Integer.parseInt(BridgeGateController.BAMEventHistoryRetentionDays);
            } catch (Exception ie) {
                Log.warn(getClass(),
                         "BAMEventHistoryRetentionDays is not valid, using system database retention period");
                days = Integer.parseInt(this.dbTransactionRetentionPeriod);
            }

            cal_DeleteDate = Calendar.getInstance();
            cal_DeleteDate.add(Calendar.DATE, -days);
            String eDtBAMEventStr = formatter.format(cal_DeleteDate.getTime()) + " 23:59:59";

            try {
                days = Integer.parseInt(this.dbCloudRetentionPeriod);
            } catch (Exception ie) {
                Log.warn(getClass(),
                         "dbCloudRetentionPeriod is not valid, using system database retention period");
                days = Integer.parseInt(this.dbTransactionRetentionPeriod);
            }
            cal_DeleteDate = Calendar.getInstance();
            cal_DeleteDate.add(Calendar.DATE, -days);
            String CloudDate = formatter.format(cal_DeleteDate.getTime()) + " 23:59:59";

            try {
                days = Integer.parseInt(this.dbConnectRetentionPeriod);
            } catch (Exception ie) {
                Log.warn(getClass(),
                         "dbConnectRetentionPeriod is not valid, using system database retention period");
                days = Integer.parseInt(this.dbTransactionRetentionPeriod);
            }
            cal_DeleteDate = Calendar.getInstance();
            cal_DeleteDate.add(Calendar.DATE, -days);
            String ConnectDate = formatter.format(cal_DeleteDate.getTime()) + " 23:59:59";

            try {
                days = Integer.parseInt(this.dbDataDepotRetentionPeriod);
            } catch (Exception ie) {
                Log.warn(getClass(),
                         "dbDataDepotRetentionPeriod is not valid, using system database retention period");
                days = Integer.parseInt(this.dbTransactionRetentionPeriod);
            }
            cal_DeleteDate = Calendar.getInstance();
            cal_DeleteDate.add(Calendar.DATE, -days);
            String dataDepotDate = formatter.format(cal_DeleteDate.getTime()) + " 23:59:59";

            // One statement runs every delete in turn. A delete that throws jumps to the outer
            // catch and skips every delete after it; only the data depot loop has its own catch.
            try (Connection conn = DBPool.getConnection(poolMap);
                    Statement stmt = conn.createStatement()) {
                status.append(LocalizedText.encodeKey("FRG_START_DB_PURGE_REC_DT_TM_")).append("< ").append(eDtStr).append("<br>");

                // The day-of-month filter comes from the last cutoff computed above, which is the
                // data depot cutoff.
                Calendar cal_yesterday = cal_DeleteDate;
                String yesterday = formatterDay.format(cal_yesterday.getTime());

                // The first delete is limited to rows whose DAY_OF_MONTH matches that day; the
                // unrestricted delete that follows removes every remaining row before the same
                // cutoff.
                String sql = "DELETE FROM bg_transaction WHERE BG_TIMESTAMP < '" + eDtStr + "' AND DAY_OF_MONTH = " + yesterday;
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_transaction WHERE BG_TIMESTAMP < '" + eDtStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_report_values WHERE BG_TIMESTAMP < '" + dataDepotDate + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                
                try {
                    for (String depotTable : getDataDepots(conn)) {
                        try {
                            sql = "DELETE FROM " + depotTable + " WHERE BG_TIMESTAMP < '" + dataDepotDate + "'";
                            stmt.executeUpdate(sql);
                            Log.info(getClass(), sql);
                        } catch (Throwable th) {
                            Log.debug(getClass(), "Could not delete from " + depotTable, th);
                        }
                    }
                } catch (Throwable th) {
                    Log.error(getClass(), "Error archiving data depot tables", th);
                }
                
                sql = "DELETE FROM bg_transaction_link WHERE BG_TIMESTAMP < '" + eDtStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_schedule_history WHERE BG_TIMESTAMP < '" + eDtStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_service_history WHERE BG_TIMESTAMP < '" + eDtStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_workflow_item WHERE BG_TIMESTAMP < '" + eDtStr + "' AND DAY_OF_MONTH = " + yesterday;
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_workflow_item WHERE BG_TIMESTAMP < '" + eDtStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_server_stats WHERE BG_TIMESTAMP < '" + eDtStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_as2server_stats WHERE BG_TIMESTAMP < '" + eDtStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_user_interaction WHERE BG_TIMESTAMP < '" + eDtStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_wf_file_history WHERE BG_TIMESTAMP < '" + eDtStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_report_reconciliation WHERE BG_TIMESTAMP < '" + eDtStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_report_reconciliation_error WHERE BG_TIMESTAMP < '" + eDtStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_bam_event_history WHERE bg_timestamp < '" + eDtBAMEventStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_udt_admin_adapter WHERE bg_timestamp < '" + eDtBAMStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_udt_admin_system WHERE bg_timestamp < '" + eDtStr + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_cloud_history WHERE bg_timestamp < '" + CloudDate + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_cloud_file WHERE bg_timestamp < '" + CloudDate + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_cloud_share_link WHERE bg_timestamp < '" + CloudDate + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_connect_activity_log WHERE time < '" + ConnectDate + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);
                sql = "DELETE FROM bg_connect_stats WHERE BG_TIMESTAMP < '" + ConnectDate + "'";
                stmt.executeUpdate(sql);
                Log.info(getClass(), sql);

                // SHOW TABLES and OPTIMIZE TABLE are MySQL statements. A second Statement runs
                // OPTIMIZE because executing another query on stmt would close the tables
                // ResultSet while it is still being read.
                if (bc.getDBOptimize()) {
                    Log.info(getClass(), "Starting optimization of database tables after purge of old records.");
                    try (ResultSet tables = stmt.executeQuery("SHOW TABLES");
                            Statement opt = conn.createStatement()) {
                        while (tables.next()) {
                            String tableName = tables.getString(1);
                            Log.info(getClass(), "Optimizing table " + tableName);
                            opt.execute("OPTIMIZE TABLE " + tableName);
                        }
                    }
                } else {
                    Log.info(getClass(), "Skipping optimization of database tables after purge of old records.");
                }
            }
        } catch (Throwable e) {
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            String errorMessage = s.toString();
            errorMessage = TextUtil.obfuscatePassword(errorMessage);
            Map<String, String> passwordRemovedPoolMap = new HashMap<String, String>();
            passwordRemovedPoolMap.putAll(poolMap);
            passwordRemovedPoolMap.remove("PASSWORD");

            BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("BRIDGEGATE_EXCEPTION_"),
                                                        LocalizedText.getLocalizedString("ERR_BG_SERVER_EXCEPTION_RUNNING_A_SCHEDULED_DB_ARCHIVER_DB_POOL_MAP_")
                                                        + "\n\n"
                                                        + LocalizedText.getLocalizedString("ERR_BG_SERVER_EXCEPTION_DB_POOL_MAP_")
                                                        + passwordRemovedPoolMap
                                                        + LocalizedText.getLocalizedString("_EXCEPTION_")
                                                        + errorMessage);

            BridgeGateController.notifyBridgeGateSupport(LocalizedText.getEnglishCoreString("BRIDGEGATE_EXCEPTION_"),
                                                         LocalizedText.getEnglishCoreString("ERR_BG_SERVER_EXCEPTION_RUNNING_A_SCHEDULED_DB_ARCHIVER_DB_POOL_MAP_")
                                                         + "\n\n"
                                                         + LocalizedText.getEnglishCoreString("ERR_BG_SERVER_EXCEPTION_DB_POOL_MAP_")
                                                         + passwordRemovedPoolMap
                                                         + LocalizedText.getEnglishCoreString("_EXCEPTION_")
                                                         + errorMessage);
            

            Log.debug(getClass(), s);
            status.append(LocalizedText.encodeKey("FRG_DB_PURGE_")).append(e.getMessage());
        }
    }

    /**
     * Returns the table names listed in BG_DATA_DEPOTS, skipping null names. On failure it returns
     * the names read so far, or an empty list.
     */
    private List<String> getDataDepots(Connection conn) {
        List<String> depots = new ArrayList<String>();
        String queryCheck = "SELECT TABLE_NAME FROM BG_DATA_DEPOTS WHERE TABLE_NAME IS NOT NULL";
        try {
            Statement stmt = conn.createStatement();
            ResultSet result = null;
            try {
                Log.debug(getClass(), queryCheck);
                result = stmt.executeQuery(queryCheck);
                while (result != null && result.next()) {
                    depots.add(result.getString("TABLE_NAME"));
                }
            } finally {
                // The result set and statement are closed whether or not the query succeeded; the
                // connection stays open because the caller owns it.
                DBUtils.closeDBObjects(result, stmt, null);
            }
        } catch (Throwable th) {
            // Failures are ignored; the tables read so far are returned
        }
        return depots;
    }

    /**
     * Get the name of the ZIP file created during the last archive operation.
     * 
     * @return the zipFile
     */
    public String getZipFile() {
        // Null until the first group has been zipped; after a run it holds the path of the last
        // zip written.
        return zipFile;
    }

    /**
     * Set the archive calendar for the archiver. The archiver will not archive
     * any files newer than this time.
     * 
     * @param _archiveCal the archiveCal to set
     */
    public void setArchiveCal(Calendar _archiveCal) {
        // execute calls init, which replaces this value with a cutoff based on the controller's
        // data retention period.
        this.archiveCal = _archiveCal;
    }

    /**
     * Set the password used to encrypt zip files.
     * 
     * @param dataHistoryZipPwd the dataHistoryZipPwd to set
     */
    public void setDataHistoryZipPwd(String dataHistoryZipPwd) {
        // init replaces this value with the controller's password, or the schedule's when one is
        // found.
        this.dataHistoryZipPwd = dataHistoryZipPwd;
    }

    /**
     * init replaces this value with the controller's history root directory.
     */
    public void setHistoryDir(String _historyDir) {
        historyDir = _historyDir;
    }

    /**
     * @return the dbTransactionRetentionPeriod
     */
    public String getDbTransactionRetentionPeriod() {
        return dbTransactionRetentionPeriod;
    }
    
    /**
     * @param _dbTransactionRetentionPeriod the dbTransactionRetentionPeriod to set
     */
    public void setDbTransactionRetentionPeriod(String _dbTransactionRetentionPeriod) {
    	// init reloads this value from the controller, and cleanUpAs2Files overwrites it when a
    	// matching schedule is found.
    	dbTransactionRetentionPeriod = _dbTransactionRetentionPeriod;
    }

    public List<Schedule> getSysScheds() {
        return sysScheds;
    }
    /**
     * Required on a proxy, where init and cleanUpAs2Files read schedules from this list instead of
     * the persister.
     */
    public void setSysScheds(List<Schedule> sysScheds) {
        this.sysScheds = sysScheds;
    }
}
