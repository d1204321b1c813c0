package com.norsalor.bridgegate.gui;

public class ExceptionScreen {
}
