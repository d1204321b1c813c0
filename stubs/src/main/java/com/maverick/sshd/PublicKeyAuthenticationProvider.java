// Stand-in for the SSH library's public key authentication provider (the library is not served).
package com.maverick.sshd;

import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;

public abstract class PublicKeyAuthenticationProvider implements Authenticator {

    public abstract boolean isAuthorizedKey(SshPublicKey key, Connection connection) throws IOException;
}
