/*
 * Holds one account's AS2 id, its id type and a list of partner ids as a serializable value. The
 * partner list grows through addAs2PartnerId, which skips ids already present. The two type checks
 * compare the stored type against constants of AS2Constants.ID_TYPE.
 */
package com.norsalor.bridgegate.clustering.as2;

import com.norsalor.bridgegate.connection.as2.AS2Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the AS2Identifier Class
 * 
 * Ties an account to its AS2 id, the id type and its partner ids.
 * For more info on the TYPE See {@link AS2Constants.ID_TYPE}
 *
 */
public class AS2Identifier implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String  account;
	private String  as2Id;
	private List<String>  as2PartnerIds;
	/**
	 * Both constructors assign the type passed in, so this default only lasts until construction
	 * finishes.
	 */
	private AS2Constants.ID_TYPE  type = AS2Constants.ID_TYPE.BGXML;
	
	public AS2Identifier(String _account, String _as2Id, AS2Constants.ID_TYPE _type) {
		this(_account, _as2Id, _type, new ArrayList<String>(1));
	}
	
	/**
	 * A null partner list is replaced by an empty one, so addAs2PartnerId can call contains and
	 * add without a null check; a non-null list is stored as passed, so the caller and this object
	 * share the same list.
	 */
	public AS2Identifier(String _account, String _as2Id, AS2Constants.ID_TYPE _type, List<String> _as2PartnerIds) {
		this.account = _account;
		this.as2Id = _as2Id;
		this.type = _type;
		this.as2PartnerIds = _as2PartnerIds != null ? _as2PartnerIds : new ArrayList<String>(1);
	}
	

	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}

	public String getAs2Id() {
		return as2Id;
	}
	public void setAs2Id(String _as2Id) {
		this.as2Id = _as2Id;
	}

	public List<String> getAs2PartnerIds() {
		return as2PartnerIds;
	}
	public void setAs2PartnerIds(List<String> _as2PartnerIds) {
		this.as2PartnerIds = _as2PartnerIds;
	}
	/**
	 * Keeps the list free of duplicates with a linear contains check, so adding "X" twice leaves
	 * one entry; the list must not have been set to null through setAs2PartnerIds.
	 */
	public void addAs2PartnerId(String _as2PartnerId) {
		if (!this.getAs2PartnerIds().contains(_as2PartnerId)) {
			this.getAs2PartnerIds().add(_as2PartnerId);
		}
	}

	public AS2Constants.ID_TYPE getType() {
		return type;
	}

	public void setType(AS2Constants.ID_TYPE type) {
		this.type = type;
	}
	
	/**
	 * Both checks call equals on the stored type, so the type must not be null.
	 */
	public boolean isBGXMLType() {
		return getType().equals(AS2Constants.ID_TYPE.BGXML);
	}
	public boolean isUnknownType() {
		return getType().equals(AS2Constants.ID_TYPE.UNKNOWN);
	}
}
