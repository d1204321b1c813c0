/*
 * Counts how many times each missing localization key has been reported, using the caller-supplied
 * string as the key. The constructor registers a JVM shutdown hook that, if any key was recorded,
 * sends the set of keys once to BridgeGateController.notifyBridgeGateSupport as the process exits.
 */
package com.norsalor.bridgegate.localization;

import com.norsalor.bridgegate.BridgeGateController;

import java.util.HashMap;
import java.util.Map;

public class LocalizedErrorMessenger {

    final Map<String, Integer> missingKeys = new HashMap<String, Integer>();

    public LocalizedErrorMessenger() {
        // Report missing keys at shutdown
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                if (missingKeys.size() > 0) {
                    BridgeGateController.notifyBridgeGateSupport("Unable to locate localized key ", "Unable to locate localized key " + missingKeys.keySet() + "\n");
                }
            }
        });
    }

    protected void logMissingKey(String key) {
        Integer cnt = missingKeys.get(key);
        int theCnt = 0;
        if (cnt != null) {
            theCnt = cnt;
        }
        // A key's first report stores 1, because an absent count starts at 0 and is
        // pre-incremented.
        missingKeys.put(key, new Integer(++theCnt));
    }
}
