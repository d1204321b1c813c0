package com.norsarel.teradata;

/**
 * Bridge to the native gateway library (TeraJNI) through which ComSvcs reaches the database when
 * it runs without a server connection. pAddress is the native session's handle, 0 while none is
 * open; it stays 0 where the native library cannot be loaded, and ComSvcs then reports the
 * session closed (TJ188).
 */
public class TeraJNI {
    public long pAddress = 0L;
    /**
     * The load is tried once, when the class is initialized; a failure is not retried.
     */
    private static final boolean loaded = load();

    private static boolean load() {
        try {
            System.loadLibrary("TeraJNI");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /** Opens a native session for the link. */
    public void init(TeraJNI jni, ComSvcs link) {
        // Sets the handle on the given object, not necessarily this one. Without the library the
        // handle keeps its value.
        if (loaded)
            jni.pAddress = open(link);
    }

    private native long open(ComSvcs link);

    public native void cleanup(long address);

    public native byte[] serverCall_loc(String packet, byte[] params);

    public native byte[] serverCall_loc(byte[] packet, byte[] params);
}
