package com.norsalor.bridgegate.gui.screen.adapter;

public class BridgeGateHTTPAdapter extends AdapterBase {
}
