package com.norsalor.bridgegate.gui.screen.wizards;

public class CreateNewOutboundWizard2 {
}
