package com.norsalor.bridgegate.security;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.crypto.GPG;
import com.norsalor.crypto.JCE;
import com.norsalor.crypto.PGP;

import java.io.File;

/**
 * Encrypts and decrypts a workflow's data file with the method its template names: JCE (a key), PGP or
 * GPG (the receiver's user id to encrypt, the pass phrase to decrypt). The result is a new data stream on the
 * file the method wrote.
 */
public class BGSecurityManager {

    private final String method;
    private final WFSession session;

    public BGSecurityManager(String method, WFSession session) {
        // Normalised once, so " pgp " and "PGP" pick the same case. A null method becomes "", and
        // every encrypt or decrypt then throws.
        this.method = method == null ? "" : method.trim().toUpperCase();
        this.session = session;
    }

    /** key: the JCE key or (PGP/GPG) the extra parameter; userId: the receiver whose public key encrypts. */
    public DataStream encrypt(String key, String userId, DataStream in, StringBuffer log, String additionalParams) throws Exception {
        String file = in.getFileAbsolutePath();
        File out;
        switch (method) {
            case "JCE": out = new JCE().encrypt(file, key, userId); break;
            // For PGP and GPG the user id comes before key, and key is passed as the extra
            // parameter.
            case "PGP": out = new PGP(session).encrypt(file, userId, key, log, additionalParams); break;
            case "GPG": out = new GPG(session).encrypt(file, userId, key, log, additionalParams); break;
            default: throw new BridgeGateException("Unknown encryption method " + method);
        }
        // The result wraps the file the method wrote, not the input file.
        return new DataStream(out);
    }

    /** key: the JCE key or the PGP/GPG pass phrase; userId: the owner of the private key. */
    public DataStream decrypt(String key, DataStream in, String userId, StringBuffer log) throws Exception {
        String file = in.getFileAbsolutePath();
        File out;
        switch (method) {
            case "JCE": out = new JCE().decrypt(file, key, userId); break;
            // Here the pass phrase comes before the user id, unlike the PGP and GPG encrypt calls.
            case "PGP": out = new PGP(session).decrypt(file, key, userId, log); break;
            case "GPG": out = new GPG(session).decrypt(file, key, userId, log); break;
            default: throw new BridgeGateException("Unknown decryption method " + method);
        }
        return new DataStream(out);
    }
}
