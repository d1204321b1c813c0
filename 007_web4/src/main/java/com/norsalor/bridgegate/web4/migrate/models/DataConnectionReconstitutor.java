package com.norsalor.bridgegate.web4.migrate.models;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.DataConnection;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

public class DataConnectionReconstitutor {
	public static ArrayList reconstituteDataConnection(String dataConnections, String license) {
		ArrayList connections = new ArrayList();

		// return empty list
		if (dataConnections == null || dataConnections.length() == 0) {
			// Null or empty input gives an empty list, and nothing is registered.
			return connections;
		}

		try {
			String completeDataConnection = "";
			while (true) {
				// delete the beginning character
				dataConnections = dataConnections.substring("\u001d".length());

				// set the data data connection to empty so it resets each loop
				// through
				completeDataConnection = "";

				// this is the end of the loop, its the last data connection
				if (dataConnections.indexOf("\u001d") == -1) {
					// get the whole string of data
					completeDataConnection = dataConnections;

					// get the name we need to decode
					String connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf(("\u001e")));

					// data connection account name augment
					String connectionAcc = "%7BACCOUNT_NAME%3D" + license + "%2C";

					// get the values we need to decode
					String connectionData = completeDataConnection.substring(completeDataConnection.indexOf("\u001e") + "\u001e".length())
							.replaceFirst("%7B", connectionAcc);
					DataConnection dc = new DataConnection(URLDecoder.decode(connectionName, "UTF-8"), URLDecoder.decode(connectionData, "UTF-8"));

					connections.add(dc);
					BridgeGateController.getInstance().setPredefinedSettings(license, dc);
					break;
				}

				// get the string of data up to the next separator character
				completeDataConnection = dataConnections.substring(0, dataConnections.indexOf("\u001d"));

				// get out from under the character
				dataConnections = dataConnections.substring(dataConnections.indexOf("\u001d"));

				// get the data connection name - we need to decode
				String connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf(("\u001e")));

				// data connection account name augment
				String connectionAcc = "%7BACCOUNT_NAME%3D" + license + "%2C";

				// get all the data - we need to decode
				String connectionData = completeDataConnection.substring(completeDataConnection.indexOf("\u001e") + "\u001e".length()).replaceFirst(
						"%7B", connectionAcc);
				DataConnection dc = new DataConnection(URLDecoder.decode(connectionName, "UTF-8"), URLDecoder.decode(connectionData, "UTF-8"));

				// add it to the list
				connections.add(dc);
				BridgeGateController.getInstance().setPredefinedSettings(license, dc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return connections;
	}
	
	/**
	 * This returns the local connections that the migrate list does not contain, using
	 * DataConnection equality and keeping the local order. A null local list gives an empty
	 * result, but the migrate list must not be null.
	 */
	public static ArrayList compareDataConnections(ArrayList migrateEnvDataConnections, ArrayList localEnvDataConnections)throws Exception{
		DataConnection localDc = null;
		ArrayList connectionsToAdd = new ArrayList();
		
		if(localEnvDataConnections == null ){
			localEnvDataConnections = new ArrayList();
		}
		for(Iterator itr = localEnvDataConnections.iterator(); itr.hasNext();){
		 localDc = (DataConnection)itr.next();
		 if(!migrateEnvDataConnections.contains(localDc)){
			 connectionsToAdd.add(localDc);
		 }
		}		
		return connectionsToAdd;
	}
}
