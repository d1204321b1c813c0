/*
 * Edits the DATA_DEPOT entry of a field's template attributes or a record's attributes through a
 * read-only combo whose first item is empty. populate fills the combo from the session's
 * DATA_DEPOT_NAMES list and selects the map's current value. The selection listener writes the
 * choice back into the same map that was passed in, and removes the key when the empty item is
 * chosen.
 */
package com.norsalor.bridgegate.gui.screen.template;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.gui.control.Session;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Chooses the data depot into which the translation stores a field's or record's value (its
 * DATA_DEPOT attribute), among the account's data depots.
 */
public class DataDepotScreen extends Composite {
	/**
	 * The map being edited; both populate and the selection listener read and write it.
	 */
	final Map attribs;
	final Combo cmbDepot;

	DataDepotScreen(Composite parent, int style, Map attribs) {
		super(parent, style);
		this.attribs = attribs;
		setLayout(new GridLayout(2, false));
		new Label(this, SWT.NONE).setText("Data depot");
		cmbDepot = new Combo(this, SWT.READ_ONLY);
		cmbDepot.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cmbDepot.addListener(SWT.Selection, e -> {
			// Index 0 is the empty item that populate always adds first, so choosing it clears the
			// attribute instead of storing an empty name.
			if (cmbDepot.getSelectionIndex() == 0) attribs.remove("DATA_DEPOT");
			else attribs.put("DATA_DEPOT", cmbDepot.getText());
		});
		// Runs after the listener is attached, but SWT's select does not fire Selection events, so
		// filling the combo leaves the map unchanged.
		populate();
	}

	public static DataDepotScreen getInstance(Composite parent, int style, Field field) {
		return new DataDepotScreen(parent, style, field.getTemplateAttribs());
	}

	public static DataDepotScreen getInstance(Composite parent, int style, Record record) {
		return new DataDepotScreen(parent, style, record.getAttribs());
	}

	/** Lists the depots again and selects the item's. */
	public void populate() {
		cmbDepot.removeAll();
		cmbDepot.add("");
		// The list may be absent from the session; then the combo offers only the empty item and
		// any stored value.
		List<String> names = (List<String>) Session.getAttribute("DATA_DEPOT_NAMES");
		if (names != null) for (String n : names) cmbDepot.add(n);
		Object current = attribs.get("DATA_DEPOT");
		// A stored depot that is not in the list is appended so it can still be shown; e.g. stored
		// "old" with names [a, b] gives items "", a, b, old, and index 3 is selected.
		if (current != null && cmbDepot.indexOf(current.toString()) < 0) cmbDepot.add(current.toString());
		// With no stored value, the empty item at index 0 is selected.
		cmbDepot.select(current == null ? 0 : cmbDepot.indexOf(current.toString()));
	}
}
