/*
 * Declares a one-method check that returns true or false for a file given as a string.
 */
package com.maverick.sshd.sftp;

public interface SftpFileFilter {

    public abstract boolean matches(String file);
}
