package com.norsalor.bridgegate.gui.screen.wizards;

import java.util.HashMap;

import org.eclipse.swt.widgets.Tree;

/**
 * First page of the new outbound template wizard: how the template is made.
 */
public class CreateNewOutboundWizard1 extends CreateNewInboundWizard1 {

	public CreateNewOutboundWizard1(Tree tree, HashMap props) {
		super(tree, props);
	}

	/**
	 * Always true, so the inbound page serves outbound templates unchanged.
	 */
	boolean outbound() {
		return true;
	}
}
