/*
 * Supplies a fixed user name and password to a JAAS login module. handle() fills each NameCallback
 * with the user and each PasswordCallback with the password, and rejects any other callback.
 */
package com.norsarel.teradata;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the login module's name and password questions from the logon data "user@@password".
 */
public class TeraCallbackHandler implements CallbackHandler {
    private final String user;
    private final String password;

    public TeraCallbackHandler(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Callbacks are answered in array order, so an unsupported one throws only after the ones
     * before it were already filled; toCharArray gives each PasswordCallback a new array, so
     * clearing it leaves the stored password intact.
     */
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback)
                ((NameCallback) callbacks[i]).setName(user);
            else if (callbacks[i] instanceof PasswordCallback)
                ((PasswordCallback) callbacks[i]).setPassword(password.toCharArray());
            else
                throw new UnsupportedCallbackException(callbacks[i]);
        }
    }
}
