package com.norsalor.bridgegate.gui.screen.adapter;

import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.repository.DataConnectionDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The settings screen of an adapter, created by AdapterFactory by the adapter type's name. By
 * default each attribute of the adapter is a labelled text field; editing it changes the
 * attribute map (and marks an open data connection dialog as changed). A predefined attribute
 * (from a data connection) is shown read-only.
 */
public abstract class AdapterBase {
	protected HashMap attributeMap;
	protected HashMap predefinedAttrMap;
	protected Composite adapterComposite;

	/**
	 * mask holds AdapterFactory flag bits; only DATA_CONNECTION_DIALOG is tested here. The
	 * caller's attribute map is edited in place.
	 */
	public void init(Composite adapterComposite, HashMap attributeMap, HashMap predefinedAttrMap, int mask) {
		this.adapterComposite = adapterComposite;
		this.attributeMap = attributeMap;
		this.predefinedAttrMap = predefinedAttrMap;
		adapterComposite.setLayout(new GridLayout(2, false));
		// Fields appear in key order whatever the hash order. Only String values get a field;
		// other values stay in the map unshown. Keys must be mutually comparable for the TreeMap.
		TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
		if (attributeMap != null) for (Object o : attributeMap.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (e.getValue() instanceof String) sorted.put(e.getKey(), e.getValue());
		}
		for (Map.Entry<Object, Object> e : sorted.entrySet()) {
			new Label(adapterComposite, SWT.NONE).setText(e.getKey().toString());
			Text text = new Text(adapterComposite, SWT.BORDER);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			text.setText((String) e.getValue());
			boolean predefined = predefinedAttrMap != null && predefinedAttrMap.containsKey(e.getKey());
			// A predefined attribute cannot be edited here.
			text.setEditable(!predefined);
			Object key = e.getKey();
			// Every change writes the whole text back under the same key.
			text.addListener(SWT.Modify, ev -> {
				attributeMap.put(key, text.getText());
				DataConnectionDialog dialog = (DataConnectionDialog) Session.getAttribute("DATA_CONNECTION_DIALOG");
				// The dialog is marked changed only when the screen was opened for a data
				// connection dialog and one is in the session.
				if ((mask & AdapterFactory.DATA_CONNECTION_DIALOG) != 0 && dialog != null) dialog.dirty = true;
			});
		}
		adapterComposite.layout(true);
	}

	/** Bold for a value that comes from a data connection, the normal font otherwise. */
	protected Font getFontForControl(String key) {
		return predefinedAttrMap != null && predefinedAttrMap.containsKey(key) ? Session.getDefaultSystemFontAsBold() : Session.getDefaultSystemFont();
	}

	/**
	 * Fills the combos with the key aliases of the server's keystore (the GUI servlet's
	 * "_PK_ALIAS" request), keeping each combo's current text.
	 */
	protected void loadX509Aliases(Shell shell, Combo[] combos, String a, String b, String c, boolean privateKeys) {
		try {
			List<String> r = GUIServletConnection.sendRequest("_PK_ALIAS", new ArrayList());
			// The first reply element is a status, and only "_X0" counts as success. The rest are
			// aliases: ["_X0","k1","k2"] gives items k1 and k2.
			if (r.isEmpty() || !"_X0".equals(r.get(0))) return;
			for (Combo combo : combos) {
				String text = combo.getText();
				combo.setItems(r.subList(1, r.size()).toArray(new String[0]));
				// The text is set back so the current value survives the item reset, even when it
				// is not among the aliases.
				combo.setText(text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
