package com.norsalor.bridgegate.cluster.proxy;

import com.hazelcast.core.Member;
import com.norsalor.bridgegate.cluster.FileClusterUtilities;

/**
 * The file service (IFile) of a cluster member, as the rest of the server obtains it through
 * SystemManager.getFileEJB: the distributed file operations of FileClusterUtilities aimed at that member.
 */
public class FileProxy extends FileClusterUtilities {

    public FileProxy(Member target) {
        // All operations are inherited; this class only fixes the member they are sent to.
        super(target);
    }
}
