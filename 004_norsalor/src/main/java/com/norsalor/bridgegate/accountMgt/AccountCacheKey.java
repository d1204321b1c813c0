/*
 * Identifies an account in a cache by name and id, and works as a sorted or hashed key that both
 * Java and Hazelcast can serialize. The joined "name/id" string is built on demand and cached.
 * Every setter and readData clear that cache so it is rebuilt from the current fields.
 */
package com.norsalor.bridgegate.accountMgt;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;
import java.io.Serializable;

public class AccountCacheKey implements Cloneable, Serializable, Comparable<AccountCacheKey>, DataSerializable {
	
	private static final long serialVersionUID = 1L;
	protected String accountName, accountId, keyString = null;
	
	public AccountCacheKey() {
		return;
	}
	
	public AccountCacheKey(String _accountName, String _accountId) {		
		accountName = _accountName;
		accountId = _accountId;
	}
	
	/**
	 * Splits on "/" and keeps the first two parts. A null string, or one with no "/", leaves both
	 * fields null. For "sales/17/x" the name is "sales" and the id "17", and getKeyString later
	 * yields "sales/17".
	 */
	public AccountCacheKey(String keyString) {
		if(keyString == null)
			return;
		String[] parts = keyString.split("\\/");
		if(parts.length < 2)
			return;
		accountName = parts[0];
		accountId = parts[1];
	}
	
	public String getAccountName() {
		return accountName;
	}
	
	public void setAccountName(String _accountName) {
		accountName = _accountName;
		keyString = null;
	}
	
	public String getKeyString() {
		if(keyString == null) {
			keyString = accountName + "/"  + accountId;
		}
		return keyString;
	}
	
	public String getAccountId() {
		return accountId;
	}
	
	public void setAccountId(String _accountId) {
		accountId = _accountId;
		keyString = null;
	}
	
	/**
	 * Compares the fields with null handling: keys whose names and ids are equal, with null
	 * counting as equal to null, are equal. This matches hashCode on the joined string.
	 */
	public boolean equals(Object otherObj) {
		if(otherObj == this)
			return true;
		if(!(otherObj instanceof AccountCacheKey))
			return false;
		AccountCacheKey otherKey = (AccountCacheKey) otherObj;
		
		if(accountName == null && otherKey.accountName != null)
			return false;
		if(accountName != null && !accountName.equals(otherKey.accountName))
			return false;
		if(accountId == null && otherKey.accountId != null)
			return false;
		if(accountId != null && !accountId.equals(otherKey.accountId))
			return false;
		return true;
	}
	
	public Object clone() {
        try { 
            return super.clone();        
        } catch(CloneNotSupportedException ex) {  
            throw new Error(ex); //should never happen
        }
    }
	
	/**
	 * Orders by name, then by id, with null sorting before any non-null value.
	 */
	@Override
	public int compareTo(AccountCacheKey otherKey) {
		int result;
		if(accountName == null)
			result = (otherKey.accountName == null) ? 0 : -1;
		else
			result = (otherKey.accountName == null) ? 1 : accountName.compareTo(otherKey.accountName);
		if(result == 0) {
			if(accountId == null)
				result = (otherKey.accountId == null) ? 0 : -1;
			else
				result = (otherKey.accountId == null) ? 1 : accountId.compareTo(otherKey.accountId);
		}
		return result;
	}
	
	public int hashCode() {
		return getKeyString().hashCode();
	}

	@Override
	public void writeData(ObjectDataOutput out) throws IOException {
		out.writeUTF(accountName);
		out.writeUTF(accountId);
	}

	@Override
	public void readData(ObjectDataInput in) throws IOException {
		accountName = in.readUTF();
		accountId = in.readUTF();
		keyString = null;
	} 
}
