/*
 * Immutable record of one deletion: the file, its directory and name, the account, the user and
 * the client address, all set once in the constructor.
 */
package com.norsalor.bridgegate.web4.cloud.mvc;

import java.io.File;

public class DeleteInfo {
	public final File file;
	public final String directory;
	public final String fileName;
	public final String accountName;
	public final String userName;
	public final String clientAddress;
	
	public DeleteInfo(final File file, final String directory, final String fileName,
			final String account, final String userName, final String clientAddress) {
		this.file = file;
		this.directory = directory;
		this.fileName = fileName;
		this.accountName = account;
		this.userName = userName;
		this.clientAddress = clientAddress;
	}
}
