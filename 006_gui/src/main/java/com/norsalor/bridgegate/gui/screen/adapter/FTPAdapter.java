package com.norsalor.bridgegate.gui.screen.adapter;

public class FTPAdapter extends AdapterBase {
}
