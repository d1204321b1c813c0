package com.norsalor.bridgegate.gui.screen.adapter;

public class UDPAdapter extends AdapterBase {
}
