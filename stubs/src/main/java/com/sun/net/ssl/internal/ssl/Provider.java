// Stand-in for the JSSE provider class of old JDKs (it no longer exists in the JDK). TLS is built
// into the JDK now, so this provider carries the built-in provider's name and no services:
// Security.addProvider(new Provider()) finds that name installed and leaves the list as it is.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", "11", "Stand-in: the JDK's built-in JSSE provider serves TLS");
    }
}
