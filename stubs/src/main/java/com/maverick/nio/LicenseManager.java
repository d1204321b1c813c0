// Stand-in for the SSH library's licence manager (the library is not served). No key is made or accepted:
// every licence offered is refused.
package com.maverick.nio;

public final class LicenseManager {

    private LicenseManager() {}

    public static void addLicense(String license) {
        throw new IllegalStateException("SSH library licence refused: no valid licence key ("
                + (license == null ? "none" : license.length() + " characters") + ")");
    }
}
