// Stand-in for the SSH library's private key file (the library is not served): an OpenSSH or PEM private key
// file, read by Apache MINA SSHD.
package com.sshtools.publickey;

import com.maverick.ssh.components.SshKeyPair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

public class SshPrivateKeyFile {

    private final byte[] data;

    SshPrivateKeyFile(byte[] data) {
        this.data = data;
    }

    public boolean isPassphraseProtected() {
        AtomicBoolean asked = new AtomicBoolean();
        try {
            load((session, resource, index) -> {
                asked.set(true);
                return null;
            });
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // an encrypted key without a passphrase does not load
        }
        return asked.get();
    }

    public SshKeyPair toKeyPair(String passphrase) throws IOException, GeneralSecurityException {
        Iterable<KeyPair> pairs = load(FilePasswordProvider.of(passphrase));
        if (pairs == null || !pairs.iterator().hasNext()) {
            throw new IOException("No key pair in the private key file");
        }
        return new SshKeyPair(pairs.iterator().next());
    }

    private Iterable<KeyPair> load(FilePasswordProvider passwords) throws IOException, GeneralSecurityException {
        return SecurityUtils.loadKeyPairIdentities(null, () -> "private key file", new ByteArrayInputStream(data), passwords);
    }
}
