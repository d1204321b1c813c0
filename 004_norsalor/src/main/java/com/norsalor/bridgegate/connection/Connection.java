/*
 * Gives connection classes a no-op connect, disconnect and isOpen plus path-filtering helpers.
 * parseRequiredDirectories fills requiredDirList, which containsDirectory then checks paths
 * against; matchFileDirectory tests one name against a glob mask on its own.
 */
package com.norsalor.bridgegate.connection;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class Connection.
 */
public class Connection implements IConnection {

    protected List<String> requiredDirList = new ArrayList<String>();

    /*
     * (non-Javadoc)
     *
     * @see com.norsalor.bridgegate.connection.IConnection#connect()
     */
    public void connect() throws BridgeGateException {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.norsalor.bridgegate.connection.IConnection#disconnect()
     */
    public void disconnect() throws Exception {
    }

    /*
     * (non-Javadoc)
     *
     * @see com.norsalor.bridgegate.connection.IConnection#isOpen()
     */
    public boolean isOpen() {
        return true;
    }

    /**
     * Parse required directories.
     *
     * @param query the query
     */
    protected void parseRequiredDirectories(String query) {
        // Cleared first so entries from an earlier query never carry over; a null query throws
        // inside the try and leaves the list empty.
        requiredDirList.clear();
        String q = query;
        try {
            while (q.indexOf("/") != -1) {
                String qq = q.substring(0, q.indexOf("/"));
                qq = GeneralUtil.replace(qq, "**", "");
                if (qq.length() > 0) {
                    requiredDirList.add("/" + qq + "/");
                }
                q = q.substring(q.indexOf("/") + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Contains directory.
     *
     * @param dir the dir
     * @return true, if successful
     */
    protected boolean containsDirectory(String dir) {
        dir = dir + "/";
        for (String s : requiredDirList) {
            // Each entry is used as a regex fragment, so every required directory must appear in
            // the path, in any order; an empty list accepts every path. Example: /home/data/x/in
            // matches both /data/ and /in/.
            if (!dir.matches(".*" + s + ".*")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Match file directory.
     *
     * @param fileMask the file mask
     * @param fileDir  the file dir
     * @return true, if successful
     */
    protected boolean matchFileDirectory(String fileMask, String fileDir) {
        boolean addThisFile = false;
        if (fileMask.equals("**") | fileMask.equals("*.*")) {
            fileMask = "*";
        }
        String tmpFileDir = fileDir.toLowerCase();
        String tmpFileMask = fileMask.toLowerCase();
        // Matching is case-insensitive: an empty mask matches anything, a mask without * needs an
        // exact match, and other masks become a regex that must match the whole name.
        if (tmpFileMask.length() == 0) {
            return true;
        }
        if (tmpFileMask.length() > 0) {
            if (tmpFileMask.indexOf("*") == -1) {
                if (tmpFileMask.equalsIgnoreCase(tmpFileDir)) {
                    addThisFile = true;
                }
            } else {
                Pattern p = Pattern.compile(FileUtil.getRegexFromGlob(tmpFileMask));
                Matcher m = p.matcher(tmpFileDir);
                addThisFile = m.matches();
            }
        }

        return addThisFile;
    }

}
