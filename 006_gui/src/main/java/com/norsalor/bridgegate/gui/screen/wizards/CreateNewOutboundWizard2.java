package com.norsalor.bridgegate.gui.screen.wizards;

import java.util.HashMap;

import org.eclipse.swt.widgets.Tree;

/**
 * The file an outbound template is made from.
 */
public class CreateNewOutboundWizard2 extends CreateNewInboundWizard2 {

	public CreateNewOutboundWizard2(Tree tree, HashMap props) {
		super(tree, props);
	}

	/**
	 * Always true, so the inbound file page serves outbound templates.
	 */
	boolean outbound() {
		return true;
	}
}
