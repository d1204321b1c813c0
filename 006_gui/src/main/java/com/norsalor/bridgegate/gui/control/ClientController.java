package com.norsalor.bridgegate.gui.control;

public class ClientController {
}
