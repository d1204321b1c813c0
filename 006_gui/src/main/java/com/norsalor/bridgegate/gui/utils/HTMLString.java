package com.norsalor.bridgegate.gui.utils;

public class HTMLString {
}
