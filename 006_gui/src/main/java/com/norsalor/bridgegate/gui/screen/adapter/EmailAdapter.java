package com.norsalor.bridgegate.gui.screen.adapter;

public class EmailAdapter extends AdapterBase {
}
