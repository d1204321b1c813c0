/*
 * Opens a standalone help window with a contents and index tab pane on the left and a help browser
 * on the right, split 30 to 70. While it is open it registers itself in the session as
 * EXTERNAL_HELP_DIALOG_VISIBLE and publishes both panes under their own session keys. Closing it
 * with the window button or with Escape clears the visibility entry. The constructor runs its own
 * event loop, so it returns only after the window has been disposed.
 */
package com.norsalor.bridgegate.gui.help;

import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

public class ContentsAndIndexWindow {

	Display display;
	Shell shell;
	SashForm sashForm;

	public ContentsAndIndexWindow() {

		display = (Display) Session.getAttribute("DISPLAY");
		// This is set before the window is built so that a pop-out click in another help pane
		// finds this instance and calls setFocus instead of opening another window.
		Session.setAttribute("EXTERNAL_HELP_DIALOG_VISIBLE", this);

		shell = new Shell(display);
		shell.setText(LocalizedText.getLocalizedString("LBL_BG_CLIENT_3") + ' ' + LocalizedText.getLocalizedString("LBL_DOC_MNU"));
		shell.setImage(ImageManager.imgHelpIcon16);
		shell.setLayout(new FormLayout());
		shell.setSize(800, 500);

		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				Session.setAttribute("EXTERNAL_HELP_DIALOG_VISIBLE", null);
			}
		});

		// close the window when escape is pressed
		shell.addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event e) {
				if (e.detail == SWT.TRAVERSE_ESCAPE) {
					Session.setAttribute("EXTERNAL_HELP_DIALOG_VISIBLE", null);
					shell.dispose();
				}
			}
		});

		sashForm = new SashForm(shell, SWT.HORIZONTAL);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		data.bottom = new FormAttachment(100, -10);
		sashForm.setLayoutData(data);

		TabViewForm tabViewForm = new TabViewForm(sashForm, SWT.NONE);
		Session.setAttribute("HELP_TAB_VIEW_FORM_EXTERNAL", tabViewForm);
		// Passing false hides this pane's own pop-out icon, since this pane is already inside the
		// external window.
		BrowserViewForm browserViewForm = new BrowserViewForm(sashForm, SWT.NONE, false);
		Session.setAttribute("HELP_BROWSER_VIEW_FORM_EXTERNAL", browserViewForm);

		sashForm.setWeights(new int[]{ 30, 70 });

		// Selects the first top-level contents entry so the window opens on it, which means the
		// contents tree needs at least one top-level item here.
		TreeItem[] items = tabViewForm.contentsTree.getItems();
		TreeItem item = items[0];
		ContentsItem ci = (ContentsItem) item.getData();
		tabViewForm.setSelectedContentItem(ci);

		shell.open();
		// In this nested dispatch loop the caller waits while events keep being processed, until
		// Escape or the close button disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		shell.dispose();

	}

	public void setFocus() {
		shell.setFocus();
	}

}
