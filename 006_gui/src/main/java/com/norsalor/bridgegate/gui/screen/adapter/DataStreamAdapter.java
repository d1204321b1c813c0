package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the data stream adapter: its attributes as AdapterBase lays them out.
 */
public class DataStreamAdapter extends AdapterBase {
}
