package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the BridgeGate UDP adapter: its attributes as AdapterBase lays them out.
 */
public class BridgeGateUDPAdapter extends AdapterBase {
}
