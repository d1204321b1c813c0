package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

/**
 * A page of the template wizards, in the window the final pages use: title, description, the
 * page's own content, and Back / Next / Cancel. The wizard's choices travel in props from page to
 * page; each page opens the next after closing itself. Runs modally.
 */
abstract class WizardPage {
	final Tree tree;
	final Map props;
	final Shell shell;
	final Composite content;

	WizardPage(Tree tree, Map props, String title, String description) {
		this.tree = tree;
		this.props = props;
		// DISPLAY must be set in the session.
		Display display = (Display) Session.getAttribute("DISPLAY");
		// The shell has no parent, yet APPLICATION_MODAL still blocks the other windows.
		shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(3, false));
		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setText(title);
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		Label lblDesc = new Label(shell, SWT.WRAP);
		lblDesc.setText(description);
		lblDesc.setFont(Session.getDialogDescriptionFont());
		lblDesc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		content = new Composite(shell, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		content.setLayout(new GridLayout(2, false));
		// Runs inside this constructor, before the subclass's field initializers and constructor
		// body. Subclass fields set here must not have initializers, or those would overwrite
		// them.
		createContent(content);
		// back() is asked once, after the content exists, so the Back target is fixed for the
		// page's life.
		Runnable previous = back();
		// Back is disabled where back() gives null.
		button(LocalizedText.getLocalizedString("BTN_BACK"), () -> go(previous)).setEnabled(previous != null);
		Button next = button(LocalizedText.getLocalizedString("BTN_NEXT"), () -> {
			// Exceptions from next() reach ExceptionScreen through button().
			Runnable page = next();
			if (page != null) go(page);
		});
		button(LocalizedText.getLocalizedString("BTN_CANCEL"), this::close);
		// Enter presses Next.
		shell.setDefaultButton(next);
		Rectangle r = ClientController.getWizardLocation();
		// The last page's bounds are reused, so each page appears where the user left the one
		// before. Without them, the page is 495 by 495, centred.
		if (r != null) shell.setBounds(r);
		else {
			shell.setSize(495, 495);
			shell.setLocation(XMLEditor.getCenterXofWorkbench(495), XMLEditor.getCenterYofWorkbench(495));
		}
		shell.open();
		// The constructor blocks here until the page closes.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		// The next page is built only after this shell is gone and the loop has ended. Its
		// constructor blocks in turn, so each step adds one page to the call stack. Cancel leaves
		// following null and ends the wizard.
		if (following != null) following.run();
	}

	Runnable following;

	interface Action {
		void run() throws Exception;
	}

	Button button(String text, Action action) {
		Button b = new Button(shell, SWT.PUSH);
		b.setText(text);
		// Matched by its localized text. The Back cell grabs the spare width and aligns to the
		// end, pushing all three buttons to the right.
		if (text.equals(LocalizedText.getLocalizedString("BTN_BACK"))) b.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		b.addListener(SWT.Selection, e -> {
			try {
				action.run();
			} catch (Throwable t) {
				new ExceptionScreen(t);
			}
		});
		return b;
	}

	void close() {
		// Bounds are read before dispose; they can't be read after it.
		ClientController.setWizardLocation(shell.getBounds());
		shell.dispose();
	}

	/** Closes this page and opens the given one once this page's loop has ended. */
	void go(Runnable page) {
		// Must be set before close, because closing ends the loop that runs it.
		following = page;
		close();
	}

	void error(String message) {
		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
		box.setMessage(message);
		box.open();
	}

	abstract void createContent(Composite c);

	/** Stores the page's choices and gives the next page; null keeps this page open. */
	abstract Runnable next() throws Exception;

	/** The previous page, or null on the first page. */
	Runnable back() {
		return null;
	}
}
