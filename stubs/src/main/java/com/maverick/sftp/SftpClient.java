// Stand-in for the SSH library's SFTP client (the library is not served): Apache MINA SSHD's SFTP client on the
// session of a signed-in SshClient. Paths are resolved against the client's working folder.
package com.maverick.sftp;

import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.sftp.client.SftpClientFactory;

public class SftpClient {

    private final org.apache.sshd.sftp.client.SftpClient sftp;
    private String cwd;

    public SftpClient(SshClient ssh) throws SshException {
        try {
            sftp = SftpClientFactory.instance().createSftpClient(ssh.getMinaSession());
            cwd = sftp.canonicalPath(".");
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    private String resolve(String path) {
        if (path == null || path.isEmpty() || ".".equals(path)) {
            return cwd;
        }
        return path.startsWith("/") ? path : (cwd.endsWith("/") ? cwd : cwd + "/") + path;
    }

    public void cd(String dir) throws SshException {
        try {
            String path = sftp.canonicalPath(resolve(dir));
            if (!sftp.stat(path).isDirectory()) {
                throw new SshException(new IOException(dir + " is not a folder"));
            }
            cwd = path;
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    public String pwd() {
        return cwd;
    }

    /** The entries of the working folder, without "." and "..". */
    public SftpFile[] ls() throws SshException {
        List<SftpFile> list = new ArrayList<>();
        try {
            for (org.apache.sshd.sftp.client.SftpClient.DirEntry e : sftp.readDir(cwd)) {
                if (".".equals(e.getFilename()) || "..".equals(e.getFilename())) {
                    continue;
                }
                list.add(new SftpFile(e.getFilename(), resolve(e.getFilename()), e.getAttributes().isRegularFile(),
                        e.getAttributes().getSize()));
            }
        } catch (IOException e) {
            throw new SshException(e);
        }
        return list.toArray(new SftpFile[0]);
    }

    public void get(String remote, OutputStream local, FileTransferProgress progress) throws SshException {
        String path = resolve(remote);
        try (InputStream in = sftp.read(path)) {
            copy(in, local, progress, sftp.stat(path).getSize(), path);
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    public void put(InputStream local, String remote, FileTransferProgress progress) throws SshException {
        String path = resolve(remote);
        try (OutputStream out = sftp.write(path)) {
            copy(local, out, progress, -1, path);
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    private static void copy(InputStream in, OutputStream out, FileTransferProgress progress, long total, String path)
            throws IOException {
        if (progress != null) {
            progress.started(total, path);
        }
        byte[] buf = new byte[32768];
        long done = 0;
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
            done += n;
            if (progress != null) {
                progress.progressed(done);
                if (progress.isCancelled()) {
                    // A cancel reaches the caller of get or put as an SshException wrapping this
                    // IOException, where the library throws its own TransferCancelledException.
                    throw new IOException("transfer of " + path + " cancelled");
                }
            }
        }
        out.flush();
        if (progress != null) {
            progress.completed();
        }
    }

    public void rm(String path) throws SshException {
        try {
            sftp.remove(resolve(path));
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    public void quit() throws SshException {
        try {
            sftp.close();
        } catch (IOException e) {
            throw new SshException(e);
        }
    }
}
