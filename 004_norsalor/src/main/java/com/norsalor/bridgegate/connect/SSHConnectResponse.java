/*
 * Carries the reply to an SSH connect request as a cluster event, matched to the request by its
 * UUID; each constructor sets either the connection data or an error message and leaves the other
 * null.
 */
package com.norsalor.bridgegate.connect;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.norsalor.bridgegate.events.ClusterEvent;

import java.io.Serializable;
import java.util.UUID;

public class SSHConnectResponse implements ClusterEvent, Serializable
{
    private final static long serialVersionUID = 1544718926424625789L;
    /**
     * Jackson leaves null fields out, so the JSON holds only one of error and status.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final String error;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final SSHConnectData status;

    public final UUID requestID;

    public SSHConnectResponse(UUID requestID, SSHConnectData status)
    {
        this.requestID = requestID;
        this.status = status;
        this.error = null;
    }

    public SSHConnectResponse(UUID requestID, String error)
    {
        this.requestID = requestID;
        this.status = null;
        this.error = error;
    }
}
