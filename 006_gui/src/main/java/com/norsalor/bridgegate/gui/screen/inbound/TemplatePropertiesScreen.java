/*
 * Shows the selected inbound template's header in a two-column property table, with a read-only
 * combo below it for choosing the root record among the body's top-level records. The template is
 * read from the session on each call, so populateTemplateProperties must be called again after
 * another template is selected; that call also refreshes the combo.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.gui.control.Session;

import java.sql.Connection;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The selected inbound template's header properties (file type, delimiters, root record, ...).
 */
public class TemplatePropertiesScreen extends Composite {
	public Table table;
	public Label lblManufacturerType;
	public Combo cmbManufacturerType, cmbXMLOverrideRootRecord;
	public Button btnCSVFL_OverrideEncodingAtFieldLevel, btnConnect;
	/** The database connection opened for a database template's tables. */
	public Connection connection;

	public TemplatePropertiesScreen(Composite parent) {
		super(parent, SWT.NONE);
		// Two grid columns: the table spans both, and the root record label and combo share the
		// row below it.
		setLayout(new GridLayout(2, false));
		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		new TableColumn(table, SWT.NONE).setText("Property");
		new TableColumn(table, SWT.NONE).setText("Value");
		new Label(this, SWT.NONE).setText("Root record");
		cmbXMLOverrideRootRecord = new Combo(this, SWT.READ_ONLY);
		cmbXMLOverrideRootRecord.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	InboundTemplateMaintenance template() {
		return (InboundTemplateMaintenance) Session.getAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE");
	}

	/** Lists the template header's values. */
	public void populateTemplateProperties() {
		table.removeAll();
		InboundTemplateMaintenance it = template();
		// With no template or no header, the table stays empty and the combo is not refreshed.
		if (it == null || it.getTemplateHeader() == null) return;
		// Copying into a TreeMap lists the rows sorted by key, which requires the header's keys to
		// be mutually comparable; values that are not Strings get no row.
		for (Object o : new TreeMap<Object, Object>(it.getTemplateHeader()).entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (e.getValue() instanceof String) new TableItem(table, SWT.NONE).setText(new String[] { "" + e.getKey(), (String) e.getValue() });
		}
		for (TableColumn c : table.getColumns()) c.pack();
		populateRootElementProperties();
	}

	/** The root record choices: the top-level records of the template's body. */
	public void populateRootElementProperties() {
		InboundTemplateMaintenance it = template();
		cmbXMLOverrideRootRecord.removeAll();
		if (it == null || it.getTempBody() == null) return;
		for (Object o : it.getTempBody().getRecordList()) cmbXMLOverrideRootRecord.add(((com.norsalor.bridgegate.Record) o).getName());
		Object root = it.getTemplateHeader().get("ROOT_RECORD_TYPE");
		// On a read-only Combo, SWT's setText only selects a matching item, so a ROOT_RECORD_TYPE
		// that names no top-level record leaves the combo unselected.
		if (root != null) cmbXMLOverrideRootRecord.setText(root.toString());
	}

	public void populateGroupByProperties() {
		populateTemplateProperties();
	}

	/** Without edit rights on templates the properties are read-only. */
	public void restrictRights() {
		// Enablement depends only on whether the session is signed in; disabling the composite
		// also blocks its table and combo.
		setEnabled(Session.isLoggedIn());
	}
}
