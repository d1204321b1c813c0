/*
 * Adapts the inbound file page to the new template wizard: its own file types, direction from
 * SCREEN_TYPE, the name page at finish and the first page on Back.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Tree;

/**
 * The file the new template is made from.
 */
public class CreateNewTemplateWizardSelectFile extends CreateNewInboundWizard2 {
	static final String[] TYPES = { "DTD", "XSD", "XML", "SEF", "SQL", "JSON_DATA", "CSV" };

	public CreateNewTemplateWizardSelectFile(Tree tree, Map<String, Object> props) {
		super(tree, asHashMap(props));
	}

	static HashMap asHashMap(Map<String, Object> props) {
		// A HashMap is passed on as is; any other map is copied, so later changes don't reach it.
		return props instanceof HashMap ? (HashMap) props : new HashMap<String, Object>(props);
	}

	boolean outbound() {
		return !"INBOUND".equals(props.get("SCREEN_TYPE"));
	}

	String[] types() {
		return TYPES;
	}

	void finish() {
		new CreateNewTemplateWizardEnterName(tree, props);
	}

	Runnable back() {
		return () -> new CreateNewTemplateWizardMain(tree, props);
	}
}
