package com.norsalor.bridgegate.gui.screen.adapter;

public class ServletAdapter extends AdapterBase {
}
