/*
 * Declares the server-administration operations the web layer uses: cluster-wide statistics and
 * clock times, a configuration refresh and file listings for one server, and data source pool
 * properties and removal. Results come back as raw models, strings, or maps keyed by
 * ServerLoadStats. Only removeDSFromPool declares a general Exception rather than
 * CommandExecutionException.
 */
package com.norsalor.bridgegate.web4.server.svc;

import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public interface IServerService {

	public Map getServerStats( Locale loc )
		throws CommandExecutionException;
	
	public Map refreshConfiguration( Locale loc, String serverIP )
	throws CommandExecutionException;
	
	public Map<ServerLoadStats, List<FileProperties>> getDownloadableFilesMap(Locale loc, String serverIP)
	throws CommandExecutionException;
	
	public Map<ServerLoadStats, List<Properties>> getComboPooledDataSourcePropertiesMap(Locale loc) 
	throws CommandExecutionException;

	public String getServerClusterCurrentTimes( ) throws CommandExecutionException;
	
	public void removeDSFromPool(String identityToken ) throws Exception;
}
