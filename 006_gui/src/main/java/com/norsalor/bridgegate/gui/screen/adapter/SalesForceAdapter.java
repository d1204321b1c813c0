package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the Salesforce adapter: its attributes as AdapterBase lays them out.
 */
public class SalesForceAdapter extends AdapterBase {
}
