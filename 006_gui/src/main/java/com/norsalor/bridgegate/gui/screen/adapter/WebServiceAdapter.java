package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the web service adapter: its attributes as AdapterBase lays them out.
 */
public class WebServiceAdapter extends AdapterBase {
}
