package com.norsalor.bridgegate.gui.screen.adapter;

public class SynchronousResponseAdapter extends AdapterBase {
}
