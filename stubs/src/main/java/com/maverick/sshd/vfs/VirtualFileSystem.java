// Stand-in for the SSH library's per-connection file system (the library is not served). The daemon calls
// the on...() methods after a file operation of the session has completed; subclasses act on them.
package com.maverick.sshd.vfs;

import com.maverick.sshd.Connection;

import java.io.IOException;
import java.nio.file.FileSystem;

public class VirtualFileSystem {

    protected final VirtualFileFactory fileFactory;
    protected final Connection connection;
    protected final String protocolInUse;

    public VirtualFileSystem(VirtualFileFactory fileFactory, Connection connection, String protocolInUse) {
        this.fileFactory = fileFactory;
        this.connection = connection;
        this.protocolInUse = protocolInUse;
    }

    public FileSystem getFileSystem() throws IOException {
        return fileFactory.createFileSystem();
    }

    public void onFileClosed(String path, byte[] handle, boolean written) {
    }

    public void onFileRemoved(String path) {
    }

    public void onFileRenamed(String from, String to) {
    }
}
