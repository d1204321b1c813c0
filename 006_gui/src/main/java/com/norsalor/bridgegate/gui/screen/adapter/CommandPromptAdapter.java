package com.norsalor.bridgegate.gui.screen.adapter;

/**
 * Settings screen of the command prompt adapter: its attributes as AdapterBase lays them out.
 */
public class CommandPromptAdapter extends AdapterBase {
}
