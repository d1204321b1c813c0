/*
 * Contract for a named part that init sets up with a session and string parameters, with getters
 * for all three.
 */
package com.norsalor.as2;

import java.util.Map;

public interface Component
{
    public void init(Session session, Map<String,String> parameters)
        throws BridgeGateAS2Exception;
    public String getName();
    public Map<String,String> getParameters();
    public Session getSession();
}
