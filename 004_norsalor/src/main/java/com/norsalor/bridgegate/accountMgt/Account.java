/*
 * Holds one account's identity, licence type, status, expiration, fee plan, admin user, address
 * and per-partner trading info, and reaches related data through persister singletons. Trading
 * partner info is grouped in an in-memory list with one holder per partner id. Entries without an
 * id, account info lookups and communication groups go to AdminPersister or
 * TradingPartnerPersister. Reading the status can itself change it: a per-project account past its
 * expiration date is switched to EXPIRED on read. The expiration and last-transaction dates are
 * copied on the way in and out, so callers never share the stored Date objects.
 */
package com.norsalor.bridgegate.accountMgt;

import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Account implements Serializable {

	private static final long serialVersionUID = 1L;
	ArrayList comGrps = new ArrayList();
	private String accountType;

	// Account Types
	public final static String FULL_LICENSE = "FULL_LICENSE";
	public final static String ASP = "ASP";
	public final static String SUBSCRIPTION = "SUBSCRIPTION";
	public final static String INTERNAL = "INTERNAL";
	public final static String PROFESSIONAL = "PROFESSIONAL";
	public final static String STUDENT = "STUDENT";
	public final static String PER_PROJECT = "PROJECT_LICENSE";

	// Account Statuses
	public final static String ACTIVE = "ACTIVE";
	public final static String INACTIVE = "INACTIVE";
	public final static String EXPIRED = "EXPIRED";
	public final static String DELETED = "DELETED";

	public final static String ALL_STATUSES = "ALL";

	private Address accountAddress;
	private FeePlan feePlan;
	private User accountAdminUser;
	private String accountId;
	private Date expirationDate;
	private String accountName;
	private String accountCompanyName;
	private String accountStatus;
	private String accountAddressId;
	private String accountFeePlanId;
	private String accountAdminUserId;
	private String accountBalance;
	private HashMap transactionActivity;
	private Date lastTransactionDate;
	/**
	 * One TradingPartnerInfo holder per partner id, filled by addTradingPartnerInfo.
	 * refreshAccountTradingPartnerInfoList replaces its contents but keeps the same list object,
	 * so a reference handed out by getTradingPartnerInfoList stays live.
	 */
	private ArrayList tradingPartnerInfoList = new ArrayList();
	private boolean usrAccountFlag = false;
	private boolean defAccountFlag = false;
	private List<WorkflowGroup> wfGroups;
	private boolean confirm;

	private ArrayList usersList;
	private ArrayList defaultAccUsersList;
	private String defaultNewAccount;

	public Account() {}
	/**
	 * Keeps the name exactly as given, including its case, while setAccountName("Sales") would
	 * store "sales".
	 */
	public Account(String acctName) { accountName = acctName; }

	public String getDefaultNewAccount() {
		return defaultNewAccount;
	}

	public void setDefaultNewAccount(String defaultNewAccount) {
		this.defaultNewAccount = defaultNewAccount;
	}
	public ArrayList getDefaultAccUsersList() {
		return defaultAccUsersList;
	}
	public void setDefaultAccUsersList(ArrayList defaultAccUsersList) {
		this.defaultAccUsersList = defaultAccUsersList;
	}
	public String getAccountId() {return accountId;}
	public String getAccountName() {return accountName;}
	public String getAccountCompanyName() {return accountCompanyName;}
	/**
	 * Status is derived on read, and only for PROJECT_LICENSE accounts that have an expiration
	 * date: once the current time is after that date, the stored status is overwritten with
	 * EXPIRED and stays so until setAccountStatus is called again. Other account types return the
	 * stored value unchanged, which may be null.
	 */
	public String getAccountStatus() {
		if (expirationDate != null && accountType != null && accountType.equals(PER_PROJECT)) {
			Date currentDate = new Date(System.currentTimeMillis());
			if (currentDate.after(expirationDate)) accountStatus = EXPIRED;
		}
		return accountStatus;
	}
	public String getAccountAddressId() {return accountAddressId;}
	public String getAccountAdminUserId() {return accountAdminUserId;}
	public String getAccountBalance() {return accountBalance;}
	public Address getAddress() { return accountAddress;}
	
	/**
	 * True only for FULL_LICENSE; every other type, and a null type, gives false.
	 */
	public boolean hasFullLicenseRights() {
		if (accountType != null && accountType.equals(FULL_LICENSE)) return true;
		else return false;
	}

	public boolean getUsrAccountFlag() {
		return usrAccountFlag;
	}
	public boolean getDefAccountFlag() {
		return defAccountFlag;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public void setAccountName(String accountName) {
		// A null name becomes the empty string, and every name is stored in lower case, e.g.
		// "Sales" becomes "sales"; getComGroups looks groups up by this stored form.
		if(accountName == null)
			accountName = "";
		this.accountName = accountName.toLowerCase();
	}
	public void setAccountCompanyName(String accountCompanyName) {
		this.accountCompanyName = accountCompanyName;
	}
	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}
	public void setAccountAddressId(String accountAddressId) {
		this.accountAddressId = accountAddressId;
	}
	public void setAccountAdminUserId(String accountAdminUserId) {
		this.accountAdminUserId = accountAdminUserId;
	}
	public void setAccountBalance(String accountBalance) {
		this.accountBalance = accountBalance;
	}
	public void setAddress(Address addr) { accountAddress = addr; }

	public String toString() {
		return "Account(" +
		accountId + ", " +
		accountName + ", " +
		accountCompanyName + ", " +
		accountStatus + ", " +
		accountAddressId+ ", " +
		accountAdminUserId + ", " +
		tradingPartnerInfoList.toString() + ", " +
		")";
	}

	public void setUsrAccountFlag(boolean usrAccountFlag) {
		this.usrAccountFlag = usrAccountFlag;
	}
	public void setDefAccountFlag(boolean defAccountFlag) {
		this.defAccountFlag = defAccountFlag;
	}

	/**
	 * Asks the AdminPersister singleton for the groups of the account name on every call. Any
	 * exception, including one while getting the singleton, yields null instead of a list, so
	 * callers must check for null.
	 */
	public ArrayList getComGroups() {
		try {
			AdminPersister db = AdminPersister.getInstance();
			return db.getComGroups(accountName);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Linear scan that returns the first holder whose partner id equals the argument, or null if
	 * none matches. The argument must not be null, because equals is called on it.
	 */
	public TradingPartnerInfo getTradingPartnerInfoById(String tradingPartnerId) {
		TradingPartnerInfo retTpi = null;
		Iterator itr = tradingPartnerInfoList.iterator();
		while(itr.hasNext()) {
			TradingPartnerInfo tpi = (TradingPartnerInfo) itr.next();
			if(tradingPartnerId.equals(tpi.getTradingPartnerId())) {
				retTpi = tpi;
				break;
			}
		}
		return retTpi;
	}

	// Either gets the account info list that exists within the tpi info or it puts the key to the
	// cache.
	public void addTradingPartnerInfo(TradingPartnerInfo tpi) {
		// Only a non-empty partner id is grouped locally: the holder for that id is found, or
		// created and appended, and the given info is merged into it, so several infos for one
		// partner share one holder. An info whose id is null or empty goes to the persister's
		// account key cache under this account's id instead.
		if(tpi.getTradingPartnerId() != null && tpi.getTradingPartnerId().length() > 0) {
			TradingPartnerInfo innerTPI = getTradingPartnerInfoById(tpi.getTradingPartnerId());
			if(innerTPI == null) {
				innerTPI = new TradingPartnerInfo();
				innerTPI.setTradingPartnerId(tpi.getTradingPartnerId());
				tradingPartnerInfoList.add(innerTPI);
			}
			innerTPI.addTradingPartnerInfo(tpi);
		} else {
			TradingPartnerPersister.getInstance().addToAccountKeyCache(getAccountId(), tpi);
		}
	}

	public void refreshAccountTradingPartnerInfoList(ArrayList<TradingPartnerInfo> tmpTradingPartnerInfoList)	{
		// Locking the list keeps the clear and the addAll together for other code that also
		// synchronizes on it. The argument's elements are added as they are, not regrouped by
		// partner id.
		synchronized(tradingPartnerInfoList) {
			tradingPartnerInfoList.clear();
			tradingPartnerInfoList.addAll(tmpTradingPartnerInfoList);
		}
	}

	/**
	 * Does not read the local list: each call asks TradingPartnerPersister for this account's
	 * info.
	 */
	public Collection<TradingPartnerInfo> getAccountInfoList() {
		return TradingPartnerPersister.getInstance().getAccountInfo(this);
	}

	public ArrayList getTradingPartnerInfoList() {
		return tradingPartnerInfoList;
	}

	public String getAcctInfoValueByKey(String key) {
		return TradingPartnerPersister.getInstance().getAccountInfoValueByKey(this, key);
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	/**
	 * An expiration date must have been set before calling, since the stored Date is read to build
	 * the returned copy.
	 */
	public Date getExpirationDate() {
		return new Date(expirationDate.getTime());
	}

	/**
	 * Returns an empty string when no expiration date is set, otherwise month/day/year with a
	 * two-digit month and day and a four-digit year. A new SimpleDateFormat is built on each call.
	 */
	public String getFormattedExpirationDate() {
		String exDate = "";
		if (expirationDate != null) {
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
			exDate = df.format(expirationDate);
		}
		return exDate;
	}

	/**
	 * The argument must be non-null; a copy is stored so that later changes to the caller's Date
	 * do not alter this account.
	 */
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = new Date(expirationDate.getTime());
	}

	public FeePlan getFeePlan() {return feePlan;}
	public void setFeePlan(FeePlan plan) {feePlan = plan;}

	public String getAccountFeePlanId() {
		return accountFeePlanId;
	}

	public void setAccountFeePlanId(String accountFeePlanId) {
		this.accountFeePlanId = accountFeePlanId;
	}

	public User getAccountAdminUser() {
		return accountAdminUser;
	}
	
	public void setAccountAdminUser(User user) {
		accountAdminUser = user;
	}

	public HashMap getTransactionActivity() {
		return transactionActivity;
	}
	public void setTransactionActivity(HashMap transactionActivity) {
		this.transactionActivity = transactionActivity;
	}


	public Date getLastTransactionDate() {
		return new Date(lastTransactionDate.getTime());
	}
	public void setLastTransactionDate(Date lastTransactionDate) {
		this.lastTransactionDate = new Date(lastTransactionDate.getTime());
	}
	public ArrayList getUsersList() {
		return usersList;
	}
	public void setUsersList(ArrayList usersList) {
		this.usersList = usersList;
	}
	public Address getAccountAddress() {
		return accountAddress;
	}
	public void setAccountAddress(Address accountAddress) {
		this.accountAddress = accountAddress;
	}
	public boolean isConfirm() {
		return confirm;
	}
	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}
	
	public List<WorkflowGroup> getWfGroups() {
		return wfGroups;
	}
	public void setWfGroups(List<WorkflowGroup> wfGroups) {
		this.wfGroups = wfGroups;
	}
}
