package com.norsalor.bridgegate;

import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotField;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.util.UID;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base template parser. Holds a soft-referenced cache of parsers keyed by file name
 * and handles reconciliation of fields with their data depots.
 */
public class TemplateXMLParser implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	protected String accountName = "";

	protected boolean saveTemplate = false;

	protected boolean saveReportableFields = false;

	protected DataDepot reportableFieldsDepot = null;

	protected List<DataDepot> depots = null;

	/**
	 * Values are soft references, so an entry's parser may be reclaimed under memory pressure and
	 * a lookup then misses.
	 */
	protected static Map <String,SoftReference> cachedTemplateMap = Collections.synchronizedMap(new HashMap<String,SoftReference>());

	/**
	 * Flag indicates if the current usage of the parser is in GUI mode.
	 * While set, parsers are neither put into nor served from the cache.
	 */
	private static boolean isGUI = false;


	/**
	 * On any exception depots keeps its previous value, which may still be null.
	 */
	protected  void refreshDataDepots(boolean isServerMode){
		try {
			if(isServerMode){
				depots = DataDepotPersister.getInstance().getDataDepots(accountName);
			}
			else{
				// Get Data Depots from GUI Session
				depots= (List<DataDepot>) SessionBase.getAttribute("DATA_DEPOT");
			}	
		} catch (Exception e) {
			// no op
		}
	}

	/**
	 * Flag to indicate that we are operating in GUI mode and templates should not be cached.
	 */
	public static void setIsGUI(){
		isGUI=true;
	}

	/**
	 * Flag to indicate that we are not operating in GUI mode and templates can be cached.
	 */
	public static void resetIsGUI(){
		isGUI=false;
	}	

	public static void clearCache(){
		cachedTemplateMap.clear();
	}

	/**
	 * Returns a clone so callers cannot change the cached instance; returns null on a miss, a
	 * reclaimed reference, GUI mode or a clone failure.
	 */
	public static InputTemplateXMLParser getInputTemplateXMLParser(String fileName){
		try {			
			Object cached = cachedTemplateMap.get(fileName);
			if(!isGUI && cached instanceof SoftReference){
				SoftReference softRef = (SoftReference)cached;
				Object refObj = softRef.get();
				if(refObj instanceof InputTemplateXMLParser){
					return (InputTemplateXMLParser)((InputTemplateXMLParser)refObj).clone();
				}
			}
		} catch (Exception ex){
			Log.debug(TemplateXMLParser.class,() ->  " getInputTemplateXMLParser() fileName=" + fileName + " error: " + ex.getMessage());
		}
		return null;
	}

	public static void removeFromCache(String fileName){
		cachedTemplateMap.remove(fileName);
	}

	public static OutputTemplateXMLParser getOutputTemplateXMLParser(String fileName){
		// Outbound parsers are not cached.
		return null;
	}

	/**
	 * A clone failure is logged and the template is simply left uncached.
	 */
	public static void cacheTemplate(String fileName, TemplateXMLParser tmp){
		try {
			if(!isGUI){
				// Cache a clone rather than the caller's instance
				cachedTemplateMap.put(fileName,new SoftReference<>(tmp.clone()));
			}
		} catch (CloneNotSupportedException cnse) {
			Log.debug(TemplateXMLParser.class, "Error cloning TemplateXMLParser: " + fileName + cnse.getMessage());
			cnse.printStackTrace();
		}
	}

	/**
	 * Outside server mode, migration runs only when the account is in the session's server account
	 * cache.
	 */
	private boolean processReportableFields(boolean serverMode) {
		boolean process = true;
		if (serverMode==false && !SessionBase.getServerAccountCache().contains(accountName))
			process = false;
		return process;
	}

	/**
	 * Looks up the depot named "reportablefields" once per parser and keeps it. If several match,
	 * the last one in the list wins. When none exists a new depot is created with a fresh ID and
	 * flagged for saving. The loop assumes depots is not null after the refresh.
	 */
	private DataDepot getReportableFieldsDataDepot(boolean serverMode) {
		if (reportableFieldsDepot==null){
			//If we don't have a Depot yet check to see if one already exists
			refreshDataDepots(serverMode);
			for(int i=0; i<depots.size(); i++){
				DataDepot dd = depots.get(i);
				if(dd!=null && dd.getName()!=null && "reportablefields".equals(dd.getName())){
					reportableFieldsDepot= depots.get(i);
				}
			}
			
			if (reportableFieldsDepot==null){
				// Not found in Data Depots, create it
				reportableFieldsDepot = new DataDepot("reportablefields");
				reportableFieldsDepot.setAccountName(accountName);
				reportableFieldsDepot.setId(UID.getUID());				
				saveReportableFields=true;

			} 
		}
		return reportableFieldsDepot;
	}

	/**
	 * When several depot fields share the report name, the last match is used. A missing field is
	 * added as ALPHA and the depot is flagged for saving. The field then stops being a report
	 * field and points at the depot field by ID and name. It always returns true.
	 */
	private boolean migrateReportableField(Field field) {

		boolean success = false;
		
		DataDepotField migrateField = null;
		
		
		//Now lets find if the field is in the DataDepot reportablefields
		boolean found = false;
		for (DataDepotField reportableFieldsDepotFld : getReportableFieldsDataDepot(BridgeGateController.getInstance().isServerMode()).getFields()) {
			if(reportableFieldsDepotFld!=null && reportableFieldsDepotFld.getFieldName()!=null && field.getReportFieldName()!=null &&
					field.getReportFieldName().equals(reportableFieldsDepotFld.getFieldName())){
				found = true;
				migrateField = reportableFieldsDepotFld;
			}
		}
		//If the field was not found we will need to create it in the Data Depot 
		if (found==false){
			migrateField = new DataDepotField();
			migrateField.setDataType("ALPHA");
			migrateField.setFieldName(field.getReportFieldName());
			saveReportableFields = true;
			reportableFieldsDepot.getFields().add(migrateField);
		}
		//Clear report field settings and point the field at the depot field
		field.setReportField(false);
		field.setReportFieldName(null);
		field.setLogField(true);
		field.setDataDepotFieldID(String.valueOf(migrateField.getId()));
		field.setDataDepotID(String.valueOf(reportableFieldsDepot.getId()));
		field.setDataDepot(reportableFieldsDepot.getName());
		field.setDataDepotField(migrateField.getFieldName());
		// now the template has to be saved
		if(BridgeGateController.getInstance().isServerMode()){
			saveTemplate = true;
		}
		success = true;
		return success;
	}

	/**
	 * Save Reportable Fields
	 * Saves the reportablefields Data Depot after the report fields have been migrated to the Data Depot format
	 * 
	 * @throws BridgeGateException
	 */
	protected boolean saveReportableFields() throws BridgeGateException
	{
		boolean success = false;

		try
		{

			// Server Mode saves the Data Depot directly
			if(BridgeGateController.getInstance().isServerMode()){
				DataDepotPersister.getInstance().saveDataDepot(reportableFieldsDepot);
				success = true;
			} 
			// Migrate Report Fields from inside the GUI
			else {
				success = saveDataDepotViaSrvlt(reportableFieldsDepot);	

				// Update Data Depots in Session
				depots = getDataDepotsFmSrvlt();
				if (depots==null){
					depots = new ArrayList<DataDepot>();
				}
				//Save in session
				SessionBase.setAttribute("DATA_DEPOT",depots);


			}			
			return success;
		} catch (BridgeGateException bge){
			throw new BridgeGateException("Could not migrate template",bge);
		} catch (Exception e) {
			throw new BridgeGateException("Unknown error migrating reportable fields",e);
		}
	}

	/**
	 * Does nothing when processReportableFields says not to process.
	 */
	public void migrateReportableFields(Field field)throws BridgeGateException {

		if (processReportableFields(BridgeGateController.getInstance().isServerMode())) {
			migrateReportableField(field);
		}

	}

	/**
	 * The reply starts with a count, or "_X0" when there are no depots. Each description can
	 * continue over parts that follow a "MORE" marker, for example "a","MORE","b","END" gives
	 * "ab". Errors are printed and whatever list exists at that point is returned.
	 */
	public List<DataDepot> getDataDepotsFmSrvlt(){

		List<DataDepot> ddList = new ArrayList<DataDepot>();
		try
		{
			ArrayList params = new ArrayList();
			params.add(accountName);

			ArrayList portalReturnValues = GUIServletConnection.sendRequest("_RDD",params);

			Iterator<String> iterator = portalReturnValues.iterator();
			// First value is the number of Data Depot objects
			String response = iterator.next();
			if( response.equals("_X0") ){
				return ddList;
			}
			int size = Integer.parseInt(response);

			// Set as size of Data Depots
			String[] ddDescriptions = new String[size];
			ddList = new ArrayList<DataDepot>();
			int i;
			// Loop over first set of return values
			for(i=0; i<size; i++){
				// Parse First Part
				String desc = iterator.next();
				// Continuation parts are preceded by MORE
				while(iterator.next().equals("MORE")){
					desc+=iterator.next();
				}
				ddDescriptions[i]=desc;
			}	
			// Now Lets Parse Desc
			for(i=0; i<size; i++){
				DataDepot dd = DataDepot.parse(ddDescriptions[i]);
				ddList.add(dd);
			}

		}catch (Exception e) {
			// There was a problem trying to fetch the Data Depots from the servlet
			e.printStackTrace();			
		}			
		return ddList;
	}

	/**
	 * The trailing "DONE" parameter is padding for the request. On any reply other than "_X1", the
	 * exception thrown is caught here, so the caller just gets false.
	 */
	public boolean saveDataDepotViaSrvlt(DataDepot dd) throws BridgeGateException {
		boolean success = false;
		// Make serialized Data Depot			

		try {
			ArrayList params = new ArrayList();
			params.add(dd.toString());
			// Add extra value incase of failure
			params.add("DONE");

			ArrayList<String> retVals = GUIServletConnection.sendRequest("_SDD",params);
			if (retVals != null && retVals.size()>0){
				// see if its X1
				if(retVals.get(0).equals("_X1")){
					success = true;
				} else {
					success = false;
					throw new BridgeGateException(retVals.get(1));
				}
			} else {
				success = false;
				throw new BridgeGateException("No response saving data depot");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Finds the first depot with that exact ID; returns null for a null id or list.
	 */
	private DataDepot getDepotFromListByID(List<DataDepot> depots, String id) {
		DataDepot depot = null;
		if (id != null && depots!=null) {
			for (DataDepot d:depots) {
				if (d != null && id.equals(d.getId())) {
					depot = d;
					break;
				}
			}
		}
		return depot;
	}
	
	/**
	 * The name must match exactly and the depot must also belong to this parser's account.
	 */
	private DataDepot getDepotFromListByName(List<DataDepot> depots, String name) {
		DataDepot depot = null;
		if (depots!=null && name != null && accountName != null) {
			for (DataDepot d:depots) {
				if (d != null && name.equals(d.getName()) && accountName.equals(d.getAccountName())) {
					depot = d;
					break;
				}
			}
		}
		return depot;
	}

	/**
	 * A match by ID wins, and names that differ are then rewritten from the depot, ignoring case.
	 * Without an ID match, name lookup is tried and the IDs are refilled. Any change sets
	 * saveTemplate. A field with neither ID nor depot name is left untouched.
	 */
	public void reconcileDataDepots(Field field) {
		/*
		 * Access Data Depots via field depot ID or depot name (prefer ID)
		 * Check occurred in the following order:
		 * 1. Does depot exist for given ID?
		 * 		YES: Field found in Depot with given ID
		 * 		NO: Use depot name to get ID
		 * 2. Does depot exist for given name?
		 * 		YES: Field found in Depot with given name
		 * 		NO: Log it
		 */

		// Assume not found initially
		DataDepot depot = null;
		DataDepotField ddField = null;

		boolean isServerMode = BridgeGateController.getInstance().isServerMode();

		// Load the depots list
		refreshDataDepots(isServerMode);

		if (field.getDataDepotID() != null || field.getDataDepot() != null) {
			depot = getDepotFromListByID(depots, field.getDataDepotID());
			if (depot != null) {
				// Given name does not match Depot name
				if( depot.getName().equalsIgnoreCase(field.getDataDepot())==false ){
					this.saveTemplate = true;
					field.setDataDepot(depot.getName());
				}
				// Double check depot field too
				ddField = depot.getFieldByID(field.getDataDepotFieldID());
				if (ddField != null) {
					// Given name does not match Depot field name
					if( ddField.getFieldName().equalsIgnoreCase(field.getDataDepotField())==false ){
						this.saveTemplate=true;
						field.setDataDepotField(ddField.getFieldName());
					}
				} else {
					// Double check field incase of name update
					ddField = depot.getFieldByName(field.getDataDepotField());
					if (ddField != null) {
						this.saveTemplate=true;
						field.setDataDepotFieldID(ddField.getId());
					}
				}
			} else {
				// Check by name for Data Depot
				depot = getDepotFromListByName(depots, field.getDataDepot());

				// Unlike the ID path, a match here always sets saveTemplate, even when nothing
				// changes.
				if (depot != null) {
					// Double check depot field too
					ddField = depot.getFieldByID(field.getDataDepotFieldID());
					if (ddField != null){
						// Refresh by depot field too
						field.setDataDepotField(ddField.getFieldName());
						// Ensure depot info matches
						field.setDataDepot(depot.getName());
						field.setDataDepotID(depot.getId());
						this.saveTemplate=true;
					} else {
						// Double check field incase of name update
						ddField = depot.getFieldByName(field.getDataDepotField());
						if (ddField != null) {
							// Ensure depot info and field ID match
							field.setDataDepot(depot.getName());
							field.setDataDepotID(depot.getId());
							field.setDataDepotFieldID(ddField.getId());
							this.saveTemplate = true;
						}
					}
				} else {
					// No depot matches by ID or name
					if( field != null &&
							field.getDataDepotFieldID()!= null && 
							field.getDataDepot()!= null ){	

						StringBuffer sb = new StringBuffer();
						sb.append("Depot not found by name: ").append(field.getDataDepot()).append(" or ID: ").append(field.getDataDepotFieldID());
						sb.append(" in Account: ").append(accountName);
						sb.append(" depot list ").append(depots!=null ? "size=" + depots.size() : "is null");
						
						
						Log.debug(this.getClass(),sb.toString());						
						
					}
				}
			}
		}

	}
}
