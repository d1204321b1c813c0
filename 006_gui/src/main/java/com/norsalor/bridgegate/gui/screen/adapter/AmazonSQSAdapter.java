package com.norsalor.bridgegate.gui.screen.adapter;

public class AmazonSQSAdapter extends AdapterBase {
}
