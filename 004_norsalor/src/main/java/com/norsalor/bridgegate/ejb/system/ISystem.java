package com.norsalor.bridgegate.ejb.system;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.KeyStoreProperties;
import com.norsalor.bridgegate.RestoreKeystoreProperties;
import com.norsalor.bridgegate.SystemStats;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.bam.ConnectionStats;
import com.norsalor.bridgegate.cache.AccountCache;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.util.CreateJKSData;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Server and cluster administration. Pairs such as refreshCache and refreshLocalCache follow one
 * rule: the "Local" form acts on this server only, and the other acts across all servers in the
 * cluster.
 */
public interface ISystem {

	/**
	 * Returns a string describing the result of a clustering check.
	 */
	String testClustering();
	
	/**
	 * Get ServerLoadStats from the local server
	 * @return ServerLoadStats
	 */
	public ServerLoadStats getServerLoadStats() ;
	
	/**
	 * 
	 * @param stats
	 */
	public void save(Transaction stats);
	
	/**
	 * Get this servers BridgeGateController
	 * @return BridgeGateController
	 */
	public BridgeGateController getBridgeGateController() ;
	
	/**
	 * Get the combined information of SystemStats and BridgeGateController
	 * @return        - SystemStats
	 */
	SystemStats getSystemStats();
	
	/**
	 * Raw HashMap of adapters; key and value types are not fixed by the signature.
	 */
	HashMap getAdapterList();
	
	/**
	 * Refresh BridgeGateController
	 */
	void refreshLocalBridgeGateController ();
	
	/**
	 * Cluster-wide counterpart of refreshLocalBridgeGateController.
	 */
	void refreshBridgeGateController ();

	/**
	 * Refresh local cache
	 * @param acctId  - Account ID that you are working in
	 */
	void refreshLocalCache(String acctId);		
	
	/**
	 * Refresh cache stored across the BridgeGate cluster
	 * @param acctId -Account ID that you are working in
	 */
	void refreshCache(String acctId);	
	
	/**
	 * Refresh license information on this server
	 */
	void refreshLocalLicense();
	
	/**
	 * Refresh license information on all BridgeGate servers
	 */
	void refreshLicenses();
	
	/**
	 * Check disabled schedules on all servers in the BridgeGate cluster
	 */
	void checkDisabledSchedules();
	
	/**
	 * Check disabled schedules on this server
	 */
	void checkLocalDisabledSchedules();
	
	/**
	 * Refresh workflow list for this BridgeGateController
	 */
	void refreshLocalWorkflows();
	
	/**
	 * Refresh workflow lists for all BridgeGateControllers in the cluster
	 */
	void refreshWorkflows();
	
	
	/**
	 * Remotely, run checkServices on all BridgeGate servers in the cluster
	 */
	void checkDisabledServices();
	
	/**
	 * Locally run checkServices
	 */
	void checkLocalDisabledServices();
	
	/**
	 * Clear all predefined pool patterns
	 * @param acctId  - Account ID that you are working in
	 */
	void clearLocalPredefinedPools(String acctId);

	
	/**
	 * Cluster-wide counterpart of clearLocalPredefinedPools for the given account.
	 */
	void clearPredefinedPools(String acctId);
	
	/**
	 * Account cache as seen across the cluster; getLocalAccountCache reads this server only.
	 */
	AccountCache getAccountCache(String acctId);
	
	/**
	 * Reads the account cache on this server only.
	 */
	AccountCache getLocalAccountCache(String acctId);
	
	/**
	 * Used to retrieve a complete list of workflow group names for this server
	 * @return ArrayList     - Key = WFGroup,  Value = List of Workflow Names
	 */
		ArrayList getWfGroupsByAccount(String acctId) ;
		
	/**
	 * Used to retrieve a List of workflow groups for each account scheduled on this server
	 * @param accountName   - Account name
	 * @return List         - of workflow group names ,Key = WFGroup,  Value = List of Workflow Names
	 */
		List<String> getWfGroupNamesForAccountSorted(String accountName);
		
	/**
	 * Used to retrieve a List of workflow names within a group scheduled on this server
	 * @param acctId        - Account ID
	 * @param wfGroup       - WFGroup Name
	 * @return List         - Key = WFGroup,  Value = List of Workflow Names
	 */
		List<String> getWorkflowNamesForWfGroup(String acctId, String wfGroup) throws Exception;
		
		/**
		 *
		 * @param acctId
		 * @param wfGroup
		 * @param includeSubElements
		 * @return
		 * @throws Exception
		 */
		List<String> getWorkflowNamesForWfGroup(String acctId, String wfGroup, boolean includeSubElements) throws Exception;
		
		/**
		 * 
		 * @param acctId
		 * @return
		 * @throws Exception
		 */
		List<String> getWorkflowNamesForAccount(String acctId) throws Exception;
		
		/**
		 * 
		 * @param acctName
		 * @param wfGroup
		 * @param wfName
		 * @return
		 * @throws Exception
		 */
		Workflow getWorkflowByName(String acctName, String wfGroup, String wfName) throws Exception;
	 
		/**
		 * Runs the data archiver as soon as possible
		 * @param acctId - Account ID
		 */
		String runDataArchiver(String acctId);
		
		/**
		 * Runs the data archiver as soon as possible to include workflows contained in the ArrayList
		 * @param acctId    - Account ID if workflowList parameter is null
		 * @param workflowList - List<Schedule> workflows to be included in the Archiver (acctId will be set to null)
		 */
		String runDataArchiver(String acctId, List<Schedule> workflowList);		 
		
	/**
	 * Perform a software upgrade on this server
	 * @param olifansBin - bin version
	 */
		void localPerformSoftwareUpgrade(String olifansBin);

	    	    
		/**
		 * This method retrieves the current revision IDs and puts them in the map for FileSynchronizer
		 */
		HashMap loadRevisionIds();

		
		/**
		 * This method retrieves the current revision IDs on this server and puts them in the map for FileSynchronizer
		 */
		HashMap loadLocalRevisionIds();
		
		/**
		 * Run an arbitrary shell command on this server
		 * @param command - Command to run, as one would enter in the CLI
		 */
		void runLocalSystemCommand(String command);
		
		/**
		 * Run an arbitrary shell command on a remote server
		 * @param serverName - Name of BridgeGate server to run command on
		 * @param command    - Command to run, as one would enter in the CLI
		 */
		void runRemoteSystemCommand(String serverName, String command);
		
		/**
		 * Retrieve a list of all BridgeGate users
		 * @return ArrayList of User objects
		 */
		@SuppressWarnings({ "rawtypes" })
		public ArrayList getAllUsers();

		/**
		 * Send outbound event for a given workflow on local server, using the fileName parameter value as the event str (EVENT_STRING)
		 * @param accountId - the account id
		 * @param fileName  - the event str (EVENT_STRING)
		 */
		public void sendWorkflowEvent(String accountId, String fileName);
		
		/**
		 * Retrieve all workflows within a given workflow group
		 * @param accountId   - Account ID that you are working in
		 * @param wfGroup     - Workflow group to search
		 * @return ArrayList  - List of Workflow objects
		 */
		public ArrayList<Workflow> getWfsByAcct(String accountId, String wfGroup);
		
		/**
		 * Get all routines within a workflow
		 * @param acctId       - Account ID that you are working in
		 * @param wfGroup      - Workflow Group name
		 * @param workflowName - Name of workflow to retrieve
		 * @return          - List<Workflows>
		 */
		public ArrayList<Workflow> getWFsByWfg(String acctId, String wfGroup, String workflowName);

		 
		 /**
		  * Retrieves workflows for a particular account matching a workflow name
		  * @param accountName - Account ID that you are working in
		  * @param wfGroupName - Workflow group to search
		  * @param workflowName - Workflow name to match
		  * @param acctID      - Account ID
		  * @return               - List<Workflows>
		  */
		 public ArrayList<Workflow> getWFByName(String accountName, String wfGroupName, String workflowName, String acctID);

		 /**
		  * Clears the data connection cache on this server only; clearDataConnectionCache is the
		  * cluster-wide form.
		  */
		 public void clearDataConnectionCacheLocal();

		 /**
		  * Downloadable files available on this server.
		  */
		 public List<FileProperties> getLocalDownloadableFilesList();
		 
		 /**
		  * Cluster-wide counterpart of clearDataConnectionCacheLocal.
		  */
		 public void clearDataConnectionCache();
		 
		 /**
		  * Pooled data source properties for this server only.
		  */
		 public List<Properties> getLocalComboPooledDataSourcePropertiesList();
		 
		 /**
		  * Pooled data source properties keyed by each server's load stats, one entry per server.
		  */
		 public Map<ServerLoadStats, List<Properties>> getComboPooledDataSourcePropertiesMap();

		 /**
		  * Downloadable files per server, keyed by server load stats and filtered by the given
		  * file name.
		  */
		 public Map<ServerLoadStats, List<FileProperties>> getDownloadableFilesMap(String fileName);
		 
		 /**
		  * Environment variables of the running server process.
		  */
		 public Map<String, String> getSystemEnv();
		 
		 /**
		  * System properties of the running server process.
		  */
		 public Map<String, String> getSystemProperties();
		 
	/**
	    * This method returns the active Threads
	    * */
	   ActiveThreads getActiveThreads();

	   /**
	    * This method returns the active Threads for selected Server and also that selected serverName
	    * is added to each thread name.
	    * */
	   Map<ServerLoadStats, ActiveThreads> getAllActiveThreads(String accountId);

	   /**
	    * This method returns the Locally active Threads and also that serverName
	    * is added to each thread name.
	    * */
	   ActiveThreads getLocalActiveThreads(String accountId);
	   /**
	    * Determines whether a particular WFGroup exists for a particular account
	    * @param acctId - Account ID to verify against
	    * @param wfGroup - WF Group Name to search for
	    * 
	    * @return - true or false
	    * @throws Exception
	    */
	   public Boolean doesWfGroupExistForAccount(String acctId, String wfGroup, boolean includeSubfolders) throws Exception;
	   
	   /**
	    * Determines whether a particular workflow exists within a workflow group
	    * @param acctId    - Account identifier to search against
	    * @param wfGroup   - Workflow Group to search against
	    * @param workflow  - Workflow Name to search for
	    * @return Boolean  - true or false
	    * @throws Exception
	    */
	   public Boolean doesWorkflowExistForWfGroup(String acctId, String wfGroup, String workflow) throws Exception;
	   
	   /**
	    * Current time on each server in the cluster, combined into one string; the local form
	    * returns this server's time.
	    */
	   public String getServerClusterCurrentTimes();
	   
	   /**
	    * Current time on this server only.
	    */
	   public String getServerCurrentTimeLocal();
	   
	   /**
	    * Connection statistics gathered from every server in the cluster.
	    */
	   public List<ConnectionStats> getAllConnectionStats();
	   
	   /**
	    * Connection statistics for this server only.
	    */
	   public List<ConnectionStats> getLocalConnectionStats();

		/**
		 * Get a list of BridgeGate servers, indicating any servers exceeding the provided max connection threshold.
		 * If max connect threshold values, servers are not displayed
		 * @return List<String> - List of BridgeGate server names
		 */
		List<String> getAllSocketsExceedMax(String threshold);	
		
		/**
		 * Indicates whether this server exceeds the provided max connection threshold.
		 * @return String - result for this server
		 */
		String getLocalSocketsExceedMax(String threshold);
		
		/*
		 * Clear Connection Stats
		 */
	   void clearConnectionStats(String acctId);
	   
		/*
		 * Clear Connection Stats
		 */
	   void clearLocalConnectonStats(String acctId);
	   
		/**
		 * Refresh local Scheduler
		 * Clear server's SchedulerPlugin cache
		 */
	   void refreshLocalScheduler();

		/**
		 * Refresh remote schedulers
		 * Clear SchedulerPlugin cache for all BridgeGate servers cluster
		 */
		void refreshScheduler();
		
		/**
		 * Get BridgeGateController properties for each server in the cluster
		 * @return Map<String, String> - Key is BridgeGate server name, value is current property list
		 */
		public Map<String, String> getBridgeGateControllerProperties();
		
		/**
		 * Removes the named data source from the connection pool
		 * 
		 * @param dataSourceName
		 */
		void removeDSFromPool(String dataSourceName) throws Exception;
		
		
		/**
		   * Get all the Log4J properties from the given box on the clusters
		   * @param map - serverName to get the server information
		   * 
		   * @return Map
		   */
		  Map<String, Object> getLocalLog4jProperties(Map<String, String> map);

		  /**
		   * Get the properies of Background Procesor from the given box on the clusters
		   * @param map
		   * 
		   * @return
		   */
		  Map<String, Object> getLocalBkgrdProc(Map<String, Object> map);

		  /**
		   * Get the properies of Worflow Processor from the given box on the clusters
		   * 
		   * @return
		   */
		  Map<String, Object> getLogWorkflowProperties(Map<String, String> map);
		  
		  /**
		   * Get all the KeyStore Certs
		   * 
		   * @return List<KeyStoreProperties>
		   */
		  List<KeyStoreProperties> getKeyStoreCerts();

		  /**
		   * Reuploads the default JKS onto the given servers on a cluster
		   * @param serverName
		   */
		  void restoreJksOnCluster(String serverName);

		  /**
		   * Reuploads the given default JKS onto all servers on a cluster
		   * @param certFile
		   * @param pathToJks
		   */
		  void uploadJksOnCluster(File certFile, String pathToJks);

		  /**
		   * Creates a JKS on the given server
		   * @param data
		   * @return
		   */
		  Boolean createJksOnCluster(CreateJKSData data);
		  
		  /**
		   * Adds a JKS on the given server
		   * @param jksFile
		   * @param serverName
		   */
		  void addJksOnCluster(File jksFile, String serverName);
		  
		  /**
		   * Adds a P12 or PC12 file to the existing Java Key Store
		   * @param params
		   */
		  void addPFXorPC12ToJks(Map<String, String> params);
		  /**
		   * Downloads the JKS from the specified server
		   * @param data
		   * @return
		   */
		  byte[] downloadJksOnCluster(Map<String, String> data);

		  /**
		   * Deletes a JKS on the given server
		   * @param data
		   */
		  void deleteJksOnCluster(Map<String, String> data);

		  /**
		   * Uploads the given certificate into the keystore on the cluster
		   * @param pathToJKS
		   * @param pathToFile
		   */
		  void uploadCertToKeystoreOnCluster(String pathToJKS, String pathToFile);

		  /**
		   * Loads backupkeystores
		   */
		  public List<RestoreKeystoreProperties> loadBackupKeystores();
		  
		  /**
		   * Returns the filepath of the bridgegate KeyStore
		   * @return
		   */
		  String getJksPath();
		  
		  /**
		   * Retrieve the value of a BridgeGate property
		   * @param property Name of property to retrieve; case in-sensitive
		   * @return String - Value of property requested, or an empty string if property/value not found
		   */
		  String getBridgeGatePropertyValue(String property);
		  
		  /**
		   * Create the specified FTP directory path.
		   * @param user
		   * @return Path
		   */
		  Path createFTPDir(User user);
		  
		  /**
		   * Calculates the number of files remaining for a given service.
		   * @param service
		   * @return
		   * @throws Exception
		   */
		  Tuple2<Long, Boolean> getRemainingFilesForRealTimeFileAdapterService(Service service) throws Exception;
		  
		  /**
		   * Validates the Password Entered is correct
		   * @param pathToJKSBackup
		   * @param password
		   * @return
		   */
		  Map<String, Object> validateBackupKSPassword(String pathToJKSBackup, String password);
		  
		  /**
		   * Uploads JKS and Updates Path information
		   * @param pathToKeyStoreToUpload
		   * @param jksPass
		   */
		  void uploadJKSandUpdatePaths(String pathToKeyStoreToUpload, String jksPass);
		  
		  /**
		   * This method will validate the PKCS12 that was uploaded.
		   * @param pathToKeyStoreToUpload
		   * @param jksPass
		   */
		  Map<String, Object> validatePK12File(final String pathToKeyStoreToUpload, final String jksPass);
		  
		  
		  /**
		   * This method will validate the PEM and Certificate 
		   * @param certProps
		   * @return
		   */
		  Map<String, Object> validatePEMandCERFile(String certProps, String privateProps, String password);
		  
		  /**
		   * This method will validate the CERT and Private Key
		   * @param certProps
		   * @return
		   */
		  Map<String, Object> validateCRTandKEY(String certProps, String privateProps, String chainProps, String password, String alias);
		  
		  
		  /**
		   * Clears the TPI cache on all servers; clearTPICacheLocal clears this server only.
		   */
		  void clearTPICache();
		  
		  /**
		   * Clears the TPI cache on this server only.
		   */
		  void clearTPICacheLocal();
		  
		  /**
		   * Clears the account key cache for the named account on all servers; the Local form acts
		   * on this server only.
		   */
		  void clearAccntKeyCache(String acctName);
		  
		  /**
		   * Clears the account key cache for the named account on this server only.
		   */
		  void clearAccntKeyCacheLocal(String acctName);
		  
	/*
	   * Triggers the purge of data history
	   * The returnString will give you the subsequent message
	   */
	  public String purgeDataHistory();
	  
	  /**
	   * Used to calculate how many files are left to process before the given schedule ends
	   * @param sched
	   * @return
	   * @throws Exception
	   */
	  Tuple2<Long, Boolean> getRemainingFilesForSchedule(Schedule sched) throws Exception;
	  
	  /**
	   * Uploads a CER or DER certificate into the keystore, taking its parameters as a string map
	   * and returning a result map.
	   */
	  Map<String, Object> uploadCerOrDerToKS(Map<String, String> data);
	  
	  /**
	   * Uploads CRT and Private Key.
	   * @param data
	   * @return
	   */
	  Map<String, Object> uploadCrtCpmOrKey(Map<String, String> data);
	  
	  /**
	   * Updates PEM and Private Key.
	   * @param data
	   * @return
	   */
	  Map<String, Object> updatePEMAndPrivateKey(Map<String, String> data);
	  
}
