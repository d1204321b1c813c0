/*
 * Shows a modal sign-in dialog over the session's main shell; its sign-in button passes the
 * trimmed server name, the user name and the password to the static login method. The user name is
 * stored as a client property and prefilled next time. A failed attempt clears the password and
 * keeps the dialog open. login reports progress on the status bar, shows a refusal or an exception
 * itself, and returns true only when the session accepted the sign-in.
 */
package com.norsalor.bridgegate.gui.screen.login;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Signs the client in to a server's GUI servlet: server, user name and password. A refused
 * sign-in keeps the dialog open with a message.
 */
public class LoginDialog {
	final Shell dialog;

	public LoginDialog(String server) {
		Shell parent = (Shell) Session.getAttribute("SHELL");
		dialog = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setText(LocalizedText.getLocalizedString("TOOL_LOGIN"));
		dialog.setLayout(new GridLayout(2, false));
		new Label(dialog, SWT.NONE).setText("Server");
		final Combo cmbServer = new Combo(dialog, SWT.BORDER);
		cmbServer.setItems(ClientController.getServerNames());
		// The server is the one passed in, else the first stored server name, else
		// "localhost:8080" when none are stored.
		if (server != null) cmbServer.setText(server);
		else if (cmbServer.getItemCount() > 0) cmbServer.select(0);
		else cmbServer.setText("localhost:8080");
		cmbServer.setLayoutData(new GridData(260, SWT.DEFAULT));
		new Label(dialog, SWT.NONE).setText("User");
		final Text txtUser = new Text(dialog, SWT.BORDER);
		txtUser.setText(ClientController.getProperty("/bridgegate/client/4.0/login", "USER", ""));
		txtUser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(dialog, SWT.NONE).setText("Password");
		final Text txtPassword = new Text(dialog, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button ok = new Button(dialog, SWT.PUSH);
		ok.setText(LocalizedText.getLocalizedString("TOOL_LOGIN"));
		ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		Button cancel = new Button(dialog, SWT.PUSH);
		cancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		cancel.addListener(SWT.Selection, e -> dialog.dispose());
		ok.addListener(SWT.Selection, e -> {
			// The user name is stored before the attempt, so it is kept even when sign-in fails.
			ClientController.setProperty("/bridgegate/client/4.0/login", "USER", txtUser.getText());
			if (login(cmbServer.getText().trim(), txtUser.getText(), txtPassword.getText())) {
				dialog.dispose();
			} else {
				txtPassword.setText("");
				txtPassword.setFocus();
			}
		});
		// Enter in any field presses the sign-in button.
		dialog.setDefaultButton(ok);
		dialog.pack();
		// Centred horizontally and a third of the way down: a 300-pixel-wide dialog over a parent
		// at x 100 that is 800 wide lands at 100 + (800 - 300) / 2 = 350.
		dialog.setLocation(parent.getLocation().x + (parent.getSize().x - dialog.getSize().x) / 2,
				parent.getLocation().y + (parent.getSize().y - dialog.getSize().y) / 3);
		// After opening, focus goes to the password when a user name was prefilled, else to the
		// user field.
		dialog.open();
		(txtUser.getText().length() > 0 ? txtPassword : txtUser).setFocus();
	}

	/** Signs in and sets up the window for the user; a refusal or an unreachable server is shown. */
	public static boolean login(String server, String user, String password) {
		Shell shell = (Shell) Session.getAttribute("SHELL");
		try {
			StatusbarManager.setPanel1("Signing in to " + server + " ...");
			// A false result is a refusal and gets a message box. An exception, such as an
			// unreachable server, goes to the ExceptionScreen instead. Both paths return false.
			if (Session.login(server, user, password)) {
				StatusbarManager.setPanel1("Signed in as " + user);
				ClientController.loggedIn(server);
				return true;
			}
			StatusbarManager.setPanel1("Sign-in refused");
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			mb.setText(LocalizedText.getLocalizedString("TOOL_LOGIN"));
			mb.setMessage("The server refused the user name or password.");
			mb.open();
		} catch (Exception e) {
			StatusbarManager.setPanel1("Not signed in: " + e.getMessage());
			new ExceptionScreen(e);
		}
		return false;
	}
}
