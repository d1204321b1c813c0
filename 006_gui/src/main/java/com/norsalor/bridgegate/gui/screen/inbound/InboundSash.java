package com.norsalor.bridgegate.gui.screen.inbound;

public class InboundSash extends com.norsalor.bridgegate.gui.control.ClientSashForm {
}
