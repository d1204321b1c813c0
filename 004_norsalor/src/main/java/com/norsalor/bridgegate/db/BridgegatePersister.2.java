package com.norsalor.bridgegate.db;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.util.SoftHashMap;
import com.norsalor.oam.BackUpStatus;
import com.norsalor.oam.TransBackupHistory;
import com.norsalor.util.Timer;
import com.norsalor.util.log.Log;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgegatePersister extends DBUtils
{
	private Map<String, Integer> wfItemTypeCache = Collections.synchronizedMap(new SoftHashMap<String, Integer>());

    public String getZipPasswordForSchdule(String schduleName) throws Exception
    {
        for (Schedule sched : getSystemSchedules()) {
            if (sched != null && schduleName.equals(sched.getName())) {
                if (sched.getZipPassword() != null && sched.getZipPassword().isEmpty() == false) {
                   return  sched.getZipPassword();
                }
            }
        }

        return null;
    }
    
    public void addEntryinControlTable(String fileDateStr1, File testFile) throws Exception
    {
        BridgegatePersister bgPersister = BridgegatePersister.getInstance();
        
        List<Object> trasactionsInfo = bgPersister.getTransactionsByIdDate(fileDateStr1);
        
        if (trasactionsInfo != null) {
            int totalTransInQuery = (int) trasactionsInfo.get(0);
            if (totalTransInQuery > 0) { // at least one transaction exists for that date
                List<Transaction> transList = (ArrayList<Transaction>) trasactionsInfo.get(1);
                TransBackupHistory history = new TransBackupHistory();
                history.setTotalTransactions(totalTransInQuery);
                
                String firstTrans = transList.get(0).getTransactionId();
                String endTrans = transList.get(transList.size() - 1).getTransactionId();
                Path filePath = testFile.toPath();
                Files.readAttributes(filePath, BasicFileAttributes.class);
                // setting the attributes
                history.setFileName(testFile.getName());
                history.setTransIdStart(firstTrans);
                history.setTransIdEnd(endTrans);
                
                SimpleDateFormat transactionDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                Date tDay = transactionDateFormatter.parse(fileDateStr1);
                
                history.setTransactionDate(tDay);
                history.setDataPurged(false);
                // setting the transactionDay (the day of month of the transaction date)
                SimpleDateFormat formatNowDay = new SimpleDateFormat("dd");
                history.setTransactionDay(Integer.parseInt(formatNowDay.format(tDay)));
                // status is prefixed with the current date and time
                SimpleDateFormat statusFormatter = new SimpleDateFormat("yyMMdd HH:mm:ss");
                String status = statusFormatter.format(new Date()) + " - " + BackUpStatus.ACTIVE_TRANSACTION_BACKUP.getStatus();
                history.setStatus(status);
                history.setShowData(true);

                AdminPersister ap = AdminPersister.getInstance();
                ap.createBackupHistory(history);
            }
        }
    }
    
    public List<TransBackupHistory> getBackupHistoryByIds(String ids[]) throws BridgeGateException
    {
          List<TransBackupHistory> historyList = new ArrayList<TransBackupHistory>();
          Connection conn = null;
          PreparedStatement stmt = null;
          ResultSet rs = null;
          try
          {
              conn = DBPool.getConnection();

              final ArrayList<String> list = new ArrayList<String>(Arrays.asList(ids));
                // removes empty and null values from list if there are any
                list.removeAll(Arrays.asList("", null));
              
                StringBuilder queryCheck = new StringBuilder("SELECT ")
                    .append(" * FROM bg_backup_history WHERE ID IN (")
                            .append(new DBUtils().flatten(list, false)).append(" )");

              stmt = conn.prepareStatement(queryCheck.toString());
              rs = stmt.executeQuery();
              while (rs.next())
              {
                  TransBackupHistory history = new TransBackupHistory();
                  history.setId(rs.getLong("ID"));
                  boolean purged = (rs.getInt("PURGE_DATA") ==1)? true:false; 
                  history.setDataPurged(purged);
                  history.setStatus(rs.getString("STATUS"));
                  history.setFileName(rs.getString("FILE_NAME"));
                  historyList.add(history);
              }


          } catch (Exception e)
          {
              e.printStackTrace();
              return historyList;
          } finally
          {
                  closeDBObjects(rs, stmt, conn);
          }

          return historyList;
    }
    
    public String getOldestBgTrans() throws BridgeGateException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String bgTimeStamp = null;
        try
        {
            conn = DBPool.getConnection();
            StringBuilder queryCheck = new StringBuilder("SELECT BG_TIMESTAMP FROM bg_transaction ORDER BY BG_TIMESTAMP LIMIT 1");
            stmt = conn.prepareStatement(queryCheck.toString());
            rs = stmt.executeQuery();
            while (rs.next())
            {
                bgTimeStamp = rs.getString("BG_TIMESTAMP");
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            return bgTimeStamp;

        } finally
        {
            closeDBObjects(rs, stmt, conn);
        }

        return bgTimeStamp;
    }
    
    public int getWorkFlowXrefId(String wfName) throws Exception
    {
    	Connection conn = null;
    	CallableStatement stmt = null;
    	try{
    	conn = DBPool.getConnection();
    	stmt = conn.prepareCall("{? = call get_xref_name(?)}");
    	stmt.registerOutParameter(1, java.sql.Types.INTEGER);
    	 stmt.setString(2, wfName.trim());
    	stmt.execute();
    	int count = stmt.getInt(1);
     	
    	return count;
    	}finally{
    		closeDBObjects(null, stmt, conn);
    	}
    	
    }
    
    public int getWFItemTypeXrefId(String wfItemType) throws Exception
	{
		Connection conn = null;
		CallableStatement stmt = null;
		try
		{
			conn = DBPool.getConnection();
			stmt = conn.prepareCall("{? = call get_xref_wf_item_type(?)}");
			stmt.registerOutParameter(1, java.sql.Types.INTEGER);
			stmt.setString(2, wfItemType.trim());
			stmt.execute();
			int count = stmt.getInt(1);

			return count;
		} finally
		{
			closeDBObjects(null, stmt, conn);
		}
	}

    
    public Integer getWFItemTypeId(String wfItemType)
	{
		Integer wfItemTypeID = wfItemTypeCache.get(wfItemType.toLowerCase());
		if (wfItemTypeID == null)
		{
			try
			{
				wfItemTypeID = getWFItemTypeXrefId(wfItemType);
				if (wfItemTypeID != null)
				{
					synchronized (wfItemTypeCache)
					{
						wfItemTypeCache.put(wfItemType.toLowerCase(), wfItemTypeID);
					}
				}
			} catch (Exception ex)
			{
				Log.debug(getClass(), " getWFItemTypId() error: ", ex);
			}
		}
		return wfItemTypeID;
	}

    public boolean doesCommGroupExist(String comGroup)throws Exception
    {
    Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try{
        conn = DBPool.getConnection();
        StringBuilder sql = new StringBuilder("SELECT count(*) AS COUNT FROM bg_portal_permissions ");
        sql.append("WHERE perm_type='COMMUNICATION_GROUP' AND value=?");
        Log.debug(getClass(),sql);
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, comGroup);
        rs =  stmt.executeQuery();
        rs.next();
        int count=rs.getInt("COUNT");
      return  (count>0);
    }
    finally{
      closeDBObjects(rs,stmt,conn);
    }
    }
    public boolean doesUserNameExist(String name)throws Exception
    {
        Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try{
        conn = DBPool.getConnection();
        StringBuilder sql = new StringBuilder("SELECT id FROM bg_portal_user WHERE username=?");
        Log.debug(getClass(),sql);
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, name);
        rs =  stmt.executeQuery();
        return  rs.next();
    }
    finally{
      closeDBObjects(rs,stmt,conn);
    }
    }
		public Transaction getTransactionById(String txId,String account,String wfGroup,boolean includeWorkflow) throws Exception
		{
			Log.debug(getClass(), " getTransactionById() started.");
			Timer timer = new Timer();
			timer.start();

			Transaction trans=null;

			StringBuilder queryCheck = new StringBuilder("SELECT ")
				.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");
			queryCheck.append(" FROM bg_transaction WHERE TRANS_ID=?");
			
			if (wfGroup != null && wfGroup.length() > 0)
				queryCheck.append(" AND WORKFLOW_GROUP_XREF = ").append(
					BridgeGateController.getWFGroupIdByName(account, wfGroup));
			else
			{
				queryCheck.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
			}

			if (account != null && account.length() > 0 && !account.equalsIgnoreCase("ALL"))
				queryCheck.append(" AND ACCOUNT_ID = ").append(
					AdminPersister.getAccountIdByName(account));
			else
			{
				queryCheck.append(" AND ACCOUNT_ID IS NOT NULL");
			}

			Connection conn = DBPool.getConnection();
			PreparedStatement stmt = conn.prepareStatement(queryCheck.toString());

			ResultSet result = null;
			try
			{
					stmt.setString(1, txId);
					Log.debug(getClass(), queryCheck);
					result = stmt.executeQuery();
					trans = fillInTransaction(result, includeWorkflow);
			} finally
			{
				closeDBObjects(result, stmt, conn);
			}

			timer.stop();
			Log.debug(getClass(), " getTransactionById() Query Execution Time: "
				+ timer.getTime() + " seconds.");

			return trans;
		}
		
		public List<Object> getTransactionsByIdWithSubWorkflows(String txId, String account,String wfGroup,boolean includeWorkflow) 
			throws Exception
		{
			Log.debug(getClass(), " getTransactionByIdRange() started.");
			Timer timer = new Timer();
			timer.start();

			List<Object> transactionsInfo = new ArrayList<Object>(1);
			
			List<String> transIdList = new ArrayList<String>(1);
			if (txId != null){
			transIdList.add(txId);
			transIdList = getAllSubTransactionLinksByRootId(txId, transIdList);
			}

			if (transIdList != null && ! transIdList.isEmpty()){
			StringBuilder queryCheck = new StringBuilder("SELECT ")
				.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");
			queryCheck.append(" FROM bg_transaction WHERE TRANS_ID IN (");
			for (int i = 0; i < transIdList.size(); i++)
				queryCheck.append(i == 0 ? "?" : ",?");
			queryCheck.append(" )");
			
			if (wfGroup != null && wfGroup.length() > 0)
				queryCheck.append(" AND WORKFLOW_GROUP_XREF = ").append(
					BridgeGateController.getWFGroupIdByName(account, wfGroup));
			else
			{
				queryCheck.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
			}

			if (account != null && account.length() > 0 && !account.equalsIgnoreCase("ALL"))
				queryCheck.append(" AND ACCOUNT_ID = ").append(
					AdminPersister.getAccountIdByName(account));
			else
			{
				queryCheck.append(" AND ACCOUNT_ID IS NOT NULL");
			}

			Connection conn = DBPool.getConnection();
			PreparedStatement stmt = null;

			ResultSet result = null;
			try
			{

					stmt = conn.prepareStatement(queryCheck.toString());
					for (int i = 0; i < transIdList.size(); i++)
						stmt.setString(i + 1, transIdList.get(i));
					Log.debug(getClass(), queryCheck);
					result = stmt.executeQuery();
					
					transactionsInfo.add(fillInTransactions(result, includeWorkflow));					
					transactionsInfo.add(0,transactionsInfo.size());
			} finally
			{
				closeDBObjects(result, stmt, conn);
			}
			}
			
			timer.stop();
			Log.debug(getClass(), " getTransactionByIdRange() Query Execution Time: "
				+ timer.getTime() + " seconds.");
			return transactionsInfo;
		}
		// recursively adds the ids of all sub-workflow transactions below rootId to transIdList
		private List<String> getAllSubTransactionLinksByRootId(String rootId, List<String> transIdList) throws Exception{
			List<TransactionLink> transLinkList;
			List<String> tempList;
			
			if (rootId != null){
				tempList = new ArrayList<String>(1);
				transLinkList = getTransactionLinksByRoot(rootId);
				for(TransactionLink txnLink:transLinkList){
					if (TransactionLink.SUBWORKFLOW.equals(txnLink.getType()) && !transIdList.contains(txnLink.getTransactionLinkId())){
						tempList.add(txnLink.getTransactionLinkId());
						
					}
				}
				if (! tempList.isEmpty()){
					transIdList.addAll(tempList);
					for(String linkId : tempList){
						List<String> newList = getAllSubTransactionLinksByRootId(linkId, transIdList);
						if(newList != null && ! newList.isEmpty()){
							if (! transIdList.containsAll(newList)){
								for (String newLinkId : newList){
									if(! transIdList.contains(newLinkId)){
										transIdList.add(newLinkId);
									}else{
										break;
										}
								}
							}
						}
					}
				}
			}
			return transIdList;
		}
    public List<Object> getTransactionsByIdRange(String txIdRngFm, String txIdRngTo,String account,String wfGroup,String wfName,boolean includeWorkflow) throws Exception
    {
    	Log.debug(getClass(), " getTransactionByIdRange() started.");
        Timer timer = new Timer();
        timer.start();
        
        // first item: total number of transactions in the query, second item: the transactions
        List<Object> transactionsInfo = new ArrayList<Object>();
		StringBuilder queryCheckCount = new StringBuilder("SELECT ")
				.append("count(*) as COUNT ");
		queryCheckCount.append(" FROM bg_transaction WHERE TRANS_ID BETWEEN ? AND ?");
		
		if (wfGroup != null && wfGroup.length() > 0)
		{
			queryCheckCount.append(" AND WORKFLOW_GROUP_XREF = ").append(BridgeGateController.getWFGroupIdByName(account, wfGroup));
		} else
		{
			queryCheckCount.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
		}

		if (account != null && account.length() > 0 && !account.equalsIgnoreCase("ALL"))
		{
			queryCheckCount.append(" AND ACCOUNT_ID = ").append(AdminPersister.getAccountIdByName(account));
		} else
		{
			queryCheckCount.append(" AND ACCOUNT_ID IS NOT NULL");
		}
		
		if (wfName != null && wfName.length() > 0)
		{
		    queryCheckCount.append(" AND WORKFLOW_NAME_XREF= ").append(WorkFlowPersister.getWFIdByName(account, wfGroup, wfName));
		} else
		{
		    queryCheckCount.append(" AND WORKFLOW_NAME_XREF IS NOT NULL");
		}
		
        
		StringBuilder queryCheck = new StringBuilder("SELECT ")
				.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");
		queryCheck.append(" FROM bg_transaction WHERE TRANS_ID BETWEEN ? AND ?");
		
		if (wfGroup != null && wfGroup.length() > 0)
		{
			queryCheck.append(" AND WORKFLOW_GROUP_XREF = ").append(BridgeGateController.getWFGroupIdByName(account, wfGroup));
		} else
		{
			queryCheck.append(" AND WORKFLOW_GROUP_XREF IS NOT NULL");
		}

		if (account != null && account.length() > 0 && !account.equalsIgnoreCase("ALL"))
		{
			queryCheck.append(" AND ACCOUNT_ID = ").append(AdminPersister.getAccountIdByName(account));
		} else
		{
			queryCheck.append(" AND ACCOUNT_ID IS NOT NULL");
		}
		
		if (wfName != null && wfName.length() > 0)
		{
		    queryCheck.append(" AND WORKFLOW_NAME_XREF= ").append(WorkFlowPersister.getWFIdByName(account, wfGroup, wfName));
		} else
		{
		    queryCheck.append(" AND WORKFLOW_NAME_XREF IS NOT NULL");
		}

		Connection conn = DBPool.getConnection();
		try
		{
			// This section is for the count purposes
			PreparedStatement stmt = null;
			ResultSet result = null;
			try
			{
				Log.debug(getClass(), queryCheckCount);
				stmt = conn.prepareStatement(queryCheckCount.toString());
				stmt.setString(1, txIdRngFm);
				stmt.setString(2, txIdRngTo);
				result = stmt.executeQuery();
				result.next();
				int count = result.getInt("COUNT");
				transactionsInfo.add(count);
			} finally
			{
				closeDBObjects(result, stmt, null);
			}
		 
			// this section is for bringing back the details
			PreparedStatement stmt1 = null;
			ResultSet result1 = null;
			try
			{
				Log.debug(getClass(), queryCheck);
				stmt1 = conn.prepareStatement(queryCheck.toString());
				stmt1.setString(1, txIdRngFm);
				stmt1.setString(2, txIdRngTo);
				result1 = stmt1.executeQuery();
				transactionsInfo.add(fillInTransactions(result1, includeWorkflow));
			} finally
			{
				closeDBObjects(result1, stmt1, conn);
			}
		} finally
		{
			closeDBObjects(null,null, conn);
		}

		timer.stop();
		Log.debug(getClass(), " getTransactionByIdRange() Query Execution Time: "
			+ timer.getTime() + " seconds.");
		return transactionsInfo;
    }

    public LinkedHashMap<String,String> getBackupTransactionsDetailsByFileName(String fileName) throws Exception
    {
    	LinkedHashMap<String,String> backupDetails = new LinkedHashMap<String,String>();
    	backupDetails.put("MAX_ID", " ");
    	backupDetails.put("MIN_ID", " ");
    	backupDetails.put("TOTAL_TRANS", "0");
    	backupDetails.put("STATUS", " ");

    	
    	StringBuilder backUpQuery = new StringBuilder("SELECT ")
			.append("TRANS_START_ID as MINID, TRANS_END_ID as MAXID, TRANSACTION_COUNT as Count, STATUS");
		backUpQuery.append("  FROM bg_backup_history WHERE ").
		append("FILE_NAME=?");

        Connection conn = DBPool.getConnection();
    	PreparedStatement stmt = null;

        ResultSet result = null;
        try{   
            stmt = conn.prepareStatement(backUpQuery.toString());
            stmt.setString(1, fileName);
            Log.debug(getClass(), backUpQuery);
            result = stmt.executeQuery();
            if(null != result)
            {
            	if(result.next()){
            		backupDetails.put("MAX_ID", result.getString("MAXID"));
                	backupDetails.put("MIN_ID",result.getString("MINID"));
                    backupDetails.put("TOTAL_TRANS",result.getInt("Count")+"");
                    String status = result.getString("STATUS");
                    // several statuses are stored separated by '$'
                    if (status.contains("$"))
                    {
                        String statuses[] = status.split("\\$");
                        int i=0;
                        for(String stat:statuses)
                        {
                            backupDetails.put("STATUS"+i, stat);  
                            i++; 
                        }
                    }
                    else backupDetails.put("STATUS", result.getString("STATUS"));
            	}
            }
        }finally{
            closeDBObjects(result,stmt, conn);
        }
    	
    	
    	return backupDetails;
    }
	    
    public List<Object> getTransactionsByIdDate(String date) throws Exception
    {
    	Log.debug(getClass(), " getTransactionsByIdDate() started.");
        Timer timer = new Timer();
        timer.start();    
        
        // first item: total number of transactions on that date, second item: the transactions
        List<Object> transactionsInfo = new ArrayList<Object>();
        
    	SimpleDateFormat transactionDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date dateObj = transactionDateFormatter.parse(date);
        		
        StringBuilder queryCheckCount = new StringBuilder("SELECT ").append("count(*) as COUNT ");
		queryCheckCount.append(" FROM bg_transaction WHERE ");
		addDate(queryCheckCount, dateObj, true, " BG_TIMESTAMP >= ", " 00:00:00 ");
		addDate(queryCheckCount, dateObj, true, " AND  BG_TIMESTAMP <= ", " 23:59:59 ");
		
        
		StringBuilder queryCheck = new StringBuilder("SELECT ")
				.append("TRANS_ID,ACCOUNT_ID, get_wf_group_from_xref(WORKFLOW_GROUP_XREF) as WORKFLOW_GROUP, get_name_from_xref(WORKFLOW_NAME_XREF) as WORKFLOW_NAME, START_TIME,TRANS_TIME,HOSTNAME,get_status_from_xref(STATUS_XREF) as STATUS, STATUS_MSG,COMMENTS");   
		queryCheck.append("  FROM bg_transaction WHERE ");
		addDate(queryCheck, dateObj, true, " BG_TIMESTAMP >= ", " 00:00:00 ");
		addDate(queryCheck, dateObj, true, " AND  BG_TIMESTAMP <= ", " 23:59:59 ");
		

		Connection conn = DBPool.getConnection();
		try
		{
			// This section is for the count purposes
			PreparedStatement stmt = null;
			ResultSet result = null;
			try
			{
				Log.debug(getClass(), queryCheckCount);
				stmt = conn.prepareStatement(queryCheckCount.toString());
				result = stmt.executeQuery();
				result.next();
				int count = result.getInt("COUNT");
				transactionsInfo.add(count);
			} finally
			{
				closeDBObjects(result, stmt, null);
			}
		 
			// this section is for bringing back the details
			PreparedStatement stmt1 = null;
			ResultSet result1 = null;
			try
			{
				Log.debug(getClass(), queryCheck);
				stmt1 = conn.prepareStatement(queryCheck.toString());
				result1 = stmt1.executeQuery();
				transactionsInfo.add(fillInTransactions(result1, false));
			} finally
			{
				closeDBObjects(result1, stmt1, conn);
			}
		} finally
		{
			closeDBObjects(null,null, conn);
		}

		timer.stop();
		Log.debug(getClass(), " getTransactionByIdRange() Query Execution Time: "
			+ timer.getTime() + " seconds.");
		return transactionsInfo;
    }
    
    
}
