/*
 * Declares the operations a migration needs against a remote server given by a migration URL:
 * checking server versions, login and account existence, listing or filtering items per account,
 * and migrating data connections, schedules, character maps, workflows, calendars, depots, trading
 * partners and account keys. Most migrate methods take the submitted MigrationModel and a Locale
 * and return status collections keyed by string. In the shown code, MigrateFormValidator calls
 * validateServerVersions, verifyLogin and verifyAccountExists before any migration and turns a
 * false result into a form error.
 */
package com.norsalor.bridgegate.web4.migrate.svc;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.migrate.models.MigrationModel;
import com.norsalor.bridgegate.web4.migrate.models.MigrationStatusCollection;
import com.norsalor.bridgegate.web4.multipart.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IMigrationService {

	public boolean validateServerVersions(String migrationUrl, Locale locale);

	public Map getDataConns(MigrationModel form, Locale locale) throws com.norsalor.bridgegate.web4.exception.CommandExecutionException;

	public void logUserEvent(String event, User currentUser, String remoteAdr, Locale locale) throws com.norsalor.bridgegate.web4.exception.CommandExecutionException;
	
	public Map migrateDataConns(MigrationModel form, HttpServletRequest request, Locale locale) throws com.norsalor.bridgegate.web4.exception.CommandExecutionException ;
	
	/**
	 * The validator passes the distinct accounts named in the selected workflow ids, or the form's
	 * single account name when none were selected; a false result becomes an ERR_ACC_NOT_EXISTS
	 * error.
	 */
	public boolean verifyAccountExists(ArrayList<String> accounts, String migrationUrl, Locale locale);

	public boolean verifyLogin(String migrationUrl, String name, String pwd, Locale locale);

	public Map<String, List<MigrationStatusCollection>> migrateScheds(MigrationModel form, Locale locale) throws com.norsalor.bridgegate.web4.exception.CommandExecutionException;

	public Map<String, List> getCharMapsToMigrate(MigrationModel form, Locale locale) throws com.norsalor.bridgegate.web4.exception.CommandExecutionException;

	/**
	 * Declares no checked exception, as does migrateDepots; every other migrate method here throws
	 * CommandExecutionException. The character maps arrive as a separate raw map argument rather
	 * than from the form.
	 */
	public Map<String, List<MigrationStatusCollection>> migrateCharMaps(MigrationModel form,
			Map<String, ArrayList> charMapList, Locale locale);

	/**
	 * The only method here that takes a ProgressListener alongside the form.
	 */
	public Map<String, List<MigrationStatusCollection>> migrateWfs(MigrationModel form,
			ProgressListener progressbar, Locale locale) throws CommandExecutionException;

	public Map<String, List<MigrationStatusCollection>> migrateCalendars(MigrationModel form, Locale locale) throws com.norsalor.bridgegate.web4.exception.CommandExecutionException;

	public ArrayList<Schedule> excludeRemScheds(ArrayList<Schedule> scheds,
			String currentAcc, Locale locale) throws com.norsalor.bridgegate.web4.exception.CommandExecutionException;

	public List<ScheduleCalendar> excludeRemCals(List<ScheduleCalendar> tempCals,
			String accountName, Locale locale) throws com.norsalor.bridgegate.web4.exception.CommandExecutionException;

	public ArrayList<DataDepot> getDepotsByAcc(String accountName, Locale locale);

	public ArrayList<DataDepot> excludeRemDepots(List<DataDepot> lst, String accountName,
			Locale locale);

	public Map<String, List<MigrationStatusCollection>> migrateDepots(MigrationModel form,
			Locale locale);

	public Map<String, List<MigrationStatusCollection>> migrateTradingPartners(MigrationModel form, String accountName, Locale locale) throws CommandExecutionException;

	public Map<String, List<MigrationStatusCollection>> migrateAccountKeys(MigrationModel form, String accountName, Locale locale) throws CommandExecutionException;

}
