// Stand-in for the SSH library's key pair (the library is not served): wraps a java.security.KeyPair.
package com.maverick.ssh.components;

import java.security.KeyPair;

public class SshKeyPair {

    private final KeyPair keyPair;

    public SshKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public KeyPair toKeyPair() {
        return keyPair;
    }

    public SshPublicKey getPublicKey() {
        return new SshPublicKey(keyPair.getPublic());
    }
}
