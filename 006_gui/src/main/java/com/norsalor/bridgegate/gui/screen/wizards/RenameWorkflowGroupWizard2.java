package com.norsalor.bridgegate.gui.screen.wizards;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;

/**
 * The renamed group is ready on the client; the next page sends it to the server and removes the
 * group under its old name there.
 */
public class RenameWorkflowGroupWizard2 extends WizardPage {

	public RenameWorkflowGroupWizard2(Tree tree, HashMap props) {
		super(tree, props, "Rename workflow group", "The workflow group was renamed on this client.");
	}

	void createContent(Composite c) {
		// The sending and removing happen on the next page; this page only informs.
		new Label(c, SWT.WRAP).setText("Next sends the renamed group to the server and removes the old group there.");
	}

	Runnable next() {
		// This cast throws unless props is a HashMap.
		return () -> new RenameWorkflowGroupWizard3(tree, (HashMap) props);
	}
}
