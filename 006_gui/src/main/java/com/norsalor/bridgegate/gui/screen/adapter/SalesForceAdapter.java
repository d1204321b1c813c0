package com.norsalor.bridgegate.gui.screen.adapter;

public class SalesForceAdapter extends AdapterBase {
}
