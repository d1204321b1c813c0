package com.norsalor.bridgegate.cluster.proxy;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.KeyStoreProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.util.CreateJKSData;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The certificate pages' key store job through the system service of this (standalone) server. */
public class SystemProxyTest {

    @BeforeClass
    public static void root() throws Exception {
        SystemManager.clusterType = ClusterType.STANDALONE;
        BridgeGateController.getInstance().X509PathToKeyStore = new File(Files.createTempDirectory("bgroot-core").toFile(), "x509.keystore").getPath();
        BridgeGateController.getInstance().X509KeyStorePass = "changeit";
    }

    @Test
    public void createsListsDownloadsAndDeletesKeys() {
        ISystem sys = new SystemProxy(SystemManager.getCluster().getSelf());
        CreateJKSData data = new CreateJKSData();
        data.setKeyAlias("partner1");
        assertTrue(sys.createJksOnCluster(data));
        List<KeyStoreProperties> certs = sys.getKeyStoreCerts();
        assertEquals(1, certs.size());
        assertEquals("partner1", certs.get(0).getKeyAlias());
        assertTrue(certs.get(0).isPrivateKey());
        assertNotNull(sys.downloadJksOnCluster(Collections.singletonMap("FILE", "partner1")));
        sys.deleteJksOnCluster(Collections.singletonMap("FILE", "partner1"));
        assertTrue(sys.getKeyStoreCerts().isEmpty());
        assertFalse((Boolean) sys.validatePK12File(new File(sys.getJksPath()).getPath(), "wrong").get("validPassword"));
    }

    /** A traditional (PKCS#1) RSA key file, as openssl writes it, is read like a PKCS#8 one. */
    @Test
    public void importsATraditionalRsaKeyFile() throws Exception {
        File dir = Files.createTempDirectory("pem").toFile();
        File crt = new File(dir, "partner2.crt"), key = new File(dir, "partner2.key");
        Files.write(crt.toPath(), CERTIFICATE.getBytes());
        Files.write(key.toPath(), RSA_PRIVATE_KEY.getBytes());
        ISystem sys = new SystemProxy(SystemManager.getCluster().getSelf());
        assertEquals(true, sys.validatePEMandCERFile(crt.getPath(), key.getPath(), null).get("valid"));

        File jks = new File(BridgeGateController.getInstance().X509PathToKeyStore);
        if (!jks.exists()) {
            KeyStore empty = KeyStore.getInstance("jks");
            empty.load(null, null);
            try (OutputStream out = new FileOutputStream(jks)) {
                empty.store(out, BridgeGateController.getInstance().X509KeyStorePass.toCharArray());
            }
        }
        Map<String, String> data = new HashMap<>();
        data.put("crtFilePath", crt.getPath());
        data.put("keyFilePath", key.getPath());
        data.put("alias", "partner2");
        assertEquals(true, sys.uploadCrtCpmOrKey(data).get("success"));
        assertTrue(sys.getKeyStoreCerts().stream().anyMatch(c -> "partner2".equals(c.getKeyAlias()) && c.isPrivateKey()));
        sys.deleteJksOnCluster(Collections.singletonMap("FILE", "partner2"));
    }

    private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n" +
            "MIIBfzCCASmgAwIBAgIUGGPfiMOJSN3BF/HrauEmoUguAm0wDQYJKoZIhvcNAQEL\n" +
            "BQAwEzERMA8GA1UEAwwIcGFydG5lcjIwIBcNMjYxMjEzMTM0NzA0WhgPMjEyNjEx\n" +
            "MTkxMzQ3MDRaMBMxETAPBgNVBAMMCHBhcnRuZXIyMFwwDQYJKoZIhvcNAQEBBQAD\n" +
            "SwAwSAJBAMHgrzcRFcHr2i2QwWlD0b1miHdIJYNb6xtHT2SelCScy4oznhdNYNEl\n" +
            "ypUzMgyhds7uowCLdGA6OTSrXt45w40CAwEAAaNTMFEwHQYDVR0OBBYEFDsZqxzA\n" +
            "z2Jn2kyaWnjiow6NxdhOMB8GA1UdIwQYMBaAFDsZqxzAz2Jn2kyaWnjiow6NxdhO\n" +
            "MA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADQQC3PqRrQw/dmqDD2KNE\n" +
            "9LRO0uilaJWNAPCVxj0oRui8RWZOKf7Drx2VRFy38H+spcv3l5AmxBf+/AXN4Res\n" +
            "GdP5\n" +
            "-----END CERTIFICATE-----\n";

    private static final String RSA_PRIVATE_KEY = "-----BEGIN RSA PRIVATE KEY-----\n" +
            "MIIBOgIBAAJBAMHgrzcRFcHr2i2QwWlD0b1miHdIJYNb6xtHT2SelCScy4oznhdN\n" +
            "YNElypUzMgyhds7uowCLdGA6OTSrXt45w40CAwEAAQJAVj17syMGapxfEKWzYv+n\n" +
            "7HgPe/+7sBLTIe82gauIej/+iuZJXGaVribP+09FatklkVtBL2Ws/UWfFpD6uGTk\n" +
            "gQIhAOO3Rcgw/MFu216y03bes52Bbchzsq5i1RMPshWdBRrTAiEA2fVzaxeh9Ojs\n" +
            "3Iz0GRaeLctjd0KZk/G11K9e3CP77B8CIGmEYzGAgZ6gX8Zh1tseFtzFPLnF4uYr\n" +
            "pdBPVZXuTI9BAiAXMZVsqgEkDL1X4u/+03dVrDUTddTd93TAA0F276VZRQIhAJSq\n" +
            "nJSvL9YVPi0TdPrzgBx880hlJVa0w60NcT07BcZA\n" +
            "-----END RSA PRIVATE KEY-----\n";
}
