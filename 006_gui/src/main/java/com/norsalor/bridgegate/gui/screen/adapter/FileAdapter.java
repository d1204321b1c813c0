package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the file adapter: its attributes as AdapterBase lays them out.
 */
public class FileAdapter extends AdapterBase {
}
