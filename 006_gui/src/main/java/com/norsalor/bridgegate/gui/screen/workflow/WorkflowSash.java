package com.norsalor.bridgegate.gui.screen.workflow;

public class WorkflowSash extends com.norsalor.bridgegate.gui.control.ClientSashForm {
}
