// Stand-in for the SSH library's local-disk file factory (the library is not served).
package com.maverick.sshd.vfs;

import java.nio.file.Path;
import java.nio.file.Paths;

public class VFSFileFactory {

    public Path toPath(String path) {
        return Paths.get(path).toAbsolutePath().normalize();
    }
}
