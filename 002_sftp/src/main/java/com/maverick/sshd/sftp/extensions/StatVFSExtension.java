package com.maverick.sshd.sftp.extensions;

import com.maverick.sshd.SftpSubsystem;
import com.maverick.util.ByteArrayReader;

/**
 * <p>Implements support for the host file system statistics request
 * <pre>
 * string     "statvfs@openssh.com"
 * string     path
 *
 * The server will respond with a SSH_FXP_STATUS message on error (e.g. if
 * the file system does not support this request) or the following on success
 *
 * uint32     id
 * uint64     f_bsize	/* file system block size *&#47;
 * uint64     f_frsize	/* fundamental fs block size *&#47;
 * uint64     f_blocks	/* number of blocks (unit f_frsize) *&#47;
 * uint64     f_bfree	/* free blocks in file system *&#47;
 * uint64     f_bavail	/* free blocks for non-root *&#47;
 * uint64     f_files	/* total file inodes *&#47;
 * uint64     f_ffree	/* free file inodes *&#47;
 * uint64     f_favail	/* free file inodes for to non-root *&#47;
 * uint64     f_fsid	/* file system id *&#47;
 * uint64     f_flag	/* bit mask = ST_RDONLY, ST_NOSUID *&#47;
 * uint64     f_namemax	/* maximum filename length *&#47;
 * </pre>
 *
 */
public class StatVFSExtension extends AbstractSftpExtension {

    /**
     * Extension name from the request format above; the exact text, domain suffix included,
     * identifies this request.
     */
    public static final String STATVFS = "statvfs@openssh.com";

    /**
     * Creates a new StatVFSExtension object.
     */
    public StatVFSExtension() {
        super(STATVFS, false);
    }

    public void processMessage(ByteArrayReader msg, int requestId,
        SftpSubsystem sftp) {
    }

    /**
     * Answers false for every message id, so this extension claims no extended message ids.
     */
    public boolean supportsExtendedMessage(int messageId) {
        return false;
    }

    public void processExtendedMessage(ByteArrayReader msg, SftpSubsystem sftp) {
        
    }

}
