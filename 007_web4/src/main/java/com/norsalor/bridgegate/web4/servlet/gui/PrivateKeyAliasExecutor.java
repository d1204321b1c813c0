/*
 * Answers a GUI command with the key aliases of a keystore: each call opens the keystore stream
 * and fetches the password from the supplied callables, then lists aliases through
 * SSL.getKeyAliases. The reply starts with a status marker, "_X0" followed by the aliases on
 * success or "_X1" followed by the exception message on any failure.
 */
package com.norsalor.bridgegate.web4.servlet.gui;

import com.google.common.collect.ImmutableList;
import com.norsalor.util.SSL;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

public class PrivateKeyAliasExecutor extends GUI_50_CommandExecutor {

    private final Callable<InputStream> keystore;
    private final Callable<String> password;

    public PrivateKeyAliasExecutor(
            Callable<InputStream> keystore,
            Callable<String> keystorePassword)
    {
        this.keystore = keystore;
        this.password = keystorePassword;
    }

    @Override
    public List<? extends Object> apply(DataInputStream in, DataOutputStream out) {
        try {
            // Try-with-resources closes the keystore stream even when reading the aliases fails.
            try (InputStream stream = keystore.call()) {
                String pw = password.call();
                List<String> aliases = SSL.getKeyAliases(stream, pw);
                return ImmutableList.<String>builder().add("_X0").addAll(aliases).build();
            }
        }
        catch (Exception e) {
            return ImmutableList.<String>builder().add("_X1").add(e.getMessage()).build();
        }
    }
}
