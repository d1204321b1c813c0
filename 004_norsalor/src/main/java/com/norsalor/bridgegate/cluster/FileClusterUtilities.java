package com.norsalor.bridgegate.cluster;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.hazelcast.core.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.TemplateXMLParser;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.exceptions.BridgeGateClusterException;
import com.norsalor.bridgegate.cluster.proxy.ClusterProxy;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.oam.synchronizer.FileStats;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Implements interface to handle distributed file retrieval.
 *
 */
public class FileClusterUtilities extends ClusterProxy implements IFile {

    /**
     * Constructs a FileClusterUtilities instance for a given cluster member
     *
     * @param target the cluster member for which to get a File utility instance
     */
    public FileClusterUtilities(Member target) {
        // The target member is handed to ClusterProxy.
        super(target);
    }

    /** Code sent to the member; it must be serializable. */
    interface Call<V> extends Callable<V>, Serializable {}

    private <V> V on(Call<V> c) {
        return executeOnCluster(c);
    }

    /** Runs the call on the member with that address or name (this proxy's target when none is given). */
    private <V> V on(String server, Call<V> c) {
        if (server == null || server.isEmpty()) return on(c);
        for (Member m : getCluster().members()) {
            ServerLoadStats st = getCluster().getServerLoadStats(m);
            if (server.equals(m.getSocketAddress().getAddress().getHostAddress()) || server.equalsIgnoreCase(m.getSocketAddress().getHostString())
                    || st != null && (server.equalsIgnoreCase(st.getName()) || server.equals(st.getIpAddress()))) {
                try {
                    return getCluster().runOnServer(m, c).get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new BridgeGateClusterException("Could not execute on " + server, e);
                }
            }
        }
        throw new BridgeGateClusterException("No cluster member named " + server);
    }

    /** Runs the call on every member and waits until each has done it. */
    private void onAll(Call<Void> c) {
        for (Future<Void> f : getCluster().runOnServers(getCluster().members(), c).values()) {
            try {
                f.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new BridgeGateClusterException("Could not execute on all members", e);
            }
        }
    }

    private static byte[] bytes(String path) throws IOException {
        File f = new File(path);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    private static String copy(String from, String to, int prefix) throws IOException {
        Path target = new File(FileUtil.prefixFile(to, prefix)).toPath();
        Files.createDirectories(target.getParent());
        Files.copy(new File(FileUtil.prefixFile(from, prefix)).toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        return target.toString();
    }

    /**
     * The archived copy of the file in the data history: the zip file there holding an entry of that path
     * (or name), and the entry's bytes; null when none holds it.
     */
    private static Object[] fromHistory(String fileName) throws IOException {
        String name = fileName.replace('\\', '/');
        File root = new File(BridgeGateController.getInstance().getDataHistoryRootDir());
        if (!root.isDirectory()) return null;
        for (File zip : FileUtil.getFileListing(root, true)) {
            if (!zip.getName().toLowerCase().endsWith(".zip")) continue;
            try (ZipFile zf = new ZipFile(zip)) {
                for (ZipEntry e : Collections.list(zf.entries()))
                    if (!e.isDirectory() && (name.equals(e.getName()) || name.endsWith("/" + e.getName()) || e.getName().endsWith("/" + name) || e.getName().endsWith("/" + FileUtil.getFileNameFromPath(name)))) {
                        try (InputStream in = zf.getInputStream(e)) {
                            return new Object[]{zip.getPath(), FileUtil.readStreamAsBytes(in)};
                        }
                    }
            } catch (ZipException e) {
                Log.debug(FileClusterUtilities.class, "Not readable: " + zip + ": " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * The file's text (FILE, at most maxChars characters when positive) with FILE_NAME, PREFIX, SERVER_NAME,
     * FILE_SIZE, LAST_MODIFIED and, for an archived copy, ZIP_FILE_PATH.
     */
    private static HashMap<String, Object> stats(File f, Object[] history, String fileName, int prefix, int maxChars, String charset) throws IOException {
        byte[] data = f != null ? Files.readAllBytes(f.toPath()) : (byte[]) history[1];
        String text = new String(data, FileUtil.getCharsetOrUTF8(charset));
        HashMap<String, Object> m = new HashMap<>();
        m.put("FILE", maxChars > 0 && text.length() > maxChars ? text.substring(0, maxChars) : text);
        m.put("FILE_NAME", fileName);
        m.put("PREFIX", String.valueOf(prefix));
        m.put("SERVER_NAME", BridgeGateController.getInstance().getAliasName());
        m.put("FILE_SIZE", String.valueOf(data.length));
        if (f != null) m.put("LAST_MODIFIED", String.valueOf(f.lastModified()));
        else m.put("ZIP_FILE_PATH", history[0]);
        return m;
    }

    /** The file with its stats (null when missing); with history, its archived copy when it is no longer in place. */
    private static HashMap<String, Object> withStats(String fileName, int prefix, int maxChars, String charset, boolean history) throws IOException {
        File f = new File(FileUtil.prefixFile(fileName, prefix));
        if (f.isFile()) return stats(f, null, fileName, prefix, maxChars, charset);
        Object[] h = history ? fromHistory(fileName) : null;
        return h == null ? null : stats(null, h, fileName, prefix, maxChars, charset);
    }

    @Override
    public String getFile(String ipAddress, String filePath, int path, int timeout, boolean readRaw) {
        // timeout is the number of characters wanted from the end of the file (all when not positive);
        // a missing file gives null, as getFileAsBinary does.
        return on(ipAddress, () -> new File(FileUtil.prefixFile(filePath, path)).isFile()
                ? new FileRetrieve(filePath, path, timeout, StandardCharsets.UTF_8.name(), readRaw).call() : null);
    }

    @Override
    public byte[] getFileAsBinary(String ipAddress, String filePath, int path) {
        return on(ipAddress, () -> bytes(FileUtil.prefixFile(filePath, path)));
    }

    @Override
    public HashMap getFileWithStats(String s, int i, int i2, String s2) {
        return on(() -> withStats(s, i, i2, s2, false));
    }

    @Override
    public HashMap getFileWithStatsFromHistory(String s, int i, int i2, String s2) {
        return on(() -> withStats(s, i, i2, s2, true));
    }

    @Override
    public Map<String, String> locateFileFromHistory(String s, int i, long l, String s2) {
        return on(s2, () -> {
            HashMap<String, Object> m = withStats(s, i, (int) l, null, true);
            Map<String, String> out = new HashMap<>();
            if (m != null) m.forEach((k, v) -> out.put(k, String.valueOf(v)));
            return out;
        });
    }

    @Override
    public void writeFileToAllServers(String s, String s2, int i) throws BridgeGateException {
        writeFileToAllServers(s.getBytes(StandardCharsets.UTF_8), s2, i);
    }

    @Override
    public void writeFileToAllServers(byte[] bytes, String s, int i) throws BridgeGateException {
        onAll(() -> { FileUtil.writeFile(bytes, s, i); return null; });
    }

    @Override
    public void writeFileToServer(String s, String s2, String s3, int i) {
        writeFileToServer(s, s2.getBytes(StandardCharsets.UTF_8), s3, i);
    }

    @Override
    public void writeFileToServer(String s, String s2, String s3, int i, String s4) throws BridgeGateException {
        // s4 is the encoding of the text.
        writeFileToServer(s, s2.getBytes(FileUtil.getCharsetOrUTF8(s4)), s3, i);
    }

    @Override
    public void writeFileToServer(String s, byte[] bytes, String s2, int i) throws BridgeGateException {
        on(s, () -> { FileUtil.writeFile(bytes, s2, i); return null; });
    }

    @Override
    public void deleteFileFromAllServers(String s, int i) {
        onAll(() -> { new File(FileUtil.prefixFile(s, i)).delete(); return null; });
    }

    @Override
    public boolean deleteFile(String s) {
        return deleteFile(s, -1);
    }

    @Override
    public boolean deleteFile(String fileName, int prefix) {
        return on(() -> new File(FileUtil.prefixFile(fileName, prefix)).delete());
    }

    @Override
    public void writeFile(String s, String s2, int i) throws BridgeGateException {
        writeFile(s.getBytes(StandardCharsets.UTF_8), s2, i);
    }

    @Override
    public void writeFile(String s, String s2, int i, String s3) throws BridgeGateException {
        writeFileToServer(s3, s, s2, i);
    }

    @Override
    public void writeFile(byte[] bytes, String s, int i) throws BridgeGateException {
        on(() -> { FileUtil.writeFile(bytes, s, i); return null; });
    }

    @Override
    public String locateFile(String s, int i, long l) {
        return locateFile(s, i, l, false, null);
    }

    @Override
    public String locateFile(String s, int i, long l, String s2) {
        return locateFile(s, i, l, false, s2);
    }

    @Override
    public void clearTemplateCache() {
        executeOnAll((Call<Void>) () -> { TemplateXMLParser.clearCache(); return null; });
    }

    @Override
    public String locateFile(String fileName, int path, long timeoutSeconds, boolean searchLocalOnly, String vendor) {
        // timeoutSeconds is the number of characters wanted from the end of the file (all when not positive);
        // the file is read on this server, else (unless searchLocalOnly) on the first member holding it.
        int max = (int) timeoutSeconds;
        if (searchLocalOnly || new File(FileUtil.prefixFile(fileName, path)).exists()) {
            try {
                return new FileRetrieve(fileName, path, max, StandardCharsets.UTF_8.name(), true).call();
            } catch (IOException e) {
                if (searchLocalOnly) return null;
            }
        }
        for (Member member : findFile(fileName, path)) {
            try {
                String data = getCluster().runOnServer(member, new FileRetrieve(fileName, path, max, StandardCharsets.UTF_8.name(), true)).get();
                if (data != null) return data;
            } catch (InterruptedException | ExecutionException e) {
                Log.debug(getClass(), "Could not read " + fileName + " on " + member + ": " + e.getMessage());
            }
        }
        return null;
    }

    @Override
    public byte[] locateFileAsBinary(String fileName, int path) {
        for (Member member : findFile(fileName, path)) {
            try {
                return getCluster().runOnServer(member, (Call<byte[]>) () -> bytes(FileUtil.prefixFile(fileName, path))).get();
            } catch (InterruptedException | ExecutionException e) {
                Log.debug(getClass(), "Could not read " + fileName + " on " + member + ": " + e.getMessage());
            }
        }
        return null;
    }

    @Override
    public byte[] locateFileAsBinaryFromHistory(String fileName, int path) {
        byte[] data = locateFileAsBinary(fileName, path);
        return data != null ? data : getFileAsBinaryFromHistory(fileName, path);
    }

    @Override
    public String prefixFile(String fileName, int prefix) {
        return FileUtil.prefixFile(fileName,prefix);
    }

    @Override
    public void setFileLastModified(String absolutePath, int timeoutSeconds, long lastModified) {
        // timeoutSeconds is the prefix of the path.
        on(() -> { FileUtil.setFileLastModified(absolutePath, timeoutSeconds, lastModified); return null; });
    }

    @Override
    public ArrayList<FileStats> getFileStatsForDirectory(String directoryPath, String includeFileTypes, List<String> errorList) {
        ArrayList<String> errors = errorList == null ? null : new ArrayList<>(errorList);
        return on(() -> {
            ArrayList<FileStats> out = new ArrayList<>();
            String root = BridgeGateController.getInstance().getAccountRootDir();
            for (String name : FileUtil.getDirectoryListing(directoryPath, 1, includeFileTypes == null ? "ALL_FILE_TYPES" : includeFileTypes)) {
                File f = new File(FileUtil.prefixFile(directoryPath, 1), name);
                out.add(new FileStats(root, f.getPath(), name, f.lastModified(), errors));
            }
            return out;
        });
    }

    @Override
    public ArrayList getFileStatsForDirectory(String directoryPath, String includeFileTypes) {
        return getFileStatsForDirectory(directoryPath, includeFileTypes, new ArrayList<>());
    }

    @Override
    public String[] getDirectoryListing(String path, int timeout, String vendor) {
        // timeout is the prefix of the path; vendor the file type ("DIRECTORY", "ALL_FILE_TYPES" or an extension).
        return on(() -> FileUtil.getDirectoryListing(path, timeout, vendor));
    }

    @Override
    public String getFile(String fileName, int prefix) {
        // -1 is passed on as maxChars to FileUtil.readLocalFile.
        return getFile(fileName,prefix,-1);
    }

    @Override
    public String getFile(String fileName, int prefix, int maxChars) {
        // With no encoding given, UTF-8 is used.
        return getFile(fileName,prefix,maxChars, StandardCharsets.UTF_8.name());
    }

    @Override
    public String getFileFromCluster(String fileName) {
        return locateFile(fileName, -1, -1, false, null);
    }

    /**
     * The call only reaches members that reported the file exists, and stops at the first one that
     * returns non-null content.
     */
    @Override
    public String getFile(String fileName, int prefix, int maxChars, String encoding) {
        // Every member is asked first, and this blocks until each answer is known.
        Iterable<Member> localTarget = findFile(fileName, prefix);
        String data = null;
        for (Member member: localTarget) {
            try {
                Future<String> fileFuture = getCluster().runOnServer(member,new FileRetrieve(fileName, prefix, maxChars, encoding,false));
                data = fileFuture.get();
                if (data != null) break;
            } catch (InterruptedException | ExecutionException e) {
                Log.info(getClass(), "Could not retrieve file information from target " + member + ": " + e.getMessage());
                Log.debug(getClass(), e);
            }
        }
        return data;
    }

    @Override
    public void copyFile(String fileName, String newFileName, int path) throws BridgeGateException {
        on(() -> copy(fileName, newFileName, path));
    }

    @Override
    public void copyFilesOnServer(String filePath, String fileFilter, String newFilePath, int path) throws BridgeGateException {
        // filePath names the server; fileFilter the file to copy and newFilePath the copy.
        on(filePath, () -> copy(fileFilter, newFilePath, path));
    }

    @Override
    public byte[] getFileAsBinary(String s, int i) {
        return on(() -> bytes(FileUtil.prefixFile(s, i)));
    }

    @Override
    public byte[] getFileAsBinaryFromHistory(String s, int i) {
        return on(() -> {
            File f = new File(FileUtil.prefixFile(s, i));
            if (f.isFile()) return bytes(f.getPath());
            Object[] h = fromHistory(s);
            return h == null ? null : (byte[]) h[1];
        });
    }


    @Override
    public void createDirectory(String s, int i) throws BridgeGateException {
        on(() -> Files.createDirectories(new File(FileUtil.prefixFile(s, i)).toPath()).toString());
    }

    @Override
    public void createDirOnServer(String s, String s2, int i) throws BridgeGateException {
        on(s, () -> Files.createDirectories(new File(FileUtil.prefixFile(s2, i)).toPath()).toString());
    }

    /**
     * Every cluster member is asked whether the file exists, and only those that answered true are
     * kept.
     */
    private Iterable<Member> findFile(String fileName, int prefix) {
        Map<Member,Future<Boolean>> existsMap = getCluster().runOnServers(getCluster().members(),new FileExists(fileName,prefix));
        // The filter calls Future.get, so iterating the result blocks on each member in turn.
        Iterable<Member> entry = FluentIterable.from(existsMap.entrySet()).filter(new ReturnedTrue()).transform(CollectionUtil.getKey(existsMap));
        return entry;
    }

    /**
     * Callable implementation that checks for the availability of a given file by name and by prefix
     */
    public static final class FileExists implements Callable<Boolean>, Serializable {

        /**
         * UUID for the serialization
         */
        private static final long serialVersionUID = 1L;

        /* The full file name for the file to check the existence of */
        private final String fileName;

        /* The prefix (file path) where the file can be. */
        private final int prefix;

        /**
         * Constructs a Callable object to check for the existence of a file given a filename and a path.
         * @param fileName  the file name of the file to check
         * @param prefix    the file path where the file is located, by prefix index
         */
        public FileExists(String fileName, int prefix) {
            this.fileName = fileName;
            this.prefix = prefix;
        }

        /*
         * Returns whether the prefixed file exists on this server
         * @return the result of form boolean
         */
        public Boolean call() throws Exception {
            String fullName = FileUtil.prefixFile(fileName, prefix);
            return new File(fullName).exists();
        }
    }

    /**
     * A member whose check failed or was interrupted is treated as not having the file.
     */
    private static final class ReturnedTrue implements Predicate<Map.Entry<Member,Future<Boolean>>> {

        public boolean apply(Map.Entry<Member,Future<Boolean>> input) {
            boolean result = false;
            try {
                result = input.getValue().get();
            } catch (InterruptedException | ExecutionException e) {
                Log.debug(getClass(),"Could not retrieve data from " + input.getKey());
            }
            return result;
        }
    }

    /**
     * Runs on the remote member and reads that member's local copy of the file, limited to
     * maxChars characters.
     */
    public static final class FileRetrieve implements Callable<String>, Serializable {

        /**
         * UUID for the serialization
         */
        private static final long serialVersionUID = 1L;

        /* The full file name for the file to read */
        private final String fileName;

        /* The prefix (file path) where the file can be. */
        private final int prefix;

        /* The number of characters to read from the file */
        private final int maxChars;

        /* The charset to use to read from the file */
        private final String charsetName;

        /* Whether to read the file using random access */
        private final boolean randomAccess;

        /**
         * Constructs a Callable object to read the contents of a file given a filename and a path.
         * @param fileName  the file name of the file to read
         * @param prefix    the file path where the file is located, by prefix index
         */
        public FileRetrieve(String fileName, int prefix, int maxChars, String charset,boolean randomAccess) {
            this.fileName = fileName;
            this.prefix = prefix;
            this.maxChars = maxChars;
            this.charsetName = charset;
            this.randomAccess = randomAccess;
        }

        /*
         * Return the result from the {@link #call()} method, which is the contents of the given file name
         *
         * @return the final result of this callable
         */
        @Override
        public String call() throws FileNotFoundException, IOException {
            // A charset name that cannot be resolved falls back to UTF-8.
            Charset charset = FileUtil.getCharsetOrUTF8(charsetName);
            return FileUtil.readLocalFile(fileName,prefix,maxChars,randomAccess,charset);
        }
    }
}
