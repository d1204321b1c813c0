package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds one lazily opened JDBC connection built from driver, URL, user and password, with an
 * optional liveness check every N uses.
 */
public class DbAccess
{
    boolean initialized = false;
	/** Connection */
	protected Connection conn = null;
	/** Should we verify the connections */
	protected boolean verifyConnections = true;
	/** Database driver */
	public String driver = null;
	/** Database URL */
	public String url    = null;
	/** User name for database */
	public String user   = null;
	/** Password for above user */
	public String pwd    = null;
    /** Number of connection uses between integratiry checks */
	public int CONNECTION_TEST_INTERVAL = 1;
    /** Instance var */
	public int	getConnectionCount = 0;
	
	public String logFileName;
	
   public DbAccess() throws SQLException {
   }

   /**
	 * DbAccess constructor
	 */
	public DbAccess(String driver, String url, String user, String pwd)
		throws SQLException
	{
            // Goes through init, so the settings stick only if this instance was not initialised
            // already.
            init(driver, url, user, pwd, null);
	}
	/**
	 * Close the connection
	 */
	public void close()
	{
		try
		{
			if (conn != null)
			{
				Log.println(getClass(),LocalizedText.getLocalizedString("FRG_SQL_CLS_CONN"));
				conn.close();
				conn = null;
			}
		}
		catch (SQLException se)
		{
			Log.println(getClass(),se);
		}
	}
	/**
	 * Return a connection - closing and getting a new one if needed
	 */
	public Connection getConnection()
		throws SQLException
	{
		ResultSet rs = null;
		
		// A reused connection is checked only when verification is on and the use counter hits a
		// multiple of the interval; with the default of 1, every call is checked.
		if (conn != null && !conn.isClosed())
		{
			boolean b = false;
			
			if(Log.isDebug(getClass()))
			{
				Log.debug(getClass(), "getConnectionCount=" + getConnectionCount);		
			}
		
			if (verifyConnections && ++getConnectionCount%CONNECTION_TEST_INTERVAL == 0)
			{
				if (CONNECTION_TEST_INTERVAL > 1)
				{
					Log.println(getClass(),LocalizedText.getLocalizedString("FRG_CHK_CONN_INTEG_") + "(" + LocalizedText.getLocalizedString("AFTER") + " " + CONNECTION_TEST_INTERVAL + " " + LocalizedText.getLocalizedString("USES") + " )" );
				}
				try
				{
					// The check asks the driver to confirm with the database that the connection
					// is still valid.
					if (!conn.isValid(0))
					{
						conn = null;
					}
				}
				catch (SQLException se)
				{
					Log.println(getClass(),se);
					// set the connection to null - if we fail the connection
					// needs to be reset
					conn = null;
				}
			}
			if (conn != null) return conn;
		}
		try
		{
			// Failures other than SQLException, such as a missing driver class, are only logged,
			// so this can return null.
			Class.forName(driver);
			// make the connection to the database
			Log.println(getClass(),LocalizedText.getLocalizedString("FRG_CONNECTING_") + url + " - " + user + "/" + "****");
			conn = DriverManager.getConnection(url, user, pwd);
		}
                catch (java.sql.SQLException e)
                {
                     e.printStackTrace();
                    // SQLException is printed and rethrown, so the caller sees the connection
                    // failure.
                    throw e;
                }
		catch (Exception ce)
		{
			Log.println(getClass(),ce);
		}
		Log.println(getClass(),LocalizedText.getLocalizedString("CONNECTED"));
		return conn;
	}
    /**
	 * Return a new statement on the current connection
	 */
	public Statement getStatement()
		throws SQLException
	{
		return getConnection().createStatement();
	}
	/**
	 * Initialize the connection information from a map of settings
	 */
	public void init(HashMap map)
		throws SQLException
	{
		 // Once initialised, later maps are ignored; connection settings cannot be changed on the
		 // same instance.
		 if (isInitialized()) return;
                 driver = (String)map.get("DATABASE_DRIVE");
                 url = (String)map.get("CONNECTIONSTRING");
                 user = (String)map.get("ID");
                 pwd = (String)map.get("PASSWORD");
                 init(driver, url, user, pwd, this.logFileName);
	}

	/**
	 * Initialize the connection information
	 */
	public void init(String driver, String url, String user, String pwd, String logFileName)
		throws SQLException
	{
		String logPath = null;
		
		if (isInitialized()) return;
		this.driver = driver;
		this.url    = url;
		this.user   = user;
		this.pwd    = pwd;
		// Only stores settings; no connection is opened until getConnection.
		initialized = true;
	}
	/**
	 * @return true if the connection is open - false otherwise.
	 */
	public boolean isConnected()
	{
		try
		{
			if (conn == null || conn.isClosed()) return false;
		}
		catch (SQLException se)
		{
			Log.println(getClass(),se);
			return false;
		}
		return true;
	}
	/**
	 * @return true if the connection has been initialized - false otherwise.
	 */
	public boolean isInitialized()
	{
		return initialized;
	}
	/**
	 * Set the number of database uses between connection integrity checks.
	 * The default is to test the connection for EVERY use or (1).
	 * If the interval is less than or equal to 0, no connection integrity
	 * checking will be done.
	 */
	public void setConnectionTestInterval(int interval)
	{
		// Zero or negative turns verification off but leaves the previous interval in place for
		// when it is turned back on.
		if (interval <= 0)
		{
			Log.println(getClass(),LocalizedText.getLocalizedString("FRG_SQL_CONN_TEST"));
			verifyConnections = false;
		}
		else
		{
			Log.println(getClass(),LocalizedText.getLocalizedString("FRG_SQL_SET_CONN_TEST_") + interval);
			CONNECTION_TEST_INTERVAL = interval;
			verifyConnections = true;
		}
	}

    /**
     * Returns an empty list of screen properties.
     */
    public ArrayList getScreenProps(){
        return new ArrayList();

    }

}
