package com.norsarel.teradata;

import com.norsarel.teradata.jdbc.ConnectionFactory;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 实现DBC服务
 *
 */
public class TeraDriver implements Driver
{

    static final int DefaultPortNumber = 1234;	// default portno
    static final String Subprot ="teradata";
    /**
     * Creating this instance during class initialisation runs the constructor, which registers it,
     * so loading the class is enough to make the driver available.
     */
    static TeraDriver TDriver = new TeraDriver();

    public TeraDriver()
    {
        try
        {
            // Each construction registers another instance; a registration failure only prints
            // message TJ114 and does not stop construction.
            DriverManager.registerDriver(this);
        } catch(SQLException sqlex)
        {
            ComUtil.println(ErrorMessage.messages.getString("TJ114"));
        }
    }

    /**
     * Returns null when the prefix or subprotocol does not match, so DriverManager can move on to
     * another driver. A matching URL with a bad location is reported through ComUtil.ThrowExcp
     * with TJ001.
     */
    public Connection connect(String s, Properties properties) throws SQLException
    {
        int index=0;
        String server=null;
        String dsn=null;
        String user=null;
        String passwd=null;
        String parameters="";
        int i = s.indexOf(":", 0);
        if(i == -1)
        {
            return null;
        }
        int j = s.indexOf(":", i + 1);
        if(j == -1)
        {
            return null;
        }
        String product = s.substring(0, i);
        String subprot = s.substring(i + 1, j);
        String location = s.substring(j + 1);
        if(product.compareTo("jdbc")!=0)
        {
            return null;
        }
        if(subprot.compareTo(Subprot)!=0)
        {
            return null;
        }

        if(location == null)
        {
            ComUtil.ThrowExcp(0, ErrorMessage.messages.getString("TJ001"));
            return null;
        }
        // 路径串必须以 "//" 开头
        if(!location.startsWith("//"))
        {
            ComUtil.ThrowExcp(0, ErrorMessage.messages.getString("TJ001"));
            return null;
        }
        location = location.substring(2);

        // "db1/LOGDATA=x" gives dsn "db1" and parameters "LOGDATA=x". With no slash, the whole
        // trimmed location becomes the dsn and parameters stay empty.
        int i2 = location.indexOf("/");
        if(i2 > 0)
        {
            dsn=location.substring(0, i2);
            parameters = location.substring(i2 + 1);
        } else
        {
            dsn = location.trim();
        }
        // "user" wins over "username". Missing values become empty strings below, so
        // ConnectionFactory never receives a null user or password.
        if(properties.containsKey("user"))
            user = properties.getProperty("user");
        else
        if(properties.containsKey("username"))
            user = properties.getProperty("username");
        if(properties.containsKey("password"))
            passwd = properties.getProperty("password");
        URLParameters params = new URLParameters(parameters);
        if(user == null)
            user = "";
        if(passwd == null)
            passwd = "";
        // The password is always printed as "****", and LOGDATA values are masked before the
        // parameters reach the trace.
        ComUtil.println(new StringBuffer().append(ErrorMessage.messages.getString("SERVER")).append(server).append(ErrorMessage.messages.getString("USER")).append(user).append(ErrorMessage.messages.getString("PWD")).append("****").append(ErrorMessage.messages.getString("DSN")).append(dsn).append(ErrorMessage.messages.getString("PARAM")).append(hideLogData(parameters)).toString());
        return ConnectionFactory.createConnection(dsn, user, passwd, params);
    }

    public boolean acceptsURL(String s) throws SQLException
    {
    	int index=0;
        String server = null;
        String dsn = null;
        String parameters = "";
        if(s == null)
        {
            return false;
        }
        int i = s.indexOf(":", 0);
        if(i == -1)
        {
            return false;
        }
        int j = s.indexOf(":", i + 1);
        // An empty subprotocol, as in "jdbc::x", is rejected at this point.
        if(j == -1 || j == i+1)
        {
            return false;
        }
        String product = s.substring(0, i);
        String subprot = s.substring(i + 1, j);
        String location = s.substring(j + 1);
        if(product.compareTo("jdbc")!=0)
        {
            return false;
        }
        if(subprot.compareTo(Subprot)!=0)
        {
            return false;
        }
    
        if(location == null)
        {
            return false;
        }
        if(!location.startsWith("//"))
        {
            return false;
        }
        location = location.substring(2);
        // A location that contains ':' skips DSN parsing and is still accepted, with dsn left null
        // in the trace. A location such as "///x", where the slash comes first, is rejected.
        if (location.indexOf(":")==-1)
        {
        	server = null;
        	int k = location.indexOf("/");
	        if(k > 0)
	        {
	            dsn=location.substring(0, k);
	            parameters = location.substring(k + 1);
	        } else
	        if(k == 0)
	        {
	            return false;
	        } else
	        {
	            dsn = location.trim();
	        }
        }
    
        ComUtil.println(new StringBuffer().append(ErrorMessage.messages.getString("SERVER")).append(server).append(ErrorMessage.messages.getString("DSN")).append(dsn).append(ErrorMessage.messages.getString("PARAM")).append(hideLogData(parameters)).toString());
        return true;
    }

    /** The URL parameters for the trace, with the LOGDATA value masked as URLParameters does. */
    private static String hideLogData(String parameters)
    {
        // Matches LOGDATA case-insensitively with optional spaces around '='. The value is either
        // a quoted string, where '' is an embedded quote, or text up to a comma or space.
        // "LOGDATA='a''b',TMODE=ANSI" becomes "LOGDATA=********,TMODE=ANSI".
        return parameters.replaceAll("(?i)(LOGDATA\\s*=\\s*)('(?:[^']|'')*'|[^, ]*)", "$1********");
    }

    public DriverPropertyInfo[] getPropertyInfo(String s, Properties properties) throws SQLException
    {
        return null;
    }

    public int getMajorVersion()
    {
    	return 3;
    }

    public int getMinorVersion()
    {
        return 4;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    /**
     * A java.util.logging parent logger is never offered; every call throws
     * SQLFeatureNotSupportedException.
     */
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        throw new java.sql.SQLFeatureNotSupportedException("the driver logs through its own Log");
    }
}
