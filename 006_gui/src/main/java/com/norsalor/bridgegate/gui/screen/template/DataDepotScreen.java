package com.norsalor.bridgegate.gui.screen.template;

public class DataDepotScreen {
}
