/*
 * Shows warnings one group at a time in an SWT dialog. warnings holds inner lists of Warning
 * objects. displayWarning takes the header fields from the current group's first warning and puts
 * each warning of that group in a numbered table row. Back and Next move curIdx with wrap-around
 * and then redraw. The constructor builds and lays out the shell, shows group 0, and runs its own
 * event loop, so it returns only once the shell is disposed. While the dialog is open, the Session
 * attribute "WARNING_DIALOG_VISIBLE" holds this instance; every closing path in the class except
 * dispose() resets it to null.
 */
package com.norsalor.bridgegate.gui.screen.save;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.warnings.Warning;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class WarningsDialog {

	Shell shell;
	Label lblType;
	Label lblName;
	Label lblWorkflowGroup;
	Label lblWarningNumber;
	Text txtWarning;
	Table warningTable;
	HashMap saveCache = Session.saveCache;
	BridgeGateController bc = BridgeGateController.getInstance();
	/**
	 * Replaced by the constructor argument itself, so the warnings.clear() calls below also empty
	 * the caller's list.
	 */
	ArrayList warnings = new ArrayList();
	/**
	 * Index into warnings of the group now shown; when warnings is non-empty, Back and Next keep
	 * it within 0..size-1.
	 */
	int curIdx = 0;

	/**
	 * The constructor which opens the high level Warning dialog.
	 */
	public WarningsDialog(ArrayList w) {

		warnings = w;

		// Publishes this instance through Session while it is open. The close handler, Escape,
		// both return buttons and setFocus on a dead shell set the attribute back to null.
		Session.setAttribute("WARNING_DIALOG_VISIBLE", this);

		Display display = (Display) Session.getAttribute("DISPLAY");

        shell = new Shell (display, SWT.DIALOG_TRIM | SWT.RESIZE);

        shell.addListener (SWT.Resize,  new Listener () {
            @Override
            public void handleEvent (Event e) {
                shell.getClientArea ();
            }
        });

        shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT_WARNINGS"));
        shell.setSize(700, 500);
        shell.setImage(ImageManager.imgApplicationIcon16);
        shell.addShellListener(new ShellAdapter() {
            @Override
			public void shellClosed(ShellEvent e) {
				Session.setAttribute("WARNING_DIALOG_VISIBLE", null);
			}
		});

		shell.addListener (SWT.Traverse, new Listener () {
			@Override
			public void handleEvent (Event event) {
				switch (event.detail) {
					case SWT.TRAVERSE_ESCAPE:
						Session.setAttribute("WARNING_DIALOG_VISIBLE", null);
						shell.dispose ();
				}
			}
		});

        /** Center the dialog on the workbench. */
        Rectangle rect = shell.getBounds();
        // Uses the 700x500 size set above, so setSize must stay before getBounds or the centering
        // is computed from the wrong size.
        int x = XMLEditor.getCenterXofWorkbench(rect.width);
        int y = XMLEditor.getCenterYofWorkbench(rect.height);
        shell.setLocation(x, y);

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT"));

		Label lblDescription = new Label(shell, SWT.NONE);
		lblDescription.setBackground(Session.getWhite());
		lblDescription.setFont(Session.getDialogDescriptionFont());
		lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_WARNINGS_DESC"));

		Label lblBlackLine = new Label(shell, SWT.NONE);
		lblBlackLine.setImage(ImageManager.imgBlackLine);

		Label lblBlueSwoosh = new Label(shell, SWT.NONE);
		lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);

		Label label1 = new Label(shell, SWT.NONE);
		label1.setText(LocalizedText.getLocalizedString("LBL_TYPE"));

		lblType = new Label(shell, SWT.NONE);

		Label label2 = new Label(shell, SWT.NONE);
		label2.setText(LocalizedText.getLocalizedString("LBL_NAME"));

		lblName = new Label(shell, SWT.NONE);

		Label label3 = new Label(shell, SWT.NONE);
		label3.setText(LocalizedText.getLocalizedString("LBL_WF_GROUP"));

		lblWorkflowGroup = new Label(shell, SWT.NONE);

		Label label4 = new Label(shell, SWT.NONE);
		label4.setText(LocalizedText.getLocalizedString("LBL_WARNING_NUMBER_MESSAGE"));

		lblWarningNumber = new Label(shell, SWT.NONE);

		warningTable = new Table(shell, SWT.BORDER | SWT.H_SCROLL | SWT.WRAP | SWT.MULTI);
        warningTable.setHeaderVisible(true);
        warningTable.setLinesVisible(true);
		warningTable.setLayoutData(new GridLayout());

		TableColumn col = new TableColumn(warningTable, SWT.WRAP | SWT.MULTI);
		col.setText(LocalizedText.getLocalizedString("COL_WARNING_NUMBER"));
		// These widths hold only until the columns are packed at the end of the constructor.
		col.setWidth(40);

		col = new TableColumn(warningTable, SWT.WRAP | SWT.RESIZE | SWT.MULTI);
		col.setText(LocalizedText.getLocalizedString("COL_WARNING_MESSAGE"));
		col.setWidth(1200);

		Button btnSave = new Button(shell, SWT.PUSH);
		btnSave.setText(LocalizedText.getLocalizedString("BTN_RETURN_TO_SAVE_DIALOG"));
		btnSave.addListener (SWT.Selection, new Listener () {
			@Override
			public void handleEvent (Event event) {
                // Disposing first ends the constructor's event loop. Clearing warnings and the
                // Session attribute before opening a new SaveDialog means the next save starts
                // with no leftover warnings.
                shell.dispose();
				warnings.clear();
				Session.setAttribute("WARNING_DIALOG_VISIBLE", null);
				new SaveDialog(true);
			}
		});

		Button btnBack = new Button(shell, SWT.PUSH);
		btnBack.setText(LocalizedText.getLocalizedString("BTN_BACK"));
		btnBack.addListener (SWT.Selection, new Listener () {
			@Override
			public void handleEvent (Event event) {
				// Wraps round: Back from the first group goes to the last. With no warnings curIdx
				// stays 0, which displayWarning then ignores.
				if (curIdx <= 0) {
					curIdx = Math.max(0, warnings.size() - 1);
				} else {
					curIdx--;
				}
				displayWarning();
			}
		});

		Button btnNext = new Button(shell, SWT.PUSH);
		btnNext.setText(LocalizedText.getLocalizedString("BTN_NEXT"));
		btnNext.addListener (SWT.Selection, new Listener () {
			@Override
			public void handleEvent (Event event) {
				// Next wraps from the last group to the first: with 3 groups, curIdx 2 becomes 0.
				// With an empty list size-1 is -1, so curIdx stays 0 and displayWarning ignores
				// it.
				if (curIdx >= warnings.size() - 1) {
					curIdx = 0;
				} else {
					curIdx++;
				}
				displayWarning();
			}
		});

		Button btnViewSource = new Button(shell, SWT.PUSH);
		btnViewSource.setText(LocalizedText.getLocalizedString("BTN_VIEW_SOURCE"));
		btnViewSource.addListener (SWT.Selection, new Listener () {
			@Override
			public void handleEvent (Event event) {
				// Passes the type and name currently in the header labels, which come from the
				// shown group's first warning, or are empty if nothing was shown, to the save
				// dialog opened below.
				Session.setAttribute("VIEW_SOURCE", true);
				Session.setAttribute("VIEW_SOURCE_TYPE", lblType.getText());
				Session.setAttribute("VIEW_SOURCE_NAME", lblName.getText());
				shell.dispose();
				warnings.clear();
				Session.setAttribute("WARNING_DIALOG_VISIBLE", null);
				new SaveDialog(true);
			}
		});

		FormLayout form = new FormLayout();
		shell.setLayout(form);
		FormData data = new FormData();

		data.top = new FormAttachment(0,0);
  		// A left attachment of (100,-47) puts the swoosh image's left edge 47 px in from the right
  		// edge. The title and description stop at that same point so they never overlap it.
  		data.left = new FormAttachment(100,-47);
  		data.height = 40;
		lblBlueSwoosh.setLayoutData(data);

  		data = new FormData();
		data.top = new FormAttachment(0,0);
		data.left = new FormAttachment(0,0);
		data.right = new FormAttachment(100,-47);
		data.height = 20;
		lblTitle.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblTitle,0);
		data.left = new FormAttachment(0,0);
		data.right = new FormAttachment(100,-47);
		data.height = 20;
		lblDescription.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblBlueSwoosh,0);
		data.left = new FormAttachment(0,0);
		data.right = new FormAttachment(100,0);
		data.height = 5;
		lblBlackLine.setLayoutData(data);

		data = new FormData();
		// The header rows sit at a fixed 60 px from the top, below the title block. Their value
		// labels all start at x=160 so they line up in a column.
		data.top = new FormAttachment(0, 60);
		data.left = new FormAttachment(0,10);
		label1.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 60);
		data.left = new FormAttachment(0,160);
		data.right = new FormAttachment(100,-10);
		lblType.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(label1,8);
		data.left = new FormAttachment(0,10);
		label2.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(label1,8);
		data.left = new FormAttachment(0,160);
		data.right = new FormAttachment(100,-10);
		lblName.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(label2,8);
		data.left = new FormAttachment(0,10);
		label3.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(label2,8);
		data.left = new FormAttachment(0,160);
		data.right = new FormAttachment(100,-10);
		lblWorkflowGroup.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(label3,8);
		data.left = new FormAttachment(0,10);
		label4.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(label3,8);
		data.left = new FormAttachment(0,160);
		data.right = new FormAttachment(100,-10);
		lblWarningNumber.setLayoutData(data);

		data = new FormData();
		// The table starts 25 px below label3, which clears the warning-count row attached 8 px
		// below it. It ends 45 px above the bottom, leaving room for the 22 px high button row
		// placed 30 px up.
		data.top = new FormAttachment(label3,25);
		data.left = new FormAttachment(0,10);
		data.right = new FormAttachment(100,-10);
		data.bottom = new FormAttachment(100, -45);
		warningTable.setLayoutData(data);

		data = new FormData();
		// Buttons are chained from right to left: Next is 75 px from the right edge, and Back,
		// Save and View Source each sit 4 px left of the previous one.
		data.top = new FormAttachment(100,-30);
		data.left = new FormAttachment(100,-75);
		data.height = 22;
		data.width = 70;
		btnNext.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100,-30);
		data.right = new FormAttachment(btnNext,-4);
		data.width = 70;
		data.height = 22;
		btnBack.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100,-30);
		data.right = new FormAttachment(btnBack,-4);
		data.width = 150;
		data.height = 22;
		btnSave.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100,-30);
		data.right = new FormAttachment(btnSave,-4);
		data.width = 120;
		data.height = 22;
		btnViewSource.setLayoutData(data);

		// Fills the header and table with group 0 before the shell opens; with no warnings it
		// leaves them blank.
		displayWarning();

		final int COLUMN_COUNT = 2;
		final int TEXT_MARGIN = 3;


        // Reports each cell's size: the text width plus a 3 px margin on both sides, so 100 px of
        // text gives 106. Any cell containing "WRN6001" is forced to 1200 px. Row height is at
        // least the text height plus 3.
        warningTable.addListener (SWT.MeasureItem, event -> {
            TableItem item = (TableItem) event.item;
            String text = item.getText(event.index);
            Point size = event.gc.textExtent(text);
            int width = size.x + 2 * TEXT_MARGIN;
            if(text.contains("WRN6001")) {
            	width = 1200;
            }
            event.width = width;
            event.height = Math.max(event.height, size.y + TEXT_MARGIN);
        });
        warningTable.addListener (SWT.EraseItem, event -> {
        	// Clearing the FOREGROUND bit stops SWT from drawing the text itself, so only the
        	// PaintItem listener below draws it and it is not drawn twice.
        	event.detail &= ~SWT.FOREGROUND;
        });

        warningTable.addListener(SWT.PaintItem, event -> {
			TableItem item = (TableItem) event.item;
			String text = item.getText(event.index);
			/* center column 1 vertically */
			int yOffset = 0;
			// Only the message column is centred vertically: a 30 px row with 16 px text gives an
			// offset of 7.
			if (event.index == 1) {
				Point size = event.gc.textExtent(text);
				yOffset = Math.max(0, (event.height - size.y) / 2);
			}
			// The final true draws the text without filling its background, so the row background
			// painted by SWT stays visible.
			event.gc.drawText(text, event.x + TEXT_MARGIN, event.y + yOffset, true);
		});


        for (int i = 0; i < COLUMN_COUNT; i++) {
        	// Packing sizes each column to its content, replacing the fixed widths of 40 and 1200
        	// set earlier.
        	warningTable.getColumn(i).pack();
        }

        warningTable.pack();

		shell.open();

		// Blocks here until the shell is disposed, so code after new WarningsDialog(...) runs only
		// once the dialog has closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

	}

	/**
	 * Shows the group at curIdx. lblWarningNumber gets the group's size, and each warning becomes
	 * a row numbered from 1 holding its message followed by "(WRN<code>)".
	 */
	private void displayWarning() {

		// Returns when curIdx has no group, for example when warnings is empty, leaving the
		// previous content on screen.
		if (warnings.size() < (curIdx + 1)) { return; }

		ArrayList tempList = (ArrayList) warnings.get(curIdx);
		ListIterator itr = tempList.listIterator();
		boolean flag = true;
		int count = 0;
		int numOfWarnings = tempList.size();

		// clearAll only blanks the existing items. The loop below disposes them one by one until
		// getItemCount() is 0, so the new rows do not pile up under the old ones.
		warningTable.clearAll();

		for(;warningTable.getItemCount() != 0;) {
			warningTable.getItems()[0].dispose();
		}

		while(itr.hasNext()) {

			TableItem itemIT = new TableItem(warningTable, SWT.NONE);
			Warning warning = (Warning) itr.next();

			// The header labels are set once per group, from its first warning only.
			if (flag) {
				lblType.setText(warning.getType());
				lblName.setText(warning.getName());
				lblWorkflowGroup.setText(warning.getWorkflowGroup());
				lblWarningNumber.setText("  " + numOfWarnings);
 				flag = false;
 			}

 			itemIT.setText(0, ++count + "");
 			// A warning with code 6001 ends in "(WRN6001)", which is the text the MeasureItem
 			// listener widens to 1200 px.
 			itemIT.setText(1, warning.getMessage()  + " (WRN" + warning.getCode() + ")");

 		}

	}

	public void setFocus(){

		// If the shell was never made or is already disposed, the stale Session entry is cleared
		// instead of focusing.
		if (shell != null && !shell.isDisposed()){
			shell.setFocus();
		} else {
			Session.setAttribute("WARNING_DIALOG_VISIBLE", null);
		}

	}

	public void dispose(){
		// Disposing ends the constructor's event loop. Unlike the buttons, this leaves warnings
		// and the WARNING_DIALOG_VISIBLE attribute unchanged.
		shell.dispose();
	}

}
