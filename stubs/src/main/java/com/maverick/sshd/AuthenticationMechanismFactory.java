// Stand-in for the SSH library's authentication mechanism factory (the library is not served).
package com.maverick.sshd;

import java.util.List;

public interface AuthenticationMechanismFactory {

    void addProvider(Authenticator provider);

    List<Authenticator> getProviders();
}
