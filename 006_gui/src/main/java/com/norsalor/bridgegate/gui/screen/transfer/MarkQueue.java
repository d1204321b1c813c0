package com.norsalor.bridgegate.gui.screen.transfer;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;

/**
 * Used to queue calls to the server for marking and unmarking files
 */
public class MarkQueue {

	/**
	 * Every UI and server step runs through this Display with syncExec, so the queue and the
	 * activeThreads counter are touched from the UI thread.
	 */
	Display display;
	TransferSash sash;
	ArrayList queue = new ArrayList();
	String serverUrl;
	int activeThreads = 0;
	BridgeGateController bc = BridgeGateController.getInstance();

	/**
	 * Constructor
	 * 
	 */
	public MarkQueue(String serverUrl) {

		this.serverUrl = serverUrl;
		display = (Display) Session.getAttribute("DISPLAY");
		ClientSashForm currentSash = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		// The session's current sash must be a TransferSash, or this cast throws
		// ClassCastException.
		sash = (TransferSash) currentSash;
	}

	/**
	 * Push an item on the queue
	 * 
	 * @param ti
	 *            The TransferItem to push
	 */
	public void push(TransferItem ti) {
		queue.add(ti);
	}	

	/**
	 * Start the queue notifying, starting a single worker
	 */
	public void start() {
		// Only one pass, so a single worker drains the queue; each finished request calls
		// queueNotify to take the next item.
		for (int i = 0; i < 1; i++) {
			queueNotify();
		}
	}

	/**
	 * Determines if the queue is active
	 * 
	 * @return True if working, false otherwise
	 */
	public boolean working() {
		// This only looks at waiting items; it is false while the last request is still running.
		return queue.size() > 0;
	}

	/**
	 * Pop the next item form the queue. If the queue has emptied out, then update the workspace to
	 * reflect its updated state.
	 * 
	 * @return The Object at the top of the queue, or null if no item is there
	 */
	public Object pop() {
		// An empty pop means the run is over, so the remote tree is rebuilt once on the UI thread,
		// unless the sash has already been closed.
		if (queue.size() == 0) {
			new Thread() {
				public void run() {
					display.syncExec(new Runnable() {
						public void run() {
							if (!sash.isDisposed()) {
								TransferController.createRemoteTree(false);
							}
						}
					}); // syncExec
				} // run
			}.start();
			return null;
		} else {
			return queue.remove(0);
		}
	}

	/**
	 * Notifies the next thread
	 * 
	 */
	private void queueNotify() {

		// The guard keeps requests strictly one after another: a second start() while a request is
		// running does nothing.
		if (activeThreads < 1) { // only one request runs at a time
			TransferItem item = (TransferItem) pop();
			if (item == null) {
				return;
			}
			// Only MARK and UNMARK send a request. Any other type is dropped without raising
			// activeThreads, so nothing calls queueNotify again and the remaining items stay
			// queued.
			if (item.type == TransferItem.MARK) {
				activeThreads += 1;
				markFile(item.fileName, item.userName);
			} else if (item.type == TransferItem.UNMARK) {
				activeThreads += 1;
				unmarkFile(item.fileName, item.userName);
			}
		}
	}

	/** 
	 * Calls the GUIServlet to mark the file 
	 * @param file - file to put an end user lock on	
	 * @param userName - user to put an end user lock on the file for
	 */
	private void markFile(final String file, final String userName) {

		new Thread("MarkQueue") {
			public void run() {
				display.syncExec(new Runnable() {
					public void run() {
						// If the sash is disposed, the counter is never decremented, so the queue
						// stops for good.
						if (!sash.isDisposed()) {
							try {
								sash.append(LocalizedText.getLocalizedString("FRG_MARKING_") + " "	+ file.toLowerCase());
								ArrayList params = new ArrayList();
								params.add(file.toLowerCase());
								params.add(userName);
								// The server request runs inside syncExec, so the UI thread blocks
								// until the server replies.
								GUIServletConnection.sendRequest("_MT", params);
								
							} catch (Exception e) {
								System.out.println("<TransferManager> Exception: " + e.getMessage());
								sash.append(LocalizedText.getLocalizedString("FRG_WARN_COULDNT_MARK_") + " " + file.toLowerCase()	+ " " + LocalizedText.getLocalizedString("FRG_TRY_AGAIN"));
								e.printStackTrace();
							}
							// This runs after either success or failure, so a failed mark still
							// lets the queue move on to the next item.
							activeThreads -= 1;
							queueNotify();
						}
					}
				}); // syncExec
			}
		}.start();
	}

	
	/** Calls the GUIServlet to unmark the file
	 * @param fileName - file to remove an end user lock from
	 * @param userName - user to remove an end user lock from
	 */

	private void unmarkFile(final String fileName, final String userName) {

		new Thread() {
			public void run() {
				display.syncExec(new Runnable() {
					public void run() {
						if (!sash.isDisposed()) {
							try {
								sash.append(LocalizedText.getLocalizedString("FRG_UNMARKING_") + " "
										+ fileName.toLowerCase());
								ArrayList params = new ArrayList();
								params.add(fileName.toLowerCase());
								params.add(userName);
								GUIServletConnection.sendRequest("_UT", params);
							} catch (Exception e) {
								sash.append(LocalizedText.getLocalizedString("FRG_WARN_COULDNT_UNMARK_") + " "
										+ fileName.toLowerCase() + " "
										+ LocalizedText.getLocalizedString("FRG_TRY_AGAIN"));
								System.out.println("<TransferManager> Exception: " + e.getMessage());
								e.printStackTrace();
							}
							activeThreads -= 1;
							queueNotify();
						}
					}
				}); // syncExec
			}
		}.start();
	}

}
