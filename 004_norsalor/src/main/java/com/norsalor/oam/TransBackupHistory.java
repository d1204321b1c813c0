/*
 * Holds one transaction backup record: the transaction id range, count, transaction date and day,
 * backup file name, purge flag and date, status, who restored it, and a showData flag. There is no
 * logic beyond accessors and toString.
 */
package com.norsalor.oam;

import java.util.Date;

public class TransBackupHistory {
	/**
	 * Boxed, so it stays null until setId is called, unlike the int fields, which start at 0.
	 */
	private Long id;
	private String transIdStart,transIdEnd;
	private int totalTransactions, transactionDay;
	/**
	 * The setters and getters hand over the Date object itself, so changing it afterwards also
	 * changes this record.
	 */
	private Date transactionDate;
	private String fileName;
	private boolean dataPurged;
	private Date purgedDate;
	private String status;
	private String restoredBy;
	
	private boolean showData;
	
	
	public boolean isShowData() {
		return showData;
	}
	public void setShowData(boolean showData) {
		this.showData = showData;
	}
	public String getRestoredBy() {
		return restoredBy;
	}
	public void setRestoredBy(String restoredBy) {
		this.restoredBy = restoredBy;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getTransIdStart() {
		return transIdStart;
	}
	public String getTransIdEnd() {
		return transIdEnd;
	}
	public int getTotalTransactions() {
		return totalTransactions;
	}
	public Date getTransactionDate() {
		return transactionDate;
	}
	public int getTransactionDay() {
		return transactionDay;
	}
	public String getFileName() {
		return fileName;
	}
	public boolean isDataPurged() {
		return dataPurged;
	}
	public Date getPurgedDate() {
		return purgedDate;
	}
	public String getStatus() {
		return status;
	}
	public void setTransIdStart(String transIdStart) {
		this.transIdStart = transIdStart;
	}
	public void setTransIdEnd(String transIdEnd) {
		this.transIdEnd = transIdEnd;
	}
	public void setTotalTransactions(int totalTransactions) {
		this.totalTransactions = totalTransactions;
	}
	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}
	public void setTransactionDay(int transactionDay) {
		this.transactionDay = transactionDay;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setDataPurged(boolean dataPurged) {
		this.dataPurged = dataPurged;
	}
	public void setPurgedDate(Date purgedDate) {
		this.purgedDate = purgedDate;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * Lists every field including showData; Dates print through Date.toString in the default time
	 * zone.
	 */
	@Override
	public String toString() {
		return "TransBackupHistory [id=" + id + ", transIdStart="
				+ transIdStart + ", transIdEnd=" + transIdEnd
				+ ", totalTransactions=" + totalTransactions
				+ ", transactionDate=" + transactionDate + ", transactionDay="
				+ transactionDay + ", fileName=" + fileName + ", dataPurged="
				+ dataPurged + ", purgedDate=" + purgedDate + ", status="
				+ status + ", restoredBy=" + restoredBy + ", showData="
				+ showData + "]";
	}
	

}
