/*
 * Wizard page for making a template from a file: it takes the file kind, a path typed or browsed
 * to, and a root element name. Whenever the path or the kind changes, roots() builds a converter
 * for the file; for DTD and XSD converters it fills the root combo with the allowed names and the
 * guessed root. next checks that the file exists and stores TYPE, PATH, ROOT and the converter,
 * keyed by the kind's name, in the shared props map. It then returns the step that opens page 4.
 * outbound() selects the outbound converter classes.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.importUtils.xml.DTDToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.DTDToOutboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XMLToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XMLToOutboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XSDToInboundTemplate;
import com.norsalor.bridgegate.importUtils.xml.XSDToOutboundTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * The file a template is made from (DTD, XSD, XML, SEF or SQL) and, for the XML kinds, the root
 * element. Loading the file prepares its converter for the last page.
 */
public class CreateNewInboundWizard2 extends WizardPage {
	static final String[] TYPES = { "DTD", "XSD", "XML", "SEF", "SQL" };
	Combo cmbType, cmbRoot;
	Text txtPath;

	public CreateNewInboundWizard2(Tree tree, HashMap props) {
		super(tree, props, "Template from a file", "Choose the file the template is made from.");
	}

	boolean outbound() {
		return false;
	}

	String[] types() {
		return TYPES;
	}

	void createContent(Composite c) {
		new Label(c, SWT.NONE).setText("File type");
		cmbType = new Combo(c, SWT.READ_ONLY);
		cmbType.setItems(types());
		// A TYPE already in props is kept only if it is an offered kind; otherwise, e.g. TYPE COPY
		// or no TYPE, the combo starts at XSD.
		cmbType.setText(props.get("TYPE") != null && java.util.Arrays.asList(types()).contains(props.get("TYPE")) ? (String) props.get("TYPE") : "XSD");
		new Label(c, SWT.NONE).setText("File");
		Composite row = new Composite(c, SWT.NONE);
		row.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));
		row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtPath = new Text(row, SWT.BORDER);
		txtPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Coming back through back restores the earlier path from props.
		if (props.get("PATH") != null) txtPath.setText((String) props.get("PATH"));
		Button browse = new Button(row, SWT.PUSH);
		browse.setText("...");
		browse.addListener(SWT.Selection, e -> {
			String f = new FileDialog(shell, SWT.OPEN).open();
			if (f != null) txtPath.setText(f);
		});
		new Label(c, SWT.NONE).setText("Root element");
		// The combo is editable, so a root name can be typed; XML, SEF and SQL get no list to
		// choose from.
		cmbRoot = new Combo(c, SWT.BORDER);
		cmbRoot.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Each keystroke in the path reruns roots(), which builds a converter only once the text
		// names an existing file.
		txtPath.addListener(SWT.Modify, e -> roots());
		cmbType.addListener(SWT.Selection, e -> roots());
	}

	/** Offers the root elements a DTD or XSD allows. */
	void roots() {
		// Cleared first so that a file that fails to load leaves no names from the previous file.
		cmbRoot.removeAll();
		try {
			Object converter = converter();
			Collection names = null;
			String guess = null;
			if (converter instanceof DTDToInboundTemplate) { names = ((DTDToInboundTemplate) converter).getPossibleRootNames(); guess = ((DTDToInboundTemplate) converter).getRootGuess(); }
			if (converter instanceof DTDToOutboundTemplate) { names = ((DTDToOutboundTemplate) converter).getPossibleRootNames(); guess = ((DTDToOutboundTemplate) converter).getRootGuess(); }
			if (converter instanceof XSDToInboundTemplate) { names = ((XSDToInboundTemplate) converter).getPossibleRootNames(); guess = ((XSDToInboundTemplate) converter).getRootGuess(); }
			if (converter instanceof XSDToOutboundTemplate) { names = ((XSDToOutboundTemplate) converter).getPossibleRootNames(); guess = ((XSDToOutboundTemplate) converter).getRootGuess(); }
			if (names != null) for (Object n : names) cmbRoot.add(n.toString());
			if (guess != null) cmbRoot.setText(guess);
		} catch (Exception e) {
			// not (yet) a readable file of that type
		}
	}

	/** The converter of the chosen file, or null for SEF and SQL. */
	Object converter() throws Exception {
		String path = txtPath.getText().trim(), type = cmbType.getText();
		// A missing or partial path gives null; SEF, SQL and any other kind also give null.
		if (!new File(path).isFile()) return null;
		switch (type) {
		// The outbound DTD converter is given the file's text decoded as UTF-8; the inbound one is
		// given the path.
		case "DTD": return outbound() ? new DTDToOutboundTemplate(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)) : new DTDToInboundTemplate(path);
		case "XSD": return outbound() ? new XSDToOutboundTemplate(path) : new XSDToInboundTemplate(path);
		case "XML":
			// The stream is closed as soon as the converter constructor returns.
			try (FileInputStream in = new FileInputStream(path)) {
				return outbound() ? new XMLToOutboundTemplate(in) : new XMLToInboundTemplate(in);
			}
		default: return null;
		}
	}

	Runnable next() throws Exception {
		String path = txtPath.getText().trim();
		if (!new File(path).isFile()) {
			error("Choose an existing file.");
			return null;
		}
		Map p = props;
		p.put("TYPE", cmbType.getText());
		p.put("PATH", path);
		// The converter is built again from the current file; the one made by roots() is not kept.
		Object converter = converter();
		// Stored under the kind's name, e.g. key "XSD" holds the XSD converter; SEF and SQL store
		// nothing under their names.
		if (converter != null) p.put(cmbType.getText(), converter);
		// A blank root is stored as null rather than as an empty string.
		p.put("ROOT", cmbRoot.getText().trim().length() > 0 ? cmbRoot.getText().trim() : null);
		if ("CSV".equals(cmbType.getText())) {
			p.put("FLD_DELIM", ",");
			p.put("REC_DELIM", "\n");
		}
		// Page 4, where the template is named and made, reads these props.
		return this::finish;
	}

	Runnable back() {
		return () -> {
			if (outbound()) new CreateNewOutboundWizard1(tree, (HashMap) props);
			else new CreateNewInboundWizard1(tree, (HashMap) props);
		};
	}

	/** The last page, where the template is named and made. */
	void finish() {
		if (outbound()) new CreateNewOutboundWizard4(tree, (HashMap) props);
		else new CreateNewInboundWizard4(tree, (HashMap) props);
	}
}
