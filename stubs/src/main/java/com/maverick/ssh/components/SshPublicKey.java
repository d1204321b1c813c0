// Stand-in for the SSH library's public key (the library is not served): wraps a java.security.PublicKey.
package com.maverick.ssh.components;

import java.security.PublicKey;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

public class SshPublicKey {

    private final PublicKey key;

    public SshPublicKey(PublicKey key) {
        this.key = key;
    }

    public PublicKey getJCEPublicKey() {
        return key;
    }

    /** The key in SSH wire format, as it stands (base64) in an authorized_keys line. */
    public byte[] getEncoded() {
        ByteArrayBuffer buffer = new ByteArrayBuffer();
        buffer.putRawPublicKey(key);
        return buffer.getCompactData();
    }

    public String getAlgorithm() {
        return KeyUtils.getKeyType(key);
    }

    public String getFingerprint() {
        return KeyUtils.getFingerPrint(key);
    }

    public boolean equals(Object o) {
        return o instanceof SshPublicKey && KeyUtils.compareKeys(key, ((SshPublicKey) o).key);
    }

    public int hashCode() {
        return key.hashCode();
    }
}
