/*
 * Reads preferences from a per-user node and falls back to a system-wide node of the same name
 * when the user node lacks a key. All writes, key listings and removals inherited from
 * AbstractPreferences touch only the user node. The system node is looked up once, at
 * construction, so a system node created later is not seen by this instance.
 */
package com.norsalor.bridgegate.prefs;

import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;

import java.util.prefs.BackingStoreException;

public class ClientPreferences extends AbstractPreferences {

    private final Option<java.util.prefs.Preferences> systemPrefs;

    public ClientPreferences(final String name) {
        super(java.util.prefs.Preferences.userRoot(), name);
        Option<java.util.prefs.Preferences> tmpPrefs;
        try {
            // nodeExists is checked first because systemRoot().node(name) would create the node.
            // If the check fails with BackingStoreException, the instance falls back to user
            // values only.
            tmpPrefs = java.util.prefs.Preferences.systemRoot().nodeExists(name)
                    ? Some.of(java.util.prefs.Preferences.systemRoot().node(name))
                    : None.<java.util.prefs.Preferences>of();
        } catch (BackingStoreException e) {
            tmpPrefs = None.of();
        }
        this.systemPrefs = tmpPrefs;
    }

    @Override
    public String get(final String key, final String defaultValue) {
        // The system lookup runs first, and its result becomes the default for the user lookup, so
        // precedence is user value, then system value, then defaultValue. For example, if the user
        // node lacks "port" and the system node has "8080", the call returns "8080". The typed
        // getters below follow the same pattern.
        return super.get(key, systemPrefs.isSome() ?
                systemPrefs.get().get(key, defaultValue) :
                defaultValue);
    }

    @Override
    public float getFloat(final String key, final float defaultValue) {
        return super.getFloat(key, systemPrefs.isSome() ?
                systemPrefs.get().getFloat(key, defaultValue) :
                defaultValue);

    }

    @Override
    public double getDouble(final String key, final double defaultValue) {
        return super.getDouble(key, systemPrefs.isSome() ?
                systemPrefs.get().getDouble(key, defaultValue) :
                defaultValue);
    }

    @Override
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return super.getBoolean(key, systemPrefs.isSome() ?
                systemPrefs.get().getBoolean(key, defaultValue) :
                defaultValue);
    }

    @Override
    public int getInt(final String key, final int defaultValue) {
        return super.getInt(key, systemPrefs.isSome() ?
                systemPrefs.get().getInt(key, defaultValue) :
                defaultValue);
    }

    @Override
    public long getLong(final String key, final long defaultValue) {
        return super.getLong(key, systemPrefs.isSome() ?
                systemPrefs.get().getLong(key, defaultValue) :
                defaultValue);
    }

    @Override
    public byte[] getBytes(final String key, final byte[] defaultValue) {
        return super.getBytes(key, systemPrefs.isSome() ?
                systemPrefs.get().getByteArray(key, defaultValue) :
                defaultValue);
    }

}
