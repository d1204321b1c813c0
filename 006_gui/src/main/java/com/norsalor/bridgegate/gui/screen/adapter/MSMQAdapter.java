package com.norsalor.bridgegate.gui.screen.adapter;

public class MSMQAdapter extends AdapterBase {
}
