package com.norsalor.bridgegate.connection;

import com.norsalor.bridgegate.BridgeGateException;

/**
 * The Interface IConnection.
 */
public interface IConnection {

    /**
     * Connect.
     *
     * @throws BridgeGateException the bridge gate exception
     */
    public void connect() throws BridgeGateException;

    /**
     * Disconnect.
     *
     * @throws Exception the exception
     */
    public void disconnect() throws Exception;

    /**
     * Checks if is open.
     *
     * @return true, if is open
     */
    public boolean isOpen();

}
