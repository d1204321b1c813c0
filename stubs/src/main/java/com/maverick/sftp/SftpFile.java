// Stand-in for the SSH library's SFTP directory entry (the library is not served).
package com.maverick.sftp;

public class SftpFile {

    private final String filename;
    private final String absolutePath;
    private final boolean file;
    private final long size;

    SftpFile(String filename, String absolutePath, boolean file, long size) {
        this.filename = filename;
        this.absolutePath = absolutePath;
        this.file = file;
        this.size = size;
    }

    public String getFilename() {
        return filename;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public boolean isFile() {
        return file;
    }

    /** The file's size in bytes. */
    public long length() {
        return size;
    }
}
