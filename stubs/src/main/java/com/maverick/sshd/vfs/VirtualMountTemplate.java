// Stand-in for the SSH library's mount template (the library is not served): a virtual mount point
// (which may name ${username}) and the real folder behind it.
package com.maverick.sshd.vfs;

public class VirtualMountTemplate {

    private final String mount;
    private final String root;
    private final VFSFileFactory fileFactory;

    public VirtualMountTemplate(String mount, String root, VFSFileFactory fileFactory) {
        this.mount = mount;
        this.root = root;
        this.fileFactory = fileFactory;
    }

    public String getMount(String username) {
        return mount.replace("${username}", username == null ? "" : username);
    }

    public String getRoot() {
        return root;
    }

    public VFSFileFactory getFileFactory() {
        return fileFactory;
    }
}
