package com.norsalor.bridgegate.gui.screen.testing;

public class DataViewerDialog {
}
