package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the BridgeGate socket adapter: its attributes as AdapterBase lays them out.
 */
public class BridgeGateSocketAdapter extends AdapterBase {
}
