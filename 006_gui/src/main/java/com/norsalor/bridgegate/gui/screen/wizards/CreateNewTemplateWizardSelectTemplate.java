/*
 * Adapts the inbound copy page to the new template wizard: direction from SCREEN_TYPE, the name
 * page at finish and the first page on Back.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import java.util.Map;

import org.eclipse.swt.widgets.Tree;

/**
 * The template the new template is copied from.
 */
public class CreateNewTemplateWizardSelectTemplate extends CreateNewInboundWizard3 {

	public CreateNewTemplateWizardSelectTemplate(Tree tree, Map<String, Object> props) {
		super(tree, CreateNewTemplateWizardSelectFile.asHashMap(props));
	}

	boolean outbound() {
		// A missing SCREEN_TYPE counts as outbound.
		return !"INBOUND".equals(props.get("SCREEN_TYPE"));
	}

	void finish() {
		new CreateNewTemplateWizardEnterName(tree, props);
	}

	Runnable back() {
		return () -> new CreateNewTemplateWizardMain(tree, props);
	}
}
