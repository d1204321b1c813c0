/*
 * Opens a modal dialog listing the session variables set by the selected workflow's items, found
 * by walking its item tree depth first. OK writes the chosen or typed name into the TXT_REMOTE
 * control and, for a listed entry, records its item in the OBJECT map. OK and Cancel both close
 * the dialog, and the constructor returns only after the dialog is closed.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Picks a session variable of the selected workflow (the values its items set) and writes it into
 * the control passed as TXT_REMOTE. With an OBJECT map, the item that sets it is returned there
 * (WF_ITEM_ID, WF_ITEM_LOCATION). Runs modally.
 */
public class WFSessionVarWizard1 {
	protected final Map props;
	protected Shell shell;
	protected Combo cmbVariable;

	public WFSessionVarWizard1(Map props) {
		this(props, false);
	}

	protected WFSessionVarWizard1(Map props, boolean asReference) {
		this.props = props;
		Shell parent = (Shell) Session.getAttribute("SHELL");
		Display display = parent.getDisplay();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("SESSION_DATA") + (props.get("TYPE") != null ? ": " + props.get("TYPE") : ""));
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText("Session variable");
		// The combo is not read-only, so the user can type a name that matches no list entry.
		cmbVariable = new Combo(shell, SWT.BORDER);
		cmbVariable.setLayoutData(new GridData(260, SWT.DEFAULT));
		// Kept in the same order as the combo entries, so a selection index finds its row.
		List<String[]> vars = variables();
		for (String[] v : vars) cmbVariable.add(v[0]);
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(LocalizedText.getLocalizedString("BTN_OK"));
		ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		ok.addListener(SWT.Selection, e -> {
			String name = cmbVariable.getText().trim();
			// A blank or whitespace-only entry writes nothing and just closes the dialog.
			if (name.length() > 0) {
				// With asReference, a name such as total becomes %total%.
				setText((Control) props.get("TXT_REMOTE"), asReference ? "%" + name + "%" : name);
				int i = cmbVariable.getSelectionIndex();
				// When no entry is selected (index -1), the OBJECT map is left untouched;
				// otherwise WF_ITEM_LOCATION gets the item's name from the row's third column.
				if (i >= 0 && props.get("OBJECT") instanceof Map) {
					((Map) props.get("OBJECT")).put("WF_ITEM_ID", vars.get(i)[1]);
					((Map) props.get("OBJECT")).put("WF_ITEM_LOCATION", vars.get(i)[2]);
				}
			}
			shell.dispose();
		});
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		cancel.addListener(SWT.Selection, e -> shell.dispose());
		shell.pack();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(shell.getSize().x), XMLEditor.getCenterYofWorkbench(shell.getSize().y));
		shell.open();
		// Runs the event loop here, so the constructor blocks until OK or Cancel disposes the
		// shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}

	static void setText(Control c, String text) {
		// Controls other than Combo and Text, and null, are ignored.
		if (c instanceof Combo) ((Combo) c).setText(text);
		else if (c instanceof Text) ((Text) c).setText(text);
	}

	/** Name, item id and item name of each session variable the workflow's items set. */
	static List<String[]> variables() {
		List<String[]> vars = new ArrayList<String[]>();
		if (WorkflowController.selectedWorkflow != null) collect(WorkflowController.selectedWorkflow.getItemList(), vars);
		return vars;
	}

	static void collect(List items, List<String[]> vars) {
		if (items == null) return;
		for (Object o : items) {
			IWorkflowItem item = (IWorkflowItem) o;
			List names = item.getSessionVarNames(item.getId());
			// A variable set by two items appears twice, once per item; an item's own variables
			// come before those of the items nested in it.
			if (names != null) for (Object n : names) vars.add(new String[] { "" + n, item.getId(), item.getName() });
			if (o instanceof WorkflowItem) collect(((WorkflowItem) o).getItemList(), vars);
		}
	}
}
