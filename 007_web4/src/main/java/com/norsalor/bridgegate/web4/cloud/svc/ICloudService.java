/*
 * Contract the web controllers use for cloud-portal work: file listings, branding, share links,
 * uploads, deletes, activity history and quota reporting. CloudServiceImpl carries it out, mostly
 * by delegating to the persisters.
 */
package com.norsalor.bridgegate.web4.cloud.svc;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.Branding;
import com.norsalor.bridgegate.cloud.CloudFile;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cloud.CloudFileLink;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.web4.cloud.CloudFolder;
import com.norsalor.bridgegate.web4.cloud.SendLink;
import com.norsalor.bridgegate.web4.cloud.mvc.DeleteInfo;
import com.norsalor.bridgegate.web4.cloud.mvc.DeleteRequest;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface ICloudService {


    List<CloudFileHistory> getFileList(String defaultAccount,String startingDirectory, String directory,
                                       ArrayList accounts, String searchParam);

    Branding getBrandingInfo() throws BridgeGateException;

    Branding getDefaultBrandingInfo() throws BridgeGateException;

    void saveBrandingInfo(String brandHeaderLeftBGColor, String brandHeaderLeftFontColor, String brandTopBGColor,
                          String brandTopFontColor, String brandLogo, String brandMessage, String brandEmail, String brandURL, int usePortalEmail);

    /**
     * Returns the given key if it is non-empty and unused, else a generated one; while keys are
     * taken, at most 25 are drawn.
     */
    String getRandomKey(String key);

    Path getUserRootDir(User user);

    Path getDefaultUploadPath(User user);

    /**
     * Throws IllegalArgumentException for absolute or upward-escaping directories; the result is
     * relative to the FTP root.
     */
    Path getUploadPath(User user, Path directory);

    void saveSharedLinkInfo(SendLink sendLink, User user, String ipAddress);

    /**
     * Reports failures through the returned Response status and "error" entry instead of throwing
     * for the handled exception kinds.
     */
    Response saveFile(UploadRequest request);

    /**
     * The result is lazy; nothing is built until apply() is called.
     */
    Function0<Response> errorCondition(final int statusCode, final String errorString);

    List<CloudFile> getFilePathFromPassword(String link, String password);

    List<CloudFile> getCloudFileListFromLink(String link, boolean activeFilesOnly);

    List<CloudFileHistory> getActivityHistory(String accountName, String userName, String directory,
                                              List<String> activityFilter);

    List<CloudFileLink> getShareLinks(String accountName, String userName, String directory);

    boolean deleteShareLink(String cloudLinkId, String username, String ipaddress);

    Path createFolder(CloudFolder cloudFolder, User sessionUser) throws Exception;

    String addCloudFileIfNonExistent(String filepath, String filename, String username);

    /**
     * Throws IllegalArgumentException when the request's delete path is null.
     */
    void deleteDirectory(DeleteRequest deleteRequest);

    boolean deleteFile(DeleteInfo toDeleteInfo, File selectedPath);

    Map<String, Object> setBranding(HttpServletRequest request, Map<String, Object> model);

    void updateCloudLinkDownloadedOn(String key, String link);

    void cleanupTask();

    /**
     * Map keys are "used" (gigabytes, two decimals) and "percentUsed" (whole number, 0 for
     * unlimited quotas).
     */
    Map<String, Double> getFTPQuotaUsed(User user);
}
