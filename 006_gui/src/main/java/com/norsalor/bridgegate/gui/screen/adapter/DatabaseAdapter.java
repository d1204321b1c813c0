package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the database adapter: its attributes as AdapterBase lays them out.
 */
public class DatabaseAdapter extends AdapterBase {
}
