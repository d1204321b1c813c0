package com.norsalor.bridgegate.gui.screen.save;

public class SaveDialog {
}
