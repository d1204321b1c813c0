package com.norsalor.bridgegate.gui.screen.transfer;

public class TransferSash extends com.norsalor.bridgegate.gui.control.ClientSashForm {
}
