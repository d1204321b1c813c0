package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the synchronous response adapter: its attributes as AdapterBase lays them out.
 */
public class SynchronousResponseAdapter extends AdapterBase {
}
