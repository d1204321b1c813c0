package com.norsalor.bridgegate.gui.screen.outbound;

public class DataProvider {
}
