/*
 * Lists backup, purge and restore states, each carrying a human-readable label that getStatus
 * returns unchanged.
 */
package com.norsalor.oam;

public enum BackUpStatus{
	
	ACTIVE_TRANSACTION_BACKUP("Active Transaction Backup"),
	HISTORICAL_TRANSACTION("Historical Transaction Backup"),
	PURGED("Purged"),
	RESTORED("Restored"),
	RESTORING("Restoring"),
	PENDING_RESTORE("Pending Restore"),
	RESTORE_SUCCESSFUL("Restore Successful"),
	ERROR("Error");
	
	private String status;

	BackUpStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

}
