package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.RegExHelpDialog;
import com.norsalor.bridgegate.gui.screen.template.DataDepotScreen;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Base of the screens of the selected inbound record, field or comment: a tab folder whose first
 * tab holds the item's name (renamed as it is typed) and its attributes, edited in place.
 */
public abstract class InboundScreenBase {
	public DataDepotScreen dds;
	public TabFolder tabFolder;
	public Text txtName;
	public TreeItem selectedTreeItem;

	/** Builds the tab folder and the properties tab of the item in the tree item. */
	protected void createProperties(SashForm sashForm, TreeItem item) {
		// item may be null, which leaves an empty name field, no attributes and renames that do
		// nothing.
		selectedTreeItem = item;
		tabFolder = new TabFolder(sashForm, SWT.TOP);
		Composite c = tab("Properties");
		c.setLayout(new GridLayout(2, false));
		Object data = item == null ? null : item.getData();
		new Label(c, SWT.NONE).setText("Name");
		txtName = new Text(c, SWT.BORDER);
		txtName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Filled before the Modify listener is added, so the initial text does not trigger a
		// rename.
		if (data instanceof TemplateItem) txtName.setText(((TemplateItem) data).getName());
		else if (item != null) txtName.setText(item.getText());
		txtName.addListener(SWT.Modify, e -> rename(item, txtName.getText()));
		Table table = new Table(c, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		new TableColumn(table, SWT.NONE).setText("Attribute");
		new TableColumn(table, SWT.NONE).setText("Value");
		// the settings live in the attribute map (as the record's and field's setters put them); the name goes through the rename
		Map attribs = data instanceof Record ? ((Record) data).getAttribs() : data instanceof Field ? ((Field) data).getTemplateAttribs() : null;
		// With no attribute map, no edit callback is passed.
		Utils.fillProperties(table, attribs, attribs == null ? null : (key, value) -> {
			// The TYPE row of a record, or the MAPNAME row of a field, is set through txtName,
			// whose Modify listener renames the item. Other keys go straight into the map.
			if (key.equals(data instanceof Record ? "TYPE" : "MAPNAME")) txtName.setText(value);
			else attribs.put(key, value);
		});
		// a field's value may be checked against a regular expression (RANGE_TYPE REGULAR_EXPRESSION, RANGE_EXPRESSION)
		if (data instanceof Field) table.setMenu(regExHelpMenu(table));
	}

	/** A popup menu that opens the regular expression help. */
	public static Menu regExHelpMenu(Control parent) {
		Menu menu = new Menu(parent);
		MenuItem help = new MenuItem(menu, SWT.PUSH);
		help.setText(LocalizedText.getLocalizedString("REGULAR_EXPRESSION") + " help...");
		// Each click opens a new dialog.
		help.addListener(SWT.Selection, e -> new RegExHelpDialog());
		return menu;
	}

	protected Composite tab(String text) {
		TabItem ti = new TabItem(tabFolder, SWT.NONE);
		ti.setText(text);
		Composite c = new Composite(tabFolder, SWT.NONE);
		ti.setControl(c);
		return c;
	}

	/** A tab holding a tree with a popup menu of the given actions (null for a separator). */
	protected Tree treeTab(String text, String[] labels, Runnable[] actions) {
		Composite c = tab(text);
		c.setLayout(new org.eclipse.swt.layout.FillLayout());
		Tree tree = new Tree(c, SWT.SINGLE | SWT.BORDER);
		Menu menu = new Menu(tree);
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] == null) {
				new MenuItem(menu, SWT.SEPARATOR);
				continue;
			}
			MenuItem mi = new MenuItem(menu, SWT.PUSH);
			mi.setText(labels[i]);
			Runnable r = actions[i];
			mi.addListener(SWT.Selection, e -> {
				try {
					r.run();
				} catch (Throwable t) {
					new ExceptionScreen(t);
				}
			});
		}
		tree.setMenu(menu);
		return tree;
	}

	void rename(TreeItem item, String name) {
		// Blank or whitespace-only text is ignored, so clearing the field while typing keeps the
		// old name. Names are stored untrimmed.
		if (item == null || name.trim().length() == 0) return;
		Object data = item.getData();
		if (data instanceof Record) {
			Record r = (Record) data;
			// Records are renamed through DataProvider, with the record's parent; this code does
			// not set the tree text for them.
			DataProvider.setRecordName(item, name, r, r.getParent(), item);
		} else if (data instanceof TemplateItem) {
			// a field is written back under its map name
			if (data instanceof Field) ((Field) data).setFieldName(name);
			else ((TemplateItem) data).setName(name);
			// The tree label follows the new name.
			item.setText(name);
		}
	}
}
