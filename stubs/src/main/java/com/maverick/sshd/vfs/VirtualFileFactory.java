// Stand-in for the SSH library's virtual file factory (the library is not served). The session sees the
// first mount's real folder as its root "/" (Apache MINA SSHD's rooted file system keeps it inside).
package com.maverick.sshd.vfs;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.sshd.common.file.root.RootedFileSystemProvider;

public class VirtualFileFactory {

    private final VirtualMountTemplate[] mounts;

    public VirtualFileFactory(VirtualMountTemplate... mounts) {
        this.mounts = mounts;
    }

    /**
     * Ignores later mounts, which the library also mounts.
     */
    public Path getRoot() {
        return mounts[0].getFileFactory().toPath(mounts[0].getRoot());
    }

    public FileSystem createFileSystem() throws IOException {
        Path root = Files.createDirectories(getRoot());
        return new RootedFileSystemProvider().newFileSystem(root, Collections.emptyMap());
    }
}
