// Stand-in for the SSH library's SFTP extension base class (the library is not served).
package com.maverick.sshd.sftp.extensions;

import com.maverick.sshd.SftpSubsystem;
import com.maverick.util.ByteArrayReader;

public abstract class AbstractSftpExtension {

    private final String name;
    private final boolean declaredInVersion;

    protected AbstractSftpExtension(String name, boolean declaredInVersion) {
        this.name = name;
        this.declaredInVersion = declaredInVersion;
    }

    public String getName() {
        return name;
    }

    public boolean isDeclaredInVersion() {
        return declaredInVersion;
    }

    public abstract void processMessage(ByteArrayReader msg, int requestId, SftpSubsystem sftp);

    public abstract boolean supportsExtendedMessage(int messageId);

    public abstract void processExtendedMessage(ByteArrayReader msg, SftpSubsystem sftp);
}
