package com.norsalor.bridgegate.gui.screen.adapter;

public class JMSAdapter extends AdapterBase {
}
