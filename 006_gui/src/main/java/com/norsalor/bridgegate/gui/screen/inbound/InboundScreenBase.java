package com.norsalor.bridgegate.gui.screen.inbound;

public abstract class InboundScreenBase {
}
