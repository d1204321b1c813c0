package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.ReportField;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.reports.DocumentReport;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides a persistance layer for report field values and reconciliation reports
 */
public class ReportFieldPersister extends DBUtils {
	 
    /**
     * Shared across all instances. The keys are transactionId plus "_IN" or "_OUT_<outboundId>",
     * and the values map each data depot to a list of field maps, with one map per repetition of a
     * segment.
     */
    private static Map<String, Map<String, List<Map<String, String>>>> reportFieldList = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, List<Map<String, String>>>>());
    private static ReportFieldPersister theReportFieldPersister;
    BridgeGateController bg = BridgeGateController.getInstance();
   
    
    //Testcase	
	/**
     * Main for testing
     */
	public static void main(String[] args) {
		ReportFieldPersister bp = ReportFieldPersister.getInstance();
		ReportFieldPersister.getInstance();
		Map<String, String> mp =  bp.getFieldList("sampleaccount","wf1");
		System.out.println(mp);
		System.out.println(bp.getTransactionIdList("7,8", "53"));
	}
	
    /**
     * Constructor - this class is a singleton and may only be created by getInstance()
     */
    private ReportFieldPersister() throws Exception {
          // The pool is created from the controller's attributes before any query method runs.
          DBPool.createInstance(bg.getDBPoolAttributes());
    }
    
    /**
     * This method returns the singleton instance of this Class
     */
    public static ReportFieldPersister getInstance() {
        try {
            // Lazy creation without locking, so concurrent first calls can build more than one
            // instance. If construction fails, the exception is logged and null is returned.
            if (theReportFieldPersister == null) {
                theReportFieldPersister = new ReportFieldPersister();
            }
        } catch (Exception e) {
            Log.exception(ReportFieldPersister.class, e);
        }
        return theReportFieldPersister;
    }
    
    /* Method to get the size of the reportfieldList
     * @return reportFieldList Size
     */
    public synchronized int getReportSize() {
    	return reportFieldList.size();
    }
    
    /**
     * This method will return Report Field List
     * @return Map<String, Map<String, List<Map<String, String>>>> reportFieldList
     */
    public Map<String, Map<String, List<Map<String, String>>>> getReportFieldList() {
    	// Returns the live shared map rather than a copy.
    	return reportFieldList;
    }
    
    /**
     * This method will return Bridgegate report field values for the specified transaction,
     * removing them from the transaction report field map
     * 
     * @param transactionID the transaction ID
     * @param isInbound whether the inbound values are requested
     * @param key the outbound ID used when the values are not inbound
     * 
     * @return Map<String, List<Map<String, String>>> reportFieldValues
     */
    public synchronized Map<String, List<Map<String, String>>> getReportFieldValues(String transactionID, boolean isInbound, String key) {
       // This overload always removes the entry after reading it.
       return getReportFieldValues(transactionID, true, isInbound, key);
    }
    
    
    /**
     * This method will return Bridgegate report field values for the specified transaction,
     * optionally removing them from the transaction report field map which holds these values
     * 
     * @param transactionID the transaction ID
     * @param remove whether the values are removed from the map
     * @param isInbound whether the inbound values are requested
     * @param key the outbound ID used when the values are not inbound
     * 
     * @return Map<String, List<Map<String, String>>> reportFieldValues
     */
    public synchronized Map<String, List<Map<String, String>>> getReportFieldValues(String transactionID, boolean remove, boolean isInbound, String key) {
        Map<String, List<Map<String, String>>> reportFields;
        String fieldType = isInbound ? "IN" : "OUT_" + key;
        
        Log.debug(getClass(), "*** Removing report field: " + transactionID + " " + fieldType + " (BEFORE) " + reportFieldList);
        
        // Entries are keyed as transactionId + "_IN" or transactionId + "_OUT_" + key, for example
        // "42_IN" or "42_OUT_3". This must match the key built in setReportFieldValues.
        reportFields = remove ? reportFieldList.remove(transactionID + "_" + fieldType) : reportFieldList.get(transactionID + "_" + fieldType);
        
        Log.debug(getClass(), "*** Removing report field: " + transactionID + " " + fieldType + " (AFTER) " + reportFieldList);
        
        if(reportFields == null) {
        	return null;
        }
        
        // Each depot list gets the same last-two merge as the one done on repetition in
        // setReportFieldValues, so the final repetition also carries the preceding map's values.
        // The merge rewrites the list held in the map, so callers using remove=false see the
        // merged entry on their next read too.
        Iterator<List<Map<String, String>>> itr = reportFields.values().iterator();
        
        while(itr.hasNext()) {
        	List<Map<String, String>> vMap = itr.next();
         
            if (vMap.size() > 1) {
                List<Map<String, String>> ar = vMap;
                if (ar.size() > 1) {
                    Map<String, String> tMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());
                    tMap.putAll(ar.get(ar.size() - 2));
                    tMap.putAll(ar.get(ar.size() - 1));
                    ar.set(ar.size() - 1, tMap);
                }
            }
        }
        return reportFields;
    }
    
    /**
     * This method sets the Properties for an individual BG_ReportField object
     * 
     * @param rf instance of RF
     * @param trans instance of Transaction
    */
    public synchronized void setReportFieldValues(ReportField rf, Transaction trans) throws BridgeGateException {
        // A null field or transaction is ignored.
        if(rf == null || trans == null) return;
        
        List<Map<String, String>> dataDepotReport;
        Map<String, String> dataDepotReportMap;
       	
       	Log.debug(getClass(), 
        		"*** Adding report field: " + rf.getReportFieldName() + "~" + rf.getValue() + " *** ReportFieldList:(BEFORE) " + reportFieldList );
        
        // The same key format as getReportFieldValues: transaction id, "_", then "IN" for inbound
        // fields or "OUT_" plus the outbound id.
        Map<String, List<Map<String, String>>> transactionReport = reportFieldList.get(trans.getTransactionId() + "_" + (rf.isInboundField() ? "IN" : "OUT_" + rf.getOutboundID()));
        
        if(transactionReport == null) {
            transactionReport = Collections.synchronizedMap(new LinkedHashMap<String, List<Map<String, String>>>());
            reportFieldList.put(trans.getTransactionId() + "_" + (rf.isInboundField() ? "IN" : "OUT_" + rf.getOutboundID()), transactionReport);
        }
        
        
    	dataDepotReport = transactionReport.get(rf.getReportDataDepot());
		if(dataDepotReport == null) {
            dataDepotReport = Collections.synchronizedList(new ArrayList<Map<String, String>>());
            // A new depot list always starts with one empty map, so get(size - 1) below never sees
            // an empty list.
            dataDepotReport.add(new LinkedHashMap<String, String>());
            transactionReport.put(rf.getReportDataDepot(), dataDepotReport);
        }
        
        // The last map in the list is the repetition currently being filled.
        dataDepotReportMap =  dataDepotReport.get(dataDepotReport.size() - 1);
		
        /** 
        * Special handling for repetitive segments:
        * every time an element is found that already exists in the current map, which
        * means in essence that the parser has reached a new instance of the currently
        * mapping repetitive segment, push the current map on the dataDepotReport array
        * and start a new map to be filled up with the same BG_ReportField names, but
        * different values; at the end, get all elements from the last two maps (or
        * arrays if necessary, in case the currently mapped repetitive segment contains
        * an element that is in turn mapped to multiple elements) and use their values
        * to construct the report for the transaction; we have to check for elements from
        * the last two maps because parsers typically map the segment identifier to a
        * property (if you want to use this for your original field-list report, so you
        * can identify the type of segment), and for "special handling" we typically
        * also map the segment identifier so we can identify each repetitive segment 
        */
        String firstField = "";
		if (dataDepotReport.size() >= 1) {
			Map<String, String> m = dataDepotReport.get(0);
			if (m != null)
				if (m.keySet().size() > 0) {
					// Iterating a synchronizedMap's key set needs the map's own lock. next() is
					// safe here because the key set was checked to be non-empty.
					synchronized (m) {
						Iterator<String> i = m.keySet().iterator();
						firstField = i.next();
					}
				}
		}
            
        // A field counts as the start of a new repetition when it is already set in the current
        // map, or when it equals the first field ever recorded in this depot's first map. The
        // second test catches a repeat of the leading field even when the current map was just
        // started with it.
        if(dataDepotReportMap != null && (dataDepotReportMap.get(rf.getReportFieldName()) != null || rf.getReportFieldName().equals(firstField))) {
            
            
            // Before starting a new map, the previous and current maps are merged into the current
            // slot, so each repetition also carries values set on the preceding map. Later keys
            // win: with maps {A=1,B=2} and {B=3,C=4}, the slot becomes {A=1,B=3,C=4}.
            if(dataDepotReport.size() > 1) {
                    Map<String, String> tMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());
                    tMap.putAll(dataDepotReport.get(dataDepotReport.size() - 2));
                    tMap.putAll(dataDepotReport.get(dataDepotReport.size() - 1));
                    dataDepotReport.set(dataDepotReport.size() - 1, tMap);
            }
            dataDepotReportMap = new LinkedHashMap<String, String>();
            dataDepotReportMap.put(rf.getReportFieldName(), rf.getValue());
            dataDepotReport.add(dataDepotReportMap);
        }
        else {
        	if(dataDepotReportMap != null) {
        		dataDepotReportMap.put(rf.getReportFieldName(), rf.getValue());
        	}
        }
        Log.debug(getClass(), 
        		"*** Adding report field: " + rf.getReportFieldName() + "~" + rf.getValue() + " *** ReportFieldList:(AFTER) " + reportFieldList );       	
        	
    }
    
	/**
	 * This method gets the list of unique fields the database
	 * @return Map of a field id(all counts) and Field Name
	 */
	public Map<String, String> getFieldList(String accountName, String wfGroup) {
	    Map<String, String> retVat = new HashMap<String, String>();
	    
	    Connection conn = null;
	    ResultSet result = null;
	    PreparedStatement stmt = null;
	    
	    try {
	        conn = DBPool.getConnection();
	        String qry =  "Select FIELD_NAME, ID from bg_report_field_list where ACCOUNT_NAME=?";
	        boolean hasGroup = wfGroup != null && wfGroup.length() > 0;
	        if (hasGroup)
	        	qry += " AND WF_GROUP_NAME=?";
	        
	        stmt = conn.prepareStatement(qry + " order by FIELD_NAME asc");
	        stmt.setString(1, accountName);
	        if (hasGroup)
	        	stmt.setString(2, wfGroup);
	        result = stmt.executeQuery();
	        
	        String fldName = "";
	        String lastFldName = "";
	        String id = "";
	        // Rows come back ordered by FIELD_NAME, so equal names arrive next to each other and
	        // their ids are joined. For example, rows (A,1),(A,4),(B,2) give {"1,4"=A, "2"=B}. The
	        // joined id string is the map key and the name is the value.
	        while(result.next()){
	            String i = result.getString("ID"); 
	            fldName = result.getString("FIELD_NAME");
	            // An empty lastFldName marks the first row. A FIELD_NAME that is empty in the data
	            // would also be treated as a first row.
	            if(lastFldName.length() == 0) {
	                lastFldName = fldName;
	                id = i;
	            }
	            else if(!fldName.equals(lastFldName)) {
	                retVat.put(id, lastFldName);
	                lastFldName = fldName;
	                id = i;
	            }
	            else if(fldName.equals(lastFldName)) {
	                id += ","+i;
	            }
	            
	            
	        }
	        //Put the last entry to the Map
	        if(id != null && id.length() > 0) {
	            retVat.put(id, lastFldName);
	        }

	    } 
        catch (Exception sqlEx) {
        	Log.debug(getClass(),"SQLEx=" + sqlEx.getMessage());
        	Log.exception(getClass(), sqlEx);
       }
	    finally {
	        DBUtils.closeDBObjects(result, stmt, conn);
	    }
	    
	    return retVat;
	}
	
	public List<Transaction> getTransactionIdList(String rfID, String value) {
		List<Transaction> transArray = new ArrayList<Transaction>();
	
		Connection conn = null;
	    ResultSet result = null;
	    PreparedStatement stmt = null; 
	
	    // The search value is cut to 60 characters before binding.
	    if(value.length() > 60) {
	    	value = value.substring(0, 60);
	    }
	    
	    try {
	    	conn = DBPool.getConnection();
	    	// One bind parameter per comma separated report field id
	    	String[] ids = rfID.split(",");
	    	StringBuilder placeholders = new StringBuilder();
	    	for (int j = 0; j < ids.length; j++) {
	    		placeholders.append(j == 0 ? "?" : ",?");
	    	}
	    	String qry = "select br.TRANS_ID, bg.COM_NAME, bg.ERROR_MSG, bg.STATUS, bg.ERROR_MSG, bg.START_TIME " +
			              "from bg_report_values br, bg_transaction bg " +
			              "where br.REPORT_FIELD_ID IN ("+placeholders+") " +
			              "and br.VALUE = ? and br.TRANS_ID = bg.TRANS_ID group by br.trans_id ";
	    	Log.debug(getClass(),"The search qry = "+qry);
	    	stmt = conn.prepareStatement(qry);
	    	for (int j = 0; j < ids.length; j++) {
	    		stmt.setString(j + 1, ids[j].trim());
	    	}
	    	stmt.setString(ids.length + 1, value);
	    	result = stmt.executeQuery();
	    	while(result.next()) {
	    		Transaction trans = new Transaction(result.getString("TRANS_ID"));
	    		trans.setCommName(result.getString("COM_NAME"));
	    		trans.setBeginTransactionTime((getTimeStamp(result, "START_TIME")).getTime());
	    		String status = result.getString("STATUS");
	    		String errorMessage = result.getString("ERROR_MSG");
	    		// A row with no status but with an error message is reported as an error.
	    		if ((status == null || status
						.length() == 0) && errorMessage != null && errorMessage.length() > 0)
	    		{
	    			status = Transaction.STATUS_ERROR;
	    		}
	    		trans.setStatus(status);

	    		transArray.add(trans);
	    		Log.debug(getClass(),result.getString("TRANS_ID"));
	    	}
	    } catch (Exception sqlEx) {
	    	Log.debug(getClass(),"SQLEx=" + sqlEx.getMessage());
	
	    } finally {
	    	DBUtils.closeDBObjects(result, stmt, conn);
	    }
	    return transArray;
	}

	/*
	 * Store the reconciliation details of a document or link an ack to the document it acknowledges
	 */	
	public void saveReconciliationReportValues(DocumentReport docReport) throws Exception
	{
		 Connection conn = null;
		 String query = "";
		 PreparedStatement stmt = null;
		 ResultSet results = null;
		 try 
	       {
		 		if ( docReport == null ) return;

	          if ( docReport.isAck() )
	          {
				 // It's an Ack
	        	 query = "SELECT ID FROM bg_report_reconciliation where ACCOUNT=? AND DOCUMENT_CONTROL_NUM=? ORDER BY SENT_DATE desc";
	   
				 conn = DBPool.getConnection();
				 Log.debug(getClass(), query);
			     stmt = conn.prepareStatement(query);
			     stmt.setString(1, docReport.getAccount());
			     stmt.setString(2, docReport.getAckDocumentControlNumber());
			     results = stmt.executeQuery();
			     // The ack is recorded only when a reconciliation row exists for the acknowledged
			     // control number. Otherwise an error row is written instead.
			     if (results.next() == true )
			     {
			    	 SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			       	 String dtStr = formatter.format(new Date()).toString(); 
			       	 

			    	 String udpateQuery = "UPDATE bg_report_reconciliation SET  " +
			    	                        "ACK_TYPE=?" +
			    	                        ", ACK_DATE=?" +
			    	                        ", ACK_TRANS_ID=?" +
			    	                        ", ACK_DOC_CNTRL_NUM=?" +
			    	                        " WHERE ACCOUNT=?" + 
			    	                        " AND DOCUMENT_CONTROL_NUM=?";



					Log.debug(getClass(), udpateQuery );
					PreparedStatement updateStmt = conn.prepareStatement(udpateQuery);
					try
					{
						updateStmt.setString(1, docReport.getDocumentType());
						updateStmt.setString(2, dtStr);
						updateStmt.setObject(3, docReport.getTransId());
						updateStmt.setString(4, docReport.getDocumentControlNumber());
						updateStmt.setString(5, docReport.getAccount());
						updateStmt.setString(6, docReport.getAckDocumentControlNumber());
						updateStmt.executeUpdate();
					}
					finally
					{
						updateStmt.close();
					}
			     }
			     else
			     {
			    	 // Wrong Ack Document Control Number
			    	 saveErrorReconciliationValues(docReport,LocalizedText.encodeKey("DOC_CONTROL_NUM_NOT_FOUND") + " " + docReport.getAckDocumentControlNumber());
			    	 
			     }
	          }
	          else
	          {
	             // It's a document, not an ack
	        	 
	          query = "INSERT INTO bg_report_reconciliation (ACCOUNT,DOCUMENT_TYPE,DOCUMENT_CONTROL_NUM,REFERENCE_NUM,TRADING_PARTNER, " +
	                 "TRANS_ID,ACK_DATE,ACK_TRANS_ID,TP_DATA_DIRECTION)VALUES (" +
	                 "?,?," +
	                 "?,?," +
	                 "?,?," +
	                 "null,null,?)" ; // There is no ack date and ack trans id yet
	             
	           try
	           {
		           conn = DBPool.getConnection();
		           Log.debug(getClass(), query );
		           stmt = conn.prepareStatement(query);
		           stmt.setString(1, docReport.getAccount());
		           stmt.setString(2, docReport.getDocumentType());
		           stmt.setString(3, docReport.getDocumentControlNumber());
		           stmt.setString(4, docReport.getReferenceNumber());
		           stmt.setString(5, docReport.getTradingPartner());
		           stmt.setObject(6, docReport.getTransId());
		           stmt.setString(7, docReport.getTpDataDirection());
		           stmt.executeUpdate();
	           }
	           catch ( SQLException sqle )
	           {
	        	   // A duplicate key is detected by the text "Duplicate entry" in the driver
	        	   // message. In that case the existing row gets a new sent date and transaction
	        	   // id instead of a second insert. Any other SQLException is passed on to the
	        	   // caller.
	        	   if ( sqle.getMessage() != null && sqle.getMessage().indexOf("Duplicate entry") != -1 )
	        	   {
	        		   // Update the sent_date and trans_id
	        		   try 
	        		   {
	        		   		
	        			   // Dates are stored as "yyyy-MM-dd HH:mm:ss" strings in the JVM's
	        			   // default time zone.
	        			   SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	        		       String dtStr = formatter.format(new Date()).toString(); 
	        		       
	        			   String udpateQuery = "UPDATE bg_report_reconciliation SET  " +
    	                        "SENT_DATE=?" +
    	                        ", TRANS_ID=?" +
    	                        " WHERE ACCOUNT=?" + 
    	                        " AND DOCUMENT_TYPE=?" +
    	                        " AND DOCUMENT_CONTROL_NUM=?" +
                                " AND TRADING_PARTNER=?";




				       Log.debug(getClass(), udpateQuery );
				       PreparedStatement updateStmt = conn.prepareStatement(udpateQuery);
				       try
				       {
				    	   updateStmt.setString(1, dtStr);
				    	   updateStmt.setObject(2, docReport.getTransId());
				    	   updateStmt.setString(3, docReport.getAccount());
				    	   updateStmt.setString(4, docReport.getDocumentType());
				    	   updateStmt.setString(5, docReport.getDocumentControlNumber());
				    	   updateStmt.setString(6, docReport.getTradingPartner());
				    	   updateStmt.executeUpdate();
				       }
				       finally
				       {
				    	   updateStmt.close();
				       }
	        		   }
	        		   catch ( SQLException sqle2 )
	        		   {
	        			   Log.exception(getClass(), sqle2 );
	        		   }
	        	   }
	        	   else
	        	   {
	        		   throw sqle;
	        	   }
	           }
		     }
	          
			}
			finally
			{
				DBUtils.closeDBObjects(results, stmt, conn);
			}		     
			return;

         }		     
	
	/**
	 * Logs reconciliation errors to the database
	 * @param docReport
	 * @param comment
	 * @throws Exception
	 */
	public void saveErrorReconciliationValues( DocumentReport docReport, String comment) throws Exception
	{
		 Connection conn = null;
		 PreparedStatement stmt = null;
		 String query = "";
		 try
	     {
			// A null report writes nothing.
			if ( docReport == null ) return;
			
			query = "INSERT INTO bg_report_reconciliation_error (ACCOUNT,DOCUMENT_TYPE,DOCUMENT_CONTROL_NUM,REFERENCE_NUM,TRADING_PARTNER, " +
			"TRANS_ID,ACK_DOC_CNTRL_NUM,TP_DATA_DIRECTION,ERROR_COMMENTS)VALUES (" +
			"?,?," +
			"?,?," +
			"?,?," +
			"?," +
			"?," +
			"?)" ; 

			conn = DBPool.getConnection();
			Log.debug(getClass(), query );
	        stmt = conn.prepareStatement(query);
	        stmt.setString(1, docReport.getAccount());
	        stmt.setString(2, docReport.getDocumentType());
	        stmt.setString(3, docReport.getDocumentControlNumber());
	        stmt.setString(4, docReport.getReferenceNumber());
	        stmt.setString(5, docReport.getTradingPartner());
	        stmt.setObject(6, docReport.getTransId());
	        stmt.setString(7, docReport.getAckDocumentControlNumber());
	        stmt.setString(8, docReport.getTpDataDirection());
	        stmt.setString(9, comment);

		        stmt.executeUpdate();
	     }
		finally
		{
			DBUtils.closeDBObjects(null, stmt, conn);
		}
	}
	
	/* 
	 * Returns the reconciliation document counts per direction and in total for an account and month
	 */
	public Map<String, String> getSummaryTotals(String account, String month) throws Exception
	{
		 Connection conn = null;
		 PreparedStatement stmt = null;
		 ResultSet results = null;
		 Map<String, String> mp = new HashMap<String,String>();
		
	     String query = "SELECT count(tp_data_direction) as doc_count,tp_data_direction FROM bg_report_reconciliation " +
	       "WHERE ACCOUNT=? AND DATE_FORMAT(sent_date,'%m') = ? group by tp_data_direction";
	       
	     try
		 {
		    	 conn = DBPool.getConnection();
		    	 Log.debug(getClass(), query );
		         stmt = conn.prepareStatement(query);
		         stmt.setString(1, account);
		         stmt.setString(2, month);
		         results = stmt.executeQuery();

		         int cnt = 0;
		         
		    	 // IN and OUT default to "0" so both keys are present even with no rows. Any other
		    	 // direction values found are added under their own names and are still included
		    	 // in TOTAL.
		    	 mp.put("IN", "0");
		    	 mp.put("OUT", "0");
		         while ( results.next() == true )
		         {
		        	 int vlu = results.getInt("doc_count");
		        	 cnt+= vlu;
		        	 String direction = results.getString("tp_data_direction");
		        	 mp.put(direction, ""+vlu); 
		         }
		         
		         mp.put("TOTAL", "" + cnt);
		         
		       
		         
		 }
		finally
		{
			DBUtils.closeDBObjects(results, stmt, conn);
		}
		return mp;
	}
	
	/**
	 * Only fields flagged as log fields are reported.
	 */
	private static void reportField(Field field, String value, WFSession wfSession, StatusContainer sc, boolean isInboundField, String key) {
        if (field != null && field.isLogField()) {
        	ReportField reportField = new ReportField(field.getRecordType(), field.getDataDepotID(), field.getDataDepotFieldID(), value, isInboundField, key);
        	try {
        		// Test workflows never persist values. They report the first four fields as status
        		// messages, then a single "no more" notice on the fifth, and stay silent after
        		// that.
        		if (wfSession.isTestWorkflow()) {
        			long reportableFieldCount = wfSession.reportableFieldCount.incrementAndGet();
        			if (reportableFieldCount == 5L) {
        				sc.addStatusMessage(LocalizedText.encodeKey("REPORTABLE_FIELD_NO_MORE"));
        			} else if (reportableFieldCount < 5L) {
        				String name = field.getMapName() == null ? field.getName() : field.getMapName();
        				sc.addStatusMessage(LocalizedText.encodeKey("REPORTABLE_FIELD") + " " + reportField.getRecordType() + "->" + name + "=" + reportField.getValue());
        			}
        		} else {
        			getInstance().setReportFieldValues(reportField, wfSession.getTransaction());
        		}
        	} catch (Exception be) {
        		// Failures while recording a report field are printed and do not stop the caller.
        		be.printStackTrace();
        	}
        }
    }

    public static void reportField(Field field, String value, WFSession wfSession, boolean isInboundField, String key) {
    	reportField(field, value, wfSession, wfSession.getWorkflow().getStatusContainer(), isInboundField, key);
    }

    public static void reportField(Field field, String value, WFSession wfSession, String wfItemId, boolean isInboundField, String key) {
    	reportField(field, value, wfSession, wfSession.getStatusContainer(wfItemId), isInboundField, key);
    }
    
}
