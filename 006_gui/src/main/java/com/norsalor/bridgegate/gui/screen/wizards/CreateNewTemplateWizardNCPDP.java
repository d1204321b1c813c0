package com.norsalor.bridgegate.gui.screen.wizards;

import java.util.Map;

import org.eclipse.swt.widgets.Tree;

/**
 * The NCPDP schema (XSD) the new template is made from; the template is built from its root
 * element (TEMPLATETYPE FROMXSD).
 */
public class CreateNewTemplateWizardNCPDP extends CreateNewTemplateWizardSelectFile {
	static final String[] TYPES = { "XSD" };

	public CreateNewTemplateWizardNCPDP(Tree tree, Map<String, Object> props) {
		super(tree, props);
	}

	String[] types() {
		return TYPES;
	}

	Runnable next() throws Exception {
		Runnable next = super.next();
		// Set only once the file page accepted a file; a null next leaves props unchanged.
		if (next != null) {
			props.put("TYPE", "NCPDP");
			props.put("TEMPLATETYPE", "FROMXSD");
		}
		return next;
	}
}
