package com.norsalor.bridgegate.gui.screen.adapter;

public class HTTPAdapter extends AdapterBase {
}
