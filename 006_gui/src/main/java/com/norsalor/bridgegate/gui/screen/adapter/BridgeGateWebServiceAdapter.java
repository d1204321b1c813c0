package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the BridgeGate web service adapter: its attributes as AdapterBase lays them out.
 */
public class BridgeGateWebServiceAdapter extends AdapterBase {
}
