/*
 * Base type for web requests that carry the acting user, the target account and the client address
 * used when logging history.
 */
package com.norsalor.bridgegate.web4.cloud.svc;

import com.norsalor.bridgegate.accountMgt.User;

public abstract class ActionRequest {
    public final User user;
    public final String account;
    public final String clientAddress;

    ActionRequest(User user, String account, String clientAddress) {
        this.user = user;
        this.account = account;
        this.clientAddress = clientAddress;
    }
}
