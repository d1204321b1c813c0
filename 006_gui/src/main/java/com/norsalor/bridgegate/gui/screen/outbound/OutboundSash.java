/*
 * Builds the outbound template screen as a horizontal sash. On the left, a vertical sash holds the
 * navigator tree above a tab folder of header, body and trailer trees; on the right, a vertical
 * sash holds the properties view. The screen registers itself in Session as the current sash.
 * Every tree selection is handed to static methods of OutboundController, and the record trees
 * first store the chosen item in OutboundController.selectedRecordTreeItem. The right-hand panel
 * is rebuilt by createTemplatePropertiesViewForm, which clears it first, while the mapping screen
 * is built by OutboundController.
 */
package com.norsalor.bridgegate.gui.screen.outbound;

import com.norsalor.bridgegate.gui.comp.RegExHelpDialog;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.inbound.InboundSash;
import com.norsalor.bridgegate.gui.screen.wizards.CreateNewOutboundWizard1;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;

/**
 * The outbound template screen: the account's workflow groups with their outbound templates, the
 * selected template's header, body and trailer loops, and the properties of the selected item.
 */
public class OutboundSash extends ClientSashForm {
	public SashForm leftSash, triSashForm;
	public Tree workflowNavigatorTree, headerTree, bodyTree, trailerTree;
	public TabFolder tabFolder;
	public ViewForm propertiesViewForm;
	public Table propertiesTable;
	/**
	 * Only read and written through isInoutMap and setInoutMap in this class.
	 */
	boolean inoutMap;

	public OutboundSash(Composite parent) {
		super(parent, SWT.HORIZONTAL, OUTBOUND);
		// Registered as the current screen; SaveDialog, for one, checks this attribute to decide
		// whether to rebuild the inbound model before saving.
		Session.setAttribute("CURRENT_SASH", this);
		leftSash = new SashForm(this, SWT.VERTICAL);
		ViewForm navigator = new ViewForm(leftSash, SWT.BORDER);
		CLabel title = new CLabel(navigator, SWT.NONE);
		title.setText("Outbound templates");
		navigator.setTopLeft(title);
		workflowNavigatorTree = new Tree(navigator, SWT.SINGLE);
		navigator.setContent(workflowNavigatorTree);
		workflowNavigatorTree.addListener(SWT.Selection, e -> OutboundController.setWorkflowGroupNavigatorSelection());
		// The menu comes from InboundSash.navigatorMenu; the supplier creates the outbound wizard,
		// with an empty map, only when the menu calls it.
		workflowNavigatorTree.setMenu(InboundSash.navigatorMenu(workflowNavigatorTree, () -> new CreateNewOutboundWizard1(workflowNavigatorTree, new HashMap())));
		tabFolder = new TabFolder(leftSash, SWT.TOP);
		// tree() adds its tree to tabFolder, so tabFolder must exist first; creation order makes
		// Header index 0, Body 1 and Trailer 2.
		headerTree = tree("Header");
		bodyTree = tree("Body");
		trailerTree = tree("Trailer");
		// Index 1 opens on the Body tab.
		tabFolder.setSelection(1);
		// The navigator gets 35% of the left column's height and the tabs 65%.
		leftSash.setWeights(new int[] { 35, 65 });
		triSashForm = new SashForm(this, SWT.VERTICAL);
		triSashForm.setLayout(new FillLayout());
		// triSashForm must exist before this call, because the method clears its children and adds
		// the properties view to it.
		createTemplatePropertiesViewForm();
		// SashForm.setWeights needs one weight per non-sash child, so it runs only after both the
		// left sash and triSashForm exist.
		setWeights(new int[] { 35, 65 });
	}

	/**
	 * Creates a tree as the page of a new tab; its selection drives the field properties shown on
	 * the right.
	 */
	Tree tree(String text) {
		Tree t = new Tree(tabFolder, SWT.SINGLE);
		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setText(text);
		item.setControl(t);
		t.addListener(SWT.Selection, e -> {
			// An empty selection stores null rather than the last item, so showFieldProperties
			// sees that nothing is selected.
			OutboundController.selectedRecordTreeItem = t.getSelection().length > 0 ? t.getSelection()[0] : null;
			OutboundController.showFieldProperties();
		});
		return t;
	}

	/** The properties view of the selected template item, replacing any mapping panel. */
	public void createTemplatePropertiesViewForm() {
		// Every non-Sash child, whether a mapping panel or an earlier properties view, is disposed
		// so that repeated calls replace the panel instead of stacking; the Sash controls belong
		// to the SashForm and are kept.
		for (org.eclipse.swt.widgets.Control c : triSashForm.getChildren()) if (!(c instanceof org.eclipse.swt.widgets.Sash)) c.dispose();
		propertiesViewForm = new ViewForm(triSashForm, SWT.BORDER);
		CLabel title = new CLabel(propertiesViewForm, SWT.NONE);
		title.setText("Properties");
		propertiesViewForm.setTopLeft(title);
		propertiesTable = new Table(propertiesViewForm, SWT.BORDER | SWT.FULL_SELECTION);
		propertiesTable.setHeaderVisible(true);
		new TableColumn(propertiesTable, SWT.NONE).setText("Property");
		new TableColumn(propertiesTable, SWT.NONE).setText("Value");
		propertiesViewForm.setContent(propertiesTable);
		Menu menu = new Menu(propertiesTable);
		MenuItem zone = new MenuItem(menu, SWT.PUSH);
		zone.setText("Time zone...");
		// Re-evaluated each time the menu opens: the item is enabled only while OutboundController
		// has a selected field.
		menu.addListener(SWT.Show, e -> zone.setEnabled(OutboundController.selectedField() != null));
		zone.addListener(SWT.Selection, e -> OutboundController.editTimeZone());
		MenuItem regex = new MenuItem(menu, SWT.PUSH);
		// The label is the localized key text followed by a fixed " help..." suffix.
		regex.setText(LocalizedText.getLocalizedString("REGULAR_EXPRESSION") + " help...");
		regex.addListener(SWT.Selection, e -> new RegExHelpDialog());
		propertiesTable.setMenu(menu);
		// Lays out the sash again so the newly created view takes the space of the disposed
		// children.
		triSashForm.layout(true);
	}

	/** The drag-and-drop mapping view: the inbound dependency's records beside the target. */
	public void populateMapTreeScreen() {
		// No widgets are built here; the controller builds the mapping screen.
		OutboundController.createMappingScreen();
	}

	public boolean isInoutMap() {
		return inoutMap;
	}

	public void setInoutMap(boolean inoutMap) {
		this.inoutMap = inoutMap;
	}
}
