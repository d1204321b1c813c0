// Stand-in for the SSH library's PasswordChangeException (the library is not served).
package com.maverick.sshd.platform;

public class PasswordChangeException extends Exception {

    public PasswordChangeException(String message) {
        super(message);
    }
}
