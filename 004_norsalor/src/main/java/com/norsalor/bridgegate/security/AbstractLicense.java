/*
 * Holds licence terms parsed from text that a subclass decrypts, and checks them against the clock
 * and this machine's network addresses. info() decrypts and parses once, then caches the result.
 * isValid goes through info() and then checks, in order, the first-start clock, expiry, and either
 * the MAC or the IP list. The getters read only the cache, so until info() has run they return 0,
 * null, "" or demo.
 */
package com.norsalor.bridgegate.security;

import com.norsalor.bridgegate.NetworkInfo;
import com.norsalor.bridgegate.util.TextUtil;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;

/**
 * A licence whose terms come from a decrypted licence text (see LicenseInfoFactory). Subclasses say where the
 * text comes from; isValid checks the terms against this machine and the clock.
 */
public abstract class AbstractLicense implements License {

    /** When this installation first started (set at start-up); a clock earlier than this is refused. */
    public static volatile long t = Long.MAX_VALUE;

    /**
     * Stays null until a call to info() succeeds.
     */
    private LicenseInfo info;

    /** The decrypted licence text. */
    protected abstract String decrypt() throws InvalidLicenseException;

    protected LicenseInfo info() throws InvalidLicenseException {
        // If decrypting or parsing throws, info stays null and the next call tries again.
        if (info == null) info = LicenseInfoFactory.parseLicense(decrypt());
        return info;
    }

    @Override
    public boolean isValid() throws InvalidLicenseException {
        LicenseInfo li = info();
        long now = System.currentTimeMillis();
        // Long.MAX_VALUE means the first-start time was never set, so this check is skipped.
        if (t != Long.MAX_VALUE && now < t) throw new InvalidLicenseException("The system clock is earlier than the first start of this installation");
        // 86400000 ms is one day, so the licence still passes for a full day after its expire
        // instant.
        if (li.getExpireDate() != null && now > li.getExpireDate().getTime() + 86400000L)
            throw new InvalidLicenseException("Your license has expired on " + li.getExpireDate());
        // A MAC list takes precedence, and the IP list is only consulted when no MAC list is set.
        // MAC entries are compared as split, without trimming.
        if (li.getMacAddress() != null) {
            List<String> allowed = TextUtil.split(li.getMacAddress(), ",");
            if (NetworkInfo.getMacAddresses().stream().noneMatch(allowed::contains))
                throw new InvalidLicenseException("This license is not valid for this IP/MAC address");
        } else if (li.getApprovedIP() != null && !li.getApprovedIP().trim().isEmpty()) {
            List<String> allowed = TextUtil.split(li.getApprovedIP(), ",");
            // Loopback addresses are ignored, and each allowed IP entry is trimmed before the
            // exact comparison.
            if (NetworkInfo.localAddresses().stream().filter(a -> !a.isLoopbackAddress()).map(InetAddress::getHostAddress).noneMatch(a -> allowed.stream().anyMatch(x -> x.trim().equals(a))))
                throw new InvalidLicenseException("This license is not valid for this IP/MAC address");
        }
        return true;
    }

    @Override
    public int getNumTemplatesAndWorkflows() {
        return info == null ? 0 : info.getTotalAllowed();
    }

    @Override
    public int getNumTemplates() {
        return info == null ? 0 : info.getNumTemplates();
    }

    @Override
    public int getNumWorkflows() {
        return info == null ? 0 : info.getNumWorkflows();
    }

    @Override
    public Date getExpireDate() {
        return info == null ? null : info.getExpireDate();
    }

    @Override
    public boolean isDemo() {
        // Reports demo until the terms have been parsed.
        return info == null || info.isDemo();
    }

    @Override
    public String getClientName() {
        return info == null ? null : info.getClientName();
    }

    @Override
    public String getLicenseInfo() {
        return info == null ? "" : info.getLicenseInfo();
    }

    @Override
    public String getServerMode() {
        return info == null ? null : info.getServerMode();
    }

    @Override
    public char[] getAppKeyStorePassword() {
        return info == null ? null : info.getAppKeyStorePassword();
    }
}
