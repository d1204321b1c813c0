package com.norsalor.bridgegate.gui.screen.wizards;

public class CreateNewInboundWizard3 {
}
