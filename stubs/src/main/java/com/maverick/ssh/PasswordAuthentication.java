// Stand-in for the SSH library's password authentication request (the library is not served).
package com.maverick.ssh;

public class PasswordAuthentication {

    public static final int COMPLETE = 1;
    public static final int FAILED = 2;

    private String password;

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
