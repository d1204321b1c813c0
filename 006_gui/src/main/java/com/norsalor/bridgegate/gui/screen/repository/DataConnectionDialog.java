package com.norsalor.bridgegate.gui.screen.repository;

public class DataConnectionDialog {
}
