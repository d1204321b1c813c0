// Stand-in for the SSH library's private key file factory (the library is not served).
package com.sshtools.publickey;

import java.io.IOException;
import java.io.InputStream;

public final class SshPrivateKeyFileFactory {

    private SshPrivateKeyFileFactory() {}

    public static SshPrivateKeyFile parse(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new SshPrivateKeyFile(stream.readAllBytes());
        }
    }
}
