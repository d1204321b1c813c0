package com.norsalor.bridgegate.gui.screen.adapter;

public class BridgeGateWebServiceAdapter extends AdapterBase {
}
