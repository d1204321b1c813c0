/*
 * Builds the main window's menu bar once, for the shell, and builds the popup menu for the inbound
 * trees. Every entry is made by item, which runs its action inside a catch so that a failure opens
 * an ExceptionScreen instead of reaching the event loop. The Repository and Transfer items are
 * kept in static fields so that setLoggedIn can enable them from the session's permissions.
 * setMenubar calls setLoggedIn(false) last, so both items start disabled.
 */
package com.norsalor.bridgegate.gui.control;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.PreferencesDialog;
import com.norsalor.bridgegate.gui.screen.inbound.InboundController;
import com.norsalor.bridgegate.gui.screen.login.LoginDialog;
import com.norsalor.bridgegate.gui.screen.repository.DataConnectionDialog;
import com.norsalor.bridgegate.gui.screen.save.SaveDialog;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

/**
 * The main window's menu bar and the inbound trees' popup menu.
 */
public class MenubarManager {
	/**
	 * These fields are set only by setMenubar, and setLoggedIn uses the Repository and Transfer
	 * items. setMenubar must therefore run before setLoggedIn is called.
	 */
	public static MenuItem itmRepository, itmTransfer, itmSave;

	/**
	 * Unlike Runnable, run may throw checked exceptions, so screen methods and dialog constructors
	 * can be passed directly.
	 */
	interface Action {
		void run() throws Exception;
	}

	static MenuItem item(Menu menu, String text, Action action) {
		MenuItem mi = new MenuItem(menu, SWT.PUSH);
		mi.setText(text);
		mi.addListener(SWT.Selection, e -> {
			try {
				action.run();
			} catch (Throwable t) {
				new ExceptionScreen(t);
			}
		});
		return mi;
	}

	/**
	 * Creates the top-level entry together with the drop-down menu that opens from it. Items are
	 * then added to the returned menu.
	 */
	static Menu cascade(Menu bar, String text) {
		MenuItem mi = new MenuItem(bar, SWT.CASCADE);
		mi.setText(text);
		Menu m = new Menu(mi);
		mi.setMenu(m);
		return m;
	}

	/**
	 * Only some labels go through localization; others, such as "Preferences" and the Screens
	 * entries, are fixed English text.
	 */
	static String t(String key) {
		return LocalizedText.getLocalizedString(key);
	}

	public static void setMenubar(Shell shell) {
		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);
		Menu file = cascade(bar, "&File");
		item(file, t("TOOL_LOGIN"), () -> new LoginDialog(null));
		itmSave = item(file, t("TOOL_SAVE"), () -> new SaveDialog(false));
		item(file, "Preferences", () -> new PreferencesDialog());
		new MenuItem(file, SWT.SEPARATOR);
		// Closing the shell disposes it, which ends the event loop in ClientController.main.
		item(file, "E&xit", () -> shell.close());
		Menu screens = cascade(bar, "&Screens");
		item(screens, t("TOOL_MANAGE_IN_TEM"), SashManager::showInboundTemplateScreen);
		item(screens, "Outbound templates", SashManager::showOutboundTemplateScreen);
		item(screens, "Workflows", SashManager::showWorkflowScreen);
		item(screens, "Test templates", SashManager::showTestTemplatesScreen);
		itmTransfer = item(screens, "Transfer", SashManager::showTransferScreen);
		Menu repository = cascade(bar, "&Repository");
		itmRepository = item(repository, "Data connections", () -> new DataConnectionDialog());
		Menu help = cascade(bar, "&Help");
		item(help, t("TOOL_HELP"), SashManager::showStartupScreen);
		setLoggedIn(false);
	}

	public static void setLoggedIn(boolean loggedIn) {
		// Repository needs a sign-in and permission index 2 or 3. Transfer needs a sign-in and
		// index 4.
		itmRepository.setEnabled(loggedIn && Session.enableRepositoryMenu());
		itmTransfer.setEnabled(loggedIn && Session.enableTransferMenu());
	}

	/** The popup menu of the inbound header, body and trailer trees. */
	public static Menu getInboundItemPopupMenu(Tree tree) {
		// The menu is created on the tree but not attached to it; the caller has to set it as the
		// tree's menu.
		Menu menu = new Menu(tree);
		item(menu, "New record", InboundController::createNewRecord);
		item(menu, "New field", InboundController::createNewField);
		item(menu, "New field group", InboundController::createNewFieldGroup);
		new MenuItem(menu, SWT.SEPARATOR);
		item(menu, "Copy", () -> {
			// The attribute is set before copyItem runs, so it is already present during the copy.
			Session.setAttribute("MENU_POPUP_ACTION_TYPE", "COPY");
			InboundController.copyItem();
		});
		item(menu, "Paste", InboundController::pasteItem);
		item(menu, "Delete", InboundController::deleteItem);
		new MenuItem(menu, SWT.SEPARATOR);
		item(menu, "Notes", InboundController::processNotesAction);
		return menu;
	}
}
