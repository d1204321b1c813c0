package com.norsalor.bridgegate.gui.screen.adapter;

import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.repository.DataConnectionDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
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

	public void init(Composite adapterComposite, HashMap attributeMap, HashMap predefinedAttrMap, int mask) {
		this.adapterComposite = adapterComposite;
		this.attributeMap = attributeMap;
		this.predefinedAttrMap = predefinedAttrMap;
		adapterComposite.setLayout(new GridLayout(2, false));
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
			text.setEditable(!predefined);
			Object key = e.getKey();
			text.addListener(SWT.Modify, ev -> {
				attributeMap.put(key, text.getText());
				DataConnectionDialog dialog = (DataConnectionDialog) Session.getAttribute("DATA_CONNECTION_DIALOG");
				if ((mask & AdapterFactory.DATA_CONNECTION_DIALOG) != 0 && dialog != null) dialog.dirty = true;
			});
		}
		adapterComposite.layout(true);
	}
}
