/*
 * First page of the new template wizard: a column of radio buttons, one per CHOICES row. Next
 * records the chosen template type in props and opens the page that type needs.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.importUtils.TemplateWizardConstants;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/**
 * First page of the new template wizard (inbound or outbound by SCREEN_TYPE): how the template is
 * made.
 */
public class CreateNewTemplateWizardMain extends WizardPage {
	/**
	 * Each row holds the TYPE value stored in props (null for a blank template) and the button
	 * label.
	 */
	static final String[][] CHOICES = { { null, "A blank template" }, { "COPY", "A copy of an existing template" },
			{ "FILE", "From a file (DTD, XSD, XML, SEF, SQL, JSON, CSV)" }, { "NCPDP", "From an NCPDP schema" },
			{ "EDI_STD", "From an EDI standard" }, { TemplateWizardConstants.TYPE_HL7_STD, "From an HL7 standard" } };
	Button[] radios;

	public CreateNewTemplateWizardMain(Tree tree, Map<String, Object> props) {
		// Any SCREEN_TYPE other than INBOUND, including none, gets the outbound title.
		super(tree, props, "INBOUND".equals(props.get("SCREEN_TYPE")) ? "New inbound template" : "New outbound template", "Choose how the new template is made.");
	}

	void createContent(Composite c) {
		radios = new Button[CHOICES.length];
		for (int i = 0; i < CHOICES.length; i++) {
			radios[i] = new Button(c, SWT.RADIO);
			radios[i].setText(CHOICES[i][1]);
			radios[i].setSelection(i == 0);
		}
	}

	Runnable next() {
		Map<String, Object> p = props;
		for (int i = 0; i < radios.length; i++) {
			if (!radios[i].getSelection()) continue;
			String choice = CHOICES[i][0];
			if (choice == null) {
				p.remove("TYPE");
				return () -> new CreateNewTemplateWizardEnterName(tree, p);
			}
			// The file choice leaves TYPE as it stands.
			if (choice.equals("FILE")) return () -> new CreateNewTemplateWizardSelectFile(tree, p);
			p.put("TYPE", choice);
			switch (choice) {
			case "COPY": return () -> new CreateNewTemplateWizardSelectTemplate(tree, p);
			case "NCPDP": return () -> new CreateNewTemplateWizardNCPDP(tree, p);
			case "EDI_STD": return () -> new CreateNewTemplateWizardEDI(tree, p);
			// Only the HL7 row is left at this point; for example, picking the last button stores
			// TYPE_HL7_STD and opens the HL7 page.
			default: return () -> new CreateNewTemplateWizardHL7(tree, p);
			}
		}
		// With no button selected, null keeps this page open.
		return null;
	}
}
