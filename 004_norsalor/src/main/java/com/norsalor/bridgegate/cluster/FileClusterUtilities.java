package com.norsalor.bridgegate.cluster;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.hazelcast.core.Member;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.cluster.proxy.ClusterProxy;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.oam.synchronizer.FileStats;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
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

    @Override
    public String getFile(String ipAddress, String filePath, int path, int timeout, boolean readRaw) {
        return null;
    }

    @Override
    public byte[] getFileAsBinary(String ipAddress, String filePath, int path) {
        return null;
    }

    @Override
    public HashMap getFileWithStats(String s, int i, int i2, String s2) {
        return null;
    }

    @Override
    public HashMap getFileWithStatsFromHistory(String s, int i, int i2, String s2) {
        return null;
    }

    @Override
    public Map<String, String> locateFileFromHistory(String s, int i, long l, String s2) {
        return null;
    }

    @Override
    public void writeFileToAllServers(String s, String s2, int i) throws BridgeGateException {
    }

    @Override
    public void writeFileToAllServers(byte[] bytes, String s, int i) throws BridgeGateException {
    }

    @Override
    public void writeFileToServer(String s, String s2, String s3, int i) {
    }

    @Override
    public void writeFileToServer(String s, String s2, String s3, int i, String s4) throws BridgeGateException {
    }

    @Override
    public void writeFileToServer(String s, byte[] bytes, String s2, int i) throws BridgeGateException {
    }

    @Override
    public void deleteFileFromAllServers(String s, int i) {
    }

    @Override
    public boolean deleteFile(String s) {
        return false;
    }

    @Override
    public boolean deleteFile(String fileName, int prefix) {
        return false;
    }

    @Override
    public void writeFile(String s, String s2, int i) throws BridgeGateException {
    }

    @Override
    public void writeFile(String s, String s2, int i, String s3) throws BridgeGateException {
    }

    @Override
    public void writeFile(byte[] bytes, String s, int i) throws BridgeGateException {
    }

    @Override
    public String locateFile(String s, int i, long l) {
        return null;
    }

    @Override
    public String locateFile(String s, int i, long l, String s2) {
        return null;
    }

    @Override
    public void clearTemplateCache() {
    }

    @Override
    public String locateFile(String fileName, int path, long timeoutSeconds, boolean searchLocalOnly, String vendor) {
        return null;
    }

    @Override
    public byte[] locateFileAsBinary(String fileName, int path) {
        return null;
    }

    @Override
    public byte[] locateFileAsBinaryFromHistory(String fileName, int path) {
        return null;
    }

    @Override
    public String prefixFile(String fileName, int prefix) {
        return FileUtil.prefixFile(fileName,prefix);
    }

    @Override
    public void setFileLastModified(String absolutePath, int timeoutSeconds, long lastModified) {

    }

    @Override
    public ArrayList<FileStats> getFileStatsForDirectory(String directoryPath, String includeFileTypes, List<String> errorList) {
        return null;
    }

    @Override
    public ArrayList getFileStatsForDirectory(String directoryPath, String includeFileTypes) {
        return null;
    }

    @Override
    public String[] getDirectoryListing(String path, int timeout, String vendor) {
        return null;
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
        return null;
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

    }

    @Override
    public void copyFilesOnServer(String filePath, String fileFilter, String newFilePath, int path) throws BridgeGateException {

    }

    @Override
    public byte[] getFileAsBinary(String s, int i) {
        return null;
    }

    @Override
    public byte[] getFileAsBinaryFromHistory(String s, int i) {
        return null;
    }


    @Override
    public void createDirectory(String s, int i) throws BridgeGateException {
    }

    @Override
    public void createDirOnServer(String s, String s2, int i) throws BridgeGateException {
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
