/*
 * Reuses the EDI standard page in the new template wizard: an accepted choice leads to the name
 * page, and Back leads to the first page.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Tree;

/**
 * The EDI release and transaction set the new template is made from.
 */
public class CreateNewTemplateWizardEDI extends CreateFromEDIStd3 {

	public CreateNewTemplateWizardEDI(Tree tree, Map<String, Object> props) {
		super(tree, CreateNewTemplateWizardSelectFile.asHashMap(props), !"INBOUND".equals(props.get("SCREEN_TYPE")));
	}

	Runnable next() {
		Runnable next = super.next();
		// Null from the inherited next() keeps this page open.
		return next == null ? null : () -> new CreateNewTemplateWizardEnterName(tree, props);
	}

	Runnable back() {
		return () -> new CreateNewTemplateWizardMain(tree, props);
	}
}
