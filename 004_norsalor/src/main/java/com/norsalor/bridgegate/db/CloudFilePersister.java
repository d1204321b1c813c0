package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/**
 * The cloud drive's files on disk, under the FTP user root: each account has a folder there, and
 * a user's root is its default account's folder joined to its FTP start directory.
 */
public class CloudFilePersister {

    private CloudFilePersister() {
    }

    private static Path ftpRoot() {
        // Absolute and normalized so the startsWith and relativize checks compare paths of the
        // same form.
        return Paths.get(BridgeGateController.getInstance().ftpUserRoot).toAbsolutePath().normalize();
    }

    /** The user's root relative to the FTP root: "account/startdir", or "/" for a user not confined. */
    public static String getUserRoot(User user) {
        String start = user.getFtpStartDirectoryWithGroupSetting();
        // A null start directory, or one that is only "/" or "\", means the user is not confined.
        // For account "acct", "\in" gives "acct/in".
        if (start == null || start.trim().replace('\\', '/').equals("/")) return "/";
        start = start.trim().replace('\\', '/');
        return user.getDefaultAccount() + (start.startsWith("/") ? start : "/" + start);
    }

    public static String getUserRoot(String userName) {
        User user = AdminPersister.getInstance().getFTPUser(userName);
        return user == null ? null : getUserRoot(user);
    }

    public static Path getLocalUserRoot(User user) {
        // Leading slashes are dropped so resolve treats the root as relative. The unconfined root
        // "/" therefore resolves to the FTP root itself.
        return ftpRoot().resolve(getUserRoot(user).replaceFirst("^/+", "")).normalize();
    }

    /** The account of a path under the FTP root: its first folder ("acct/dir/f.txt" gives "acct"). */
    public static String getAccountNameFromPath(String path) {
        if (path == null) return null;
        String p = path.replace('\\', '/');
        String root = ftpRoot().toString().replace('\\', '/');
        // The FTP root prefix is cut only when present, so a relative path keeps its first folder.
        // A path with no slash is returned whole, and "" gives "".
        if (p.startsWith(root)) p = p.substring(root.length());
        p = p.replaceFirst("^/+", "");
        int slash = p.indexOf('/');
        return slash < 0 ? p : p.substring(0, slash);
    }

    /**
     * Creates the folder name under path (relative to the user's root, as the listing's folders are) inside
     * the user's root; at the top of an unconfined root it goes into the default account's folder, as an
     * upload there does (CloudServiceImpl.getUploadPath).
     */
    public static Path createFolder(String name, String path, User user) throws IOException {
        Path root = getLocalUserRoot(user);
        // Only an empty path at an unconfined root is redirected to the default account's folder.
        String dir = strip(path).isEmpty() && "/".equals(getUserRoot(user)) ? user.getDefaultAccount() : strip(path);
        Path folder = root.resolve(dir).resolve(name).normalize();
        // The check runs after normalize, so "../" in path cannot lead out of the root. A name
        // with a separator is refused, so only one level is made.
        if (!folder.startsWith(root) || name.contains("/") || name.contains("\\"))
            throw new IOException("Folder " + folder + " is outside the user's root " + root);
        return Files.createDirectories(folder);
    }

    /**
     * The files and folders of directory under startingDirectory (the user's root, relative to the FTP
     * root); with a search text, every file below whose name contains it (ignoring case). Only the
     * given accounts' files are listed when accounts is not empty. Each entry's directory is relative
     * to the user's root, as the listing is asked for: a file's folder, or a folder's own path (the
     * web's CloudFileHistoryDecorator links and names a folder by it).
     */
    public static List<CloudFileHistory> getFileListing(String defaultAccount, String startingDirectory, String directory,
                                                        ArrayList<?> accounts, String searchParam) {
        List<CloudFileHistory> list = new ArrayList<CloudFileHistory>();
        Path root = ftpRoot(), userRoot = root.resolve(strip(startingDirectory)).normalize();
        Path base = userRoot.resolve(strip(directory)).normalize();
        // base must stay inside both roots after normalization. A base outside them, or one that
        // is not a directory, gives an empty list rather than an error.
        if (!base.startsWith(root) || !base.startsWith(userRoot) || !Files.isDirectory(base)) return list;
        List<String> allowed = new ArrayList<String>();
        if (accounts != null) for (Object a : accounts) allowed.add(a instanceof Account ? ((Account) a).getAccountName() : String.valueOf(a));
        boolean search = searchParam != null && !searchParam.trim().isEmpty();
        // Searching walks the whole tree, keeping regular files whose names contain the text.
        // Without a search only direct children, files and folders, are listed. The stream is
        // closed by the try.
        try (Stream<Path> paths = search ? Files.walk(base) : Files.list(base)) {
            paths.filter(p -> !p.equals(base))
                    .filter(p -> !search || (Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().contains(searchParam.trim().toLowerCase())))
                    .forEach(p -> {
                        String rel = root.relativize(p).toString().replace('\\', '/');
                        String account = getAccountNameFromPath(rel);
                        // An empty account list lets every entry through.
                        if (!allowed.isEmpty() && !allowed.contains(account)) return;
                        File f = p.toFile();
                        CloudFileHistory h = new CloudFileHistory();
                        // An empty account name falls back to defaultAccount.
                        h.setAccount(account == null || account.isEmpty() ? defaultAccount : account);
                        h.setFilename(f.getName());
                        h.setIsDirectory(f.isDirectory());
                        h.setSize(f.isDirectory() ? 0 : f.length());
                        h.setCreateTime(new Date(f.lastModified()));
                        // With user root "acct/in", file "acct/in/x/a.txt" and folder "acct/in/x"
                        // both give "x".
                        h.setDirectory(userRoot.relativize(f.isDirectory() ? p : p.getParent()).toString().replace('\\', '/'));
                        h.setFullFileDirectory(p.getParent().toString());
                        list.add(h);
                    });
        } catch (IOException e) {
            // Only opening base can fail here, so the list comes back empty.
            Log.warn(CloudFilePersister.class, "Could not list " + base + ": " + e.getMessage());
        }
        return list;
    }

    private static String strip(String s) {
        // Leading slashes are removed so resolve keeps the path under its base; null becomes "".
        return s == null ? "" : s.replace('\\', '/').replaceFirst("^/+", "");
    }
}
