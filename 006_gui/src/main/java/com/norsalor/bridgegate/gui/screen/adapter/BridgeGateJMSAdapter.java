package com.norsalor.bridgegate.gui.screen.adapter;

public class BridgeGateJMSAdapter extends AdapterBase {
}
