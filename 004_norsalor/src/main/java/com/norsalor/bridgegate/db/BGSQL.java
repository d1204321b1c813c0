/*
 * Builds and runs table-shaping and insert SQL over JDBC, choosing a subclass by matching the
 * connected database's product name against a map of name substrings to class names. Every
 * operation gets its connection from getConnection, which returns either the connection the
 * instance was built around or a fresh one from DBPool; pooled connections are closed in each
 * finally block, while a held connection is left open for its owner. Type lookups lazily fill two
 * static maps from the driver's type info and then overlay fixed mappings. Creating a table
 * appends a transaction-id column and a timestamp column and indexes every column; drop, rename
 * and alter steps drop the derived indexes first and recreate them afterwards. Subclasses change
 * the dialect by overriding the protected hooks for quoting, command text and the extra columns.
 */
package com.norsalor.bridgegate.db;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.ManagedValue;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.util.UID;
import com.norsalor.util.log.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BGSQL
	{
		/**
		 * SQL type names written into generated DDL; the fields are public and not final, so any
		 * reassignment changes what every later definition and type lookup produces.
		 */
		public static String	INTEGER		= "INTEGER".intern();
		public static String	BIGINT		= "BIGINT".intern();
		public static String	FLOAT		= "FLOAT".intern();
		public static String	DATE		= "DATETIME".intern();
		public static String	TIME		= "TIME".intern();
		public static String	ALPHA		= "TEXT".intern();
		public static String	DOUBLE		= "DOUBLE".intern();
		public static String	SMALLINT	= "SMALLINT".intern();
		public static String	VARCHAR		= "VARCHAR([])".intern();
		public static String	CHAR		= "CHAR([])".intern();
		public static String	CURRENT_TIME	= "NOW()";

		/**
		 * True only for instances built around a caller's connection; every method checks it so
		 * that such a connection is never closed here, while pooled ones are.
		 */
		private boolean			keepConnection	= false;
		private Connection		conn			= null;

		/**
		 * Mode codes accepted by alterTable; ALTER_MODE_RENAME_COLUMNS has no case there and falls
		 * to the default branch, which throws.
		 */
		public static final int	ALTER_MODE_ADD_COLUMNS		= 0;
		public static final int	ALTER_MODE_DROP_COLUMNS		= 1;
		public static final int	ALTER_MODE_RENAME_COLUMNS	= 2;
		public static final int	ALTER_MODE_MODIFY_COLUMNS	= 3;

		/**
		 * Lazily created pool-backed instance handed out by the no-argument getInstance.
		 */
		private static BGSQL	bgsql						= null;

		/**
		 * Static caches shared by all instances and filled on the first type lookup by
		 * getDataTypes, using the connection of whichever instance asks first.
		 */
		private static HashMap<Integer, String>	dataTypeToTypeName	= null;
		private static HashMap<String, Integer>	dataTypeNameToType	= null;
		/**
		 * Keys are product-name substrings compared in lower case; values are fully qualified
		 * class names loaded by reflection, one of which is this base class itself.
		 */
		private static HashMap<String, String>	driverMap			= null;

		static {
			driverMap = new HashMap<String, String>();
			driverMap.put("sql server", "com.norsalor.bridgegate.db.sqlserver.BGSQL");
			driverMap.put("oracle", "com.norsalor.bridgegate.db.oracle.BGSQL");
			driverMap.put("mysql", "com.norsalor.bridgegate.db.BGSQL");
		}

		/**
		 * Writes the static map, so a mapping added through any instance affects every later
		 * createInstance call; the key's case does not matter because both sides are lowercased
		 * when matching.
		 */
		public void setDriver(String serverType, String driver) {
			driverMap.put(serverType, driver);
		}

		/**
		 * Returns null when the product name is null, when no key is a substring of it, or when
		 * every matching class fails to load; each failure is logged and the loop moves on to the
		 * next key. Because HashMap iteration order is unspecified, a product name containing two
		 * keys may resolve to either class.
		 */
		private static BGSQL getInstance(String product) {

			BGSQL newbg = null;
			if (product != null) {
				product = product.toLowerCase();
				Iterator<String> driverIterator = driverMap.keySet().iterator();
				boolean found = false;
				while (!found && driverIterator.hasNext()) {
					String driverProduct = driverIterator.next();
					if (product.contains(driverProduct.toLowerCase())) {
						String driver = driverMap.get(driverProduct);
						try {
							@SuppressWarnings("rawtypes")
							Class clazz = Class.forName(driver);
							// A class that loads but is not a BGSQL raises a ClassCastException,
							// which none of the catch blocks below handles.
							newbg = (BGSQL) clazz.newInstance();
							found = true;
						} catch (ClassNotFoundException e) {
							Log.error(BGSQL.class, "<BGSQL> Could not find class: " + driver);
						} catch (InstantiationException e) {
							Log.error(BGSQL.class, "<BGSQL> Could not instantiate class: " + driver + ": "
									+ e.getMessage());
						} catch (IllegalAccessException e) {
							Log.error(BGSQL.class, "<BGSQL> Could not access class: " + driver + ": "
									+ e.getMessage());
						}
					}
				}
			}

			return newbg;
		}

		/**
		 * Protected so that instances come from the factory methods or from subclasses loaded
		 * through driverMap.
		 */
		protected BGSQL()
			{

			}

		/**
		 * Creates an instance that keeps using the given connection.
		 * 
		 * @param conn
		 * @return
		 */
		public static BGSQL createInstance(Connection conn) {
			// A null connection or unreadable metadata gives a null product, so the base class is
			// used.
			String product = getDatabaseProduct(conn);
			BGSQL newbg = getInstance(product);

			if (newbg == null) {
				newbg = new BGSQL();
			}
			// Marks the connection as owned by the caller; no method of this class closes it.
			newbg.keepConnection = true;
			newbg.conn = conn;

			return newbg;
		}

		/**
		 * Creates an instance that takes its connections from the connection pool.
		 * 
		 * @return
		 */
		public static BGSQL createInstance() {
			// The product name is read from a pooled connection that is closed again straight
			// away; the chosen instance keeps conn null, so every later operation takes its own
			// pooled connection.
			String product = getDatabaseProduct();
			BGSQL newbg = getInstance(product);

			if (newbg == null) {
				newbg = new BGSQL();
				newbg.keepConnection = false;
			}

			return newbg;
		}

		/**
		 * Builds the shared instance on the first call and returns that same object on every later
		 * call.
		 */
		public static BGSQL getInstance() {

			if (bgsql == null) {
				bgsql = createInstance();
			}

			return bgsql;
		}

		protected String getQuote() {
			return "`";
		}

		/**
		 * Doubles any embedded quote character. Example with the default backtick: a`b becomes
		 * `a``b`. A null value is concatenated as the text null, giving `null`.
		 */
		protected String quote(String value) {
			String q = getQuote();
			String escaped = (value == null) ? null : value.replace(q, q + q);
			return q + escaped + q;
		}

		/**
		 * Adds single quotes without escaping; the callers here pass the value through escape
		 * first. A null stays null, and appending it to a StringBuffer writes the text null into
		 * the command.
		 */
		protected String quoteString(String value) {
			if (value == null) {
				return null;
			}

			return "'" + value + "'";
		}

		/**
		 * This method will get the proper connection based on which constructor
		 * was used to create the instance.
		 * 
		 * @return
		 * @throws Exception
		 */
		private Connection getConnection()
			throws Exception {
			// A keepConnection instance whose connection is null gets null back; several callers
			// guard against that with a null check, others call straight into it.
			if ((conn == null) && (!keepConnection)) {
				return DBPool.getConnection();
			}

			return conn;

		}

		/**
		 * Replaces both maps before touching the connection, so even when no connection is
		 * available the maps end up non-null and later lookups will not retry. Driver rows go in
		 * first; when the driver reports several names for one code, the last row wins. The fixed
		 * mappings below then overwrite those entries, so getSQLTypeName(Types.VARCHAR) returns
		 * TEXT whatever name the driver gave.
		 */
		private void getDataTypes() {
			dataTypeToTypeName = new HashMap<Integer, String>();
			dataTypeNameToType = new HashMap<String, Integer>();
			Connection conn = null;
			ResultSet rs = null;
			try {
				conn = getConnection();
				if (conn != null) {
					DatabaseMetaData dbmd = conn.getMetaData();
					rs = dbmd.getTypeInfo();
					while (rs.next()) {
						Integer sqlType = new Integer(rs.getInt("DATA_TYPE"));
						String sqlTypeName = rs.getString("TYPE_NAME");

						Log.debug(this.getClass(), "<BGSQL> Found data type: " + sqlTypeName + " : " + sqlType);
						Log.debug(this.getClass(), "<BGSQL> Found data type: " + sqlTypeName + " : " + sqlType);
						dataTypeToTypeName.put(sqlType, sqlTypeName);
						dataTypeNameToType.put(sqlTypeName, sqlType);
					}
				}
				
			} catch (SQLException sqle) {
				Log.error(this.getClass(), "<BGSQL> Problem getting data types: " + sqle.getMessage());
			} catch (Exception e) {
			} finally {
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException sqle) {
						Log.error(this.getClass(), "<BGSQL> Problem closing ResultSet: " + sqle.getMessage());
					}
				// Only pooled connections are closed; a held connection stays open for its owner.
				if ((!keepConnection) && (conn != null)) {
					DBUtils.closeConnection(conn, false);
				}
			}

			// Map the JDBC types onto the BridgeGate type names.
			dataTypeToTypeName.put(new Integer(Types.INTEGER), INTEGER);
			dataTypeToTypeName.put(new Integer(Types.BIGINT), BIGINT);
			dataTypeToTypeName.put(new Integer(Types.FLOAT), FLOAT);
			dataTypeToTypeName.put(new Integer(Types.BLOB), ALPHA);
			dataTypeToTypeName.put(new Integer(Types.LONGVARCHAR), ALPHA);
			dataTypeToTypeName.put(new Integer(Types.VARCHAR), ALPHA);
			dataTypeToTypeName.put(new Integer(Types.TIME), DATE);
			dataTypeToTypeName.put(new Integer(Types.DATE), DATE);

			// The reverse map is keyed by the SQL names, so getDataType("TEXT") gives
			// Types.LONGVARCHAR and getDataType("DATETIME") gives Types.DATE; TIME and DOUBLE get
			// no fixed entry here.
			dataTypeNameToType.put(INTEGER, new Integer(Types.INTEGER));
			dataTypeNameToType.put(FLOAT, new Integer(Types.FLOAT));
			dataTypeNameToType.put(ALPHA, new Integer(Types.LONGVARCHAR));
			dataTypeNameToType.put(DATE, new Integer(Types.DATE));
			dataTypeNameToType.put(BIGINT, new Integer(Types.BIGINT));
		}

		/**
		 * This will return a timestamp column object that can be inserted into
		 * the column list.  The subclasses may need to override this behavior 
		 */
		protected DBColumn getTimeStampColumn() {
			// The default is a raw SQL expression that getColumnDefinition appends unquoted after
			// DEFAULT.
			DBColumn col = new DBColumn();
			col.setName("BG_TIMESTAMP");
			col.setDataType(Types.TIMESTAMP);
			col.setTypeName("TIMESTAMP");
			col.setDefaultValue("CURRENT_TIMESTAMP");

			return col;
		}

		/**
		 * This will return a transaction ID column object that can be inserted into
		 * the column list.  The subclasses may need to override this behavior 
		 */
		protected DBColumn getTransactionIdColumn() {
			// getColumnDefinition writes only the name, type and default, so the nullability and
			// size set here do not appear in the DDL this class builds.
			DBColumn col = new DBColumn();
			col.setName("TRANS_ID");
			col.setDataType(Types.BIGINT);
			col.setTypeName(BIGINT);
			col.setNullable("NO");
			col.setColumnSize("15");

			return col;
		}

		/**
		 * Matches the BridgeGate type labels case-insensitively. Any other label yields the
		 * literal UNDEFINED, which getColumnDefinition writes into the DDL as is. A null label
		 * throws a NullPointerException.
		 */
		public String getSQLTypeNameFromBGType(String bgTypeName) {
			String type = null;

			if (bgTypeName.equalsIgnoreCase("ALPHA")) {
				type = ALPHA;
			}
			else if (bgTypeName.equalsIgnoreCase("INTEGER")) {
				type = INTEGER;
			}
			else if (bgTypeName.equalsIgnoreCase("FLOAT")) {
				type = FLOAT;
			}
			else if (bgTypeName.equalsIgnoreCase("DATE")) {
				type = DATE;
			}
			else if (bgTypeName.equalsIgnoreCase("TIME")) {
				type = TIME;
			}
			else {
				type = "UNDEFINED";
			}

			return type;
		}

		/**
		 * Check to see if we need to commit any changes.
		 * 
		 * @param conn
		 */
		protected void commit(Connection conn) {
			// Only connections with auto-commit switched off are committed; a failed commit is
			// logged and rethrown unchecked, so callers' catch blocks wrap or log it.
			try {
				if ((conn != null && !conn.getAutoCommit())) {
					conn.commit();
				}
			} catch (SQLException e) {
				Log.error(this.getClass(), "<BGSQL> Could not commit changes: " + e.getMessage());
				throw new RuntimeException(e);
			}
		}

		/**
		 * Returns null for a JDBC type code that neither the driver nor the fixed mappings cover.
		 */
		public String getSQLTypeName(int dataType) {
			String typeName = null;
			if (dataTypeToTypeName == null) {
				getDataTypes();
			}

			if (dataTypeToTypeName != null) {
				typeName = dataTypeToTypeName.get(new Integer(dataType));
			}

			return typeName;
		}

		/**
		 * The lookup is an exact, case-sensitive match on the name; unknown names return
		 * Types.OTHER instead of null.
		 */
		public int getDataType(String dataTypeName) {
			Integer type = null;
			if (dataTypeNameToType == null) {
				getDataTypes();
			}

			if (dataTypeNameToType != null) {
				type = dataTypeNameToType.get(dataTypeName);
			}

			return type != null ? type : Types.OTHER;
		}

		/**
		 * Returns the name of the database product behind the given connection.
		 * 
		 * @return         The database product name; null if there is no
		 *                 connection or the metadata could not be read
		 */
		private static String getDatabaseProduct(Connection conn) {

			String product = null;
			if (conn != null) {
				try {
					DatabaseMetaData dbmd = conn.getMetaData();
					product = dbmd.getDatabaseProductName();
					String version = dbmd.getDatabaseProductVersion();
					// The version is only logged; matching uses the product name alone.
					Log.debug(BGSQL.class, product + " " + version);
				} catch (SQLException e) {
					Log.error(BGSQL.class, "<BGSQL> Could not get database product for connection: " + conn);
					product = null;
				}
			}

			return product;

		}

		/**
		 * Any failure, including one from DBPool, returns null, and createInstance then falls back
		 * to the base class.
		 */
		private static String getDatabaseProduct() {
			String product = null;
			try {
				Connection conn = DBPool.getConnection();
				product = getDatabaseProduct(conn);
				DBUtils.closeConnection(conn, false);
			} catch (Exception e) {
				product = null;
			}

			return product;
		}

		/**
		 * Lists every table the metadata reports across all catalogs and schemas. With
		 * includeSchema the entries become schema.table, but only where the schema is non-null.
		 * Any exception returns null instead of a partial list.
		 */
		public ArrayList<String> getTables(boolean includeSchema) {

			ArrayList<String> tables = new ArrayList<String>();

			Connection conn = null;
			ResultSet rs = null;
			try {
				conn = getConnection();
				if (conn != null) {
					DatabaseMetaData dbmd = conn.getMetaData();
					rs = dbmd.getTables(null, null, "%", null);
					while (rs.next()) {
						StringBuffer sb = new StringBuffer();
						if (includeSchema) {
							String schema = rs.getString("TABLE_SCHEM");
							if (schema != null) {
								sb.append(rs.getString("TABLE_SCHEM"));
								sb.append(".");
							}
						}
						sb.append(rs.getString("TABLE_NAME"));
						tables.add(sb.toString());
					}
				}
			} catch (Exception e) {
				tables = null;
			} finally {
				if (rs != null)
					try {
						rs.close();
					} catch (SQLException sqle) {
						Log.error(this.getClass(), "<BGSQL> Problem closing ResultSet: " + sqle.getMessage());
					}
				if ((!keepConnection) && (conn != null)) {
					DBUtils.closeConnection(conn, false);
				}
			}

			return tables;
		}

		public DBColumn[] getColumns(String tableName) {
			DBColumn[] columns = null;

			Connection conn = null;
			PreparedStatement ps = null;
			try {
				conn = getConnection();
				if (conn != null) {
					// The table name is used as given, not passed through getTableName, so a
					// caller can include a schema prefix.
					String sql = "SELECT * FROM " + tableName;
					ps = conn.prepareStatement(sql);
					// The statement is only prepared, never executed; the columns come from its
					// result metadata.
					ResultSetMetaData rsmd = ps.getMetaData();

					columns = new DBColumn[rsmd.getColumnCount()];

					for (int i = 0; i < rsmd.getColumnCount(); i++) {
						DBColumn col = new DBColumn();
						col.setName(rsmd.getColumnName(i + 1));
						col.setDataType(rsmd.getColumnType(i + 1));
						col.setTypeName(rsmd.getColumnTypeName(i + 1));
						// The decimal-digits field is filled from the column precision.
						col.setDecimalDigits(Integer.toString(rsmd.getPrecision(i + 1)));
						col.setColumnSize(Integer.toString(rsmd.getColumnDisplaySize(i + 1)));
						// Stored as the text true only for ResultSetMetaData.columnNullable (1);
						// columnNullableUnknown (2) is stored as false.
						col.setNullable(Boolean.toString(rsmd.isNullable(i + 1) == 1));

						columns[i] = col;
					}
				}
			} catch (Exception e) {
				// On failure the error is logged and null is returned, or a partly filled array if
				// a later column's metadata fails.
				Log.error(this.getClass(), "<BGSQL> " + e.getMessage());
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException sqle) {
						Log.error(this.getClass(), "<BGSQL> Problem closing PreparedStatement: " + sqle.getMessage());
					}
				}
				if ((!keepConnection) && (conn != null)) {
					DBUtils.closeConnection(conn, false);
				}
			}
			return columns;
		}

		protected String getColumnName(DBColumn column) {
			return quote(column.getName());
		}

		protected String getTableName(String tableName) {
			return quote(tableName);
		}

		/**
		 * An explicit type name wins, with VARCHAR and BLOB (case-sensitive) turned into TEXT;
		 * otherwise the BridgeGate label is mapped; otherwise TEXT. Example: a column qty with an
		 * empty type name and label INTEGER becomes `qty` INTEGER, while a column name with type
		 * name VARCHAR becomes `name` TEXT.
		 */
		protected String getColumnDefinition(DBColumn column) {
			StringBuffer collDef = new StringBuffer();
			String dataType = null;

			if (column.getTypeName() != null && column.getTypeName().trim().length() > 0) {
				dataType = column.getTypeName();
				
				//  VARCHAR and BLOB columns are created as text columns
				if (dataType != null && (dataType.equals("VARCHAR") || dataType.equals("BLOB"))) {
					dataType = ALPHA;
				}
			}
			else if (column.getDataType() != null) {
				dataType = getSQLTypeNameFromBGType(column.getDataType());
			}
			else { // This is also a problem, but we don't want to fail, so we
					// default to ALPHA
				dataType = ALPHA;
			}

			collDef.append(getColumnName(column)).append(" ").append(dataType);

			// The default is appended raw, so a string default has to arrive already quoted.
			if (column.getDefaultValue() != null) {
				collDef.append(" DEFAULT ").append(column.getDefaultValue());
			}

			return collDef.toString();
		}

		/**
		 * Joins the definitions with bare commas; an empty array gives an empty string.
		 */
		protected String getColumnDefinitions(DBColumn[] columns) {
			StringBuffer columnDefs = new StringBuffer();

			for (int i = 0; i < columns.length; i++) {
				if (columnDefs.length() > 0) {
					columnDefs.append(",");
				}

				columnDefs.append(getColumnDefinition(columns[i]));
			}

			Log.debug(this.getClass(), columnDefs.toString());
			return columnDefs.toString();
		}

		protected String getCreateOrReplaceSQL() {
			return "CREATE OR REPLACE TABLE ";
		}

		protected String getCreateSQL() {
			return "CREATE TABLE ";
		}

		/**
		 * Builds one statement with the caller's columns followed by the transaction-id and
		 * timestamp columns. Example: a single column name labelled ALPHA gives CREATE TABLE
		 * `orders`(`name` TEXT, `TRANS_ID` BIGINT, `BG_TIMESTAMP` TIMESTAMP DEFAULT
		 * CURRENT_TIMESTAMP).
		 */
		public void createTable(String tableName, DBColumn[] columns, boolean dropIfExists)
			throws SQLException {
			StringBuffer sql = new StringBuffer();

			if (dropIfExists) {
				sql.append(getCreateOrReplaceSQL());
			}
			else {
				sql.append(getCreateSQL());
			}

			Connection conn = null;
			Statement stmt = null;

			try {
				conn = getConnection();
				sql.append(getTableName(tableName));
				sql.append("(");
				sql.append(getColumnDefinitions(columns));

				// Add any internal bridgegate friendly columns.
				DBColumn trans_id = getTransactionIdColumn();
				sql.append(", ").append(getColumnDefinition(trans_id));

				DBColumn bg_timestamp = getTimeStampColumn();
				sql.append(", ").append(getColumnDefinition(bg_timestamp));

				sql.append(")");

				stmt = conn.createStatement();
				
				Log.debug(this.getClass(), sql.toString());
				stmt.execute(sql.toString());

				// Index the timestamp and trans_id columns
				createIndex(tableName, trans_id);
				createIndex(tableName, bg_timestamp);
				createIndexes(tableName, columns);

			} catch (Exception e) {
				e.printStackTrace();
				// Every failure, including an SQLException, is rethrown wrapped in a new
				// SQLException.
				throw new SQLException(e);
			} finally {
				DBUtils.closeDBObjects(null, stmt, null);
				if ((!keepConnection) && (conn != null)) {
					DBUtils.closeConnection(conn, false);
				}
			}
		}

		protected void createIndexes(String tableName, DBColumn[] columns) {
			for (DBColumn col : columns) {
				createIndex(tableName, col);
			}
		}

		protected void createIndex(String tableName, DBColumn col) {
			createIndex(tableName, col, true);
		}

		/**
		 * Creates an index on a single column of the table. Failures are logged.
		 * 
		 * @param tableName  the table to be indexed
		 * @param col        the column to index
		 * @param includeKey whether ALPHA columns get a key length
		 */
		protected void createIndex(String tableName, DBColumn col, boolean includeKey) {
			// Example: table orders and column name with label ALPHA give CREATE INDEX
			// `orders_name_IDX` ON `orders` (`name`(200)). The prefix length depends on the
			// BridgeGate label in getDataType, not on the SQL type name.
			String indexName = getIndexName(tableName, col.getName());
			StringBuffer cmd = new StringBuffer("CREATE INDEX ").append(indexName);
			cmd.append(" ON ").append(getTableName(tableName));
			cmd.append(" (").append(quote(col.getName()));
			
			// Text columns are indexed on a prefix of the value
			if (includeKey && "ALPHA".equals(col.getDataType()))
			{
				cmd.append("(200)");
			}
			cmd.append(")");

			try {
				// Failures are logged and swallowed, so callers carry on after a failed index.
				executeSQL(cmd.toString());
			} catch (SQLException e) {
				Log.exception(this.getClass(), e);
			}

		}
		
		protected void dropIndex(String tableName, DBColumn col) {
			dropIndex(tableName, col.getName());
		}

		/**
		 * Recomputes the name with getIndexName, so it finds only indexes created under the same
		 * table and column names; a missing index only produces a logged error.
		 */
		protected void dropIndex(String tableName, String columnName) {
			String oldIndexName = getIndexName(tableName, columnName);
			StringBuffer cmd = new StringBuffer("DROP INDEX ").append(oldIndexName);
			cmd.append(" ON ").append(getTableName(tableName));

			try {
				executeSQL(cmd.toString());
			} catch (SQLException e) {
				Log.exception(this.getClass(), e);
			}
		}

		/**
		 * For a pool-backed instance each call uses and closes its own connection and commits
		 * there. Failures have their vendor error code and SQL state logged at debug level and are
		 * rethrown wrapped in a new SQLException.
		 */
		protected void executeSQL(String sql)
			throws SQLException {
			Connection conn = null;
			Statement stmt = null;
			try {
				Log.debug(this.getClass(), sql);
				conn = getConnection();
				stmt = conn.createStatement();
				stmt.execute(sql);
				commit(conn);
			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof SQLException) {
					Log.debug(this.getClass(), ((SQLException) e).getErrorCode());
					Log.debug(this.getClass(), ((SQLException) e).getSQLState());
				}
				
				throw new SQLException(e);
			} finally {
				DBUtils.closeDBObjects(null, stmt, null);
				if ((!keepConnection) && (conn != null)) {
					DBUtils.closeConnection(conn, false);
				}
			}
		}

		protected String getIndexName(String tableName, String col) {
			// Example: table orders and column name give orders_name_IDX, 15 characters, which is
			// quoted and returned without hashing.
			StringBuffer indexName = new StringBuffer(tableName).append("_").append(col).append("_").append("IDX");
			
			if (indexName.length() > 64)
			{
				// Names longer than 64 characters are replaced by an MD5 hash of their first 59 characters.
				indexName = new StringBuffer(indexName.substring(0,59));
				try {
					MessageDigest digest = MessageDigest.getInstance("MD5");
					// getBytes uses the platform default charset, so non-ASCII names can hash
					// differently on other platforms.
					digest.update(indexName.toString().getBytes());
					indexName = new StringBuffer(UID.hexEncode(digest.digest()));
				} catch (NoSuchAlgorithmException e) {
					// If MD5 is unavailable, the 59-character truncated name is used instead.
					Log.error(this.getClass(),"Could not create MD5 hash for index name, using concatenated simple name: " + indexName);
				}
			}
			return quote(indexName.toString());
		}

		public void createTable(String tableName, DBColumn[] columns)
			throws SQLException {
			createTable(tableName, columns, false);
		}

		/**
		 * Issues one ALTER statement per column, closing each statement before the next, and
		 * commits once at the end. The index for each column is made through executeSQL, which for
		 * a pool-backed instance runs on a separate connection and commits there, before this
		 * connection's commit.
		 */
		protected void alterTableAddColumns(String tableName, DBColumn[] columns)
			throws SQLException {
			String cmd = "ALTER TABLE " + getTableName(tableName) + " ADD ";

			Connection conn = null;
			Statement stmt = null;
			try {
				conn = getConnection();

				for (int i = 0; i < columns.length; i++) {
					String sql = cmd + getColumnDefinition(columns[i]);
					Log.debug(this.getClass(), sql);

					try {
						stmt = conn.createStatement();
						stmt.executeUpdate(sql);
					} finally {
						DBUtils.closeDBObjects(null, stmt, null);
					}

					createIndex(tableName, columns[i]);
				}

				commit(conn);
			} catch (Exception e) {
				e.printStackTrace();
				
				throw new SQLException(e);
			} finally {
				DBUtils.closeDBObjects(null, stmt, null);
				if ((!keepConnection) && (conn != null)) {
					DBUtils.closeConnection(conn, false);
				}
			}
		}

		/**
		 * Each column's index is dropped before the column itself, because the index name is
		 * derived from the column name.
		 */
		protected void alterTableDropColumns(String tableName, DBColumn[] columns)
			throws SQLException {
			String cmd = "ALTER TABLE " + getTableName(tableName) + " DROP COLUMN ";

			Connection conn = null;
			Statement stmt = null;
			try {
				conn = getConnection();

				for (int i = 0; i < columns.length; i++) {
					dropIndex(tableName, columns[i]);

					String sql = cmd + getColumnName(columns[i]);
					Log.debug(this.getClass(), sql);

					try {
						stmt = conn.createStatement();
						stmt.executeUpdate(sql);
					} finally {
						DBUtils.closeDBObjects(null, stmt, null);
					}
				}

				commit(conn);
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e);
			} finally {
				DBUtils.closeDBObjects(null, stmt, null);
				if ((!keepConnection) && (conn != null)) {
					DBUtils.closeConnection(conn, false);
				}
			}
		}

		/**
		 * Subclasses override this for dialects that use a different modify syntax.
		 */
		protected String getAlterTableModifyColumnCmd(String tableName) {
			return "ALTER TABLE " + getTableName(tableName) + " MODIFY COLUMN ";
		}

		/**
		 * Each column is handled as drop index, modify, recreate index, and each modify runs
		 * through executeSQL with its own commit. A failure stops the loop, leaving earlier
		 * columns already changed.
		 */
		protected void alterTableModifyColumns(String tableName, DBColumn[] columns)
			throws SQLException {
			String cmd = getAlterTableModifyColumnCmd(tableName);

			try {
				for (int i = 0; i < columns.length; i++) {
					dropIndex(tableName, columns[i]);
					String sql = cmd + getColumnDefinition(columns[i]);

					Log.debug(this.getClass(), sql);
					executeSQL(sql);
					createIndex(tableName, columns[i]);
				}
			} catch (Exception e) {
				throw new SQLException(e);
			}
		}

		/**
		 * Sets the column's name to newName before building the definition, so the caller's object
		 * carries the new name afterwards. Example: renaming old to new on a column whose type
		 * name is VARCHAR gives ALTER TABLE `t` CHANGE `old` `new` TEXT.
		 */
		protected String getAlterTableRenameColumnCmd(String tableName, DBColumn col, String newName) {
			StringBuffer cmd = new StringBuffer();

			cmd.append("ALTER TABLE ").append(getTableName(tableName)).append(" CHANGE ");
			cmd.append(quote(col.getName())).append(" ");
			col.setName(newName);
			cmd.append(getColumnDefinition(col));

			return cmd.toString();
		}

		/**
		 * The old name is matched case-insensitively against the live column list, and the old
		 * index is dropped while the column still has its old name so that the derived index name
		 * matches.
		 */
		public void alterTableRenameColumn(String tableName, String oldName, String newName)
			throws SQLException {
			Connection conn = null;
			Statement stmt = null;

			try {
				DBColumn[] columns = getColumns(tableName);

				DBColumn found = null;
				for (int i = 0; i < columns.length; i++) {
					if (columns[i].getName().equalsIgnoreCase(oldName)) {
						found = columns[i];
						break;
					}
				}

				if (found != null) {
					dropIndex(tableName, found);
				}

				String cmd = getAlterTableRenameColumnCmd(tableName, found, newName);

				conn = getConnection();
				stmt = conn.createStatement();
				Log.debug(this.getClass(), cmd);
				stmt.executeUpdate(cmd);
				found.setName(newName);
				createIndex(tableName, found);
				commit(conn);
			} catch (Exception e) {
				throw new SQLException(e);
			} finally {
				DBUtils.closeDBObjects(null, stmt, null);
				if ((!keepConnection) && (conn != null)) {
					DBUtils.closeConnection(conn, false);
				}
			}
		}

		/**
		 * Routes to the add, drop or modify helper; any other mode, including
		 * ALTER_MODE_RENAME_COLUMNS, throws BridgeGateException.
		 */
		public void alterTable(int mode, String tableName, DBColumn[] columns)
			throws BridgeGateException, SQLException {
			switch (mode) {
				case ALTER_MODE_ADD_COLUMNS :
					alterTableAddColumns(tableName, columns);
					break;
				case ALTER_MODE_DROP_COLUMNS :
					alterTableDropColumns(tableName, columns);
					break;
				case ALTER_MODE_MODIFY_COLUMNS :
					alterTableModifyColumns(tableName, columns);
					break;
				default :
					throw new BridgeGateException("This option is not yet implemented");
			}
		}

		/**
		 * Drops the column indexes and then the table. Failures are logged.
		 */
		public void dropTable(String tableName)
			throws SQLException {
			StringBuffer sql = new StringBuffer("DROP TABLE ").append(getTableName(tableName));

			Connection conn = null;
			Statement stmt = null;
			try {
				// If getColumns returns null, the loop throws; the exception is caught and logged
				// below and the table is not dropped.
				DBColumn[] columns = getColumns(tableName);
				for (int i = 0; i < columns.length; i++) {
					dropIndex(tableName, columns[i]);
				}

				conn = getConnection();
				stmt = conn.createStatement();
				Log.debug(this.getClass(), sql.toString());
				stmt.execute(sql.toString());
				commit(conn);
			} catch (Exception e) {
				Log.error(this.getClass(), "<BGSQL> Could not drop table " + tableName + ":  " + e.getMessage());
			} finally {
				DBUtils.closeDBObjects(null, stmt, null);
				if ((!keepConnection) && (conn != null)) {
					DBUtils.closeConnection(conn, false);
				}
			}
		}

		/**
		 * Subclasses override this for dialects with a different rename syntax.
		 */
		protected String getRenameTableCmd(String oldName, String newName) {
			StringBuffer sql = new StringBuffer("RENAME TABLE ");
			sql.append(getTableName(oldName));
			sql.append(" TO ");
			sql.append(getTableName(newName));
			return sql.toString();
		}

		/**
		 * Failures are logged and then rethrown to the caller, unlike dropTable, which only logs
		 * them.
		 */
		public void renameTable(String oldName, String newName)
			throws Exception {
			String sql = getRenameTableCmd(oldName, newName);

			Connection conn = null;
			Statement stmt = null;
			try {
				// Drop the indexes first and recreate them under the new
				// table name afterwards.
				DBColumn[] columns = getColumns(oldName);
				for (int i = 0; i < columns.length; i++) {
					dropIndex(oldName, columns[i]);
				}

				conn = getConnection();
				stmt = conn.createStatement();
				Log.debug(this.getClass(), sql);
				stmt.execute(sql);
				commit(conn);

				// The new indexes are created only after the rename has been committed, using the
				// column objects read before the rename.
				for (int i = 0; i < columns.length; i++) {
					createIndex(newName, columns[i]);
				}
			} catch (Exception e) {
				Log.error(this.getClass(), "<BGSQL> Could not rename table " + oldName + ":  " + e.getMessage());

				throw e;
			} finally {
				DBUtils.closeDBObjects(null, stmt, null);
				if ((!keepConnection) && (conn != null)) {
					DBUtils.closeConnection(conn, false);
				}
			}
		}

		/**
		 * Builds a literal SQL insert; the table name is used unquoted, ALPHA and DATE values are
		 * escaped and single-quoted, and everything else goes through numericLiteral. Example:
		 * name labelled ALPHA with O'Hara and qty labelled INTEGER with 5 give INSERT INTO orders
		 * (`name`, `qty`) VALUES ('O\'Hara', 5). A column with a null label throws a
		 * NullPointerException.
		 */
		public String getInsertCmd(String tableName, DBColumn[] values) {
			StringBuffer cmd = new StringBuffer();

			cmd.append("INSERT INTO ").append(tableName).append(" (");

			for (int i = 0; i < values.length; i++) {
				DBColumn val = values[i];
				if (i > 0)
					cmd.append(", ");
				cmd.append(quote(val.getName()));
			}

			cmd.append(") VALUES (");

			for (int i = 0; i < values.length; i++) {
				DBColumn val = values[i];
				if (i > 0)
					cmd.append(", ");
				if (val.dataType.equals("ALPHA") || val.dataType.equals("DATE"))

					cmd.append(quoteString(escape(val.getData())));
				else
					// Numeric or something else.
					cmd.append(numericLiteral(val.getData()));
			}

			cmd.append(")");

			return cmd.toString();
		}

		/**
		 * Emits the trimmed text unquoted when it parses as a BigDecimal, otherwise escaped and
		 * quoted. Examples: " 12.5 " becomes 12.5, 1e3 stays 1e3, and abc becomes 'abc'.
		 */
		private String numericLiteral(String data) {
			if (data == null) {
				return null;
			}
			String trimmed = data.trim();
			try {
				new java.math.BigDecimal(trimmed);
				return trimmed;
			} catch (NumberFormatException e) {
				return quoteString(escape(data));
			}
		}

		/**
		 * This method allows us to build a proper "INSERT INTO" statement in
		 * order to prevent SQL injection.
		 * 
		 * @param tableName
		 * @param values
		 * @return
		 */
		public ManagedStatement getInsertStatement(String tableName, DBColumn[] values) {
			// Three passes over the same array each skip null entries, so the column list, the ?
			// placeholders and the bindings stay in the same order and count. Each non-null column
			// has to add exactly one binding to keep them aligned; the chain below has branches
			// for the four cross-reference names and for the ALPHA, DATE, INTEGER and FLOAT
			// labels.
			StringBuffer cmd = new StringBuffer();
			boolean nullsFound = false;

			cmd.append("INSERT INTO ").append(tableName).append(" (");

			// First get the names of all columns to be inserted.
			int columnCount = 0;
			for (int i = 0; i < values.length; i++) {
				DBColumn val = values[i];

				if (val != null) { // TODO: Why would we have a null here?
					if (columnCount++ > 0)
						cmd.append(", ");
					cmd.append(quote(val.getName()));
				}
				else {
					nullsFound = true;
				}
			}

			cmd.append(") VALUES (");

			// Next we add the placeholders.
			int placeholderCount = 0;
			for (int i = 0; i < values.length; i++) {
				if (values[i] == null) {
					continue; // skip any nulls
				}

				DBColumn val = values[i];
				if (placeholderCount++ > 0)
					cmd.append(", ");
				cmd.append("?");
			}

			cmd.append(")");

			// Now we build the bindings in the same order as the values.
			ImmutableList.Builder<ManagedValue> builder = ImmutableList.builder();
			for (DBColumn val : values) {
				if (val == null) {
					continue; // skip any nulls
				}

				// Cross-reference columns are matched by name, case-insensitively, before any type
				// check; their text value is turned into an int through the BridgeGateController
				// lookups and bound as an int.
				if ("ADAPTER_TYPE_XREF".equalsIgnoreCase(val.getName())) {
					int internalXRef = BridgeGateController.getXRefAdapterType(val.getData());
					builder.add(ManagedValueFactory.intVal(internalXRef));
				}
				else if ("NAME_XREF".equalsIgnoreCase(val.getName())) {
					int internalXRef = BridgeGateController.getXRefName(val.getData());
					builder.add(ManagedValueFactory.intVal(internalXRef));
				}
				else if ("STATUS_XREF".equalsIgnoreCase(val.getName())) {
					int internalXRef = BridgeGateController.getXRefStatus(val.getData());
					builder.add(ManagedValueFactory.intVal(internalXRef));
				}
				else if ("WF_ITEM_TYPE_XREF".equalsIgnoreCase(val.getName())) {
					int internalXRef = BridgeGateController.getXRefWFItemType(val.getData());
					builder.add(ManagedValueFactory.intVal(internalXRef));
				}
				else if (val.dataType.equals("ALPHA") || val.dataType.equals("DATE"))

					builder.add(ManagedValueFactory.stringVal(TextUtil.stripQuotes(val.getData())));
				else if (val.dataType.equals("INTEGER")) {
					builder.add(ManagedValueFactory.longVal(val.getData()));
				}
				else if (val.dataType.equals("FLOAT")) {
					builder.add(ManagedValueFactory.floatVal(val.getData()));
				}
				// TODO: other types? byte[]? Not sure we have any of those.
			}
			
			// A single warning is logged after the statement is built, however many null entries
			// were skipped.
			if (nullsFound)
			{
				Log.warn(this.getClass()," getInsertStatement() skipping NULL DBColumn found while inserting into table="+tableName);
				
			}

			return (new ManagedStatement(cmd.toString(), builder.build()));
		}

		/**
		 * This method will add a row to a table.
		 * 
		 * @param tableName
		 * @param values
		 * @return
		 * @throws Exception
		 */
		public boolean insert(String tableName, DBColumn[] values)
			throws Exception {

			boolean success = false;
			// The statement is built before any connection is taken, so an error while building it
			// reaches the caller without logging.
			ManagedStatement sql = getInsertStatement(tableName, values);
			Connection conn = null;

			try {
				conn = getConnection();
				sql.executeUpdate(conn);
				// The SQL is logged only after it has run and only when debug logging is on.
				if (Log.isDebug(this.getClass())) {
					Log.debug(this.getClass(), sql.toString());
				}
				// This will commit only when necessary.
				commit(conn);
				success = true;
			} catch (Exception e) {
				// If the exception message has ACCOUNT_ID in it, then skip
				// it. Unfortunately there isn't a way to do
				// any better than this.
				if ((e != null && e.getMessage() != null && !e.getMessage().isEmpty())
						&& (e.getMessage().contains("ACCOUNT_ID") && e.getMessage().contains("default value"))) {
					// do nothing -- these are fringe cases like rules of a
					// mapped table
				}
				else {
					Log.error(this.getClass(), "<BGSQL> Could not insert values into " + tableName + ":  " + e.getMessage());
					throw e;
				}
			} finally {
				if ((!keepConnection) && (conn != null)) {
					DBUtils.closeConnection(conn, false);
				}
			}

			return success;
		}

		/**
		 * Escape the string for SQL: quotes, tabs and newlines get their
		 * backslash escapes and every other character that is not a letter or
		 * digit is prefixed with a backslash.
		 * 
		 * @param sql
		 * @return
		 */
		public String escape(String sql) {
			// Examples: it's becomes it\'s, a b becomes a\ b, and a newline becomes the two
			// characters backslash and n. A backslash is itself non-alphanumeric, so it is
			// doubled. Character.isLetterOrDigit accepts Unicode letters, so accented letters pass
			// through unchanged.
			if (sql == null)
				return null; // TODO: should we escape nulls to \N
								// or something for mysql?

			StringBuffer newsql = new StringBuffer();
			
			for (char c : sql.toCharArray())
			{
				switch (c)
				{
					case '"' :
						newsql.append("\\\"");
						break;
					case '\'' :
						newsql.append("\\'");
						break;
					case '\n' :
						newsql.append("\\n");
						break;
					case '\t' :
						newsql.append("\\t");
						break;
					default :
						// Escape any other character that is not alphanumeric
						if (!Character.isLetterOrDigit(c))
						{
							newsql.append("\\");
						}
						newsql.append(c);
				}

			}
			return newsql.toString();
		}
	}
