package com.norsalor.bridgegate.gui.screen.adapter;

public class DataStreamAdapter extends AdapterBase {
}
