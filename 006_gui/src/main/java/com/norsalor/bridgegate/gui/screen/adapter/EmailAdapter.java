package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the e-mail adapter: its attributes as AdapterBase lays them out.
 */
public class EmailAdapter extends AdapterBase {
}
