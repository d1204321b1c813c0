/*
 * Runs one file-system task per call, chosen by the FEATURE argument: counting matching files,
 * reading the first match's attributes, renaming, moving one file or a sorted batch, deleting
 * files by mask, pruning empty subdirectories, removing a whole directory tree, or finding
 * repeated file names. execute normalises the location and mask, logs the inputs, then hands off
 * to at most one feature method. Features that produce values write them into the shared retVal
 * map, which execute returns, and every feature reports progress as status messages on the current
 * workflow item. Names are matched either by a flat directory listing or by an Ant
 * DirectoryScanner when the mask needs recursion or holds several patterns. The two argument-list
 * overloads tell the host which inputs and outputs each feature uses.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FileFilter;
import com.norsalor.bridgegate.WildcardFileFilter;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.comparator.ExtensionFileComparator;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.comparator.SizeFileComparator;
import org.apache.tools.ant.DirectoryScanner;

public class FileUtilityPlugin extends PluginBase {

    private static final long serialVersionUID = 1L;
    /**
     * Both constants are FEATURE values compared with equals in execute and offered in the option
     * lists, so changing the text changes what configured workflows must send.
     */
    public static final String DELETE_DIRECTORIES = "Delete Empty Directories";
    public static final String CHECK_DUPLICATES = "Check For Duplicate Files";
    /**
     * Depth limit for recursiveDelete: a call at depth d (start is 0) returns false without
     * listing when d > 50, so a directory 51 levels down is never examined or deleted, and its
     * parent then stays non-empty.
     */
    protected Integer MAX_RECURSION_COUNT = 50;
    /**
     * Text placed in the status message when a directory is kept because it still has entries.
     */
    public static final String DIR_NOT_EMPTY = "Directory not empty";

    /**
     * Output map shared by all features and returned by execute; it is never cleared, so keys a
     * feature does not reset keep values from an earlier call on the same instance.
     */
    HashMap<String, String> retVal = new HashMap<String, String>();


    @Override
    public String getPluginDescription() {
        return LocalizedText.encodeKey("PLUGIN_DESC_FILE_UTILITY_PLUGIN");
    }


	/**
	 * Returns true when os.name contains "windows" in any case; bRet starts true, so a failure
	 * reading the property also selects the Windows branch.
	 */
	private boolean isWindows( )  {
		boolean bRet = true;
		try {
			String OS = System.getProperty("os.name").toLowerCase();
			bRet = OS.contains("windows");
		}
		catch ( Throwable th ) {
			Log.debug(FileUtilityPlugin.class, " isWindows() Exception getting system property ", th );
		}
		return bRet;
	}


    /**
     * Manual run: builds a fresh session and a Move Files request that moves up to 20 matches of
     * *.* sorted largest first, then calls execute directly.
     */
    public static void main(String[] args) {
        //For testing
        FileUtilityPlugin p = new FileUtilityPlugin();
        p.setWfSession(new WFSession());

        HashMap<String, String> m = new HashMap<String, String>();
        m.put("FEATURE", "Move Files");
        m.put("FILE_LOCATION", "/Users/sampleuser/testmove");
        m.put("FILE_NAME_MASK", "*.*");
        m.put("DESTINATION_LOCATION", "/Users/sampleuser/testmove_result");
        m.put("NUMBER_OF_FILES", "20");
        m.put("SORT_BY", "SIZE_COMPARATOR_DESC");

        p.execute(m);
    }

    /**
     * Only FILE_LOCATION is expanded with session variables; both location and mask then go
     * through makePathConsistant when not null, and null is passed on unchanged for the feature
     * methods to report.
     */
    @Override
    public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {
        Log.debug(getWfKey(), this.getClass(), "<FileUtilityPlugin> Executing Plugin Logic");

        String fileLocation = args.get("FILE_LOCATION");
        fileLocation = wfSession.expandWithSessionVars(wfItemId, fileLocation);
        fileLocation = (fileLocation != null) ? FileUtil.makePathConsistant(fileLocation) : fileLocation;

        String fileMask = args.get("FILE_NAME_MASK");
        fileMask = (fileMask != null) ? FileUtil.makePathConsistant(fileMask) : fileMask;

        String feature = args.get("FEATURE");
        String invalue1 = args.get("IN_VALUE1");
        String invalue2 = args.get("IN_VALUE2");

        appendStatusMessage("FileUtilityPlugin FEATURE: " + feature);
        appendStatusMessage("FileUtilityPlugin FILE_LOCATION: " + fileLocation);
        appendStatusMessage("FileUtilityPlugin FILE_NAME_MASK: " + fileMask);
        appendStatusMessage("FileUtilityPlugin IN_VALUE1: " + ((invalue1 == null) ? "" : invalue1));
        appendStatusMessage("FileUtilityPlugin IN_VALUE2: " + ((invalue2 == null) ? "" : invalue2));

        //Default is file count
        if (feature == null || feature.isEmpty()) {
            feature = "File Count";
        }

        // Feature names are matched exactly and case-sensitively; an unrecognised name runs
        // nothing and execute returns retVal as it stands.
        if ("File Count".equals(feature)) {
            doFeature_Count(fileLocation, fileMask, invalue1, invalue2);
        } else if ("Get File Attributes".equals(feature)) {
            doFeature_Attributes(fileLocation, fileMask, invalue1, invalue2);
        } else if ("Rename File".equals(feature)) {
            doFeature_Rename(args);
        } else if ("Move Files".equals(feature)) {
            String dest = args.get("DESTINATION_LOCATION");
            appendStatusMessage("FileUtilityPlugin DESTINATION_LOCATION: " + dest);
            String mvcnt = args.get("NUMBER_OF_FILES");
            String sortBy = args.get("SORT_BY");
            appendStatusMessage("FileUtilityPlugin NUMBER_OF_FILES: " + mvcnt);

            doFeature_MoveFiles(fileLocation, fileMask, dest, mvcnt, sortBy);
        } else if ("Delete File".equals(feature)) {
            doFeature_Delete(args);
        } else if (DELETE_DIRECTORIES.equals(feature)) {
            deleteEmptyDirectories(fileLocation);
        } else if (CHECK_DUPLICATES.equals(feature)) {
            if (fileMask == null || fileMask.isEmpty()) {
                fileMask = "**/*";
            }
            checkDuplicates(fileLocation, fileMask);
        } else if ("Move File".equals(feature)) {
            doFeature_Move(args);
        } else if ("Delete Directory".equals(feature)) {
            doFeature_Delete_Directories(fileLocation);
        }

        // The same map instance is returned on every call.
        return retVal;
    }


    /**
     * Existence is checked first so a missing directory is reported as a status, not an error; any
     * later exception, including the validation exceptions, is caught below and reported with
     * appendErrorMessage instead of being thrown.
     */
    private void doFeature_Delete_Directories(String fileLocation) {
        try {
            appendStatusMessage("FileUtilityPlugin DELETE_DIRECTORY: " + fileLocation);
            if (!new File(fileLocation).exists()){
                appendStatusMessage("FileUtilityPlugin DELETE_DIRECTORY: directory not exists " + fileLocation);
                return;
            }
            // Throws for a blank location, a non-directory, an unreadable directory or a system
            // directory; the catch below turns that into an error message.
            File directory = validateAndFetchDirectory(fileLocation);
            if (directory!=null){
                String delCommand = "";
                ProcessBuilder pb = null;
                if ( isWindows() ) {
                    // On Windows the RD command text is only built for the status log; deletion is
                    // done in-process by deleteTree, and the method returns before the process
                    // code below.
                    delCommand = String.format("RD %s /S /Q", "\"" + directory.getAbsolutePath() + "\"");
                    appendStatusMessage("delCommand="+delCommand);
                    // tree removed directly so the path never passes through cmd.exe
                    deleteTree(directory.toPath());
                    appendStatusMessage("Commend exit status=0");
                    return;
                }
                else {
                    // This string is likewise only logged; the ProcessBuilder receives rm, -r and
                    // the path as three separate arguments.
                    delCommand = String.format("rm -r %s", "\"" + directory.getAbsolutePath() + "\"");
                    // path passed as a separate argument so the shell never interprets it
                    pb = new ProcessBuilder("rm", "-r", directory.getAbsolutePath());
                }


                appendStatusMessage("delCommand="+delCommand);

                // Merging stderr into stdout lets the single reader below collect rm's error text
                // as well, so it reaches the status messages.
                pb.redirectErrorStream(true);

                Process process = pb.start();

                //to get command exit/error status
                BufferedReader inStreamReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                // The process output is read before waitFor, so it is logged before the exit
                // status.
                String line = inStreamReader.readLine();
                while(line != null ) {
                    appendStatusMessage(line);
                    line = inStreamReader.readLine();
                }

                // waitFor blocks until rm ends; a non-zero exit status is only logged, not turned
                // into an error.
                int shellExitStatus = process.waitFor();
                appendStatusMessage("Commend exit status="+shellExitStatus);


            }
        } catch (Exception e) {
            // Also catches InterruptedException from waitFor and IOException from start or
            // deleteTree; nothing is rethrown to execute.
            appendErrorMessage("Error Deleting File/Folder " + e.getMessage());
        }
    }

    /**
     * Walks the tree depth-first: files are deleted as they are visited and each directory is
     * deleted in postVisitDirectory, after all of its entries are gone, so the root goes last.
     */
    private void deleteTree(Path root) throws IOException {
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Clearing the DOS read-only flag lets Files.delete remove read-only files; this
                // attribute view exists on DOS-style file systems, which is where this method is
                // called.
                Files.setAttribute(file, "dos:readonly", false, LinkOption.NOFOLLOW_LINKS);
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // A non-null exc means listing the directory failed; rethrowing stops the walk
                // instead of trying to delete a directory whose contents were not all removed.
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }


    /*
     * Falls back to IN_VALUE1/IN_VALUE2 when the location or mask is not set
     */
    private void doFeature_Attributes(String fileLocation, String fileMask, String inValue1, String inValue2) throws BridgeGateException {
        // usedArgs is false only when location and mask are both non-null, even if empty;
        // otherwise each null or empty one is replaced by IN_VALUE1 or IN_VALUE2. Example:
        // location "/data", mask null, IN_VALUE2 "*.csv" gives mask "*.csv" with usedArgs true, so
        // any error names the IN_VALUE keys.
        boolean usedArgs = true;
        if (fileLocation != null && fileMask != null) {
            usedArgs = false;
        } else {
            if ((fileLocation == null || fileLocation.isEmpty()) && inValue1 != null) {
                fileLocation = inValue1;
            }
            if ((fileMask == null || fileMask.isEmpty()) && inValue2 != null) {
                fileMask = inValue2;
            }
        }
        doFeature_Attributes(fileLocation, fileMask, usedArgs);
    }

    /*
     * Resets the return values to avoid residual info being returned
     * if no file/directory is found.
     */
    private void doFeature_Attributes(String fileLocation, String fileMask, boolean usedArgs) {
        // Every attribute key is reset first, so a call that finds nothing returns FILE_FOUND
        // FALSE and empty values instead of results from a previous run.
        retVal.put("FILE_COUNT", "0");
        retVal.put("FILE_FOUND", "FALSE");
        retVal.put("CREATED_DATE", "");
        retVal.put("MODIFIED_DATE", "");
        retVal.put("FILE_LOCATION", "");
        retVal.put("FILENAME", "");
        retVal.put("FILE_SIZE", "");

        String[] files = null;
        if (fileLocation != null && fileMask != null && !fileLocation.isEmpty() && !fileMask.isEmpty()) {

            File dir = new File(fileLocation);
            if (dir.isDirectory() && dir.canRead()) {

                try {
                    // A failed scan is printed and leaves files null, so the reset values above
                    // are returned.
                    files = getScannedFileList(fileLocation, fileMask);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (files != null && files.length > 0) {
                    // file is found!
                    try {
                        // Only the first returned name is read; its order is whatever the listing
                        // or scanner yields. Scanner names can include subdirectories, so the path
                        // is resolved under the location.
                        java.nio.file.Path path = Paths.get(fileLocation, files[0]);
                        BasicFileAttributeView bv = Files.getFileAttributeView(path, BasicFileAttributeView.class);
                        BasicFileAttributes ba;
                        ba = bv.readAttributes();

                        if (ba != null) {
                            // FILE_COUNT is the number of matches, while the dates, location, name
                            // and size describe only files[0].
                            retVal.put("FILE_COUNT", (files.length + ""));
                            retVal.put("FILE_FOUND", "TRUE");
                            // "HH" is the hour on a 24-hour clock (00-23). A file changed at 13:05
                            // shows as 13:05.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                            retVal.put("CREATED_DATE", formatter.format(new Date(ba.creationTime().toMillis())).toString());
                            retVal.put("MODIFIED_DATE", formatter.format(new Date(ba.lastModifiedTime().toMillis())).toString());
                            // Example: location "/in" and scanner name "sub/a.txt" give
                            // FILE_LOCATION "/in/sub" and FILENAME "a.txt".
                            retVal.put("FILE_LOCATION", path.getParent().toString());
                            retVal.put("FILENAME", path.getFileName().toString());
                            retVal.put("FILE_SIZE", (ba.size() + ""));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (usedArgs) {
                // usedArgs chooses message keys that name IN_VALUE1 instead of the location
                // argument, matching where the value came from.
                addStatusMessage(LocalizedText.encodeKey("ERR_INVALID_IN_VALUE1_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
            } else {
                addStatusMessage(LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
            }
        } else if (usedArgs) {
            if (fileLocation == null || fileLocation.isEmpty()) {
                addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE1_SET_FOR_FILE_UTILITY_PLUGIN"));
            }
            if (fileMask == null || fileMask.isEmpty()) {
                addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE2_SET_FOR_FILE_UTILITY_PLUGIN"));
            }
        } else {
            if (fileLocation == null || fileLocation.isEmpty()) {
                addStatusMessage(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
            }
            if (fileMask == null || fileMask.isEmpty()) {
                addStatusMessage(LocalizedText.encodeKey("NO_MASK_SET_FOR_FILE_UTILITY_PLUGIN"));
            }
        }
    }

    /**
     * IN_VALUE1 is the full source path and IN_VALUE2 the destination directory; the moved file
     * keeps its own name.
     */
    private void doFeature_Move(HashMap<String, String> args) {
        String fromFile = args.get("IN_VALUE1");
        String toPath = args.get("IN_VALUE2");
        // The source is normalised before its name is taken; a null source gives an empty name
        // here.
        String fileName = FileUtil.getFileNameFromPath(fromFile != null ? FileUtil.makePathConsistant(fromFile) : "");
        // Example: source "/in/a.txt" and destination "/out" give "/out/a.txt" with the platform
        // separator.
        String toFullPath = toPath + File.separator + fileName;

        wfSession.getWfItemById(wfItemId).appendStatusMessage("Moving File from [" + fromFile + "] to [" + toFullPath + "]");
        if (!Files.exists(Paths.get(fromFile))) {
            wfSession.getWfItemById(wfItemId).appendStatusMessage("Cannot move, 'from' file [" + fromFile + "] does not exist");
            return;
        }

        String exceptionMesssage = "";
        Path resultPath = null;
        try {
            // Creates the destination and any missing parents; an existing directory is left as
            // is.
            Files.createDirectories(Paths.get(toPath));
            // REPLACE_EXISTING overwrites a file already at the target; the move is not requested
            // as atomic.
            resultPath = Files.move(Paths.get(fromFile), Paths.get(toFullPath), StandardCopyOption.REPLACE_EXISTING);
        } catch (UnsupportedOperationException uoe) {
            exceptionMesssage = "Exception: " + uoe.getMessage();
            uoe.printStackTrace();
        } catch (FileAlreadyExistsException faee) {
            exceptionMesssage = "Exception: " + faee.getMessage();
            faee.printStackTrace();
        } catch (DirectoryNotEmptyException dnee) {
            exceptionMesssage = "Exception: " + dnee.getMessage();
            dnee.printStackTrace();
        } catch (AtomicMoveNotSupportedException amnse) {
            exceptionMesssage = "Exception: " + amnse.getMessage();
            amnse.printStackTrace();
        } catch (IOException ioe) {
            exceptionMesssage = "Exception: " + ioe.getMessage();
            ioe.printStackTrace();
        } catch (SecurityException se) {
            exceptionMesssage = "Exception: " + se.getMessage();
            se.printStackTrace();
        }

        // Success is judged by the returned path existing afterwards; on failure the text of the
        // caught exception is appended.
        if (resultPath == null || !Files.exists(resultPath)) {
            wfSession.getWfItemById(wfItemId).appendStatusMessage("File Move failed. " + exceptionMesssage);
        } else {
            wfSession.getWfItemById(wfItemId).appendStatusMessage("File successfully moved to:  " + resultPath);
        }
    }


    /*
     * Resets the return values to avoid residual info being returned
     * if no file/directory is found or it is invalid
     */
    private void doFeature_MoveFiles(String fileLocation, String fileMask, String destLocation, String moveCnt, String sortBy) {

        Path resultPath;

        // The inputs are logged before any validation, so even a rejected request leaves this line
        // in the status.
        wfSession.getWfItemById(wfItemId).appendStatusMessage("Moving Files from [" + fileLocation + "] to [" + destLocation + "]");

        String exceptionMesssage = "";

        resultPath = null;
        // FILE_COUNT is reset so a run that lists nothing reports 0 instead of a previous value.
        retVal.put("FILE_COUNT", "0");
        File[] files = null;
        int moveFileCount = 0;
        int fileCnt = 0;

        try {
            // A non-numeric count is reported and leaves moveFileCount at 0, so files are still
            // listed and counted but none are moved. Example: "abc" gives FILE_COUNT n and "No
            // files were moved".
            moveFileCount = Integer.parseInt(moveCnt);
        } catch (Exception ne) {
            addStatusMessage("Move count invalid: " + moveCnt);
        }

        // Location, mask, destination and count must all be present before anything is listed.
        if (fileLocation != null && fileMask != null && !fileLocation.isEmpty() && !fileMask.isEmpty()
                && destLocation != null && !destLocation.isEmpty() && moveCnt != null && !moveCnt.isEmpty()) {

            try {
                // A location that is not a directory makes the listing null and sorting it throws;
                // that is caught here and files stays null, giving FILE_COUNT 0.
                files = getFilesSorted(fileLocation, fileMask, sortBy);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (files != null) {
                fileCnt = files.length;
                retVal.put("FILE_COUNT", (fileCnt + ""));
            } else {
                retVal.put("FILE_COUNT", "0");
            }
        } else {
            if (fileLocation == null || fileLocation.isEmpty()) {
                addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE1_SET_FOR_FILE_UTILITY_PLUGIN"));
            }
            if (fileMask == null || fileMask.isEmpty()) {
                addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE2_SET_FOR_FILE_UTILITY_PLUGIN"));
            }
        }

        int i = 0;
        try {
            if (files != null) {
                // The destination is created once before the loop; if that fails the outer catch
                // leaves i at 0.
                Files.createDirectories(Paths.get(destLocation));
                // move eligible files
                for (i = 0; i < fileCnt; i++) {
                    // Only the first moveFileCount files in sorted order are tried, then the loop
                    // breaks. Example: 5 files and count 3 end with i = 3 and REMAINING_COUNT 2;
                    // count 20 with 5 files ends with i = 5 and 0 remaining.
                    if (i < moveFileCount) {
                        try {
                            // Each file keeps its name in the destination and REPLACE_EXISTING
                            // overwrites a file of that name there.
                            resultPath = Files.move(Paths.get(files[i].getAbsolutePath()),
                                    Paths.get(destLocation + File.separator + files[i].getName()), StandardCopyOption.REPLACE_EXISTING);

                            if (resultPath == null || !Files.exists(resultPath)) {
                                wfSession.getWfItemById(wfItemId).appendStatusMessage("File Move failed. " + exceptionMesssage);
                            } else {
                                wfSession.getWfItemById(wfItemId).appendStatusMessage("File successfully moved to:  " + resultPath);
                            }
                        } catch (UnsupportedOperationException uoe) {
                            // Each failure is recorded and the loop moves on; i still advances, so
                            // MOVE_COUNT counts attempts, and only the last error message is
                            // reported at the end.
                            exceptionMesssage = "Exception: " + uoe.getMessage();
                            continue;
                        } catch (FileAlreadyExistsException faee) {
                            exceptionMesssage = "FileAlreadyExistsException: " + faee.getMessage();
                            continue;
                        } catch (DirectoryNotEmptyException dnee) {
                            exceptionMesssage = "Exception: " + dnee.getMessage();
                            dnee.printStackTrace();
                            continue;
                        } catch (AtomicMoveNotSupportedException amnse) {
                            exceptionMesssage = "Exception: " + amnse.getMessage();
                            amnse.printStackTrace();
                            continue;
                        } catch (NoSuchFileException nioe) {
                            exceptionMesssage = "File Not found Exception: " + nioe.getMessage();
                            continue;
                        } catch (IOException ioe) {
                            exceptionMesssage = "Exception: " + ioe.getMessage();
                            ioe.printStackTrace();
                            continue;
                        } catch (SecurityException se) {
                            exceptionMesssage = "SecurityException: " + se.getMessage();
                            se.printStackTrace();
                            continue;
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception se) {
            // Catches failures outside the per-file block, such as creating the destination
            // directory.
            exceptionMesssage = "Exception: " + se.getMessage();
            se.printStackTrace();
        }

        // i holds the index where the loop stopped, which is the number of files tried.
        retVal.put("MOVE_COUNT", i + "");
        retVal.put("REMAINING_COUNT", "0");
        // REMAINING_COUNT stays "0" when nothing was tried; otherwise it is the listed total minus
        // i.
        if (i == 0) {
            wfSession.getWfItemById(wfItemId).appendStatusMessage("No files were moved.");
        } else {
            retVal.put("REMAINING_COUNT", (fileCnt - i) + "");
            wfSession.getWfItemById(wfItemId).appendStatusMessage("Moved " + i + " Files. Files remaining = " + (fileCnt - i));
        }
        if (exceptionMesssage.length() > 0) {
            appendErrorMessage(exceptionMesssage);
        }
    }

    /**
     * IN_VALUE1 is the current path and IN_VALUE2 the full new path, not only a name.
     */
    private void doFeature_Rename(HashMap<String, String> args) {
        String from = args.get("IN_VALUE1");
        String to = args.get("IN_VALUE2");
        wfSession.getWfItemById(wfItemId).appendStatusMessage("Renaming File from [" + from + "] to [" + to + "]");
        File fromFile = new File(from);
        File toFile = new File(to);
        if (!fromFile.exists()) {
            wfSession.getWfItemById(wfItemId).appendStatusMessage("Cannot rename, 'from' file [" + from + "] does not exist");
            return;
        }

        // File.renameTo reports failure by returning false rather than throwing, and its
        // behaviour, such as across file systems or onto an existing target, depends on the
        // platform.
        boolean b = fromFile.renameTo(toFile);
        if (!b) {
           wfSession.getWfItemById(wfItemId).appendStatusMessage("File Rename failed.");
        } else {
            wfSession.getWfItemById(wfItemId).appendStatusMessage("File Rename was successful");
        }
    }


    /**
     * Unlike the count and attribute features, bad input here throws, so the error reaches the
     * caller of execute.
     */
    private void doFeature_Delete(HashMap<String, String> args) throws BridgeGateException {
        String status;

        String fileLocation = args.get("FILE_LOCATION");
        fileLocation = (fileLocation != null) ? FileUtil.makePathConsistant(fileLocation) : fileLocation;

        String fileMask = args.get("FILE_NAME_MASK");
        fileMask = (fileMask != null) ? FileUtil.makePathConsistant(fileMask) : fileMask;

        wfSession.getWfItemById(wfItemId).appendStatusMessage("Deleting Files. Location: " + fileLocation + " File Mask: " + fileMask);

        if (fileLocation == null || fileLocation.trim().length() == 0) {
            throw new BridgeGateException(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
        } else if (fileMask == null || fileMask.trim().length() == 0) {
            throw new BridgeGateException(LocalizedText.encodeKey("NO_MASK_SET_FOR_FILE_UTILITY_PLUGIN"));
        } else {
            File dir = new File(fileLocation);
            if (!dir.isDirectory() || !dir.canRead()) {
                throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
            } else {
                // System directories, including the controller's root, are refused before anything
                // is listed.
                if (isSystemDirectory(fileLocation)) {
                    throw new BridgeGateException(LocalizedText.encodeKey("SYSTEM_FILE_UTILITY_PLUGIN") + " " + fileLocation);
                }

                // dir.list returns names in this directory only, not in subdirectories, filtered
                // by the mask.
                String[] files = dir.list(new FileFilter(fileMask, true));
                if (files != null) {
                    // FILE_COUNT is the number of matched names, not the number actually deleted;
                    // each outcome is logged per file.
                    retVal.put("FILE_COUNT", files.length + "");

                    for (int i = 0; i < files.length; i++) {
                        status = "Success";
                        try {
                            File f = new File(fileLocation + File.separatorChar + files[i]);
                            // File.delete returns false instead of throwing for most failures,
                            // including a directory that still has entries.
                            boolean tf = f.delete();
                            if (!tf) {
                                status = "failed";
                            }
                        } catch (Exception ee) {
                            status = "failed. " + ee.getMessage();
                        }
                        wfSession.getWfItemById(wfItemId).appendStatusMessage("Deleting file: " + fileLocation + File.separatorChar + files[i] + " - " + status);
                    }
                } else {
                    wfSession.getWfItemById(wfItemId).appendStatusMessage("No Files found to delete. Location: " + fileLocation + " File Mask: " + fileMask);
                    retVal.put("FILE_COUNT", "0");
                }
            }
        }

    }

    /**
     * deletes empty directories below the given location; the starting directory itself is kept.
     * no deletions if subDir is not empty
     */

    protected void deleteEmptyDirectories(String fileLocation)
            throws BridgeGateException {
        wfSession.getWfItemById(wfItemId).appendStatusMessage("Deleting Directories. Starting Location: " + fileLocation);
        // Throws for a blank, unreadable, non-directory or system location, so the call fails
        // before any deletion.
        File directory = validateAndFetchDirectory(fileLocation);

        if (directory != null) {
            List<File> dirDeleted = new ArrayList<File>();
            // deleteSelfWhenEmpty is false for the top call, so the starting directory is kept;
            // FILE_COUNT is the number of directories removed below it.
            recursiveDelete(directory, true, 0, dirDeleted, false);
            retVal.put("FILE_COUNT", dirDeleted.size() + "");
        } else {
            retVal.put("FILE_COUNT", "0");
        }
    }

    /**
     * @param deleteSelfWhenEmpty false on first pass, true for all others; allows search from top down,
     *                            but delete from bottom up.
     */
    private boolean recursiveDelete(File directory, boolean totalStatus, int recursionCount, final List<File> filesDeleted, final boolean deleteSelfWhenEmpty) {
        // The post-increment compares the incoming depth and passes depth + 1 to the children.
        if (recursionCount++ > MAX_RECURSION_COUNT) {
            return false;
        }
        // recursively delete from bottom up
        boolean success = true;
        // listFiles returns null when the directory cannot be read; it is then kept and reported.
        File[] children = directory.listFiles();
        if (children == null) {
            addStatusMessage("Not Deleting directory: " + directory.getAbsolutePath() + " - cannot be listed");
            return false;
        }
        // Children are handled before this directory's own emptiness check, so empty chains go
        // bottom up. Example: empty a/b/c deletes c, then b, then a; success is combined with &=,
        // so later siblings are still processed after a failure.
        for (final File child : children) {
            if (child.isDirectory()) {
                // Recursive here
                success &= recursiveDelete(child, totalStatus, recursionCount, filesDeleted, true);
            }
        }
        // The top call skips this block; every deeper directory is deleted only if it has no
        // entries left after its children were handled.
        if (deleteSelfWhenEmpty) {
            boolean deleted = deleteDirectoryIfEmpty(directory);
            if (deleted) {
                filesDeleted.add(directory);
            }
            success &= deleted;
        }
        // totalStatus is passed down unchanged, so the result is false if any directory was kept
        // or could not be deleted.
        return (totalStatus & success);
    }

    /**
     * Lists again, after recursiveDelete has already removed any empty subdirectories.
     */
    private boolean deleteDirectoryIfEmpty(File directory) {
        File[] children = directory.listFiles();
        if (children != null && children.length == 0) {
            return deleteDirectory(directory);
        } else {
            int childCount = children.length;
            // The count covers every entry, files and subdirectories alike, and picks "file" only
            // for a single entry.
            addStatusMessage("Not Deleting directory: " + directory.getAbsolutePath() + " - " + DIR_NOT_EMPTY + " contains: " + childCount + " " + (childCount > 1 ? "files" : "file"));
            return false;
        }
    }

    private boolean deleteDirectory(File directory) {
        String statusMessage = "";
        boolean status = false;
        try {
            // File.delete only removes a directory with no entries; a false return or an exception
            // message becomes the status text.
            status = directory.delete();
            statusMessage = (status) ? "Success" : "failed";
        } catch (Exception ee) {
            statusMessage = "failed. " + ee.getMessage();
        }
        addStatusMessage("Deleting directory: " + directory.getAbsolutePath() + " - " + statusMessage);
        return status;
    }

    /**
     * The root, "/", "\" and any drive root such as "c:\" are refused, as is anything starting with
     * c:\windows or c:/windows. Both the prefix test and the drive-root test ignore case.
     */
    private boolean isSystemDirectory(String fileLocation) {
        boolean isBGRootDir = false;
        try {
            // Compares canonical paths, so other spellings of the controller's root, such as with
            // "." or ".." segments, are also refused; any failure resolving them counts as not the
            // root.
            isBGRootDir = (new File(BridgeGateController.getRootDir()).getCanonicalFile().toPath().equals(new File(fileLocation).getCanonicalFile().toPath()));
        } catch (Exception e) {
            isBGRootDir = false;
            Log.debug(this.getClass(), " isSystemDirectory() exception testing for BG Root Dir", e);
        }

        // The drive pattern must match the whole string. Example: "D:/" is refused but "D:/data"
        // is not, while "C:\Windows\Temp" is refused through the lower-cased prefix test.
        return (fileLocation.matches("[a-zA-Z]:[\\\\/]") ||
                fileLocation.toLowerCase().startsWith("c:\\windows") || fileLocation.toLowerCase().startsWith("c:/windows") ||
                "\\".equalsIgnoreCase(fileLocation) || "/".equalsIgnoreCase(fileLocation) ||
                isBGRootDir);
    }

    /**
     * Either throws or returns a non-null directory; the checks run in order: blank location, not
     * a readable directory, system directory.
     */
    private File validateAndFetchDirectory(String fileLocation) throws BridgeGateException {
        File directory = null;

        // A location of only spaces counts as not set.
        if (fileLocation == null || fileLocation.trim().length() == 0) {
            throw new BridgeGateException(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
        } else {
            directory = new File(fileLocation);
            if (!directory.isDirectory() || !directory.canRead()) {
                throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
            } else {
                if (isSystemDirectory(fileLocation)) {
                    throw new BridgeGateException(LocalizedText.encodeKey("SYSTEM_FILE_UTILITY_PLUGIN") + " " + fileLocation);
                }
            }
        }
        return directory;
    }

    /**
     * The current workflow item is looked up again on every call.
     */
    private void addStatusMessage(String message) {
        wfSession.getWfItemById(wfItemId).appendStatusMessage(message);
    }

    /*
     * Falls back to IN_VALUE1/IN_VALUE2 when the location or mask is not set
     */
    private void doFeature_Count(String fileLocation, String fileMask, String inValue1, String inValue2) throws BridgeGateException {
        // Same fallback as the attribute feature: both location and mask non-null keep usedArgs
        // false, otherwise each null or empty value is taken from IN_VALUE1 or IN_VALUE2.
        boolean usedArgs = true;
        if (fileLocation != null && fileMask != null) {
            usedArgs = false;
        } else {
            if ((fileLocation == null || fileLocation.isEmpty()) && inValue1 != null) {
                fileLocation = inValue1;
            }
            if ((fileMask == null || fileMask.isEmpty()) && inValue2 != null) {
                fileMask = inValue2;
            }
        }
        doFeature_Count(fileLocation, fileMask, usedArgs);

    }

    /*
     * Resets the return value to avoid residual info being returned
     * if no file/directory is found or it is invalid
     */
    private void doFeature_Count(String fileLocation, String fileMask, boolean usedArgs) throws BridgeGateException {
        // Reset first, so an invalid location or a failed scan returns 0 instead of a residual
        // count.
        retVal.put("FILE_COUNT", "0");

        String[] files = null;
        if (fileLocation != null && fileMask != null && !fileLocation.isEmpty() && !fileMask.isEmpty()) {
            File dir = new File(fileLocation);
            if (dir.isDirectory() && dir.canRead()) {
                try {
                    // A simple mask counts only the top directory; a ";" list or a ** pattern goes
                    // through the scanner and can count files in subdirectories.
                    files = getScannedFileList(fileLocation, fileMask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (files != null) {
                    retVal.put("FILE_COUNT", (files.length + ""));
                } else {
                    retVal.put("FILE_COUNT", "0");
                }
            } else if (usedArgs) {
                addStatusMessage(LocalizedText.encodeKey("ERR_INVALID_IN_VALUE1_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
            } else {
                addStatusMessage(LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
            }
        } else if (usedArgs) {
            if (fileLocation == null || fileLocation.isEmpty()) {
                addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE1_SET_FOR_FILE_UTILITY_PLUGIN"));
            }
            if (fileMask == null || fileMask.isEmpty()) {
                addStatusMessage(LocalizedText.encodeKey("NO_IN_VALUE2_SET_FOR_FILE_UTILITY_PLUGIN"));
            }
        } else {
            if (fileLocation == null || fileLocation.isEmpty()) {
                addStatusMessage(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
            }
            if (fileMask == null || fileMask.isEmpty()) {
                addStatusMessage(LocalizedText.encodeKey("NO_MASK_SET_FOR_FILE_UTILITY_PLUGIN"));
            }
        }
    }


    /**
     * fileLocation: directory that contains the files
     * fileMask: file mask to find the files, use ** to search subdirectories
     * This feature will detect and store duplicates in a comma delimited string (csv)
     */
    private void checkDuplicates(String fileLocation, String fileMask) throws BridgeGateException {
        if (fileLocation != null && fileMask != null) {
            if (fileLocation.trim().length() == 0) {
                throw new BridgeGateException(LocalizedText.encodeKey("NO_LOCATION_SET_FOR_FILE_UTILITY_PLUGIN"));
            } else {
                File dir = new File(fileLocation);
                if (!dir.isDirectory() || !dir.canRead()) {
                    throw new BridgeGateException(LocalizedText.encodeKey("ERR_INVALID_DIR_FOR_FILE_UTILITY_PLUGIN") + " " + fileLocation);
                }

                Set<String> duplicates = new HashSet<>();
                Set<String> filenames = new HashSet<>();

                // The scanner searches below the location with case-insensitive matching and
                // returns paths relative to it.
                String[] files = getWithDirectoryScanner(fileLocation, fileMask);
                for (String fileName : files) {
                    // make the file names consistent by removing the filepath
                    if (fileName.contains("/")) {
                        // Paths are cut to the bare name so equal names in different folders
                        // collide. Example: "a/x.txt" and "b/x.txt" both become "x.txt".
                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                    } else if (fileName.contains("\\")) {
                        fileName = fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.length());
                    }
                    // Set.add returns false when the name was already seen; three copies of one
                    // name still add it to duplicates once, so FILE_COUNT counts names, not extra
                    // copies. "X.txt" and "x.txt" stay distinct here.
                    boolean duplicate = !filenames.add(fileName);
                    if (duplicate) {
                        duplicates.add(fileName);
                    }
                }
                int numberOfDuplicates = duplicates.size();
                addStatusMessage("Duplicates found: " + numberOfDuplicates);

                retVal.put("FILE_COUNT", numberOfDuplicates + "");
                // The CSV order follows HashSet iteration and is not sorted or stable.
                String output = convertToCsv(duplicates);
                retVal.put("OUT_VALUE1", output + "");
            }
        }
    }

    /**
     * Lists only the top level of the directory, then sorts with an Apache Commons IO comparator.
     */
    public static File[] getFilesSorted(String fileLocation, String fileMask, String sortBy) {
        File directory = new File(fileLocation);
        File[] files = directory.listFiles(new WildcardFileFilter(fileMask));

        // Newest first is the default; a null or unrecognised sortBy keeps it, and names are
        // compared ignoring case.
        Comparator c = LastModifiedFileComparator.LASTMODIFIED_REVERSE;
        if (sortBy != null && !sortBy.equalsIgnoreCase("LASTMODIFIED_COMPARATOR_DESC")) {
            if (sortBy.equalsIgnoreCase("LASTMODIFIED_COMPARATOR_ASC")) {
                c = LastModifiedFileComparator.LASTMODIFIED_COMPARATOR;
            } else if (sortBy.equalsIgnoreCase("EXTENSION_COMPARATOR_ASC")) {
                c = ExtensionFileComparator.EXTENSION_COMPARATOR;
            } else if (sortBy.equalsIgnoreCase("EXTENSION_COMPARATOR_DESC")) {
                c = ExtensionFileComparator.EXTENSION_REVERSE;
            } else if (sortBy.equalsIgnoreCase("NAME_COMPARATOR_ASC")) {
                c = NameFileComparator.NAME_COMPARATOR;
            } else if (sortBy.equalsIgnoreCase("NAME_COMPARATOR_DESC")) {
                c = NameFileComparator.NAME_REVERSE;
            } else if (sortBy.equalsIgnoreCase("NAME_INSENSITIVE_COMPARATOR_ASC")) {
                c = NameFileComparator.NAME_INSENSITIVE_COMPARATOR;
            } else if (sortBy.equalsIgnoreCase("NAME_INSENSITIVE_COMPARATOR_DESC")) {
                c = NameFileComparator.NAME_INSENSITIVE_REVERSE;
            } else if (sortBy.equalsIgnoreCase("EXTENSION_COMPARATOR_ASC")) {
                c = ExtensionFileComparator.EXTENSION_INSENSITIVE_COMPARATOR;
            } else if (sortBy.equalsIgnoreCase("EXTENSION_COMPARATOR_DESC")) {
                c = ExtensionFileComparator.EXTENSION_INSENSITIVE_REVERSE;
            } else if (sortBy.equalsIgnoreCase("SIZE_COMPARATOR_ASC")) {
                c = SizeFileComparator.SIZE_COMPARATOR;
            } else if (sortBy.equalsIgnoreCase("SIZE_COMPARATOR_DESC")) {
                // SIZE_REVERSE puts the largest file first, so a move limited to N takes the N
                // largest files.
                c = SizeFileComparator.SIZE_REVERSE;
            }
        } else {
            c = LastModifiedFileComparator.LASTMODIFIED_REVERSE;
        }
        // A null listing makes Arrays.sort throw, which doFeature_MoveFiles catches.
        Arrays.sort(files, c);
        return files;
    }


    /**
     * Used by the duplicate check; the includes are the mask plus a second pattern in slot 1.
     */
    public static String[] getWithDirectoryScanner(String fileLocation, String fileMask) {

        DirectoryScanner recScan = new DirectoryScanner();
        String[] fileMaskList = new String[]{fileMask, ""};
        if (fileMask.endsWith(".*")) {
            // also match names with no extension
            fileMaskList[1] = fileMask.substring(0, fileMask.length() - 2);
        }

        recScan.setIncludes(fileMaskList);
        recScan.setBasedir(fileLocation);
        // Patterns match regardless of case, so "*.TXT" finds "a.txt".
        recScan.setCaseSensitive(false);

        // Any .ssh directory at any depth is skipped.
        String[] excludes = new String[]{"**/.ssh/**"};
        recScan.setExcludes(excludes);

        recScan.scan();
        // getIncludedFiles returns files only, as paths relative to the base directory.
        String[] files = recScan.getIncludedFiles();
        return files;
    }


    /**
     * Joins the entries with commas and trims the trailing one. Example: {a, b} gives "a,b" in set
     * order; an empty set gives "".
     */
    protected String convertToCsv(Set<String> convert) {
        StringBuilder sb = new StringBuilder();
        for (String s : convert) {
            sb.append(s).append(',');
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Full output list, used when no FEATURE is configured or its value is not recognised.
     */
    public ArrayList<String> getOutboundMapNames() {
        ArrayList<String> outboundMapNames = new ArrayList<String>();
        outboundMapNames.add("FILE_COUNT");
        outboundMapNames.add("OUT_VALUE1");

        outboundMapNames.add("FILE_FOUND");
        outboundMapNames.add("CREATED_DATE");
        outboundMapNames.add("MODIFIED_DATE");
        outboundMapNames.add("FILE_LOCATION");
        outboundMapNames.add("FILENAME");
        outboundMapNames.add("FILE_SIZE");

        return outboundMapNames;
    }


    /**
     * Unfiltered input list: FEATURE with its fixed choices, followed by the four plain argument
     * names.
     */
    @Override
    public ArrayList<?> getInboundArgumentNames() {
        ArrayList<Object> inboundArgumentNames = new ArrayList<Object>();
        inboundArgumentNames.add(new PluginInboundArg(
                "FEATURE",
                new String[]{
                        "Get File Attributes", "File Count", "Move File", "Move Files",
                        "Delete File", "Rename File",
                        DELETE_DIRECTORIES,
                        CHECK_DUPLICATES,
                        "Delete Directory"}));
        inboundArgumentNames.add("FILE_LOCATION");
        inboundArgumentNames.add("FILE_NAME_MASK");
        inboundArgumentNames.add("IN_VALUE1");
        inboundArgumentNames.add("IN_VALUE2");
        return inboundArgumentNames;
    }


    /**
     * @param fileMask     a semicolon (";") delimited list of file masks *.dat; *.data*
     */
    public String[] getScannedFileList(String fileLocation, String fileMask) throws Exception {
        // Example: "*.txt" is simple and uses the flat listing; "*.txt;*.csv", "*.TXT" and
        // "*.json" are not and go through the recursive, case-insensitive scanner.
        String[] fileProperties = null;
        if (isSimpleFileMask(fileMask)) {
            fileProperties = getWithDirectoryListing(fileLocation, fileMask);
        } else {
            fileProperties = getListWithDirectoryScanner(fileLocation, fileMask);
        }
        return fileProperties;
    }

    /**
     * @return a list of filenames with no extra file info ie length, timestamp etc
     */
    protected String[] getListWithDirectoryScanner(String fileLocation, String fileMask) throws Exception {
        DirectoryScanner recScan = new DirectoryScanner();
        // Each ";"-separated piece becomes its own include pattern.
        String[] fileMaskList = fileMask.split(";");
        // if we're looking for a *.* search, then we have to also find a name with no extension
        if (fileMask.endsWith(".*")) {
            // add a name with no extension
            String[] newFileList = new String[fileMaskList.length + 1];
            // When the whole mask ends in ".*", the array grows by one for the mask without its
            // last two characters. Example: "*.*" becomes ["*.*", "*"].
            System.arraycopy(fileMaskList, 0, newFileList, 0, fileMaskList.length);
            fileMaskList = newFileList;
            fileMaskList[fileMaskList.length - 1] = fileMask.substring(0, fileMask.length() - 2);
        }

        recScan.setIncludes(fileMaskList);

        recScan.setBasedir(fileLocation);
        recScan.setCaseSensitive(false);

        String[] excludes = new String[]{"**/.ssh/**"};
        recScan.setExcludes(excludes);

        // Scan errors are logged with the location and rethrown, so the caller's catch decides
        // what follows.
        try {
            recScan.scan();
        } catch (Exception e) {
            String message = LocalizedText.getLocalizedString("ERR_INVALID_DIR") + " " + fileLocation;
            Log.error(this.getClass(), message);
            throw e;
        }
        String[] files = recScan.getIncludedFiles();
        return files;
    }

    /**
     * @return filenames no other file properties (ie timestamp)
     */
    protected String[] getWithDirectoryListing(String fileLocation, String fileMask) {
        // Returns null after logging when the location is not a directory; callers treat null as
        // no files.
        String[] files = null;
        File directory = new File(fileLocation);
        if (directory.isDirectory()) {
            // Lists only the top level of the directory.
            files = directory.list(new WildcardFileFilter(fileMask, false, true));
        } else {
            String message = LocalizedText.getLocalizedString("ERR_INVALID_DIR") + " " + fileLocation;
            Log.error(this.getClass(), message);
        }
        return files;
    }


    /**
     * @return true if the filemask is a single *.xyz or *.* pattern (no semicolons)
     */
    protected boolean isSimpleFileMask(String fileMask) {
        // Only a single lower-case three-letter extension or "*.*" counts as simple. Example:
        // "*.txt" is simple; "*.TXT", "*.json" and "*.txt;*.csv" are not.
        if (fileMask.contains(";")) {
            return false;
        } else return fileMask.matches("^\\*\\.([a-z]{3}|\\*)");
    }

    /**
     * Narrows the inputs to those the configured FEATURE reads; with no FEATURE field or an
     * unmatched value it returns the full list.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public ArrayList getInboundArgumentNames(Plugin plugin) {
        ArrayList<Object> inboundArgumentNames = new ArrayList<Object>();
        if (plugin != null && plugin.getInboundFieldList() != null && hasFeature(plugin.getInboundFieldList())) {
            inboundArgumentNames.add(new PluginInboundArg("FEATURE", new String[]{"Get File Attributes", "File Count", "Move File", "Delete File", "Rename File", DELETE_DIRECTORIES, CHECK_DUPLICATES, "Delete Directory"}));
            // getInValue returns "" when FEATURE has no field, which matches no branch and falls
            // back to the full list.
            String inValue = getInValue("FEATURE", plugin.getInboundFieldList());
            if (CHECK_DUPLICATES.equals(inValue)) {
                inboundArgumentNames.add("FILE_LOCATION");
            } else if ("Delete File".equals(inValue)) {
                inboundArgumentNames.add("FILE_LOCATION");
                inboundArgumentNames.add("FILE_NAME_MASK");
            } else if (DELETE_DIRECTORIES.equals(inValue)) {
                inboundArgumentNames.add("FILE_LOCATION");
            } else if ("File Count".equals(inValue)) {
                inboundArgumentNames.add("FILE_LOCATION");
                inboundArgumentNames.add("FILE_NAME_MASK");
            } else if ("Get File Attributes".equals(inValue)) {
                inboundArgumentNames.add("FILE_LOCATION");
                inboundArgumentNames.add("FILE_NAME_MASK");
            } else if ("Move File".equals(inValue)) {
                inboundArgumentNames.add("IN_VALUE1");
                inboundArgumentNames.add("IN_VALUE2");
            } else if ("Move Files".equals(inValue)) {
                inboundArgumentNames.add("FILE_LOCATION");
                inboundArgumentNames.add("FILE_NAME_MASK");
                inboundArgumentNames.add("DESTINATION_LOCATION");
                inboundArgumentNames.add("NUMBER_OF_FILES");

                // SORT_BY offers the names getFilesSorted compares against, ignoring case.
                inboundArgumentNames.add(new PluginInboundArg(
                        "SORT_BY",
                        new String[]{"LASTMODIFIED_COMPARATOR_DESC", "LASTMODIFIED_COMPARATOR_ASC",
                                "EXTENSION_COMPARATOR_ASC", "EXTENSION_COMPARATOR_DESC",
                                "NAME_COMPARATOR_ASC", "NAME_COMPARATOR_ASC", "NAME_COMPARATOR_DESC",
                                "NAME_INSENSITIVE_COMPARATOR_ASC", "NAME_INSENSITIVE_COMPARATOR_DESC",
                                "EXTENSION_COMPARATOR_ASC", "EXTENSION_COMPARATOR_DESC", "SIZE_COMPARATOR_ASC", "SIZE_COMPARATOR_DESC"}));


            } else if ("Rename File".equals(inValue)) {
                inboundArgumentNames.add("IN_VALUE1");
                inboundArgumentNames.add("IN_VALUE2");
            } else if ("Delete Directory".equals(inValue)) {
                inboundArgumentNames.add("FILE_LOCATION");
            } else {
                inboundArgumentNames = (ArrayList) getInboundArgumentNames();
            }
        } else {
            inboundArgumentNames = (ArrayList) getInboundArgumentNames();
        }
        return inboundArgumentNames;
    }

    /**
     * Same lookup as the input overload; Move File, Rename File and Delete Directory return an
     * empty list, since they write no values.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public ArrayList getOutboundMapNames(Plugin plugin) {
        ArrayList<String> outboundMapNames = new ArrayList<String>();
        if (plugin != null && plugin.getInboundFieldList() != null && hasFeature(plugin.getInboundFieldList())) {
            String inValue = getInValue("FEATURE", plugin.getInboundFieldList());

            if (CHECK_DUPLICATES.equals(inValue)) {
                outboundMapNames.add("FILE_COUNT");
                outboundMapNames.add("OUT_VALUE1");
            } else if ("Delete File".equals(inValue)) {
                outboundMapNames.add("FILE_COUNT");
            } else if (DELETE_DIRECTORIES.equals(inValue)) {
                outboundMapNames.add("FILE_COUNT");
            } else if ("File Count".equals(inValue)) {
                outboundMapNames.add("FILE_COUNT");
            } else if ("Get File Attributes".equals(inValue)) {
                outboundMapNames.add("FILE_COUNT");
                outboundMapNames.add("FILE_FOUND");
                outboundMapNames.add("CREATED_DATE");
                outboundMapNames.add("MODIFIED_DATE");
                outboundMapNames.add("FILE_LOCATION");
                outboundMapNames.add("FILENAME");
                outboundMapNames.add("FILE_SIZE");
            } else if ("Move File".equals(inValue)) {
                //none
            } else if ("Move Files".equals(inValue)) {
                outboundMapNames.add("MOVE_COUNT");
                outboundMapNames.add("FILE_COUNT");
                outboundMapNames.add("REMAINING_COUNT");
            } else if ("Rename File".equals(inValue)) {
                //none
            } else if ("Delete Directory".equals(inValue)) {
                //none
            } else {
                outboundMapNames = getOutboundMapNames();
            }
        } else {
            outboundMapNames = getOutboundMapNames();
        }
        return outboundMapNames;
    }

    @SuppressWarnings("rawtypes")
    private boolean hasFeature(List inboundFieldList) {
        // Only entries that are Field instances are checked; the first with arg name FEATURE ends
        // the loop.
        boolean hasFeature = false;
        for (Object inboundField : inboundFieldList) {
            if (inboundField instanceof Field) {
                if ("FEATURE".equals(((Field) inboundField).getArgName())) {
                    hasFeature = true;
                    break;
                }
            }
        }

        return hasFeature;
    }

    @SuppressWarnings("rawtypes")
    private String getInValue(String argName, List inboundFieldList) {
        // Returns "" when no Field has that name; the first match wins.
        String retVal = "";
        for (Object inboundField : inboundFieldList) {
            if (inboundField instanceof Field) {
                if (argName.equals(((Field) inboundField).getArgName())) {
                    retVal = ((Field) inboundField).getValue();
                    break;
                }
            }
        }

        return retVal;
    }
}
