package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the BridgeGate JMS adapter: its attributes as AdapterBase lays them out.
 */
public class BridgeGateJMSAdapter extends AdapterBase {
}
