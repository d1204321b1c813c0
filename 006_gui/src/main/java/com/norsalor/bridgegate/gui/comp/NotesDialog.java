package com.norsalor.bridgegate.gui.comp;

public class NotesDialog {
}
