package com.norsalor.bridgegate.adapter.msmq;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.adapter.MSMQAdapter;
import com.norsalor.bridgegate.util.Library;
import com.norsalor.util.log.Log;

import java.io.File;

/**
 * Extracts the NTLM authentication library once, when this class is first initialized.
 */
public class NTLMLoader {

    static {
        // Extraction is tried only on Windows. Both failures are logged rather than thrown, so
        // class initialization never fails here and loading is not retried later.
        try {
            // A missing os.name property causes a NullPointerException, which the handler below
            // catches.
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                File tmpLocation = Library.extractLibrary("ntlmauth.dll");
                Log.debug(MSMQAdapter.class, "Extracted ntlmauth.dll to " + tmpLocation.getAbsolutePath());
            }
        } catch (NullPointerException e) {
            Log.warn(MSMQAdapter.class, "Could not load NTLM Authorization library due to null pointer");
            Log.debug(MSMQAdapter.class, "Exception: ", e);
        } catch (BridgeGateException e) {
            Log.warn(MSMQAdapter.class, "Could not load NTLM Authorization library: " + e.getMessage());
            Log.debug(MSMQAdapter.class, "Exception: ", e);
        }
    }

    private NTLMLoader() {
    }

    private static class InstanceHolder {
        public static final NTLMLoader instance = new NTLMLoader();
    }

    /*
     * Calling this static method initializes the NTLMLoader class, which runs the static initializer once.
     *
     * It is safe to call this more than once.
     */
    public static void load() {
        // Reading the holder field triggers class initialization, so the static block above runs
        // at most once per class loader.
        NTLMLoader loader = NTLMLoader.InstanceHolder.instance;
    }

}
