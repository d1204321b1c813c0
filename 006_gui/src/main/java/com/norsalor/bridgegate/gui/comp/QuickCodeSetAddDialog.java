package com.norsalor.bridgegate.gui.comp;

public class QuickCodeSetAddDialog {
}
