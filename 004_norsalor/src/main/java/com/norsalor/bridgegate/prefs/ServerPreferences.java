/*
 * Reads and writes the named node under the system root only.
 */
package com.norsalor.bridgegate.prefs;

public class ServerPreferences extends AbstractPreferences {

    public ServerPreferences(final String name) {
        super(java.util.prefs.Preferences.systemRoot(), name);
    }

}
