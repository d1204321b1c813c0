/*
 * Copies configuration from this server to another installation reached by a migration URL: it
 * checks the remote login, server version and accounts, filters out schedules, calendars and data
 * depots the remote already has, and migrates schedules, workflows with their templates, character
 * mappings, calendars, data connections, data depots, trading partners and account keys. Remote
 * calls go three ways: GUIServletConnection.sendAnonymousRequest and
 * MigrationConnection.sendRequest with short action codes and string lists, or a raw URLConnection
 * exchanging Java-serialized objects. Each migrate method fills one MigrationStatusCollection per
 * item, appends it to a list and returns that list in a map under a fixed key. The only instance
 * state is the message sink used by the check methods. The map from getCharMapsToMigrate is meant
 * to be passed to migrateCharMaps, and getDataConns lists the connections that migrateDataConns
 * then reads back from form fields.
 */
package com.norsalor.bridgegate.web4.migrate.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.CustomCharPersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.migrate.models.DataConnectionReconstitutor;
import com.norsalor.bridgegate.web4.migrate.models.MigrationConnection;
import com.norsalor.bridgegate.web4.migrate.models.MigrationModel;
import com.norsalor.bridgegate.web4.migrate.models.MigrationStatusCollection;
import com.norsalor.bridgegate.web4.migrate.models.TemplateMigrator;
import com.norsalor.bridgegate.web4.multipart.ProgressListener;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.charset.CustomCharMapping;
import com.norsalor.oam.synchronizer.FileStats;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.quartz.Calendar;

public class MigrationServiceImpl implements IMigrationService {
	
	/**
	 * Error sink for verifyAccountExists, validateServerVersions, verifyLogin and
	 * getRemoteBGVersion; it must be set through setMsger before any of them reaches an error
	 * path, or reporting the error itself fails with a NullPointerException.
	 */
	private Msger msger;

	public void setMsger( Msger msger ) {
		this.msger = msger;
	}
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#verifyAccountExists(java.util.ArrayList, java.lang.String, java.util.Locale)
	 */
	public boolean verifyAccountExists( ArrayList<String> accounts, String _newEnvMigUrl, Locale locale ){
		
		// Starts true and only ever flips to false, so the result is true only when no account got
		// a rejecting reply and no request failed; an empty account list returns true without
		// contacting the remote.
		boolean valid = true;
		_newEnvMigUrl = TemplateMigrator.validateGuiUrl( _newEnvMigUrl ); //migrationUrl	
		ArrayList params = new ArrayList();
		for(String name:accounts){
			// One params list is reused for every request, so it is cleared first to make each
			// "_GET_ACCOUNT_ID" request carry exactly one account name.
			params.clear();
			params.add( name );
			ArrayList portalReturnValues = null;
			try{
				portalReturnValues = GUIServletConnection.sendAnonymousRequest( _newEnvMigUrl, "_GET_ACCOUNT_ID", params );
				String status = "";
				if ( portalReturnValues != null && portalReturnValues.size() > 0 ) {					
					status = (String) portalReturnValues.get( 0 );
					// A first reply element of "_X0", "" or "0" marks the account as missing; a
					// null element or an empty or null reply leaves the result unchanged. For
					// example, accounts A and B answered with "17" and "0" give false.
					if(status != null && ( status.equals( "_X0" ) || StringUtils.isEmpty( status ) ||  status.equals( "0" )))
						valid = false;					
				}
			}catch(Exception e){
				e.printStackTrace();
				// A failed request is reported and counted as a failure, but the loop still goes
				// on to the remaining accounts, so one call can post several errors.
				msger.ERR( LocalizedText.getLocalizedString("ERR_DATA_CONNECTION_MIGRATION", locale) , "Error. Couldn't send request to migration servlet: "+ _newEnvMigUrl  );
				valid = false;
			}
		}
		
		return valid;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#validateServerVersions(java.lang.String, java.util.Locale)
	 */
	public boolean validateServerVersions( String _newGuiUrl, Locale locale ){
		// Compares the remote version string with this server's version from its load statistics
		// and posts ERR_VER_MISMATCH when they differ.
		boolean valid = false;
		try {
			// getRemoteBGVersion catches its own failures and returns "" instead of throwing, so
			// an unreachable remote usually ends in the mismatch branch, after getRemoteBGVersion
			// has posted its own connection error.
			String remoteVersion = getRemoteBGVersion( _newGuiUrl, locale );
			ServerLoadStats localStats = BridgeGateController.getInstance().getServerLoadStats();
			// StringUtils.equals is null-safe and exact: versions differing only in case or
			// whitespace count as a mismatch, and a null local version never equals the ""
			// returned on failure.
			if( StringUtils.equals( localStats.getVersion(), remoteVersion ) ){
				valid = true;
			}else{
				msger.ERR( LocalizedText.getLocalizedString("ERR_VER_MISMATCH", locale), null );
				valid = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			msger.ERR( LocalizedText.getLocalizedString("ERR_SERVER_DOWN", locale)+" "+_newGuiUrl , "Error. Couldn't connect to server: "+ _newGuiUrl);
			valid = false;
		}
		
		return valid;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#verifyLogin(java.lang.String, java.lang.String, java.lang.String, java.util.Locale)
	 */
	public boolean verifyLogin( String _newEnvMigUrl, String userName, String password, Locale locale ){
		// Sends the user name and password as the "_L" request and reads a status code from the
		// first reply element.
		ArrayList portalReturnValues = new ArrayList();
		ArrayList params = new ArrayList();
		boolean valid = false;
		
		params.add( userName );
		params.add( password );

		try {
			String migrationUrl = TemplateMigrator.validateMigrationUrl(_newEnvMigUrl) ;
			portalReturnValues = MigrationConnection.sendRequest( migrationUrl, "_L", params );
			// An empty reply makes get(0) throw IndexOutOfBoundsException, which the catch below
			// reports as a connection error and answers with false.
			String status = (String) portalReturnValues.get( 0 ); 
			// Only "_X0" and "_X4" are treated as rejections, each with its own message; any other
			// first element, null included, counts as a valid login.
			if ( "_X0".equals( status ) ) {
				msger.ERR( LocalizedText.getLocalizedString( "ERR_USER_ANDOR_PWRD_INVALID", locale ), null );
			} else if ( "_X4".equals( status ) ) {
				msger.ERR( LocalizedText.getLocalizedString( "ERR_USER_INACTIVE_CONTACT_SUPPORT", locale ), null );
			} else {
				valid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			msger.ERR( LocalizedText.getLocalizedString( "ERR_MIGRATE_URL_CONNECT_", locale )+" "+_newEnvMigUrl, "Error connecting to migration url: "+ _newEnvMigUrl );
		}
		return valid;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#migrateScheds(com.norsalor.bridgegate.web4.migrate.models.MigrationModel, java.util.Locale)
	 */
	@SuppressWarnings("unchecked")
	public Map<String, List<MigrationStatusCollection>> migrateScheds( MigrationModel _migration, Locale locale )
		throws 	CommandExecutionException{
		
		// For each selected schedule, lists the XML files in the schedule folder of its account
		// and workflow group and hands them to TemplateMigrator.migrateTemplates with the
		// schedule's name, collecting one status entry per schedule under "SCHEDULES".
		String migrationUrl = TemplateMigrator.validateMigrationUrl( _migration.getMigrationUrl() );
		Map<String, List<MigrationStatusCollection>> models = new HashMap();
		List<MigrationStatusCollection> statsList = new ArrayList();		
		MigrationStatusCollection statusCollection = new MigrationStatusCollection();
		IFile fileEJB = null;
		
		try{
			// The file EJB is obtained once for the whole run; if that fails nothing is migrated
			// and the caller gets a CommandExecutionException.
			fileEJB = SystemManager.getFileEJB();
		}catch(Exception e){
			e.printStackTrace();
			throw new CommandExecutionException( LocalizedText.getLocalizedString("EXCEPTION_FILE_EJB_GET_HANDLE_", locale) +e.getMessage(), e);
		}
		
		for(Schedule sched:_migration.getSchedulesList()){
			// The identifying fields are set before the try so that an entry built from a failed
			// lookup still shows which account, group and schedule it belongs to.
			statusCollection.setAccountName( sched.getAccountName() );
			statusCollection.setWfGroup( sched.getWfGroup() );
			statusCollection.setType( "SCHEDULE_TYPE" );
			statusCollection.setNameId( sched.getName() );
			try{
				// The folder is account, group and ScheduleTemplateMaintenance.SCHEDULES_FOLDER
				// joined with the platform separator, for example A1/G1/<folder> on Unix, and only
				// files ending in ".xml" are listed.
				List<FileStats> schedules = fileEJB.getFileStatsForDirectory(
						sched.getAccountName()+File.separatorChar+sched.getWfGroup()+File.separatorChar+ScheduleTemplateMaintenance.SCHEDULES_FOLDER, ".xml") ;
				MigrationModel migrationModel = new MigrationModel();
				migrationModel.setOverWrite( _migration.isOverWrite() );
				// The whole folder listing goes in as the template list while setScheduleName
				// narrows the work to one schedule, so selecting which file to migrate is left to
				// TemplateMigrator.
				migrationModel.setTemplateList( schedules );
				migrationModel.setAccountName( sched.getAccountName() );
				migrationModel.setWorkFlowGroupName( sched.getWfGroup() );
				migrationModel.setMigrationStatusCollection( statusCollection );
				migrationModel.setType( "SCHEDULE_TYPE" );
				migrationModel.setScheduleName( sched.getName() );
				migrationModel.setMigrationUrl( migrationUrl );
				// The collection returned by migrateTemplates replaces the one passed in through
				// the model, so the entry added below is whatever the migrator returns.
				statusCollection = TemplateMigrator.migrateTemplates( migrationModel, locale );
			}catch(Exception e){
				e.printStackTrace();
				statusCollection.addCurrentEnvError( LocalizedText.getLocalizedString("EXCEPTION_FILE_GET_STAT_", locale)+e.getMessage() );
			}
			statsList.add( statusCollection );
			// A fresh collection per schedule keeps entries from sharing messages.
			statusCollection = new MigrationStatusCollection();
		}

		models.put( "SCHEDULES" , statsList );
		return models;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#excludeRemScheds(java.util.ArrayList, java.lang.String, java.util.Locale)
	 */
	public ArrayList<Schedule> excludeRemScheds( ArrayList<Schedule> _schedules, String mUrl,  Locale locale )
		throws 	CommandExecutionException{
		// Returns only those schedules whose XML file is not yet present at the migration URL, as
		// judged by TemplateMigrator.verifyTemplate.
		ArrayList<Schedule> _retSchedules = new ArrayList();
		String migrationUrl = TemplateMigrator.validateMigrationUrl( mUrl );
		MigrationStatusCollection _msc = new MigrationStatusCollection();
		IFile fileEJB = null;
		try{
			fileEJB = SystemManager.getFileEJB();
		}catch(Exception e){
			e.printStackTrace();
			throw new CommandExecutionException( LocalizedText.getLocalizedString("EXCEPTION_FILE_EJB_GET_HANDLE_", locale) +e.getMessage(), e);
		}
		for(Schedule sched:_schedules)	{
			try{
				List<FileStats> schedules = fileEJB.getFileStatsForDirectory(
						sched.getAccountName()+File.separatorChar+sched.getWfGroup()+File.separatorChar+ScheduleTemplateMaintenance.SCHEDULES_FOLDER, ".xml") ;
				// Every file in the schedule folder is scanned, and a schedule is added once for
				// each file whose name without ".xml" equals the schedule name and that
				// verifyTemplate reports as absent.
				for(int i =0; i<schedules.size(); i++){
					ArrayList<String> portalReturnValues = new ArrayList();
					FileStats wfFileStats = schedules.get( i );
					String filePath =wfFileStats.getPath(); 
					String fileName = wfFileStats.getName();
					String file = "";
					// replace strips every occurrence of ".xml", so "daily.xml" becomes "daily"
					// and is compared case-sensitively with the schedule name.
					if(StringUtils.equals( sched.getName(), fileName.replace( ".xml", "" ) )){
						boolean exists = TemplateMigrator.verifyTemplate( migrationUrl, wfFileStats, locale);
						if(!exists)
							 _retSchedules.add( sched );
					}
						
				}
			}catch(Exception e){
				// A listing or verification failure keeps the schedule out of the result and the
				// loop moves on to the next schedule.
				e.printStackTrace();
				_msc.addCurrentEnvError( LocalizedText.getLocalizedString("EXCEPTION_FILE_GET_STAT_", locale)+e.getMessage() );
			}
			
		}
		return _retSchedules;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#migrateWfs(com.norsalor.bridgegate.web4.migrate.models.MigrationModel, com.norsalor.bridgegate.web4.multipart.ProgressListener, java.util.Locale)
	 */
	@SuppressWarnings("unchecked")
	public Map<String, List<MigrationStatusCollection>> migrateWfs( MigrationModel _migration, ProgressListener listener, Locale locale )
		throws CommandExecutionException {
		// Migrates each selected workflow's group folder and, when templates are requested, the
		// group's inbound_templates and outbound_templates folders, reporting progress through the
		// listener and returning three lists under "WORKFLOWS", "INBOUND_TYPE" and
		// "OUTBOUND_TYPE".
		List<MigrationStatusCollection> statsWfList = new ArrayList();
		List<MigrationStatusCollection> statsTemInList = new ArrayList();
		List<MigrationStatusCollection> statsTemOutList = new ArrayList();
		Map<String, List<MigrationStatusCollection>> models = new HashMap();

		MigrationStatusCollection statusCollection = new MigrationStatusCollection();
		String migrationUrl = TemplateMigrator.validateMigrationUrl( _migration.getMigrationUrl() );

		IFile fileEJB = null;
		// Holds the group of the previous workflow; it starts empty so the first workflow always
		// passes the group-change test below.
		String parWfGroup = "";
		
		try{
			fileEJB = SystemManager.getFileEJB();
		}catch(Exception e){
			e.printStackTrace();
			throw new CommandExecutionException( LocalizedText.getLocalizedString("EXCEPTION_FILE_EJB_GET_HANDLE_", locale) +e.getMessage(), e);
		}

		
		// Migrate the workflows & templates
		//
		for(WorkflowKey wfk:_migration.getWorkflows()){
			// Each workflow is one progress step, and the matching endStep below runs even when
			// the migration of that workflow failed.
			listener.startStepNoBytes(LocalizedText.getLocalizedString("MIGRATE_WKFLOWS"));
			String accountName = wfk.getAccountName();
			String wfGroup = wfk.getWorkflowGroup();
			String wfName = wfk.getWorkflowName();
			try{
				// Lists the XML files directly under account/group, which are handed over as the
				// workflow templates.
				List<FileStats> templates = fileEJB.getFileStatsForDirectory(
						accountName+File.separatorChar+wfGroup, ".xml") ;
				statusCollection.setAccountName( accountName );
				statusCollection.setWfGroup( wfGroup );
				statusCollection.setType( "WORKFLOW_TYPE" );
				// The entry is named after the workflow, or after the group when the workflow name
				// is blank.
				statusCollection.setNameId( !StringUtils.isBlank( wfName )?wfName:wfGroup );
				MigrationModel migrationModel = new MigrationModel();
				migrationModel.setOverWrite( _migration.isOverWrite() );
				migrationModel.setTemplateList( templates );
				migrationModel.setAccountName( accountName );
				migrationModel.setMigrationStatusCollection( statusCollection );
				migrationModel.setWorkFlowGroupName( wfGroup );
				migrationModel.setWorkFlowName( wfName );
				migrationModel.setType( "WORKFLOW_TYPE" );
				migrationModel.setMigrationUrl( migrationUrl );
				statusCollection = TemplateMigrator.migrateTemplates( migrationModel, locale );
			}catch(Exception e){
				e.printStackTrace();
				statusCollection.addCurrentEnvError( LocalizedText.getLocalizedString("EXCEPTION_FILE_GET_STAT_", locale)+e.getMessage() );
			}
			statsWfList.add( statusCollection );
			statusCollection = new MigrationStatusCollection();
			listener.endStep(LocalizedText.getLocalizedString("MIGRATE_WKFLOWS")+" "+LocalizedText.getLocalizedString("COMPLETE"));

			// Templates are migrated only for the first workflow of a group
			//
			// Inbound templates
			//
			if( _migration.isMigTemplates() && !StringUtils.equals( wfGroup, parWfGroup ) ){
				listener.startStepNoBytes(LocalizedText.getLocalizedString("MIGRATE_TEMS"));
				try{
					List<FileStats> templates  = fileEJB.getFileStatsForDirectory(
							accountName+File.separatorChar+wfGroup+File.separatorChar+"inbound_templates", ".xml") ;
					statusCollection.setAccountName( accountName );
					statusCollection.setWfGroup( wfGroup );
					statusCollection.setType( "INBOUND_TYPE" );
					statusCollection.setNameId( LocalizedText.getLocalizedString("MNU_IN_TEMPLATES", locale) );
					MigrationModel migrationModel = new MigrationModel();
					migrationModel.setOverWrite( _migration.isOverWrite() );
					migrationModel.setTemplateList( templates );
					migrationModel.setAccountName( accountName );
					migrationModel.setMigrationStatusCollection( statusCollection );
					migrationModel.setWorkFlowGroupName( wfGroup );
					migrationModel.setType( "INBOUND_TYPE" );
					migrationModel.setMigrationUrl( migrationUrl );
					statusCollection = TemplateMigrator.migrateTemplates( migrationModel, locale );
					statsTemInList.add( statusCollection );
					// A fresh collection is needed before the outbound folder because the inbound
					// one is now held in statsTemInList.
					statusCollection = new MigrationStatusCollection();
					// Outbound templates
					//
					templates  = fileEJB.getFileStatsForDirectory(
							accountName+File.separatorChar+wfGroup+File.separatorChar+"outbound_templates", ".xml") ;
					statusCollection.setAccountName( accountName );
					statusCollection.setWfGroup( wfGroup );
					statusCollection.setType( "OUTBOUND_TYPE" );
					statusCollection.setNameId( LocalizedText.getLocalizedString("MNU_OUT_TEMPLATES", locale) );
					migrationModel = new MigrationModel();
					migrationModel.setOverWrite( _migration.isOverWrite() );
					migrationModel.setTemplateList( templates );
					migrationModel.setAccountName( accountName );
					migrationModel.setMigrationStatusCollection( statusCollection );
					migrationModel.setWorkFlowGroupName( wfGroup );
					migrationModel.setType( "OUTBOUND_TYPE" );
					migrationModel.setMigrationUrl( migrationUrl );
					statusCollection = TemplateMigrator.migrateTemplates( migrationModel, locale );
					statsTemOutList.add( statusCollection );
					statusCollection = new MigrationStatusCollection();
				}catch(Exception e){
					// The collection carrying the error is added to both the inbound and outbound
					// lists.
					e.printStackTrace();
					statusCollection.addCurrentEnvError( LocalizedText.getLocalizedString("EXCEPTION_FILE_GET_STAT_", locale)+e.getMessage() );
					statsTemInList.add( statusCollection );
					statsTemOutList.add( statusCollection );
				}
				listener.endStep(LocalizedText.getLocalizedString("MIGRATE_TEMS")+" "+LocalizedText.getLocalizedString("COMPLETE"));
			}
			// Updated after the template step, so the group comparison for the next workflow sees
			// this workflow's group.
			parWfGroup = wfGroup;
		}
		models.put( "WORKFLOWS" , statsWfList );
		models.put( "INBOUND_TYPE" , statsTemInList );
		models.put( "OUTBOUND_TYPE" , statsTemOutList );
		return models;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#getCharMapsToMigrate(com.norsalor.bridgegate.web4.migrate.models.MigrationModel, java.util.Locale)
	 */
	@SuppressWarnings("unchecked")
	public Map<String, List> getCharMapsToMigrate( MigrationModel _migration, Locale locale )
		throws 	CommandExecutionException{
		// Uses the object-stream form of the URL from validateMigrationObjectUrl, unlike the
		// GUI-servlet form used for the checks, because this method exchanges serialized Java
		// objects.
		String migrationUrl = TemplateMigrator.validateMigrationObjectUrl( _migration.getMigrationUrl() );
		List localMappingList = new ArrayList();
		List remoteMappingList = new ArrayList();
		Map<String, List> models = new HashMap();
		List<MigrationStatusCollection> statsList = new ArrayList();		
		MigrationStatusCollection statusCollection = new MigrationStatusCollection();
		
		for(String accountName:_migration.getAccounts()){
			
			statusCollection.setAccountName( accountName );
			statusCollection.setType( "GET_CHAR_MAPPINGS" );
			statusCollection.setNameId( LocalizedText.getLocalizedString("DIAG_ENCODING_CONVERSION_TIT", locale) );
			try{
				// Local mappings are loaded first; if that fails the account's error is recorded
				// and the remote request for that account is skipped.
				localMappingList = CustomCharPersister.getInstance().loadMappings( accountName );
			}catch(BridgeGateException be){
				statusCollection.addCurrentEnvError( MessageFormat.format( LocalizedText.getLocalizedString("ERR_LOAD_LOCAL_CHAR_MAP", locale), accountName ) );
				continue;
			}
			
			try{
				URL url = new URL(migrationUrl); 
				URLConnection connection = url.openConnection();
				connection.setUseCaches( false );
				connection.setDoInput( true );
				connection.setDoOutput( true );
				
				// Send info to servlet
				connection.setRequestProperty( "servletAction", "get_char_mappings" );
				connection.setRequestProperty( "ACCOUNT_NAME", accountName );
				
				// Get info from servlet
				ObjectInputStream in = new ObjectInputStream( connection.getInputStream() );
				// The reply is one serialized Map that may hold an "ERRORS" string and a
				// "MAPPING_LIST" list; both keys are optional and handled independently.
				Map resultMap = (Map)in.readObject();
				
				if( resultMap.containsKey( "ERRORS" ) ){
					statusCollection.addCurrentEnvError( (String)resultMap.get( "ERRORS" ) );
				}
				
				if( resultMap.containsKey( "MAPPING_LIST" ) ){
					remoteMappingList = (List)resultMap.get( "MAPPING_LIST" );
					statusCollection.addCurrentEnvSuccess( LocalizedText.getLocalizedString("STAT_LOADING_ENCODING_CONVERSIONS", locale) );
				}
				in.close();
				// Only local mappings missing from the remote list are kept, through
				// getMappingsToMigrate.
				List mappingsToMigrate = getMappingsToMigrate( localMappingList, remoteMappingList );
				// Each account's list goes under "MAPPINGS_TO_MIGRATE/" plus the account name,
				// which migrateCharMaps splits on "/" to recover the account.
				models.put( "MAPPINGS_TO_MIGRATE/"+accountName , mappingsToMigrate );
			}catch(Exception e){
				e.printStackTrace();
				statusCollection.addCurrentEnvError( LocalizedText.getLocalizedString("ERR_MIGRATING_MAPPINGS", locale)+e.getMessage() );
			}
			statsList.add( statusCollection );
			statusCollection = new MigrationStatusCollection();
		}
		// The status list shares the returned map with the per-account mapping lists, under
		// "GET_CHAR_MAP_EVENTS".
		models.put( "GET_CHAR_MAP_EVENTS", statsList );
		return models;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#migrateCharMaps(com.norsalor.bridgegate.web4.migrate.models.MigrationModel, java.util.Map, java.util.Locale)
	 */
	@SuppressWarnings("unchecked")
	public Map<String, List<MigrationStatusCollection>> migrateCharMaps( MigrationModel _migration, Map<String, ArrayList> mappingsToMigrate, Locale locale ){
		
		boolean valid = true;
		// Expects the map produced by getCharMapsToMigrate: one serialized request per account
		// entry, each getting one status entry, all listed under "MIG_CHAR_MAP_EVENTS".
		String migrationUrl = TemplateMigrator.validateMigrationObjectUrl( _migration.getMigrationUrl() );
		Map<String, List<MigrationStatusCollection>> models = new HashMap();
		List<MigrationStatusCollection> statsList = new ArrayList();
		MigrationStatusCollection statusCollection = new MigrationStatusCollection();
		for(Map.Entry<String, ArrayList> entry : mappingsToMigrate.entrySet() ) {
			Map.Entry level = entry;
			String key = (String)level.getKey();

			// The status list stored by getCharMapsToMigrate sits in the same map and is not a
			// mapping list, so it is skipped.
			if( StringUtils.equals( "GET_CHAR_MAP_EVENTS", key ) ){
				continue;
			}
			
			// Takes the text between the first and second slash of the key, so
			// "MAPPINGS_TO_MIGRATE/A1" yields "A1" and a name containing a slash keeps only its
			// first segment.
			String accountName = key.split( "/" )[1];
			List values = (List)level.getValue();
			
			statusCollection.setAccountName( accountName );
			statusCollection.setType( "MIGRATE_CHAR_MAPPINGS" );
			statusCollection.setNameId( LocalizedText.getLocalizedString( "MIGRATE_CHAR_MAPPINGS", locale ) );
			try{
				
				URL url = new URL( migrationUrl ); 
				URLConnection connection = url.openConnection();
				
				connection.setUseCaches( false );
				connection.setDoInput( true );
				connection.setDoOutput( true );

				// Send data to servlet
				//
				connection.setRequestProperty( "servletAction", "migrate_mappings" );
				connection.setRequestProperty( "ACCOUNT_NAME", accountName );
				OutputStream out = connection.getOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream( out );
				oos.writeObject( values );
				oos.flush();
				// Closing the object stream ends the request body before the reply is read from
				// getInputStream.
				oos.close();

				// Get info from servlet
				//
				ObjectInputStream in = new ObjectInputStream( connection.getInputStream() );
				// The remote answers with a list of strings, and every entry is recorded as a
				// remote-side error; an empty list leaves the entry with no messages.
				List<String> statusList = (List<String>) in.readObject();
				if( !statusList.isEmpty() ){
					for( String s : statusList ){
						statusCollection.addMigrateEnvError( s );
					}
				}
				
				in.close();
			}catch(Exception e){
				e.printStackTrace();
				statusCollection.addCurrentEnvError( LocalizedText.getLocalizedString("ERR_MIGRATING_MAPPINGS", locale) + e.getMessage() );
			}
			statsList.add( statusCollection );
			statusCollection = new MigrationStatusCollection();
		}
		models.put( "MIG_CHAR_MAP_EVENTS" , statsList );
		return models;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#migrateCalendars(com.norsalor.bridgegate.web4.migrate.models.MigrationModel, java.util.Locale)
	 */
	@SuppressWarnings("unchecked")
	public Map<String, List<MigrationStatusCollection>> migrateCalendars( MigrationModel _migration, Locale locale ) 
		throws 	CommandExecutionException{
		
		// For each selected calendar, loads the Quartz calendar locally, sends it with the locale
		// and an overwrite flag to the remote, and lists one status entry per calendar under
		// "MIG_CAL_EVENTS".
		Map<String, List<MigrationStatusCollection>> models = new HashMap();
		List<MigrationStatusCollection> statsList = new ArrayList();		
		MigrationStatusCollection statusCollection = new MigrationStatusCollection();
		String migrationUrl = TemplateMigrator.validateMigrationObjectUrl( _migration.getMigrationUrl() );
		// A new ScheduleServiceImpl is created on each call and used only to read calendars.
		IScheduleService schedService = new ScheduleServiceImpl();
		
		List<String> statusList;
		for(ScheduleCalendar _cal:_migration.getCalendarsList()){
			String accountName = _cal.getAccountName();
			String calendarName = _cal.getCalendarName();
			
			statusCollection.setAccountName( accountName );
			statusCollection.setType( "MIGRATE_CALENDARS" );
			statusCollection.setNameId( calendarName );
			Calendar _qcal = null;
			try{
				// If the local calendar cannot be loaded, the message is recorded and the calendar
				// is skipped without contacting the remote.
				_qcal = schedService.getCalendar( accountName, calendarName, locale );
			}catch(CommandExecutionException e){
				e.printStackTrace();
				statusCollection.addCurrentEnvError( e.getMessage() );
				continue;
			}
			
			try{
				URL url = new URL(migrationUrl); 
				URLConnection connection = url.openConnection();
				
				connection.setUseCaches( false );
				connection.setDoInput( true );
				connection.setDoOutput( true );
				
				connection.setRequestProperty( "servletAction", "CALENDARS" );
				connection.setRequestProperty( "ACCOUNT_NAME", accountName );
				connection.setRequestProperty( "CAL", calendarName );
				// The overwrite choice is sent as the header text "true" or "false".
				connection.setRequestProperty( "overwrite", String.valueOf( _migration.isOverWrite() ) );
				
				
				// Send data to servlet
				//
				OutputStream out = connection.getOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream( out );
				oos.writeObject( _qcal );
				oos.writeObject( locale );
				oos.flush();
				oos.close();
				
				ObjectInputStream in = new ObjectInputStream( connection.getInputStream() );
				// Every string in the reply is recorded as a remote-side success message.
				statusList = (List<String>) in.readObject();
				if( !statusList.isEmpty() ){
					for( String s : statusList ){
						statusCollection.addMigrateEnvSuccess( s );
					}
				}
				in.close();
			}catch(Exception e){
				e.printStackTrace();
				// The error combines the localized text, formatted with calendar and account name,
				// with the exception message on a new line.
				statusCollection.addCurrentEnvError( MessageFormat.format( LocalizedText.getLocalizedString( "ERR_MIGRATING_CAL", locale ), calendarName, accountName ) + "\r\n" + e.getMessage() );
			}
			statsList.add( statusCollection );
			statusCollection = new MigrationStatusCollection();
		}
		models.put( "MIG_CAL_EVENTS" , statsList );
		
		return models;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#excludeRemCals(java.util.List, java.lang.String, java.util.Locale)
	 */
	public List<ScheduleCalendar> excludeRemCals( List<ScheduleCalendar> _calendars, String mUrl, Locale locale ) 
		throws 	CommandExecutionException{
		
		// Returns the calendars not yet present on the remote, comparing each one with the
		// "_LIST_SCHCAL" list fetched for its account; unlike excludeRemDepots, any failure aborts
		// with a CommandExecutionException.
		List<ScheduleCalendar> _retCalendars = new ArrayList();
		
		String migrationUrl = TemplateMigrator.validateGuiUrl( mUrl ); //migrationUrl	
		// The remote list is cached in calendarsStr and reused while consecutive calendars share
		// an account; a change of account triggers a new request.
		String parAcc = "";
		String calendarsStr = null;
		
		for(ScheduleCalendar cal:_calendars)	{
			boolean exists = false;		
			ArrayList params = new ArrayList();
			params.add( cal.getAccountName() );
			
			try {
				// The remote calendar list is fetched once per account
				if( !StringUtils.equals( parAcc, cal.getAccountName() ) ){
					ArrayList portalReturnValues = GUIServletConnection.sendAnonymousRequest( migrationUrl, "_LIST_SCHCAL", params );
					StringBuilder calendarsStrBuf = new StringBuilder();
					// Only the even-indexed reply elements carry data and are joined into one
					// string; the odd ones are skipped.
					for (int i = 0; i < portalReturnValues.size(); i += 2) {
						calendarsStrBuf.append( (String) portalReturnValues.get(i) );
					}
					calendarsStr = calendarsStrBuf.toString();
				}

				calendarsStr = calendarsStr.replaceAll("\u001D\u001E", "\u001D");
				String calendarRecs[] = calendarsStr.split("\u001D");
				for (String calendarRec : calendarRecs) {
					if (calendarRec.length() != 0) {			
						String calendarFields[] = calendarRec.split("\u001E");
						// Only records with one or two fields are used: field one is the calendar
						// name, the optional second is the description; records with more fields
						// are ignored.
						if (calendarFields.length <= 2) {
							ScheduleCalendar sCal = new ScheduleCalendar();
							// The account is copied from the request parameter, so the account
							// test below always passes and the match depends on the calendar name
							// alone.
							sCal.setAccountName((String) params.get(0));
							sCal.setCalendarName(URLDecoder.decode(calendarFields[0], "UTF-8"));
							if (calendarFields.length == 2) {
								sCal.setDescription(URLDecoder.decode(calendarFields[1], "UTF-8"));
							} else {
								sCal.setDescription("");
							}
							if( StringUtils.equals( sCal.getAccountName(), cal.getAccountName() ) && StringUtils.equals( sCal.getCalendarName(), cal.getCalendarName() ) ){
								exists = true;
								break;
							}
						}
					}

				}
			}catch(Exception e){
				e.printStackTrace();
				throw new CommandExecutionException( LocalizedText.getLocalizedString("ERR_GET_MIG_CALS", locale)+e.getMessage(), e );
			}

			if(!exists)
				 _retCalendars.add( cal );
			// Remembered after each calendar so the next one with the same account reuses the
			// cached list.
			parAcc = cal.getAccountName();				
		}
		
		return _retCalendars;
	}
	
	/**
	 * Returns list of mappings that will be migrated.
	 * 
	 * @param localMappingList
	 * @param remoteMappingList
	 */
	private List getMappingsToMigrate( List localMappingList, List remoteMappingList ){
		// Computes the local mappings absent from the remote list, using contains and so
		// CustomCharMapping.equals; for example local [a, b, c] and remote [b] give [a, c].
		List returnList = new ArrayList();
		
		if( localMappingList != null && remoteMappingList != null ){
	
			// An empty remote list returns the local list object itself rather than a copy.
			if( remoteMappingList.size() == 0 ){
				return localMappingList;
			}
			
			CustomCharMapping localCh = null;
			for( Iterator itr = localMappingList.iterator(); itr.hasNext(); ){
				localCh = (CustomCharMapping)itr.next();
				
				if( remoteMappingList.contains( localCh ) == false ){
					returnList.add( localCh );
				}
			}
	
			return returnList;
		}
	
		// A null list on either side yields a new empty list, so nothing is migrated for that
		// account.
		return new ArrayList();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#getDataConns(com.norsalor.bridgegate.web4.migrate.models.MigrationModel, java.util.Locale)
	 */
	public Map getDataConns(  MigrationModel _migration, Locale locale )
		throws 	CommandExecutionException{
		// Builds the data connections that exist locally but are not on the remote, optionally
		// filtered by the names in getDataConns, and returns them under "dataConnections".
		ArrayList dataConnectionsToReturn = new ArrayList();
		ArrayList connections = new ArrayList();
		Map models = new HashMap();
		

		for(String accountName:_migration.getAccounts()){
			String dataConnections = null;
			// Blank account names are skipped and leave dataConnections null, which the emptiness
			// test below also skips.
			if( !StringUtils.isBlank( accountName ) ){
				BridgegatePersister bp = BridgegatePersister.getInstance();
				// The field, record and group delimiters are assigned on the instance from
				// getInstance just before the account's connections are read as a string.
				bp.fldDelim = "\u001F";
				bp.recDelim = "\u001E";
				bp.grpDelim = "\u001D";
				dataConnections = bp.getDataConnectionsForAccount( accountName );
			}
			
			if( !StringUtils.isEmpty( dataConnections ) ){
				connections = DataConnectionReconstitutor.reconstituteDataConnection( dataConnections, accountName );
	
				String migrationUrl = TemplateMigrator.validateGuiUrl( _migration.getMigrationUrl() ); //migrationUrl
				ArrayList params = new ArrayList();
				params.add( accountName );
				// Send Request
				try {
					// Requests the remote connections of the account with the "_H" action and one
					// account-name parameter.
					ArrayList portalReturnValues = MigrationConnection.sendRequest(migrationUrl, "_H", params );
					String remoteDataConnectionsString = "";
					// As in excludeRemCals, only the even-indexed reply elements hold data and are
					// concatenated.
					for (int i = 0; i < portalReturnValues.size(); i += 2) {
						remoteDataConnectionsString += (String) portalReturnValues.get(i);
					}

					ArrayList remoteDataConnections = DataConnectionReconstitutor.reconstituteDataConnection( remoteDataConnectionsString, accountName );
					// The connections to add come from comparing the reconstituted remote list
					// with the local one.
					ArrayList dataConnectionsToAdd = DataConnectionReconstitutor.compareDataConnections( remoteDataConnections,connections );
					
					try{
						String[] dataConnLst = _migration.getDataConns();
						// When names were selected, a connection is kept if its name equals one of
						// them ignoring case; a connection matching several selected names is
						// added once per match; with no selection every candidate is kept.
						if(dataConnLst != null && dataConnLst.length > 0){
							for(Iterator it=dataConnectionsToAdd.iterator(); it.hasNext(); ) {
								DataConnection dc = (DataConnection)it.next();
								for( int i=0; i<dataConnLst.length; i++ ){
									if( dc.getName().equalsIgnoreCase( dataConnLst[i] ) ){
										dataConnectionsToReturn.add( dc );
									}
								}
							}	
						}else{
							dataConnectionsToReturn.addAll( dataConnectionsToAdd );
						}
					}catch(Exception ex){
						// Any failure while filtering falls back to returning all candidate
						// connections for the account.
						dataConnectionsToReturn.addAll( dataConnectionsToAdd );
					}
					// The same accumulating list is stored again after each account, so the map
					// ends with all accounts' connections under one key; if no account had local
					// connections the key is absent.
					models.put( "dataConnections" , dataConnectionsToReturn );						
				} catch (Exception e) {
					e.printStackTrace();
					throw new CommandExecutionException( LocalizedText.getLocalizedString( "ERR_DATA_CONNECTION_RETRIEVE", locale )+ e.getMessage(), e );
				}
			}
		}
		
		return models;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#migrateDataConns(com.norsalor.bridgegate.web4.migrate.models.MigrationModel, javax.servlet.http.HttpServletRequest, java.util.Locale)
	 */
	public Map<String, List<MigrationStatusCollection>> migrateDataConns( MigrationModel _migration, HttpServletRequest request, Locale locale ) 
		throws 	CommandExecutionException{
		// Rebuilds the chosen data connections from request parameters, sends them in one "_H3"
		// request and reports the outcome as one status entry under "MIG_DC_EVENTS".
		Map<String, List<MigrationStatusCollection>> models = new HashMap();
		
		List<MigrationStatusCollection> statsList = new ArrayList();
		MigrationStatusCollection statusCollection = new MigrationStatusCollection();
		String migrationUrl = _migration.getMigrationUrl();
		StringBuffer dataConnectionsToAdd = new StringBuffer();
		String direction = "";
		String conName = "";
		String accountName = "";
		ArrayList params = null;
		
		migrationUrl = TemplateMigrator.validateGuiUrl( migrationUrl );

		try {
			// Each "dcSelect" value identifies one connection, and its properties are the
			// parameters whose names start with that value.
			String dcValues[] = request.getParameterValues("dcSelect");
			if( dcValues != null && dcValues.length > 0 ){
				for( String dc : dcValues ) {
					statusCollection.setType( "MIGRATE_DATA_CONNS" );
					statusCollection.setNameId( LocalizedText.getLocalizedString("DATA_CONNECTIONS_RIGHTS", locale) );
				
					HashMap propertiesMap = new HashMap();
					
					Enumeration enumeration = request.getParameterNames();
					while (enumeration.hasMoreElements()) {
						// Every parameter name is scanned once per selected connection, so the
						// work grows with connections times parameters.
						String key = (String) enumeration.nextElement();
						String encodedKey = UnicodeSupport.iso88591ToUTF8(key);
						if (encodedKey.startsWith(dc + "\u001F")) {
							String value = request.getParameter(key);
							String keys[] = encodedKey.split("\u001F");
							key = keys[keys.length - 1];
							// ACCOUNT_NAME is kept apart from the properties; the value last seen
							// is the one sent, once, for all connections.
							if( key.equals( "ACCOUNT_NAME" ) ){
								accountName = value;
								statusCollection.setAccountName( accountName );
							}else{
								propertiesMap.put(key, value);
								conName = dc.split("/")[0];
							}
						}
						// A parameter named dc followed by "@" supplies the direction; conName,
						// direction and accountName keep their previous values when a connection
						// has no matching parameter.
						if( encodedKey.startsWith( dc + "@" ) ){
							direction = request.getParameter( key );
						}
	
					}
					dataConnectionsToAdd.append("\u001D");
					dataConnectionsToAdd.append(URLEncoder.encode(conName, "UTF-8")).append("\u001E");
					dataConnectionsToAdd.append(URLEncoder.encode(direction, "UTF-8")).append("\u001E");
					dataConnectionsToAdd.append(URLEncoder.encode(propertiesMap.toString(), "UTF-8"));
				}
				
				params = new ArrayList();
				// Up to 10000 characters go as one parameter; longer text is cut into
				// 9999-character chunks, each followed by "MORE", until 10000 or fewer remain. For
				// 25000 characters this gives 9999, MORE, 9999, MORE, then the last 5002.
				if( dataConnectionsToAdd.toString().length() <= 10000 ){
					String buf = dataConnectionsToAdd.toString();
					params.add( buf );
				}else{
					while( dataConnectionsToAdd.toString().length() > 10000 ){
						String chunk = dataConnectionsToAdd.substring( 0, 9999 );
						dataConnectionsToAdd.delete( 0, 9999 );
						params.add( chunk );
						params.add( "MORE" );
					}
					params.add( dataConnectionsToAdd.toString() );
				}
				// The account name is always the last parameter, after the data and any chunk
				// markers.
				params.add( accountName );
				
				ArrayList portalReturnValues = GUIServletConnection.sendAnonymousRequest(	migrationUrl, "_H3", params );
				String status = "";
				if( portalReturnValues != null && portalReturnValues.size() > 0 ){
					status = (String) portalReturnValues.get(0);
					// Only "_X1" counts as success; any other first element is recorded as a
					// remote error, and an empty or null reply adds no message at all.
					if( status != null && status.equals( "_X1" )){
						statusCollection.addMigrateEnvSuccess( LocalizedText.getLocalizedString("MSG_DATA_CONNECTION_MIGRATED", locale) );
					}else{
						statusCollection.addMigrateEnvError( LocalizedText.getLocalizedString("ERR_DATA_CONNECTION_MIGRATION", locale) );
					}
				}
				// A single collection covers every selected connection, so the list holds at most
				// one entry and none when nothing was selected.
				statsList.add( statusCollection );
				statusCollection = new MigrationStatusCollection();
			}
			
		}catch(Exception e) {
			e.printStackTrace();
			// Any failure, including parameter decoding, aborts the whole migration with a
			// CommandExecutionException.
			throw new CommandExecutionException( LocalizedText.getLocalizedString("ERR_DATA_CONNECTION_MIGRATION", locale) + e.getMessage(), e );
		}
		models.put( "MIG_DC_EVENTS" , statsList );
		return models;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#getDepotsByAcc(java.lang.String, java.util.Locale)
	 */
	public ArrayList<DataDepot> getDepotsByAcc(String accountName, Locale locale){
		// The cast fails with ClassCastException if the persister returns a List that is not an
		// ArrayList.
		return (ArrayList<DataDepot>)DataDepotPersister.getInstance().getDataDepots(accountName);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#excludeRemDepots(java.util.List, java.lang.String, java.util.Locale)
	 */
	public ArrayList<DataDepot> excludeRemDepots( List<DataDepot> _depots,String mUrl, Locale locale ) {
		// Returns the depots with no remote depot of the same account and name, using the "_RDD"
		// list fetched once per run of consecutive depots from the same account.
		ArrayList<DataDepot> _retList = new ArrayList();
		ArrayList portalReturnValues = null;
		int size = 0;
		String migrationUrl = TemplateMigrator.validateGuiUrl( mUrl ); //migrationUrl
		String parAcc = "";
		for(DataDepot depot:_depots)	{
			boolean exists = false;
			String desc = "";
			String accountName = depot.getAccountName();
			try{
			if(!StringUtils.equals( parAcc, accountName )){
				ArrayList params = new ArrayList();
				params.add( accountName );
				// The reply is reused for later depots of the same account, so each of them is
				// matched against the same remote list.
				portalReturnValues = GUIServletConnection.sendAnonymousRequest(migrationUrl, "_RDD", params);
			}
			Iterator<String> iterator = portalReturnValues.iterator();
			// The first element is either "_X0", meaning nothing to compare against, or the number
			// of depot descriptions that follow.
			String response = iterator.next();
			if (!response.equals("_X0")) {
				size = Integer.parseInt(response);
				String[] ddDescriptions = new String[size];
				for (int i = 0; i < size; i++) {
					// A description may arrive in pieces: after each piece, a "MORE" element means
					// another piece follows and any other element ends it. For count 2 and
					// elements "a", "END", "b1", "MORE", "b2", "END" the descriptions are "a" and
					// "b1b2".
					desc = iterator.next();
					while (iterator.next().equals("MORE")) {
						desc += iterator.next();
					}
					ddDescriptions[i] = desc;
				}
				
				
				for (int i = 0; i < size; i++) {
	
					// Each description is parsed into a DataDepot and matched on account name and
					// depot name.
					DataDepot dd = DataDepot.parse(ddDescriptions[i]);
					// Uniqueness - data depot names must be unique in an account.
					if( StringUtils.equals( dd.getAccountName(), depot.getAccountName() ) && StringUtils.equals( dd.getName(), depot.getName() ) ){
						exists = true;
						break;
					}
				}
			}
			}catch(Exception e){}
			if(!exists)
				_retList.add( depot );
			parAcc = accountName;
		}
		return _retList;
	}
	
	/**
	 * Returns the remote data depot with the same account and name, or null if there is none or the request fails.
	 * 
	 * @param depot
	 * @param mUrl
	 * @param locale
	 * @return
	 */
	private DataDepot getRemDepot( DataDepot depot,String mUrl, Locale locale ){
		
		// Issues its own "_RDD" request on every call and reads the reply in the same
		// count-then-pieces layout as excludeRemDepots.
		String migrationUrl = TemplateMigrator.validateGuiUrl( mUrl ); //migrationUrl
		int size = 0;
		
		String accountName = depot.getAccountName();
		
		try{
			ArrayList params = new ArrayList();
			params.add( accountName );
			ArrayList portalReturnValues = GUIServletConnection.sendAnonymousRequest(migrationUrl, "_RDD", params);
			
			Iterator<String> iterator = portalReturnValues.iterator();
			String response = iterator.next();
			if (response.equals("_X0")) {
				return null;
			}else{
				size = Integer.parseInt(response);
				String[] ddDescriptions = new String[size];
				for (int i = 0; i < size; i++) {
					String desc = iterator.next();
					while (iterator.next().equals("MORE")) {
						desc += iterator.next();
					}
					ddDescriptions[i] = desc;
				}
				
				
				for (int i = 0; i < size; i++) {
	
					DataDepot dd = DataDepot.parse(ddDescriptions[i]);
					// Uniqueness - data depot names must be unique in an account.
					if( StringUtils.equals( dd.getAccountName(), depot.getAccountName() ) && StringUtils.equals( dd.getName(), depot.getName() ) ){
						return dd;
					}
				}
			}
			}catch(Exception e){}
			return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#migrateDepots(com.norsalor.bridgegate.web4.migrate.models.MigrationModel, java.util.Locale)
	 */
	public Map<String, List<MigrationStatusCollection>> migrateDepots( MigrationModel _migration, Locale locale ){
		
		// For each selected depot, loads the local depot with its fields, decides which id to
		// send, and posts it with "_SDD", listing one status entry per depot under
		// "MIG_DEPOT_EVENTS".
		Map<String, List<MigrationStatusCollection>> models = new HashMap();
		List<MigrationStatusCollection> statsList = new ArrayList();		
		MigrationStatusCollection statusCollection = new MigrationStatusCollection();
		String migrationUrl = TemplateMigrator.validateGuiUrl( _migration.getMigrationUrl() ); //migrationUrl
		
		for(DataDepot _depot:_migration.getDepotsList()){
			boolean success = true;
			DataDepot dd = DataDepotPersister.getInstance().getDataDepotByName(
					_depot.getAccountName(), _depot.getName());
			// The field list is loaded separately and appended to the depot, so the text sent
			// below includes them.
			dd.getFields().addAll( DataDepotPersister.getInstance().getDataDepotFields( dd.getAccountName(), dd.getName() ) );
			// With overwrite the remote depot's id is sent so the remote copy is targeted, or null
			// when none matches; without overwrite the id is always cleared.
			if( _migration.isOverWrite() ){
				DataDepot rd = getRemDepot( dd, _migration.getMigrationUrl(), locale );
				dd.setId( rd != null ? rd.getId() : null );
			}else{
				dd.setId(null);
			}
			try {
			// Send Request
				
				ArrayList params = new ArrayList();
				params.add(dd.toString());
				// The serialized depot is followed by a "DONE" element in the request.
				params.add("DONE");
				ArrayList<String> retVals = GUIServletConnection.sendAnonymousRequest(migrationUrl, "_SDD", params);
				if(retVals != null && retVals.size() > 0 ){
					// A first element of "_X1" is success; otherwise every reply element except
					// "_X0" is recorded as a remote error, and a null or empty reply is a failure.
					if(retVals.get(0).equals( "_X1" )){
						success = true;
					}else{
						for(String s:retVals){
			              if(!StringUtils.equals( "_X0", s ))
			            	  statusCollection.addMigrateEnvError( s );
			            }
						success = false;
					}
				}else{
					success = false;
				}
				if ( !success ) {
					statusCollection.addMigrateEnvError( MessageFormat.format( LocalizedText.getLocalizedString("ERR_MIG_DEPOT", locale), _depot.getName() ) );
				} else {
					statusCollection.addMigrateEnvSuccess( MessageFormat.format( LocalizedText.getLocalizedString("ITEM_SUC_MIG", locale), _depot.getName() ) );
				}
			} catch (Exception e) {
				e.printStackTrace();
				statusCollection.addMigrateEnvError( MessageFormat.format( LocalizedText.getLocalizedString("ERR_MIG_DEPOT", locale), _depot.getName() ) );
			}
			
			statsList.add( statusCollection );
			statusCollection = new MigrationStatusCollection();
		}
		models.put( "MIG_DEPOT_EVENTS" , statsList );
		
		return models;
		
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.migrate.svc.IMigrationService#logUserEvent(java.lang.String, com.norsalor.bridgegate.accountMgt.User, java.lang.String, java.util.Locale)
	 */
	public void logUserEvent( String accountId, User _user, String eventType, Locale locale  ) 
		throws 	CommandExecutionException{
		// Records a "MIGRATION_HISTORY_" event for the account, with the localized completion text
		// formatted with the user's name.
		WebUtil.saveUserEvent( accountId, _user.getId(), "MIGRATION_HISTORY_", MessageFormat.format(LocalizedText.getLocalizedString( "MSG_MIG_COMPLETE_BY", locale ), _user.getUserName() ) );
	}
	
	/**
	 * Connects to remote BG and returns the remote BG version. Version is returned in the first position in the return array.
	 * Status is returned in the second position in the return array.
	 * 
	 * @param evalUrl
	 * @param locale
	 * @return
	 */
	public String getRemoteBGVersion( String evalUrl, Locale locale ) {
		
		// Sends "_BG_REMOTE_VER" with no parameters; never throws, and returns "" when the reply
		// is empty or the request fails.
		ArrayList portalReturnValues = new ArrayList();
		ArrayList params = new ArrayList();
		String version = "";
		try {
			String migrationUrl = TemplateMigrator.validateGuiUrl( evalUrl );
			portalReturnValues = MigrationConnection.sendRequest( migrationUrl, "_BG_REMOTE_VER", params );
			// Size checks guard both positions, so a one-element reply still yields a version with
			// an empty status.
			version = portalReturnValues != null && portalReturnValues.size() > 0 ? (String) portalReturnValues.get( 0 ) : "";
			String status = portalReturnValues != null && portalReturnValues.size() > 1 ? (String) portalReturnValues.get( 1 ) : "";
			// A status of "_X0" posts a connection error but the version read above is still
			// returned.
			if ( "_X0".equals( status ) ) {
				msger.ERR( LocalizedText.getLocalizedString( "ERR_MIGRATE_URL_CONNECT_", locale )+" "+evalUrl, "Error connecting to migration url: "+ evalUrl );
			}
		} catch (Exception e) {
			e.printStackTrace();
			msger.ERR( LocalizedText.getLocalizedString( "ERR_MIGRATE_URL_CONNECT_", locale )+" "+evalUrl, "Error connecting to migration url: "+ evalUrl );
		}
		
		return version;
	}

	@Override
	public Map<String, List<MigrationStatusCollection>> migrateTradingPartners(MigrationModel _migration, String sessAccountId, Locale locale) {
				
		// Migrates each named trading partner of the session's account with its user and key
		// fields, listing one status entry per partner under "MIG_TRADING_PARTNER_EVENTS".
		Map<String, List<MigrationStatusCollection>> models = new HashMap();
		List<MigrationStatusCollection> statsList = new ArrayList();		
		MigrationStatusCollection statusCollection = new MigrationStatusCollection();
		String migrationUrl = TemplateMigrator.validateGuiUrl( _migration.getMigrationUrl() );
		TradingPartnerPersister tpPersister = TradingPartnerPersister.getInstance();
		AdminPersister adPersister = AdminPersister.getInstance();
		// The session account id is turned into an account name once, and that name labels every
		// entry and goes into each request.
		String accountNameForAccountId = adPersister.getAccountNameForAccountId( sessAccountId );
		for(String tp:_migration.getTradingPartnersList()){
			statusCollection.setAccountName( accountNameForAccountId );
			statusCollection.setType( "MIG_TRADING_PARTNER" );
			statusCollection.setNameId( tp );
			
			int userId = tpPersister.getTPUserIdForAccount(tp, sessAccountId);
			// A user id of 0 means no partner user was found, and the entry is added with only its
			// labels and no success or error message.
			if(userId != 0) {
				boolean success = true;
				User user = adPersister.getUser(userId);		
				ArrayList<String> retVals = migrateTP( migrationUrl, accountNameForAccountId, sessAccountId, tp, user, _migration.isOverWrite() );
				if(retVals != null && retVals.size() > 0 ){
					// The reply is judged as in migrateDepots: "_X1" first is success, otherwise
					// every non-"_X0" element becomes a remote error, and null or empty is a
					// failure.
					if(retVals.get(0).equals( "_X1" )){
						success = true;
					}else{
						for(String s:retVals){
			              if(!StringUtils.equals( "_X0", s ))
			            	  statusCollection.addMigrateEnvError( s );
			            }
						success = false;
					}
				}else{
					success = false;
				}
				if ( !success ) {
					statusCollection.addMigrateEnvError( MessageFormat.format( LocalizedText.getLocalizedString("ERR_MIGRATING_TRADING_PARTNER", locale), tp ) );
				}else{
					statusCollection.addMigrateEnvSuccess( MessageFormat.format( LocalizedText.getLocalizedString("ITEM_SUC_MIG_TP", locale), tp ) );
				}
			}
			statsList.add( statusCollection );
			statusCollection = new MigrationStatusCollection();
		}
		models.put( "MIG_TRADING_PARTNER_EVENTS" , statsList );
		return models;
	}
	
	private ArrayList<String> migrateTP(String migrationUrl,
			String accountNameForAccountId, String accountId, String tp,
			User user, Boolean isOverWrite) {
		// Request layout for "_MTP": partner, account name, user name, "Y" or "N" for overwrite,
		// then the key-field string only when it is not blank.
		ArrayList params = new ArrayList();
		params.add( tp );
		params.add( accountNameForAccountId );
		params.add( user.getUserName() );
		params.add( isOverWrite ? "Y" : "N" );
		String fields = getTpKeysAndSearchbles( accountNameForAccountId, tp );
		if(StringUtils.isNotBlank( fields ))
			params.add( fields );
		try {
			return GUIServletConnection.sendAnonymousRequest( migrationUrl, "_MTP", params );
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A failed request returns null, which migrateTradingPartners treats as a failed
		// migration.
		return null;
	}
	
	  private String getTpKeysAndSearchbles( String accountId, String tp ){
		  // Builds the "~"-separated key and flag string for the partner's distinct keys; the
		  // first argument is given the account name by its caller.
		  String fldDelim = "~";
		  TradingPartnerPersister db = TradingPartnerPersister.getInstance();
		  ArrayList keys = db.getDistinctTradingPartnerKeysAndSeachableForAccountNameAndTp( accountId, tp );
	      String retVal = "";
	      retVal = prepareKeyAndValueStr(fldDelim, keys, retVal);
		  return retVal;
	  }
	  
	  public String prepareKeyAndValueStr(String fldDelim, ArrayList keys, String retVal){
		  try{
		        // Each list element is a map from key name to [searchable, unique, value], and
		        // every key adds "|" + key + "~" + searchable + "~" + unique + "~" + value to the
		        // text passed in.
		        for(int i = 0; i < keys.size(); i++){
			        HashMap hm = (HashMap) keys.get( i );
			        Iterator it = hm.keySet().iterator();
			        while(it.hasNext()){
			          String key = (String) it.next();
			          List<String> attributeList = (List)hm.get(key);
			          String searchable = attributeList.get( 0 );
			          String unique = attributeList.get( 1 );
			          String fieldValue = attributeList.get( 2 );
			          retVal += "|" + key + fldDelim + searchable + fldDelim + unique + fldDelim + fieldValue;
			        }
		        }
		  }catch(Exception e){
			  // An entry with fewer than three attributes, or of another type, stops the loop and
			  // the text built so far is returned.
			  e.printStackTrace();
		  }
		  return retVal;
	  }
	  
	  public static void main(String[] args){
		  // Runs the formatter on one key, ACCOUNT_NAME with attributes "N", "N" and " ", which
		  // produces "|ACCOUNT_NAME~N~N~ ".
		  MigrationServiceImpl service = new MigrationServiceImpl();
		  HashMap<String, List<String>> hm = new HashMap<String, List<String>>();
		  List<String> attributeList = new ArrayList<String>();
		  attributeList.add("N");
		  attributeList.add("N");
		  attributeList.add(" ");
		  hm.put("ACCOUNT_NAME", attributeList);
		  ArrayList<HashMap<String, List<String>>> retVal = new ArrayList<HashMap<String, List<String>>>();
		  retVal.add(hm);
		  String value = service.prepareKeyAndValueStr("~", retVal, "");
	  }

	@Override
	public Map<String, List<MigrationStatusCollection>> migrateAccountKeys(MigrationModel _migration, String sessAccountId,
			Locale locale) {
		
		// Migrates account keys given as "key~value" strings, sending each with its local
		// searchable and unique flags and listing one status entry per key under
		// "MIG_ACCOUNT_KEYS_EVENTS".
		Map<String, List<MigrationStatusCollection>> models = new HashMap();
		List<MigrationStatusCollection> statsList = new ArrayList();		
		MigrationStatusCollection statusCollection = new MigrationStatusCollection();
		String migrationUrl = TemplateMigrator.validateGuiUrl( _migration.getMigrationUrl() );
		TradingPartnerPersister tpPersister = TradingPartnerPersister.getInstance();
		AdminPersister adPersister = AdminPersister.getInstance();
		String accountNameForAccountId = adPersister.getAccountNameForAccountId( sessAccountId );
		for(String accountKeyAndValue:_migration.getAccountKeysList()){
			// "REGION~EU" gives key REGION and value EU; "REGION" and "REGION~" both leave one
			// element, because split drops trailing empty strings, so the value becomes "".
			String keyValues[] = accountKeyAndValue.split( "~" );
			String key = keyValues[0];
			statusCollection.setAccountName( accountNameForAccountId );
			statusCollection.setType( "MIG_ACCOUNT_KEYS" );
			statusCollection.setAccountKey( key );
			if(keyValues.length > 1)
				statusCollection.setAccountValue( StringUtils.isNotBlank( keyValues[1] ) ? keyValues[1] : "" );
			else
				statusCollection.setAccountValue( "" );
			
			boolean success = true;
			// The searchable and unique flags of the key are sent along with it
			//
			TradingPartnerInfo info = tpPersister.getAccountKeysAndFields( sessAccountId, key );
			// The flags are joined as searchable + "~" + unique and sent as one parameter.
			String searchbleAndUnique = info.getSearchable()+"~"+info.getUnique();
			ArrayList<String> retVals = migrateAccountKeyAndValue( migrationUrl, accountNameForAccountId, sessAccountId, accountKeyAndValue, _migration.isOverWrite(), searchbleAndUnique );
			// The reply is judged as for depots and trading partners: "_X1" first means success,
			// anything else fails and its non-"_X0" elements are recorded.
			if(retVals != null && retVals.size() > 0 ){
				if(retVals.get(0).equals( "_X1" )){
					success = true;
				}else{
					for(String s:retVals){
		              if(!StringUtils.equals( "_X0", s ))
		            	  statusCollection.addMigrateEnvError( s );
		            }
					success = false;
				}
			}else{
				success = false;
			}
			if ( !success ) {
				statusCollection.addMigrateEnvError( MessageFormat.format( LocalizedText.getLocalizedString("ERR_MIGRATING_ACCOUNT_KEYS", locale), accountKeyAndValue ) );
			}else{
				statusCollection.addMigrateEnvSuccess( MessageFormat.format( LocalizedText.getLocalizedString("ITEM_SUC_MIG_AK", locale), accountKeyAndValue ) );
			}

			statsList.add( statusCollection );
			statusCollection = new MigrationStatusCollection();
		}
		models.put( "MIG_ACCOUNT_KEYS_EVENTS" , statsList );
		return models;
	}
	
	private ArrayList<String> migrateAccountKeyAndValue(String migrationUrl,
			String accountNameForAccountId, String accountId, String accountKeyAndValue, boolean isOverWrite, String searchbleAndUnique) {

		// Request layout for "_MAK": the whole "key~value" string, account name, "Y" or "N" for
		// overwrite, then the flag string; null is returned if the request throws.
		ArrayList params = new ArrayList();
		params.add( accountKeyAndValue );
		params.add( accountNameForAccountId );
		params.add( isOverWrite ? "Y" : "N" );
		params.add( searchbleAndUnique );
		try {
			return GUIServletConnection.sendAnonymousRequest(migrationUrl, "_MAK", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
