package com.norsalor.bridgegate.gui.screen.outbound;

public class OutboundSash extends com.norsalor.bridgegate.gui.control.ClientSashForm {
}
