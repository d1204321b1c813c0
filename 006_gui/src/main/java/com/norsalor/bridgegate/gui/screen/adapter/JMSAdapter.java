package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the JMS adapter: its attributes as AdapterBase lays them out.
 */
public class JMSAdapter extends AdapterBase {
}
