package com.norsalor.bridgegate.gui.widgets;

public class BridgeGateComposite extends org.eclipse.swt.widgets.Composite {
}
