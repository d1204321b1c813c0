package com.norsalor.bridgegate.gui.screen.adapter;

public class BridgeGateFTPAdapter extends AdapterBase {
}
