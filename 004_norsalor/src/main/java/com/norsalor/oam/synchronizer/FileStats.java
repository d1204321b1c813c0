/*
 * Describes one synchronized file (lowercased path and name, modification time, optional account
 * root) and copies it from a cluster member to local disk. The write methods ask SystemManager for
 * a Hazelcast member's file references and fetch the file's bytes by path. They write those bytes
 * under the path relative to the account root when one applies, or under the full path otherwise,
 * then stamp the stored modification time. Any failure appends the path to an error list shared by
 * reference with whoever supplied it. compareTo orders instances by timestamp for sorting.
 */
package com.norsalor.oam.synchronizer;

import com.hazelcast.core.Member;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileStats implements IFileStats, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Caller-owned list collecting paths that failed to copy; when null, failures are only logged.
     */
    List<String> errorFileList = null;
    String path = "";
    String name = "";
    long lastModified = 0L;
    /**
     * Optional root prefix; when null, getRelativePath returns null and the full path is used.
     */
    String acctRoot;

    /**
     * Only the error list is set; path and name stay empty, lastModified 0 and acctRoot null.
     */
    public FileStats(ArrayList fileList) {
        this.errorFileList = fileList;
    }

    public FileStats(FileStats fs) {
        this.acctRoot = fs.acctRoot;
        this.path = fs.getPath().toLowerCase();
        this.name = fs.getName().toLowerCase();
        this.lastModified = fs.getLastModified();
        // Assigns the same list, so failures recorded by the copy land in the original's list too.
        this.errorFileList = fs.getErrorFileList();
    }

    public FileStats(String _acctRoot,String filePath, String fileName, long fileDate,
                     List<String> fileList) {
        this.acctRoot = _acctRoot;
        this.path = filePath.toLowerCase();
        this.name = fileName.toLowerCase();
        this.lastModified = fileDate;
        this.errorFileList = fileList;
    }

    public FileStats(String filePath, String fileName, long fileDate, ArrayList fileList) {
        this(null, filePath, fileName, fileDate, fileList);
    }

    public void setPath(String newPath) {
        this.path = newPath.toLowerCase();
    }

    public void setName(String newName) {
        this.name = newName.toLowerCase();
    }

    public void setLastModified(long newLastModified) {
        this.lastModified = newLastModified;
    }

    public String getPath() {
        return this.path;
    }

    public String getName() {
        return this.name;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public List<String> getErrorFileList() {
        return this.errorFileList;
    }

    public void writeTemplateToFile(Member remoteMember) {

        try {
            Iterable<IFile> remoteEjbs = SystemManager.getFileEJB(remoteMember);

            for (Object remoteEjb:remoteEjbs) {
                IFile templateEJBRef = (IFile)remoteEjb;

                // The path passed is the lowercased one, since every constructor and setter
                // lowercases it.
                byte[] template = templateEJBRef.getFileAsBinary(this.path, -1);
                String relPath = this.getRelativePath();
                // Each returned reference is fetched and written to the same target in turn; an
                // exception stops the loop, so later references are skipped.
                if (relPath != null) {
                    FileUtil.writeFile(template, relPath, 1);
                    FileUtil.setFileLastModified(relPath, 1, this.lastModified);
                } else {
                    FileUtil.writeFile(template, this.path, -1);
                    FileUtil.setFileLastModified(this.path, -1, this.lastModified);
                }
            }
        } catch (Exception ex) {
            // Errors as well as exceptions are caught, so a failed file never aborts the caller;
            // the path is recorded once per failure.
            if (this.errorFileList != null) {
                this.errorFileList.add(this.path);
            }

            Log.exception(this.getClass(), ex);
        } catch (Error er) {
            if (this.errorFileList != null) {
                this.errorFileList.add(this.path);
            }

            Log.error(this.getClass(), er.getMessage());
        }

    }

    public void writePluginToFile(Member member) {

        try {
            Iterable<IFile> localEjbs = SystemManager.getFileEJB(member);

            for (Object localEjb:localEjbs) {
                IFile pluginEJBRef = (IFile)localEjb;

                byte[] plugin = pluginEJBRef.getFileAsBinary(this.path, -1);
                String relPath = this.getRelativePath();
                // Same steps as writeTemplateToFile with the branches swapped; only the Error
                // logging call differs.
                if (relPath == null) {
                    FileUtil.writeFile(plugin, this.path, -1);
                    FileUtil.setFileLastModified(this.path, -1, this.lastModified);
                } else {
                    FileUtil.writeFile(plugin, relPath, 1);
                    FileUtil.setFileLastModified(relPath, 1, this.lastModified);
                }
            }
        } catch (Exception ex) {
            if (this.errorFileList != null) {
                this.errorFileList.add(this.path);
            }
            Log.exception(this.getClass(), ex);
        } catch (Error er) {
            if (this.errorFileList != null) {
                this.errorFileList.add(this.path);
            }
            Log.error(this.getClass(), er);
        }

    }

    public void delete() {
        try {
            // Deletes by the full lowercased path, not the relative one; failures are logged at
            // debug level and swallowed.
            FileUtil.deleteFile(this.path);
        } catch (Exception e) {
            Log.debug(this.getClass(), e.getMessage());
        }
    }

    public String getRelativePath() {
        String relPath = null;
        // Matching is case-insensitive on both sides. Example: acctRoot "/data/acct" and path
        // "/data/acct/tpl/a.xml" skip length+1 characters, giving "tpl/a.xml"; with acctRoot
        // "/data/acct/" the trailing separator is already counted, giving the same result.
        if (this.path != null && this.acctRoot != null && this.path.toLowerCase().startsWith(this.acctRoot.toLowerCase())) {
            if (this.acctRoot.endsWith("/") || this.acctRoot.endsWith("\\")) {
                relPath = this.path.substring(this.acctRoot.length());
            } else {
                relPath = this.path.substring(this.acctRoot.length() + 1);
            }
        }
        return relPath;
    }

    /**
     * Sorts newer files first. Equal timestamps compare as 0, and non-FileStats arguments give 0.
     */
    @Override
    public int compareTo(Object fs) {
        // Example: this at 100 and the other at 200 gives 1, so this instance sorts after the
        // newer one.
        int result = 0;
        if(fs instanceof FileStats) {
            FileStats fileStats = (FileStats)fs;

            if(fileStats.getLastModified() > this.lastModified) {
                result = 1;
            } else if(fileStats.getLastModified() < this.lastModified) {
                result = -1;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // The timestamp is rendered through Date.toString, so it uses the JVM default time zone.
        return this.name + " [" + LocalizedText.getLocalizedString("FRG_LAST_MOD_") + new Date(this.lastModified) + "]";
    }
}
