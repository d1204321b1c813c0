package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class AdminPersister extends DBUtils {
    /***********************************************************************************************
     * JMSMessageQueue and JMSMessageTopic METHODS
     **********************************************************************************************/
    
    @Deprecated
    public ArrayList<String[]> getJMSMessageQueues(String accountName) throws BridgeGateException 
    {
        // A null account name leaves accountId null, which lists every account's queues.
        String accountId = null;
        if (accountName != null)
            accountId = getAccountIdForAccountName(accountName);
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String[]> results = new ArrayList<String[]>();
        try
        {
            conn = DBPool.getConnection();
            StringBuilder sql = new StringBuilder( "select distinct Q_NAME, TYPE from bg_accounts_queues where Q_NAME != ''" );
            // A null, empty or "0" account ID lists queues of all accounts. distinct folds the
            // same name and type from several accounts into one entry.
            boolean filterByAccount = accountId != null && accountId.length() > 0 && !accountId.equalsIgnoreCase("0");
            if (filterByAccount) {
            	sql.append(" AND ACCOUNT_ID = ?" );
            }
            sql.append( " order by Q_NAME" );
            stmt = conn.prepareStatement( sql.toString() ); 
            if (filterByAccount) {
            	stmt.setString(1, accountId);
            }
            rs = stmt.executeQuery();
            while ( rs.next() )
            {
                String queue = rs.getString( "Q_NAME" );
                String type = rs.getString( "TYPE" );
                results.add( new String[] { queue, type });
            }
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), "getJMSMessageQueues()" + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_MSG_QUEUES_EXCEPTION_") + e.getMessage(), e );
        }
        finally
        {
            closeDBObjects( rs, stmt, conn );
        }
        return results;
    }  

    /**
     * Maps each queue name of the given account to a list holding the queue's ID and TYPE.
     * For example, a queue called asdf with an id of 1234 and type QUEUE gives: "asdf" -> ["1234", "QUEUE"].
     * 
     * @throws BridgeGateException
     */
    public HashMap<String, ArrayList> getJMSMessageQueuesMap(String accountId) throws BridgeGateException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap<String, ArrayList> results = new HashMap<String, ArrayList>();
        ArrayList<String> jmsArr = null;

        try {
            conn = DBPool.getConnection();

            StringBuilder sql = new StringBuilder("select ID, Q_NAME, TYPE from bg_accounts_queues where Q_NAME != '' AND ACCOUNT_ID = ?");

            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, accountId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                jmsArr = new ArrayList<String>();
                jmsArr.add(rs.getString("ID"));
                jmsArr.add(rs.getString("TYPE"));
                // If an account has two rows with the same Q_NAME, the later row replaces the
                // earlier one in the map.
                results.put(rs.getString("Q_NAME"), jmsArr);
            }

        }
        catch (Exception e) {
            Log.error(getClass(), " getJMSMessageQueuesMap() Exception: " + e.getMessage());
            throw new BridgeGateException(LocalizedText.encodeKey("GET_MSG_QUEUES_EXCEPTION_") + e.getMessage(), e);
        }
        finally {
            closeDBObjects(rs, stmt, conn);
        }

        return results;

    }
    
    /**
     * Add a JMS Message Destination record for the account
     * This will abstract Topic and Queue as types of destinations.
     * @param destinationType
     * @param queueName
     * @param accountId
     * @throws BridgeGateException 
     */
    public void addJMSMessageDestination(String destinationType, String queueName, String accountId) throws BridgeGateException
    {
    	// Existence is checked by name and type across every account, not just this one. If the
    	// pair exists, nothing is inserted and no JMS destination is created.
    	boolean exists = doesJMSMessageQueueExist(queueName, destinationType);
    	if (!exists) {
	        Connection conn = null;
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        try
	        {
	            conn = DBPool.getConnection();
	            
	            StringBuilder query = new StringBuilder();
	            query.append( "INSERT INTO bg_accounts_queues (");
	            query.append( "ACCOUNT_ID, Q_NAME, TYPE) VALUES (?, ?, ?)" );
	            
	            Log.debug( getClass(), query );
	            stmt = conn.prepareStatement( query.toString() );
	            stmt.setString(1, accountId);
	            stmt.setString(2, queueName);
	            stmt.setString(3, destinationType);
	            // The row is written before the JMS destination is created. A failure in
	            // JMSManager still reaches the catch block and is raised as
	            // CREATE_ACC_QUEUES_EXCEPTION_.
	            stmt.executeUpdate();       
	            
	            // Create the message queue or topic so messages can be delivered and listeners can subscribe.
	            if ("TOPIC".equals(destinationType))
	            	JMSManager.createTopic(queueName);
	            else {
	            	JMSManager.getInstance();
					JMSManager.getInstance();
					JMSManager.createQueue(queueName);
	            }
	            
	            // Refreshes the real-time queues once the new destination exists.
	            JMSManager.getInstance().refreshRealTimeQueues();
	        } 
	        catch ( Exception e )
	        {
	            Log.error(getClass(), " addJMSMessageDestination() Exception: " + e.getMessage() );
	            throw new BridgeGateException( LocalizedText.encodeKey("CREATE_ACC_QUEUES_EXCEPTION_") + e.getMessage(), e );
	        }
	        finally
	        {
	            closeDBObjects(rs, stmt, conn);
	        }
    	}
    }

    public void modifyJMSMessageQueue(String queueId, String newQueueName, String type) throws BridgeGateException 
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            
            // Without a stored row there is no name to rename from, so an unknown ID makes no
            // change and raises no error.
            String originalQueueName = getJMSMessageQueueNameByID( queueId );
            if (originalQueueName != null) {
                conn = DBPool.getConnection();
                StringBuilder query = new StringBuilder();
                query.append( "UPDATE bg_accounts_queues SET Q_NAME = ?, TYPE = ? WHERE ID = ?");

                Log.debug( getClass(), query );
                stmt = conn.prepareStatement( query.toString() );
                stmt.setString(1, newQueueName);
                stmt.setString(2, type);
                stmt.setString(3, queueId);
                stmt.executeUpdate();   

                // JMSManager is given the old name so it can find the existing queue. The name
                // must be read before the UPDATE overwrites it.
                JMSManager.getInstance().modifyQueueName(originalQueueName, newQueueName);
                JMSManager.getInstance().refreshRealTimeQueues();
                
            }

        } catch (Exception e) {
            Log.error(getClass(), " modifyJMSMessageQueue() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("MODIFY_ACC_QUEUES_EXCEPTION_") + e.getMessage(), e );
        } finally {
            closeDBObjects( rs, stmt, conn );
        }
    }

    public boolean doesJMSMessageQueueExist(String queueName, String type) throws BridgeGateException 
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;
        try
        {
            conn = DBPool.getConnection();
            
            StringBuilder sql = new StringBuilder( "select count(*) as COUNT from bg_accounts_queues where ");
            sql.append( "Q_NAME = ?" );
            sql.append( " AND TYPE = ?" );
            Log.debug(getClass(), sql);
            stmt = conn.prepareStatement( sql.toString() ); 
            stmt.setString(1, queueName);
            stmt.setString(2, type);
            rs = stmt.executeQuery();
            // count(*) always yields exactly one row, so next() is not checked.
            rs.next();
            count = rs.getInt( "COUNT" );            
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), " doesJMSMessageQueueExist() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("CHECK_FOR_ACC_QUEUES_EXCEPTION_") + e.getMessage(), e );
        }
        finally
        {
            closeDBObjects(rs, stmt, conn);
        }
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void deleteJMSMessageQueue(String queueId) throws BridgeGateException 
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
        	// The name is read before the DELETE because the row, and with it the name, is gone
        	// afterwards.
        	String queueName = getJMSMessageQueueNameByID( queueId );
            conn = DBPool.getConnection();
        	stmt = conn.prepareStatement("DELETE FROM bg_accounts_queues WHERE ID=?");
        	stmt.setString(1, queueId);
        	stmt.execute();
        	
        	// Remove the message queue from the JMS manager.
        	JMSManager.getInstance().deleteQueue(queueName);
        	
        	JMSManager.getInstance().refreshRealTimeQueues();
        	
        } catch (Exception e) {
            Log.error(getClass(), " deleteJMSMessageQueue() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("DEL_ACC_QUEUES_EXCEPTION_") + e.getMessage(), e );
        } finally {
            // No result set is opened here, so only the statement and connection are closed.
            closeDBObjects(null, stmt, conn);
        }
    }
    
    public List<AuthService> getAuthServices() throws BridgeGateException
    {
        ArrayList<AuthService> authServices = new ArrayList<AuthService>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql="";
        try
        {            
            conn = DBPool.getConnection();
            
            sql = "SELECT ID, NAME, TYPE FROM bg_auth ORDER BY TYPE";
            Log.debug(getClass(), sql);
            stmt = conn.prepareStatement(sql); 
                        
            rs = stmt.executeQuery();
            
            // iterate through the authentication services available to us
            while ( rs.next() )
            {
                // get the details on the auth service
                AuthService as = new AuthService(rs.getInt("ID"), rs.getString("NAME"), rs.getString("TYPE"));

                // fetch parameters for the AuthService
                Hashtable<String, String> authSvcParams = getAuthServiceParameters(as.getId());
                as.setParameters(authSvcParams);
                
                // fetch count of users registered with the AuthService
                as.setUsersCount(getAuthServiceUsersCount(as.getId()));
                
                // add the AuthService to the object to return
                authServices.add(as);                                                
            }
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), " getAuthServices() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_AUTHSVC_LIST_EXCEPTION_") + e.getMessage(), e );
        } 
        finally
        {
            closeDBObjects(rs, stmt, conn);
        }
        
        return authServices;
    }

    public AuthService getAuthService(int authSvcId) throws BridgeGateException
    {
        AuthService authsvc = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "";
        try
        {            
            conn = DBPool.getConnection();
            
            // With no matching ID the loop never runs and null is returned.
            sql = "SELECT ID, NAME, TYPE FROM bg_auth WHERE ID = ? ORDER BY TYPE";
            stmt = conn.prepareStatement(sql); 
            stmt.setInt(1, authSvcId);
            
            Log.debug(getClass(), sql);        
            rs = stmt.executeQuery();
            
            // iterate through the authentication services available to us
            while ( rs.next() )
            {
                // get the details on the auth service
                authsvc = new AuthService(rs.getInt("ID"), rs.getString("NAME"), rs.getString("TYPE"));

                // fetch parameters for the AuthService
                Hashtable<String, String> authSvcParams = getAuthServiceParameters(authsvc.getId());
                authsvc.setParameters(authSvcParams);
                
                // fetch count of users registered with the AuthService
                authsvc.setUsersCount(getAuthServiceUsersCount(authsvc.getId()));                               
            }
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), " getAuthService() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_AUTHSVC_LIST_EXCEPTION_") + e.getMessage(), e );
        } 
        finally
        {
            closeDBObjects(rs, stmt, conn);
        }
        
        return authsvc;
    }
    
    public AuthService createAuthService(AuthService authsvc) throws BridgeGateException
    {
        Connection conn = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        ResultSet rs = null;
        String sql= "";
        String sql2 = "";
        boolean bSuccess = false;
        try
        {            
            conn = DBPool.getConnection();
            // Auto-commit is off so the ID lookup, the service row and its parameters are
            // committed or rolled back together.
            conn.setAutoCommit(false);
            
            // ----------------------------------------------
            // get the key that is about to be used and add to the model
            // ----------------------------------------------
            sql2 = "SELECT MAX(ID) AS MAXID FROM bg_auth";
            stmt2 = conn.prepareStatement(sql2);
                        
            Log.debug(getClass(), sql2);
            rs = stmt2.executeQuery();
            
            int key = -2;
            // MAX over an empty table still returns one row, holding NULL. getInt reads that NULL
            // as 0, so the first service gets ID 1.
            if (rs.next() == false) {
            	throw new BridgeGateException("Unable to get the auto inserted key");
            } 

            // the new key is one above the current maximum
    		key = rs.getInt("MAXID");
    		// The new ID is the current maximum plus one, so a maximum of 7 gives 8. The insert
    		// below uses this ID explicitly.
    		key++;
            
    		// add the key to the authsvc object
            authsvc.setId(key);         
            Log.debug(getClass(), "Primary Key for AuthService is: " + key);
            
            // ----------------------------------------------
            // insert the new authentication service
            // ----------------------------------------------
            sql = "INSERT INTO bg_auth (ID, NAME,TYPE) VALUES(?, ?, ?)";
            stmt1 = conn.prepareStatement(sql);
            stmt1.setInt(1, authsvc.getId());
            stmt1.setString(2, authsvc.getName());
            stmt1.setString(3, authsvc.getType());
            
            Log.debug(getClass(), sql);
            int result = stmt1.executeUpdate();
            Log.debug(getClass(), "result=" + result);
            
            // ----------------------------------------------
            // insert the auth service parameters
            // ----------------------------------------------
            if (key > 0) {
	            Hashtable<String, String> params = authsvc.getParameters();
				params = samlAuthType(authsvc, params);
	            // The IF picks the stored form per row: only a PARAM_KEY of LDAP_PASS gets its
	            // value through AES_ENCRYPT, and every other key stores the plain value. The key
	            // is therefore bound twice, at 2 and 3, and the value is bound twice, at 4 and 5.
	            String sql3 = "INSERT INTO bg_auth_param (AUTH_ID, PARAM_KEY, PARAM_VALUE) VALUES(?, ?, IF(?='LDAP_PASS', AES_ENCRYPT(?," + quote("AES_KEY_PLACEHOLDER") + "), ?))";
	            for (String k : params.keySet()) {
	                stmt3 = conn.prepareStatement(sql3);
	    			stmt3.setInt(1, authsvc.getId());
	    			stmt3.setString(2, k);
	    			stmt3.setString(3, k);
	    			stmt3.setString(4, params.get(k));
	    			stmt3.setString(5, params.get(k));
	                
	                // the password value and the encryption key stay out of the log
	                Log.debug(getClass(), "inserting [" + k + "]=[" + ("LDAP_PASS".equals(k) ? "****" : params.get(k)) + "]");
	                int result2 = stmt3.executeUpdate();
	                Log.debug(getClass(), "result2=" + result2);                
	            }
	            bSuccess = true;
            }
    	    if (bSuccess) {
    	    	Log.debug(getClass(), "Success! Commiting AuthService creation");
    	    	conn.commit();
    	    } else {
    	    	Log.debug(getClass(), "Failure! Rollback of AuthService creation");
    	    	conn.rollback();
    	    }
    	    
    	    // Auto-commit is turned back on before the connection goes back to the pool, so later
    	    // users are not left in this transaction.
    	    conn.setAutoCommit(true);
            
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), " createAuthService() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_AUTHSVC_LIST_EXCEPTION_") + e.getMessage(), e );
        } 
        finally
        {
            // The three statements share one connection, so it is passed only to the last close
            // call, after the statements are closed.
            closeDBObjects(rs, stmt1, null);
            closeDBObjects(null, stmt2, null);
            closeDBObjects(null, stmt3, conn);
        }
        
        return authsvc;
    }

    public AuthService modifyAuthService(AuthService authsvc) throws BridgeGateException 
    {
        Connection conn = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        String sql= "";
        String sql2 = "";
        boolean bSuccess = false;
        try
        {            
            conn = DBPool.getConnection();
            // Auto-commit is off so the service row and its parameters are committed or rolled
            // back together.
            conn.setAutoCommit(false);
            
            // ----------------------------------------------
            // update the authentication service
            // ----------------------------------------------
            sql = "UPDATE bg_auth SET NAME=?, TYPE=? WHERE ID=?";
            stmt1 = conn.prepareStatement(sql);
            stmt1.setString(1, authsvc.getName());
            stmt1.setString(2, authsvc.getType());
            stmt1.setInt(3, authsvc.getId());
            
            Log.debug(getClass(), sql);
            int result = stmt1.executeUpdate();
            Log.debug(getClass(), "result=" + result);
            
            // ----------------------------------------------
            // update the auth service parameters
            // ----------------------------------------------
            Hashtable<String, String> params = authsvc.getParameters();
					params = samlAuthType(authsvc, params);
            // Parameter 1 is the value to encrypt and parameter 2 is the same value stored as-is.
            // Only rows that already exist for this AUTH_ID and PARAM_KEY are changed, so a key
            // with no stored row is not added.
            sql2 = "UPDATE bg_auth_param SET PARAM_VALUE = IF(PARAM_KEY='LDAP_PASS', AES_ENCRYPT(?," + quote("AES_KEY_PLACEHOLDER") + "), ?) WHERE AUTH_ID=? AND PARAM_KEY=?";
            for (String k : params.keySet()) {
                stmt2 = conn.prepareStatement(sql2);
    			stmt2.setString(1, params.get(k));
    			stmt2.setString(2, params.get(k));
    			stmt2.setInt(3, authsvc.getId());
    			stmt2.setString(4, k);
                
                // the password value and the encryption key stay out of the log
                Log.debug(getClass(), "updating [" + k + "]=[" + ("LDAP_PASS".equals(k) ? "****" : params.get(k)) + "]");
                int result2 = stmt2.executeUpdate();
                Log.debug(getClass(), "result2=" + result2);

                // One updated parameter row is enough to commit. If no row changes, or the table
                // is empty, the rollback also undoes the NAME and TYPE update above.
                if (result2 > 0)
                	bSuccess = true;
            }
    	    if (bSuccess) {
    	    	Log.debug(getClass(), "Success! Commiting AuthService creation");
    	    	conn.commit();
    	    } else {
    	    	Log.debug(getClass(), "Failure! Rollback of AuthService creation");
    	    	conn.rollback();
    	    }
    	    
    	    // Auto-commit is turned back on before the connection returns to the pool.
    	    conn.setAutoCommit(true);
            
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), " modifyAuthService() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_AUTHSVC_LIST_EXCEPTION_") + e.getMessage(), e );
        } 
        finally
        {
            closeDBObjects(rs, stmt1, null);
            closeDBObjects(null, stmt2, conn);
        }
        
        return authsvc;
    }

		/**
		 * For SAML this returns a new table holding only SAML_URL, ISSUER_ID, CERT, GROUP and
		 * DESTINATION. Hashtable rejects null values, so a missing one of these throws
		 * NullPointerException, and the caller wraps it as a BridgeGateException.
		 */
		private Hashtable<String, String> samlAuthType(AuthService authsvc, Hashtable<String, String> params)
		{
			if ("SAML".equals(authsvc.getType())) {
            Hashtable<String, String> parameters = new Hashtable<>();
            parameters.put("SAML_URL", params.get("SAML_URL"));
            parameters.put("ISSUER_ID", params.get("ISSUER_ID"));
            parameters.put("CERT", params.get("CERT"));
            parameters.put("GROUP", params.get("GROUP"));
	          parameters.put("DESTINATION", params.get("DESTINATION"));
            params = parameters;
			} else {
            // For other types the caller's table is changed in place, and only when SAML_URL is
            // present. GROUP is put back with its own value, so a table that has SAML_URL but no
            // GROUP throws NullPointerException here.
            if (params.containsKey("SAML_URL")) {
                params.remove("SAML_URL");
                params.remove("ISSUER_ID");
                params.remove("CERT");
		            params.remove("DESTINATION");

                params.put("GROUP", params.get("GROUP"));
            }
        }
        return params;
		}
    
    public boolean deleteAuthService(AuthService authsvc) throws BridgeGateException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
    	// This value is set to false only just before an exception is thrown, so a normal return
    	// is always true.
    	boolean bRetVal = true;
        String sql= "";
        try
        {            
            conn = DBPool.getConnection();
            
            sql = "DELETE FROM bg_auth WHERE ID = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, authsvc.getId());
            
            Log.debug(getClass(), sql);
            int result = stmt.executeUpdate();
            Log.debug(getClass(), "result=" + result);
        } 
        catch ( Exception e )
        {
        	bRetVal = false;
            Log.error(getClass(), " deleteAuthService() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_AUTHSVC_LIST_EXCEPTION_") + e.getMessage(), e );
        } 
        finally
        {
            closeDBObjects(null, stmt, conn);
            //----------------------------------------------------------------------
            // flush the user cache
            //----------------------------------------------------------------------
            resetUserCache();
        }
        return bRetVal;
    }
    
    public int getAuthServiceUsersCount(int authSvcId) throws BridgeGateException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql= "";
        // COUNT always returns one row, so the -1 is replaced by a value of 0 or more. The user
        // adminoi is excluded from the count.
        int retVal = -1;
        try
        {            
            conn = DBPool.getConnection();
            
            // fetch count of users registered with the AuthService
            sql = "SELECT COUNT(*) AS USER_COUNT FROM bg_portal_user WHERE AUTH_ID = ? AND USERNAME != 'adminoi'";
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, authSvcId);
            
            Log.debug(getClass(), sql);        
            rs = stmt.executeQuery();
            
            while ( rs.next() )
            {
                retVal = rs.getInt("USER_COUNT");                               
            }            
        } 
        catch ( Exception e )
        {
            Log.error(getClass(), " getAuthServiceUsersCount() Exception: " + e.getMessage() );
            throw new BridgeGateException( LocalizedText.encodeKey("GET_AUTHSVC_PARAMS_EXCEPTION_") + e.getMessage(), e );
        } 
        finally
        {
            closeDBObjects(rs, stmt, conn);
        }
        return retVal;
    }

    public Hashtable<String, String> getAuthServiceParameters(int authSvcId)
            throws BridgeGateException {
        Hashtable<String, String> authSvcParams = new Hashtable<String, String>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "";
        try {
            conn = DBPool.getConnection();

            // fetch parameters for the AuthService
            sql = "SELECT PARAM_KEY, IF(PARAM_KEY = 'LDAP_PASS', AES_DECRYPT(PARAM_VALUE, "
                    + quote("AES_KEY_PLACEHOLDER") + "), PARAM_VALUE) as PARAM_VALUE FROM bg_auth_param WHERE AUTH_ID=?";
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, authSvcId);

            // the statement text holds the encryption key, so only the id is logged
            Log.debug(getClass(), "fetching parameters for AuthService " + authSvcId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                // If a key appears twice, the later row wins. LDAP_PASS is returned already
                // decrypted.
                authSvcParams.put(rs.getString("PARAM_KEY"),
                        rs.getString("PARAM_VALUE"));
            }
        } catch (Exception e) {
            Log.error(getClass(), " getAuthServiceParameters() Exception: " + e.getMessage());
            throw new BridgeGateException(
                    LocalizedText.encodeKey("GET_AUTHSVC_PARAMS_EXCEPTION_") + e.getMessage(), e);
        } finally {
            closeDBObjects(rs, stmt, conn);
        }
        return authSvcParams;
    }
}
