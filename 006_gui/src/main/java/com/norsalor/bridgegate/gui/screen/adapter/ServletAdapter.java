package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the servlet adapter: its attributes as AdapterBase lays them out.
 */
public class ServletAdapter extends AdapterBase {
}
