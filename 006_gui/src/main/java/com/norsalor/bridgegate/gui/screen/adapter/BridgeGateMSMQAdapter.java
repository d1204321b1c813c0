package com.norsalor.bridgegate.gui.screen.adapter;

public class BridgeGateMSMQAdapter extends AdapterBase {
}
