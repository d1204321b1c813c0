package com.norsalor.bridgegate.gui.screen.adapter;

public class SocketAdapter extends AdapterBase {
}
