/*
 * Accepts an SSH public key when its encoding matches a key listed in the authorized_keys file
 * under the signing-in user's root folder, which SSHBGConnection supplies.
 */
package com.norsalor.ftp.ssh.server;

import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.Connection;
import com.maverick.sshd.PublicKeyAuthenticationProvider;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

/**
 * Public key sign-in: the key must stand in the user's .ssh/authorized_keys (OpenSSH format) in the user's
 * root folder. Login as root is always rejected.
 */
public class SSHDAuthorizedKeysPublicKeyAuthenticationProvider extends PublicKeyAuthenticationProvider {

    @Override
    public boolean isAuthorizedKey(SshPublicKey key, Connection connection) throws IOException {
        String username = connection.getUsername();
        // equalsIgnoreCase refuses "ROOT" and other spellings too, before any file is read.
        if (username == null || username.equalsIgnoreCase("root")) {
            return false;
        }
        // getFirst is the root folder on disk; the test writes its key file to this same place.
        Path file = Paths.get(SSHBGConnection.apply().getFTPInfo(username).getFirst(), ".ssh", "authorized_keys");
        if (!Files.isReadable(file)) {
            Log.info(getClass(), "No authorized keys for user " + username + ": " + file);
            return false;
        }
        byte[] encoded = key.getEncoded();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Lines that begin with # after trimming are comments.
            if (line.trim().startsWith("#")) {
                continue;
            }
            // Each whitespace-separated token is decoded and compared byte for byte, so the key
            // may stand after options and before a comment: in "ssh-rsa AAAA... test", "ssh-rsa"
            // fails to decode because of its hyphen, and "test" decodes to three bytes that match
            // no key.
            for (String token : line.trim().split("\\s+")) {
                try {
                    if (Arrays.equals(encoded, Base64.getDecoder().decode(token))) {
                        Log.info(getClass(), "Public key sign-in of " + username + " from " + connection.getRemoteAddress());
                        return true;
                    }
                } catch (IllegalArgumentException notBase64) {
                    // key type, options or comment
                }
            }
        }
        return false;
    }
}
