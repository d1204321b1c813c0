package com.norsalor.bridgegate.web4.repository;

import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameter form bean for maintaining pdc information
 */
public class PDCParams {
	// form element values
	private String accountName = null;
	private String pdcAdapterType = null;
	private String pdcDirection = null;
	private String actionReq = null;
	private String accountOptions = null;
	private String connName = null;

	/**
	 * Starts empty, but setPdcList can replace it with null.
	 */
	private List<PDCWrapper> pdcList = new ArrayList<PDCWrapper>();

	/**
	 * Constructor
	 */
	public PDCParams() {
		super();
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
	 * @return the connName
	 */
	public String getConnName() {
		// Unlike the account getters, this may return null.
		return connName;
	}


	/**
	 * @return the pdcAdapterType
	 */
	public String getPdcAdapterType() {
		return pdcAdapterType;
	}


	/**
	 * @return the pdcDirection
	 */
	public String getPdcDirection() {
		return pdcDirection;
	}


	/**
	 * @return the pdcList
	 */
	public List<PDCWrapper> getPdcList() {
		return pdcList;
	}


	/**
	 * @param pdcList the pdcList to set
	 */
	public void setPdcList(List<PDCWrapper> pdcList) {
		this.pdcList = pdcList;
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
	 * @param connName the connName to set
	 */
	public void setConnName(String connName) {
		this.connName = connName;
	}


	/**
	 * @param pdcAdapterType the pdcAdapterType to set
	 */
	public void setPdcAdapterType(String pdcAdapterType) {
		this.pdcAdapterType = pdcAdapterType;
	}


	/**
	 * @param pdcDirection the pdcDirection to set
	 */
	public void setPdcDirection(String pdcDirection) {
		this.pdcDirection = pdcDirection;
	}

	/**
	 * Return a Map of PDC Directions (value to label)
	 * @return Map of value, label pairs
	 */
	public static Map<String, String> getPdcDirections() {
		// A fresh map is built on every call, so the localized labels follow the current locale
		// and callers may modify the result without affecting others.
		Map<String, String> pdcDirections = new HashMap<String, String>() ;
		pdcDirections.put("ALL", "ALL");
		// Keys are the stored direction values; only the labels are localized.
		pdcDirections.put("IN", LocalizedText.getLocalizedString("PDC_DATA_SRC_CONN"));
		pdcDirections.put("OUT", LocalizedText.getLocalizedString("PDC_DATA_DEST_CONN"));
		
		return pdcDirections;
		
	}

	/**
	 * Maps each internal data type to its localized display name, plus an "ALL" entry whose key
	 * and label are both "ALL".
	 */
	public static Map<String, String> getPdcAdapterTypes() {
		Map<String, String> pdcAdapterTypes = new HashMap<String, String>() ;
		String[] adapters = AdapterFactory.getLocalizedDataTypes();
		
		
		pdcAdapterTypes.put("ALL", "ALL");
		
		// Null entries from the factory are skipped; two localized names that resolve to the same
		// data type keep only the later one.
		for(String adapterType : adapters) {
			if (adapterType != null) {
				pdcAdapterTypes.put(AdapterFactory.getDataTypeFromLocalizedType(adapterType), adapterType);
			}
		}
		
		return pdcAdapterTypes;
	}

	

}
