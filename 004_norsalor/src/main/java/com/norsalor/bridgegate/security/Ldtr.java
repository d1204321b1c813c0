package com.norsalor.bridgegate.security;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import org.w3c.dom.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The licence check. The licence is ROOT/conf/BGLic.xml, whose LICENSE element holds the licence text
 * encrypted with the issuer's private key (Base64); ROOT/conf/lic.keystore holds the issuer's certificate,
 * whose public key decrypts it. A licence that is missing, does not decrypt, or does not hold for this
 * machine and date is refused, and check() then stops the server.
 */
public class Ldtr {

    public static final String LICENSE_FILE = "BGLic.xml", KEYSTORE_FILE = "lic.keystore";

    /**
     * Null while no licence has passed check(). The getters read it without a lock, so it is
     * volatile.
     */
    private static volatile AbstractLicense current;
    private static volatile String licenseMessage = "";

    /** A licence read from BGLic.xml and lic.keystore in one directory. */
    static class FileLicense extends AbstractLicense {
        private final File dir;

        FileLicense(File dir) {
            this.dir = dir;
        }

        @Override
        protected String decrypt() throws InvalidLicenseException {
            File lic = new File(dir, LICENSE_FILE), ks = new File(dir, KEYSTORE_FILE);
            // Both files must exist before anything is parsed. If either is missing, the licence
            // is refused as not found.
            if (!lic.isFile() || !ks.isFile()) throw new InvalidLicenseException("No license found in " + dir);
            try {
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                try (InputStream in = new FileInputStream(ks)) {
                    // With a null password the store's integrity is not checked. Only its
                    // certificates are read.
                    store.load(in, null);
                }
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(lic);
                // The MIME decoder skips line breaks, so the Base64 text may be wrapped inside the
                // element.
                byte[] data = Base64.getMimeDecoder().decode(doc.getDocumentElement().getTextContent().trim());
                // Each certificate is tried in turn. The first whose public key decrypts the data
                // gives the licence text.
                for (String alias : Collections.list(store.aliases())) {
                    Certificate cert = store.getCertificate(alias);
                    if (cert == null) continue;
                    try {
                        // Decrypting with the public key shows the text was encrypted with the
                        // matching private key. It is one RSA block, so with a 2048-bit key the
                        // text is at most 245 bytes.
                        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipher.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
                        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
                    } catch (Exception wrongKey) {
                        // try the next certificate
                    }
                }
                throw new InvalidLicenseException("The license is not valid for the license key store");
            } catch (InvalidLicenseException e) {
                throw e;
            } catch (Exception e) {
                throw new InvalidLicenseException("The license cannot be read: " + e.getMessage(), e);
            }
        }
    }

    private static File confDir() {
        return new File(BridgeGateController.getRootDir(), "conf");
    }

    /** Checks the licence of the given directory; the outcome is kept in getLicenseMessage(). */
    public static boolean checkLicense(String dir) {
        try {
            // Checks another directory without changing the current licence or the server state.
            // Only the exception decides the outcome.
            new FileLicense(new File(dir)).isValid();
            licenseMessage = "";
            return true;
        } catch (InvalidLicenseException e) {
            licenseMessage = e.getMessage();
            return false;
        }
    }

    /** Checks the installed licence: a valid one is kept as the current licence, otherwise the server stops. */
    public static synchronized boolean check() {
        FileLicense lic = new FileLicense(confDir());
        try {
            lic.isValid();
            current = lic;
            licenseMessage = "";
            BridgeGateController.setServerActive(true);
            Log.info(Ldtr.class, "License: " + lic.getLicenseInfo());
            return true;
        } catch (InvalidLicenseException e) {
            current = null;
            licenseMessage = e.getMessage();
            BridgeGateController.setServerActive(false);
            Log.error(Ldtr.class, "License check failed, the server is not started: " + e.getMessage());
            return false;
        }
    }

    public static String getLicenseMessage() {
        return licenseMessage;
    }

    public static String getLicDetails() {
        // Read once into a local, so the null check and the use see the same licence.
        AbstractLicense lic = current;
        return lic == null ? "No valid license: " + licenseMessage : lic.getLicenseInfo() + (lic.isDemo() ? " (evaluation)" : "");
    }

    /** Logs a licence problem that a client reports for a server. */
    public static void checkerrorlog(String server) {
        Log.error(Ldtr.class, "License problem reported for server " + server + ": " + getLicDetails());
    }

    public static boolean getCurrentLicenseIsDemo() {
        // Having no valid licence counts as demo.
        return current == null || current.isDemo();
    }

    /** Licensed numbers; with no valid licence nothing is allowed. */
    public static int getCurrentLicenseNumTemplates() {
        return current == null ? 0 : current.getNumTemplates();
    }

    public static int getCurrentLicenseNumWorkflows() {
        return current == null ? 0 : current.getNumWorkflows();
    }

    public static int getCurrentLicenseNumTemplatesAndWorkflows() {
        return current == null ? 0 : current.getNumTemplatesAndWorkflows();
    }

    public static Date getCurrentLicenseExpireDate() {
        return current == null ? null : current.getExpireDate();
    }
}
