package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the ActiveMQ message queue adapter: its attributes as AdapterBase lays them out.
 */
public class ActiveMQAdapter extends AdapterBase {
}
