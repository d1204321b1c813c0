/*
 * Holds five string properties, named for a remote file's name, revision id, user names, dates and
 * locks, behind plain getters and setters that do no checking, so each field stays null until its
 * setter is called.
 */
package com.norsalor.bridgegate.gui.screen.transfer;

public class RemoteDirectoryProps {
	private String fileName;
	private String fileRevisionId;
	private String fileUserNames;
	private String fileDates;
	private String fileLocks;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileRevisionId() {
		return fileRevisionId;
	}

	public void setFileRevisionId(String fileRevisionId) {
		this.fileRevisionId = fileRevisionId;
	}

	public String getFileUserNames() {
		return fileUserNames;
	}

	public void setFileUserNames(String fileUserNames) {
		this.fileUserNames = fileUserNames;
	}

	public String getFileDates() {
		return fileDates;
	}

	public void setFileDates(String fileDates) {
		this.fileDates = fileDates;
	}

	public String getFileLocks() {
		return fileLocks;
	}

	public void setFileLocks(String fileLocks) {
		this.fileLocks = fileLocks;
	}

	/**
	 * Lists every field as name=value inside brackets; string concatenation turns a null field
	 * into the text null instead of throwing.
	 */
	@Override
	public String toString() {
		return "RemoteDirectoryProps [fileName=" + fileName
				+ ", fileRevisionId=" + fileRevisionId + ", fileUserNames="
				+ fileUserNames + ", fileDates=" + fileDates + ", fileLocks="
				+ fileLocks + "]";
	}

	

}
