package com.norsalor.ftp.ssh.server.command;

import com.maverick.sshd.Connection;
import com.maverick.sshd.vfs.VirtualFileFactory;
import com.maverick.sshd.vfs.VirtualFileSystem;
import com.norsalor.ftp.ssh.server.postprocess.SSHProcessEvent;
import com.norsalor.ftp.ssh.server.postprocess.SSHProcessEvent.ACTION;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * The file system an SSH user works in (SFTP, SCP): the user's root folder. Each completed upload, download,
 * delete and rename goes to the SSH event queue for the cloud file history; an upload also goes to
 * real-time processing.
 */
public class SSHFileSystem extends VirtualFileSystem {

    private final String accountName;

    public SSHFileSystem(VirtualFileFactory fileFactory, Connection con, String protocolInUse, String accountName) {
        super(fileFactory, con, protocolInUse);
        this.accountName = accountName;
    }

    @Override
    public void onFileClosed(String path, byte[] handle, boolean written) {
        // Every closed handle gives an UPLOAD or DOWNLOAD event; a written one also queues RUN_WF
        // after it.
        SSHProcessEvent.submit(event(written ? ACTION.UPLOAD : ACTION.DOWNLOAD, path).setHandle(handle));
        if (written) {
            SSHProcessEvent.submit(event(ACTION.RUN_WF, path).setHandle(handle));
        }
    }

    @Override
    public void onFileRemoved(String path) {
        SSHProcessEvent.submit(event(ACTION.DELETE, path));
    }

    @Override
    public void onFileRenamed(String from, String to) {
        // The event carries the new path, with the old one as its source.
        SSHProcessEvent.submit(event(ACTION.RENAME, to).setRenamedFrom(from));
    }

    private SSHProcessEvent event(ACTION action, String path) {
        SocketAddress address = connection.getRemoteAddress();
        // Gives only the host address for an IP socket, otherwise the address's own string form.
        String ip = address instanceof InetSocketAddress
                ? ((InetSocketAddress) address).getAddress().getHostAddress() : String.valueOf(address);
        // The name is the text after the last '/': "/in/a.txt" gives "a.txt", a path without a
        // slash gives itself.
        return SSHProcessEvent.builder(action, connection.getUsername(), fileFactory.getRoot().toString(), ip)
                .setFilePath(path)
                .setFileName(path.substring(path.lastIndexOf('/') + 1))
                .setAccountName(accountName);
    }
}
