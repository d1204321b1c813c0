package com.norsalor.bridgegate;

import com.norsalor.bridgegate.security.Ldtr;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The controller comes up from the shipped settings (conf/bridgegate.xml of this module), as the web
 * application's start-up obtains it, and the licence check refuses when no licence is installed.
 */
public class BridgeGateControllerTest {

    @BeforeClass
    public static void root() {
        // Must be set before the first getInstance, so that the settings come from this module's
        // conf folder.
        System.setProperty("BRIDGEGATE_ROOT", new File(".").getAbsolutePath());
    }

    @Test
    public void comesUpFromTheShippedSettings() {
        BridgeGateController bc = BridgeGateController.getInstance();
        assertTrue(BridgeGateController.getSettingsFile().isFile());
        assertEquals("bridgegate1", bc.getAliasName());
        assertEquals("jdbc:mysql://localhost:3306/bridgegate?zeroDateTimeBehavior=CONVERT_TO_NULL", bc.getDBPoolAttributes().get("JDBCURL"));
        assertEquals(new File(BridgeGateController.getRootDir(), "accounts").getPath(), bc.getAccountRootDir());
        assertTrue(bc.isServerMode());
        assertTrue("an unknown group lists no workflows", bc.getWorkflowNamesForWfGroup("admin", "nosuchgroup", false).isEmpty());
    }

    @Test
    public void licenceCheckRefusesWithoutLicence() {
        BridgeGateController.getInstance();
        assertFalse(Ldtr.check());
        assertFalse(BridgeGateController.isServerActive());
        assertTrue(Ldtr.getLicenseMessage().startsWith("No license found"));
        assertEquals(0, Ldtr.getCurrentLicenseNumWorkflows());
        // The failed check left the flag false (asserted above); it is set back for whatever runs
        // next in this JVM.
        BridgeGateController.setServerActive(true);
    }
}
