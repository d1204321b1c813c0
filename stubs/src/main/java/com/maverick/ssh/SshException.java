// Stand-in for the SSH library's SshException (the library is not served).
package com.maverick.ssh;

public class SshException extends Exception {

    private final int reason;

    public SshException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public SshException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.reason = 0;
    }

    public int getReason() {
        return reason;
    }
}
