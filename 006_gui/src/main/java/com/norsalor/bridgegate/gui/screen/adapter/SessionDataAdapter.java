package com.norsalor.bridgegate.gui.screen.adapter;

public class SessionDataAdapter extends AdapterBase {
}
