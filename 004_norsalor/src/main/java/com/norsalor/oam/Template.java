package com.norsalor.oam;

import java.sql.Timestamp;

/**
 * POJO for Template.
 * 
 */
public class Template {
	
	String path;
	String data;
	String lastModifiedUser;
	String revisionId;
	String lastModifiedDate;
	Timestamp lastModifiedTS;
	
	/**
	 * Leaves lastModifiedTS and lastModifiedDate null.
	 */
	public Template(String path, String data, String lastModifiedUser, String revisionId) {
		this.path = path;
		this.data = data;
		this.lastModifiedUser = lastModifiedUser;
		this.revisionId = revisionId;
	}
	
	/**
	 * Sets the timestamp form of the modification time; lastModifiedDate stays null.
	 */
	public Template(String path, String data, String lastModifiedUser, String revisionId, Timestamp lastModifiedTS) {
		this.path = path;
		this.data = data;
		this.lastModifiedUser = lastModifiedUser;
		this.revisionId = revisionId;
		this.lastModifiedTS = lastModifiedTS;
	}
	
	/**
	 * Sets the string form of the modification time; lastModifiedTS stays null.
	 */
	public Template(String path, String data, String lastModifiedUser, String revisionId, String lastModifiedDate) {
		this.path = path;
		this.data = data;
		this.lastModifiedUser = lastModifiedUser;
		this.revisionId = revisionId;
		this.lastModifiedDate = lastModifiedDate;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	
	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}
	
	/**
	 * @param data the data to set
	 */
	public void setData(String data) {
		this.data = data;
	}
	
	/**
	 * @return the lastModifiedUser
	 */
	public String getLastModifiedUser() {
		return lastModifiedUser;
	}
	
	/**
	 * @return the lastModifiedTS
	 */
	public Timestamp getlastModifiedTS() {
		return lastModifiedTS;
	}
	
	/**
	 * @param lastModifiedUser the lastModifiedUser to set
	 */
	public void setLastModifiedUser(String lastModifiedUser) {
		this.lastModifiedUser = lastModifiedUser;
	}
	
	/**
	 * @return the revisionId
	 */
	public String getRevisionId() {
		return revisionId;
	}
	
	/**
	 * @param revisionId the revisionId to set
	 */
	public void setRevisionId(String revisionId) {
		this.revisionId = revisionId;
	}

	/**
	 * @return the lastModifiedDate
	 */
	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * @param lastModifiedDate the lastModifiedDate to set
	 */
	public void setLastModifiedDate(String lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
}
