/*
 * Carries out cloud-portal operations for the web layer. Branding, share links, file listings and
 * history are handed to CloudPersister and CloudFilePersister, while uploads and folder deletion
 * work on the local file system here. An upload goes from getUploadPath, which builds a relative
 * destination, to saveFile. saveFile keeps the target under the FTP root, writes the file, records
 * replace and upload history, and notifies workflow proxies when real-time monitoring is on.
 * Failures come back as a Response built by errorCondition. The recursive folder delete logs a
 * FILE_DELETE history entry for each file it removes.
 */
package com.norsalor.bridgegate.web4.cloud.svc;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.Branding;
import com.norsalor.bridgegate.cloud.CloudFile;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cloud.CloudFileLink;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.CloudFilePersister;
import com.norsalor.bridgegate.db.CloudPersister;
import com.norsalor.bridgegate.ejb.workflow.IBridgeGateWorkFlow;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.web4.cloud.CloudFolder;
import com.norsalor.bridgegate.web4.cloud.SendLink;
import com.norsalor.bridgegate.web4.cloud.mvc.DeleteInfo;
import com.norsalor.bridgegate.web4.cloud.mvc.DeleteRequest;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CloudServiceImpl implements ICloudService {

    /**
     * Passes the arguments straight to CloudFilePersister, which builds the listing for the
     * starting directory, the accounts and the search text.
     */
    @Override
    public List<CloudFileHistory> getFileList(String defaultAccount,String startingDirectory, String directory,
                                              ArrayList accounts, String searchParam) {
        return CloudFilePersister.getFileListing(defaultAccount, startingDirectory, directory, accounts, searchParam);
    }


    @Override
    public Branding getBrandingInfo() throws BridgeGateException {
        return CloudPersister.getInstance().getBrandingInfo();
    }

    @Override
    public Branding getDefaultBrandingInfo() throws BridgeGateException {
        return CloudPersister.getInstance().getDefaultBrandingInfo();
    }

    @Override
    public void saveBrandingInfo(String brandHeaderLeftBGColor, String brandHeaderLeftFontColor, String brandTopBGColor,
                                 String brandTopFontColor, String brandLogo, String brandMessage, String brandEmail, String brandURL, int usePortalEmail) {
        CloudPersister.getInstance().updateBranding(brandHeaderLeftBGColor,brandHeaderLeftFontColor,brandTopBGColor,
                brandTopFontColor,brandLogo,brandMessage,brandEmail,brandURL, usePortalEmail);
    }

        /**
         * Copies the stored branding into the view model under brand* keys, then adds the default
         * branding as defaultBrand. Any exception is printed and swallowed, so the model comes
         * back filled only as far as the failure point and the page still renders.
         */
        @Override
    public Map<String, Object> setBranding(HttpServletRequest request, Map<String, Object> model) {
        try {
            Branding brand = getBrandingInfo();
            if (brand != null) {
                model.put("brandHeaderLeftBGColor", brand.getHeaderLeftBGColor());
                model.put("brandHeaderLeftFontColor", brand.getHeaderLeftFontColor());
                model.put("brandTopBGColor", brand.getHeaderTopBGColor());
                model.put("brandTopFontColor", brand.getHeaderTopFontColor());
                model.put("brandLogo", brand.getImageURL());

                //map old branding images under the CCX folder to the cloud images folder
                if(brand.getImageURL() != null && brand.getImageURL().contains("/images/ccx/")) {
                    // Replaces the brandLogo value put just above, e.g. "/images/ccx/logo.png"
                    // becomes "/images/cloud/logo.png".
                    model.put("brandLogo", brand.getImageURL().replace("/images/ccx/", "/images/cloud/"));
                }

                model.put("brandMessage", brand.getDefaultMessage());
                model.put("brandEmail", brand.getShareFromEmail());
                model.put("brandURL", brand.getURL());
                model.put("usePortalEmail", brand.isUsePortalUserEmail());

            }

            // Runs even when no stored branding exists, so the view always has the defaults unless
            // a lookup threw.
            Branding defaultBrand = getDefaultBrandingInfo();
            model.put("defaultBrand", defaultBrand);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return model;
    }


    @Override
    public void updateCloudLinkDownloadedOn(String fileID, String link) { CloudPersister.getInstance().updateShareLinkDownloadedOn(fileID, link); }


    @Override
    public void cleanupTask() {
        CloudPersister.expiredLinksFilesCleanup();
    }

    /**
     * Reports used FTP space in gigabytes rounded to two decimals, plus a whole-number percentage
     * of the user's quota (0 when the quota is unlimited).
     */
    @Override
    public Map<String, Double> getFTPQuotaUsed(User user) {
        AdminPersister.getInstance().getFTPUser(user.getUserName());
        final double _GB = 1024 * 1024 * 1024;
        Map<String, Double> map = new HashMap<>();
        long used = CloudPersister.getFTPQuotaUsed(user);

        double usedDbl = (used / _GB);
        // Rounds to two decimals, e.g. 1610612736 bytes is 1.5 GB, then round(150.0) / 100 gives
        // 1.5.
        double usedDblRnd = Math.round(usedDbl * 100.0) * 1.0 / 100.0;
        map.put("used", new Double(usedDblRnd));
        if (user.isFtpQuotaUnlimited()) {
            map.put("percentUsed", new Double(0));
        } else {
            // Divides the rounded gigabyte figure by the quota, e.g. 1.5 with a quota of 10 gives
            // round(15.0) = 15.
            map.put("percentUsed", new Double(Math.round(usedDblRnd / user.getFtpQuota() * 100)));
        }
        return map;
    }

    /**
     * Returns the given key when it is non-empty and not yet used as a link. Otherwise it keeps
     * drawing 32-character hex keys from random UUIDs with the dashes stripped.
     */
    @Override
    public String getRandomKey(String key) {
        String ret_key = key;

        int count = 0;

        // && binds tighter than ||, so an empty key always loops, while a used key loops only
        // until 25 keys have been drawn; after that the last key is returned as is.
        while (Strings.isNullOrEmpty(ret_key) || CloudPersister.getInstance().isLinkUsed(ret_key) && count < 25) {
            ret_key = UUID.randomUUID().toString().replaceAll("-", "");
            count++;
        }

        return ret_key;
    }

    /**
     * Delegates to CloudFilePersister, which derives the user's local root folder.
     */
    @Override
    public Path getUserRootDir(User user) {
        return CloudFilePersister.getLocalUserRoot(user);

    }

    @Override
    public Path getDefaultUploadPath(User user) {
        // Relative path of the user's default account followed by the FTP start directory that the
        // group setting resolves to.
        return Paths.get(user.getDefaultAccount(), user.getFtpStartDirectoryWithGroupSetting());
    }

    /**
     * Turns a folder chosen in the portal into a destination relative to the FTP root, adding the
     * account and start directory unless the user starts at "/".
     */
    @Override
    public Path getUploadPath(User user, Path directory) {
        // Guava throws IllegalArgumentException for absolute paths and for paths that climb out,
        // e.g. "a/../../x" normalizes to "../x" and is rejected.
        Preconditions.checkArgument(!directory.isAbsolute());
        Preconditions.checkArgument(!directory.normalize().startsWith(".."));

        // A user rooted at "/" already gives the account in the path, so a non-empty directory is
        // used unchanged and an empty one falls back to the default.
        if ("/".equals(user.getFtpStartDirectoryWithGroupSetting())) {
            if (directory.toString().isEmpty()) {
                return getDefaultUploadPath(user);
            } else {
                return directory;
            }
        } else {
            // e.g. account "acme", start directory "in" and directory "sub" give "acme/in/sub".
            return Paths.get(user.getDefaultAccount(), user.getFtpStartDirectoryWithGroupSetting()).resolve(directory);
        }
    }

    /**
     * Configured FTP user root; saveFile resolves each destination against it.
     */
    private Path getFTPRoot() {
        return Paths.get(BridgeGateController.getInstance().ftpUserRoot);
    }

    /**
     * Records a share link: it makes sure a cloud-file record exists, writes a SEND_LINK history
     * entry and then stores the link row.
     */
    @Override
    public void saveSharedLinkInfo(SendLink sendLink, User user, String ipAddress) {
        // Both the history entry and the link row need this file ID, so the record has to exist
        // before either insert.
        String fileID = addCloudFileIfNonExistent(sendLink.getFilePath(), sendLink.getFileName(), user.getUserName());

        // The description lists the link and adds one line for each delete-after-download flag
        // that is set, e.g. "Delete File 24 hours after download = True".
        CloudPersister.getInstance().insertHistory(CloudFilePersister.getAccountNameFromPath(sendLink.getFilePath()),
                user.getUserName(), fileID, sendLink.getEmail(), "SEND_LINK", ipAddress, "EMAIL", "File Shared via Link -> " + sendLink.getLink()
                        + (sendLink.isDeleteFileOnDownload() ? "\nDelete File 24 hours after download = True" : "")
                        + (sendLink.isDeleteLinkOnDownload() ? "\nDelete Link 24 hours after download = True" : ""), "");

        // insert link record
        CloudPersister.getInstance().insertShareLink(fileID, sendLink.getLink(), sendLink.getPassword(), sendLink.getEmail(), sendLink.isDeleteFileOnDownload(), sendLink.isDeleteLinkOnDownload());
    }

    /**
     * Finds the existing record for the same folder and name, logs FILE_REPLACE against it and
     * retires it. Nothing happens if no record exists.
     */
    protected void logFileReplace(UploadRequest request, File target) {
        CloudPersister persister = CloudPersister.getInstance();
        CloudFile cf =
                persister.getCloudFileByFilename(FileUtil.makePathConsistant(request.destination.getParent().toString()),
                        target.getName(), true);
        if (cf != null) {
            persister.insertHistory(request.account,
                    request.user.getUserName(),
                    cf.getFileID(), null, "FILE_REPLACE", request.clientAddress, "HTTP",
                    "File Replaced",
                    null);
            // Marks the old record deleted, so only the record written for the new upload stays
            // active.
            persister.updateFileStatus(cf.getFileID(),"FILE_DELETE");
        }
    }

    /**
     * Runs the replace step before writing the FILE_UPLOAD history, so the old record is retired
     * before the new upload is logged.
     */
    protected void logFileUpload(UploadRequest request, File target, boolean overwrite) {
        String parent = FileUtil.makePathConsistant(request.destination.getParent().toString());
        if (overwrite) {
            logFileReplace(request, target);
        }
        logCloudHistory(
                request.account,
                target.getAbsolutePath(),
                parent,
                target.getName(),
                "FILE_UPLOAD",
                request.user.getUserName(),
                request.clientAddress,
                "HTTP");
    }

    /**
     * Writes an uploaded file under the FTP root and returns 200 with directory, size, name and
     * result, or an error Response for each failure kind below.
     */
    @Override public Response saveFile(UploadRequest request) {
        try {
            Path ftpRoot = getFTPRoot().toAbsolutePath().normalize();
            // normalize() folds ".." away before the containment check, e.g. "acme/../../etc/x"
            // lands outside the root and is refused.
            Path targetPath = ftpRoot.resolve(request.destination).normalize();
            if (!targetPath.startsWith(ftpRoot)) {
                throw new SecurityException("Target is outside the FTP root");
            }
            File target = targetPath.toFile();

            // Creates missing parent folders, so an upload into a new subfolder works without a
            // separate create-folder call.
            Files.createDirectories(target.toPath().getParent());

            if (!request.overwrite && target.exists()) {
                // Discards the temporary upload data before failing, since no transfer will
                // consume it.
                request.file.getFileItem().delete();
                throw new FileAlreadyExistsException("This file already exists in the target directory");
            }

            request.file.transferTo(target);

            Map<String, Object> model = new HashMap<>();
            String dir = FileUtil.makePathConsistant(request.destination.getParent().toString());

            model.put("directory", dir);
            model.put("size", request.file.getSize());
            model.put("name", request.file.getOriginalFilename());
            model.put("status", "success");
            model.put("result", "Uploaded to /" + dir);

            // The transfer has just created the target, so this is true whenever overwrite was
            // requested. logFileReplace then acts only if a record for that name already exists.
            logFileUpload(request, target, request.overwrite && target.exists());
            notifyBridgeGate(request, target);

            return new Response(HttpServletResponse.SC_OK, model);

        } catch (NullPointerException e) {
            e.printStackTrace();
            return errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "A NullPointerException was thrown.").apply();
        } catch (SecurityException e) {
            // Reached from the FTP-root containment check above.
            return errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "You do not have permission to write the file").apply();
        } catch (FileAlreadyExistsException e) {
            // FileAlreadyExistsException is an IOException, so this catch must stay ahead of the
            // IOException catch or it would never be reached.
            return errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "This file already exists in the target directory").apply();
        } catch (IOException e) {
            Log.info(getClass(), String.format("Could not upload file (%s, %s, %s): %s",
                    request.destination.getParent().toString(),
                    request.user.toString(), request.file.getOriginalFilename(),
                    e.getMessage()));
            Log.debug(getClass(), e);

            return errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not upload file [" + e.getClass().getName() + "]: " + e.getLocalizedMessage()).apply();
        }
    }

    /**
     * When real-time monitoring is active, passes the uploaded file and its history to each local
     * workflow proxy, looking the cloud-file record up again for each proxy.
     */
    private void notifyBridgeGate(UploadRequest request, File uploadedFile) {
        if(BridgeGateController.isRealTimeMonitorActive) {
            for (IBridgeGateWorkFlow proxy : SystemManager.getWorkflowEJB(SystemManager.getLocalServerStats())) {
                try {
                    String directory = FileUtil.makePathConsistant(request.destination.getParent().toString());

                    for(CloudFile file :
                            Option.of(CloudPersister.getInstance().getCloudFileByFilename(directory, request.destination.getFileName().toString(),true))) {
                        CloudFileHistory history = CloudPersister.getInstance().getCloudFileHistory(file, request.user);
                        proxy.processRealTimeFiles("BridgeGateFTP",request.user.getUserName(), request.account,
                                "/" + FileUtil.makePathConsistant(request.destination.toString()),
                                uploadedFile.getAbsolutePath(),history);
                    }
                } catch (RemoteException e) {
                    // A remote failure is logged and the loop goes on to the next proxy, so one
                    // unreachable proxy does not stop the others or fail the upload.
                    Log.info(getClass(), "Could not notify BridgeGate of local file upload: " + e.getMessage());
                    Log.debug(getClass(), e);
                }
            }
        }
    }

    /**
     * Returns a deferred builder; callers call apply() to get a Response whose model holds only an
     * "error" message.
     */
    @Override
    public Function0<Response> errorCondition(final int statusCode, final String errorString) {
        return new Function0<Response>() {
            @Override
            public Response apply() {
                Map<String, Object> model = new HashMap<>();
                model.put("error", errorString);
                return new Response(statusCode, model);
            }
        };
    }

    @Override
    public List<CloudFile> getFilePathFromPassword(String link, String password) {
        return CloudPersister.getInstance().getCloudFileByLinkAndPassword(link, password);
    }

    @Override
    public List<CloudFile> getCloudFileListFromLink(String link, boolean activeFilesOnly) {
        return CloudPersister.getInstance().getCloudFileListFromLink(link, activeFilesOnly);
    }

    @Override
    public List<CloudFileHistory> getActivityHistory(String accountName, String userName, String directory,
                                                     List<String> activityFilter) {
        return CloudPersister.getInstance().getActivityHistory(accountName, userName, directory, activityFilter);
    }

    @Override
    public List<CloudFileLink> getShareLinks(String accountName, String userName, String directory) {
        return CloudPersister.getInstance().getShareLinks(accountName, userName, directory);
    }

    /**
     * The stored description starts "Link Deleted By <username> -> ", followed by whatever the
     * persister appends.
     */
    @Override
    public boolean deleteShareLink(String cloudLinkId, String username, String ipaddress) {
        return CloudPersister.getInstance().deleteShareLinkAndLog(
                "Link Deleted By " + username + " -> ", cloudLinkId, username, ipaddress, "HTTP");
    }

    @Override
    public Path createFolder(CloudFolder cloudFolder, User sessionUser) throws Exception {
        return CloudFilePersister.createFolder(cloudFolder.getName(), cloudFolder.getPath(), sessionUser);
    }

    /**
     * Returns the file ID for the path and name, with the account taken from the first part of
     * filepath by CloudFilePersister.
     */
    @Override
    public String addCloudFileIfNonExistent(String filepath,String filename, String username) {
        return CloudPersister.getInstance().addCloudFileIfNonExistent(filepath,filename,
                CloudFilePersister.getAccountNameFromPath(filepath), username);
    }


    /**
     * Same as the full overload with an empty extra description.
     */
    private String logCloudHistory(String account, String fullPath, String directory, String fileName,
                            String action, String username, String ipaddress, String protocol) {
        return logCloudHistory(account, fullPath, directory, fileName, action, username, ipaddress, protocol,"");
    }

    /**
     * Returns the file ID from the persister; deleteDirectory uses it to mark the record deleted.
     */
    private String logCloudHistory(String account, String fullPath, String directory, String fileName,
                            String action, String username, String ipaddress, String protocol,
                                   String additionalDesc) {
        return CloudPersister.getInstance().logCloudHistory(account, fullPath, directory,
                fileName,action,username,ipaddress,protocol,additionalDesc);
    }

    /**
     * Removes everything up to and including the first occurrence of the user root, e.g.
     * "/ftp/acme/in" with root "/ftp" gives "acme/in". A null path gives "", and a path without
     * the root is returned only made consistent.
     */
    public static String getRootStrippedFTPPath(String path, String userRootDir) {
        String rootStrippedPath = path != null ? FileUtil.makePathConsistant(path) : "";
        try {
            if (path != null) {
                String userRootPath = userRootDir != null ? FileUtil.makePathConsistant(userRootDir) : "";
                // The trailing slash stops partial name matches, e.g. root "/ftp" would otherwise
                // match "/ftp2/a" and leave "2/a".
                if (!userRootPath.endsWith("/")) userRootPath = userRootPath + "/";
                if (rootStrippedPath.contains(userRootPath)) {
                    rootStrippedPath = rootStrippedPath.substring(
                            rootStrippedPath.indexOf(userRootPath) + userRootPath.length());
                }
            }
        } catch (Exception ex) {
            Log.debug(CloudServiceImpl.class, "getRootStrippedFTPPath() error:" + ex.getMessage(), ex);
        }
        return rootStrippedPath;
    }
    /**
     * Deletes a folder depth-first, logging each file it removes, and throws
     * IllegalArgumentException when the request has no path.
     */
    @Override
    public void deleteDirectory(DeleteRequest deleteRequest) {
        File path = deleteRequest.getDeletePath();
        if (path == null)
            throw new IllegalArgumentException("Directory passed to deleteDirectory cannot be null");

        Log.debug(getClass(),"Deleting " + path.getAbsolutePath());

        if (path.exists()) {
            //first, delete files in folder
            File[] files = path.listFiles();

            // listFiles returns null for a path that is not a readable directory, in which case
            // only the final folder delete below is attempted.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        // The recursive call takes its folder only from the request, so the child
                        // is set as the current path before recursing.
                        deleteRequest.setCurrentPath(files[i]);
                        deleteDirectory(deleteRequest); //recurse for directory children
                    } else {
                        boolean success = false;
                        try {
                            success = files[i].delete();
                        }
                        catch(Exception ex) {
                            success = false;
                            ex.printStackTrace();
                        }
                        // Only files actually removed get a FILE_DELETE history entry; failures
                        // are printed and skipped.
                        if (success) {
                            DeleteInfo toDeleteInfo = deleteRequest.getToDeleteInfo();
                            String rootStripedPath = getRootStrippedFTPPath(files[i].getParent(),
                                    BridgeGateController.getInstance().ftpUserRoot);
                            String fileID = logCloudHistory(toDeleteInfo.accountName, files[i].getAbsolutePath(),
                                    rootStripedPath, files[i].getName(),
                                    "FILE_DELETE", toDeleteInfo.userName, toDeleteInfo.clientAddress, "HTTP"," By " + toDeleteInfo.userName);
                            // A null ID means no record was found, so there is no status to
                            // update.
                            if (fileID != null){
                                CloudPersister.getInstance().updateFileStatus(fileID,"FILE_DELETE");
                            }
                        }

                    }
                }
            }
        }

        //now, delete the actual folder we're asked to delete
        boolean success = false;
        try {
            // File.delete removes a directory only when it is empty, so this succeeds only after
            // every child above was removed. It returns false instead of throwing when it cannot.
            success = path.delete();
        }
        catch(Exception ex) {
            success = false;
            ex.printStackTrace();
        }
    }



    /**
     * Hands the delete and its history entry to CloudPersister, adding " By <user>" to the
     * description.
     */
    @Override
    public boolean deleteFile(DeleteInfo toDeleteInfo, File selectedPath) {
        return CloudPersister.getInstance().deleteFile(toDeleteInfo.accountName, toDeleteInfo.directory, toDeleteInfo.directory,
                toDeleteInfo.fileName, toDeleteInfo.userName, toDeleteInfo.clientAddress, selectedPath, "HTTP", " By " + toDeleteInfo.userName);
    }


}
