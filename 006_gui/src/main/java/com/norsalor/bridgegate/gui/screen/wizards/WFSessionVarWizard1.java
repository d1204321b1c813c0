package com.norsalor.bridgegate.gui.screen.wizards;

public class WFSessionVarWizard1 {
}
