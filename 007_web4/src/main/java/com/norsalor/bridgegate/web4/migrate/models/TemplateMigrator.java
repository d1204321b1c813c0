package com.norsalor.bridgegate.web4.migrate.models;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.oam.synchronizer.FileStats;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TemplateMigrator {
	public TemplateMigrator() {
		super();
	}
	
	/**
	 * This method verifies a template exists on the Migration server.  This method also checks
	 * if the Migration server is up and running.
	 * 
	 * @param wfFileStats
	 * @return
	 */
	public static boolean verifyTemplate(String migrationUrl, FileStats wfFileStats, Locale userLocale) throws CommandExecutionException {
		// Sends the "_AR" request with the template's relative path as the only parameter.
		try {
			ArrayList returnValues = new ArrayList();
			ArrayList arParams = new ArrayList();
			arParams.add(wfFileStats.getRelativePath());
			returnValues = MigrationConnection.sendRequest(migrationUrl, "_AR", arParams);
			// A null or empty reply falls through to return false, the same as any status other
			// than "_X0".
			if (returnValues != null && (returnValues.size() > 0)) {
				String status = (String)returnValues.get(0);
				// "_X0" means the template already exists on the Migration server.
				if ("_X0".equals(status)) { 
					return true;
				}
				else {
					return false;
				}
			}
		}catch (Exception connectExc) {
			connectExc.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_MIGRATE_URL_CONNECT_", userLocale) + migrationUrl);
		}
		return false;
	}
	
	/**
	 * This static method migrates a specific set of templates.
	 * 
	 * @param migrationModel
	 * @param userLocale
	 * @return
	 * @throws CommandExecutionException
	 */
	public static MigrationStatusCollection migrateTemplates(MigrationModel migrationModel, Locale userLocale) throws CommandExecutionException {
		// A null model throws a message-less exception instead of returning a status.
		if (migrationModel != null) {
			ArrayList reqParameters = new ArrayList();
			IFile fileFacade = null;
			List<FileStats>templateList = migrationModel.getTemplateList();
			MigrationStatusCollection migStatus = migrationModel.getMigrationStatusCollection();
			
			String migrationUrl = migrationModel.getMigrationUrl();
			String workFlowGroup = migrationModel.getWorkFlowGroupName();
			String workFlow = migrationModel.getWorkFlowName();
			String scheduleName = migrationModel.getScheduleName();
			String accountName = migrationModel.getAccountName();
			String message = "";
			
			String fileKeyCode = migrationModel.getKey();
			String fileType = migrationModel.getType();
			boolean overWrite = migrationModel.isOverWrite();
			boolean migrateSchedules = true;
			try {
				fileFacade = SystemManager.getFileEJB();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_FILE_EJB_GET_HANDLE_", userLocale) + ex.getMessage(), ex);
			}
			
			// An empty list only records a type-specific error; the loop below then does nothing
			// and the same status is returned.
			if (templateList.size() < 1) {
				if ("WORKFLOW_GROUP_TYPE".equals(fileType) || "WORKFLOW_TYPE".equals(fileType)) {
					migStatus.addCurrentEnvError(LocalizedText.getLocalizedString("FRG_NO_WKFLOS_FOUND_FOR_", userLocale) + " " + accountName);
				}
				if ("INBOUND_TYPE".equals(fileType)) {
					migStatus.addCurrentEnvError(LocalizedText.getLocalizedString("LBL_NO_IN_TEMPLATES_FOUND", userLocale));
				}
				if ("OUTBOUND_TYPE".equals(fileType)) {
					migStatus.addCurrentEnvError(LocalizedText.getLocalizedString("LBL_NO_OUT_TEMPLATES_FOUND", userLocale));
				}
				if ("SCHEDULE_TYPE".equals(fileType)) {
					migStatus.addCurrentEnvError(LocalizedText.getLocalizedString("BOX_NO_SCHED_FOUND", userLocale));
				}
			}
			for (int i=0; i<templateList.size(); i++) {
				ArrayList returnValues = new ArrayList();
				FileStats wfFileStats = templateList.get(i);
				String path = wfFileStats.getPath();
				String fileName = wfFileStats.getName();
				String file = "";
				// With a workflow or schedule name set, only the file whose name matches that name
				// plus ".xml", ignoring case, is migrated; the rest are skipped.
				if ((workFlow != null) && ("WORKFLOW_TYPE".equals(fileType)) && (!fileName.equalsIgnoreCase(workFlow + ".xml"))) {
					continue;
				}
				if ( (scheduleName != null) && ("SCHEDULE_TYPE".equals(fileType)) && (!fileName.equalsIgnoreCase(scheduleName + ".xml"))) {
					continue;
				}
				
				try {
					file = fileFacade.getFile(path, 0);
				} catch (Exception ex) {
					ex.printStackTrace();
					migStatus.addCurrentEnvError(LocalizedText.getLocalizedString("ERR_LOCATING_", userLocale) + fileName + LocalizedText.getLocalizedString("_ERR_SURE_FILE_EXISTS", userLocale));
					continue;
				}
				if (file == null) {
					migStatus.addCurrentEnvError(LocalizedText.getLocalizedString(fileKeyCode, userLocale) + fileName + LocalizedText.getLocalizedString("_ERR_NOT_FOUND", userLocale) + LocalizedText.getLocalizedString("_ERR_SURE_FILE_EXISTS", userLocale));
					continue;
				}else {
					// Successfully found on the current portal.
					migStatus.addCurrentEnvSuccess(LocalizedText.getLocalizedString(fileKeyCode, userLocale) + fileName + LocalizedText.getLocalizedString("_FRG_FOUND", userLocale));
				}
				
				// When overwriting is off, a template already present on the target is reported and
				// skipped; the later templates in the list are still processed.
				if (!overWrite) { 
					boolean valid = verifyTemplate(migrationUrl, wfFileStats, userLocale);
					if (valid) { 
						// File was found no need to migrate the file again.
						message = MessageFormat.format(LocalizedText.getLocalizedString("REM_FILE_EXISTS", userLocale), wfFileStats.getRelativePath());
						migStatus.addMigrateEnvSuccess(message);
						continue;
					}
				}
				try {
					// Start Parameters for requests. The following parameters must be set in
					// this order.
					reqParameters.add(accountName);		// Parameter 1 the account name.
					reqParameters.add(workFlowGroup);		// Parameter 2 the work flow group name.
					if (workFlow != null && workFlow.length() != 0) {
						reqParameters.add(workFlow);
					}else { 
						// Parameter 3 - workflow name, taken from the file name without its extension.
						reqParameters.add(fileName.substring(0, fileName.length()-4));
					}
					reqParameters.add(migrateSchedules + "");	// Parameter 4 - must be set to true for this call.
					
					// The file type picks the folder under account and workflow group; a type
					// matching none of these adds no fifth parameter.
					if ( ("WORKFLOW_GROUP_TYPE".equals(fileType)) || ("WORKFLOW_TYPE".equals(fileType)) ) {
						// Parameter 5 - workflow path.
						reqParameters.add(accountName + File.separatorChar + workFlowGroup + File.separatorChar + fileName);
					}
					if ("INBOUND_TYPE".equals(fileType)) {
						// Parameter 5 - template path.
						reqParameters.add(accountName + File.separatorChar + workFlowGroup + File.separatorChar + "inbound_templates" + File.separatorChar + fileName);
					}
					if ("OUTBOUND_TYPE".equals(fileType)) {
						// Parameter 5 - template path.
						reqParameters.add(accountName + File.separatorChar + workFlowGroup + File.separatorChar + "outbound_templates" + File.separatorChar + fileName);
					}
					if ("SCHEDULE_TYPE".equals(fileType)) {
						// Parameter 5 - schedule path.
						reqParameters.add(accountName + File.separatorChar + workFlowGroup + File.separatorChar + ScheduleTemplateMaintenance.SCHEDULES_FOLDER + File.separatorChar + fileName);
					}
					
					StringBuffer fileBuffer = new StringBuffer(file);
					
					// Content of up to 10000 characters goes in one parameter; larger content is
					// split into chunks each followed by "MORE", with the last piece followed by
					// "DONE".
					if (fileBuffer.toString().length() <= 10000) {
						reqParameters.add(fileBuffer.toString());
						//The "DONE" flag must be passed when this parameter is the last one!
						reqParameters.add("DONE");
					}
					else {
						String fileSubstring;
						while (fileBuffer.toString().length() > 10000) {
							// Each chunk is 9999 characters, not 10000. For 25000 characters: two
							// chunks of 9999, then a 7002-character tail with "DONE".
							fileSubstring = fileBuffer.substring(0, 9999);
							fileBuffer.delete(0, 9999);
							reqParameters.add(fileSubstring);//Add each part of the file.
							reqParameters.add("MORE");//Add the "MORE"
						}
						reqParameters.add(fileBuffer.toString());
						//The "DONE" flag must be passed when this parameter is the last one!
						reqParameters.add("DONE");
					}
				
				}catch (Exception ex) {
					ex.printStackTrace();
					throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_FILE_GET_STAT_", userLocale) + ex.getMessage(), ex);
				}

				try {
					returnValues = MigrationConnection.sendRequest(migrationUrl, "_A", reqParameters);
					if (returnValues != null && returnValues.size() > 0) {
						String messageType = (String)returnValues.get(0);
						// Here "_X0" marks the migration as an error; "_X1" is success. Any other
						// reply records nothing for this file.
						if ("_X0".equals(messageType)) { 
							migStatus.addMigrateEnvError(LocalizedText.getLocalizedString(fileKeyCode, userLocale) + fileName + " " + LocalizedText.getLocalizedString("ERR_MIGRATED_", userLocale));
						}else if ("_X1".equals(messageType)) {
							message = MessageFormat.format(LocalizedText.getLocalizedString("ITEM_SUC_MIG", userLocale), fileName);
							migStatus.addMigrateEnvSuccess(message);
						}
					}
				}catch (Exception connectExc) {
					connectExc.printStackTrace();
					throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_MIGRATE_URL_CONNECT_", userLocale) + migrationUrl);
				}
				// The list is shared across iterations, so it is cleared after each send. Paths
				// that continue earlier do not reach this, but they also add nothing.
				reqParameters.clear();
			}
			return migStatus;
		}
		else {
			throw new CommandExecutionException();
		}
	}
	
	/**
	 * Validate the portal's URL that will be migrating to the Migration server URL.  If the
	 * param is null or is not set then it is returned unchanged.  If the Migration URL is not
	 * defined with the protocol then the "http://" protocol will be prefixed to the URL.  This 
	 * static method also removes any trailing URL pattern and reduces the Migration Object URL
	 * to the lowest common denominator.
	 * 
	 * @param migrationUrlBeforeValidate
	 * @return
	 */
	public static String validateMigrationObjectUrl(String migrationUrlBeforeValidate) {
		int index;
		if ((migrationUrlBeforeValidate == null) || (migrationUrlBeforeValidate.length() <= 0)) {
			return migrationUrlBeforeValidate;
		}
		if ( !(migrationUrlBeforeValidate.startsWith("http://")) && !(migrationUrlBeforeValidate.startsWith("https://")) ) migrationUrlBeforeValidate = "http://"+migrationUrlBeforeValidate;
		
		index = migrationUrlBeforeValidate.indexOf("/",migrationUrlBeforeValidate.indexOf("://")+3);
		if (index != -1) migrationUrlBeforeValidate = migrationUrlBeforeValidate.substring(0,index);
		
		migrationUrlBeforeValidate += "/migrationObject";
		return migrationUrlBeforeValidate;
	}
	
	/**
	 * Validate the portal's URL that will be migrating to the Migration server URL.  If the
	 * param is null or is not set then it is returned unchanged.  If the Migration URL is not
	 * defined with the protocol then the "http://" protocol will be prefixed to the URL.  This 
	 * static method also removes any trailing URL pattern and reduces the Migration URL
	 * to the lowest common denominator.
	 * 
	 * @param migrationUrlBeforeValidate
	 * @return
	 */
	public static String validateMigrationUrl(String migrationUrlBeforeValidate) {
		int index;
		if ((migrationUrlBeforeValidate == null) || (migrationUrlBeforeValidate.length() <= 0)) {
			return migrationUrlBeforeValidate;
		}
		if ( !(migrationUrlBeforeValidate.startsWith("http://")) && !(migrationUrlBeforeValidate.startsWith("https://")) ) migrationUrlBeforeValidate = "http://"+migrationUrlBeforeValidate;
		
		index = migrationUrlBeforeValidate.indexOf("/",migrationUrlBeforeValidate.indexOf("://")+3);
		if (index != -1) migrationUrlBeforeValidate = migrationUrlBeforeValidate.substring(0,index);
		
		migrationUrlBeforeValidate +="/migration";
		return migrationUrlBeforeValidate;
	}
	
	/**
	 * Validate the portal's GUI URL.  If the param is null or is not set then it is returned
	 * unchanged.  If the URL is not defined with the protocol then the "http://" protocol will
	 * be prefixed to the URL.  This static method also removes any trailing URL pattern and
	 * reduces the URL to the lowest common denominator.
	 * 
	 * @param gatewayUrlBeforeValidate
	 * @return
	 */
	public static String validateGuiUrl(String gatewayUrlBeforeValidate) {
		int index;
		if ((gatewayUrlBeforeValidate == null) || (gatewayUrlBeforeValidate.length() <= 0)) {
			return gatewayUrlBeforeValidate;
		}
		if ( !(gatewayUrlBeforeValidate.startsWith("http://")) && !(gatewayUrlBeforeValidate.startsWith("https://")) ) gatewayUrlBeforeValidate = "http://"+gatewayUrlBeforeValidate;
		
		index = gatewayUrlBeforeValidate.indexOf("/",gatewayUrlBeforeValidate.indexOf("://")+3);
		if (index != -1) gatewayUrlBeforeValidate = gatewayUrlBeforeValidate.substring(0,index);
		
		gatewayUrlBeforeValidate +="/portal/gui";
		return gatewayUrlBeforeValidate;
	}

	/**
	 * This static method checks that the migration URL is well formed.
	 * 
	 * @param migrationUrl
	 * @param userLocale
	 * @return
	 */
	public static String testUrlConnection(String migrationUrl, Locale userLocale) {
		try {
			new URL(migrationUrl);
		}catch(MalformedURLException me) {
			 return LocalizedText.getLocalizedString("ERR_MIGRATE_URL_MALFORMED", userLocale);
		}
		return null;
	}
}
