package com.norsalor.bridgegate.gui.screen.adapter;

public class WebServiceAdapter extends AdapterBase {
}
