package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the UDP adapter: its attributes as AdapterBase lays them out.
 */
public class UDPAdapter extends AdapterBase {
}
