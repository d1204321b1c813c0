package com.norsalor.bridgegate.gui.screen.adapter;

public abstract class AdapterBase {
}
