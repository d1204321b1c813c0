package com.norsalor.bridgegate.gui.screen.save;

public class ChangedField {
}
