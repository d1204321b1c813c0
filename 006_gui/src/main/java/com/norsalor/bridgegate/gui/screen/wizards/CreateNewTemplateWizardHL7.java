/*
 * Lets the user pick an HL7 version, then one of that version's message structures, which are
 * reloaded each time the version changes. Next stores both with the HL7 template type in props and
 * opens the name page; Back returns to the first page.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.importUtils.TemplateWizardConstants;
import com.norsalor.bridgegate.importUtils.dr.AbstractRelease;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MsgStructIds;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7Versions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;

/**
 * The HL7 version and message structure the new template is made from.
 */
public class CreateNewTemplateWizardHL7 extends WizardPage {
	Combo cmbVersion, cmbStructure;
	/**
	 * The factory's releases, cast to HL7Versions, in the order the version list shows them.
	 */
	List<HL7Versions> versions;

	public CreateNewTemplateWizardHL7(Tree tree, Map<String, Object> props) {
		super(tree, props, "Template from an HL7 standard", "Choose the HL7 version and message structure.");
	}

	void createContent(Composite c) {
		versions = new ArrayList<HL7Versions>();
		for (AbstractRelease r : HL7DocRepFactory.getInstance().getReleases()) versions.add((HL7Versions) r);
		new Label(c, SWT.NONE).setText("Version");
		cmbVersion = new Combo(c, SWT.READ_ONLY);
		cmbVersion.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (HL7Versions v : versions) cmbVersion.add(v.getHl7Version());
		new Label(c, SWT.NONE).setText("Message structure");
		cmbStructure = new Combo(c, SWT.READ_ONLY);
		cmbStructure.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbVersion.addListener(SWT.Selection, e -> {
			// Cleared first, so a failed lookup leaves the structure list empty instead of showing
			// the previous version's structures.
			cmbStructure.removeAll();
			try {
				for (HL7MsgStructIds s : Utils.retrieveTriggerEvents("HL7", cmbVersion.getText())) cmbStructure.add(s.getMessageStructure());
			} catch (Exception ex) {
				// The lookup failure is shown in an error box, and the page stays open.
				error(ex.getMessage());
			}
		});
	}

	Runnable next() {
		// Both lists are read-only, so a non-negative index means the text is one of the listed
		// entries.
		if (cmbVersion.getSelectionIndex() < 0 || cmbStructure.getSelectionIndex() < 0) {
			error("Choose a version and a message structure.");
			return null;
		}
		props.put("TYPE", TemplateWizardConstants.TYPE_HL7_STD);
		props.put("HL7_RELEASE", cmbVersion.getText());
		props.put(TemplateWizardConstants.HL7_STRUCT_KEY, cmbStructure.getText());
		return () -> new CreateNewTemplateWizardEnterName(tree, props);
	}

	Runnable back() {
		return () -> new CreateNewTemplateWizardMain(tree, props);
	}
}
