package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the MQ Series adapter: its attributes as AdapterBase lays them out.
 */
public class MQAdapter extends AdapterBase {
}
