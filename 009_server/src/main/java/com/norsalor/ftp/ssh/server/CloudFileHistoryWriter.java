/*
 * Builds the cloud file history records for the SSH daemon's uploads, downloads, deletes and
 * renames. Each public method goes through history, which maps the user's path onto the file on
 * disk and fills in account, directories, name and, for an existing file, size and time. The four
 * logging methods then pass through logged, which attaches one history item for the action.
 * getFileHistory skips that item and the logging switch, and gives a record only while the file is
 * on disk.
 */
package com.norsalor.ftp.ssh.server;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cloud.CloudHistoryItem;
import com.norsalor.bridgegate.db.CloudFilePersister;

import java.io.File;
import java.util.Date;
import java.util.Optional;

/**
 * The cloud file history of the SSH daemon's file operations. filePath is the path the SSH user sees
 * ("/dir/file.txt"), homeDirectory the user's root folder on disk behind it. The log... methods give nothing
 * while logging of cloud FTP activity is off.
 */
public final class CloudFileHistoryWriter {

    private CloudFileHistoryWriter() {
    }

    public static Optional<CloudFileHistory> addFileHistory(String filePath, String userName, String homeDirectory,
                                                            String ipAddress) {
        return logged("FILE_UPLOAD", "File Upload", filePath, userName, homeDirectory, ipAddress);
    }

    public static Optional<CloudFileHistory> downloadFileHistory(String filePath, String userName, String homeDirectory,
                                                                 String ipAddress) {
        return logged("FILE_DOWNLOAD", "File Download", filePath, userName, homeDirectory, ipAddress);
    }

    public static Optional<CloudFileHistory> removeFileHistory(String filePath, String userName, String homeDirectory,
                                                               String ipAddress) {
        return logged("FILE_DELETE", "File Deleted", filePath, userName, homeDirectory, ipAddress);
    }

    /**
     * The old path goes into the record twice: in the description, so "/a.txt" gives "File Renamed
     * from /a.txt", and as the record's rename-from value. The record itself describes filePath,
     * the new name.
     */
    public static Optional<CloudFileHistory> renameFileHistory(String renamedFrom, String filePath, String userName,
                                                               String homeDirectory, String ipAddress) {
        return logged("FILE_RENAME", "File Renamed from " + renamedFrom, filePath, userName, homeDirectory, ipAddress)
                .map(cfh -> {
                    cfh.setRenameFrom(renamedFrom);
                    return cfh;
                });
    }

    /** The history of a file that is on disk (for real-time processing), or nothing where it is not. */
    public static Optional<CloudFileHistory> getFileHistory(String filePath, String userName, String homeDirectory,
                                                            String ipAddress) {
        CloudFileHistory cfh = history(filePath, userName, homeDirectory);
        // Checks the location history built, the full directory joined to the file name; a
        // directory or a missing file yields empty.
        return new File(cfh.getFullFileDirectory(), cfh.getFilename()).isFile() ? Optional.of(cfh) : Optional.empty();
    }

    private static Optional<CloudFileHistory> logged(String action, String description, String filePath, String userName,
                                                     String homeDirectory, String ipAddress) {
        // The switch is read before any disk access, so with logging off none of the four actions
        // touches the file or builds a record.
        if (!BridgeGateController.getInstance().logCloudFTPActivity()) {
            return Optional.empty();
        }
        CloudFileHistory cfh = history(filePath, userName, homeDirectory);
        CloudHistoryItem ci = new CloudHistoryItem();
        cfh.addCloudHistory(ci);
        ci.setAction(action);
        ci.setDescription(description);
        ci.setSourceUser(userName);
        ci.setAccount(cfh.getAccount());
        ci.setIpaddress(ipAddress);
        // All four actions are tagged SFTP; the protocol in use is not passed in.
        ci.setProtocal("SFTP");
        return Optional.of(cfh);
    }

    private static CloudFileHistory history(String filePath, String userName, String homeDirectory) {
        // Backslashes become slashes so the directory split below works for either separator, as
        // "\dir\f.txt" becomes "/dir/f.txt".
        String path = filePath.replace('\\', '/');
        int slash = path.lastIndexOf('/');
        // A slash at index 0, or none at all, means the top level: "/dir/file.txt" gives "/dir",
        // while "/file.txt" and "file.txt" both give "/".
        String directory = slash <= 0 ? "/" : path.substring(0, slash);
        File file = new File(homeDirectory, path);
        CloudFileHistory cfh = new CloudFileHistory();
        // The account is derived from the absolute path on disk, not from the user name.
        cfh.setAccount(CloudFilePersister.getAccountNameFromPath(file.getAbsolutePath()));
        cfh.setDirectory(directory);
        cfh.setFullFileDirectory(file.getParentFile().getAbsolutePath());
        cfh.setFilename(file.getName());
        cfh.setUser(userName);
        // Size and create time stay unset when the path is not a regular file, as after a delete;
        // the create time is the file's last-modified time.
        if (file.isFile()) {
            cfh.setSize(file.length());
            cfh.setCreateTime(new Date(file.lastModified()));
        }
        return cfh;
    }
}
