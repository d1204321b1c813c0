package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the HTTP adapter: its attributes as AdapterBase lays them out.
 */
public class HTTPAdapter extends AdapterBase {
}
