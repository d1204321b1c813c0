package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the MSMQ adapter: its attributes as AdapterBase lays them out.
 */
public class MSMQAdapter extends AdapterBase {
}
