// Stand-in for the SSH library's password authentication provider (the library is not served).
package com.maverick.sshd;

import com.maverick.sshd.platform.PasswordChangeException;

import java.io.IOException;

public abstract class PasswordAuthenticationProvider implements Authenticator {

    public abstract boolean verifyPassword(Connection connection, String username, String password)
            throws PasswordChangeException, IOException;

    public abstract boolean changePassword(Connection connection, String username, String oldpassword, String password)
            throws PasswordChangeException, IOException;
}
