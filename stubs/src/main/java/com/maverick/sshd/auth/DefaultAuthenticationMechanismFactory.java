// Stand-in for the SSH library's default authentication mechanism factory (the library is not served):
// the providers are asked in the order they were added.
package com.maverick.sshd.auth;

import com.maverick.sshd.AuthenticationMechanismFactory;
import com.maverick.sshd.Authenticator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultAuthenticationMechanismFactory implements AuthenticationMechanismFactory {

    private final List<Authenticator> providers = new CopyOnWriteArrayList<>();

    public void addProvider(Authenticator provider) {
        providers.add(provider);
    }

    public List<Authenticator> getProviders() {
        return providers;
    }
}
