package com.norsalor.bridgegate.gui.screen.adapter;

public class SSHAdapter extends AdapterBase {
}
