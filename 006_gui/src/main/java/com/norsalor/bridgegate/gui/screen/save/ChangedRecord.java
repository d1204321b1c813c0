package com.norsalor.bridgegate.gui.screen.save;

/**
 * A record of an inbound template that was renamed, so that the outbound templates mapping from
 * it can be updated.
 */
public class ChangedRecord {
	/**
	 * Set once in the constructor and read only within this package.
	 */
	final String oldName, newName;

	public ChangedRecord(String oldName, String newName) {
		this.oldName = oldName;
		this.newName = newName;
	}
}
