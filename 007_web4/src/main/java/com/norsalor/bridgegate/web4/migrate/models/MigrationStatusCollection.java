/*
 * Collects the outcome of migrating one submitted item. Messages for the current environment and
 * the migration environment are kept in four lists, and each add method appends a message only
 * when an equal one is not already present. getStatusMap nests these lists under "ERROR" and
 * "STATUS" keys inside two maps, which are then filed under "MIGRATION" and "CURRENT". The other
 * fields are plain properties naming the account and the item.
 */
package com.norsalor.bridgegate.web4.migrate.models;

import java.util.ArrayList;
import java.util.HashMap;

public class MigrationStatusCollection {

	public String wfGroup;
	public String accountName;
	public String type;			// type of bean that was submitted to migrate.
	public String nameId;
	/**
	 * Only getStatusMap fills these three maps, and it rewrites the same keys on each call, so
	 * repeated calls return one map instance holding the current lists.
	 */
	public HashMap statusMap = new HashMap();
	public HashMap curEnvStatusMap = new HashMap();
	public HashMap migEnvStatusMap = new HashMap();
	public ArrayList currentEnvErrorList = new ArrayList();
	public ArrayList currentEnvSuccessList = new ArrayList();
	public ArrayList migrateEnvErrorList = new ArrayList();
	public ArrayList migrateEnvSuccessList = new ArrayList();
	public Object bean;
	public String tpName;
	public String akName;
	public String accountKey;
	public String accountValue;
	
	/**
	 * contains compares by equals, so adding "File found" twice leaves a single entry; each add
	 * scans the whole list, so the cost grows with the number of messages.
	 */
	public void addCurrentEnvError(String message) {
		if (!(currentEnvErrorList.contains(message))) {
			currentEnvErrorList.add(message);
		}
	}
	
	public void addCurrentEnvSuccess(String message) {
		if (!(currentEnvSuccessList.contains(message))) {
			currentEnvSuccessList.add(message);
		}
	}
	
	public void addMigrateEnvError(String message) {
		if (!(migrateEnvErrorList.contains(message))) {
			migrateEnvErrorList.add(message);
		}
	}
	
	public void addMigrateEnvSuccess(String message) {
		if (!(migrateEnvSuccessList.contains(message))) {
			migrateEnvSuccessList.add(message);
		}
	}
	
	public ArrayList getCurrentEnvErrorList() {
		return currentEnvErrorList;
	}
	
	public ArrayList getCurrentEnvSuccessList() {
		return currentEnvSuccessList;
	}
	
	public ArrayList getMigrateEnvErrorList() {
		return migrateEnvErrorList;
	}
	
	public ArrayList getMigrateEnvSuccessList() {
		return migrateEnvSuccessList;
	}
	
	/**
	 * Each setter swaps the list reference, so later add calls and getStatusMap use the new list;
	 * a null list makes the next add throw NullPointerException.
	 */
	public void setCurrentEnvErrorList(ArrayList list) {
		currentEnvErrorList = list;
	}
	
	public void setCurrentEnvSuccessList(ArrayList list) {
		currentEnvSuccessList = list;
	}
	
	public void setMigrateEnvErrorList(ArrayList list) {
		migrateEnvErrorList = list;
	}
	
	public void setMigrateEnvSuccessList(ArrayList list) {
		migrateEnvSuccessList = list;
	}
	public String getAccountName() {
		return accountName;
	}
	
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	
	public String getWfGroup() {
		return wfGroup;
	}

	public void setWfGroup(String wfGroup) {
		this.wfGroup = wfGroup;
	}

	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getNameId() {
		return nameId;
	}
	
	public void setNameId(String nameId) {
		this.nameId = nameId;
	}
	
	public HashMap getStatusMap() {
		// The map stores the live lists, not copies, so messages added after this call still show
		// up in the returned map.
		migEnvStatusMap.put("ERROR", getMigrateEnvErrorList());
		migEnvStatusMap.put("STATUS", getMigrateEnvSuccessList());
		curEnvStatusMap.put("ERROR", getCurrentEnvErrorList());
		curEnvStatusMap.put("STATUS", getCurrentEnvSuccessList());
		statusMap.put("MIGRATION", migEnvStatusMap);
		statusMap.put("CURRENT", curEnvStatusMap);
		return statusMap;
	}
	
	public String getTpName() {
		return tpName;
	}
	
	public void setTpName(String tpName) {
		this.tpName = tpName;
	}
	
	public String getAkName() {
		return akName;
	}
	
	public void setAkName(String akName) {
		this.akName = akName;
	}
	
	public String getAccountValue() {
		return accountValue;
	}
	
	public void setAccountValue(String accountValue) {
		this.accountValue = accountValue;
	}
	
	public String getAccountKey() {
		return accountKey;
	}
	
	public void setAccountKey(String accountKey) {
		this.accountKey = accountKey;
	}
}
