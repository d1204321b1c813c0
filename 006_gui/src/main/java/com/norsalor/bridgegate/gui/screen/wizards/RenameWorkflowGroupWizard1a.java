package com.norsalor.bridgegate.gui.screen.wizards;

import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/**
 * After a workflow group was renamed: the files that moved with it, which the server must get in
 * their new place.
 */
public class RenameWorkflowGroupWizard1a extends WizardPage {

	public RenameWorkflowGroupWizard1a(Tree tree, HashMap props) {
		// ORIG_WFGROUPNAME and NEW_WFGROUPNAME are expected in props. A missing one shows as
		// "null" in the text.
		super(tree, props, "Rename workflow group", "The group " + props.get("ORIG_WFGROUPNAME") + " is now " + props.get("NEW_WFGROUPNAME") + ". These files moved with it:");
	}

	void createContent(Composite c) {
		org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(c, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// ALL_DEPENDENT_FILES must hold a List of strings. If it is absent, the list stays empty.
		List<String> files = (List<String>) props.get("ALL_DEPENDENT_FILES");
		if (files != null) for (String f : files) list.add(f);
	}

	Runnable next() {
		// This cast throws unless props is a HashMap, the type the constructor takes.
		return () -> new RenameWorkflowGroupWizard2(tree, (HashMap) props);
	}
}
