/*
 * Opens a window listing the account's data connections, first refreshing them from the server.
 * Selecting a connection asks AdapterFactory to build the adapter settings screen for its type
 * into the right-hand view, filled with the connection's properties. While the window is open it
 * is registered in Session under DATA_CONNECTION_DIALOG. The public dirty flag, set by the adapter
 * screens, makes closing the window ask for confirmation.
 */
package com.norsalor.bridgegate.gui.screen.repository;

import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.adapter.AdapterFactory;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The account's data connections (predefined adapter settings, as read from the server): the list
 * of connections and the adapter settings of the selected one.
 */
public class DataConnectionDialog {
	/** Set by the adapter screens when a setting was edited. */
	public boolean dirty;
	final Shell shell;

	public DataConnectionDialog() {
		// Refreshed before the DATA_CONNECTIONS attribute is read below, so the list shows the
		// server's current connections.
		Session.refreshDataConnectionsRemote();
		Session.setAttribute("DATA_CONNECTION_DIALOG", this);
		shell = new Shell((Shell) Session.getAttribute("SHELL"), SWT.SHELL_TRIM);
		shell.setText("Data connections [" + Session.getAttribute("ACCOUNT_NAME") + "]");
		shell.setLayout(new FillLayout());
		// When there are unsaved edits, the window closes only on Yes; setting e.doit to false
		// cancels the close.
		shell.addListener(SWT.Close, e -> {
			if (dirty) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
				mb.setMessage("Discard the changed settings?");
				e.doit = mb.open() == SWT.YES;
			}
		});
		// The registration is cleared however the shell ends, whether closed by the user or
		// disposed.
		shell.addDisposeListener(e -> Session.setAttribute("DATA_CONNECTION_DIALOG", null));
		SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
		org.eclipse.swt.widgets.List names = new org.eclipse.swt.widgets.List(sash, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		ViewForm view = new ViewForm(sash, SWT.BORDER);
		// An empty placeholder until a connection is selected.
		view.setContent(new Composite(view, SWT.NONE));
		sash.setWeights(new int[] { 30, 70 });
		java.util.List<DataConnection> connections = (java.util.List<DataConnection>) Session.getAttribute(Session.DATA_CONNECTIONS);
		// With no cached connections the list is simply empty.
		if (connections == null) connections = new ArrayList<DataConnection>();
		for (DataConnection dc : connections) names.add(dc.getName() + " (" + dc.getType() + ")");
		// The names are added in list order, so a list index is also the index of the matching
		// connection.
		final java.util.List<DataConnection> list = connections;
		names.addListener(SWT.Selection, e -> {
			if (names.getSelectionIndex() < 0) return;
			DataConnection dc = list.get(names.getSelectionIndex());
			String type = dc.getType() == null ? "" : dc.getType();
			// A null type becomes "", which adapterName turns into "Adapter": the split yields
			// only an empty part, and a length of 0 is at most 4.
			AdapterFactory.createInboundAdapter(adapterName(type), view, dc.getProps(), new HashMap(), AdapterFactory.DATA_CONNECTION_DIALOG);
			view.layout(true, true);
		});
		shell.setSize(800, 500);
		// Centers the 800 by 500 window on the workbench.
		shell.setLocation(XMLEditor.getCenterXofWorkbench(800), XMLEditor.getCenterYofWorkbench(500));
		shell.open();
	}

	/** "MQ Series" is shown by the MQAdapter screen, "DATABASE" by DatabaseAdapter, ... */
	static String adapterName(String type) {
		// Unmatched types fall through to the default. For example, "File Transfer" is longer than
		// four characters, splits into "file" and "transfer", and gives "FileTransferAdapter",
		// while "ftp" gives "FTPAdapter".
		switch (type.toUpperCase()) {
		case "MQ SERIES": return "MQAdapter";
		case "DATABASE": return "DatabaseAdapter";
		case "EMAIL": case "E-MAIL": return "EmailAdapter";
		default:
			StringBuilder sb = new StringBuilder();
			for (String p : type.toLowerCase().split("[ _]")) if (p.length() > 0) sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
			// Types of up to four characters, and "AS2", are kept whole and upper-cased. Longer
			// types are camel-cased from their space- or underscore-separated parts, so "ftp_out"
			// becomes "FtpOutAdapter".
			return type.equalsIgnoreCase("AS2") || type.length() <= 4 ? type.toUpperCase() + "Adapter" : sb + "Adapter";
		}
	}
}
