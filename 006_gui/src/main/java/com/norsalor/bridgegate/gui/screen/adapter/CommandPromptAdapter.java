package com.norsalor.bridgegate.gui.screen.adapter;

public class CommandPromptAdapter extends AdapterBase {
}
