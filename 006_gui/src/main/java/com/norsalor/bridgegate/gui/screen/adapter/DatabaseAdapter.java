package com.norsalor.bridgegate.gui.screen.adapter;

public class DatabaseAdapter extends AdapterBase {
}
