/*
 * Picks the connection class from the URL parameters' partition, compared case-insensitively:
 * DBC/SQL gives a local SQL connection, FASTLOAD gives a FastLoad connection, and any other value
 * fails with driver error TJ403 carrying the partition name.
 */
package com.norsarel.teradata.jdbc;

import com.norsarel.teradata.URLParameters;
import com.norsarel.teradata.jdbc.fastload.FastLoadConnection;
import com.norsarel.teradata.jdbc_3.ifjdbc_4.TeraLocalConnection;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;

import java.sql.Connection;
import java.sql.SQLException;

public final class ConnectionFactory
{
    public static final Connection createConnection(String url, String user, String password, URLParameters parameters) throws SQLException
	{
		// The partition is read without a null check, so a null partition throws here before any
		// comparison is made.
		if (parameters.getPartition().equalsIgnoreCase("DBC/SQL"))
		{
			return new TeraLocalConnection(url, user, password, parameters);
		}
		else if (parameters.getPartition().equalsIgnoreCase("FASTLOAD"))
		{
			return new FastLoadConnection(url, user, password, parameters);
		}
		else
		{
			throw ErrorFactory.makeDriverJDBCException("TJ403", parameters.getPartition()); //Unsupported partition
		}
	}
}
