// Stand-in (the SSH library is not served): what an AuthenticationMechanismFactory holds.
package com.maverick.sshd;

public interface Authenticator {
}
