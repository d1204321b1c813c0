package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the session data adapter: its attributes as AdapterBase lays them out.
 */
public class SessionDataAdapter extends AdapterBase {
}
