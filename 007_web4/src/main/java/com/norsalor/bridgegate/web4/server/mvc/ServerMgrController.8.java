package com.norsalor.bridgegate.web4.server.mvc;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.RestoreProperties;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.oam.BackUpStatus;
import com.norsalor.oam.TransBackupHistory;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

public class ServerMgrController extends ExtMultiActionController
{
    
    private SessionManager sessionMgr;
    private String restoreView;
    private String filePath = "";
    
    /*====================
    *Restore view
    ====================*/
    public ModelAndView restoreView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
    {
        
        Map model = new HashMap();
        try {
            List<RestoreProperties> restoreList = new ArrayList<>();
            List<RestoreProperties> restoreInProgresList = new ArrayList<>();
            BridgeGateController bgc = BridgeGateController.getInstance();
            String dbHistoryRootDir = bgc.getDbBackUpActiveTransLoc();
            List<File> filesList = new ArrayList<>();
            
            // Retention values are refreshed from the system schedule on every view, before they
            // are parsed further down.
            setActiveAndHistoryRententionPeriod();
            
            // A restore is started only when dontRestore is sent and is false. A missing parameter
            // only refreshes the listing.
            if (ServletRequestUtils.getBooleanParameter(request, "dontRestore") != null && !ServletRequestUtils.getBooleanParameter(request, "dontRestore")){
                String[] restoreIds = null;
                if (null != request.getParameter("selectall")){
                    String list = request.getParameter("restoreList");
                    restoreIds = Arrays.stream(list.split(","))
                            .map(String::trim)
                            .toArray(String[]::new);
                } else {
                    restoreIds = request.getParameterValues("restoreIds");
                }
                try {
                    if (null != restoreIds && restoreIds.length > 0) {
                        Log.debug(getClass(), " restoreView(): restoreIds:" + Arrays.toString(restoreIds));
                        User user = (User)sessionMgr.getUser(request);
                        Account account = new Account();
                        // The account is taken from the session only when exactly one account is
                        // referenced. Otherwise a blank Account is logged against the events.
                        ArrayList<Account> _accounts = (ArrayList)sessionMgr.getAccountRefs(request);
                        if(_accounts != null && _accounts.size() == 1)
                        {
                            account =_accounts.get(0);
                        }else{
                            account = new Account();
                        }
                        invokeRestoreAsync(restoreIds, bgc, user, account, request);
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
            
            File[] fileList1 = FileUtil.sortFileListRecursively(dbHistoryRootDir,"bg_transactions*");
            if(null != fileList1 && fileList1.length >0) {
                filesList.addAll(Arrays.asList(fileList1));
            }
            
            // The history location is scanned only when its path string does not already contain
            // the active root. This avoids listing the same files twice when history sits inside
            // the active directory.
            if (!bgc.getDbBackUpHistoryTransLoc().contains(dbHistoryRootDir)) {
                File[] fileList2 = FileUtil.sortFileListRecursively(bgc.getDbBackUpHistoryTransLoc(),"bg_transactions*");
                if(null != fileList2 && fileList2.length >0) {
                    filesList.addAll(Arrays.asList(fileList2));
                }
            }
            
            // if filter is used
            Boolean filterUsed = false;
            Boolean showPendingUi = false;
            Boolean hideLoading = true;
            String fileName = ServletRequestUtils.getStringParameter(request, "fileNameContains", null);
            if (StringUtils.isNotBlank(fileName)) {
                filterUsed = true;
            }
            
            // names of zip files without extension
            List<String> inProgressFiles = filesList.stream().map(File::getName)
                    .filter(s -> s.toLowerCase().endsWith(".zip"))
                    .map(FilenameUtils::removeExtension)
                    .collect(Collectors.toList());
            
            if(null != filesList && filesList.size() > 0) {
                
                for(File file : filesList) {
                    if (filterUsed && !file.getName().contains(fileName)){
                        continue;
                    }
                    
                    Path filePath = file.toPath();
                    BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class);
                    RestoreProperties rp = new RestoreProperties();
                    rp.setFileName(file.getName());
                    Date creationDate = new Date(attrs.creationTime().to(TimeUnit.MILLISECONDS));
                    // db dump date is the day before file creation
                    Date dayBefore = new Date(creationDate.getTime() - 24 * 60 * 60 * 1000);
                    rp.setTransactionDate(dayBefore);
                    String location = file.getParent();
                    rp.setFileLocation(location);
                    rp.setFileSize(TextUtil.formatSizeString(attrs.size(), false));
                    rp.setFileDate(creationDate);
                    
                    TransBackupHistory transBackupHistory = BridgegatePersister.getInstance().getBackupHistoryByFileName(file.getName());
                    
                    String name = FilenameUtils.removeExtension(file.getName());
                    if (null != transBackupHistory && null != transBackupHistory.getId() && transBackupHistory.getId() > 0) {
                        // Control table contains the files(For newly added files)
                        showPendingUi = addControlTblProps(restoreInProgresList, showPendingUi, rp, transBackupHistory);
                    } else {
                        String [] names= name.split("_");
                        // Files that have no history row but end in a six-digit suffix, such as
                        // "bg_transactions_240105", are registered with a date built as "20" plus
                        // yy-MM-dd, here "2024-01-05". The row is then read back so its id and
                        // status can be shown.
                        if(null != names && names.length > 0 && names[names.length-1].length() == 6){
                            // Call to add files in control table if not present
                            String lastElement = names[names.length-1];
                            String fileDateStr1 = String.format("20%s-%s-%s", lastElement.substring(0,2), lastElement.substring(2,4), lastElement.substring(4,6));
                            BridgegatePersister.getInstance().addEntryinControlTable(fileDateStr1,file);
                            transBackupHistory = BridgegatePersister.getInstance().getBackupHistoryByFileName(file.getName());
                            showPendingUi = addControlTblProps(restoreInProgresList, showPendingUi, rp, transBackupHistory);
                        }else {
                            rp.setRestore(false);
                            rp.setId(0L);
                            rp.setStatus(BackUpStatus.ACTIVE_TRANSACTION_BACKUP.getStatus());
                        }
                    }
                    
                    hideLoading = ServletRequestUtils.getBooleanParameter(request, "hideActive");
                    if (hideLoading == null){
                        hideLoading = true;
                    }
                    
                    SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy");
                    String year = yearFormatter.format(new Date());
                    
                    int activeDays = Integer.parseInt(bgc.getDbActiveRetentionPeriod());
                    // The cutoff date is today minus the active retention days. Every year from
                    // the cutoff's year through the current year counts as an active-location
                    // folder, so 30 days back from 10 Jan 2024 covers both 2023 and 2024.
                    Date dateBefore30Days = org.apache.commons.lang.time.DateUtils.addDays(new Date(), -activeDays);
                    String prevYear = yearFormatter.format(dateBefore30Days);
                    
                    
                    // create Set of all previous year paths to hide those checkboxes
                    Set<String> activeLocationPaths = getPreviousYearPaths(prevYear, year, bgc.getDbBackUpActiveTransLoc());
                    
                    // normalize separators to match the paths in the set
                    String path = location.replaceAll("\\\\", "/");
                    // Files in active year folders are hidden by default, because hideActive
                    // defaults to true when the parameter is missing.
                    if ((null != hideLoading && hideLoading) && (activeLocationPaths.contains(path))) {
                        continue;
                    }
                    
                    // skip sql files whose zip is also listed
                    if (inProgressFiles.contains(name) && file.getName().toLowerCase().endsWith(".sql")){
                        continue;
                    }
                    restoreList.add(rp);
                }
            }
            
            model.put("SHOW_PENDING_UI", showPendingUi);
            if(null != restoreInProgresList && restoreInProgresList.isEmpty()){
            }
            
            if(null != restoreList && restoreList.isEmpty()){
            }
            
            model.put("RESTORE_TRANSACTION_HISTORY", restoreList);
            model.put("RESTORE_INPROGRESS_TRANSACTIONS",restoreInProgresList);
            model.put("HIDE_ACTIVE", hideLoading);
            if (CollectionUtils.isNotEmpty(restoreList)) {
                // These ids feed the select-all flow, which splits the joined list on commas when
                // the form is posted back. Undatable files add their id of 0 here.
                List<Long> collect = restoreList.stream().map(RestoreProperties::getId).collect(Collectors.toList());
                model.put("restoreIdsList",StringUtils.join(collect, ','));
            }else {
                model.put("restoreIdsList", "");
            }
            
            if (null != ServletRequestUtils.getBooleanParameter(request, "loadSelectAll") && ServletRequestUtils.getBooleanParameter(request, "loadSelectAll")){
                model.put("SELECT_ALL", true);
            }else {
                model.put("SELECT_ALL", false);
            }
            model = getRefreshRateInfo(model, request, response, false);
        }catch(Exception ex) {
            ex.printStackTrace();
            model.put("ERROR_MSG", ex.getMessage());
        }
        
        
        return new ModelAndView(this.restoreView, model);
    }
    
    private Set<String> getPreviousYearPaths(String prevYear, String year, String path) {
        int oldestYear = Integer.parseInt(prevYear);
        int currYear = Integer.parseInt(year);
        Set<String> folderPaths = new HashSet<>();
        while (oldestYear <= currYear) {
            folderPaths.add((path + File.separator + String.valueOf(oldestYear++)).replaceAll("\\\\", "/"));
        }
        return folderPaths;
    }
    
    private void setActiveAndHistoryRententionPeriod() throws Exception {
        BridgeGateController bgc = BridgeGateController.getInstance();
        List<Schedule> sysScheds = BridgegatePersister.getInstance().getSystemSchedules();
        for (Schedule sched: sysScheds) {
            if (sched != null && "Database Backup Transaction Tables".equals(sched.getName())) {
                // A value of -1 or below leaves the controller's current retention setting
                // unchanged. Only the first schedule with this name is used.
                if (sched.getActiveTransRetentionDays() > -1) {
                    bgc.setDbActiveRetentionPeriod(sched.getActiveTransRetentionDays()+ "");
                }
                if (sched.getHistoricalTransRetentionDays() > -1) {
                    bgc.setDbHistoricallRetentionPeriod(sched.getHistoricalTransRetentionDays() + "");
                }
                break;
            }
        }
    }
    
    private Map getRefreshRateInfo(Map model, HttpServletRequest request, HttpServletResponse response, boolean doConnMon) throws CommandExecutionException {
        if (doConnMon){
            String connmon_refreshrate = request.getParameter("connmon_refreshrate");
            // The session key includes the server's local name, so each server interface keeps its
            // own refresh rate. The precedence is request parameter, then session value, then the
            // default, and the chosen value is written back to the session.
            String CONNMON_REFRESHRATE = "CONNMON_REFRESHRATE" + request.getLocalName();
            if (connmon_refreshrate == null || connmon_refreshrate.isEmpty()){
                connmon_refreshrate = (String)request.getSession().getAttribute(CONNMON_REFRESHRATE);
            }
            if (connmon_refreshrate == null || connmon_refreshrate.isEmpty()){
                connmon_refreshrate = BridgeGateController.RestoreRefreshRate;
            }
            model.put("connmon_refreshrate", connmon_refreshrate);
            request.getSession().setAttribute(CONNMON_REFRESHRATE, connmon_refreshrate);
        }
        else{
            String refreshrate = request.getParameter("refreshrate");
            String RESTOREREFRESHRATE = "RESTOREREFRESHRATE" + request.getLocalName();
            if (refreshrate == null || refreshrate.isEmpty()){
                refreshrate = (String)request.getSession().getAttribute(RESTOREREFRESHRATE);
            }
            if (refreshrate == null || refreshrate.isEmpty()){
                refreshrate = BridgeGateController.RestoreRefreshRate;
            }
            model.put("refreshrate", refreshrate);
            request.getSession().setAttribute(RESTOREREFRESHRATE, refreshrate);
        }
        
        return model;
    }
    
    /**
     * This returns the incoming showPendingUi unless this row sets it to true, so the flag only
     * ever goes from false to true across the loop in restoreView.
     */
    private Boolean addControlTblProps(List<RestoreProperties> restoreInProgresList, Boolean showPendingUi, RestoreProperties rp, TransBackupHistory transBackupHistory) {
        // The status text is split on "$" and only the last segment is kept, then split on "-".
        // With a status like "240105 10:15:00 - Restoring", index 1 holds the status word, and it
        // is trimmed before being compared.
        if (null != transBackupHistory && null != transBackupHistory.getId() && 0L != transBackupHistory.getId()) {
            rp.setRestore(transBackupHistory.isDataPurged());
            rp.setId(transBackupHistory.getId());
            String [] statuses = null;
            if (transBackupHistory.getStatus().contains("$")){
                String[] statuses1 = transBackupHistory.getStatus().split("\\$");
                statuses = statuses1[statuses1.length -1].split("-");
            }else {
                statuses = transBackupHistory.getStatus().split("-");
            }
            // A split always returns at least one element, so this branch always reads
            // statuses[1]. A status without a "-" therefore throws ArrayIndexOutOfBoundsException,
            // which the outer catch in restoreView turns into ERROR_MSG.
            if (statuses.length > 0) {
                rp.setStatus(statuses[1].trim());
            }else{
                rp.setStatus(statuses[0].trim());
            }
            // A file goes into the in-progress list, and switches on the pending UI, only when the
            // history row is flagged to show data and its status is restoring, pending,
            // successful, or starts with the error status.
            if (transBackupHistory.isShowData() && (statuses[1].trim().equalsIgnoreCase(BackUpStatus.RESTORING.getStatus()) || statuses[1].trim().equalsIgnoreCase(BackUpStatus.PENDING_RESTORE.getStatus())  || statuses[1].trim().equalsIgnoreCase(BackUpStatus.RESTORE_SUCCESSFUL.getStatus()) || statuses[1].trim().startsWith(BackUpStatus.ERROR.getStatus())) ){
                showPendingUi = true;
                restoreInProgresList.add(rp);
            }
            
            return showPendingUi;
        }
        
        return showPendingUi;
    }
    private void invokeRestoreAsync(String[] restoreIds, BridgeGateController bgc, User user, Account account, HttpServletRequest request) throws IOException {
        
        BridgegatePersister persister = BridgegatePersister.getInstance();
        List<TransBackupHistory> historyBackupList = persister.getBackupHistoryByIds(restoreIds);
        SimpleDateFormat statusFormatter = new SimpleDateFormat("yyMMdd HH:mm:ss");
        String pendingStatus = statusFormatter.format(new Date())+" - " + BackUpStatus.PENDING_RESTORE.getStatus();
        // Update files to pending restore
        persister.updateBackupHistoryByIds(restoreIds, pendingStatus, null);
        // This pool runs up to ten restores at once for non-zip files. It is shut down after
        // submission without waiting, so the request returns while restores are still running.
        ExecutorService executorService = Executors.newFixedThreadPool(10);
        Map<Long,String> highMBFiles = new HashMap<Long,String>();
        
        String ipAddress = null != request ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN";
        String filePath = "";
        BridgegatePersister bp = BridgegatePersister.getInstance();
        for(TransBackupHistory history : historyBackupList) {
            String filePath1 = null;
            String backupActivePath = bgc.getDbBackUpActiveTransLoc();
            String fileName = history.getFileName();
            filePath = getFilePath(backupActivePath, fileName);
            if(StringUtils.isBlank(filePath)){
                
                // if not found in backupActivePath path , then check in backup history path
                filePath = getFilePath(bgc.getDbBackUpHistoryTransLoc(), fileName);
            }
            
            if (StringUtils.isNotBlank(filePath)) {
                filePath1 = filePath + File.separator + fileName;
            } else {
                continue;
            }
            
            // zip files are restored later, one at a time
            if (fileName.toLowerCase().endsWith("zip")) {
                
                BasicFileAttributes attrs = Files.readAttributes(new File(filePath1).toPath(), BasicFileAttributes.class);
                long MEGABYTE = 1024L * 1024L;
                Long bytesToMegabytes = attrs.size() / MEGABYTE;
                // The map is keyed by file size, so two zip files of the same byte size overwrite
                // each other and only the last one gets restored. A HashMap also gives no size
                // order, despite the log text below.
                highMBFiles.put(attrs.size(), filePath1);
                continue;
            }
            
            runExecutor(user, account, executorService, fileName, filePath1, ipAddress, bp);
        }
        executorService.shutdown();
        
        // The single-thread executor makes the collected zip restores run one at a time, in the
        // map's iteration order. It also runs alongside the pool above, which may still be busy.
        if( highMBFiles.size() > 0 ) {
            ExecutorService singleExecutorService = Executors.newSingleThreadExecutor();
            Log.info(getClass(), "total file sizes in order : " + highMBFiles.keySet().toString());
            for (Map.Entry<Long, String> entry : highMBFiles.entrySet()) {
                String filePath1 = entry.getValue();
                Log.info(getClass(),"Processing file: " + entry.getValue() + " with size " + String.valueOf(entry.getKey()));
                runExecutor(user, account, singleExecutorService, (new File(filePath1)).getName(), filePath1, ipAddress, bp);
            }
            singleExecutorService.shutdown();
            
        }
        
    }
    
    private void runExecutor(User user, Account account, ExecutorService executorService, String fileName, String filePath1, String ipAddress, BridgegatePersister bp) {
        // Each task gets its own formatter, because SimpleDateFormat is not thread-safe and tasks
        // run concurrently.
        SimpleDateFormat statusFormatter = new SimpleDateFormat("yyMMdd HH:mm:ss");
        executorService.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String status = "";
                try {
                    status = statusFormatter.format(new Date())+" - " + BackUpStatus.RESTORING.getStatus();
                    bp.updateBackupHistoryByFileName(fileName, status, user.getId());
                    
                    // Before the script runs, the history row is set to restoring, stamped with
                    // the current time and the user id. The user must not be null here.
                    bp.executeBackupScript(filePath1);
                    status = "Status: Successfully Restored File";
                    return true;
                }catch(Exception e) {
                    status = String.format("Status: Restore Failed due to %s", e.getMessage());
                    return false;
                    
                }finally {
                    bp.unlockTables();
                    addUserEvent(user, account, fileName, ipAddress, status);
                    
                }
            }
        });
    }
    
    private void addUserEvent(User user, Account account, String fileName, String ipAddress, String status) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("RESTORE_TRANS_HISTORY");
        
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("RESTORE_LOGGED",LocaleContextHolder.getLocale()));
        // Placeholders are filled in order: user name, client address, file name, status. The
        // setUserId calls above still assume a non-null user.
        dt.setNextPlaceHolder(user!=null ? user.getUserName() : "UNKNOWN");
        
        
        dt.setNextPlaceHolder(ipAddress);
        dt.setNextPlaceHolder(fileName);
        dt.setNextPlaceHolder(status);
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }
    
    private String getFilePath(String backupActivePath, String fileName) throws IOException {
        String filePath = null;
        try {
            // This searches at most three directory levels below the root. A depth of 3 reaches
            // files under root/year/sub/, for example. The first match, ignoring case, wins, and
            // its parent directory is returned.
            try (final Stream<Path> stream = Files.find(Paths.get(backupActivePath), 3, (path, attr) -> {return path.getFileName().toString().equalsIgnoreCase(fileName);})) {
                
                    Path pathObj = stream.findFirst().get();
                    return pathObj.toFile().getParent();
                }
        }catch (Exception ex) {
            logger.debug(String.format("file %s not found in given path %s", fileName, backupActivePath));
            return filePath;
        }
        
    }
    
}
