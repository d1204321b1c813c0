package com.norsalor.bridgegate.gui.screen.adapter;

public class FileAdapter extends AdapterBase {
}
