package com.norsalor.bridgegate.gui.screen.outbound.datasource;

public class UnknownDataSource {
}
