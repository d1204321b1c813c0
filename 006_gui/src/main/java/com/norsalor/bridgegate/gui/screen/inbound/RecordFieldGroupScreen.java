package com.norsalor.bridgegate.gui.screen.inbound;

public class RecordFieldGroupScreen {
}
