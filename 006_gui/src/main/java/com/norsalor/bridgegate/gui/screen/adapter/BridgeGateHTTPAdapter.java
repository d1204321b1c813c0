package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the BridgeGate HTTP inbound adapter: its attributes as AdapterBase lays them out.
 */
public class BridgeGateHTTPAdapter extends AdapterBase {
}
