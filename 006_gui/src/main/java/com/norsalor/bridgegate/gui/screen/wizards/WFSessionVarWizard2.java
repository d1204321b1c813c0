package com.norsalor.bridgegate.gui.screen.wizards;

import java.util.Map;

/**
 * Picks a session variable for an adapter setting; with asReference the value written is the
 * variable's reference (%name%), which the workflow expands when it runs.
 */
public class WFSessionVarWizard2 extends WFSessionVarWizard1 {

	public WFSessionVarWizard2(Map props, boolean asReference) {
		// Opens the protected constructor, so callers can choose asReference.
		super(props, asReference);
	}
}
