package com.norsalor.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.util.log.Log;

import org.apache.tika.Tika;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File helpers of the engine. Several take a prefix that names the root a relative path is under:
 * 1 = the account root, 2 = the data archive root, 3 = the data temp root, 4 = the BridgeGate root; any other
 * value (-1) takes the path as it is.
 */
public class FileUtil {

    /**
     * Slashes, colon, * ? " < > | and control characters 0 to 31.
     */
    private static final Pattern BAD_NAME = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1F]");

    /** The path with every separator turned into this system's and doubled separators collapsed. */
    public static String makePathConsistant(String path) {
        if (path == null) return null;
        // The lookbehind keeps a leading "//", so "//host//share" becomes "//host/share".
        String p = path.replace('\\', '/').replaceAll("(?<!^)/{2,}", "/");
        return p.replace('/', File.separatorChar);
    }

    /** The path under the root that the prefix names (see the class comment). */
    public static String prefixFile(String fileName, int prefix) {
        BridgeGateController bc = BridgeGateController.getInstance();
        String root;
        switch (prefix) {
            case 1: root = bc.getAccountRootDir(); break;
            case 2: root = bc.getDataArchiveRootDir(); break;
            case 3: root = bc.getDataTempRootDir(); break;
            case 4: root = bc.getBridgeGateRootDir(); break;
            // Any other prefix only normalizes the separators.
            default: return makePathConsistant(fileName);
        }
        // A null file name gives the root itself.
        return makePathConsistant(root + File.separator + (fileName == null ? "" : fileName));
    }

    /** The path under the data archive root (where transaction data is kept). */
    public static String makeFilePath(String relative) {
        return prefixFile(relative, 2);
    }

    /** yyyy/MM/dd directory part of the archive for the date. */
    public static String getArchiveDateString(Date date) {
        // Uses this system's separator; a null date means now.
        return new SimpleDateFormat("yyyy" + File.separator + "MM" + File.separator + "dd").format(date == null ? new Date() : date);
    }

    public static boolean isAbsolutePath(String path) {
        // Slash, backslash and drive-letter forms count as absolute on every system, so Windows
        // paths are recognized on Unix too.
        return path != null && (new File(path).isAbsolute() || path.startsWith("/") || path.startsWith("\\") || path.matches("^[A-Za-z]:.*"));
    }

    public static String getFileNameFromPath(String path) {
        if (path == null) return null;
        String p = path.replace('\\', '/');
        // Without a separator the whole text is the name; a trailing separator gives "".
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** The directory part of the path (without the trailing separator), null when there is none. */
    public static String getPathFromFileName(String path) {
        if (path == null) return null;
        int i = path.replace('\\', '/').lastIndexOf('/');
        // "a/b/c.txt" gives "a/b" with the original separators; "c.txt" gives null.
        return i < 0 ? null : path.substring(0, i);
    }

    /** Splits a file name into name and extension; a missing name is refused. */
    public static String[] parseFileName(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) throw new IllegalArgumentException("No file name");
        int dot = fileName.lastIndexOf('.');
        // A leading dot, as in ".profile", means no extension; "a.tar.gz" gives {"a.tar", "gz"}.
        return dot <= 0 ? new String[] {fileName, ""} : new String[] {fileName.substring(0, dot), fileName.substring(dot + 1)};
    }

    public static boolean isFileExtMissing(String fileName) {
        String n = getFileNameFromPath(fileName);
        // A name ending in "." also counts as having no extension.
        return n == null || n.lastIndexOf('.') <= 0 || n.endsWith(".");
    }

    public static boolean isHTML(String fileName) {
        String n = fileName == null ? "" : fileName.toLowerCase();
        return n.endsWith(".html") || n.endsWith(".htm");
    }

    /** The name without the given extension(s) at its end. */
    public static String stripExtensions(String fileName, String ext) {
        String n = fileName;
        while (n != null && ext != null && !ext.isEmpty() && n.toLowerCase().endsWith(ext.toLowerCase())) n = n.substring(0, n.length() - ext.length());
        int i = n == null ? -1 : n.toLowerCase().lastIndexOf(ext.toLowerCase());
        // A remaining extension followed only by digits is cut as well: "report.bak3" with ".bak"
        // gives "report"; one at the very start is kept.
        return i > 0 && n.substring(i + ext.length()).matches("\\d*") ? n.substring(0, i) : n;
    }

    /** The first free backup extension (.bk1, .bk2, ...) for the file among the names listed. */
    public static String getNextBackUpExtension(String[] dirListing, String fileName, String ext) {
        List<String> names = dirListing == null ? new ArrayList<>() : Arrays.asList(dirListing);
        String base = getFileNameFromPath(fileName);
        int n = 1;
        while (names.contains(base + "." + ext + n)) n++;
        return "." + ext + n;
    }

    /** A glob (* and ?) as a regular expression matching the whole name, case-insensitively. */
    public static String getRegexFromGlob(String glob) {
        // Other characters are quoted, so "." and "+" are literal; the whole name must match
        // because callers use matches().
        StringBuilder sb = new StringBuilder("(?i)");
        for (char c : glob.toCharArray()) {
            if (c == '*') sb.append(".*");
            else if (c == '?') sb.append('.');
            else sb.append(Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    /** A glob over a full path: * and ? do not cross directory separators. */
    public static String getRegexFromGlobForFilename(String glob) {
        String sep = Pattern.quote(File.separator);
        StringBuilder sb = new StringBuilder();
        for (char c : glob.toCharArray()) {
            // On Windows the backslash must be escaped inside the character class.
            if (c == '*') sb.append("[^").append(File.separatorChar == '\\' ? "\\\\" : "/").append("]*");
            else if (c == '?') sb.append("[^").append(File.separatorChar == '\\' ? "\\\\" : "/").append("]");
            else if (String.valueOf(c).equals(File.separator)) sb.append(sep);
            else sb.append(Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    /** True when the mask names one file (no wildcards). */
    public static boolean isSimpleFileMask(String mask) {
        return mask != null && mask.indexOf('*') < 0 && mask.indexOf('?') < 0;
    }

    /** The files of the directory whose names match the glob. */
    public static File[] getFileListingFiltered(String dir, String glob) {
        // A null or empty glob matches every file.
        Pattern p = Pattern.compile(getRegexFromGlob(glob == null || glob.isEmpty() ? "*" : glob));
        File[] files = new File(dir).listFiles(f -> f.isFile() && p.matcher(f.getName()).matches());
        // listFiles gives null for a directory that does not exist; an empty array is returned
        // instead.
        return files == null ? new File[0] : files;
    }

    /** Names of the files in the directory that match the mask. */
    public static String[] getScannedFileList(String dir, String mask) {
        // Sorted by name; a null directory means the current one.
        return Arrays.stream(getFileListingFiltered(dir == null ? "." : dir, mask)).map(File::getName).sorted().toArray(String[]::new);
    }

    /** Every file under the directory. */
    public static ArrayList<File> getFileListing(File dir) {
        return new ArrayList<>(getFileListing(dir, true));
    }

    /** The files of the directory, and with recursive those of its sub-directories. */
    public static Collection<File> getFileListing(File dir, boolean recursive) {
        List<File> out = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            if (f.isFile()) out.add(f);
            else if (recursive && f.isDirectory()) out.addAll(getFileListing(f, true));
        }
        return out;
    }

    /** Files under the directory last modified more than the given days ago. */
    public static Collection<File> getFilesOlderThanRecursively(String dir, int days) {
        // The long constant keeps days * 86400000 from overflowing int.
        long cutoff = System.currentTimeMillis() - days * 86400000L;
        return getFileListing(new File(dir), true).stream().filter(f -> f.lastModified() < cutoff).collect(Collectors.toList());
    }

    /** Names in the directory under the prefix: "DIRECTORY" lists sub-directories, "ALL_FILE_TYPES" all files, else files with that extension. */
    public static String[] getDirectoryListing(String dir, int prefix, String extension) {
        File[] files = new File(prefixFile(dir, prefix)).listFiles();
        if (files == null) return new String[0];
        // The extension may be given with or without its dot; null lists every file.
        return Arrays.stream(files).filter(f -> "DIRECTORY".equals(extension) ? f.isDirectory()
                : f.isFile() && ("ALL_FILE_TYPES".equals(extension) || extension == null || f.getName().toLowerCase().endsWith(extension.toLowerCase().startsWith(".") ? extension.toLowerCase() : "." + extension.toLowerCase())))
                .map(File::getName).sorted().toArray(String[]::new);
    }

    /** Files under the directory whose names match the glob, newest first. */
    public static File[] sortFileListRecursively(String dir, String glob) {
        Pattern p = Pattern.compile(getRegexFromGlob(glob));
        return getFileListing(new File(dir), true).stream().filter(f -> p.matcher(f.getName()).matches())
                .sorted(Comparator.comparingLong(File::lastModified).reversed()).toArray(File[]::new);
    }

    public static File[] sortByLastModifiedTime(File[] files, boolean ascending) {
        // Sorts a copy; the caller's array is left as it is.
        File[] copy = files.clone();
        Comparator<File> c = Comparator.comparingLong(File::lastModified);
        Arrays.sort(copy, ascending ? c : c.reversed());
        return copy;
    }

    /** Removes the empty directories under and including dir. */
    public static void cleanupEmptyDirs(Path dir) throws IOException {
        File[] children = dir.toFile().listFiles();
        if (children != null) for (File c : children) if (c.isDirectory()) cleanupEmptyDirs(c.toPath());
        // Listed again because deleting empty children may have emptied this directory.
        children = dir.toFile().listFiles();
        // Files.delete throws when the directory cannot be removed.
        if (children != null && children.length == 0) Files.delete(dir);
    }

    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        // Stops at the first file that cannot be deleted; a sub-directory left behind makes this
        // directory's own delete fail.
        if (children != null) for (File c : children) if (c.isDirectory()) deleteDirectory(c); else if (!c.delete()) return false;
        return dir.delete();
    }

    public static void deleteFile(String path) throws IOException {
        Files.deleteIfExists(Paths.get(path));
    }

    /** Creates the directories of the path's parent. */
    public static void checkDirectoryPath(String path) {
        File parent = new File(path).getParentFile();
        // A failure is only logged; the write that follows then fails.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) Log.warn(FileUtil.class, "Unable to create " + parent);
    }

    /** True when the file is inside a .ssh directory (whose keys are never served). */
    public static boolean hasDotSshParent(File dir, String name) {
        // True for a name of ".ssh" itself or any ancestor with that name.
        return ".ssh".equals(name) || hasDotSshParent(dir);
    }

    public static boolean hasDotSshParent(File f) {
        for (File p = f; p != null; p = p.getParentFile()) if (".ssh".equals(p.getName())) return true;
        return false;
    }

    public static boolean validateFileName(String name) {
        // "." and ".." are refused so a name never refers to the directory itself or its parent.
        return name != null && !name.trim().isEmpty() && !BAD_NAME.matcher(name).find() && !name.equals(".") && !name.equals("..");
    }

    /** A directory name may hold separators but no parent steps or characters invalid in names. */
    public static boolean validateDirName(String name) {
        // No name means no sub-directory and is allowed.
        if (name == null || name.isEmpty()) return true;
        // Empty parts from doubled or leading separators are ignored; a ".." part is refused.
        for (String part : name.replace('\\', '/').split("/")) if (!part.isEmpty() && !validateFileName(part)) return false;
        return true;
    }

    /** A queue name: letters, digits and . _ - $ \ / only. */
    public static boolean validateQueueName(String name) {
        return name != null && name.matches("[A-Za-z0-9._\\-$\\\\/]+");
    }

    public static Charset getCharsetOrUTF8(String name) {
        try {
            return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
        } catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    public static byte[] readStreamAsBytes(InputStream in) throws IOException {
        return readStreamAsBytes(in, -1L);
    }

    /** The stream's bytes, at most max of them (all when max is negative). */
    public static byte[] readStreamAsBytes(InputStream in, long max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long left = max < 0 ? Long.MAX_VALUE : max;
        int n;
        // Each read is capped at the bytes still allowed, so exactly max bytes at most are kept;
        // left > 0 keeps the length above 0.
        while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
            out.write(buf, 0, n);
            left -= n;
        }
        return out.toByteArray();
    }

    public static byte[] readFileAsBytes(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    public static byte[] getBytesFromFile(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /** The file's lines in the encoding, joined by the separator. */
    public static String getFileAsFormattedString(String path, String lineSeparator, String encoding) throws IOException {
        return String.join(lineSeparator, Files.readAllLines(Paths.get(path), getCharsetOrUTF8(encoding)));
    }

    /** The file's text (at most maxChars characters when positive; the last ones when reading at random access, like a log tail). */
    public static String readLocalFile(String fileName, int prefix, int maxChars, boolean randomAccess, Charset charset) throws IOException {
        File f = new File(prefixFile(fileName, prefix));
        // Zero or less means the whole file.
        if (maxChars <= 0) return new String(Files.readAllBytes(f.toPath()), charset);
        if (randomAccess) {
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                // The tail is maxChars bytes, so with a multi-byte charset it holds fewer
                // characters.
                long start = Math.max(0, raf.length() - maxChars);
                byte[] b = new byte[(int) (raf.length() - start)];
                raf.seek(start);
                raf.readFully(b);
                return new String(b, charset);
            }
        }
        try (InputStream in = new FileInputStream(f)) {
            // Reads up to 4 bytes per character, then cuts to maxChars: maxChars 100 reads at most
            // 400 bytes.
            String s = new String(readStreamAsBytes(in, maxChars * 4L), charset);
            return s.length() > maxChars ? s.substring(0, maxChars) : s;
        }
    }

    public static File writeFile(byte[] data, String fileName, int prefix) throws IOException {
        File f = new File(prefixFile(fileName, prefix));
        checkDirectoryPath(f.getPath());
        // Creates the file or truncates an existing one.
        Files.write(f.toPath(), data);
        return f;
    }

    /** Copies the file at the source path to the file under the prefix. */
    public static File writeFile(String sourcePath, String fileName, int prefix) throws IOException {
        try (InputStream in = new FileInputStream(sourcePath)) {
            writeToFile(in, prefixFile(fileName, prefix));
        }
        // The same prefixed path that was written.
        return new File(prefixFile(fileName, prefix));
    }

    public static void writeToFile(InputStream in, String path) throws IOException {
        checkDirectoryPath(path);
        // An existing target is overwritten.
        Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void setFileLastModified(String fileName, int prefix, long time) {
        File f = new File(prefixFile(fileName, prefix));
        if (!f.setLastModified(time)) Log.warn(FileUtil.class, "Unable to set the time of " + f);
    }

    /** Copies the file inside the file transaction (undone with it). */
    public static void copyFileEx(String from, String to, com.norsalor.bridgegate.atomic.Transaction trx) throws Exception {
        try (OutputStream out = trx.openOutputStream(new File(to))) {
            Files.copy(Paths.get(from), out);
        }
    }

    /** Temporary directory of the named service (DATA_TEMP/NAME), created on demand. */
    public static String getTempFileLocation(String service) {
        File dir = new File(BridgeGateController.getInstance().getDataTempRootDir(), service);
        if (!dir.isDirectory() && !dir.mkdirs()) Log.warn(FileUtil.class, "Unable to create " + dir);
        return dir.getPath();
    }

    /** A new, unused file name in the service's temporary directory. */
    public static String getTempFileName(String service, String prefix, String ext) throws IOException {
        String suffix = ext == null || ext.isEmpty() ? "" : ext.startsWith(".") ? ext : "." + ext;
        // File.createTempFile needs a prefix of at least three characters, so shorter ones are
        // padded with "___"; the file is created empty.
        return File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, suffix, new File(getTempFileLocation(service))).getPath();
    }

    /** Temporary directory of the transaction's account and workflow group, created on demand. */
    public static String getComGroupIOTemp(Transaction t) {
        // Nested as account/workflow group under DATA_TEMP.
        return getTempFileLocation(t.getAccountName() + File.separator + t.getWorkflowGroupName());
    }

    /** Waits until the file's size stops changing (another process finished writing it). */
    public static void waitForFileToFinishWriting(File f) throws InterruptedException {
        long last = -1;
        // Returns once the size is the same twice, 500 ms apart, or the file is gone; a file that
        // is not growing costs one sleep.
        while (f.exists() && f.length() != last) {
            last = f.length();
            Thread.sleep(500);
        }
    }

    /** The content type found by looking at the file's bytes. */
    public static String getFileTypeFromTika(File f) throws IOException {
        // A new Tika per call.
        return new Tika().detect(f);
    }

    /** The content type from the bytes, with the file name as a hint. */
    public static String getFileType(File f, String fileName) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return new Tika().detect(in, fileName);
        }
    }

    /** Every file under the root with the SHA-256 of its content (hex). */
    public static Stream<Tuple2<Path, String>> getSHAsForFileTree(Path root) throws IOException {
        List<Tuple2<Path, String>> out = new ArrayList<>();
        // The walk is closed here; the list is filled before returning, so the returned stream
        // holds no open directory.
        try (Stream<Path> files = Files.walk(root)) {
            // The cast lets a for-each loop walk the stream, so the IOException of readAllBytes
            // reaches the caller.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                try {
                    // A fresh digest per file; the whole file is read into memory.
                    byte[] d = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(p));
                    StringBuilder sb = new StringBuilder();
                    // %02x keeps the leading zero, e.g. 0x0a gives "0a".
                    for (byte b : d) sb.append(String.format("%02x", b));
                    out.add(Tuple2.of(p, sb.toString()));
                } catch (java.security.NoSuchAlgorithmException e) {
                    // Every Java platform must provide SHA-256, so this is not expected to happen.
                    throw new IllegalStateException(e);
                }
            }
        }
        return out.stream();
    }
}
