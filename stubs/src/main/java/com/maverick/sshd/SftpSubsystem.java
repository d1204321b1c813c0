// Stand-in for the SSH library's SFTP subsystem type (the library is not served); Apache MINA SSHD's
// SFTP subsystem serves SFTP here.
package com.maverick.sshd;

public class SftpSubsystem {
}
