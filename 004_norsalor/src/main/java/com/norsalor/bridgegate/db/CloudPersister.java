/*
 * Reads and writes the cloud drive's file, history, share link and branding tables through one
 * lazily made singleton, whose construction sets up the shared DBPool. Every statement goes
 * through query or update, which bind positional parameters in order, log SQL failures and return
 * an empty or partial list, or -1, instead of throwing. A file record is found or made by
 * directory and name before any history row is written for it, and deletes and renames are also
 * copied into the record's STATUS column. Directories pass through dir, so lookups and inserts use
 * the same form.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.Branding;
import com.norsalor.bridgegate.cloud.CloudFile;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cloud.CloudFileLink;
import com.norsalor.bridgegate.cloud.CloudHistoryItem;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The cloud drive's records: the files it knows (bg_cloud_file), what was done to them
 * (bg_cloud_history), the links they are shared by (bg_cloud_share_link) and the page branding
 * (BG_CLOUD_BRANDING: row 0 the default, row 1 the site's own). Link passwords are stored
 * AES-encrypted like the other secrets of the engine.
 */
public class CloudPersister extends DBUtils {
    private static final long serialVersionUID = 1L;
    /**
     * Key passed to the database's AES_ENCRYPT and AES_DECRYPT for link passwords; stored
     * passwords only match again under the same key, so changing it stops existing
     * password-protected links from opening.
     */
    private static final String AES_KEY = "CHANGE_ME_AES_KEY";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, with the L suffix keeping the
     * product in long arithmetic.
     */
    private static final long LINK_GRACE_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * Set by getInstance; it stays null while construction keeps failing.
     */
    private static CloudPersister instance;

    private CloudPersister() throws Exception {
        // Any exception from building the pool propagates to getInstance, which then leaves
        // instance null.
        DBPool.createInstance(BridgeGateController.getInstance().getDBPoolAttributes());
    }

    /**
     * Synchronized so concurrent first callers build a single instance; on failure the error is
     * logged, null is returned, and the next call tries again.
     */
    public static synchronized CloudPersister getInstance() {
        if (instance == null) {
            try {
                instance = new CloudPersister();
            } catch (Exception e) {
                Log.error(CloudPersister.class, " getInstance() Exception:" + e.getMessage());
            }
        }
        return instance;
    }

    private interface Rows<T> {
        /**
         * Maps the current row to one element; query calls it once per row.
         */
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * Binds params to placeholders 1..n in order and closes connection, statement and result set
     * on every path; on SQLException it logs and returns the rows read so far, so callers cannot
     * tell a failed query from one with fewer or no matches.
     */
    private <T> List<T> query(String sql, Rows<T> rows, Object... params) {
        List<T> list = new ArrayList<T>();
        try (Connection conn = DBPool.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) list.add(rows.read(rs));
            }
        } catch (SQLException e) {
            Log.error(getClass(), "SQL failed: " + sql + ": " + e.getMessage());
        }
        return list;
    }

    /** Runs the statement; returns the generated key of an insert, else the count, -1 on failure. */
    private long update(String sql, Object... params) {
        try (Connection conn = DBPool.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
            int n = stmt.executeUpdate();
            try (ResultSet keys = stmt.getGeneratedKeys()) {
                // An insert into a table with an auto key returns that key, e.g. 57; an UPDATE or
                // DELETE yields no key, so its affected row count, e.g. 2, is returned.
                return keys.next() ? keys.getLong(1) : n;
            }
        } catch (SQLException e) {
            Log.error(getClass(), "SQL failed: " + sql + ": " + e.getMessage());
            return -1;
        }
    }

    private static String dir(String d) {
        // Backslashes become slashes and leading and trailing slashes are removed, so \acct\in\
        // and /acct/in/ both become acct/in; null gives an empty string.
        return d == null ? "" : d.replace('\\', '/').replaceAll("^/+|/+$", "");
    }

    /**
     * Columns read by file(ResultSet); queries that select f.* instead must return at least these.
     */
    private static final String FILE_COLS = "FILE_ID, ACCOUNT, DIRECTORY, FILENAME, SIZE, USERNAME, STATUS, CREATE_TIME";

    private static CloudFile file(ResultSet rs) throws SQLException {
        CloudFile f = new CloudFile();
        f.setFileID(rs.getString("FILE_ID"));
        f.setAccount(rs.getString("ACCOUNT"));
        f.setDirectory(rs.getString("DIRECTORY"));
        f.setFilename(rs.getString("FILENAME"));
        f.setSize(rs.getLong("SIZE"));
        f.setUser(rs.getString("USERNAME"));
        f.setStatus(rs.getString("STATUS"));
        f.setCreateTime(rs.getTimestamp("CREATE_TIME"));
        return f;
    }

    // ---- branding ----

    private Branding branding(int id) {
        List<Branding> list = query("SELECT * FROM BG_CLOUD_BRANDING WHERE ID=?", rs -> {
            Branding b = new Branding();
            b.setHeaderLeftBGColor(rs.getString("HEADER_LEFT_BG_COLOR"));
            b.setHeaderLeftFontColor(rs.getString("HEADER_LEFT_FONT_COLOR"));
            b.setHeaderTopBGColor(rs.getString("HEADER_TOP_BG_COLOR"));
            b.setHeaderTopFontColor(rs.getString("HEADER_TOP_FONT_COLOR"));
            b.setImageURL(rs.getString("IMAGE_URL"));
            b.setDefaultMessage(rs.getString("DEFAULT_MESSAGE"));
            b.setShareFromEmail(rs.getString("SHARE_FROM_EMAIL"));
            b.setURL(rs.getString("URL"));
            // USE_PORTAL_EMAIL is stored as a number, and only 1 counts as true.
            b.setUsePortalUserEmail(rs.getInt("USE_PORTAL_EMAIL") == 1);
            return b;
        }, id);
        // null when no row has this ID or the query failed.
        return list.isEmpty() ? null : list.get(0);
    }

    public Branding getBrandingInfo() {
        // Row 1 holds the site's own branding, the row updateBranding writes.
        return branding(1);
    }

    public Branding getDefaultBrandingInfo() {
        // Row 0, the default, is only read by this class.
        return branding(0);
    }

    public void updateBranding(String leftBG, String leftFont, String topBG, String topFont, String logo, String message,
                               String email, String url, int usePortalEmail) {
        // REPLACE writes row 1 whether or not it exists and sets every column, so a null argument
        // clears that column.
        update("REPLACE INTO BG_CLOUD_BRANDING (ID, HEADER_LEFT_BG_COLOR, HEADER_LEFT_FONT_COLOR, HEADER_TOP_BG_COLOR,"
                + " HEADER_TOP_FONT_COLOR, IMAGE_URL, DEFAULT_MESSAGE, SHARE_FROM_EMAIL, URL, USE_PORTAL_EMAIL) VALUES (1,?,?,?,?,?,?,?,?,?)",
                leftBG, leftFont, topBG, topFont, logo, message, email, url, usePortalEmail);
    }

    // ---- files and history ----

    public CloudFile getCloudFileByFilename(String directory, String filename, boolean activeOnly) {
        // Several records can share a directory and name, since a deleted file stored again gets a
        // new record; ORDER BY FILE_ID DESC makes the newest win. With activeOnly, FILE_DELETE
        // records are skipped while a null STATUS counts as active.
        List<CloudFile> list = query("SELECT " + FILE_COLS + " FROM bg_cloud_file WHERE DIRECTORY=? AND FILENAME=?"
                + (activeOnly ? " AND (STATUS IS NULL OR STATUS<>'FILE_DELETE')" : "") + " ORDER BY FILE_ID DESC", CloudPersister::file, dir(directory), filename);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The id of the active record of the file, made when there is none. */
    public String addCloudFileIfNonExistent(String filepath, String filename, String account, String username) {
        // Only active records count, so after a FILE_DELETE the next call inserts a fresh record
        // rather than reviving the old one.
        CloudFile existing = getCloudFileByFilename(filepath, filename, true);
        if (existing != null) return existing.getFileID();
        // The size comes from the file on disk under the FTP root, or 0 when it is missing or not
        // a regular file.
        File f = new File(new File(BridgeGateController.getInstance().ftpUserRoot, dir(filepath)), filename);
        long id = update("INSERT INTO bg_cloud_file (ACCOUNT, DIRECTORY, FILENAME, SIZE, USERNAME, STATUS, CREATE_TIME)"
                + " VALUES (?,?,?,?,?,'ACTIVE',NOW())", account, dir(filepath), filename, f.isFile() ? f.length() : 0L, username);
        // A failed insert returns -1 from update, which becomes null here.
        return id > 0 ? String.valueOf(id) : null;
    }

    public void updateFileStatus(String fileID, String status) {
        update("UPDATE bg_cloud_file SET STATUS=? WHERE FILE_ID=?", status, fileID);
    }

    public void insertHistory(String account, String userName, String fileID, String email, String action, String ipAddress,
                              String protocol, String description, String renameFrom) {
        // Columns bind in the listed order, so FILE_ID is the first parameter though it is the
        // method's third argument.
        update("INSERT INTO bg_cloud_history (FILE_ID, ACCOUNT, USERNAME, EMAIL, ACTION, IP_ADDRESS, PROTOCOL, DESCRIPTION, RENAME_FROM)"
                + " VALUES (?,?,?,?,?,?,?,?,?)", fileID, account, userName, email, action, ipAddress, protocol, description, renameFrom);
    }

    /** Records an action on the file at fullPath (directory relative to the FTP root); returns the file's id. */
    public String logCloudHistory(String account, String fullPath, String directory, String fileName, String action,
                                  String username, String ipaddress, String protocol, String additionalDesc) {
        // The file record must exist first so the history row has a FILE_ID; without one nothing
        // is logged and null is returned.
        String fileID = addCloudFileIfNonExistent(directory, fileName, account, username);
        if (fileID == null) return null;
        File f = fullPath == null ? null : new File(fullPath);
        // The size is refreshed only when fullPath is an existing regular file, so a file already
        // removed keeps its last recorded size.
        if (f != null && f.isFile()) update("UPDATE bg_cloud_file SET SIZE=? WHERE FILE_ID=?", f.length(), fileID);
        // The description is the action followed directly by additionalDesc, e.g. FILE_DELETE with
        // " by admin" gives "FILE_DELETE by admin".
        insertHistory(account, username, fileID, null, action, ipaddress, protocol,
                action + (additionalDesc == null ? "" : additionalDesc), null);
        return fileID;
    }

    /** Records what the FTP server or a workflow did to a file (its history items); returns the file's id. */
    public String logFileActivity(CloudFileHistory hist, String userName) {
        String fileID = addCloudFileIfNonExistent(hist.getDirectory(), hist.getFilename(), hist.getAccount(), userName);
        if (fileID == null) return null;
        for (CloudHistoryItem item : hist.getCloudHistoryList()) {
            // An item's own action user takes precedence over userName, and every item carries the
            // history's renameFrom.
            insertHistory(hist.getAccount(), item.getActionUser() != null ? item.getActionUser() : userName, fileID, null,
                    item.getAction(), item.getIpaddress(), item.getProtocal(), item.getDescription(), hist.getRenameFrom());
            // Deletes and renames also become the record's status; only FILE_DELETE hides it from
            // the active lookups, so a renamed record still counts as active.
            if ("FILE_DELETE".equals(item.getAction()) || "FILE_RENAME".equals(item.getAction())) updateFileStatus(fileID, item.getAction());
        }
        return fileID;
    }

    public boolean deleteFile(String account, String directory, String relativeDirectory, String fileName, String userName,
                              String ipAddress, File selectedPath, String protocol, String descSuffix) {
        // selectedPath is used when it is an existing file; otherwise the path is built from
        // directory under the FTP root.
        File target = selectedPath != null && selectedPath.isFile() ? selectedPath
                : new File(new File(BridgeGateController.getInstance().ftpUserRoot, dir(directory)), fileName);
        // Nothing is recorded when the disk delete fails.
        if (!target.delete()) return false;
        // Called after the delete, so logCloudHistory finds no file and skips its size update; the
        // record is looked up by relativeDirectory, not directory.
        String fileID = logCloudHistory(account, target.getAbsolutePath(), relativeDirectory, fileName, "FILE_DELETE",
                userName, ipAddress, protocol, descSuffix);
        // logCloudHistory writes the history row but leaves STATUS alone, so the deletion status
        // is set here.
        if (fileID != null) updateFileStatus(fileID, "FILE_DELETE");
        return true;
    }

    /**
     * Copies the record's fields into a history holder with no items yet; callers add them.
     */
    private CloudFileHistory history(CloudFile f) {
        CloudFileHistory h = new CloudFileHistory();
        h.setFileID(f.getFileID());
        h.setAccount(f.getAccount());
        h.setDirectory(f.getDirectory());
        h.setFilename(f.getFilename());
        h.setSize(f.getSize());
        h.setUser(f.getUser());
        h.setCreateTime(f.getCreateTime());
        h.setStatus(f.getStatus());
        return h;
    }

    private static CloudHistoryItem item(ResultSet rs) throws SQLException {
        CloudHistoryItem i = new CloudHistoryItem();
        i.setAction(rs.getString("ACTION"));
        i.setDescription(rs.getString("DESCRIPTION"));
        i.setSourceUser(rs.getString("USERNAME"));
        i.setAccount(rs.getString("ACCOUNT"));
        i.setIpaddress(rs.getString("IP_ADDRESS"));
        i.setProtocal(rs.getString("PROTOCOL"));
        // bg_timestamp is the history row's own time column and serves as the action date.
        i.setActionDate(rs.getTimestamp("bg_timestamp"));
        return i;
    }

    /** The file with all that was done to it, newest first. */
    public CloudFileHistory getCloudFileHistory(CloudFile file, User user) {
        CloudFileHistory h = history(file);
        for (CloudHistoryItem i : query("SELECT * FROM bg_cloud_history WHERE FILE_ID=? ORDER BY ID DESC", CloudPersister::item, file.getFileID()))
            h.addCloudHistory(i);
        return h;
    }

    /** The files with their actions, filtered by account, user, directory and action types (null or empty: all). */
    public List<CloudFileHistory> getActivityHistory(String account, String userName, String directory, List<String> actions) {
        // WHERE 1=1 lets every filter below be appended as " AND ..." without checking whether it
        // is the first; the file's USERNAME is aliased OWNER because the history row has its own
        // USERNAME.
        StringBuilder sql = new StringBuilder("SELECT h.*, f.DIRECTORY, f.FILENAME, f.SIZE, f.STATUS, f.CREATE_TIME,"
                + " f.USERNAME AS OWNER FROM bg_cloud_history h JOIN bg_cloud_file f ON f.FILE_ID = h.FILE_ID WHERE 1=1");
        List<Object> params = new ArrayList<Object>();
        // Account "ALL" in any case, like null or empty, means no account filter; directory
        // filters even when empty, where it matches only records stored with an empty directory.
        if (account != null && !account.isEmpty() && !"ALL".equalsIgnoreCase(account)) { sql.append(" AND h.ACCOUNT=?"); params.add(account); }
        if (userName != null && !userName.isEmpty()) { sql.append(" AND h.USERNAME=?"); params.add(userName); }
        if (directory != null) { sql.append(" AND f.DIRECTORY=?"); params.add(dir(directory)); }
        if (actions != null && !actions.isEmpty()) {
            // One placeholder per action, e.g. three actions give IN (?,?,?), bound after the
            // earlier filters in the same order the clauses were added.
            sql.append(" AND h.ACTION IN (").append(String.join(",", java.util.Collections.nCopies(actions.size(), "?"))).append(")");
            params.addAll(actions);
        }
        // Groups rows by FILE_ID; with rows arriving by descending history ID, insertion order
        // lists files by their newest matching action.
        Map<String, CloudFileHistory> byFile = new LinkedHashMap<String, CloudFileHistory>();
        // The list query returns is ignored; the lambda fills byFile as a side effect, building
        // the file part only from the first row seen for each file.
        query(sql.append(" ORDER BY h.ID DESC").toString(), rs -> {
            CloudFileHistory h = byFile.get(rs.getString("FILE_ID"));
            if (h == null) {
                CloudFile f = new CloudFile();
                f.setFileID(rs.getString("FILE_ID"));
                f.setAccount(rs.getString("ACCOUNT"));
                f.setDirectory(rs.getString("DIRECTORY"));
                f.setFilename(rs.getString("FILENAME"));
                f.setSize(rs.getLong("SIZE"));
                f.setUser(rs.getString("OWNER"));
                f.setStatus(rs.getString("STATUS"));
                f.setCreateTime(rs.getTimestamp("CREATE_TIME"));
                byFile.put(f.getFileID(), h = history(f));
            }
            h.addCloudHistory(item(rs));
            return h;
        }, params.toArray());
        return new ArrayList<CloudFileHistory>(byFile.values());
    }

    // ---- share links ----

    public boolean isLinkUsed(String link) {
        // Any row with this link text means it is taken; a failed query also answers false.
        return !query("SELECT LINK_ID FROM bg_cloud_share_link WHERE LINK=?", rs -> rs.getString(1), link).isEmpty();
    }

    public void insertShareLink(String fileID, String link, String password, String email, boolean deleteFileOnDownload,
                                boolean deleteLinkOnDownload) {
        // The password is bound three times, for the null test, the empty test and the encryption;
        // null or empty stores NULL, meaning no password. The two flags are stored as 1 or 0.
        update("INSERT INTO bg_cloud_share_link (FILE_ID, LINK, PASSWORD, EMAIL, DELETE_FILE_ON_DOWNLOAD, DELETE_LINK_ON_DOWNLOAD)"
                        + " VALUES (?,?,IF(? IS NULL OR ?='', NULL, AES_ENCRYPT(?,?)),?,?,?)", fileID, link, password, password, password,
                AES_KEY, email, deleteFileOnDownload ? 1 : 0, deleteLinkOnDownload ? 1 : 0);
    }

    public List<CloudFile> getCloudFileListFromLink(String link, boolean activeFilesOnly) {
        // Deleted files are left out only when activeFilesOnly is set; the link's own row may
        // point at several files.
        return query("SELECT f.* FROM bg_cloud_file f JOIN bg_cloud_share_link l ON l.FILE_ID = f.FILE_ID WHERE l.LINK=?"
                + (activeFilesOnly ? " AND (f.STATUS IS NULL OR f.STATUS<>'FILE_DELETE')" : ""), CloudPersister::file, link);
    }

    /** The files of the link when the password is the link's (or the link has none). */
    public List<CloudFile> getCloudFileByLinkAndPassword(String link, String password) {
        // A link stored without a password matches whatever password is given, and a null password
        // is compared as an empty string; deleted files are always left out.
        return query("SELECT f.* FROM bg_cloud_file f JOIN bg_cloud_share_link l ON l.FILE_ID = f.FILE_ID WHERE l.LINK=?"
                + " AND (l.PASSWORD IS NULL OR AES_DECRYPT(l.PASSWORD, ?) = ?) AND (f.STATUS IS NULL OR f.STATUS<>'FILE_DELETE')",
                CloudPersister::file, link, AES_KEY, password == null ? "" : password);
    }

    public void updateShareLinkDownloadedOn(String fileID, String link) {
        // Only the first download is stamped; later downloads keep that time, which starts the
        // cleanup period.
        update("UPDATE bg_cloud_share_link SET DOWNLOADED_ON=NOW() WHERE FILE_ID=? AND LINK=? AND DOWNLOADED_ON IS NULL", fileID, link);
    }

    public List<CloudFileLink> getShareLinks(String account, String userName, String directory) {
        // The link's creation time comes from its bg_timestamp, and the user reported is the
        // file's owner.
        StringBuilder sql = new StringBuilder("SELECT l.LINK_ID, l.LINK, l.bg_timestamp, f.FILE_ID, f.FILENAME, f.DIRECTORY, f.SIZE, f.STATUS,"
                + " f.USERNAME FROM bg_cloud_share_link l JOIN bg_cloud_file f ON f.FILE_ID = l.FILE_ID WHERE 1=1");
        List<Object> params = new ArrayList<Object>();
        // The same filters as getActivityHistory, applied to the file's columns instead of the
        // history's.
        if (account != null && !account.isEmpty() && !"ALL".equalsIgnoreCase(account)) { sql.append(" AND f.ACCOUNT=?"); params.add(account); }
        if (userName != null && !userName.isEmpty()) { sql.append(" AND f.USERNAME=?"); params.add(userName); }
        if (directory != null) { sql.append(" AND f.DIRECTORY=?"); params.add(dir(directory)); }
        return query(sql.append(" ORDER BY l.LINK_ID DESC").toString(), rs -> {
            CloudFileLink l = new CloudFileLink();
            l.setLinkID(rs.getString("LINK_ID"));
            l.setLink(rs.getString("LINK"));
            l.setFileID(rs.getString("FILE_ID"));
            l.setFilename(rs.getString("FILENAME"));
            l.setDirectory(rs.getString("DIRECTORY"));
            l.setSize(rs.getLong("SIZE"));
            l.setStatus(rs.getString("STATUS"));
            l.setCreateTime(rs.getTimestamp("bg_timestamp"));
            l.setActionUser(rs.getString("USERNAME"));
            return l;
        }, params.toArray());
    }

    public boolean deleteShareLinkAndLog(String descPrefix, String linkId, String userName, String ipAddress, String protocol) {
        // Link text, file and account are read before the delete because the history row needs
        // them and the row is gone afterwards.
        List<String[]> links = query("SELECT l.LINK, f.FILE_ID, f.ACCOUNT FROM bg_cloud_share_link l JOIN bg_cloud_file f ON f.FILE_ID = l.FILE_ID"
                + " WHERE l.LINK_ID=?", rs -> new String[]{rs.getString(1), rs.getString(2), rs.getString(3)}, linkId);
        // false when the link is unknown, the delete fails or it removes nothing; in each case no
        // history is written.
        if (links.isEmpty() || update("DELETE FROM bg_cloud_share_link WHERE LINK_ID=?", linkId) <= 0) return false;
        String[] l = links.get(0);
        // The description is descPrefix followed directly by the link text.
        insertHistory(l[2], userName, l[1], null, "DELETE_LINK", ipAddress, protocol, descPrefix + l[0], null);
        return true;
    }

    /**
     * Links downloaded more than a day ago that were to go on download are removed, and so are the
     * files that were to go with them.
     */
    public static void expiredLinksFilesCleanup() {
        CloudPersister p = getInstance();
        // The cut-off is now minus one day: a link downloaded 25 hours ago is older and qualifies,
        // one downloaded 23 hours ago waits, and a never downloaded link has a null DOWNLOADED_ON
        // and is never selected.
        java.sql.Timestamp before = new java.sql.Timestamp(System.currentTimeMillis() - LINK_GRACE_MILLIS);
        List<String[]> expired = p.query("SELECT l.LINK_ID, l.LINK, l.DELETE_FILE_ON_DOWNLOAD, l.DELETE_LINK_ON_DOWNLOAD, f.FILE_ID,"
                + " f.ACCOUNT, f.DIRECTORY, f.FILENAME FROM bg_cloud_share_link l JOIN bg_cloud_file f ON f.FILE_ID = l.FILE_ID"
                + " WHERE l.DOWNLOADED_ON < ? AND (l.DELETE_FILE_ON_DOWNLOAD=1 OR l.DELETE_LINK_ON_DOWNLOAD=1)", rs -> new String[]{
                rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8)}, before);
        for (String[] e : expired) {
            // Flags come back as strings, so "1" means the file goes too; the record is marked
            // deleted when the disk delete succeeds or the file is already absent.
            if ("1".equals(e[2])) {
                // The path is built from the stored directory under the FTP root, the same form
                // addCloudFileIfNonExistent used.
                File f = new File(new File(BridgeGateController.getInstance().ftpUserRoot, e[6]), e[7]);
                if (f.delete() || !f.exists()) {
                    p.updateFileStatus(e[4], "FILE_DELETE");
                    p.insertHistory(e[5], null, e[4], null, "FILE_DELETE", null, "HTTP", "File deleted after download via link " + e[1], null);
                }
            }
            // Every selected link row is removed, including ones flagged only for file deletion
            // and ones whose file could not be deleted.
            p.update("DELETE FROM bg_cloud_share_link WHERE LINK_ID=?", e[0]);
        }
    }

    /** Bytes held under the user's root folder. */
    public static long getFTPQuotaUsed(User user) {
        // Sums regular file sizes in every subfolder of the user's root; an unconfined user's root
        // is the whole FTP root, and a missing root or a walk error yields 0.
        Path root = CloudFilePersister.getLocalUserRoot(user);
        if (!Files.isDirectory(root)) return 0;
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
        } catch (IOException e) {
            Log.warn(CloudPersister.class, "Could not size " + root + ": " + e.getMessage());
            return 0;
        }
    }
}
