package com.norsalor.bridgegate.gui.screen.adapter;

public class MQAdapter extends AdapterBase {
}
