package com.norsalor.bridgegate.gui.screen.outbound.datasource.system;

public class ChildUpdated {
}
