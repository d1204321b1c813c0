package com.norsalor.bridgegate.gui.screen.wizards;

public class RenameWorkflowGroupWizard1a {
}
