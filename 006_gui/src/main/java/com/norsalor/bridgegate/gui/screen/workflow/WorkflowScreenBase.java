package com.norsalor.bridgegate.gui.screen.workflow;

public abstract class WorkflowScreenBase {
}
