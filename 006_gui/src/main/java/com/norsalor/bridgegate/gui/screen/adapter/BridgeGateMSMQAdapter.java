package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the BridgeGate MSMQ adapter: its attributes as AdapterBase lays them out.
 */
public class BridgeGateMSMQAdapter extends AdapterBase {
}
