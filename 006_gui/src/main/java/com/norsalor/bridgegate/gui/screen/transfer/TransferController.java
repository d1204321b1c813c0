package com.norsalor.bridgegate.gui.screen.transfer;

public class TransferController {
}
