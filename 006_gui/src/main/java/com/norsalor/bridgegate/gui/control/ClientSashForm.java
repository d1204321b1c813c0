package com.norsalor.bridgegate.gui.control;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

/**
 * The screen that fills the main window's content area. Each screen (inbound, outbound, workflow,
 * transfer, testing, schedules) is one of these, told apart by its type.
 */
public class ClientSashForm extends SashForm {
	/**
	 * The type codes passed to the constructor. SashManager keys its screens by name strings, not
	 * by these.
	 */
	public static final int INBOUND = 1, OUTBOUND = 2, WORKFLOW = 3, TRANSFER = 4, TESTING = 5, TEST_TEMPLATE = 6, SCHEDULES = 7;

	public int type;

	public ClientSashForm(Composite parent, int style, int type) {
		super(parent, style);
		this.type = type;
	}
}
