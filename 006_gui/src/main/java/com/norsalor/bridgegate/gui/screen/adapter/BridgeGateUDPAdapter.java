package com.norsalor.bridgegate.gui.screen.adapter;

public class BridgeGateUDPAdapter extends AdapterBase {
}
