// Stand-in for the SSH library's known-hosts verification (the library is not served): checks a server's key
// against an OpenSSH known_hosts file (read with Apache MINA SSHD; port 22 entries) and the hosts allowed in this run.
package com.sshtools.publickey;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.client.config.hosts.KnownHostEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;

public abstract class AbstractKnownHostsKeyVerification {

    private final Path file;
    private final List<KnownHostEntry> entries;
    private final Map<String, SshPublicKey> allowed = new ConcurrentHashMap<>();

    public AbstractKnownHostsKeyVerification() throws SshException {
        this(Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts").toString());
    }

    public AbstractKnownHostsKeyVerification(String knownHostsFile) throws SshException {
        file = Paths.get(knownHostsFile);
        try {
            entries = Files.exists(file) ? KnownHostEntry.readKnownHostEntries(file) : Collections.emptyList();
        } catch (IOException e) {
            throw new SshException(e);
        }
    }

    public abstract void onHostKeyMismatch(String hostname, SshPublicKey knownKey, SshPublicKey receivedKey)
            throws SshException;

    public abstract void onUnknownHost(String hostname, SshPublicKey key) throws SshException;

    /** Allows the host's key for this run, and in the known_hosts file too where always is true. */
    public void allowHost(String hostname, SshPublicKey key, boolean always) throws SshException {
        allowed.put(hostname, key);
        if (always) {
            try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                w.write(hostname + " ");
                PublicKeyEntry.appendPublicKeyEntry(w, key.getJCEPublicKey());
                w.newLine();
            } catch (IOException e) {
                throw new SshException(e);
            }
        }
    }

    /** True where the host's key is the one known or allowed (after asking onUnknownHost/onHostKeyMismatch). */
    public boolean verifyHost(String hostname, SshPublicKey key) throws SshException {
        SshPublicKey known = allowed.get(hostname);
        for (KnownHostEntry entry : entries) {
            if (known == null && entry.getKeyEntry() != null && entry.isHostMatch(hostname, 22)) {
                try {
                    known = new SshPublicKey(entry.getKeyEntry().resolvePublicKey(null, PublicKeyEntryResolver.IGNORING));
                    allowed.put(hostname, known);
                } catch (IOException | java.security.GeneralSecurityException e) {
                    throw new SshException(e);
                }
            }
        }
        if (known == null) {
            onUnknownHost(hostname, key);
        } else if (!known.equals(key)) {
            onHostKeyMismatch(hostname, known, key);
        }
        return key.equals(allowed.get(hostname));
    }
}
