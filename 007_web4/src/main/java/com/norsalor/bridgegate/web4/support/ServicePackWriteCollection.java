/*
 * Starts and tracks the copy of an uploaded service pack into servicepack/tmp under the BridgeGate
 * root. A static thread list shared by every instance lets only one copy run at a time. A session
 * that already owns the running ProgressThread gets it back, while others get a message saying an
 * install has started. Each instance keeps the last uploaded file name and a list of localized
 * error messages for its caller.
 */
package com.norsalor.bridgegate.web4.support;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.fileupload.FileItem;

/*
    The purpose of this collection is to facilitate tracking the file upload progress of potentially large
    service packs across multiple users.
 */

public class ServicePackWriteCollection {
    private String latestSPName="";
    private String sessionId = "";
    private ArrayList errors = new ArrayList();
    private BridgeGateController bg = BridgeGateController.getInstance();
    private String bgRoot = bg.getBridgeGateRootDir();
    /**
     * Derived from the root directory when the instance is created; the trailing slash lets file
     * names be appended directly.
     */
    private String servicePackTmpDir = bgRoot + "/servicepack/tmp/"; //temporary directory where we put uploaded service pack files
    //shared thread list across all users
    private static ArrayList writeThreadList = new ArrayList();

    public ServicePackWriteCollection(String sessionId, String latestSPName) {
        this.sessionId = sessionId;
        this.latestSPName = latestSPName;
    }

    /**
     * Returns the new ProgressThread or this session's running one, or null when none was started
     * or found; getErrors holds the reasons.
     */
    public ProgressThread uploadServicePack(FileItem item) {
        ProgressThread spt = null;
        try {
            //Extract the file name as we are only interested in it
            latestSPName = FileUtil.getFileNameFromPath(item.getName());
            //Check to make sure a file has been passed
            if (latestSPName == null || latestSPName.length() == 0) {
                errors.add(LocalizedText.getLocalizedString("ERR_SERV_PACK_FILE_SELECT_TO_UPLOAD"));
            }

            String contentType = item.getContentType();
            // The content type only has to contain "zip" somewhere to pass.
            if (contentType.indexOf("zip") == -1) {
                errors.add(LocalizedText.getLocalizedString("ERR_SERV_PACK_INVALID"));
            }

            //check if there is already an SP upload happening; a finished one no longer counts
            synchronized (writeThreadList) {
                // Dropping threads that have ended keeps a finished upload from blocking the next
                // one.
                writeThreadList.removeIf(t -> !((ProgressThread) t).isAlive());
            }
            if (writeThreadList != null && writeThreadList.size() > 0) {
                // Another live copy exists; only one started under this session id is handed back.
                spt = this.findWriteThread(writeThreadList);
                if (spt == null) {
                    errors.add(LocalizedText.getLocalizedString("MSG_SERVICE_PACK_INSTALL_STARTED"));
                }
            } else {
                File file = new File(servicePackTmpDir + latestSPName);
                // The canonical path must lie inside the temp folder, so a name resolving
                // elsewhere through ".." or a link is refused before any file is created.
                if (!isInsideDir(file, new File(servicePackTmpDir))) {
                    errors.add(LocalizedText.getLocalizedString("ERR_SERV_PACK_INVALID"));
                } else {
                    // Creating the stream makes or truncates the file; failure to open it lands in
                    // the FileNotFoundException handler.
                    FileOutputStream out = new FileOutputStream(file);
                    InputStream in = item.getInputStream();
                    long fileSize = item.getSize();
                    spt = new ProgressThread(sessionId, out, in, fileSize);
                    synchronized (writeThreadList) {
                        writeThreadList.add(spt);
                    }
                    // Copies only the errors the new thread has recorded so far; later ones appear
                    // through the returned thread's getErrors.
                    errors.addAll(spt.getErrors());
                }
            }   //else
        } catch (FileNotFoundException fnfe) {
            errors.add(LocalizedText.getLocalizedString("ERR_FILE_UPLOAD_TRY_AGAIN"));
            BridgeGateController.notifyBridgeGateSupport("Service Pack Upload", "ServicePackWriteCollection - Error uploading service pack. The file " + servicePackTmpDir + latestSPName + " could not be found.");
        } catch (IOException ioe) {
            errors.add(LocalizedText.getLocalizedString("ERR_FILE_UPLOAD_TRY_AGAIN"));
            BridgeGateController.notifyBridgeGateSupport("Service Pack Upload", "ServicePackWriteCollection - Error uploading service pack. Error Message: " + ioe.getMessage());
        }   //catch

        return spt;
    }

    private static boolean isInsideDir(File file, File dir) throws IOException {
        // Appending the separator stops a sibling such as "tmpOld" from matching the prefix "tmp".
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /*
        Try to find an existing ProgressThread in the shared writeThreadList
     */
    private ProgressThread findWriteThread(ArrayList writeThreadList) {
        // Locks the shared list while scanning, and returns the first thread whose session id
        // equals this instance's.
        synchronized (writeThreadList) {
            Iterator itr = writeThreadList.iterator();
            while (itr.hasNext()) {
                ProgressThread spwt = (ProgressThread) itr.next();
                if (spwt != null &&
                   spwt.getSessionId().equals(this.sessionId)) {
                    return spwt;
                }
            }
            return null;
        }
    }

    /*
        Clears out the writeThreadList
    */
    public void clearCollection() {
        // Empties the list for every session but does not stop threads already running.
        synchronized (writeThreadList) {
           writeThreadList.clear();
        }
    }

    /*
        Getters and setters
    */
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public ArrayList getErrors() {
        return errors;
    }

    public String getServicePackTmpDir() {
        return servicePackTmpDir;
    }

    public String getLatestSPName() {
        return latestSPName;
    }

}
