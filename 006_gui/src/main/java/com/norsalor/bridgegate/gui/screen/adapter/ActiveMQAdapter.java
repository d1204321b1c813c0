package com.norsalor.bridgegate.gui.screen.adapter;

public class ActiveMQAdapter extends AdapterBase {
}
