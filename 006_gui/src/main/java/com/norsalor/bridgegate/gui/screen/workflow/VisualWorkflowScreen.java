package com.norsalor.bridgegate.gui.screen.workflow;

public class VisualWorkflowScreen {
}
