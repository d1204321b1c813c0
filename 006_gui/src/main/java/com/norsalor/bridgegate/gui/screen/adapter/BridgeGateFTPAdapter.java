package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the BridgeGate FTP server adapter: its attributes as AdapterBase lays them out.
 */
public class BridgeGateFTPAdapter extends AdapterBase {
}
