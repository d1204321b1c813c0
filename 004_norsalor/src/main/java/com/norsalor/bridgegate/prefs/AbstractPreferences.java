/*
 * Adapts one java.util.prefs node to the project's Preferences API. The constructor resolves the
 * node from a given root, and each getter and put forwards to that node with the same key and
 * default. Subclasses choose the root and may layer extra lookups on top of these getters, as
 * ClientPreferences does. Getters reach the node through getDelegate(), while puts, keys and
 * removals use the field directly.
 */
package com.norsalor.bridgegate.prefs;

import java.util.prefs.BackingStoreException;

abstract class AbstractPreferences extends Preferences {
    private final java.util.prefs.Preferences prefs;

    AbstractPreferences(final java.util.prefs.Preferences root, final String name) {
        // node(name) creates the node if it does not exist yet; a relative name is resolved below
        // the given root, and a malformed path, such as one ending in '/', throws
        // IllegalArgumentException.
        prefs = root.node(name);
    }

    java.util.prefs.Preferences getDelegate() {
        return prefs;
    }

    @Override
    public String get(final String key, final String defaultValue) {
        return getDelegate().get(key, defaultValue);
    }

    @Override
    public float getFloat(final String key, final float defaultValue) {
        return getDelegate().getFloat(key, defaultValue);
    }

    @Override
    public double getDouble(final String key, final double defaultValue) {
        return getDelegate().getDouble(key, defaultValue);
    }

    @Override
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return getDelegate().getBoolean(key, defaultValue);
    }

    @Override
    public int getInt(final String key, final int defaultValue) {
        return getDelegate().getInt(key, defaultValue);
    }

    @Override
    public long getLong(final String key, final long defaultValue) {
        return getDelegate().getLong(key, defaultValue);
    }

    @Override
    public byte[] getBytes(final String key, final byte[] defaultValue) {
        // Byte arrays are kept in the node as Base64 text, so a stored value that is not valid
        // Base64 yields defaultValue.
        return getDelegate().getByteArray(key, defaultValue);
    }

    @Override
    public void put(final String key, final String value) {
        prefs.put(key, value);
    }

    @Override
    public void put(final String key, final float value) {
        prefs.putFloat(key, value);
    }

    @Override
    public void put(final String key, final double value) {
        prefs.putDouble(key, value);
    }

    @Override
    public void put(final String key, final long value) {
        prefs.putLong(key, value);
    }

    @Override
    public void put(final String key, final int value) {
        prefs.putInt(key, value);
    }

    @Override
    public void put(final String key, final boolean value) {
        prefs.putBoolean(key, value);
    }

    @Override
    public void put(final String key, final byte[] value) {
        prefs.putByteArray(key, value);
    }

    @Override
    public String[] keys() throws BackingStoreException {
        return prefs.keys();
    }

    @Override
    public void remove() throws BackingStoreException {
        // Deletes the whole node with all its keys; further calls on this instance then throw
        // IllegalStateException from the underlying node.
        prefs.removeNode();
    }

    @Override
    public void remove(final String prefKey) throws BackingStoreException {
        prefs.remove(prefKey);
    }

}
