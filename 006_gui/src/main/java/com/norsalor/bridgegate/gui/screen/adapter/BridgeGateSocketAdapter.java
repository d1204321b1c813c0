package com.norsalor.bridgegate.gui.screen.adapter;

public class BridgeGateSocketAdapter extends AdapterBase {
}
