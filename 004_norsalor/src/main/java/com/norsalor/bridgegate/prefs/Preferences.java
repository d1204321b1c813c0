/*
 * Declares the typed get, put and remove API and builds instances through of(), which always
 * returns a ClientPreferences. Names of more than 80 characters become a shorter node path: a
 * parent path cut down to at most MAX_PREFIX_LENGTH characters, plus the MD5 of the full name from
 * TextUtil.
 */
package com.norsalor.bridgegate.prefs;

import com.norsalor.bridgegate.util.TextUtil;

import java.util.prefs.BackingStoreException;

public abstract class Preferences {

    /**
     * The field is not final, so changing it at runtime changes how getFilePath and of() shorten
     * later names.
     */
    public static int MAX_PREFIX_LENGTH = 48;

    /** Strips trailing path segments until the path fits within MAX_PREFIX_LENGTH. */
    public static String getFilePath(String filePath) {
        String path = "";
        if (filePath.contains("/")) {
            path = filePath.substring(0, filePath.lastIndexOf("/"));
            if (path.length() <= MAX_PREFIX_LENGTH) {
            }
            else {
                // Each call drops one more segment. For example, a 60-character path whose last
                // '/' is at index 50 first becomes 50 characters, which is still over 48, so it is
                // cut again. If no '/' is left, the result is the empty string.
                return getFilePath(path);
            }
        }
        return path;
    }
    
    
    public static Preferences of(final String name) {
        String usePath = name;
        if (name.length() > 80) {
            // A name of more than 80 characters must contain '/'. With none, lastIndexOf gives -1
            // and substring throws.
            String filePath = name.substring(0, name.lastIndexOf("/"));
            String fileName = name.substring(name.lastIndexOf("/") + 1);
            if (filePath.length() > MAX_PREFIX_LENGTH) {
                filePath = getFilePath(filePath);
            }
            String encodedName = TextUtil.generateMD5(name.getBytes());
            // If shortening left an empty path, this gives "/" plus the digest, which is an
            // absolute node path.
            usePath = filePath + "/" + encodedName;
        }
        return new ClientPreferences( usePath);
    }

    protected Preferences() {
    }

    
    abstract public String[] keys() throws BackingStoreException;

    abstract public String get(final String key, final String defaultValue);

    abstract public float getFloat(final String key, final float defaultValue);

    abstract public double getDouble(final String key, final double defaultValue);

    abstract public boolean getBoolean(final String key, final boolean defaultValue);

    abstract public int getInt(final String key, final int defaultValue);

    abstract public long getLong(final String key, final long defaultValue);

    abstract public byte[] getBytes(final String key, final byte[] defaultValue);

    abstract public void put(final String key, final String value);

    abstract public void put(final String key, final float value);

    abstract public void put(final String key, final double value);

    abstract public void put(final String key, final boolean value);

    abstract public void put(final String key, final int value);

    abstract public void put(final String key, final long value);

    abstract public void put(final String key, final byte[] value);

    abstract public void remove() throws BackingStoreException;

    abstract public void remove(String prefKey) throws BackingStoreException;

}
