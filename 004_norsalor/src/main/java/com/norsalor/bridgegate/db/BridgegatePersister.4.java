package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionStats;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.util.Timer;
import com.norsalor.util.log.Log;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.joda.time.DateTime;

public class BridgegatePersister extends DBUtils
{
	//-- begin transaction persister
	/**
	 * Get the stats for wf transactions for the system monitor.
	 */
	public TransactionStats getTransactionsStatsForSystem(int daysBack) throws Exception
	{
		TransactionStats stats = new TransactionStats();
		
		java.util.Calendar cEnd=Calendar.getInstance();
		Date startDate = new Date();
		cEnd.add(Calendar.DATE, -1 * daysBack);
		Date endDate = cEnd.getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String bDtStr = formatter.format(startDate) + " 00:00:00";
		String eDtStr = formatter.format(endDate) + " 23:59:59";
		
		long tm = System.currentTimeMillis();
		StringBuilder queryCheck = new StringBuilder("SELECT count(*) as cnt,sum(TRANSLATION_CNT) as total_trans_cnt, ");
		queryCheck.append(" sum( in_rec_size) total_in_size,sum( out_rec_size) total_out_size FROM bg_transaction WHERE ");
		queryCheck.append( "START_TIME BETWEEN ")
		.append( quote(eDtStr))
		.append(" AND ")
		.append( quote(bDtStr) );
		

        Connection conn = DBPool.getConnection();
        PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());
		ResultSet result = null;
		try
		{
			Log.debug(getClass(), queryCheck);
			result = stmt.executeQuery();
			if (result.next())
			{
				stats.setTransStatusInfo( result.getLong("cnt"),result.getLong("total_trans_cnt"),result.getLong("total_in_size"),result.getLong("total_out_size") );
			}
		}
		finally
		{
			closeDBObjects( result, stmt, conn );
		}
		Log.debug(this.getClass(), "The getTransactionsStatsBy for the System Monitor took " +( System.currentTimeMillis() - tm ));
		return stats;
	}
		
	/**
	 * Search transactions by the given criteria.
	 *
	 * @return 		List<Object> holding the total count and the list of matching transactions
	 * @exception	Exception
	 */
	public List<Object> getTransactionsInfo(String accountName, String wfGroupName, String wfName, String [] transactionStatus, Date startDate, Date endDate, int offset, int numRecords,			
															int recSz, boolean useLtRecSz, String inRecord, int elapseTm, boolean useLtElapseTm, String [] accnts,
															String wfDataDepot, String wfDataField, String wfSrchField, String filename, String dataConnection, boolean includeWorkflow,
															boolean skipCountsSql, String ipAddress, String identifier, String identifierType) throws Exception
	{
		Log.debug(getClass()," getTransactionsInfo() -for search by- started.");
		
		Timer timer = new Timer();
		timer.start();
		
		List<Object>	transactionsInfo = new ArrayList<>(); //list of 2 items, total rows and actual rows
		AdminPersister db = AdminPersister.getInstance();	
		StringBuilder queryCheck = new StringBuilder();
         
      //the counts query is only built and run when not skipped.
		if (!skipCountsSql)
		{
			queryCheck.append("SELECT ");
			queryCheck.append("count(*) as COUNT ");
			queryCheck.append(" FROM bg_transaction");
	
			if (accountName != null && accountName.length() >0 && !accountName.equalsIgnoreCase("ALL"))
			{
				Account account = db.getAccountByName(accountName);
				queryCheck.append(" WHERE ACCOUNT_ID = ")
				.append( quote( account.getAccountId()) );
			}
			else
			{
				if (accnts != null)
				{
					List<String> list = new ArrayList<>();
					Account account = null;
					
					//restrict the query to the ids of the given accounts.
					for (String accnt : accnts)
					{
						account = db.getAccountByName(accnt);
						
						if (account != null && account.getAccountId() != null
								&& !account.getAccountId().isEmpty())
						{
							list.add(account.getAccountId());
						}
					}
					
					String [] arr = new String[list.size()];
					arr = list.toArray(arr);
					String queryString = generateInStatement("ACCOUNT_ID", arr);
					queryCheck.append(" WHERE ")
					.append( queryString );
				}
				else
				{
					queryCheck.append(" WHERE ACCOUNT_ID IS NOT NULL");
				}
			}

			if (wfGroupName != null && wfGroupName.length() > 0)
				queryCheck.append(" AND WORKFLOW_GROUP_XREF = ")
							.append(BridgeGateController.getWFGroupIdByName(accountName, wfGroupName));
			else
				queryCheck.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
				
			//add IP address to sql statement.
			if (ipAddress != null && ipAddress.length() > 0 && !ipAddress.toUpperCase().equalsIgnoreCase("ALL"))
				queryCheck.append(" AND HOSTNAME = ").append( quote(ipAddress) );
				
			if (wfName != null && wfName.length() > 0)
				queryCheck.append(" AND WORKFLOW_NAME_XREF= ")
						.append(WorkFlowPersister.getWFIdByName( accountName, wfGroupName,wfName ));
			else
				queryCheck.append(" AND WORKFLOW_NAME_XREF IS NOT NULL");
		
			queryCheck = getStartAndEndDateForQuery(queryCheck, startDate, endDate, false);
			
			if (transactionStatus != null && transactionStatus.length > 0)
			{
				StringBuilder querySB = new StringBuilder();
				querySB.append("(STATUS_XREF IN(SELECT ID FROM bg_xref_status WHERE ");
				querySB.append( generateInStatement("STATUS", transactionStatus));
				querySB.append("))");
				queryCheck.append(" AND ").append(querySB.toString());
			}
			
			//adds wf runtime to dsbd query for running wfs
			if (elapseTm > 0)
			{
				queryCheck.append(" AND ( (TRANS_TIME > 0 AND TRANS_TIME");
				if (useLtElapseTm)
					queryCheck.append(" < ");
				else
					queryCheck.append(" > ");
					
				queryCheck.append(elapseTm);
				queryCheck.append(") OR ( (TRANS_TIME = 0 OR TRANS_TIME IS NULL) AND START_TIME");
				
				if (useLtElapseTm)
					queryCheck.append(" > ");
				else
					queryCheck.append(" < ");
				
				//--start time limit: now minus elapseTm
				queryCheck.append(ManagedValueFactory.timestampVal(
											new DateTime().minus(elapseTm).toInstant().toDate() ));
				queryCheck.append(" ) )");
			}			
			
			//record size is checked on the workflow items.
			if (recSz > 0 && inRecord != null && inRecord.length() > 0)
			{
				queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM BG_WORKFLOW_ITEM WHERE WF_ITEM_TYPE_XREF ");
				switch (inRecord)
				{
					case "IN":
						queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")));
						break;
					case "OUT":
						queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")));
						break;
					default: 	queryCheck.append(" in (" + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")))
									.append("," + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")))
									.append(")");
				}
				
				queryCheck.append(" AND RECORD_SIZE");
				if (useLtRecSz)
					queryCheck.append(" < ");
				else
					queryCheck.append(" > ");
				queryCheck.append(recSz);
				queryCheck.append(" ) ");
        
			}
			
			if (wfDataDepot != null && wfDataDepot.length() > 0 &&
					wfDataField != null && wfDataField.length() > 0 &&
					wfSrchField != null && wfSrchField.length() > 0)
			{
				DataDepotPersister ddDB = DataDepotPersister.getInstance();
				DataDepot depot = ddDB.getDataDepotByName( accountName, wfDataDepot );
				
				if (depot != null && depot.getTableName() != null && depot.getTableName().length() > 0)
				{
					queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM ")
						.append(depot.getTableName());
					queryCheck.append(" WHERE ").append("`").append(wfDataField.replace("`", "``")).append("`").append(" = ")
						.append( quote(wfSrchField) );
					queryCheck.append(" ) ");
				}  
			}
      
			//filename and identifier are searched on incoming and/or outgoing workflow items.
			if ( filename != null && filename.length() > 0 )
			{
		         queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM BG_WORKFLOW_ITEM WHERE FILENAME LIKE '%")
		                   .append( filename.toLowerCase().replace("\\", "\\\\").replace("'", "''") ) // make case insensitive.
		                   .append("%'");
		          queryCheck.append(" AND WF_ITEM_TYPE_XREF ");
		          switch (dataConnection)
		          {
			          case "IN":
			        	  queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")) );
			              break;
			          case "OUT":
			        	  queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")) );
			              break;
			          default: 	queryCheck.append(" IN (" + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")));
			        	  			queryCheck.append("," + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")))
			        	  					.append(")");
		          }
		
		          queryCheck.append(" ) ");
	    	}
	    	if ( identifier != null && identifier.length() > 0 )
	    	{
	        	queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM BG_WORKFLOW_ITEM WHERE IDENTIFIER LIKE '%")
	                   .append( identifier.toLowerCase().replace("\\", "\\\\").replace("'", "''") ) // make case insensitive.
	                   .append("%'");
	        	queryCheck.append(" AND WF_ITEM_TYPE_XREF ");
	        	switch (identifierType)
	        	{
	            	case "IN":
	                	queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")) );
	                	break;
	            	case "OUT":
	                	queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")) );
	                	break;
	            	default: 	queryCheck.append(" IN (" + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")));
	                	queryCheck.append("," + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")) )
	                   		.append(")");
	        	}
	
	        queryCheck.append(" ) ");
	    }          
	
		} // if (!skipCountsSql)
		//--Now connect and get the total rows and matching transactions from query above
        Connection conn = DBPool.getConnection();
        PreparedStatement stmt = null;;
		ResultSet result = null;
		try
		{	
			Log.debug(getClass(), queryCheck);

			if (skipCountsSql) //-999 stands for a count that was not queried.
			{
				transactionsInfo.add(-999);
			}
			else
			{
				stmt = conn.prepareStatement(queryCheck.toString());
				result = stmt.executeQuery();
				result.next();
				int count = result.getInt("COUNT");
				transactionsInfo.add(count);
			}
			
			//--call the method with the query to get the list and fill in the result set
			transactionsInfo.add(getTransactionsBy( accountName, wfGroupName, wfName,transactionStatus, startDate, endDate, offset,  numRecords,			
					recSz, useLtRecSz, inRecord, elapseTm, useLtElapseTm, accnts,	wfDataDepot, wfDataField, wfSrchField, conn, filename, dataConnection, 
					includeWorkflow, ipAddress, identifier, identifierType));
		}
		finally
		{
			closeDBObjects( result, stmt, conn );
		}
		
		timer.stop();
		
		Log.debug(getClass()," getTransactionsInfo() -for search by- Query Execution Time: " + timer.getTimeMilli() + " ms.");
		
		return transactionsInfo;
	}	
    
	/**
	 * Get the list of transactions matching the given criteria.
	 *
	 * @return 		ArrayList<Transaction>
	 * @exception	Exception
	 */
	ArrayList<Transaction> getTransactionsBy( String accountName, String wfGroupName, String wfName, String [] transactionStatus, Date startDate, Date endDate, 
			int offset, int numRecords, int recSz, boolean useLtRecSz, String inRecord, int elapseTm, boolean useLtElapseTm,
			String [] accnts, String wfDataDepot, String wfDataField, String wfSrchField, Connection conn, String filename, String dataConnection, boolean includeWorkflow, String ipAddress, String identifier, String identifierType) throws Exception
	{
		Log.debug(getClass()," getTransactionsBy() started.");
		
		Timer timer = new Timer();
		timer.start();
		
		ArrayList<Transaction> retList = new ArrayList<>();
		AdminPersister db = AdminPersister.getInstance();
		StringBuilder queryCheck = new StringBuilder();

		//--Start building query for transaction table
		queryCheck.append("SELECT ");
		queryCheck.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME," +
				"TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");
		queryCheck.append(" FROM bg_transaction");
				
		if (accountName != null && accountName.length() >0 && !accountName.equalsIgnoreCase("ALL"))
		{
			Account account = db.getAccountByName(accountName);
			queryCheck.append(" WHERE ACCOUNT_ID = ")
					.append( quote( account.getAccountId()) );
		}
		else
		{
			if (accnts != null)
			{
				List<String> list = new ArrayList<>();
				Account account = null;
				
				//restrict the query to the ids of the given accounts.
				for (String accnt : accnts)
				{
					account = db.getAccountByName(accnt);
					
					if (account != null && account.getAccountId() != null
							&& !account.getAccountId().isEmpty())
					{
						list.add(account.getAccountId());
					}
				}
				
				String [] arr = new String[list.size()];
				arr = list.toArray(arr);
				String queryString = generateInStatement("ACCOUNT_ID", arr);
				queryCheck.append(" WHERE ")
					.append( queryString );
			}
			else
			{
				queryCheck.append(" WHERE ACCOUNT_ID IS NOT NULL");
			}
		}
		
		//add IP address to sql statement.
		if (ipAddress != null && ipAddress.length() > 0 && !ipAddress.toUpperCase().equalsIgnoreCase("ALL"))
			queryCheck.append(" AND HOSTNAME = ").append( quote(ipAddress) );

		if (wfGroupName != null && wfGroupName.length() > 0)
			queryCheck.append(" AND WORKFLOW_GROUP_XREF = ")
						.append(BridgeGateController.getWFGroupIdByName(accountName, wfGroupName));
		else
			queryCheck.append(" AND WORKFLOW_GROUP_XREF  IS NOT NULL");
			
		if (wfName != null && wfName.length() > 0)
			queryCheck.append(" AND WORKFLOW_NAME_XREF= ")
					.append(WorkFlowPersister.getWFIdByName(accountName, wfGroupName, wfName));
		else
			queryCheck.append(" AND WORKFLOW_NAME_XREF  IS NOT NULL");
			
		queryCheck = getStartAndEndDateForQuery(queryCheck, startDate, endDate, false);
		
		if (transactionStatus != null && transactionStatus.length > 0)
		{
			StringBuilder querySB = new StringBuilder();
			querySB.append("(STATUS_XREF IN(SELECT ID FROM bg_xref_status WHERE ");
			querySB.append( generateInStatement("STATUS", transactionStatus));
			querySB.append("))");
			queryCheck.append(" AND ").append(querySB.toString());
		}
		
		//adds wf runtime to query for running wfs 
		if (elapseTm > 0)
		{
			queryCheck.append(" AND ( (TRANS_TIME > 0 AND TRANS_TIME");
			if (useLtElapseTm)
				queryCheck.append(" < ");
			else
				queryCheck.append(" > ");
				
			queryCheck.append(elapseTm);
			queryCheck.append(") OR ( (TRANS_TIME = 0 OR TRANS_TIME IS NULL) AND START_TIME");
			
			if (useLtElapseTm)
				queryCheck.append(" > ");
			else
				queryCheck.append(" < ");
			
			//--start time limit: now minus elapseTm
			queryCheck.append(ManagedValueFactory.timestampVal(
										new DateTime().minus(elapseTm).toInstant().toDate() ));
			queryCheck.append(" ) )");
		}			
		
		//--IN and OUT data file sizes in bytes are checked on the workflow items
		if (recSz > 0 && inRecord != null && inRecord.length() > 0)
		{
			queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM BG_WORKFLOW_ITEM WHERE WF_ITEM_TYPE_XREF ");
			switch (inRecord)
			{
				case "IN":
					queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")));
					break;
				case "OUT":
					queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")));
					break;
				default: 	queryCheck.append(" in (" + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")))
								.append("," + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")))
								.append(")");
			}
			
			queryCheck.append(" AND RECORD_SIZE");
			if (useLtRecSz)
				queryCheck.append(" < ");
			else
				queryCheck.append(" > ");
			
			queryCheck.append(recSz);
			queryCheck.append(" ) ");
		}
		
		if (wfDataDepot != null && wfDataDepot.length() > 0 &&
				wfDataField != null && wfDataField.length() > 0 &&
				wfSrchField != null && wfSrchField.length() > 0)
		{
			DataDepotPersister ddDB = DataDepotPersister.getInstance();
			DataDepot depot = ddDB.getDataDepotByName( accountName, wfDataDepot );
			
			if (depot != null && depot.getTableName() != null && depot.getTableName().length() > 0)
			{
				queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM ")
					.append(depot.getTableName());
				queryCheck.append(" WHERE ").append("`").append(wfDataField.replace("`", "``")).append("`").append(" = ")
					.append( quote(wfSrchField) );
				queryCheck.append(" ) ");
			}  
		}
      
		//filename and identifier are searched on incoming and/or outgoing workflow items.
		if ( filename != null && filename.length() > 0 )
		{
          queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM BG_WORKFLOW_ITEM WHERE FILENAME LIKE '%")
                   .append( filename.toLowerCase().replace("\\", "\\\\").replace("'", "''") ) // make case insensitive.
                   .append("%'");
          queryCheck.append(" AND WF_ITEM_TYPE_XREF ");
          switch (dataConnection)
          {
	          case "IN":
	        	  queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")) );
	              break;
	          case "OUT":
	        	  queryCheck.append(" ="+ ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")) );
	              break;
	          default: 	queryCheck.append(" IN (" + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")));
	        	  			queryCheck.append("," + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")))
	        	  					.append(")");
          }

          queryCheck.append(" ) ");
      }
      
    	if ( identifier != null && identifier.length() > 0 )
    	{
        	queryCheck.append(" AND TRANS_ID in( SELECT DISTINCT TRANS_ID FROM BG_WORKFLOW_ITEM WHERE IDENTIFIER LIKE '%")
                   .append( identifier.toLowerCase().replace("\\", "\\\\").replace("'", "''") ) // make case insensitive.
                   .append("%'");
        	queryCheck.append(" AND WF_ITEM_TYPE_XREF ");
        	switch (identifierType)
        	{
	            case "IN":
	            	queryCheck.append(" = " + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")) );
	                break;
	            case "OUT":
	            	queryCheck.append(" ="+ ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")) );
	                break;
	            default: 	queryCheck.append(" IN (" + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("GET_DATA")));
	            	queryCheck.append("," + ManagedValueFactory.intVal( BridgeGateController.getXRefWFItemType("SEND_DATA")) )
	               		.append(")");
        	}

        queryCheck.append(" ) ");
    	}          
  
		queryCheck.append(" ORDER BY START_TIME DESC, TRANS_ID DESC ");
		if (numRecords != 0)
		{
			queryCheck.append(" LIMIT ");
			queryCheck.append(offset);
			queryCheck.append(",");
			queryCheck.append(numRecords);
		}
		//--Now connect and get the matching transactions from query above.
		if (conn == null)
			conn = DBPool.getConnection();
			
        PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());
		ResultSet result = null;
		
		try
		{	
			Log.debug(getClass(), queryCheck);
			result = stmt.executeQuery();
			retList = fillInTransactions(result, includeWorkflow);
		}
		finally
		{
			closeDBObjects( result, stmt, conn );
		}	
		
		timer.stop();
		
		Log.debug(getClass()," getTransactionsBy() Query Execution Time: " + timer.getTimeMilli() + " ms.");
		
		return retList;
	}

	/**
	 * Get the total count and the list of transactions for an account, without search criteria.
	 *
	 * @return 		List<Object>
	 * @exception	Exception
	 */
	public List<Object> getTransactionsInfo(String accountName, int offset, int numRecords, boolean includeWorkflow, String ipAddress)
				throws Exception
	{
		Log.debug(getClass()," getTransactionsInfo() -noSearchParams- started.");
		
		Timer timer = new Timer();
		timer.start();
		
		List<Object> transactionsInfo = new ArrayList<>();
		AdminPersister db = AdminPersister.getInstance();		
		StringBuilder queryCheck = new StringBuilder();
      //--Start building query for transaction table
		queryCheck.append("SELECT ");
		queryCheck.append("count(*) as COUNT ");
		queryCheck.append(" FROM bg_transaction");
		
		if (accountName != null && accountName.length() >0 && !accountName.equalsIgnoreCase("ALL"))
		{
			Account account = db.getAccountByName(accountName);
			queryCheck.append(" WHERE ACCOUNT_ID = ")
						.append( quote( account.getAccountId()) );
		}
		else
		{
			queryCheck.append(" WHERE ACCOUNT_ID IS NOT NULL");
		}
			
		//add IP address to sql statement.
		if (ipAddress != null && ipAddress.length() > 0 && !ipAddress.toUpperCase().equalsIgnoreCase("ALL"))
			queryCheck.append(" AND HOSTNAME = ").append( quote(ipAddress) );
		//--Now connect and get the total rows and transactions from query above
       Connection conn = DBPool.getConnection();
       PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());
	   ResultSet result = null;
		
       try
       {	
           Log.debug(getClass(), queryCheck);
           result = stmt.executeQuery();
           result.next();
           int count = result.getInt("COUNT"); 
				
           transactionsInfo.add(count);
		       //--call the method with the query to get the list and fill in the result set.
           transactionsInfo.add(getTransactionsBy( 	accountName, offset, numRecords, conn, includeWorkflow, ipAddress));
		}
		finally
		{
			closeDBObjects( result, stmt, conn );
		} 
       
		timer.stop();
		
		Log.debug(getClass()," getTransactionsInfo() -noSearchParams- Query Execution Time: " + timer.getTime() + " seconds.");
		
		return transactionsInfo;
	}
}
//-- end transaction persister
