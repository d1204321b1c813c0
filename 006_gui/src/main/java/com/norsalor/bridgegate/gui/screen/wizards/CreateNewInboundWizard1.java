/*
 * First page of the new-template wizard: radio buttons for a blank template, a copy, a file import
 * or an EDI standard. The preselected button comes from any TYPE already in props. next turns the
 * chosen button into the TYPE entry and returns the step to the matching page. Blank goes to page
 * 4, copy to page 3, file to page 2, and EDI to CreateFromEDIStd3. outbound() picks the outbound
 * variant of each page.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/**
 * First page of the new inbound template wizard: how the template is made (blank, as a copy, from
 * a file, or from an EDI standard).
 */
public class CreateNewInboundWizard1 extends WizardPage {
	static final String[][] CHOICES = { { null, "A blank template" }, { "COPY", "A copy of an existing template" },
			{ "FILE", "From a DTD, XSD, XML, SEF or SQL file" }, { "EDI_STD", "From an EDI standard" } };
	Button[] radios;

	public CreateNewInboundWizard1(Tree tree, HashMap props) {
		super(tree, props, "New inbound template", "Choose how the new template is made.");
	}

	boolean outbound() {
		return false;
	}

	void createContent(Composite c) {
		radios = new Button[CHOICES.length];
		String type = (String) props.get("TYPE");
		for (int i = 0; i < CHOICES.length; i++) {
			radios[i] = new Button(c, SWT.RADIO);
			radios[i].setText(CHOICES[i][1]);
			// The file page stores the file kind as TYPE, so returning with TYPE XSD selects the
			// file button at index 2.
			boolean file = "FILE".equals(CHOICES[i][0]) && type != null && "DTD XSD XML SEF SQL".contains(type);
			radios[i].setSelection(file || (type == null ? i == 0 : type.equals(CHOICES[i][0])));
		}
	}

	Runnable next() {
		HashMap p = (HashMap) props;
		for (int i = 0; i < radios.length; i++) {
			if (!radios[i].getSelection()) continue;
			String choice = CHOICES[i][0];
			if (choice == null) {
				p.remove("TYPE");
				// A blank template removes any earlier TYPE and goes straight to the last page.
				return () -> page4(p);
			}
			if (choice.equals("COPY")) {
				p.put("TYPE", "COPY");
				return () -> { if (outbound()) new CreateNewOutboundWizard3(tree, p); else new CreateNewInboundWizard3(tree, p); };
			}
			// TYPE is left unchanged here; the file page sets it to the chosen file kind.
			if (choice.equals("FILE")) return () -> { if (outbound()) new CreateNewOutboundWizard2(tree, p); else new CreateNewInboundWizard2(tree, p); };
			p.put("TYPE", "EDI_STD");
			return () -> new CreateFromEDIStd3(tree, p, outbound());
		}
		// When no button is selected, the result is null.
		return null;
	}

	void page4(HashMap p) {
		if (outbound()) new CreateNewOutboundWizard4(tree, p);
		else new CreateNewInboundWizard4(tree, p);
	}
}
