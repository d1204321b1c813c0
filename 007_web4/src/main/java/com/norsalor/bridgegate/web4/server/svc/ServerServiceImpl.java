/*
 * Implements the server service by delegating to static SystemManager lookups and swallowing their
 * failures, so callers get logged debug output and null, empty or default results instead of
 * exceptions. getServerStats builds a page model from the cluster stats. It uses buildVersions to
 * collect distinct version.build strings and flag a mixed cluster, and uniqueServerStatsByName to
 * keep one entry per server name. That method depends on the shared statsSort ordering. The
 * remaining methods each forward one call, either to the system for a given server address or to
 * the default system.
 */
package com.norsalor.bridgegate.web4.server.svc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ServerServiceImpl implements IServerService {
	
	/**
	 * Orders stats by server name, then by ascending start time, so entries with the same name sit
	 * together with the oldest first; two "nodeA" entries started at 200 and 100 sort as 100, 200.
	 */
	private static class ServerStatsOrdering extends Ordering<ServerLoadStats>
	{
		@Override
		public int compare(ServerLoadStats left, ServerLoadStats right) {		
			int nameSort = left.getName().compareTo(right.getName());			
			if (nameSort == 0){
				return Long.compare(left.getServerStartTime(), right.getServerStartTime());			
			} 
			
			return nameSort;
		}
	}

	/**
	 * Stateless and shared across calls; it drives both sorts in uniqueServerStatsByName.
	 */
	private static final ServerStatsOrdering statsSort = new ServerStatsOrdering();
	
	/**
	 * The model holds SERVER_STATS with one entry per server name, PROXY_STATS as the empty list
	 * created below, and VERSION_WARNING only when the cluster reports more than one version.build
	 * string.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Map getServerStats( Locale loc )
		throws CommandExecutionException
	{
		Map model = new HashMap();
		Iterable<ServerLoadStats> sStats = Lists.newArrayList();
		Iterable<ServerLoadStats> pStats2 = Lists.newArrayList();		
		Set<String> versions = new HashSet<String>();

		try
		{
			// If this lookup throws, sStats keeps the empty list created above, so the page still
			// gets an empty SERVER_STATS and no warning.
			sStats = SystemManager.getServerClusterStats();	

			if ( sStats != null )
			{
				for ( ServerLoadStats s : sStats )
				{
					versions = buildVersions( versions, s );
				}
			}
		}
		catch ( Exception e )
		{
			// Just eat the exception
			Log.debug( getClass(), " getServerStats() error: ", e );
		}

		// If every server reports version 5 build 12, the set holds only "5.12" and no warning is
		// added; one server on build 13 adds "5.13" and triggers the warning.
		if (versions.size() > 1){
			model.put( "VERSION_WARNING", LocalizedText.getLocalizedString( "WRN_NOT_ALL_SERV_IN_CLUSTER_ARE_RUNNING_SAME_VERS_OF_BG", loc ));
		}
		
		// If the lookup returned null, an empty list is passed so the page shows empty stats.
		model.put( "SERVER_STATS", uniqueServerStatsByName(sStats != null ? sStats : Lists.<ServerLoadStats>newArrayList()));
		model.put( "PROXY_STATS", pStats2 );
		return model;
	}
	
	/**
	 * Adds the stats' version and build joined by a dot to the given set and returns that same
	 * set; if reading the stats throws, for example for a null entry, the error is logged and the
	 * set is left unchanged.
	 */
	public Set<String> buildVersions ( Set<String> versions, ServerLoadStats s )
	{
		try 
		{
			StringBuffer versionBuffer = new StringBuffer();		

			versionBuffer.append( s.getVersion() );
			versionBuffer.append( "." );
			versionBuffer.append( s.getBuild() );

			if (!versions.contains(versionBuffer.toString()))
			{
				versions.add(versionBuffer.toString());
			}			
		} 
		catch (Exception ex)
		{
			Log.debug( getClass(), " buildVersions() error: ", ex );
		}
		return versions;
	}
	
	/**
	 * Keeps one entry per name: the first entry in sorted order is stored, and a later one
	 * replaces it only if it is active. For name A started at 100 (inactive), 200 (active) and 300
	 * (inactive), the result is 200; if none is active, the earliest, 100, is kept.
	 */
	public List<ServerLoadStats> uniqueServerStatsByName(Iterable<ServerLoadStats> clusterStats)
    {
    	Map<String,ServerLoadStats> uniqueServerLoadStats = Maps.newHashMap();
    	
    	for(ServerLoadStats s : statsSort.sortedCopy(clusterStats))
    	{
    		if(!uniqueServerLoadStats.containsKey(s.getName()) || s.isActive() ) {
    			uniqueServerLoadStats.put(s.getName(), s);
    		}
    	}
        // Sorting again is needed because HashMap values come back in no defined order.
        return statsSort.sortedCopy(uniqueServerLoadStats.values());
    }

	/**
	 * Maps each server's URL to its system schedules, using an empty list when a scheduler returns
	 * null; with several scheduler beans for one server, the last list wins. A server whose lookup
	 * throws is skipped without logging.
	 */
	public Map<String,List<Schedule>> getSysSchedulesByServer( Collection<ServerLoadStats>servers )
	{
		Map<String,List<Schedule>> sysSchedMap = new HashMap<String,List<Schedule>>();
		for( ServerLoadStats server : servers )
		{
			try
			{
				for( IScheduler scheduler : SystemManager.getSchedulerEJB( server ) )
				{
					List<Schedule> systemSch = scheduler.getSystemSchedules();
					sysSchedMap.put( server.getURL(), systemSch != null ? systemSch : new ArrayList<Schedule>() );
				}
			}
			catch( Exception e )
			{
				// Just eat the exception
			}
		}
		return sysSchedMap;
	}
	
	/**
	 * Always returns an empty map; a failed refresh only prints its stack trace.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Map refreshConfiguration( Locale loc, String serverIP )
	{
		try {
			SystemManager.getSystem( serverIP ).refreshLocalBridgeGateController();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		 return new HashMap();
	}
	
	/**
	 * serverIP both selects the system and is passed on to it; a failed lookup returns null, not
	 * an empty map, so callers must handle null.
	 */
	@Override
	public Map<ServerLoadStats, List<FileProperties>> getDownloadableFilesMap(Locale loc, String serverIP) throws CommandExecutionException {

		Map<ServerLoadStats, List<FileProperties>> retMap = null;
		
		try {
			retMap = SystemManager.getSystem( serverIP ).getDownloadableFilesMap( serverIP );
		} catch (Exception e ) {
			Log.debug( getClass(), " getDownloadableFilesMap() ", e );
		}
		
		return retMap;
	}
	
	/**
	 * Uses the default system; as above, a failure yields null rather than an empty map.
	 */
	@Override
	public Map< ServerLoadStats, List< Properties > > getComboPooledDataSourcePropertiesMap(Locale loc) throws CommandExecutionException {
		Map< ServerLoadStats, List< Properties > > retMap = null;
		
		try {
			retMap = SystemManager.getSystem().getComboPooledDataSourcePropertiesMap();
		} catch (Exception e) {
			Log.debug( getClass(), " getComboPooledDataSourcePropertiesMap() ", e );
		}
		
		return retMap;
	}

	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.server.svc.IServerService#removeDSFromPool(java.lang.String)
	 */
	@Override
	public void removeDSFromPool(String identityToken) throws Exception {
		// Failures are logged at debug level and not rethrown, so a caller cannot tell from this
		// method whether the data source was removed.
		try{
			SystemManager.getSystem().removeDSFromPool(identityToken);
		} catch(Exception e) {
			Log.debug( getClass(), " removeDSFromPool() ", e );
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.norsalor.bridgegate.web4.server.svc.IServerService#getServerClusterCurrentTimes()
	 */
	@Override
	public String getServerClusterCurrentTimes() throws CommandExecutionException {
		// Starts empty so a failed lookup returns an empty string rather than null.
		String retVal = "";
		
		try{
			retVal = SystemManager.getSystem().getServerClusterCurrentTimes();
		} catch(Exception e) {
			Log.debug( getClass(), " getServerClusterCurrentTimes() ", e );
		}
		
		return retVal;
	}
	
	
}
