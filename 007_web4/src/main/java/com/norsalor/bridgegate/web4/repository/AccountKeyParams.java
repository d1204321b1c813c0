package com.norsalor.bridgegate.web4.repository;

import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameter form bean for maintaining account key information
 */
public class AccountKeyParams {
	// form element values
	private String accountKey = null;
	private String accountName = null;
	private String accountOptions = null;
	private String actionReq = null;
	private String accountValue = null;
	
	/**
	 * Starts empty rather than null, but setAccountDataList can replace it with null or with a
	 * list shared by the caller.
	 */
	private List<TradingPartnerInfo> accountDataList = new ArrayList<TradingPartnerInfo>();

	/**
	 * Constructor
	 */
	public AccountKeyParams() {
		super();
	}
	
	/**
	 * Return the accountKey
	 * @return String
	 */
	public String getAccountKey() {
		// Null fields read back as an empty string, so views and comparisons never see null; the
		// raw value is only visible through the field.
		return accountKey!= null ? accountKey : "";
	}

	/**
	 * Return the accountName
	 * @return String
	 */
	public String getAccountName() {
		return accountName!= null ? accountName : "";
	}

	
	/**
	 * Return the accountOptions
	 * @return String
	 */
	public String getAccountOptions() {
		return accountOptions!= null ? accountOptions : "";
	}

	/**
	 * Return the actionReq
	 * @return String
	 */
	public String getActionReq() {
		return actionReq!= null ? actionReq : "";
	}
	
	/**
	 * Return the accountValue
	 * @return String
	 */
	public String getAccountValue() {
		return accountValue!= null ? accountValue : "";
	}
	
	/**
	 * @return the accountDataList
	 */
	public List<TradingPartnerInfo> getAccountDataList() {
		// The live list is returned, so changes made by the caller alter this bean's contents.
		return accountDataList;
	}
	
	/**
	 * Set the accountKey
	 */
	public void setAccountKey(String accntKey) {
		// Accepts null, which getAccountKey then reports as an empty string.
		this.accountKey = accntKey;
	}

	/**
	 * Set the accountName
	 */
	public void setAccountName(String accnt) {
		this.accountName = accnt;
	}
	
	/**
	 * Set the accountOptions
	 */
	public void setAccountOptions(String accntOptions) {
		this.accountOptions = accntOptions;
	}

	/**
	 * Set the actionReq
	 */
	public void setActionReq(String aReq) {
		this.actionReq = aReq;
	}

	/**
	 * Set the accountValue
	 * @param accntVal
	 */
	public void setAccountValue(String accntVal) {
		this.accountValue = accntVal;
	}
	
	/**
	 * @param accountDataList the accountDataList to set
	 */
	public void setAccountDataList(List<TradingPartnerInfo> accountDataList) {
		this.accountDataList = accountDataList;
	}



}
