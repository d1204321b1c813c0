// Stand-in for the SSH library's client licence manager (the library is not served): refuses every licence.
package com.maverick.ssh;

public final class LicenseManager {

    private LicenseManager() {}

    public static void addLicense(String license) {
        com.maverick.nio.LicenseManager.addLicense(license);
    }
}
