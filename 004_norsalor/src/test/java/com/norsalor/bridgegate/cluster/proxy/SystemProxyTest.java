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
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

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
}
