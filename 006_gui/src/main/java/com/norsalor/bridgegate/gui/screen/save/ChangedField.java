package com.norsalor.bridgegate.gui.screen.save;

/**
 * A field of an inbound template whose map name changed, so that the outbound templates mapping
 * from it can be updated.
 */
public class ChangedField {
	/**
	 * Set once in the constructor and read only within this package.
	 */
	final String recordType, oldMapName, newMapName;

	public ChangedField(String recordType, String oldMapName, String newMapName) {
		this.recordType = recordType;
		this.oldMapName = oldMapName;
		this.newMapName = newMapName;
	}
}
