package com.norsalor.bridgegate.gui.help;

public class ContentsItem {
}
