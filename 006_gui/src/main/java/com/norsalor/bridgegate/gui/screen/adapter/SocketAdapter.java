package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the socket adapter: its attributes as AdapterBase lays them out.
 */
public class SocketAdapter extends AdapterBase {
}
