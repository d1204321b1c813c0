/*
 * The outbound variant of the page that picks an existing template to copy; only outbound()
 * differs.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import java.util.HashMap;

import org.eclipse.swt.widgets.Tree;

/**
 * The outbound template to copy.
 */
public class CreateNewOutboundWizard3 extends CreateNewInboundWizard3 {

	public CreateNewOutboundWizard3(Tree tree, HashMap props) {
		super(tree, props);
	}

	boolean outbound() {
		return true;
	}
}
