/*
 * Holds the settings and selections for one migration. These are the target URL and credentials,
 * boolean flags for what to migrate, several lists per kind of item (workflows, schedules,
 * calendars, depots, trading partners, account keys), id strings and a status collection. Nearly
 * every member is a plain getter or setter over a field, so callers share the stored objects. Only
 * getKey and the workflow key methods do more: getKey derives a template key prefix from type, and
 * the workflow keys are held as clones in a sorted set.
 */
package com.norsalor.bridgegate.web4.migrate.models;

import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.oam.synchronizer.FileStats;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class MigrationModel {
	private boolean showWf = true;
	/**
	 * Fallback that getKey returns when type matches none of the three template types; getKey also
	 * overwrites it.
	 */
	private String key = "";
	/**
	 * Compared against the type constants below. It starts empty, so getKey returns the stored key
	 * until a matching type is set.
	 */
	private String type = "";
	private String migrationUrl = "";
	/**
	 * Created with the model, so getMigrationStatusCollection is non-null unless a caller sets
	 * null.
	 */
	private MigrationStatusCollection migrationStatusCollection = new MigrationStatusCollection();
	private String accountName = "";
	private String workFlowGroupName = "";
	private String workFlowName = "";
	private String scheduleName = "";
	
	/**
	 * Starts as an empty list; setTemplateList replaces the reference rather than adding entries.
	 */
	private List<FileStats> templateList = new ArrayList<FileStats>();
	
	/**
	 * These credential and id fields start null, unlike the string fields above, which start
	 * empty.
	 */
	private String userName;
	private String password;
	private String wfIds;
	private String schedIds;
	private String calIds;
	private String depotIds;
	private String tradingPartnerIds;
	private String tradingPartnerIdsStr;
	private String accountKeysIds;
	private String accountKeysIdsStr;
	
	/**
	 * Arrays are stored and returned as given, with no copy.
	 */
	private String[] accounts;
	private String[] wfGroups;
	private String[] dataConns;
	
	/**
	 * All migration flags default to true, so a new model selects every kind of item until a
	 * caller turns one off.
	 */
	private boolean overWrite = true;	
	private boolean migTemplates = true;
	private boolean migCharMaps = true;
	private boolean migDataConns = true;
	private boolean migDepots = true;
	private boolean migWfs = true;
	private boolean migScheds = true;
	private boolean migCals = true;
	private boolean migSelectAll = true;
	private boolean migTradingPartners = true;
	private boolean migAccountKeys = true;
	
	
	/**
	 * These list fields start null; each getter returns whatever its setter last stored, or null.
	 */
	private ArrayList<Workflow> wfsAvailList;
	private ArrayList<Workflow> wfsAvailListTot;
	private ArrayList<Schedule> schedsAvailList;
	private ArrayList<Schedule> schedsAvailListTot;
	private ArrayList<Schedule> schedulesList;
	private ArrayList<ScheduleCalendar>  calsAvailList;
	private ArrayList<ScheduleCalendar> calsAvailListTot;
	private ArrayList<ScheduleCalendar> calendarsList;
	private ArrayList<DataDepot> depotsAvailList ;
	private ArrayList<DataDepot> depotsAvailListTot ;
	private ArrayList<DataDepot> depotsList ;
	/**
	 * Values getKey checks for. WORKFLOW_GROUP_TYPE and SCHEDULE_TYPE get no prefix of their own
	 * there.
	 */
	public static final String WORKFLOW_GROUP_TYPE = "WORKFLOW_GROUP_TYPE";
	public static final String WORKFLOW_TYPE = "WORKFLOW_TYPE";
	public static final String INBOUND_TYPE = "INBOUND_TYPE";
	public static final String OUTBOUND_TYPE = "OUTBOUND_TYPE";
	public static final String SCHEDULE_TYPE = "SCHEDULE_TYPE";
	/**
	 * Uses WorkflowKey's natural ordering, so a key comparing equal to one already held is not
	 * added again. Keys must be Comparable, or add throws ClassCastException.
	 */
	private SortedSet<WorkflowKey> workflowKeys = new TreeSet<WorkflowKey>();

	/**
	 * Like the lists above, these start null.
	 */
	private List<String> tradingPartnersAvailList;
	private List<String> tradingPartnersAvailListTot;
	private List<String> tradingPartnersList;
	private List<String> accountKeysAvailList;
	private List<String> accountKeysAvailListTot;
	private List<String> accountKeysList;
	
	
	public boolean isShowWf() {
		return showWf;
	}
	public void setShowWf(boolean showWf) {
		this.showWf = showWf;
	}
	/**
	 * Returns the held list itself, so changes made through it show in this model.
	 */
	public ArrayList<Workflow> getWfsAvailList() {
		return wfsAvailList;
	}

	public void setWfsAvailList(ArrayList<Workflow> wfsAvailList) {
		this.wfsAvailList = wfsAvailList;
	}


	public ArrayList<Workflow> getWfsAvailListTot() {
		return wfsAvailListTot;
	}

	public void setWfsAvailListTot(ArrayList<Workflow> wfsAvailListTot) {
		this.wfsAvailListTot = wfsAvailListTot;
	}

	public String getAccountName() {
		return accountName;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public MigrationStatusCollection getMigrationStatusCollection() {
		return migrationStatusCollection;
	}
	public void setMigrationStatusCollection(
			MigrationStatusCollection migrationStatusCollection) {
		this.migrationStatusCollection = migrationStatusCollection;
	}
	public String getMigrationUrl() {
		return migrationUrl;
	}
	public void setMigrationUrl(String migrationUrl) {
		this.migrationUrl = migrationUrl;
	}
	public List<FileStats> getTemplateList() {
		return templateList;
	}
	public void setTemplateList(List<FileStats> templateList) {
		this.templateList = templateList;
	}
	public String getWorkFlowGroupName() {
		return workFlowGroupName;
	}
	public void setWorkFlowGroupName(String workFlowGroupName) {
		this.workFlowGroupName = workFlowGroupName;
	}
	/**
	 * Sets the key field as well as returning it. WORKFLOW_TYPE gives "WORKFLOW_TEMPLATE_",
	 * INBOUND_TYPE gives "INBOUND_TEMPLATE_FILE_" and OUTBOUND_TYPE gives "OUTBOUND_TEMPLATE_";
	 * any other type returns the last stored key. For example, setKey("X") then
	 * setType(INBOUND_TYPE) makes getKey return "INBOUND_TEMPLATE_FILE_", and "X" is lost.
	 */
	public String getKey() {
		if (WORKFLOW_TYPE.equals(this.type)) {
			key = "WORKFLOW_TEMPLATE_";
		} else if (INBOUND_TYPE.equals(this.type)) {
			key = "INBOUND_TEMPLATE_FILE_";
		} else if (OUTBOUND_TYPE.equals(this.type)) {
			key = "OUTBOUND_TEMPLATE_";
		}
		return key;
	}
	/**
	 * The stored value only lasts while type is none of the three template types; otherwise the
	 * next getKey call replaces it.
	 */
	public void setKey(String key) {
		this.key = key;
	}
	public String getType() {
		return type;
	}
	/**
	 * Takes effect on the next getKey call, which reads type each time.
	 */
	public void setType(String type) {
		this.type = type;
	}
	public String getWorkFlowName() {
		return workFlowName;
	}
	public void setWorkFlowName(String workFlowName) {
		this.workFlowName = workFlowName;
	}


	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * Returns the stored array, not a copy, so a caller's edits change this model.
	 */
	public String[] getAccounts() {
		return accounts;
	}
	public void setAccounts(String[] accounts) {
		this.accounts = accounts;
	}
	public String[] getWfGroups() {
		return wfGroups;
	}
	public void setWfGroups(String[] wfGroups) {
		this.wfGroups = wfGroups;
	}
	public String getWfIds() {
		return wfIds;
	}
	public void setWfIds(String wfIds) {
		this.wfIds = wfIds;
	}
	public String[] getDataConns() {
		return dataConns;
	}
	public void setDataConns(String[] dataConns) {
		this.dataConns = dataConns;
	}
	/**
	 * Returns a new list, in the set's sorted order, of each key's clone(), so the list can be
	 * changed without touching the set. An empty set gives an empty list.
	 */
	public List<WorkflowKey> getWorkflows() {
		List<WorkflowKey> newWFKeys = new ArrayList<WorkflowKey>(workflowKeys.size());
		for (WorkflowKey wfKey : workflowKeys) {
			newWFKeys.add((WorkflowKey) wfKey.clone());
		}
		return newWFKeys;
	}
	/**
	 * Adds wfKey.clone() rather than wfKey itself; a null key throws NullPointerException.
	 */
	public void addWorkflow(WorkflowKey wfKey) {
		workflowKeys.add((WorkflowKey) wfKey.clone());
	}
	/**
	 * Empties the set in place. Lists already returned by getWorkflows are separate lists and keep
	 * their entries.
	 */
	public void clearWorkflows() {
		workflowKeys.clear();
	}
	public boolean isMigTemplates() {
		return migTemplates;
	}
	public void setMigTemplates(boolean migTemplates) {
		this.migTemplates = migTemplates;
	}
	public boolean isMigCharMaps() {
		return migCharMaps;
	}
	public void setMigCharMaps(boolean migCharMaps) {
		this.migCharMaps = migCharMaps;
	}
	public boolean isMigDataConns() {
		return migDataConns;
	}
	public void setMigDataConns(boolean migDataConns) {
		this.migDataConns = migDataConns;
	}
	public boolean isMigDepots() {
		return migDepots;
	}
	public void setMigDepots(boolean migDepots) {
		this.migDepots = migDepots;
	}
	public boolean isMigWfs() {
		return migWfs;
	}
	public void setMigWfs(boolean migWfs) {
		this.migWfs = migWfs;
	}
	public boolean isMigScheds() {
		return migScheds;
	}
	public void setMigScheds(boolean migScheds) {
		this.migScheds = migScheds;
	}
	public boolean isMigCals() {
		return migCals;
	}
	public void setMigCals(boolean migCals) {
		this.migCals = migCals;
	}
	public ArrayList<Schedule> getSchedsAvailList() {
		return schedsAvailList;
	}
	public void setSchedsAvailList(ArrayList<Schedule> schedsAvailList) {
		this.schedsAvailList = schedsAvailList;
	}
	public ArrayList<Schedule> getSchedsAvailListTot() {
		return schedsAvailListTot;
	}
	public void setSchedsAvailListTot(ArrayList<Schedule> schedsAvailListTot) {
		this.schedsAvailListTot = schedsAvailListTot;
	}
	public ArrayList<ScheduleCalendar> getCalsAvailList() {
		return calsAvailList;
	}
	public void setCalsAvailList(ArrayList<ScheduleCalendar> calsAvailList) {
		this.calsAvailList = calsAvailList;
	}
	public ArrayList<ScheduleCalendar> getCalsAvailListTot() {
		return calsAvailListTot;
	}
	public void setCalsAvailListTot(ArrayList<ScheduleCalendar> calsAvailListTot) {
		this.calsAvailListTot = calsAvailListTot;
	}
	public ArrayList<Schedule> getSchedulesList() {
		return schedulesList;
	}
	public void setSchedulesList(ArrayList<Schedule> schedulesList) {
		this.schedulesList = schedulesList;
	}
	public ArrayList<ScheduleCalendar> getCalendarsList() {
		return calendarsList;
	}
	public void setCalendarsList(ArrayList<ScheduleCalendar> calendarsList) {
		this.calendarsList = calendarsList;
	}
	public String getSchedIds() {
		return schedIds;
	}
	public void setSchedIds(String schedIds) {
		this.schedIds = schedIds;
	}
	public String getCalIds() {
		return calIds;
	}
	public void setCalIds(String calIds) {
		this.calIds = calIds;
	}
	public String getScheduleName() {
		return scheduleName;
	}
	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}
	public boolean isOverWrite() {
		return overWrite;
	}
	public void setOverWrite(boolean overWrite) {
		this.overWrite = overWrite;
	}
	public ArrayList<DataDepot> getDepotsAvailList() {
		return depotsAvailList;
	}
	public void setDepotsAvailList(ArrayList<DataDepot> depotsAvailList) {
		this.depotsAvailList = depotsAvailList;
	}
	public ArrayList<DataDepot> getDepotsAvailListTot() {
		return depotsAvailListTot;
	}
	public void setDepotsAvailListTot(ArrayList<DataDepot> depotsAvailListTot) {
		this.depotsAvailListTot = depotsAvailListTot;
	}
	public ArrayList<DataDepot> getDepotsList() {
		return depotsList;
	}
	public void setDepotsList(ArrayList<DataDepot> depotsList) {
		this.depotsList = depotsList;
	}
	public String getDepotIds() {
		return depotIds;
	}
	public void setDepotIds(String depotIds) {
		this.depotIds = depotIds;
	}
	/**
	 * Stored apart from the per-kind flags; setting it changes none of them.
	 */
	public boolean isMigSelectAll() {
		return migSelectAll;
	}
	public void setMigSelectAll(boolean migSelectAll) {
		this.migSelectAll = migSelectAll;
	}
	public boolean isMigTradingPartners() {
		return migTradingPartners;
	}
	public void setMigTradingPartners(boolean migTradingPartners) {
		this.migTradingPartners = migTradingPartners;
	}
	/**
	 * Id strings are stored as given, with no parsing here. tradingPartnerIds and
	 * tradingPartnerIdsStr are separate fields, and nothing here keeps them in step.
	 */
	public String getTradingPartnerIds() {
		return tradingPartnerIds;
	}
	public void setTradingPartnerIds(String tradingPartnerIds) {
		this.tradingPartnerIds = tradingPartnerIds;
	}
	public List<String> getTradingPartnersAvailList() {
		return tradingPartnersAvailList;
	}
	public void setTradingPartnersAvailList(List<String> tradingPartnersAvailList) {
		this.tradingPartnersAvailList = tradingPartnersAvailList;
	}
	public List<String> getTradingPartnersAvailListTot() {
		return tradingPartnersAvailListTot;
	}
	public void setTradingPartnersAvailListTot(
			List<String> tradingPartnersAvailListTot) {
		this.tradingPartnersAvailListTot = tradingPartnersAvailListTot;
	}
	public List<String> getTradingPartnersList() {
		return tradingPartnersList;
	}
	public void setTradingPartnersList(ArrayList<String> tradingPartnersList) {
		this.tradingPartnersList = tradingPartnersList;
	}
	/**
	 * Like the trading partner pair, accountKeysIds and accountKeysIdsStr are independent fields.
	 */
	public String getAccountKeysIds() {
		return accountKeysIds;
	}
	public void setAccountKeysIds(String accountKeysIds) {
		this.accountKeysIds = accountKeysIds;
	}
	public boolean isMigAccountKeys() {
		return migAccountKeys;
	}
	public void setMigAccountKeys(boolean migAccountKeys) {
		this.migAccountKeys = migAccountKeys;
	}
	public List<String> getAccountKeysAvailList() {
		return accountKeysAvailList;
	}
	public void setAccountKeysAvailList(List<String> accountKeysAvailList) {
		this.accountKeysAvailList = accountKeysAvailList;
	}
	public List<String> getAccountKeysAvailListTot() {
		return accountKeysAvailListTot;
	}
	public void setAccountKeysAvailListTot(List<String> accountKeysAvailListTot) {
		this.accountKeysAvailListTot = accountKeysAvailListTot;
	}
	public List<String> getAccountKeysList() {
		return accountKeysList;
	}
	public void setAccountKeysList(List<String> accountKeysList) {
		this.accountKeysList = accountKeysList;
	}
	/**
	 * Kept apart from tradingPartnerIds; setting one leaves the other unchanged.
	 */
	public String getTradingPartnerIdsStr() {
		return tradingPartnerIdsStr;
	}
	public void setTradingPartnerIdsStr(String tradingPartnerIdsStr) {
		this.tradingPartnerIdsStr = tradingPartnerIdsStr;
	}
	public String getAccountKeysIdsStr() {
		return accountKeysIdsStr;
	}
	public void setAccountKeysIdsStr(String accountKeysIdsStr) {
		this.accountKeysIdsStr = accountKeysIdsStr;
	}
	
}
