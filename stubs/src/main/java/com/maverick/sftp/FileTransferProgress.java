// Stand-in for the SSH library's transfer progress callback (the library is not served).
package com.maverick.sftp;

public interface FileTransferProgress {

    void started(long bytesTotal, String remoteFile);

    boolean isCancelled();

    void progressed(long bytesSoFar);

    void completed();
}
