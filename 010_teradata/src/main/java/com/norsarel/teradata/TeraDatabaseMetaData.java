package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_3.dbmetadata.ColumnInfo;
import com.norsarel.teradata.jdbc_3.dbmetadata.ColumnInfoRow;
import com.norsarel.teradata.jdbc_3.dbmetadata.ColumnInfoRows;
import com.norsarel.teradata.jdbc_3.dbmetadata.IndexInfoRow;
import com.norsarel.teradata.jdbc_3.dbmetadata.IndexInfoRows;
import com.norsarel.teradata.jdbc_3.dbmetadata.TypeInfoRow;
import com.norsarel.teradata.jdbc_3.dbmetadata.TypeInfoRows;
import com.norsarel.teradata.jdbc_3.ifjdbc_4.TeraLocalConnection;
import com.norsarel.teradata.jdbc_3.ifjdbc_4.TeraLocalResultSet;
import com.norsarel.teradata.jdbc_3.util.TeraMap;
import com.norsarel.teradata.jdbc_4.ColumnProperties;
import com.norsarel.teradata.jdbc_4.ResultSetRow;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * A <code>DatabaseMetaData</code> provides the capability to query the database for
 * information about various elements of the underlying data 
 * source. The supported metadata includes information 
 * about the data types supported by the database,
 * the tables available in the database, 
 * the supported SQL grammar, 
 * stored procedures, 
 * the capabilities of this connection, 
 * and so on.
 */
public class TeraDatabaseMetaData implements DatabaseMetaData
{
    ComSvcs ComObj;
    private String SesId = new String("0");
    private String StmtId = new String("1");
    private String TeraVersion = "";
    private TeraResultSet RS = new TeraResultSet();
    private com.norsarel.teradata.TeraConnection connection = null;

    private int DBCVersion = 0; 
    /** Constant: DBC 1 version */
    public static final int V1 = 1;
	/** Constant: DBC 2 version. */
	public static final int V2 = 2;

    private int DBCRelease = 0; 
	/** Constant: DBC R0 version release. */
	public static final int R0 = 0 ;
	/** Constant: DBC R1 version release. */
	public static final int R1 = 10 ;
	/** Constant: DBC R2 version release. */
	public static final int R2 = 20 ; 
	/** Constant: DBC R3 version release. */
	public static final int R3 = 30 ;
	/** Constant: DBC R4 version release. */
	public static final int R4 = 40 ;
	/** Constant: DBC R5 version release. */
	public static final int R5 = 50 ;
	/** Constant: DBC R51 version release. */
	public static final int R51 = 51;
	/** Constant: DBC R6 version release. */
	public static final int R6 = 60 ;
	/** Constant: DBC R61 version release. */
	public static final int R61 = 61;
	/** Constant: DBC R62 version release. */
	public static final int R62 = 62;
    /** Constant: number of DBC type data. */
	public static final int V2DataTypesNo = 10;
    /** Constant: number of DBC type data. */
	public static final int V2R3DataTypesNo = 31;
    /** Constant: number of DBC type data. */
	public static final int V2R51DataTypesNo = 33;
    /** Constant: number of DBC type data. */
	public static final int V2R61DataTypesNo = 35;
    /** Constant: number of DBC type data. */
	public static final int V2R62DataTypesAndBigIntNo = 36;
    

    
    static final int TDAT_NOACCESS = 3869;
    private final static char UNDERSCORE = '_';
    private final static char PERCENT = '%';
	
    static final int TDAT_VIEWHASNOINDEXCOLUMN = 3720;
    static final int TDAT_VIEWMADEUPOFSEVERALTABLES = 3823;
    static final int TDAT_NOSTATSFORVOLATILETABLE = 5341;
    static final int TDAT_NOSTATSCOLLECTED = 3624;

    /**
     * Constructor for initialized values.
     * 
     * @param c The supplied {@link com.norsarel.teradata.TeraConnection TeraConnection}.  
     * @param com {@link com.norsarel.teradata.ComSvcs ComSvcs}.
     * @param s Session Id in string format.
     * @param version The Teradata DBC version.
     */
    public TeraDatabaseMetaData(TeraConnection c, ComSvcs com, String s, String version )
    {
        connection = c;
        ComObj = com;
        SesId = s;
        TeraVersion = version;

        DBCRelease = getTeraRelease (version);

        // The first three characters of the version decide the major version: "5.1" gives V1 and
        // anything else gives V2. A version string shorter than three characters throws
        // StringIndexOutOfBoundsException.
        if( TeraVersion.substring(0, 3).compareTo("5.1") == 0)
         	DBCVersion = V1;
		else
			DBCVersion = V2;
    }

/** 
* Sets  DBC version. 
*
 * @param v A major version of Teradata.
* 
*/   
  	protected final void setDBCVersion( int v) { DBCVersion =v;}

/** 
* Sets  DBC release. 
*
 * @param r A release of Teradata.
*
 */
  	protected final void setDBCRelease(int r) { DBCRelease =r ; }

/** 
* Retrieves  DBC version. 
*
 * @return  A major version of Teradata.
*
 */
  	protected final int getDBCVersion() { return DBCVersion; }  

/** 
* Retrieves  DBC release. 
*
 * @return  A release of Teradata.
*
 */
	protected final int getDBCRelease() {return DBCRelease ; }  

/**
* <P>This method retrieves teradata release.  
*
 * @param version   A version of Teradata.  
*
 * @return  A release of Teradata.
 */	
      
	private final int getTeraRelease( String version )
	{
	    // The fifth character of the version string selects the release and the eighth the
	    // sub-release. For example, '6' at index 4 with '2' at index 7 gives R62 (62). These
	    // checks read the field TeraVersion rather than the parameter, and the constructor assigns
	    // that field first. A string shorter than five characters throws once this line runs.
	    if( TeraVersion.substring( 4, 5 ).compareTo( "1" )== 0 )
			return R1;
		if( TeraVersion.substring( 4, 5 ).compareTo( "2" )== 0 )
			return R2;
		if( TeraVersion.substring( 4, 5 ).compareTo( "3" )== 0 )
			return R3;
		if( TeraVersion.substring( 4, 5 ).compareTo( "4" )== 0 )
			return R4;
		// This test must stay ahead of the plain "5" test below. Otherwise every 5.x release would
		// return R5 and R51 could never be reached.
		if( TeraVersion.substring( 4, 5 ).compareTo( "5" ) == 0  
				&& TeraVersion.substring( 7, 8 ).compareTo( "1" ) == 0 )
			return R51;
		if( TeraVersion.substring( 4, 5 ).compareTo( "5" )==0  )
			return R5;
        // The sub-release tests for "6" must also come before the plain "6" test on the later
        // line. Any release digit not listed falls through to R0.
        if( TeraVersion.substring( 4, 5 ).compareTo( "6" ) == 0  
               && TeraVersion.substring( 7, 8 ).compareTo( "1" ) == 0 )
           return R61;
        if( TeraVersion.substring( 4, 5 ).compareTo( "6" ) == 0  
               && TeraVersion.substring( 7, 8 ).compareTo( "2" ) == 0 )
           return R62;
		if( TeraVersion.substring( 4, 5 ).compareTo( "6" )==0  )
			return R6;     
		else
			return R0;
	
	}
  
	/**
     * <P>Can all the procedures returned by getProcedures be called by the
	 * current user?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean allProceduresAreCallable() throws SQLException
	{
		return false;
	}

	/**
     * <P>Can all the tables returned by getTable be SELECTed by the
     * current user?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
 	public boolean allTablesAreSelectable() throws SQLException
	{
		return false;
	}

    /** 
     * <P>Get the URL for this database.
     *
     * @return the url or null if it cannot be generated
     * @exception SQLException if a database access error occurs
     */
    public String getURL() throws SQLException
	{
		return "jdbc:teradata";
	}

    /** 
     * <P>Get the user name as known to this database.
     *
     * @return the database user name
     * @exception SQLException if a database access error occurs
     */
	public String getUserName() throws SQLException
	{
		Statement stmt = null;
		ResultSet result = null;
		try 
		{
			stmt = connection.createStatement();
			result = stmt.executeQuery( "select user" );
			// "select user" returns one row, so next() is not tested before reading column 1.
			result.next();
			return ( result.getString(1) );
		}
		finally 
		{
			/* Close statement */
                if (stmt != null)
				try { stmt.close(); }
                catch (SQLException e) { }
		}
	}

    /** 
     * <P>Is the database in read-only mode?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean isReadOnly() throws SQLException
	{
		return false;
	}

    /** 
     * <P>Are NULL values sorted high?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean nullsAreSortedHigh() throws SQLException
	{
		// A null collation code of 0 reports NULLs as sorted high. nullsAreSortedLow uses code 1.
		// Any other code makes both methods false.
		if ( ((TeraLocalConnection) connection ).getTDSession()
			.getConfigResponse().getNullCollation() == 0 ) 
			return true ;
		else 
			return false ;
	}

    /** 
     * <P>Are NULL values sorted low?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean nullsAreSortedLow() throws SQLException
	{
		if( ( ( TeraLocalConnection )connection ).getTDSession()
            .getConfigResponse().getNullCollation() == 1 ) 
            return true ;
		else
			return false ;
	}

    /** 
     * <P>Are NULL values sorted at the start regardless of sort order?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean nullsAreSortedAtStart() throws SQLException
	{
		return false ;
	}

    /** 
     * <P>Are NULL values sorted at the end regardless of sort order?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean nullsAreSortedAtEnd() throws SQLException
	{
		return false ;
	}

	/**
     * <P>Can the product name be retrieved ?.
     *
     * @return the product name of the database
     * @exception SQLException if a database access error occurs any error
     */
	public String getDatabaseProductName() throws SQLException
	{
		return ( ( TeraLocalConnection ) connection )
            .getTDSession().getConfigResponse().getDBMS();
	}

    /** 
     * <P>Can the production product version be retrieved ?.
     *
     * @return the database version string
     * @exception SQLException if a database access error occurs any error
     */
	public String getDatabaseProductVersion() throws SQLException {
	return( TeraVersion );
	}
						
    /**
      * <P>Can the driver name be retrieved ?.
      *
      * @return the driver name
      * @exception SQLException if a database access error occurs any error
      */
	public String getDriverName() throws SQLException
	{
              return ( "com.norsarel.teradata.TeraDriver");
	}

	/**
      * <P>Can the driver version be retrieved ?.
      *
      * @return the driver version string
      * @exception SQLException if a database access error occurs any error
      */
	public String getDriverVersion() throws SQLException
	{
		return "03.04.00.00";
	}
    
	/**
      * <P>Can the driver major version be retrieved ?.
      *
      * @return the driver major version
      */
	public int getDriverMajorVersion() 
	{
		return 3;
	}

	/**
      * <P>Can the driver minor version be retrieved ?.
      *
      * @return the driver minor version
      */
	public int getDriverMinorVersion()
	{
		return 4;
	}

    /** 
     * <P>Does the Teradata use a file for each table?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean usesLocalFiles() throws SQLException
	{
		return false;
	}

    /**
     * <P>Does the Teradata use a file for each table?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

    /**
     * <P> Does this Teradata treats mixed case database object
     * identifiers as case sensitive?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		
   // For unquoted identifiers the codes used here are 0 upper, 1 lower, 2 mixed stored and 3 case
   // sensitive. Exactly one of the four methods is true for a known code, and none is true for any
   // other value.
   if(((TeraLocalConnection)connection).getTDSession()
                     .getConfigResponse().getUnquotedIdentifierCase()
						   == 3)
			return true ;
		else
			return false ;
	}

    /**
     * <P>Does this Teradata treats mixed case database object
     * identifiers as case upper cases?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		if(((TeraLocalConnection)connection).getTDSession()
                     .getConfigResponse().getUnquotedIdentifierCase()
						   == 0 )
			return true ;
		else
			return false ;
	}

    /**
     * <P>Does this Teradata treats mixed case database object
     * identifiers as case lower cases?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		if(((TeraLocalConnection)connection).getTDSession()
                  .getConfigResponse().getUnquotedIdentifierCase()
                        == 1 )
            return true ;
        else
			return false ;
	} 
	
    /** 
     * <P>Does this Teradata treats mixed case database object
     * identifiers as case mixed cases?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		if(((TeraLocalConnection)connection).getTDSession()
                     .getConfigResponse().getUnquotedIdentifierCase()
                           == 2 )
            return true ;
        else
			return false ;
	}
 
    /** 
     * <P>Does this Teradata treats mixed case database quoted object
     * identifiers as case sensitive?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		// Quoted identifiers use the same 0 to 3 coding as the unquoted methods above.
		if(((TeraLocalConnection)connection).getTDSession()
                     .getConfigResponse().getQuotedIdentifierCase()
                           == 3 )
            return true ;
		else
			return false ;
	}

    /** 
     * <P>Does this Teradata treats mixed case database quoted object
     * identifiers as case upper cases?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		if(((TeraLocalConnection)connection).getTDSession()
                     .getConfigResponse().getQuotedIdentifierCase()
                           == 0 )
            return true ;
		else
			return false ;
	}

    /** 
     * <P>Does this Teradata treats mixed case database quoted object
     * identifiers as case lower cases?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
 	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		if(((TeraLocalConnection)connection).getTDSession()
                    .getConfigResponse().getQuotedIdentifierCase()
                           == 1 )
			return true ;
        else
			return false ;
	}
  
    /** 
     * <P>Does this Teradata treats mixed case database quoted object
     * identifiers as case mixed cases?.
     *
     * @return <code>true</code> if so: <code>false</code> otherwise
     * @exception SQLException if a database access error occurs
     */
 	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		if(((TeraLocalConnection)connection).getTDSession()
                    .getConfigResponse().getQuotedIdentifierCase()
                           == 2 )
            return true ;
        else 
			return false ;
	}

    /** 
     * <P>What's the delimiting string for a quoted identifier?.
     *
     * @return the quoting string
     * @exception SQLException if a database access error occurs
     */
	public String getIdentifierQuoteString() throws SQLException 
	{
		return ( ( TeraLocalConnection )connection )
            .getTDSession().getConfigResponse().getIdentifierQuote();
	}

    /** 
     * <P>Retrieves a comma-separated list of all of this Teradata's SQL keywords
     * that are NOT also SQL92 keywords.
     *
     * @return the list 
     * @exception SQLException if a database access error occurs
     */
 	public String getSQLKeywords() throws SQLException {
		// Releases are ordered as 0, 10, ..., 50, 51, 60, 61, 62. R5 and below return the first
		// list. Only R51 reaches the second list, and R6 and later get the last one. Swapping the
		// order of these tests would hide the R51 list.
		if (DBCRelease <= R5) {
			return "ABORT, ABORTSESSION, ABS, ACCESS, ACCESS_LOCK, ACCOUNT, ACOS, ACOSH, ADA, ADD_MONTHS, ADMIN, AFTER, AGGREGATE, ALIAS, ALLOCATION, ALWAYS, AMP, ANALYSIS, ANSIDATE, ARRAY, ASCII, ASENSITIVE, ASIN, ASINH, ASSIGNMENT, ASYMMETRIC, ATAN, ATAN2, ATANH, ATOMIC, ATTR, ATTRIBUTES, ATTRS, AVE, AVERAGE, BEFORE, BINARY, BITVAR, BLOB, BOOLEAN, BREADTH, BT, BUT, BYTE, BYTEINT, BYTES, C, CALL, CALLED, CARDINALITY, CASESPECIFIC, CASE_N, CATALOG_NAME, CD, CHAIN, CHANGERATE, CHAR2HEXINT, CHARACTERS, CHARACTER_SET_CATALOG, CHARACTER_SET_NAME, CHARACTER_SET_SCHEMA, CHARS, CHARSET_COLL, CHECKED, CHECKPOINT, CHECKSUM, CLASS, CLASS_ORIGIN, CLOB, CLUSTER, CM, COBOL, COLLATION_CATALOG, COLLATION_NAME, COLLATION_SCHEMA, COLLECT, COLUMNSPERINDEX, COLUMN_NAME, COMMAND_FUNCTION, COMMAND_FUNCTION_CODE, COMMENT, COMMITTED, COMPLETION, COMPRESS, CONDITION_NUMBER, CONNECTION_NAME, CONSTRAINT_CATALOG, CONSTRAINT_NAME, CONSTRAINT_SCHEMA, CONSTRUCTOR, CONTAINS, CONVERT_TABLE_HEADER, CORR, COS, COSH, COSTS, COVAR_POP, COVAR_SAMP, CS, CSUM, CT, CUBE, CURRENT_PATH, CURRENT_ROLE, CURSOR_NAME, CV, CYCLE, DATA, DATABASE, DATABLOCKSIZE, DATEFORM, DATETIME_INTERVAL_CODE, DATETIME_INTERVAL_PRECISION, DBC, DEFINED, DEFINER, DEGREES, DEL, DEMOGRAPHICS, DENIALS, DEPTH, DEREF, DESTROY, DESTRUCTOR, DETERMINISTIC, DIAGNOSTIC, DICTIONARY, DIGITS, DISABLED, DISPATCH, DO, DUAL, DUMP, DYNAMIC, DYNAMIC_FUNCTION, DYNAMIC_FUNCTION_CODE, EACH, EBCDIC, ECHO, ELSEIF, ENABLED, EQ, EQUALS, ERROR, ERRORFILES, ERRORTABLES, ET, EVERY, EXCL, EXCLUSIVE, EXISTING, EXIT, EXP, EXPIRE, EXPLAIN, FALLBACK, FASTEXPORT, FINAL, FOLLOWING, FORMAT, FORTRAN, FREE, FREESPACE, FUNCTION, G, GE, GENERAL, GENERATED, GIVE, GRANTED, GRAPHIC, GROUPING, GT, HANDLER, HASH, HASHAMP, HASHBAKAMP, HASHBUCKET, HASHROW, HELP, HIERARCHY, HOLD, HOST, IF, IFP, IGNORE, IMPLEMENTATION, INCONSISTENT, INCREMENT, INDEX, INDEXESPERTABLE, INFIX, INITIALIZE, INITIATE, INOUT, INS, INSTANCE, INSTANTIABLE, INSTEAD, INTEGERDATE, INVOKER, ITERATE, JIS_COLL, JOURNAL, K, KANJI1, KANJISJIS, KBYTE, KBYTES, KEEP, KEY_MEMBER, KEY_TYPE, KILOBYTES, KURTOSIS, LARGE, LATERAL, LATIN, LE, LEAVE, LENGTH, LESS, LIMIT, LN, LOADING, LOCALTIME, LOCALTIMESTAMP, LOCATOR, LOCK, LOCKEDUSEREXPIRE, LOCKING, LOG, LOGGING, LOGON, LONG, LOOP, LT, M, MACRO, MAP, MATCHED, MAVG, MAXCHAR, MAXIMUM, MAXLOGONATTEMPTS, MAXVALUE, MCHARACTERS, MDIFF, MERGE, MESSAGE_LENGTH, MESSAGE_OCTET_LENGTH, MESSAGE_TEXT, METHOD, MINCHAR, MINDEX, MINIMUM, MINUS, MINVALUE, MLINREG, MLOAD, MOD, MODE, MODIFIED, MODIFIES, MODIFY, MONITOR, MONRESOURCE, MONSESSION, MORE, MSUBSTR, MSUM, MULTINATIONAL, MULTISET, MUMPS, NAME, NAMED, NCLOB, NE, NEW, NEW_TABLE, NONE, NOWAIT, NULLABLE, NULLIFZERO, NUMBER, OBJECT, OBJECTS, OFF, OLD, OLD_TABLE, OPERATION, OPTIONS, ORDINALITY, OUT, OVER, OVERLAY, OVERRIDE, OVERRIDING, PARAMETER, PARAMETERS, PARAMETER_MODE, PARAMETER_NAME, PARAMETER_ORDINAL_POSITION, PARAMETER_SPECIFIC_CATALOG, PARAMETER_SPECIFIC_NAME, PARAMETER_SPECIFIC_SCHEMA, PARTITION, PARTITIONED, PASCAL, PASSWORD, PATH, PERCENT, PERCENT_RANK, PERM, PERMANENT, PLI, POSTFIX, PRECEDING, PREFIX, PREORDER, PRIVATE, PROFILE, PROPORTIONAL, PROTECTION, QUALIFIED, QUALIFY, QUANTILE, QUERY, RADIANS, RANDOM, RANDOMIZED, RANGE, RANGE_N, RANK, READS, RECALC, RECURSIVE, REF, REFERENCING, REGR_AVGX, REGR_AVGY, REGR_COUNT, REGR_INTERCEPT, REGR_R2, REGR_SLOPE, REGR_SXX, REGR_SXY, REGR_SYY, RELEASE, RENAME, REPEAT, REPEATABLE, REPLACE, REPLACEMENT, REPLICATION, REPOVERRIDE, REQUEST, RESTART, RESTORE, RESULT, RESUME, RET, RETRIEVE, RETURN, RETURNED_LENGTH, RETURNED_OCTET_LENGTH, RETURNED_SQLSTATE, RETURNS, REUSE, REVALIDATE, RIGHTS, ROLE, ROLLFORWARD, ROLLUP, ROUTINE, ROUTINE_CATALOG, ROUTINE_NAME, ROUTINE_SCHEMA, ROW, ROWID, ROW_COUNT, ROW_NUMBER, SAMPLE, SAMPLEID, SAMPLES, SAVEPOINT, SCALE, SCHEMA_NAME, SCOPE, SEARCH, SEARCHSPACE, SECURITY, SEL, SELF, SENSITIVE, SEQUENCE, SERIALIZABLE, SERVER_NAME, SETRESRATE, SETS, SETSESSRATE, SHARE, SHOW, SIMILAR, SIMPLE, SIN, SINH, SKEW, SOUNDEX, SOURCE, SPECCHAR, SPECIFIC, SPECIFICTYPE, SPECIFIC_NAME, SPOOL, SQLEXCEPTION, SQLTEXT, SQLWARNING, SQRT, SS, START, STARTUP, STAT, STATE, STATEMENT, STATIC, STATISTICS, STATS, STDDEV_POP, STDDEV_SAMP, STEPINFO, STRING_CS, STRUCTURE, STYLE, SUBCLASS_ORIGIN, SUBLIST, SUBSCRIBER, SUBSTR, SUMMARY, SUSPEND, SYMMETRIC, SYSTEM, SYSTEMTEST, TABLE_NAME, TAN, TANH, TBL_CS, TERMINATE, TEXT, THAN, THRESHOLD, TITLE, TPA, TRACE, TRANSACTIONS_COMMITTED, TRANSACTIONS_ROLLED_BACK, TRANSACTION_ACTIVE, TRANSFORM, TRANSFORMS, TRANSLATE_CHK, TREAT, TRIGGER, TRIGGER_CATALOG, TRIGGER_NAME, TRIGGER_SCHEMA, TYPE, UC, UNBOUNDED, UNCOMMITTED, UNDEFINED, UNDER, UNDO, UNICODE, UNNAMED, UNNEST, UNTIL, UPD, UPPERCASE, USE, USER_DEFINED_TYPE_CATALOG, USER_DEFINED_TYPE_NAME, USER_DEFINED_TYPE_SCHEMA, VARBYTE, VARGRAPHIC, VARIABLE, VAR_POP, VAR_SAMP, VOLATILE, WAIT, WHILE, WIDTH_BUCKET, WITHOUT, ZEROIFNULL";
		}
		if (DBCRelease <= R51) {
			return "ABORT, ABORTSESSION, ABS, ACCESS, ACCESS_LOCK, ACCOUNT, ACOS, ACOSH, ADA, ADD_MONTHS, ADMIN, AFTER, AGGREGATE, ALIAS, ALLOCATION, ALWAYS, AMP, ANALYSIS, ANSIDATE, ARRAY, ASCII, ASENSITIVE, ASIN, ASINH, ASSIGNMENT, ASYMMETRIC, ATAN, ATAN2, ATANH, ATOMIC, ATTR, ATTRIBUTES, ATTRS, AVE, AVERAGE, BEFORE, BINARY, BITVAR, BLOB, BOOLEAN, BREADTH, BT, BUT, BYTE, BYTEINT, BYTES, C, CALL, CALLED, CARDINALITY, CASESPECIFIC, CASE_N, CATALOG_NAME, CD, CHAIN, CHANGERATE, CHAR2HEXINT, CHARACTERS, CHARACTER_SET_CATALOG, CHARACTER_SET_NAME, CHARACTER_SET_SCHEMA, CHARS, CHARSET_COLL, CHECKED, CHECKPOINT, CHECKSUM, CLASS, CLASS_ORIGIN, CLOB, CLUSTER, CM, COBOL, COLLATION_CATALOG, COLLATION_NAME, COLLATION_SCHEMA, COLLECT, COLUMNSPERINDEX, COLUMN_NAME, COMMAND_FUNCTION, COMMAND_FUNCTION_CODE, COMMENT, COMMITTED, COMPLETION, COMPRESS, CONDITION_NUMBER, CONNECTION_NAME, CONSTRAINT_CATALOG, CONSTRAINT_NAME, CONSTRAINT_SCHEMA, CONSTRUCTOR, CONTAINS, CONVERT_TABLE_HEADER, CORR, COS, COSH, COSTS, COVAR_POP, COVAR_SAMP, CS, CSUM, CT, CUBE, CURRENT_PATH, CURRENT_ROLE, CURSOR_NAME, CV, CYCLE, DATA, DATABASE, DATABLOCKSIZE, DATEFORM, DATETIME_INTERVAL_CODE, DATETIME_INTERVAL_PRECISION, DBC, DEFINED, DEFINER, DEGREES, DEL, DEMOGRAPHICS, DENIALS, DEPTH, DEREF, DESTROY, DESTRUCTOR, DETERMINISTIC, DIAGNOSTIC, DICTIONARY, DIGITS, DISABLED, DISPATCH, DO, DUAL, DUMP, DYNAMIC, DYNAMIC_FUNCTION, DYNAMIC_FUNCTION_CODE, EACH, EBCDIC, ECHO, ELSEIF, ENABLED, EQ, EQUALS, ERROR, ERRORFILES, ERRORTABLES, ET, EVERY, EXCL, EXCLUSIVE, EXISTING, EXIT, EXP, EXPIRE, EXPLAIN, FALLBACK, FASTEXPORT, FINAL, FOLLOWING, FORMAT, FORTRAN, FREE, FREESPACE, FUNCTION, G, GE, GENERAL, GENERATED, GIVE, GRANTED, GRAPHIC, GROUPING, GT, HANDLER, HASH, HASHAMP, HASHBAKAMP, HASHBUCKET, HASHROW, HELP, HIERARCHY, HIGH, HOLD, HOST, IF, IFP, IGNORE, IMPLEMENTATION, INCONSISTENT, INCREMENT, INDEX, INDEXESPERTABLE, INFIX, INITIALIZE, INITIATE, INOUT, INS, INSTANCE, INSTANTIABLE, INSTEAD, INTEGERDATE, INVOKER, ITERATE, JIS_COLL, JOURNAL, K, KANJI1, KANJISJIS, KBYTE, KBYTES, KEEP, KEY_MEMBER, KEY_TYPE, KILOBYTES, KURTOSIS, LARGE, LATERAL, LATIN, LE, LEAVE, LENGTH, LESS, LIMIT, LN, LOADING, LOCALTIME, LOCALTIMESTAMP, LOCATOR, LOCK, LOCKEDUSEREXPIRE, LOCKING, LOG, LOGGING, LOGON, LONG, LOOP, LOW, LT, M, MACRO, MAP, MATCHED, MAVG, MAXCHAR, MAXIMUM, MAXLOGONATTEMPTS, MAXVALUE, MCHARACTERS, MDIFF, MEDIUM, MERGE, MESSAGE_LENGTH, MESSAGE_OCTET_LENGTH, MESSAGE_TEXT, METHOD, MINCHAR, MINDEX, MINIMUM, MINUS, MINVALUE, MLINREG, MLOAD, MOD, MODE, MODIFIED, MODIFIES, MODIFY, MONITOR, MONRESOURCE, MONSESSION, MORE, MSUBSTR, MSUM, MULTINATIONAL, MULTISET, MUMPS, NAME, NAMED, NCLOB, NE, NEW, NEW_TABLE, NONE, NOWAIT, NULLABLE, NULLIFZERO, NUMBER, OBJECT, OBJECTS, OFF, OLD, OLD_TABLE, OPERATION, OPTIONS, ORDERED_ANALYTIC, ORDINALITY, OUT, OVER, OVERLAY, OVERRIDE, OVERRIDING, PARAMETER, PARAMETERS, PARAMETER_MODE, PARAMETER_NAME, PARAMETER_ORDINAL_POSITION, PARAMETER_SPECIFIC_CATALOG, PARAMETER_SPECIFIC_NAME, PARAMETER_SPECIFIC_SCHEMA, PARTITION, PARTITIONED, PASCAL, PASSWORD, PATH, PERCENT, PERCENT_RANK, PERM, PERMANENT, PLI, POSTFIX, PRECEDING, PREFIX, PREORDER, PRIVATE, PROFILE, PROPORTIONAL, PROTECTED, PROTECTION, QUALIFIED, QUALIFY, QUANTILE, QUERY, RADIANS, RANDOM, RANDOMIZED, RANGE, RANGE_N, RANK, READS, RECALC, RECURSIVE, REF, REFERENCING, REGR_AVGX, REGR_AVGY, REGR_COUNT, REGR_INTERCEPT, REGR_R2, REGR_SLOPE, REGR_SXX, REGR_SXY, REGR_SYY, RELEASE, RENAME, REPEAT, REPEATABLE, REPLACE, REPLACEMENT, REPLICATION, REPOVERRIDE, REQUEST, RESTART, RESTORE, RESULT, RESUME, RET, RETRIEVE, RETURN, RETURNED_LENGTH, RETURNED_OCTET_LENGTH, RETURNED_SQLSTATE, RETURNS, REUSE, REVALIDATE, RIGHTS, ROLE, ROLLFORWARD, ROLLUP, ROUTINE, ROUTINE_CATALOG, ROUTINE_NAME, ROUTINE_SCHEMA, ROW, ROWID, ROW_COUNT, ROW_NUMBER, SAMPLE, SAMPLEID, SAMPLES, SAVEPOINT, SCALE, SCHEMA_NAME, SCOPE, SEARCH, SEARCHSPACE, SECURITY, SEL, SELF, SENSITIVE, SEQUENCE, SERIALIZABLE, SERVER_NAME, SETRESRATE, SETS, SETSESSRATE, SHARE, SHOW, SIMILAR, SIMPLE, SIN, SINH, SKEW, SOUNDEX, SOURCE, SPECCHAR, SPECIFIC, SPECIFICTYPE, SPECIFIC_NAME, SPOOL, SQLEXCEPTION, SQLTEXT, SQLWARNING, SQRT, SS, START, STARTUP, STAT, STATE, STATEMENT, STATIC, STATISTICS, STATS, STDDEV_POP, STDDEV_SAMP, STEPINFO, STRING_CS, STRUCTURE, STYLE, SUBCLASS_ORIGIN, SUBLIST, SUBSCRIBER, SUBSTR, SUMMARY, SUSPEND, SYMMETRIC, SYSTEM, SYSTEMTEST, TABLE_NAME, TAN, TANH, TBL_CS, TD_GENERAL, TERMINATE, TEXT, THAN, THRESHOLD, TITLE, TPA, TRACE, TRANSACTIONS_COMMITTED, TRANSACTIONS_ROLLED_BACK, TRANSACTION_ACTIVE, TRANSFORM, TRANSFORMS, TRANSLATE_CHK, TREAT, TRIGGER, TRIGGER_CATALOG, TRIGGER_NAME, TRIGGER_SCHEMA, TYPE, UC, UNBOUNDED, UNCOMMITTED, UNDEFINED, UNDER, UNDO, UNICODE, UNNAMED, UNNEST, UNTIL, UPD, UPPERCASE, USE, USER_DEFINED_TYPE_CATALOG, USER_DEFINED_TYPE_NAME, USER_DEFINED_TYPE_SCHEMA, VARBYTE, VARGRAPHIC, VARIABLE, VAR_POP, VAR_SAMP, VOLATILE, WAIT, WHILE, WIDTH_BUCKET, WITHOUT, ZEROIFNULL";
		}
		return "A, ABORT, ABORTSESSION, ABS, ACCESS, ACCESS_LOCK, ACCOUNT, ACOS, ACOSH, ADA, ADD_MONTHS, ADMIN, AFTER, AG, AGGREGATE, ALIAS, ALLOCATION, ALWAYS, AMP, ANALYSIS, ANSIDATE, ARGLPAREN, ARRAY, ASCII, ASENSITIVE, ASIN, ASINH, ASSIGNMENT, ASYMMETRIC, ATAN, ATAN2, ATANH, ATOMIC, ATTR, ATTRIBUTE, ATTRIBUTES, ATTRS, AVE, AVERAGE, BEFORE, BERNOULLI, BIGINT, BINARY, BLOB, BOOLEAN, BREADTH, BT, BUT, BYTE, BYTEINT, BYTES, C, CALL, CALLED, CARDINALITY, CASESPECIFIC, CASE_N, CATALOG_NAME, CD, CEIL, CEILING, CHAIN, CHANGERATE, CHAR2HEXINT, CHARACTERISTICS, CHARACTERS, CHARACTER_SET_CATALOG, CHARACTER_SET_NAME, CHARACTER_SET_SCHEMA, CHARS, CHARSET_COLL, CHECKPOINT, CHECKSUM, CLASS, CLASS_ORIGIN, CLOB, CLUSTER, CM, COBOL, COLLATION_CATALOG, COLLATION_NAME, COLLATION_SCHEMA, COLLECT, COLUMNSPERINDEX, COLUMN_NAME, COMMAND_FUNCTION, COMMAND_FUNCTION_CODE, COMMENT, COMMITTED, COMPILE, COMPRESS, CONDITION, CONDITION_NUMBER, CONNECTION_NAME, CONSTRAINT_CATALOG, CONSTRAINT_NAME, CONSTRAINT_SCHEMA, CONSTRUCTOR, CONSUME, CONTAINS, CONVERT_TABLE_HEADER, CORR, COS, COSH, COSTS, COVAR_POP, COVAR_SAMP, CPP, CPUTIME, CS, CSUM, CT, CUBE, CUME_DIST, CURRENT_DEFAULT_TRANSFORM_GROUP, CURRENT_PATH, CURRENT_ROLE, CURRENT_TRANSFORM_GROUP_FOR_TYPE, CURSOR_NAME, CV, CYCLE, DATA, DATABASE, DATABLOCKSIZE, DATEFORM, DATETIME_INTERVAL_CODE, DATETIME_INTERVAL_PRECISION, DBC, DEBUG, DEFAULTS, DEFINED, DEFINER, DEGREES, DEL, DEMOGRAPHICS, DENIALS, DENSE_RANK, DEPTH, DEREF, DERIVED, DETERMINISTIC, DIAGNOSTIC, DIGITS, DISABLED, DISPATCH, DO, DUAL, DUMP, DYNAMIC, DYNAMIC_FUNCTION, DYNAMIC_FUNCTION_CODE, EACH, EBCDIC, ECHO, ELEMENT, ELSEIF, ENABLED, ENCRYPT, EQ, EQUALS, ERROR, ERRORFILES, ERRORTABLES, ET, EVERY, EXCL, EXCLUDE, EXCLUDING, EXCLUSIVE, EXIT, EXP, EXPIRE, EXPLAIN, FALLBACK, FASTEXPORT, FILTER, FINAL, FLOOR, FOLLOWING, FORMAT, FORTRAN, FREE, FREESPACE, FUNCTION, FUSION, G, GE, GENERAL, GENERATED, GIVE, GRANTED, GRAPHIC, GROUPING, GT, HANDLER, HASH, HASHAMP, HASHBAKAMP, HASHBUCKET, HASHROW, HELP, HIERARCHY, HIGH, HOLD, HOST, IF, IFP, IMPLEMENTATION, INCLUDING, INCONSISTENT, INCREMENT, INDEX, INDEXESPERTABLE, INITIATE, INOUT, INS, INSTANCE, INSTANTIABLE, INSTEAD, INTEGERDATE, INTERSECTION, INVOKER, IOCOUNT, ITERATE, JAVA, JIS_COLL, JOURNAL, K, KANJI1, KANJISJIS, KBYTE, KBYTES, KEEP, KEY_MEMBER, KEY_TYPE, KILOBYTES, KURTOSIS, LARGE, LATERAL, LATIN, LE, LEAVE, LENGTH, LIMIT, LN, LOADING, LOCALTIME, LOCALTIMESTAMP, LOCATOR, LOCK, LOCKEDUSEREXPIRE, LOCKING, LOG, LOGGING, LOGON, LONG, LOOP, LOW, LT, M, MACRO, MAP, MATCHED, MAVG, MAXCHAR, MAXIMUM, MAXLOGONATTEMPTS, MAXVALUE, MCHARACTERS, MDIFF, MEDIUM, MEMBER, MERGE, MESSAGE_LENGTH, MESSAGE_OCTET_LENGTH, MESSAGE_TEXT, METHOD, MINCHAR, MINDEX, MINIMUM, MINUS, MINVALUE, MLINREG, MLOAD, MOD, MODE, MODIFIED, MODIFIES, MODIFY, MONITOR, MONRESOURCE, MONSESSION, MORE, MSUBSTR, MSUM, MULTINATIONAL, MULTISET, MUMPS, NAME, NAMED, NCLOB, NE, NESTING, NEW, NEW_TABLE, NONE, NORMALIZE, NORMALIZED, NOWAIT, NULLABLE, NULLIFZERO, NULLS, NUMBER, OA, OBJECT, OBJECTS, OCTETS, OFF, OLD, OLD_TABLE, OPTIONS, ORDERED_ANALYTIC, ORDERING, ORDINALITY, OTHERS, OUT, OVER, OVERLAY, OVERRIDE, OVERRIDING, PARAMETER, PARAMETER_MODE, PARAMETER_NAME, PARAMETER_ORDINAL_POSITION, PARAMETER_SPECIFIC_CATALOG, PARAMETER_SPECIFIC_NAME, PARAMETER_SPECIFIC_SCHEMA, PARTITION, PARTITIONED, PASCAL, PASSWORD, PATH, PERCENT, PERCENTILE_CONT, PERCENTILE_DISC, PERCENT_RANK, PERM, PERMANENT, PLACING, PLI, POWER, PRECEDING, PRINT, PRIVATE, PROFILE, PROTECTED, PROTECTION, QUALIFIED, QUALIFY, QUANTILE, QUERY, QUEUE, RADIANS, RANDOM, RANDOMIZED, RANGE, RANGE_N, RANK, READS, RECALC, RECURSIVE, REF, REFERENCING, REGR_AVGX, REGR_AVGY, REGR_COUNT, REGR_INTERCEPT, REGR_R2, REGR_SLOPE, REGR_SXX, REGR_SXY, REGR_SYY, RELEASE, RENAME, REPEAT, REPEATABLE, REPLACE, REPLACEMENT, REPLCONTROL, REPLICATION, REQUEST, RESTART, RESTORE, RESULT, RESUME, RET, RETRIEVE, RETURN, RETURNED_CARDINALITY, RETURNED_LENGTH, RETURNED_OCTET_LENGTH, RETURNED_SQLSTATE, RETURNS, REUSE, REVALIDATE, RIGHTS, ROLE, ROLLFORWARD, ROLLUP, ROUTINE, ROUTINE_CATALOG, ROUTINE_NAME, ROUTINE_SCHEMA, ROW, ROWID, ROW_COUNT, ROW_NUMBER, SAMPLE, SAMPLEID, SAMPLES, SAVEPOINT, SCALE, SCHEMA_NAME, SCOPE, SCOPE_CATALOG, SCOPE_NAME, SCOPE_SCHEMA, SEARCH, SEARCHSPACE, SECURITY, SEL, SELF, SENSITIVE, SEQUENCE, SERIALIZABLE, SERVER_NAME, SETRESRATE, SETS, SETSESSRATE, SHARE, SHOW, SIMILAR, SIMPLE, SIN, SINH, SKEW, SOUNDEX, SOURCE, SPECCHAR, SPECIFIC, SPECIFICTYPE, SPECIFIC_NAME, SPL, SPOOL, SQLEXCEPTION, SQLTEXT, SQLWARNING, SQRT, SS, START, STARTUP, STAT, STATE, STATEMENT, STATIC, STATISTICS, STATS, STDDEV_POP, STDDEV_SAMP, STEPINFO, STRING_CS, STRUCTURE, STYLE, SUBCLASS_ORIGIN, SUBMULTISET, SUBSCRIBER, SUBSTR, SUMMARY, SUMMARYONLY, SUSPEND, SYMMETRIC, SYSTEM, SYSTEMTEST, TABLESAMPLE, TABLE_NAME, TAN, TANH, TARGET, TBL_CS, TD_GENERAL, TD_INTERNAL, TERMINATE, TEXT, THRESHOLD, TIES, TITLE, TOP, TOP_LEVEL_COUNT, TPA, TRACE, TRANSACTIONS_COMMITTED, TRANSACTIONS_ROLLED_BACK, TRANSACTION_ACTIVE, TRANSFORM, TRANSFORMS, TRANSLATE_CHK, TREAT, TRIGGER, TRIGGER_CATALOG, TRIGGER_NAME, TRIGGER_SCHEMA, TYPE, UC, UDTCASTAS, UDTCASTLPAREN, UDTMETHOD, UDTTYPE, UDTUSAGE, UESCAPE, UNBOUNDED, UNCOMMITTED, UNDEFINED, UNDER, UNDO, UNICODE, UNNAMED, UNNEST, UNTIL, UPD, UPPERCASE, USE, USER_DEFINED_TYPE_CATALOG, USER_DEFINED_TYPE_CODE, USER_DEFINED_TYPE_NAME, USER_DEFINED_TYPE_SCHEMA, VARBYTE, VARGRAPHIC, VAR_POP, VAR_SAMP, VOLATILE, WAIT, WARNING, WHILE, WIDTH_BUCKET, WINDOW, WITHIN, WITHOUT, ZEROIFNULL";
	}

	/** 
     * <P>Get the string of math functions.
     *
     * @return the string of math functions
     * @exception SQLException if a database access error occurs
     */
	public String getNumericFunctions() throws SQLException {
		// R51 and all R6x releases are at or above R5 and so get the longer list of math
		// functions.
		if( DBCRelease >= R5 )
			return ("ABS(arg)," +
					"ACOS(arg)," +
					"ACOSH(arg)," +
					"ASIN(arg)," +
					"ASINH(arg)," +
					"ATAN(arg)," +
					"ATAN2(x,y)," +
					"ATANH(arg)," +
					"COS(arg)," +
					"COSH(arg)," + 
					"EXP(arg)," +
					"LN(arg)," +
					"LOG(arg)," +
					"NULLIFZERO(arg)," +
					"SIN(arg)," +
					"SINH(arg)," +
					"SQRT(arg)," +
					"TAN(arg)," +
					"TANH(arg)," +
					"ZEROIFNULL(arg)");
		else 
			return ("ABS(arg),EXP(arg),LOG(arg),LN(arg),SQRT(arg),NULLIFZERO(arg),ZEROIFNULL(arg)");
	}
	
	/** 
     * <P>Get the string of string functions.
     *
     * @return the string of string functions
     * @exception SQLException if a database access error occurs
     */  
 	public String getStringFunctions() throws SQLException
	{
		// Only the V1 major version ("5.1" prefix) gets the short list. Every other version gets
		// the full one.
		if( DBCVersion == V1 )//5.1
			return "TRIM, SUBSTRING, SUBSTR, INDEX";
		else
			return "TRIM, SUBSTRING, SUBSTR, MSUBSTR, INDEX,MINDEX, VARGRAPHIC, CHAR2HEXINT, UPPER";
	}
	
	/**
     * <P>Get the string of system functions.
     *
     * @return the string of system functions
     * @exception SQLException if a database access error occurs
     */ 
	public String getSystemFunctions() throws SQLException
	{
		// This reads the same fifth character as getTeraRelease, so the short list applies exactly
		// to the R1 and R2 releases.
		if( TeraVersion.substring( 4, 5 ).compareTo( "1" )==0 ||
				TeraVersion.substring( 4, 5 ).compareTo( "2" )==0 )
			return "CHARACTERS, BYTES, SUM, AVERAGE, COUNT, MINIMUM, MAXIMUM";
		else
			return 
			"CHARACTERS, BYTES, SUM, CSUM, MSUM, AVERAGE, MAVG, COUNT, " +
						"MINIMUM, MAXIMUM, MLINREG, QUALIFY, QUANTILE, RANK";
	}
	
	/**
     * <P>Get the string of time and date functions.
     *
     * @return the string of system functions
     * @exception SQLException if a database access error occurs
     */ 		
	public String getTimeDateFunctions() throws SQLException
	{
	return "EXTRACT(<year/month/day> FROM <date_value>)," +
	       "EXTRACT(<hour/minute/second> FROM <real_value>)," +
	       "ADD-MONTHS(<date_expr>, <integer_expr>)";
	}

    /**
     * <P>Get the system specific character used to escape wildcards, 
	 * in search patterns      
     *
     * @return the escape character
     * @exception SQLException if a database access error occurs 
     */ 	
	public String getSearchStringEscape() throws SQLException 
	{
		return ErrorMessage.messages.getString( "TJ183" );
	}

	/**
     * <P>Get system accepted additional name character
     * for example $,#,@...
     *
     * @return the string containing the extra characters
     * @exception SQLException if a database access error occurs 
     */ 		
	public String getExtraNameCharacters() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getSpecialChars() );
	}

	/**
     * <P>Can we do alter table with add column?
     *
     * @return true if we do
     */ 	
	public boolean supportsAlterTableWithAddColumn() throws SQLException
	{
		return true ;
	}

    /**
     * <P>Can we do alter table with drop column ?.
     *
     * @return true if we can
     */ 	
	public boolean supportsAlterTableWithDropColumn() throws SQLException
	{
		return true ;
	}
	
	/**
     * <P>Can we do column alias ?.
     *
     * @return true if we can
     */ 	
	public boolean supportsColumnAliasing() throws SQLException
	{
		return true ;
	}
	
	/**
     * <P>Does the system accept null plus non null values?
     *
     * @return true if we can
     */ 
	public boolean nullPlusNonNullIsNull() throws SQLException
	{
		return true ;
	}
	
	/**
     * <P>Are convert functions supported ?.
     *
     * @return true if we can
     */
	public boolean supportsConvert() throws SQLException
	{
		return false ;
	}
	
	/**
     * <P>Are conversions supported by this Teradata?
     *
     * @param fromType the type we are converting from
	 * @param toType the type we are converting to
     *
     * @return true if we can
     */
	public boolean supportsConvert( int fromType, int toType ) 
	throws SQLException 
	{
		return false ;
	}
	
	/**
     * <P>Can table correlation names be supported ?.
     *
     * @return true if we can
     */
	public boolean supportsTableCorrelationNames() throws SQLException 
	{
		if (DBCVersion == V1) {
			return false;
		}
		return true;
	}
	
	/**
     * <P>If we support supportsTableCorrelationNames return true
	 * if correlation names can be different from the table name.
     *
     * @return true if we can
     */
	public boolean supportsDifferentTableCorrelationNames() 
	throws SQLException 
	{
		if (DBCVersion == V1) {
			return false;
		}
		return true;
	}

	/**
     * <P>Can order by provide expressions ?.
     *
     * @return true if we can
     */
	public boolean supportsExpressionsInOrderBy() throws SQLException 
	{
		return true ;
	}
	
	/**
     * <P>Is order by allowed on unrelated columns ?.
     *
     * @return true if we can
     */
	public boolean supportsOrderByUnrelated() throws SQLException 
	{
		if ( DBCRelease >= R4 )
			return true ;
		else
			return false ;
	}

	/**
     * <P>Is group by clause supported ?.
     *
     * @return true if it is supported
     */
	public boolean supportsGroupBy() throws SQLException 
	{
		return true;
	}

	/**
     * <P>Is group by statement allowed on unrelated columns ?.
     *
     * @return true if we can
     */
	public boolean supportsGroupByUnrelated() throws SQLException 
	{
		if ( DBCRelease >= R6 )
			return true ;
		else
			return false ;
	}

	/**
     * <P>Is group by statement additional columns beyond select list?.
     *
     * @return true if we can
     */
	public boolean supportsGroupByBeyondSelect() throws SQLException 
	{
		if ( DBCRelease >= R4 )
			return true ;
		else
			return false ;
	}
	
	/**
     * <P>Is "LIKE" escape clause supported ?.
     *
     * @return true if we can
     */
	public boolean supportsLikeEscapeClause() throws SQLException 
	{
		if (DBCVersion == V1) {
			return false;
		}
		return true;
	}

	/**
     * <P>Are multiple ResultSet from a single execute supported?.
     *
     * @return true if we can
     */	
	public boolean supportsMultipleResultSets() throws SQLException 
	{
		return true ;
	}
	
	/**
     * <P>Can we have multiple transactions open at once 
	 * (on different connections)?.
     *
     * @return true if we can
     */
	public boolean supportsMultipleTransactions() throws SQLException 
	{
		return true ;
	}

	/**
     * <P>Can columns be defined as non-nullable ?.
     *
     * @return true if we can
     */
	public boolean supportsNonNullableColumns() throws SQLException 
	{
		return true ;
	}
	
	/**
     * <P>Is the ODBC Minimum SQL grammar supported ?.
     *
     * @return true if we can
     */
	public boolean supportsMinimumSQLGrammar() throws SQLException 
	{
		if (DBCVersion == V1) {
			return false;
		}
		return true;
	}
	
	/**
     * <P>Is the ODBC Core SQL grammar supported ?.
     *
     * @return true if we can
     */
	public boolean supportsCoreSQLGrammar() throws SQLException 
	{
		if (DBCVersion == V1) {
			return false;
		}
		return true;
			
	}

	/**
     * <P>Is the ODBC Extended SQL grammar supported ?.
     *
     * @return true if we can
     */
	public boolean supportsExtendedSQLGrammar() throws SQLException 
	{
		return( ( ( TeraLocalConnection )connection ).getTDSession().
				getConfigResponse().getSupportsExtendedSQLGrammar() ); 
	}
	
	/**
     * <P>Is the ANSI92 entry level SQL grammar supported ?.
     *
     * @return true if we can
     */
	public boolean supportsANSI92EntryLevelSQL() throws SQLException 
	{
		if (DBCVersion == V1) {
			return false;
		}
		return true;
	}
	
	/**
     * <P>Is the ANSI92 intermediate SQL grammar supported ?.
     *
     * @return true if we can
     */
	public boolean supportsANSI92IntermediateSQL() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).getTDSession().
				getConfigResponse().getSupportsANSI92IntermSQLGrammar() );
	}

	/**
     * <P>Is the ANSI92 full SQL grammar supported ?.
     *
     * @return true if we can
     */	
	public boolean supportsANSI92FullSQL() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).getTDSession().
				getConfigResponse().getSupportsANSI92FullSQLGrammar() );
	}
	
	/**
     * <P>Is the SQL Integrity Enhancement Facility supported?.
     *
     * @return true if we can
     */	
	public boolean supportsIntegrityEnhancementFacility() throws SQLException
	{
		return( (( TeraLocalConnection )connection ).getTDSession().
				getConfigResponse().getSupportsIntegrityEnhancementFacility() );
	}
	
	/**
     * <P>Is some form of outer join supported ?.
     *
     * @return true if we can
     */	
	public boolean supportsOuterJoins() throws SQLException
	{
		return true ;
	}
	
	/**
     * <P>Are full nested outer joins supported?.
     *
     * @return true if we can
     */		
	public boolean supportsFullOuterJoins() throws SQLException
	{
		return true ;
	}
	
	/**
     * <P>Is there limited support for outer joins?(This will be 
	 * true if supportFullOuterJoins is true).
     *
     * @return true if we can
     */	
	public boolean supportsLimitedOuterJoins() throws SQLException
	{
		return true ;
	}

	/**
     * <P>What's the name of this database's term for "schema"?.
     *
     * @return the database's term for "schema"
     */
	public String getSchemaTerm() throws SQLException
	{		
		return "database";		
	}
	
	/**
     * <P>What's the name of this database's term for "procedure"?.
     *
     * @return the database's term for "procedure"
     */
	public String getProcedureTerm() throws SQLException
	{		
		if( DBCRelease >=R4 )
			return ( "procedure" );
		else
			return ( "macro" );
	}
	
	/**
     * <P>What's the name of this database's term for "catalog"?.
     *
     * @return the database's term for "catalog"
     */
	public String getCatalogTerm() throws SQLException
	{
		// we do not accept catalog 
		return ( "" );
	}
	
	/**
     * <P>Does a catalog appear at the start of a qualified table name?
	 * (Otherwise it appears at the end).
     *
     * @return true if we can
     */
	public boolean isCatalogAtStart() throws SQLException
	{
		return true ;
	}
	
	/**
     * <P>What's the separator between catalog and table name ?.
     *
     * @return the separator string
     * @exception SQLException if a database access error occurs
     */
	public String getCatalogSeparator() throws SQLException
	{
		return "." ;
	}
	
	/**
     * <P>Can a schema name be used in a data manipulation 
	 * statement?.
     *
     * @return true if we can
     */
	public boolean supportsSchemasInDataManipulation() 
	throws SQLException 
	{
		return true ;
	}

	/**
     * <P>Can a schema name be used in a procedure call?.
     *
     * @return true if we can
     */
	public boolean supportsSchemasInProcedureCalls() 
	throws SQLException 
	{
		if( DBCRelease >= R4 )
			return true ;
		else
			return false ;
	}
	
	/**
     * <P>Can a schema name be used in a table definition statement?.
     *
     * @return true if we can
     */
	public boolean supportsSchemasInTableDefinitions() 
	throws SQLException 
	{
		return true ;
	}
	
	/**
     * <P>Can a schema name be used in an index definition statement?.
     *
     * @return true if we can
     */
	public boolean supportsSchemasInIndexDefinitions() 
	throws SQLException 
	{
		return true ;
	}
	
	/**
     * <P>Can a schema name be used in a privilege definition statement?.
     *
     * @return true if we can
     */ 
	public boolean supportsSchemasInPrivilegeDefinitions() 
	throws SQLException 
	{
		return true ;
	}
	
	/**
     * <P>Can a catalog name be used in a data manipulation 
	 * statement?.
     *
     * @return true if we can
     */
	public boolean supportsCatalogsInDataManipulation() 
	throws SQLException 
	{
		return false ;
	}
	
	/**
     * <P>Can a catalog name be used in a procedure call statement?.
     *
     * @return true if we can
     */
	public boolean supportsCatalogsInProcedureCalls() 
	throws SQLException 
	{
		return false ;
	}
	
	/**
     * <P>Can a catalog name be used in a table definition statement?.
     *
     * @return true if we can
     */
	public boolean supportsCatalogsInTableDefinitions() 
	throws SQLException 
	{
		return false ;
	}
	
	/**
     * <P>Can a catalog name be used in an index definition statement?.
     *
     * @return true if we can
     */
	public boolean supportsCatalogsInIndexDefinitions() 
	throws SQLException 
	{
		return false ;
	}

    /**
     * <P>Can a catalog name be used in a privilege definition statement?.
     *
     * @return true if we can
     */
	public boolean supportsCatalogsInPrivilegeDefinitions() 
	throws SQLException 
	{
		return false ;
	}
	
	/**
     * <P>Is positioned DELETE supported?.
     *
     * @return true if we can
     */
	public boolean supportsPositionedDelete() throws SQLException 
	{
		if (DBCVersion == V1) {
			return false;
		}
		return true;
	}
	
	/**
     * <P>Is positioned UPDATE supported?.
     *
     * @return true if we can
     */
	public boolean supportsPositionedUpdate() throws SQLException 
	{
		if (DBCVersion == V1) {
			return false;
		}
		return true;
	}
	
	/**
     * <P>Is SELECT for UPDATE supported?.
     *
     * @return true if we can
     */
	public boolean supportsSelectForUpdate() throws SQLException 
	{
		if (DBCVersion == V1) {
			return false;
		}
		return true;
	}

	/**
     * <P>Are stored procedure calls using the stored procedure escape 
	 * syntax supported?.
     *
     * @return true if we can
     */
	public boolean supportsStoredProcedures() throws SQLException 
	{
		if ( DBCRelease >= R4 )
			return true ;
		else
			return false ;
	}
	
	/**
     * <P>Are subqueries in comparison expressions supported?.
     *
     * @return true if we can
     */
	public boolean supportsSubqueriesInComparisons() 
	throws SQLException 
	{
		return true ;
	}
	
	/**
     * <P>Are subqueries in 'exists' expressions supported?.
     *
     * @return true if we can
     */
	public boolean supportsSubqueriesInExists() 
	throws SQLException 
	{
		if (DBCVersion == V1) {
			return false;
		}
		return true;
	}
	
	/**
     * <P>Are subqueries in 'in' statements supported?.
     *
     * @return true if we can
     */
	public boolean supportsSubqueriesInIns() 
	throws SQLException 
	{
		return true ;
	}
	
	/**
     * <P>Are subqueries in quantified expressions supported?.
     *
     * @return true if we can
     */
	public boolean supportsSubqueriesInQuantifieds() 
	throws SQLException 
	{
		return true ;
	}
	
	/**
     * <P>Are correlated subqueries supported?.
     *
     * @return true if we can
     */
	public boolean supportsCorrelatedSubqueries() 
	throws SQLException 
	{
		if (DBCVersion == V1) {
			return false;
		}
		return true;
	}

	/**
     * <P>Is SQL UNION supported?.
     *
     * @return true if we can
     */
	public boolean supportsUnion() throws SQLException 
	{
		return true ;
	}
	
	/**
     * <P>Is SQL UNION ALL supported?.
     *
     * @return true if we can
     */
	public boolean supportsUnionAll() throws SQLException 
	{
		return true ;
	}

	/**
     * <P>Can cursors remain open across commits?.
     *
     * @return true if we can
     */
	public boolean supportsOpenCursorsAcrossCommit() 
	throws SQLException 
	{
			// Cursors are reported as kept across commit and across rollback only when the session
			// reports cursor commit behavior 2. Both methods read the same value.
			return( ( ( TeraLocalConnection )connection ).
					getTDSession().getConfigResponse()
					.getCursorCommitBehavior() == 2 ) ;
	}
	
	/**
     * <P>Can cursors remain open across rollbacks?.
     *
     * @return true if we can
     */
	public boolean supportsOpenCursorsAcrossRollback() 
	throws SQLException 
	{
			return( ( ( TeraLocalConnection )connection ).
					getTDSession().getConfigResponse()
					.getCursorCommitBehavior() == 2 ) ;
	}

	/**
     * <P>Can statements remain open across commits?.
     *
     * @return true if we can
     */
	public boolean supportsOpenStatementsAcrossCommit() 
	throws SQLException 
	{
		return( true );
	}
	
	/**
     * <P>Can statements remain open across rollbacks?.
     *
     * @return true if we can
     */	
	public boolean supportsOpenStatementsAcrossRollback() 
	throws SQLException 
	{
		return( true );
	}

	/**
     * <P>How many hex characters can you have in an inline binary 
	 * literal?.
     *
     * @return the max literal length
     */	
	public int getMaxBinaryLiteralLength() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxBinLiteralChars() );
	}
	
	/**
     * <P>What's the max length for a character literal?.
     *
     * @return the length
     */
	public int getMaxCharLiteralLength() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxCharLiteralChars() );
	}

	/**
     * <P>What's the limit on column name length?.
     *
     * @return the max column name length
     */
	public int getMaxColumnNameLength() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxColNameChars() );
	}

	/**
     * <P>What's the maximum number of columns in a 
	 * "GROUP BY" clause?.
     *
     * @return the max number
     */
	public int getMaxColumnsInGroupBy() throws SQLException 
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxColGrpBy() );
	}
	
	/**
     * <P>What's the maximum number of columns allowed in an index?.
     *
     * @return the max number 
     */
	public int getMaxColumnsInIndex() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxColperIdx() );
	}

	/**
     * <P>What's the maximum number of columns in an "ORDER BY" clause?.
     *
     * @return the max columns
     */
	public int getMaxColumnsInOrderBy() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxColOrdrBy() );
	}

	/**
     * <P>What's the maximum number of columns in a "SELECT" list?.
     *
     * @return the max columns
     */
	public int getMaxColumnsInSelect() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxColInSel() );
	}

	/**
     * <P>What's the maximum number of columns in a table?.
     *
     * @return the max columns
     */
	public int getMaxColumnsInTable() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxColinTbl() );
	}

	/**
     * <P>How many active connections can we have at a time to 
	 * this database?.
     *
     * @return the max connections
     */
	public int getMaxConnections() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().
				getMaximumDriverConnections() );
	}
	
	/**
     * <P>What's the maximum cursor name length?.
     *
     * @return max cursor name length
     */
	public int getMaxCursorNameLength() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxCursorNameChars() );
	}

	/**
     * <P>What's the maximum length of an index?.
     *
     * @return max index length
     */
	public int getMaxIndexLength() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxIdxBytes() );
	}
	
	/**
     * <P>What's the maximum schema name length?.
     *
     * @return max name length
     */
	public int getMaxSchemaNameLength() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxSchemaNameChars() );
	}
	
	/**
     * <P>What's the maximum length of a procedure name?.
     *
     * @return max name length
     */
	public int getMaxProcedureNameLength() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxProcedureNameChars() );
	}
	
	/**
     * <P>What's the maximum length of a catalog name?.
     *
     * @return max name length ( we do not have a catalog then 0 is 
	 * returned )
     */
	public int getMaxCatalogNameLength() throws SQLException
	{
		// We do not know the catalog 
	    return( 0 );
	}
	
	/**
     * <P>What's the maximum length of a single row?.
     *
     * @return max row size
     */
	public int getMaxRowSize() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxRowBytes() );
	}
	
	/**
     * <P>Did getMaxRowSize() include LONGVARCHAR and LONGVARBINARY 
	 * blobs?.
     *
     * @return true if so
     * @exception SQLException if a database access error occurs
     */
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().
				getMaxRowBytesIncludesLOBs() );
	}
	
	/**
     * <P>What's the maximum length of a SQL statement?.
     *
     * @return max length
     */	
	public int getMaxStatementLength() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxStatementChars() );
	}
	
	/**
     * <P>How many active statements can we have open at one time 
	 * to this database?.
     *
     * @return the maximum
     */	
	public int getMaxStatements() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxRequests() );
	}
	
	/**
     * <P>What's the maximum length of a table name?.
     *
     * @return max name length
     */
	public int getMaxTableNameLength() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxTblNameChars() );
	}
	
	/**
     * <P>What's the maximum number of tables in a SELECT?.
     *
     * @return the maximum
     */
	public int getMaxTablesInSelect() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxTblinSel() );
	}
	
	/**
     * <P>What's the maximum length of a user name?.
     *
     * @return max name length
     */
	public int getMaxUserNameLength() throws SQLException
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getMaxUsrNameChars() );
	}

	/**
     * <P>What's the database's default transaction isolation level?
     * The value returned should be from
	 * java.sql.Connection.TRANSACTION*.
     *
     * @return the default isolation level
     */
	public int getDefaultTransactionIsolation() 
	throws SQLException 
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().
				getTransactionIsolationDefault() );
	}
	
	/**
     * <P>Are transactions supported ?.
     *
     * @return true if so
     */	
	public boolean supportsTransactions() throws SQLException
	{
		// The transaction capability codes read by these methods are 0 none, 1 data manipulation
		// only, 2 definition and manipulation, 3 definition commits and 4 definition ignored.
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().
				getTransactionCapability() != 0 );
	}
	
	/**
     * <P>Does this Teradata support the given transaction isolation 
	 * level?.
     *
     * @param level the isolation level
	 *
     * @return true if so
     *
     * @see Connection
	 */		
	public boolean supportsTransactionIsolationLevel( int level ) throws SQLException
	{
		// The session's supported levels are treated as a bit mask, so any bit shared with level
		// makes this true. For example, a mask of 10 (bits 2 and 8) and level 8 gives true, while
		// level 4 gives false.
		return((( TeraLocalConnection )connection )
		             .getTDSession().getConfigResponse().
					 getSupportedTransactionIsolationLevels() & level) != 0;
	}
	
	/**
     * <P>Are both data definition and data manipulation transactions 
	 * supported?.
     *
     * @return true if so
     */ 
	public boolean supportsDataDefinitionAndDataManipulationTransactions() 
	throws SQLException 
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().
				getTransactionCapability() == 2 );
	}
	
	/**
     * <P>Are only data manipulation statements within a transaction 
	 * supported?.
     *
     * @return true if so
     */ 
	public boolean supportsDataManipulationTransactionsOnly() 
	throws SQLException 
	{
			return( ( ( TeraLocalConnection )connection ).
					getTDSession().getConfigResponse().
					getTransactionCapability() == 1 );
	}
	
	/**
     * <P>Does a data definition statement within a transaction force
	 * the transaction to commit?.
     *
     * @return true if so
     */
	public boolean dataDefinitionCausesTransactionCommit() 
	throws SQLException 
	{
		return( ( ( TeraLocalConnection )connection ).
				getTDSession().getConfigResponse().getTransactionCapability()
				== 3 );
	}
	
	/**
     * <P>Is a data definition statement within a transaction ignored?.
     *
     * @return true if so
     */
	public boolean dataDefinitionIgnoredInTransactions() 
	throws SQLException 
	{
		return( ( ( TeraLocalConnection )connection ).getTDSession().
				getConfigResponse().getTransactionCapability() == 4 );
	}
	
	/**
     * <P>Get a description of stored procedures available in a catalog.
     *
     * @param catalog catalog name
     * @param schemaPattern schema name or ""
     * @param procedureNamePattern procedure name pattern
     *
     * @return ResultSet - each row is a procedure description
     *
     * @see #getSearchStringEscape 
     */
	public ResultSet getProcedures(String catalog, String schemaPattern,
									String procedureNamePattern) 
		throws SQLException
	{
		/* resultset for this metadata query*/
		ResultSet rs;
        /*statement for this metadata query*/
		Statement stmt;
		/* escaping single quotes */
        if (schemaPattern != null) {
            // Doubling single quotes keeps a pattern inside its SQL string literal. For example,
            // O'Neil becomes O''Neil. LIKE wildcards (% and _) pass through unchanged.
            schemaPattern = schemaPattern.replaceAll("'", "''");
        }

        if (procedureNamePattern != null) {
            procedureNamePattern = procedureNamePattern.replaceAll("'", "''");
        }

        
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");
		sb.append("CAST (null AS VARCHAR(30)) AS PROCEDURE_CAT, ");
		sb.append("TRIM (DBC.TABLES.DATABASENAME) AS PROCEDURE_SCHEM, ");
		sb.append("TRIM (DBC.TABLES.TABLENAME) AS PROCEDURE_NAME, ");
		sb.append("CAST (null AS VARCHAR(30)) AS FUTURE_USE1, ");
		sb.append("CAST (null AS VARCHAR(30)) AS FUTURE_USE2, ");
		sb.append("CAST (null AS VARCHAR(30)) AS FUTURE_USE3, ");
		sb.append("TRIM (DBC.TABLES.COMMENTSTRING) AS REMARKS, ");
		sb.append("CAST (").append(DatabaseMetaData.procedureNoResult);
		sb.append("  AS SMALLINT) AS PROCEDURE_TYPE ");
		
		sb.append("FROM DBC.TABLES ");
		sb.append("WHERE DBC.TABLES.TABLEKIND = 'P'");
		
		/* Filter on schema pattern.*/
		if (schemaPattern != null && ! schemaPattern.equals("")) {
			sb.append(" AND UPPER(TRIM(DBC.TABLES.DATABASENAME)) ");
			sb.append("LIKE UPPER(TRIM(\'");
			sb.append(schemaPattern);
			sb.append("\'))");
		}
		
		/* If no schema specified, restrict search to
		current user. */
		if (schemaPattern != null && schemaPattern.equals("")) {
			sb.append(" AND UPPER(TRIM(DBC.TABLES.DATABASENAME)) ");
			sb.append("= UPPER(TRIM(USER))");
		}

		/* Filter on procedure name patterns.*/
		if (procedureNamePattern != null && ! procedureNamePattern.equals("")) {
			sb.append(" AND UPPER(TRIM(DBC.TABLES.TABLENAME)) ");
			sb.append("LIKE UPPER(TRIM(\'");
			sb.append(procedureNamePattern);
			sb.append("\'))");
		}

		// This returns the statement's open result set, so the Statement is not closed here.
		// Closing it would close the result set handed to the caller.
		sb.append(" ORDER BY DATABASENAME, TABLENAME");
		stmt = connection.createStatement();
		rs = stmt.executeQuery(sb.toString());
		((TeraResultSet) rs).setMetadataRS(true);
		return rs;
	}

	/**
     * <P>Get a description of a catalog's stored procedure parameters
	 * and result columns.
     *
     * @param catalog catalog name
     * @param schemaPattern schema name or "" 
     * @param procedureNamePattern procedure name pattern 
     * @param columnNamePattern column name pattern
     *
     * @return ResultSet - each row describes stored procedure
	 * returned columns
     *
     * @see #getSearchStringEscape 
     */
	public ResultSet getProcedureColumns(String catalog, 
										 String schemaPattern, 
										 String procedureNamePattern, 
										 String columnNamePattern)
		 throws SQLException
	{
		// resultset for this metadata query
		ResultSet rs;
		// statement for this metadata query
		Statement stmt;
		
		String sql ="";
		StringBuffer sb ;
		
		/* escaping single quotes */
        if (schemaPattern != null) {
            schemaPattern = schemaPattern.replaceAll("'", "''");
        }

        if (procedureNamePattern != null) {
            procedureNamePattern = procedureNamePattern.replaceAll("'", "''");
        }

        if (columnNamePattern != null) {
            columnNamePattern = columnNamePattern.replaceAll("'", "''");
        }

		// Releases below R61 read only DBC.COLUMNS. From R61 on, the query left-joins DBC.UDTINFO
		// so user-defined types map to DISTINCT or STRUCT, and it uses DISTINCT to collapse rows
		// the join may duplicate.
		if( getDBCRelease()<R61 ){
		sb = new StringBuffer();
		sb.append("SELECT ");
		sb.append("CAST (NULL AS VARCHAR(30)) AS PROCEDURE_CAT, ");
		sb.append("TRIM (DBC.COLUMNS.DATABASENAME) AS PROCEDURE_SCHEM, ");
		sb.append("TRIM (DBC.COLUMNS.TABLENAME) AS PROCEDURE_NAME, ");
		sb.append("TRIM (COLUMNNAME) AS COLUMN_NAME, ");
		sb.append("CAST ((CASE DBC.COLUMNS.SPPARAMETERTYPE ");
		sb.append("WHEN 'I' THEN ").append(DatabaseMetaData.procedureColumnIn);
		sb.append(" WHEN 'O' THEN ").append(DatabaseMetaData.procedureColumnOut);
		sb.append(" WHEN 'B' THEN ").append(DatabaseMetaData.procedureColumnInOut);
		sb.append(" ELSE ").append(DatabaseMetaData.procedureColumnUnknown);
		sb.append(" END) AS SMALLINT) AS COLUMN_TYPE, ");
		sb.append("CAST (");
		// With null as the type-kind expression, the inner UDT CASE never matches, so 'UT' columns
		// map to Types.OTHER in this branch.
		sb.append(caseJDBCTypes("COLUMNTYPE", null));
		sb.append(" AS INTEGER) AS DATA_TYPE,");
		sb.append(" CAST (").append(caseTeradataTypeNames("COLUMNTYPE", null));
		sb.append(" AS VARCHAR(100)) AS TYPE_NAME,");
		sb.append(" CAST (DECIMALTOTALDIGITS AS INTEGER) AS \"PRECISION\",");
		sb.append(" CAST (COLUMNLENGTH AS INTEGER) AS LENGTH,");
		sb.append(" CAST (DECIMALFRACTIONALDIGITS AS SMALLINT) AS SCALE,");
		sb.append(" CAST (10 AS SMALLINT) AS RADIX,");
		sb.append(" CAST ((CASE NULLABLE");
		sb.append(" WHEN 'Y' THEN ").append(DatabaseMetaData.procedureNullable);
		sb.append(" WHEN 'N' THEN ").
		         append(DatabaseMetaData.procedureNoNulls);
		sb.append(" ELSE ").append(DatabaseMetaData.procedureNullableUnknown);
		sb.append(" END) AS SMALLINT) AS NULLABLE,");
		sb.append(" TRIM (DBC.COLUMNS.COMMENTSTRING) AS REMARKS");
		sb.append(" FROM DBC.COLUMNS, DBC.TABLES");
		sb.append(" WHERE DBC.COLUMNS.DATABASENAME = DBC.TABLES.DATABASENAME");
		sb.append(" AND DBC.COLUMNS.TABLENAME = DBC.TABLES.TABLENAME");
		sb.append(" AND DBC.TABLES.TABLEKIND = 'P'");
	
		/* Filter on schema pattern.*/
		if (schemaPattern != null && ! schemaPattern.equals("")) {
			sb.append(" AND UPPER(TRIM(DBC.COLUMNS.DATABASENAME)) ");
			sb.append("LIKE UPPER(TRIM(\'");
			sb.append(schemaPattern);
			sb.append("\'))");
		}

		/* If no schema specified, restrict search to current user. */
		if (schemaPattern != null && schemaPattern.equals("")) {
			sb.append(" AND UPPER(TRIM(DBC.COLUMNS.DATABASENAME)) ");
			sb.append("= UPPER(TRIM(USER))");
		}
		
		/* Filter on procedure name pattern.*/
		if (procedureNamePattern != null && ! procedureNamePattern.equals("")) {
			sb.append(" AND UPPER(TRIM(DBC.COLUMNS.TABLENAME)) ");
			sb.append("LIKE UPPER(TRIM(\'");
			sb.append(procedureNamePattern);
			sb.append("\'))");
		}

		/* Filter on column name pattern.*/
		if (columnNamePattern != null && ! columnNamePattern.equals("")) {
			sb.append(" AND UPPER(TRIM(COLUMNNAME)) ");
			sb.append("LIKE UPPER(TRIM(\'");
			sb.append(columnNamePattern);
			sb.append("\'))");
		}
	
		sb.append(" ORDER BY DBC.COLUMNS.DATABASENAME,");
		sb.append(" DBC.COLUMNS.TABLENAME, DBC.COLUMNS.COLUMNID");	

		sql= sb.toString();
	}
	else{
		sb=new StringBuffer();
		sb.append("SELECT DISTINCT ");
		sb.append("CAST (NULL AS VARCHAR(30)) AS PROCEDURE_CAT, ");
		sb.append("TRIM (DBC.COLUMNS.DATABASENAME) AS PROCEDURE_SCHEM, ");
		sb.append("TRIM (DBC.COLUMNS.TABLENAME) AS PROCEDURE_NAME, ");
		sb.append("TRIM (COLUMNNAME) AS COLUMN_NAME, ");
		sb.append("CAST ((CASE DBC.COLUMNS.SPPARAMETERTYPE ");
		sb.append("WHEN 'I' THEN ").append(DatabaseMetaData.procedureColumnIn);
		sb.append(" WHEN 'O' THEN ").append(DatabaseMetaData.procedureColumnOut);
		sb.append(" WHEN 'B' THEN ").append(DatabaseMetaData.procedureColumnInOut);
		sb.append(" ELSE ").append(DatabaseMetaData.procedureColumnUnknown);
		sb.append(" END) AS SMALLINT) AS COLUMN_TYPE, ");
		sb.append("CAST (");
		sb.append(caseJDBCTypes("DBC.COLUMNS.COLUMNTYPE", "DBC.UDTINFO.TYPEKIND"));
		sb.append(" AS INTEGER) AS DATA_TYPE,");
		sb.append(" CAST (").append(caseTeradataTypeNames("DBC.COLUMNS.COLUMNTYPE", "DBC.COLUMNS.COLUMNUDTNAME"));
		sb.append(" AS VARCHAR(100)) AS TYPE_NAME,");
		sb.append(" CAST (DECIMALTOTALDIGITS AS INTEGER) AS \"PRECISION\",");
		sb.append(" CAST (COLUMNLENGTH AS INTEGER) AS LENGTH,");
		sb.append(" CAST (DECIMALFRACTIONALDIGITS AS SMALLINT) AS SCALE,");
		sb.append(" CAST (10 AS SMALLINT) AS RADIX,");
		sb.append(" CAST ((CASE NULLABLE");
		sb.append(" WHEN 'Y' THEN ").append(DatabaseMetaData.procedureNullable);
		sb.append(" WHEN 'N' THEN ").
		         append(DatabaseMetaData.procedureNoNulls);
		sb.append(" ELSE ").append(DatabaseMetaData.procedureNullableUnknown);
		sb.append(" END) AS SMALLINT) AS NULLABLE,");
		sb.append(" TRIM (DBC.COLUMNS.COMMENTSTRING) AS REMARKS");
		// The outer join keeps columns with no UDT name. For those columns TYPEKIND is null and
		// the data type falls to the ELSE value.
		sb.append(" FROM DBC.TABLES, DBC.COLUMNS LEFT OUTER JOIN DBC.UDTINFO");
		sb.append(" ON DBC.COLUMNS.COLUMNUDTNAME = DBC.UDTINFO.TYPENAME");
		sb.append(" WHERE DBC.COLUMNS.DATABASENAME = DBC.TABLES.DATABASENAME");
		sb.append(" AND DBC.COLUMNS.TABLENAME = DBC.TABLES.TABLENAME");
		sb.append(" AND DBC.TABLES.TABLEKIND = 'P'");
	
		/* Filter on schema pattern.*/
		if (schemaPattern != null && ! schemaPattern.equals("")) {
			sb.append(" AND UPPER(TRIM(DBC.COLUMNS.DATABASENAME)) ");
			sb.append("LIKE UPPER(TRIM(\'");
			sb.append(schemaPattern);
			sb.append("\'))");
		}

		/* If no schema specified, restrict search to current user. */
		if (schemaPattern != null && schemaPattern.equals("")) {
			sb.append(" AND UPPER(TRIM(DBC.COLUMNS.DATABASENAME)) ");
			sb.append("= UPPER(TRIM(USER))");
		}
		
		/* Filter on procedure name pattern.*/
		if (procedureNamePattern != null && ! procedureNamePattern.equals("")) {
			sb.append(" AND UPPER(TRIM(DBC.COLUMNS.TABLENAME)) ");
			sb.append("LIKE UPPER(TRIM(\'");
			sb.append(procedureNamePattern);
			sb.append("\'))");
		}

		/* Filter on column name pattern.*/
		if (columnNamePattern != null && ! columnNamePattern.equals("")) {
			sb.append(" AND UPPER(TRIM(COLUMNNAME)) ");
			sb.append("LIKE UPPER(TRIM(\'");
			sb.append(columnNamePattern);
			sb.append("\'))");
		}
	
		sb.append(" ORDER BY DBC.COLUMNS.DATABASENAME,");
		sb.append(" DBC.COLUMNS.TABLENAME, DBC.COLUMNS.COLUMNID");	

		sql= sb.toString();
	}

		// create statement
		stmt = connection.createStatement();
	
		// execute getProcedureColumns query
		rs = stmt.executeQuery(sql);
		
		((TeraResultSet) rs).setMetadataRS(true);

		return rs;
	}
	
	/**
	 * Get a description of tables available in a catalog
	 *
	 * <P>Only table descriptions matching the catalog, schema, table
	 * name and type criteria are returned. They are ordered by
	 * TABLE_TYPE, TABLE_CAT, TABLE_SCHEM and TABLE_NAME
	 *
	 * <P>Each table description has the following columns:
	 *  <OL>
	 *	<LI><B>TABLE_CAT</B> String => table catalog (may be null)
	 *  <LI><B>TABLE_SCHEM</B> String => table schema (may be null)
	 *  <LI><B>TABLE_NAME</B> String => table name
	 *  <LI><B>TABLE_TYPE</B> String => table type. Typical types are "TABLE",
	 *			"VIEW",	"SYSTEM TABLE", "GLOBAL TEMPORARY",
	 *			"LOCAL TEMPORARY", "ALIAS", "SYNONYM".
	 *  <LI><B>REMARKS</B> String => explanatory comment on the table
	 *  <LI><B>TYPE_CAT</B> String => the types catalog (may be null) not
	 *				  implemented
	 *  <LI><B>TYPE_SCHEM</B> String => the types schema (may be null)
	 *				    not implemented
	 *  <LI><B>TYPE_NAME</B> String => type name (may be null) not implemented
	 *  <LI><B>SELF_REFERENCING_COL_NAME</B> String => name of the designated
	 *	 "identifier" column of a typed table (may be null) not implemented
	 *  <LI><B>REF_GENERATION</B> String => specifies how values in
	 *		SELF_REFERENCING_COL_NAME are created. Values are
	 *		"SYSTEM", "USER", "DERIVED". (may be null) not implemented
	 *  </OL>
	 *
	 * <P><B>Note:</B> Some Teradata's may not return information for
	 * all tables.
	 *
	 * @param catalog a catalog name; "" retrieves those without a
	 * catalog; null means drop catalog name from the selection criteria
	 * @param schemaPattern a schema name pattern; "" retrieves those
	 * without a schema
	 * @param tableNamePattern a table name pattern
	 * @param types a list of table types to include; null returns all types
	 * @return ResultSet - each row is a table description
	 * @exception SQLException if a database access error occurs
	 * @see #getSearchStringEscape
	 */
	public ResultSet getTables( String catalog, String schemaPattern, 
								String tableNamePattern, String[] types )
		                        throws SQLException
	{
		/* resultset for this metadata query*/
		ResultSet rs;
        /*statement for this metadata query*/
		Statement st;
		/* query text for this metadata query */
		String sql ;
		
		/* escaping single quotes */
        if (schemaPattern != null) {
            schemaPattern = schemaPattern.replaceAll("'", "''");
        }

        if (tableNamePattern != null) {
            tableNamePattern = tableNamePattern.replaceAll("'", "''");
        }

		// create statement
		st = connection.createStatement();
		//Construct a string to send in sql command
		sql = buildGetTables(schemaPattern, tableNamePattern, types);
		// execute getTables query
		rs = st.executeQuery(sql);
		
		((TeraResultSet) rs).setMetadataRS(true);
		
		return rs;
	}

    
        
 	/** 
		<P>Create a query to get a description of tables available in a
		catalog using data from DBC.Tables. And DBC.Tables only.
	*/

	protected String buildGetTables(String schemaPattern, String tableNamePattern,
									     String[] types) throws SQLException
	{

		// The WHERE clause is assembled from up to three parts: the schema test, the table-name
		// test and the table-kind test from buildTableType. " AND " is placed only between parts
		// that exist.
		StringBuffer sql = new StringBuffer();
		
		/** First create the query that gets the TABLE_CAT, TABLE_SCHEM, TABLE_NAME,
			TABLE_TYPE, and REMARKS columns.
		*/

		sql.append(" SELECT CAST(NULL AS VARCHAR(100)) AS \"TABLE_CAT\",");
		sql.append(" CAST(DATABASENAME AS VARCHAR(100)) AS \"TABLE_SCHEM\",");
		sql.append(" CAST(TABLENAME AS VARCHAR(100)) AS \"TABLE_NAME\",");
		sql.append(" CASE TABLEKIND WHEN 'T' THEN 'TABLE' ELSE 'VIEW' END \"TABLE_TYPE\",");
		sql.append(" CAST(COMMENTSTRING AS VARCHAR(256)) AS \"REMARKS\",");

		/** Add the extra JDBC specification columns, these are columns in the
			query that are always null in our case.
		*/
		sql.append(" CAST(NULL AS VARCHAR(100)) AS \"TYPE_CAT\",");
		sql.append(" CAST(NULL AS VARCHAR(100)) AS \"TYPE_SCHEM\",");
		sql.append(" CAST(NULL AS VARCHAR(100)) AS \"TYPE_NAME\",");
		sql.append(" CAST(NULL AS VARCHAR(100)) AS \"SELF_REFERENCING_COL_NAME\",");
		sql.append(" CAST(NULL AS VARCHAR(100)) AS \"REF_GENERATION\"");

		/** Add the source table.
		 */
		sql.append(" FROM DBC.TABLES WHERE");

		/** Add any schema pattern if supplied, using a LIKE compare.
		*/
		if (schemaPattern != null && ! schemaPattern.equals("")) {
			sql.append(" UPPER(TRIM(DBC.TABLES.DATABASENAME)) LIKE UPPER(TRIM(\'");
			sql.append(schemaPattern);
			sql.append("\'))");
		}

		/* If no schema specified, restrict search to current user.*/
		if (schemaPattern != null && schemaPattern.equals("")) {
			sql.append(" UPPER(TRIM(DBC.TABLES.DATABASENAME)) = UPPER(TRIM(USER)) ");
		}
		// Separator wanted only if schemaPattern has been used before
		if(schemaPattern != null && tableNamePattern !=null && ! tableNamePattern.equals("")) 
		    sql.append(" AND ");
		/** Add TableNamePattern if provided using a LIKE compare. Remember
			that many tables have _ in the name.
		*/
		if (tableNamePattern != null && ! tableNamePattern.equals("")) {
			sql.append(" UPPER(TRIM(DBC.TABLES.TABLENAME)) LIKE UPPER(TRIM(\'");
			sql.append(tableNamePattern);
			sql.append("\'))");
		}
		// Separator wanted only if schemaPattern or tableNamePattern has been used before
		if(schemaPattern != null || (tableNamePattern !=null && ! tableNamePattern.equals(""))) 
		    sql.append(" AND ");
		/** Restrict on the requested table types (a null argument selects all types).
		*/
		sql.append(buildTableType(types,schemaPattern));
        

		/** Order on table kind, database name and table name.
		*/
		sql.append(" ORDER BY TABLEKIND, DATABASENAME, TABLENAME");
		// A trailing semicolon is appended, so this text is sent as a complete request and nothing
		// further can be appended to it.
		sql.append(";");
			
		return sql.toString();
	}

    /**
        Build the tableType string (if needed)
    */
    private String buildTableType(String[] tt, String schemaPattern) throws SQLException {
	// This builds the table-kind restriction. A null type array asks for every kind. Strings other
	// than TABLE, SYSTEM TABLE and VIEW (compared without case) only set getUnknown.
	String op = "";
	boolean getSysTable          = false;
	boolean getTable             = false;
	boolean getView              = false;
	boolean getUnknown           = false;
	boolean atLeastOneDoneAlready = false;
	if(tt == null) {
	    getTable            = true;
	    getSysTable         = true;
	    getView             = true;
	    getUnknown          = true;
	}
	else
	for (int i=0; i<tt.length; i++) {
	    if(tt[i].equalsIgnoreCase("TABLE"))
		getTable = true;
	    else 
	    if(tt[i].equalsIgnoreCase("SYSTEM TABLE"))
		getSysTable = true;
	    else 
	    if(tt[i].equalsIgnoreCase("VIEW"))
		getView = true;
	    else
		getUnknown = true;
	}
	/* The following if conditions are used 
	   to optimize query where the schema is DBC */
	if (schemaPattern != null && schemaPattern.trim().equalsIgnoreCase("DBC") && getSysTable) {
	    //Get only tables/views no subquery is needed in this case
	    op = " (TABLEKIND = 'T' OR TABLEKIND = 'V') ";
	} else if (schemaPattern != null && schemaPattern.trim().equalsIgnoreCase("DBC") && !getSysTable){
            op = " TABLEKIND = 'S' ";
        } else if (schemaPattern != null && !schemaPattern.trim().equalsIgnoreCase("DBC") && getSysTable && !getTable && !getView) {
            op = " TABLEKIND = 'S' ";
    	} else {
	    // In the general case system tables are the T and V objects in DBC. This opens the outer
	    // parenthesis that the final step closes.
	    if(getSysTable) {
		op += " ((DATABASENAME = 'DBC' AND (TABLEKIND = 'T' OR TABLEKIND = 'V')) ";
		atLeastOneDoneAlready = true;
            }
	    
	    // Without system tables, DBC is excluded. The AND joins that exclusion to the kind tests
	    // that follow.
	    if(!getSysTable) {
		op = new StringBuffer().append(op).append(" DATABASENAME <> 'DBC' ").toString();
		if(getTable || getView)
		    op = new StringBuffer().append(op).append(" AND ").toString() ;
	    }
	    // Each requested kind is joined with OR inside the group. For example, types
	    // {"TABLE","VIEW"} with a non-DBC schema give " DATABASENAME <> 'DBC'  AND  ( TABLEKIND =
	    // 'T'  OR  TABLEKIND = 'V' ) ".
	    if(getTable) {
		if(!atLeastOneDoneAlready) {
		    op = new StringBuffer().append(op).append(" ( ").toString();
		    atLeastOneDoneAlready = true;
		}
		else op = new StringBuffer().append(op).append(" OR ").toString();
		op = new StringBuffer().append(op).append(" TABLEKIND = 'T' ").toString();
	    }
	    if(getView) {
		if(!atLeastOneDoneAlready) {
		    op = new StringBuffer().append(op).append(" ( ").toString();
		    atLeastOneDoneAlready = true;
		}
		else op = new StringBuffer().append(op).append(" OR ").toString();
		op = new StringBuffer().append(op).append(" TABLEKIND = 'V' ").toString();
	    }
	    // When only unknown type names were requested, the restriction becomes kind 'Z' in place
	    // of anything built so far.
	    if (getUnknown && !getSysTable && !getTable && !getView)  // unknown 
		op = " TABLEKIND = 'Z' ";

	    // atLeastOneDoneAlready records that a "(" was opened, so exactly one ")" closes it. The
	    // 'Z' case replaces op without resetting this flag.
	    if(atLeastOneDoneAlready)
		op = new StringBuffer().append(op).append(") ").toString();
	} 
	return op;
    }

	/** 
		Expand the 30char column names like "DATABASE" into the proper
		number of spaces for our pattern of whatever matching.
	*/
	private String getName30(String s) {
	
		/* Expand any column Type code with spaces to make it
		30 characters big, also watch for pattern things like
		"CV%". 
		*/
		String retval = s;
		
		// A name ending in % is left as a pattern. Any other name is padded with spaces up to 30
		// characters, so "CV" becomes "CV" followed by 28 spaces. Names of 30 or more characters
		// are unchanged, and an empty string throws StringIndexOutOfBoundsException.
		if (s.charAt(s.length()-1) != '%') {
			int length = s.length();
			
			for (int i=length; i<30; i++)
				retval += " ";
				
		}
		
		return retval;
	}

    /**
     * <P>Get the schema names available in this database.  The results
     * are ordered by schema name.
     *
     * <P>The schema column is:
     *  <OL>
     *	<LI><B>TABLE_SCHEM</B> String => schema name
     *	<LI><B>TABLE_CATALOG</B> String => catalog name (may be null)
     *  </OL>
     *
     * @return ResultSet - each row has a single String column that
	 * is a schema name.
     */
	public ResultSet getSchemas() throws SQLException
	{
		/** This is easy to answer, the list of databases from DBC.DATABASES.
			This includes users.
		*/

        String sql =
		  " SELECT  TRIM(DATABASENAME) AS TABLE_SCHEM,"+
		  "  CAST(null AS varchar(30))  AS TABLE_CATALOG  " +
		  " FROM DBC.DATABASES ORDER BY DATABASENAME;";

		Statement st = connection.createStatement();
		ResultSet rs = st.executeQuery(sql);
		((TeraResultSet) rs).setMetadataRS(true);
        
		return rs;
	}

		
	 /**
     * <P>Get the catalog names available in this database.  The results
     * are ordered by catalog name.
     *
     * <P>The catalog column is:
     *  <OL>
     *	<LI><B>TABLE_CAT</B> String => catalog name
     *  </OL>
     *
     * @return ResultSet - each row has a single String column that
	 * is a catalog name
     */
	public ResultSet getCatalogs() throws SQLException
	{
		/** Catalogs are not supported, so we return a result set
			with a single TABLE_CAT column and no rows.
		*/

  	String sql = "select cast(null as VARCHAR(30)) as TABLE_CAT where 1 = 0";
		Statement st = connection.createStatement();
		ResultSet rs = st.executeQuery(sql);
		((TeraResultSet) rs).setMetadataRS(true);

		return rs;
	}
    
    /**
     *
     * Add a column info represented by ColumnInfo object to TeraResultSetMetaData
     * @param r A MetaData object to the column info to
     * @param ci ColumnInfo object to add
     *
     */
    private void  addColumnInfo(TeraResultSetMetaData r, ColumnInfo ci){
	    
        // The column properties object is registered before it is filled. The metadata keeps the
        // same object, so the setters below still reach it.
        ColumnProperties cp = new ColumnProperties();
	    r.addColumnProperties(cp);
	    cp.setPrecision(ci.getPrecision());
	    cp.setScale(ci.getScale());

	    cp.setColumnName(ci.getColumnName());
	    // The label is set to the name, so getColumnLabel and getColumnName return the same value
	    // for these synthetic result sets.
	    cp.setColumnLabel(ci.getColumnName());
	    cp.setNullable(ci.getNullable());
	    cp.setColumnType(ci.getColumnType());
	    cp.setTdType(ci.getTdType());
	    cp.setColumnDisplaySize(ci.getColumnDisplaySize());
    }
    
    /**
     * 
     * Send data info to ResultSet as a simple ResultRow
     * Only String are used here
     * 
     * @param rs Actual ResultSet to send rows to (not a MetaData ResultSet)
     * @param value Value to add to ResultSet
     */
    private void addTableTypeRow(com.norsarel.teradata.jdbc_4.ResultSet rs, Object value){
        ResultSetRow rr = new ResultSetRow();
        rr.addValue(value);
        rs.addResultSetRow(rr);
    }

	/**
     * <P>Get the table types available in this database.  The results
     * are ordered by table type.
     *
     * <P>The table type is:
     *  <OL>
     *	<LI><B>TABLE_TYPE</B> String => table type.  Typical types are "TABLE",
     *			"VIEW",	"SYSTEM TABLE", "GLOBAL TEMPORARY",
     *			"LOCAL TEMPORARY", "ALIAS", "SYNONYM".
     *  </OL>
     *
     * @return ResultSet - each row has a single String column that is a
     * table type
     */
	public ResultSet getTableTypes() throws SQLException
	{
		// This builds a one-column, four-row result set in the driver rather than querying the
		// database.
		TeraResultSetMetaData TeraRSmd = new TeraResultSetMetaData(((TeraLocalConnection)connection).getTDSession());
		ColumnProperties cp = new ColumnProperties();
		cp.setColumnName("TABLE_TYPE");
		cp.setColumnLabel("TABLE_TYPE");
		cp.setColumnType(Types.VARCHAR);
	    cp.setTdType(448);
	    cp.setColumnDisplaySize(16);
		TeraRSmd.addColumnProperties(cp);
        
        com.norsarel.teradata.jdbc_4.ResultSet results =
        com.norsarel.teradata.jdbc_4.ResultSet.createResultSet(null, null, 
        ((TeraLocalConnection)connection).getTDSession().getLog());
        results.setMetaData(TeraRSmd);
        // Do this before adding rows
        results.setNumberOfRows(4);
        
        addTableTypeRow(results, "TABLE");
        addTableTypeRow(results, "SYSTEM TABLE");
        addTableTypeRow(results, "GLOBAL TEMPORARY");
        addTableTypeRow(results, "VIEW");
        
        //Send it through local rs because connection is actually TeraLocalConnection
        TeraLocalResultSet newRS = new TeraLocalResultSet();
        // The in-memory result set is wrapped in TeraLocalResultSet so it is returned the same way
        // as the local connection's other result sets.
        newRS.setResultSet(results);
		return newRS;
	}

	/** 
		Build the query that lists the database and table names whose
		columns are to be described.
	*/
	protected String buildDatabaseTableSql(String schemaPattern, String tableNamePattern)
		throws SQLException {

	    // DBC.TABLESX restricted to kinds T and V gives the list of tables and views whose columns
	    // are described. Each one is then examined with HELP commands.
	    String sql = " SELECT TRIM(DBC.TABLESX.DATABASENAME) (TITLE 'TABLE_SCHEM'), TRIM(DBC.TABLESX.TABLENAME) (TITLE 'TABLE_NAME') FROM DBC.TABLESX WHERE (TABLESX.TABLEKIND = 'T' OR TABLESX.TABLEKIND = 'V')";

	    String s1 = "";
	    String s2 = "";
	    if (schemaPattern != null && !schemaPattern.equals("")) {
			s1 = " AND UPPER(TRIM(TABLESX.DATABASENAME)) LIKE UPPER(TRIM(\'" + schemaPattern + "\'))";
	    } else if (schemaPattern != null && schemaPattern.equals("")) {
		// An empty schema selects the current user's database, matching the rule in the other
		// builders. A null schema leaves the database unfiltered.
		s1 = " AND UPPER(TRIM(TABLESX.DATABASENAME)) = UPPER(TRIM(USER)) ";
	    }
	    if (tableNamePattern != null && !tableNamePattern.equals("")) {
		s2 += " AND UPPER(TRIM(TABLESX.TABLENAME)) LIKE UPPER(TRIM(\'" + tableNamePattern + "\'))";
	    }
	    sql += s1 + s2 +" ORDER BY TABLESX.DATABASENAME, TABLESX.TABLENAME;";
	    return sql;
	}


    /**
        * retrieveColumns() is used to retrieve the necessary column data 
		* for a given table.
    */

    protected int retrieveColumns(String sql, ColumnInfoRows cinfo, String ColumnNamePattern) throws SQLException {
            
		// This returns the total number of column rows added to cinfo across all matching tables.
		// The caller uses it as the result's row count.
		int         retval   = 0;
		ResultSet   rs       = null;
		Statement   st       = null;
		ResultSet   helpRs   = null;
		Statement   stHelp   = null;
		boolean     View     = false;
        
		try  {

			st = connection.createStatement();
			rs = st.executeQuery(sql);
		
            /** We get back DatabaseName, TableName.  
			*	(Help Column) each column in a given table. 
			*/

			while (rs.next()) {
				try{
					View = false;
					// The names are trimmed before quoting, because the DBC views can return
					// padded values.
					String dataBasetable = rs.getString(1).trim();
					String tableNametable = rs.getString(2 ).trim();
                
					stHelp        = connection.createStatement();

					/* Table name and database name can have " inside
					* so we escape them by replacing " by "" */
					String quotedDataBase = dataBasetable.replaceAll("\"","\"\"");
					// Doubling embedded double quotes keeps each name a single delimited
					// identifier. For example, a"b becomes "a""b".
					String quotedTableName = tableNametable.replaceAll("\"","\"\"");

					helpRs        = stHelp.executeQuery(
							"HELP TABLE " +
							"\"" + quotedDataBase + "\"" +
							"." +
							"\"" + quotedTableName + "\"");

					// The first pass reads every HELP TABLE row to see whether any column has type
					// "UT". That scan uses up this result, so the same HELP TABLE is run again
					// below to get back to the first row.
					for (boolean next = helpRs.next(); next; next = helpRs.next()) {                    

						if(helpRs.getString(2) != null && 
							(helpRs.getString(2).trim()).equalsIgnoreCase("UT")){
							View  = true;
						}

					}
					helpRs        = stHelp.executeQuery(
											"HELP TABLE " +
											"\"" + quotedDataBase + "\"" +
											"." +
											"\"" + quotedTableName + "\"");
					// getHelpTableResults starts from the current row, so this next() supplies
					// that row.
					helpRs.next();
 
					if(View)
						retval += getHelpColumn(dataBasetable,tableNametable,ColumnNamePattern, cinfo);
                    else          
						    if (helpRs.getString(13).compareTo("T") == 0 )
								retval += getHelpTableResults(helpRs,cinfo,dataBasetable,tableNametable,ColumnNamePattern);
							else 
								retval += getHelpColumn(dataBasetable,tableNametable,ColumnNamePattern, cinfo);
                    
				} catch (SQLException sqle) {
					// Error 3869 on a single table is swallowed so that one table lacking access
					// does not stop the scan of the others. Any other error is rethrown.
					if(sqle.getErrorCode() == TDAT_NOACCESS) {
						/*continue to retrieve other columns*/    	
					}else throw sqle;                   	
				} finally { if (stHelp != null) { try { stHelp.close(); } catch (SQLException logOrIgnore) {} } }
			}
		
     }
    finally { if (st != null) { try { st.close(); } catch (SQLException logOrIgnore) {} } } 
    return retval;

    }

    /**
     * This reads rows from the current row to the end of rs1, adds one ColumnInfoRow per column
     * matching the pattern and closes rs1. retval starts at 1 so ordinal positions run 1, 2, 3 and
     * so on. It returns retval - 1, the number of rows added.
     */
    private int getHelpTableResults( ResultSet rs1, ColumnInfoRows cinfo, String dataBasetable, String tableNametable, String ColumnNamePattern) throws SQLException {

        boolean m_Next    = true;
        int retval = 1;
        int truth  = 0;
		String tmpUDTname;

        try {
            while(m_Next) {
			    // The column pattern is matched here in the client, case-insensitively, because
			    // HELP TABLE cannot filter. A skipped column does not advance the ordinal
			    // position.
			    if (ColumnNamePattern != null && !patternMatch(ColumnNamePattern.toUpperCase(), rs1.getString(1).trim().toUpperCase())) {
					m_Next = rs1.next();
					continue;
				}
                ColumnInfoRow cinfof  = new ColumnInfoRow(dataBasetable, tableNametable);
                cinfo.addColumnRow(cinfof);

                cinfof.setColumnName(rs1.getString(1).trim());
                // The columns read from HELP TABLE are: 1 name, 2 type code, 3 remarks, 4
                // nullable, 7 length, 8 total digits, 9 fractional digits, 14 default and 17 UDT
                // name.
                cinfof.setDataType(new Short((short)TeraMap.getSQLType(rs1.getString(2))));
				tmpUDTname=new String(rs1.getString(2));
				if(tmpUDTname.compareTo("UT") == 0 ){
					cinfof.setTypeName("SYSUDTLIB." + rs1.getString(17));
				}
				else
					cinfof.setTypeName(TeraMap.getTdatSQLType(rs1.getString(2)));
                
                cinfof.setColumnSize(new Integer(TeraMap.getDisplaySize(rs1.getString(2),rs1.getInt(8),rs1.getInt(7))));
                // wasNull has to be checked right after getInt. Without it, a NULL would be stored
                // as 0 instead of null.
                truth = rs1.getInt(9); 
                if(rs1.wasNull()){ cinfof.setDecimalDigits(null); }
                else              { cinfof.setDecimalDigits(new Integer(truth)); }

                cinfof.setNullable(new Integer((ComUtil.getNullable(rs1.getString(4))).intValue()));
                cinfof.setRemarks(rs1.getString(3));
 			    cinfof.setColumnDef(rs1.getString(14));
                truth = rs1.getInt(7); 

                if(rs1.wasNull()){ cinfof.setCharOctetLength(null); }
                else             { cinfof.setCharOctetLength(new Integer(truth)); }

                cinfof.setOrdinalPosition(new Integer(retval++));
                cinfof.setIsNullable(ComUtil.getIsNullable(rs1.getString(4)));

            m_Next = rs1.next();}}
        catch (Exception e) {
            ComUtil.ThrowExcp(219,
                              ((ErrorMessage.Format2(ErrorMessage.messages.getString("TJ205"),
			                                   String.valueOf(retval),
			                                   String.valueOf(0))) + 
				   e.getMessage()));}
        rs1.close();
        return(retval-1);}
 

    /**
     * This reads the columns of one table through HELP COLUMN db.table.*. Null-handling and
     * numbering follow getHelpTableResults, but the HELP COLUMN positions differ: 3 nullable, 5
     * length, 6 total digits, 7 fractional digits and 19 UDT name.
     */
    private int getHelpColumn( String dataBasetable, String tableNametable, String ColumnNamePattern, ColumnInfoRows cinfo) throws SQLException {
        // read columns information with HELP COLUMN


        int retval    = 1;
        int retvalh   = 0; 
        ResultSet rs1 ;
        Statement st1 = null;

        String sql =
            "HELP COLUMN " +  quoteIdentifier(dataBasetable) + "." + quoteIdentifier(tableNametable)  + ".*";
		try {
			st1 = connection.createStatement();
			rs1  = st1.executeQuery(sql);

			while (rs1.next()) {
			    if (ColumnNamePattern != null && !patternMatch(ColumnNamePattern.toUpperCase(), rs1.getString(1).trim().toUpperCase())) {
				// Unlike the HELP TABLE path, rs1.next() in the while condition already advances
				// past a skipped column.
				continue;
			    }
				ColumnInfoRow cinfoc = new ColumnInfoRow(dataBasetable, tableNametable);
				cinfo.addColumnRow(cinfoc);
				cinfoc.setColumnName(rs1.getString(1).trim());
				cinfoc
						.setDataType(new Short((short) TeraMap.getSQLType(rs1
								.getString(2))));
				// Distinct ("UD") and structured ("US") types report their UDT name from column 19
				// instead of a mapped type name.
				if(rs1.getString(2).compareTo("UD") == 0 || 
					rs1.getString(2).compareTo("US") == 0 ){
					cinfoc.setTypeName(rs1.getString(19));
				}
					
				else
					cinfoc.setTypeName(TeraMap.getTdatSQLType(rs1.getString(2)));
				cinfoc.setColumnSize(new Integer(TeraMap.getDisplaySize(rs1
								.getString(2), rs1.getInt(6), rs1.getInt(5))));

				retvalh = rs1.getInt(7);
				if (rs1.wasNull()) {
					cinfoc.setDecimalDigits(null);
				} else {
					cinfoc.setDecimalDigits(new Integer(retvalh));
				}

				cinfoc.setNullable(new Integer((ComUtil.getNullable(rs1
								.getString(3))).intValue()));
				retvalh = rs1.getInt(5);
				if (rs1.wasNull()) {
					cinfoc.setCharOctetLength(null);
				} else {
					cinfoc.setCharOctetLength(new Integer(retvalh));
				}

				cinfoc.setOrdinalPosition(new Integer(retval++));
				cinfoc.setIsNullable(ComUtil.getIsNullable(rs1.getString(3)));
                /* 
                   source data type returns the base type of a distinct type 
				   from DBC.Columns join with DBC.UDTinfo
				*/
				String sourceResult=null;
                // For a distinct type, its source type is looked up so that SOURCE_DATA_TYPE can
                // be filled.
                if (rs1.getString(2).compareTo("UD") == 0){
					String db_name="";
					String sourcedat= rs1.getString(19);
					// retrieving the type name only out of UDT info format
					if(sourcedat != null){
						// Only the part after the first dot is kept, so "SYSUDTLIB.Money" becomes
						// "Money". A name with no dot is used whole.
						int position= sourcedat.trim().indexOf(".");
						boolean point_exists=(position==-1 ? false : true);
						if (point_exists ==true ){
							db_name=sourcedat.substring (position+1);
							db_name=db_name.trim();
						}
						else {
							db_name=sourcedat.trim();
						}
							                
					}
						
	 				if (db_name != null && !db_name.equals(""))
                	{
						Statement tmpStmt = null;
						try {
							tmpStmt = connection.createStatement();
							// The lookup name is quote-escaped here because it comes from catalog
							// data and not from the already escaped arguments.
							ResultSet tempRs = tmpStmt.executeQuery("select trim(DBC.Columns.TableName) as UDTName, ColumnType from DBC.Columns join DBC.UDTInfo on DBC.Columns.TableName=DBC.UDTInfo.TypeName where DBC.UDTInfo.TypeKind='D' and upper(trim(DBC.Columns.TableName)) like upper(trim('" + db_name.replaceAll("'", "''") + "'));");
							boolean m_Next = tempRs.next();
							for ( ;m_Next ;m_Next = tempRs.next()) {
								// The LIKE can match more than one type, so the exact name is
								// compared again and the first match with a type wins.
								if (tempRs.getString(1) != null && db_name.equalsIgnoreCase(tempRs.getString(1).trim())) {
									if (tempRs.getString(2) != null) {
										sourceResult = tempRs.getString(2);
										break;
									}
								}
							}
                        	tempRs.close();
						} catch (SQLException sqle) {
							// A lack of access to the UDT views leaves the source type null, and
							// the other columns are still described.
							if(sqle.getErrorCode() == TDAT_NOACCESS) {
								/* continue to retrieve other columns */  
							}else   throw sqle;                         
						} finally { if (tmpStmt != null) { try { tmpStmt.close(); } catch (SQLException logOrIgnore) {} } }
					}
					if (sourceResult != null) 
						cinfoc.setSourceDataType(new Short((short)TeraMap.getSQLType(sourceResult)));	
               	}
        	}
		}catch (Exception e) {
			ComUtil.ThrowExcp(219,
				(ErrorMessage.Format2(ErrorMessage.messages.getString(
						"TJ205"), String.valueOf(retval), String.valueOf(0)))
				+ e.getMessage());
		} finally { if (st1 != null) { try { st1.close(); } catch (SQLException logOrIgnore) {} } }

		return (retval - 1);
    }
	
	/**
	 * Used when the DatabaseMetaData have a pattern parameter
	 * like a column name pattern to test if a value coming
	 * from database matches this pattern or not.
	 * @param  pattern  The pattern to be filtered from the results
	 * @param  test  The string to be compared
	 * @return boolean this parameter tells whether the comparison was successful of not
	 */
protected boolean patternMatch(String pattern, String test) {
	
	// A null or empty pattern matches everything, as does a null test string. A pattern with no
	// wildcards must equal the test string exactly. Callers upper-case both strings first.
	if (pattern == null || pattern.equals("") || test == null)
	    return true;
	if (pattern.indexOf(UNDERSCORE) == -1 && pattern.indexOf(PERCENT) == -1) {
	    if (pattern.equals(test))
	        return true;
	    return false;
	}
	
	// '_' consumes exactly one character. Any other literal must equal the next character. Running
	// out of test characters before the pattern ends means no match.
	switch (pattern.charAt(0)) {
	case UNDERSCORE:
	    if (test.length() == 0)
	        return false;
	    return pattern.length() == 1 ? test.length() == 1 : patternMatch(pattern.substring(1), test.substring(1));
	// A run of % and _ is dropped as one unit, and a pattern that ends there matches any
	// remainder. Underscores inside the run do not demand a character.
	case PERCENT:
	    // advance to first non percent and non underscore
	    while (pattern.length() > 0 && 
	        (pattern.charAt(0) == PERCENT || pattern.charAt(0) == UNDERSCORE))
	        pattern = pattern.substring(1);
	    if (pattern.length() <= 0)
	        return true;
	    // Try matching rest of pattern to (substring of) test.
	    String match = new String();
	    // The literal run up to the next wildcard is searched for, and the rest of the pattern is
	    // tried after each later occurrence of it. For example, "A%C_" matches "ABXCY": after "A",
	    // "C" is found and "_" matches "Y".
	    while (pattern.length() > 0 && 
	        pattern.charAt(0) != PERCENT && pattern.charAt(0) != UNDERSCORE) {
	        match += pattern.charAt(0);
	        pattern = pattern.substring(1);
	    }
	    while (test.length() > 0) {
	        int index = test.indexOf(match, 0);
	        if (index == -1)
	            return false;
	        test = test.substring(index + match.length());
	        if (pattern.length() == 0 ? test.length() == 0 : patternMatch(pattern, test))
	            return true;
	    }
	    return false;
	default:
	    if (test.length() == 0)
	        return false;
	    if (pattern.substring(0, 1).equals(test.substring(0, 1)))
	        return patternMatch(pattern.substring(1), test.substring(1));   
	    return false;
	}
	}

	/**
     * <P>Get a description of table columns available in a catalog.
     *
     * <P>Only column descriptions matching the catalog, schema, table
     * and column name criteria are returned.  They are ordered by
     * TABLE_SCHEM, TABLE_NAME and ORDINAL_POSITION.
     *
     * <P>Each column description has the following columns:
     *  <OL>
     *	<LI><B>TABLE_CAT</B> String => table catalog (may be null)
     *  <LI><B>TABLE_SCHEM</B> String => table schema (may be null)
     *  <LI><B>TABLE_NAME</B> String => table name
     *  <LI><B>COLUMN_NAME</B> String => column name
     *  <LI><B>DATA_TYPE</B> short => SQL type from java.sql.Types
     *  <LI><B>TYPE_NAME</B> String => Data source specific type name
     *  <LI><B>COLUMN_SIZE</B> int => column size.  For char or date
     *	    types this is the maximum number of characters, for numeric or
     *	    decimal types this is precision.
	 *  <LI><B>BUFFER_LENGTH</B> is not used.
     *  <LI><B>DECIMAL_DIGITS</B> int => the number of fractional digits
     *  <LI><B>NUM_PREC_RADIX</B> int => Radix (typically either 10 or 2)
     *  <LI><B>NULLABLE</B> int => is NULL allowed
     *      <UL>
     *      <LI> columnNoNulls - might not allow NULL values
     *      <LI> columnNullable - definitely allows NULL values
     *      <LI> columnNullableUnknown - nullability unknown
     *      </UL>
     *  <LI><B>REMARKS</B> String => comment describing column (may be null)
     *  <LI><B>COLUMN_DEF</B> String => default value (may be null)
     *  <LI><B>SQL_DATA_TYPE</B> int => unused
     *  <LI><B>SQL_DATETIME_SUB</B> int => unused
     *  <LI><B>CHAR_OCTET_LENGTH</B> int => for char types the
     *       maximum number of bytes in the column
     *  <LI><B>ORDINAL_POSITION</B> int	=> index of column in table
	 *		(starting at 1)
     *  <LI><B>IS_NULLABLE</B> String => "NO" means column definitely
     *     does not allow NULL values; "YES" means the column might
     *     allow NULL values.  An empty string means nobody knows.
	 *  <LI><B>SCOPE_CATLOG</B> String => these four are only set for
	 *  <LI><B>SCOPE_SCHEMA</B> String => a table's column if it is
	 *  <LI><B>SCOPE_TABLE</B> String => a REF type.
	 *  <LI><B>SOURCE_DATE_TYPE</B> short => source type.
     *  </OL>
     *
     * <P><B>Note:</B> Some Teradata's may not return information for
     * all columns.
     *
     * @param catalog a catalog name; "" retrieves those without a
	 * catalog; null means drop catalog name from the selection criteria
     * @param schemaPattern a schema name pattern; "" retrieves those
	 * without a schema
     * @param tableNamePattern a table name pattern 
	 * @param columnNamePattern a column name pattern 
     * @return ResultSet - each row is a column description
     * @see #getSearchStringEscape 
     */

    public ResultSet getColumns( String catalog, String schemaPattern,
				                 String tableNamePattern, String columnNamePattern )
	    throws SQLException
	{
		/* escaping single quotes */
        if (schemaPattern != null) {
            // Only the schema and table patterns go into SQL, so only they are escaped. The column
            // pattern is applied in the client by patternMatch.
            schemaPattern = schemaPattern.replaceAll("'", "''");
        }
        if (tableNamePattern != null) {
            tableNamePattern = tableNamePattern.replaceAll("'", "''");
        }
		
		String sql = buildDatabaseTableSql(schemaPattern, tableNamePattern);
        
        ColumnInfoRows cinfo = new ColumnInfoRows();
		
		/* Metadata of the result set */
		TeraResultSetMetaData TeraRSmd = 
		    new TeraResultSetMetaData(((TeraLocalConnection)connection).getTDSession());
        
        // cinfo is still empty at this point. Its column descriptors come from ColumnInfoRows
        // itself, not from the retrieved data.
        for (int i=0; i<cinfo.getColCount(); i++)
            addColumnInfo(TeraRSmd,cinfo.getColInfoCol(i));

        
        com.norsarel.teradata.jdbc_4.ResultSet results =
        com.norsarel.teradata.jdbc_4.ResultSet.createResultSet(null,
        null, ((TeraLocalConnection)connection).getTDSession().getLog());

        results.setMetaData(TeraRSmd);
        // has to be done before adding rows
        results.setNumberOfRows(retrieveColumns(sql, cinfo, columnNamePattern));
        
        for (int j=0; j<cinfo.getRowCount(); j++) {
		    
            ColumnInfoRow x = cinfo.getColumnRow(j);
            
            ResultSetRow rr = new ResultSetRow();
			
            // The values must be added in the JDBC getColumns column order, the same order as the
            // metadata added above: TABLE_CAT through SOURCE_DATA_TYPE, 22 in all.
            rr.addValue(x.getTableCat());
            rr.addValue(x.getTableSchem());
            rr.addValue(x.getTableName());
		
			rr.addValue(x.getColumnName());

			rr.addValue(x.getDataType());

			rr.addValue(x.getTypeName());
			
			rr.addValue(x.getColumnSize());
			
			rr.addValue(x.getBufferLength());
			rr.addValue(x.getDecimalDigits());
			rr.addValue(x.getNumPrecRadix());
			rr.addValue(x.getNullable());
            
			rr.addValue(x.getRemarks());
			
            rr.addValue(x.getColumnDef());
            
			rr.addValue(x.getSqlDataType());
			
			rr.addValue(x.getSqlDatetimeSub());
			
			rr.addValue(x.getCharOctetLength());
			rr.addValue(x.getOrdinalPosition());
			rr.addValue(x.getIsNullable());

			rr.addValue(x.getScopeCatlog());
			rr.addValue(x.getScopeSchema());
			rr.addValue(x.getScopeTable());
			rr.addValue(x.getSourceDataType());
            
            
			results.addResultSetRow(rr);
	 
        }//for

        //Send it through local rs because connection is actually TeraLocalConnection
            TeraLocalResultSet newRS = new TeraLocalResultSet();
            newRS.setResultSet(results);
        return newRS;    
    }

	/**
     * <P>Get a description of the access rights for a table's columns.
     *
     * <P>Only privileges matching the column name criteria are
     * returned.  They are ordered by COLUMN_NAME and PRIVILEGE.
     *
     * <P>Each privilige description has the following columns:
     *  <OL>
     *	<LI><B>TABLE_CAT</B> String => table catalog (may be null)
     *  <LI><B>TABLE_SCHEM</B> String => table schema (may be null)
     *  <LI><B>TABLE_NAME</B> String => table name
     *  <LI><B>COLUMN_NAME</B> String => column name
     *  <LI><B>GRANTOR</B> => grantor of access (may be null)
     *  <LI><B>GRANTEE</B> String => grantee of access
     *  <LI><B>PRIVILEGE</B> String => name of access (SELECT, 
	 *  INSERT, UPDATE, REFRENCES, ...)
     *  <LI><B>IS_GRANTABLE</B> String => "YES" if grantee is permitted
     *      to grant to others; "NO" if not; null if unknown 
     *  </OL>
     *
     * @param catalog a catalog name; "" retrieves those without a
	 * catalog; null means drop catalog name from the selection criteria
     * @param schemaPattern a schema name pattern
     * @param tableNamePattern a table name pattern
     * @param columnNamePattern a column name pattern 
	 * @return ResultSet - each row is a column privilege description
     * @see #getSearchStringEscape 
     */
	public ResultSet getColumnPrivileges( String catalog, 
			String schemaPattern, String tableNamePattern, 
			String columnNamePattern ) throws SQLException
	{
		/* resultset for this metadata query*/
		ResultSet rs ;
		
		/* statement for this metadata query*/
        Statement stmt ;
			
		// create statement
	    stmt = connection.createStatement();

		// execute getcolPrivileges query
            rs = stmt.executeQuery(  getColumnPrivilegesSQL( 
								schemaPattern, tableNamePattern, columnNamePattern ) );
		
		((TeraResultSet) rs).setMetadataRS(true);
		return ( rs );
	}

	/**
	 * Builds the query used by getColumnPrivileges.
	 */
	private String getColumnPrivilegesSQL(String schemaPattern, String tableNamePattern,
			String columnNamePattern)
	{
		/* escaping single quotes */
		if (schemaPattern != null) {
			schemaPattern = schemaPattern.replaceAll("'", "''");
		}
		if (tableNamePattern != null) {
			tableNamePattern = tableNamePattern.replaceAll("'", "''");
		}
		if (columnNamePattern != null) {
			columnNamePattern = columnNamePattern.replaceAll("'", "''");
		}

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT DISTINCT ");
		sb.append("CAST (NULL AS VARCHAR(30)) AS TABLE_CAT, ");
		sb.append("TRIM (DBC.COLUMNS.DATABASENAME) AS TABLE_SCHEM, ");
		sb.append("TRIM (DBC.COLUMNS.TABLENAME) AS TABLE_NAME, ");
		sb.append("TRIM (DBC.COLUMNS.COLUMNNAME) AS COLUMN_NAME, ");
		sb.append("TRIM (DBC.AllRights.GrantorName) AS GRANTOR, ");
		sb.append("TRIM (DBC.AllRights.UserName) AS GRANTEE, ");
		sb.append("CAST (").append(casePrivilegeName("DBC.AllRights.AccessRight"));
		sb.append(" AS VARCHAR(100)) AS PRIVILEGE,");
		sb.append(" CAST (").append(caseYesNo("DBC.AllRights.GrantAuthority"));
		sb.append(" AS VARCHAR(3)) AS IS_GRANTABLE");
		sb.append(" FROM DBC.COLUMNS, DBC.AllRights ");
		sb.append(" WHERE ");
		sb.append("  (DBC.COLUMNS.DATABASENAME = DBC.TABLES.DATABASENAME");
		sb.append(" AND DBC.COLUMNS.TABLENAME = DBC.TABLES.TABLENAME AND DBC.TABLES.TABLEKIND = 'T') ");

		// Each optional filter is joined with AND only when present. A null pattern leaves that
		// name unfiltered. An empty pattern is passed to LIKE as written and does not mean the
		// current user.
		if (schemaPattern != null || tableNamePattern != null)
			sb.append(" and ");

		/* Filter on schema pattern.*/
		if (schemaPattern != null) {
			sb.append(" upper(trim(DBC.COLUMNS.DATABASENAME)) like upper(trim('");
			sb.append(schemaPattern);
			sb.append("'))");
		}

		if (schemaPattern != null && tableNamePattern != null)
			sb.append(" and");

		/* Filter on table name pattern.*/
		if (tableNamePattern != null) {
			sb.append(" upper(trim(DBC.COLUMNS.TABLENAME)) like upper(trim('");
			sb.append(tableNamePattern);
			sb.append("'))");
		}

		// Rights are matched to columns by database and table, compared without case and after
		// trimming.
		sb.append(" and upper(trim(DBC.AllRights.DATABASENAME)) = upper(trim(DBC.COLUMNS.DATABASENAME))  ");
		sb.append(" and upper(trim(DBC.AllRights.TABLENAME)) = upper(trim(DBC.COLUMNS.TABLENAME))  ");

		/* Filter on column name pattern, rights granted on ALL columns included.*/
		if (columnNamePattern != null) {
			sb.append("  AND (( upper(trim(DBC.AllRights.COLUMNNAME)) = 'ALL'  ");
			sb.append("  AND upper(trim(DBC.COLUMNS.COLUMNNAME)) like upper(trim('");
			sb.append(columnNamePattern);
			sb.append("'))) OR ");
			sb.append("  (( upper(trim(DBC.AllRights.COLUMNNAME)) like upper(trim('");
			sb.append(columnNamePattern);
			sb.append("')))  ");
			sb.append("  AND ( (DBC.COLUMNS.COLUMNNAME = DBC.AllRights.COLUMNNAME ))))");
		}

		sb.append(" ORDER BY ");
		sb.append(" DBC.COLUMNS.DATABASENAME, DBC.COLUMNS.TABLENAME, DBC.COLUMNS.COLUMNNAME, PRIVILEGE");
		return sb.toString();
	}

	/**
     * <P>Get a description of the access rights for each table
	 * available in a catalog.
     *
     * <P>Only privileges matching the table name criteria are returned.
     * They are ordered by TABLE_SCHEM, TABLE_NAME, and PRIVILEGE.
     *
     * <P>Each privilege description has the following columns:
     *  <OL>
     *	<LI><B>TABLE_CAT</B> String => table catalog (may be null)
     *  <LI><B>TABLE_SCHEM</B> String => table schema (may be null)
     *  <LI><B>TABLE_NAME</B> String => table name
     *  <LI><B>GRANTOR</B> => grantor of access (may be null)
     *  <LI><B>GRANTEE</B> String => grantee of access
     *  <LI><B>PRIVILEGE</B> String => name of access (SELECT, 
	 *  INSERT, UPDATE, REFRENCES, ...)
     *  <LI><B>IS_GRANTABLE</B> String => "YES" if grantee is permitted
     *      to grant to others; "NO" if not; null if unknown 
     *  </OL>
     *
     * @param catalog a catalog name; "" retrieves those without a
	 * catalog; null means drop catalog name from the selection criteria
     * @param schemaPattern a schema name pattern; "" retrieves those
	 * without a schema 
     * @param tableNamePattern a table name pattern 
     * @return ResultSet - each row is a table privilege description
     * @see #getSearchStringEscape 
     */
	public ResultSet getTablePrivileges(String catalog, 
			String schemaPattern, String tableNamePattern) 
			throws SQLException
	{
		/* escaping single quotes */
        if (schemaPattern != null) {
            schemaPattern = schemaPattern.replaceAll("'", "''");
        }
        if ((tableNamePattern != null)) {
            tableNamePattern = tableNamePattern.replaceAll("'", "''");
        }

		
		StringBuffer sb ;
		
		sb = new StringBuffer();
		sb.append("SELECT DISTINCT ");
		sb.append("CAST (NULL AS VARCHAR(30)) AS TABLE_CAT, ");
		sb.append("TRIM (DBC.AllRights.DATABASENAME) AS TABLE_SCHEM, ");
		sb.append("TRIM (DBC.AllRights.TABLENAME) AS TABLE_NAME, ");
		sb.append("TRIM (DBC.AllRights.GrantorName) AS GRANTOR, ");
		sb.append("TRIM (DBC.AllRights.UserName) AS GRANTEE, ");
		sb.append("CAST (").append(casePrivilegeName("DBC.AllRights.AccessRight"));
		sb.append(" AS VARCHAR(100)) AS PRIVILEGE,");
		sb.append(" CAST (").append(caseYesNo("DBC.AllRights.GrantAuthority"));
		sb.append(" AS VARCHAR(3)) AS IS_GRANTABLE");
		sb.append(" FROM DBC.AllRights");
		sb.append(" WHERE DBC.AllRights.DATABASENAME = DBC.TABLES.DATABASENAME");
		sb.append(" AND DBC.AllRights.TABLENAME = DBC.TABLES.TABLENAME");
		sb.append(" AND DBC.TABLES.TABLEKIND = 'T'");
		
		/* Filter on schema pattern.*/
		if (schemaPattern != null) {
			sb.append(" AND UPPER(TRIM(DBC.AllRights.DATABASENAME)) ");
			sb.append("LIKE UPPER(TRIM(\'");
			sb.append(schemaPattern);
			sb.append("\'))");
		}	

		/* Filter on table name pattern.*/
		if (tableNamePattern != null) {
			sb.append(" AND UPPER(TRIM(DBC.AllRights.TABLENAME)) ");
			sb.append("LIKE UPPER(TRIM(\'");
			sb.append(tableNamePattern);
			sb.append("\'))");
		}

		sb.append(" ORDER BY DBC.AllRights.DATABASENAME,");
		sb.append(" DBC.AllRights.TABLENAME, PRIVILEGE");	
		
		Statement stmt = connection.createStatement();
		ResultSet rs = stmt.executeQuery(sb.toString());

		((TeraResultSet) rs).setMetadataRS(true);
		return (rs);
	}

	/**
     * <P>Get a description of a table's optimal set of columns that
     * uniquely identifies a row.
     *
     * <P>They are ordered by SCOPE.
     *
     * <P>Each column description has the following columns:
     *  <OL>
     *	<LI><B>SCOPE</B> short => actual scope of result
     *      <UL>
     *      <LI> bestRowTemporary - very temporary, while using row
     *      <LI> bestRowTransaction - valid for remainder of current
     *              transaction
     *      <LI> bestRowSession - valid for remainder of current session
     *      </UL>
     *  <LI><B>COLUMN_NAME</B> String => column name
     *  <LI><B>DATA_TYPE</B> short => SQL data type from java.sql.Types
     *  <LI><B>TYPE_NAME</B> String => Data source dependent type name
     *  <LI><B>COLUMN_SIZE</B> int => precision
     *  <LI><B>BUFFER_LENGTH</B> int => not used
     *  <LI><B>DECIMAL_DIGITS</B> short	 => scale
     *  <LI><B>PSEDO_COLUMN</B> short => is this a pseudo column 
	 *		like an Oracle ROWID
     *      <UL>
     *      <LI> bestRowUnknown - may or may not be pseudo column
     *      <LI> bestRowNotPseudo - is NOT a pseudo column
     *      <LI> bestRowPseudo - is a pseudo column
     *      </UL>
     *  </OL>
     *
     * @param catalog a catalog name; "" retrieves those without a
	 * catalog; null means drop catalog name from the selection criteria
     * @param schema a schema name; "" retrieves those without a schema
     * @param table a table name
     * @param scope the scope of interest; use same values as SCOPE
     * @param nullable  include columns that are nullable.
     * @return ResultSet - each row is a column description
     */
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		// param : scope is ignored
		if ((table == null) || (table.equals("")))
			throw ErrorFactory.makeDriverJDBCException("TJ398");

		// Without a schema, a table name that appears in two schemas would merge their columns, so
		// such a name fails with TJ397. getTables with an empty schema already limits rows to the
		// current user, while null searches every schema.
		if (schema == null || schema.equals("")) {
			/* First, we need to figure out if the schema is ambiguous */
			Map possibleSchemas = new HashMap();
			ResultSet rsTables = getTables(catalog, schema, table, null);
			try {
				while (rsTables.next()) {
					String rsSchema = rsTables.getString(2);
					String rsTable = rsTables.getString(3);
					String existingSchema = (String)possibleSchemas.get(rsTable);
					if (existingSchema == null)
						possibleSchemas.put(rsTable, rsSchema);
					else if (!existingSchema.equals(rsSchema))
						throw ErrorFactory.makeDriverJDBCException("TJ397", table, existingSchema, rsSchema);
				}
			} finally {
				// The getTables result is closed even when the ambiguity error is thrown.
				rsTables.close();
			}
		}
		Statement stmt = connection.createStatement();
		// try to get a best row identifier set
		String sql = getBestRowIdentifierSQL(schema, table, nullable, true);
		ResultSet rs = stmt.executeQuery(sql);
		// Look to see if we got a row back
		if (rs.isBeforeFirst() && rs.isLast()) {
			// Nope, no index there
			sql = getBestRowIdentifierSQL(schema, table, nullable, false);
			rs = stmt.executeQuery(sql);
		}

		((TeraResultSet) rs).setMetadataRS(true);
		return (rs);
	}

	/** 
	 Gets a query to get the best row identifier using data from
	 DBC.Columns and possibly DBC.Indices.
	 The returned columns are SCOPE, COLUMN_NAME, DATA_TYPE, TYPE_NAME,
	 COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS, PSEUDO_COLUMN.
	 If useIndices is false, no attempt is made to use any Indices,
	 otherwise the table is examined for available indices (with unique flag)
	 and the qualifying ones are used.
	 */
	private String getBestRowIdentifierSQL(String schema, String table, boolean nullable,
								 boolean useIndices)
	{
		StringBuffer sql;
		String sqlEnd = "";
		// The schema and table are compared with = rather than LIKE, so wildcards in them are
		// taken literally. Null leaves that filter out.
		if (schema != null)
		{
			/* escaping single quotes */
            schema = schema.replaceAll("'","''");   
		}
		if (table != null) {
			/* escaping single quotes */
            table = table.replaceAll("'","''");
		}
		
		// The split at R61 follows the same rule as getProcedureColumns: later releases join
		// DBC.UDTINFO for UDT types and use DISTINCT.
		if ( getDBCRelease() < R61 ){
			sql = new StringBuffer();
			sql.append( "SELECT ");
			sql.append( "CAST (").append(DatabaseMetaData.bestRowSession).append(" AS SMALLINT) AS SCOPE, ");
			sql.append( "TRIM (DBC.COLUMNS.COLUMNNAME) AS COLUMN_NAME, ");
			sql.append( "CAST (");
			sql.append( caseJDBCTypes("DBC.COLUMNS.COLUMNTYPE", null));
			sql.append( " AS INTEGER) AS DATA_TYPE,");
			sql.append( " CAST (").append( caseTeradataTypeNames("DBC.COLUMNS.COLUMNTYPE", null));
			sql.append( " AS VARCHAR(100)) AS TYPE_NAME,");
			sql.append( " CAST (").append( caseDisplaySize("DBC.COLUMNS.COLUMNTYPE" ,	
					"DBC.COLUMNS.DECIMALTOTALDIGITS", "DBC.COLUMNS.COLUMNLENGTH") );
			sql.append( " AS INTEGER) AS COLUMN_SIZE,");
			sql.append( " CAST (NULL AS INTEGER) AS BUFFER_LENGTH,"); // not used
			sql.append( " CAST (DBC.COLUMNS.DECIMALFRACTIONALDIGITS AS SMALLINT) AS DECIMAL_DIGITS,");
            sql.append( " CAST (").append(DatabaseMetaData.bestRowNotPseudo);
			sql.append( " AS SMALLINT) AS PSEUDO_COLUMN");
			sql.append( " FROM DBC.COLUMNS");
			if( useIndices )
				sql.append( ", DBC.INDICES");
			sql.append( " WHERE DBC.COLUMNS.DATABASENAME = DBC.TABLES.DATABASENAME");
			sql.append(" AND DBC.COLUMNS.TABLENAME = DBC.TABLES.TABLENAME");
			sql.append(" AND DBC.TABLES.TABLEKIND = 'T'");
			/* Filter out binary large objects as they won't sort */
			sql.append(" AND DBC.COLUMNS.COLUMNTYPE <> 'BO'");
			/* Filter out character large objects as they won't sort */
			sql.append(" AND DBC.COLUMNS.COLUMNTYPE <> 'CO'");
			if( useIndices ) 
			{
				sql.append(" AND DBC.COLUMNS.DATABASENAME = DBC.INDICES.DATABASENAME");
				sql.append(" AND DBC.COLUMNS.TABLENAME = DBC.INDICES.TABLENAME");
				sql.append(" AND DBC.COLUMNS.COLUMNNAME = DBC.INDICES.COLUMNNAME");
				sql.append(" AND DBC.INDICES.UniqueFlag = 'Y'");
			}
			// When nullable is false, only NOT NULL columns can form the identifier.
			if (!nullable) sql.append(" AND DBC.COLUMNS.NULLABLE = 'N'");

			/* Add in the optional user filters */
			if (schema != null) {
				sql.append(" AND UPPER(TRIM(DBC.COLUMNS.DATABASENAME)) = UPPER(TRIM('");
				sql.append(schema).append("'))");
			}
			if (table != null) {
				sql.append(" AND UPPER(TRIM(DBC.COLUMNS.TABLENAME)) = UPPER(TRIM('");
				sql.append(table).append("'))");
			}
			sqlEnd = " ORDER BY";
			// With indices in use, rows are ordered by index mode and type first, so the columns
			// of one index stay together.
			if( useIndices )
				sqlEnd += " DBC.INDICES.IndexMode, DBC.INDICES.IndexType,";
			sqlEnd +=  " DBC.COLUMNS.DATABASENAME, DBC.COLUMNS.TABLENAME, DBC.COLUMNS.COLUMNID";
			sql.append(sqlEnd);
		}
		else{
			sql = new StringBuffer();
			sql.append( "SELECT DISTINCT ");
			sql.append( "CAST (").append(DatabaseMetaData.bestRowSession).append(" AS SMALLINT) AS SCOPE, ");
			sql.append( "TRIM (DBC.COLUMNS.COLUMNNAME) AS COLUMN_NAME, ");
			sql.append( "CAST (");
			sql.append( caseJDBCTypes("DBC.COLUMNS.COLUMNTYPE", "DBC.UDTINFO.TYPEKIND"));
			sql.append( " AS INTEGER) AS DATA_TYPE,");
			sql.append( " CAST (").append( caseTeradataTypeNames("DBC.COLUMNS.COLUMNTYPE", "DBC.COLUMNS.COLUMNUDTNAME"));
			sql.append( " AS VARCHAR(100)) AS TYPE_NAME,");
			sql.append( " CAST (").append( caseDisplaySize("DBC.COLUMNS.COLUMNTYPE" ,	
					"DBC.COLUMNS.DECIMALTOTALDIGITS", "DBC.COLUMNS.COLUMNLENGTH") );
			sql.append( " AS INTEGER) AS COLUMN_SIZE,");
			sql.append( " CAST (NULL AS INTEGER) AS BUFFER_LENGTH,"); // not used
			sql.append( " CAST (DBC.COLUMNS.DECIMALFRACTIONALDIGITS AS SMALLINT) AS DECIMAL_DIGITS,");
            sql.append( " CAST (").append(DatabaseMetaData.bestRowNotPseudo);
			sql.append( " AS SMALLINT) AS PSEUDO_COLUMN");
			sql.append( " FROM DBC.TABLES");
			if( useIndices )
				sql.append( ", DBC.INDICES");
			sql.append( ", DBC.COLUMNS LEFT OUTER JOIN DBC.UDTINFO");
			sql.append( " ON DBC.COLUMNS.COLUMNUDTNAME = DBC.UDTINFO.TYPENAME");
			sql.append( " WHERE DBC.COLUMNS.DATABASENAME = DBC.TABLES.DATABASENAME");
			sql.append(" AND DBC.COLUMNS.TABLENAME = DBC.TABLES.TABLENAME");
			sql.append(" AND DBC.TABLES.TABLEKIND = 'T'");
			/* Filter out binary large objects as they won't sort */
			sql.append(" AND DBC.COLUMNS.COLUMNTYPE <> 'BO'");
			/* Filter out character large objects as they won't sort */
			sql.append(" AND DBC.COLUMNS.COLUMNTYPE <> 'CO'");
			if( useIndices ) 
			{
				sql.append(" AND DBC.COLUMNS.DATABASENAME = DBC.INDICES.DATABASENAME");
				sql.append(" AND DBC.COLUMNS.TABLENAME = DBC.INDICES.TABLENAME");
				sql.append(" AND DBC.COLUMNS.COLUMNNAME = DBC.INDICES.COLUMNNAME");
				sql.append(" AND DBC.INDICES.UniqueFlag = 'Y'");
			}
			if (!nullable) sql.append(" AND DBC.COLUMNS.NULLABLE = 'N'");

			/* Add in the optional user filters */
			if (schema != null) {
				sql.append(" AND UPPER(TRIM(DBC.COLUMNS.DATABASENAME)) = UPPER(TRIM('");
				sql.append(schema).append("'))");
			}
			if (table != null) {
				sql.append(" AND UPPER(TRIM(DBC.COLUMNS.TABLENAME)) = UPPER(TRIM('");
				sql.append(table).append("'))");
			}
			sqlEnd = " ORDER BY";
			if( useIndices )
				sqlEnd += " DBC.INDICES.IndexMode, DBC.INDICES.IndexType,";
			sqlEnd +=  " DBC.COLUMNS.DATABASENAME, DBC.COLUMNS.TABLENAME, DBC.COLUMNS.COLUMNID";
			sql.append(sqlEnd);
		}

			
	    return sql.toString();
	}

	/**
     * <P>Get a description of a table's columns that are automatically
     * updated when any value in a row is updated.  They are
     * unordered.
     *
     * <P>Each column description has the following columns:
     *  <OL>
     *	<LI><B>SCOPE</B> short => is not used
     *	<LI><B>COLUMN_NAME</B> String => column name
     *  <LI><B>DATA_TYPE</B> short => SQL data type from java.sql.Types
     *  <LI><B>TYPE_NAME</B> String => Data source dependent type name
     *  <LI><B>COLUMN_SIZE</B> int => precision
     *  <LI><B>BUFFER_LENGTH</B> int => length of column value in bytes
     *  <LI><B>DECIMAL_DIGITS</B> short	 => scale
     *  <LI><B>PSEUDO_COLUMN</B> short => is this a pseudo column like
	 *		an Oracle ROWID
     *      <UL>
     *      <LI> versionColumnUnknown - may or may not be pseudo column
     *      <LI> versionColumnNotPseudo - is NOT a pseudo column
     *      <LI> versionColumnPseudo - is a pseudo column
     *      </UL>
     *  </OL>
     *
     * @param catalog a catalog name; "" retrieves those without a
	 * catalog; null means drop catalog name from the selection criteria
     * @param schema a schema name; "" retrieves those without a schema
     * @param table a table name
     * @return ResultSet - each row is a column description
     */
	public ResultSet getVersionColumns(String catalog, 
			String schema, String table) throws SQLException
	{		
		
		  /* escaping single quotes */
        if (schema != null) {
            schema = schema.replaceAll("'", "''");
        }
        if (table != null) {
            table = table.replaceAll("'", "''");
        }

		
		ResultSet rs = null;
		/* No version columns exist, an empty result set is returned */
		String sql = 
		    " SELECT "+ 
            " CAST(NULL AS SMALLINT) AS SCOPE, "+
            " CAST(NULL AS VARCHAR(30))  AS COLUMN_NAME, " +
            "CAST(NULL  AS INT) AS DATA_TYPE, "+
            "CAST (NULL AS VARCHAR(30))  AS TYPE_NAME, " +
            "CAST(NULL AS INT) AS COLUMN_SIZE, " +
            "CAST ( NULL AS INT )  AS BUFFER_LENGTH, " +
            "CAST ( NULL AS SMALLINT)  AS DECIMAL_DIGITS, " +
            "CAST (NULL AS SMALLINT) AS PSEUDO_COLUMN  WHERE 1 = 2 " ;
		
		Statement st = connection.createStatement();
		rs = st.executeQuery(sql);

		((TeraResultSet) rs).setMetadataRS(true);
		
		return (rs);
	}

	/**
     * <P>Get a description of a table's primary key columns.
     * They are ordered by TABLE_SCHEM, TABLE_NAME and KEY_SEQ.
     *
     * <P>Each column description has the following columns:
     *  <OL>
     *	<LI><B>TABLE_CAT</B> String => table catalog (may be null)
     *  <LI><B>TABLE_SCHEM</B> String => table schema (may be null)
     *  <LI><B>TABLE_NAME</B> String => table name
     *  <LI><B>COLUMN_NAME</B> String => column name
     *  <LI><B>KEY_SEQ</B> short => sequence number within primary key
     *  <LI><B>PK_NAME</B> String => primary key name (may be null)
     *  </OL>
     *
     * @param catalog a catalog name; "" retrieves those without a
	 * catalog; null means drop catalog name from the selection criteria
     * @param schema a schema name; "" retrieves those without a schema
     * @param table a table name
     * @return ResultSet - each row is a primary key column description
     */
	public ResultSet getPrimaryKeys(String catalog, String schema, String table)
	    throws SQLException
	{
		 // Only index type 'K' rows are taken as primary-key columns. COLUMNPOSITION supplies
		 // KEY_SEQ.
		 ResultSet results = null;
		 Statement stmt = null;

		  /* escaping single quotes */
        if (schema != null) {
            schema = schema.replaceAll("'", "''");
        }

        if (table != null) {
            table = table.replaceAll("'", "''");
        }

		// Create a basic query to get primary keys
		String sql = 
            "SELECT cast (null as varchar(30)) AS TABLE_CAT, "+
            "TRIM (DBC.INDICESX.DATABASENAME) AS TABLE_SCHEM, " +
            "TRIM (DBC.INDICESX.TABLENAME) AS TABLE_NAME, " +
            "TRIM (DBC.INDICESX.COLUMNNAME) AS COLUMN_NAME, " +
		    "CAST (DBC.INDICESX.COLUMNPOSITION as SMALLINT) as KEY_SEQ, " +
			"TRIM (DBC.INDICESX.INDEXNAME) AS PK_NAME " +
			"FROM DBC.INDICESX "+
			"WHERE INDEXTYPE = 'K'";
		// Filter on schema 
	    if (schema != null && !schema.equals("")) {		
		    sql += " AND UPPER(TRIM(INDICESX.DATABASENAME)) = " +
		           "UPPER(TRIM(\'" + schema + "\'))";	
		}
		// If no schema specified restrict the search to the current user
		if (schema != null && schema.equals("")) {
		    sql += " AND UPPER(TRIM(INDICESX.DATABASENAME)) = " +
		            "UPPER(TRIM(USER))";
		}
		// Filter on table name
		if (table != null && !table.equals("")) {
		    sql += " AND UPPER(TRIM(INDICESX.TABLENAME)) = UPPER(TRIM(\'"  +
		            table + "\'))";
		}
		sql += " ORDER BY INDICESX.DATABASENAME, INDICESX.TABLENAME, "+
               "INDICESX.COLUMNPOSITION";

		//Create the statement and send the command
		stmt = connection.createStatement();
		results = stmt.executeQuery(sql);

		((TeraResultSet) results).setMetadataRS(true);

        return results;
	}
		
	/**
     * <P>Get a description of the primary key columns that are 
     * referenced by a table's foreign key columns (the primary keys
	 * imported by a table).  They are ordered by PKTABLE_CAT, 
     * PKTABLE_SCHEM, PKTABLE_NAME, and KEY_SEQ.
     *
     * <P>Each primary key column description has the following columns:
     *  <OL>
     *	<LI><B>PKTABLE_CAT</B> String => primary key table catalog
     *      being imported (may be null)
     *  <LI><B>PKTABLE_SCHEM</B> String => primary key table schema
     *      being imported (may be null)
     *  <LI><B>PKTABLE_NAME</B> String => primary key table name
     *      being imported
     *  <LI><B>PKCOLUMN_NAME</B> String => primary key column name
     *      being imported
     *  <LI><B>FKTABLE_CAT</B> String => foreign key table catalog (may
	 *      be null)
     *  <LI><B>FKTABLE_SCHEM</B> String => foreign key table schema (may
	 *      be null)
     *  <LI><B>FKTABLE_NAME</B> String => foreign key table name
     *  <LI><B>FKCOLUMN_NAME</B> String => foreign key column name
     *  <LI><B>KEY_SEQ</B> short => sequence number within foreign key
     *  <LI><B>UPDATE_RULE</B> short => What happens to 
	 *		foreign key when primary is updated:
     *      <UL>
     *      <LI> importedNoAction - do not allow update of primary 
     *               key if it has been imported
     *      <LI> importedKeyCascade - change imported key to agree 
     *               with primary key update
     *      <LI> importedKeySetNull - change imported key to NULL if 
     *               its primary key has been updated
	 *		<LI> importedKeySetDefault - change imported key to default 
     *               values if its primary key has been updated
     *      <LI> importedKeyRestrict - same as importedKeyNoAction 
     *                                 (for ODBC 2.x compatibility)
     *      </UL>
     *  <LI><B>DELETE_RULE</B> short => What happens to 
	 * the foreign key when primary is deleted.
     *      <UL>
     *      <LI> importedKeyNoAction - do not allow delete of primary 
     *               key if it has been imported
     *      <LI> importedKeyCascade - delete rows that import a deleted key
     *      <LI> importedKeySetNull - change imported key to NULL if 
     *               its primary key has been deleted
     *      <LI> importedKeyRestrict - same as importedKeyNoAction 
     *                                 (for ODBC 2.x compatibility)
	 *		<LI> importedKeySetDefault - change imported key to default if 
     *               its primary key has been deleted
     *      </UL>
     *  <LI><B>FK_NAME</B> String => foreign key name (may be null)
     *  <LI><B>PK_NAME</B> String => primary key name (may be null)
     *  <LI><B>DEFERRABILITY</B> short => can the evaluation of foreign 
	 * key constraints be deferred until commit------importedKeyInitiallyDeferred - yes; 
     *  importedKeyInitiallyImmediate - no;	importedKeyNotDeferrable - not deferrable 
     *  </OL>
     *
     * @param catalog a catalog name; "" retrieves those without a
	 * catalog; null means drop catalog name from the selection criteria
     * @param schema a schema name; "" retrieves those without a schema
     * @param table a table name
     * @return ResultSet - each row is a primary key column description
     * @see #getExportedKeys 
     */
	public ResultSet getImportedKeys(String catalog, String schema, String table)
	    throws SQLException
	{
		/* escaping single quotes */
        if (schema != null) {
            schema = schema.replaceAll("'", "''");
        }
        if (table != null) {
            table = table.replaceAll("'", "''");
        }

			
		ResultSet rs ;

			
		// The UPDATE_RULE and DELETE_RULE values of 3 equal DatabaseMetaData.importedKeyNoAction.
		// KEY_SEQ, PK_NAME and DEFERRABILITY are always null in this result.
		String sql = "select cast (null as varchar(30)) as PKTABLE_CAT, "+
	                 "trim (ParentDB) as PKTABLE_SCHEM, "+
	        		 "trim (ParentTable) as PKTABLE_NAME, "+
                     "trim (ParentKeyColumn) as PKCOLUMN_NAME, "+
					 "cast (null as varchar(30)) as FKTABLE_CAT, " + 
					 "trim (ChildDB) as FKTABLE_SCHEM, "+
					 "trim (ChildTable) as FKTABLE_NAME, " + 
                     "trim (ChildKeyColumn) as FKCOLUMN_NAME, "+
					 "cast (null as smallint) as KEY_SEQ, "+ 
                     "cast (3 as smallint) as UPDATE_RULE, "+
	        		 "cast (3 as smallint) as DELETE_RULE, "+
					 "trim (IndexName) as FK_NAME, "+
					 "cast (null as varchar(30)) as PK_NAME, "+
					 "cast (null as smallint) as DEFERRABILITY "+
					 "from DBC.All_RI_Parents"; 
		 
		  // WHERE is emitted only when a filter follows, and AND only when both filters are
		  // present. Null means no filter. An empty string filters for an empty name.
		  if (schema != null || table != null) sql += " where";

		  //Filter on schema 
		  if (schema != null) {
			sql += " upper(trim(ChildDB)) = upper(trim('" + 
				schema +"'))";
		  }

		  if(schema != null && table != null) 
			sql += " and";

		  //Filter on table
		  if (table != null) {
			  sql += " upper(trim(ChildTable)) = upper(trim('"+
				     table + "'))";
		  }

		  sql += " order by PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ";

		Statement st = connection.createStatement();
		rs = st.executeQuery(sql);

		((TeraResultSet) rs).setMetadataRS(true);
		
		return (rs);
	}
	
		/**
     * <P>Get a description of a foreign key columns that reference a
	 * table's primary key columns (the foreign keys exported by a
	 * table). They are ordered by FKTABLE_CAT, FKTABLE_SCHEM,
	 * FKTABLE_NAME, and KEY_SEQ.
     *
     * <P>Each foreign key column description has the following columns:
     *  <OL>
     *	<LI><B>PKTABLE_CAT</B> String => primary key table catalog (may
	 * be null)
     *  <LI><B>PKTABLE_SCHEM</B> String => primary key table schema (may
	 * be null)
     *  <LI><B>PKTABLE_NAME</B> String => primary key table name
     *  <LI><B>PKCOLUMN_NAME</B> String => primary key column name
     *  <LI><B>FKTABLE_CAT</B> String => foreign key table catalog
	 * (may be null) being exported (may be null)
     *  <LI><B>FKTABLE_SCHEM</B> String => foreign key table schema
	 * (may be null) being exported (may be null)
     *  <LI><B>FKTABLE_NAME</B> String => foreign key table name being
	 * exported
     *  <LI><B>FKCOLUMN_NAME</B> String => foreign key column name
	 * being exported
     *  <LI><B>KEY_SEQ</B> short => sequence number within foreign key
     *  <LI><B>UPDATE_RULE</B> short => What happens to 
	 *   foreign key when primary is updated:
     *      <UL>
     *      <LI> importedNoAction - do not allow update of primary 
     *               key if it has been imported
     *      <LI> importedKeyCascade - change imported key to agree with 
     *               primary key update
     *      <LI> importedKeySetNull - change imported key to NULL
     *               if its primary key has been updated
	 *	      <LI> importedKeySetDefault - change imported key to default values 
     *               if its primary key has been updated
     *      <LI> importedKeyRestrict - same as importedNoAction 
     *                                 (for ODBC 2.x compatibility)
     *      </UL>
     *  <LI><B>DELETE_RULE</B> short => What happens to 
	 *   the foreign key when primary is deleted.
     *      <UL>
     *      <LI> importedKeyNoAction - do not allow delete of primary 
     *               key if it has been imported
     *      <LI> importedKeyCascade - delete rows that import a deleted key
     *      <LI> importedKeySetNull - change imported key to NULL if 
     *               its primary key has been deleted
     *      <LI> importedKeyRestrict - same as importedKeyNoAction 
     *                     (for ODBC 2.x compatibility)
	 *		<LI> importedKeyKeySetDefault - change imported key to default if 
     *               its primary key has been deleted
     *      </UL>
     *  <LI><B>FK_NAME</B> String => foreign key identifier (may be null)
     *  <LI><B>PK_NAME</B> String => primary key identifier (may be null)
     *  <LI><B>DEFERRABILITY</B> short => can the evaluation of foreign key
     *      constraints be deferred until commit----importedKeyInitiallyDeferred - yes; 
     *		importedKeyInitiallyImmediate - no;	importedKeyNotDeferrable - not deferrable 
	 *  </OL>
     *
     * @param catalog a catalog name; "" retrieves those without a
	 * catalog; null means drop catalog name from the selection criteria
     * @param schema a schema name; "" retrieves those without a schema
     * @param table a table name
     * @return ResultSet - each row is a foreign key column description
     * @see #getImportedKeys 
     */
	public ResultSet getExportedKeys(String catalog, String schema, String table)
	    throws SQLException
	{

		  /* escaping single quotes */
        if (schema != null) {
            schema = schema.replaceAll("'", "''");
        }
        if (table != null) {
            table = table.replaceAll("'", "''");
        }

		ResultSet rs ;
		String sql = "select cast (null as varchar(30)) as PKTABLE_CAT, "+
	        		 "trim (ParentDB) as PKTABLE_SCHEM, "+
	        		 "trim (ParentTable) as PKTABLE_NAME, "+
                     "trim (ParentKeyColumn) as PKCOLUMN_NAME, "+
					 "cast (null as varchar(30)) as FKTABLE_CAT, " +
					 "trim (ChildDB) as FKTABLE_SCHEM, "+
					 "trim (ChildTable) as FKTABLE_NAME, " +
                     "trim (ChildKeyColumn) as FKCOLUMN_NAME, "+
					 "cast (null as smallint) as KEY_SEQ, " +
                     "cast (3 as smallint) as UPDATE_RULE, "+
	        		 "cast (3 as smallint) as DELETE_RULE, "+
					 "trim (IndexName) as FK_NAME, "+
					 "cast (null as varchar(30)) as PK_NAME, "+
					 "cast (null as smallint) as DEFERRABILITY "+
					 "from DBC.All_RI_Parents"; 
		
		if (schema != null || table !=null)
			sql += " where";
			
		//Filter on schema 
		if (schema != null) {
			sql += " upper(trim(ParentDB)) = upper(trim('" + 
				schema +"'))";
		}

		if(schema != null && table != null) 
			sql += " and";

		//Filter on table
		if (table != null) {
			sql += " upper(trim(ParentTable)) = upper(trim('"+
		    	        table + "'))";
		}

		sql += " order by FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ";


		// Create statement
		Statement st = connection.createStatement();

		//Execute getExportedKeys query
		rs = st.executeQuery(sql);

		((TeraResultSet) rs).setMetadataRS(true);
		
		return (rs);
	}
							
	/**
     * <P>Get a description of the foreign key columns in the foreign
	 * key table that reference the primary key columns of the primary
	 * key table (describe how one table imports another's key.) This
	 * should normally return a single foreign key/primary key pair
     * (most tables only import a foreign key from a table once.)  They
     * are ordered by FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, and
	 * KEY_SEQ.
     *
     * <P>Each foreign key column description has the following columns:
     *  <OL>
     *	<LI><B>PKTABLE_CAT</B> String => primary key table catalog 
     *      (may be null)
     *  <LI><B>PKTABLE_SCHEM</B> String => primary key table schema 
     *      (may be null)
     *  <LI><B>PKTABLE_NAME</B> String => primary key table name
     *  <LI><B>PKCOLUMN_NAME</B> String => primary key column name
     *  <LI><B>FKTABLE_CAT</B> String => foreign key table catalog 
     *      (may be null) being exported (may be null)
     *  <LI><B>FKTABLE_SCHEM</B> String => foreign key table schema 
     *      (may be null) being exported (may be null)
     *  <LI><B>FKTABLE_NAME</B> String => foreign key table name 
     *      being exported
     *  <LI><B>FKCOLUMN_NAME</B> String => foreign key column name 
     *      being exported
     *  <LI><B>KEY_SEQ</B> short => sequence number within foreign key
     *  <LI><B>UPDATE_RULE</B> short => What happens to 
	 *		foreign key when primary is updated:
     *      <UL>
     *      <LI> importedNoAction - do not allow update of primary 
     *               key if it has been imported
     *      <LI> importedKeyCascade - change imported key to agree 
     *               with primary key update
     *      <LI> importedKeySetNull - change imported key to NULL 
     *               if its primary key has been updated
     *      <LI> importedKeyRestrict - same as importedNoAction 
     *                                 (for ODBC 2.x compatibility)
     <LI> importedKeySetDefault - change imported key to default values 
     *               if its primary key has been updated
     *      </UL>
     *  <LI><B>DELETE_RULE</B> short => What happens to the 
	 *  foreign key when primary is deleted.
     *      <UL>
     *      <LI> importedKeyNoAction - do not allow delete of primary 
     *               key if it has been imported
     *      <LI> importedKeyCascade - delete rows that import a deleted key
     *      <LI> importedKeySetNull - change imported key to NULL if 
     *               its primary key has been deleted
     *      <LI> importedKeyRestrict - same as importedKeyNoAction 
     *                                 (for ODBC 2.x compatibility)
		 *		<LI> importedKeySetDefault - change imported key to default if 
     *               its primary key has been deleted
     *      </UL>
     *  <LI><B>FK_NAME</B> String => foreign key identifier (may be null)
     *  <LI><B>PK_NAME</B> String => primary key identifier (may be null)
     *  <LI><B>DEFERRABILITY</B> short => can the evaluation of foreign key
     *      constraints be deferred until commit----importedKeyInitiallyDeferred - yes; 
     *		importedKeyInitiallyImmediate - no;	importedKeyNotDeferrable - not deferrable 
     *  </OL>
     *
     * <P><B>Note:</B> Some Teradata's may not return information for
     * all objects.
     *
     * @param primaryCatalog a catalog name; "" retrieves those 
     * without a catalog; null means drop catalog name from the 
     * selection criteria
     * @param primarySchema a schema name; "" retrieves those 
     * without a schema
     * @param primaryTable a table name
     * @param foreignCatalog a catalog name; "" retrieves those 
     * without a catalog; null means drop catalog name from the
     * selection criteria
     * @param foreignSchema a schema name; "" retrieves those 
     * without a schema
     * @param foreignTable a table name
     * @return ResultSet - each row is a foreign key column description
     * @see #getImportedKeys 
     */
	public ResultSet getCrossReference(String primaryCatalog, 
									   String primarySchema, 
									   String primaryTable,
									   String foreignCatalog, 
									   String foreignSchema, 
									   String foreignTable)
		throws SQLException
	{
				
		/* escaping single quotes */
		if (primarySchema != null) {
			primarySchema = primarySchema.replaceAll("'", "''");
		}
		if (primaryTable != null) {
			primaryTable = primaryTable.replaceAll("'", "''");
		}
		if (foreignSchema != null) {
			foreignSchema = foreignSchema.replaceAll("'", "''");
		}
		if (foreignTable != null) {
			foreignTable = foreignTable.replaceAll("'", "''");
		}
		
		String sql = "select cast (null as varchar(30)) as PKTABLE_CAT, "+
	        		 "trim (ParentDB) as PKTABLE_SCHEM, "+
	        		 "trim (ParentTable) as PKTABLE_NAME, "+
                     "trim (ParentKeyColumn) as PKCOLUMN_NAME, "+
					 "cast (null as varchar(30)) as FKTABLE_CAT, "+
					 "trim (ChildDB) as FKTABLE_SCHEM, "+
					 "trim (ChildTable) as FKTABLE_NAME, "+
                     "trim (ChildKeyColumn) as FKCOLUMN_NAME, "+
					 "cast (null as smallint) as KEY_SEQ, "+
                     "cast (3 as smallint) as UPDATE_RULE, "+
	        		 "cast (3 as smallint) as DELETE_RULE, "+
					 "trim (IndexName) as FK_NAME,  "+
					 "cast (null as varchar(30)) as PK_NAME,  "+
					 "cast (null as smallint) as DEFERRABILITY "+
					 "from DBC.All_RI_Parents"; 
		
		if (primarySchema != null || primaryTable !=null)
			sql += " where";
					  
		//Filter on schema 
		if (primarySchema != null) {
			sql += " upper(trim(ParentDB)) = upper(trim('" + 
				primarySchema +"'))";
		}

		if(primarySchema != null && primaryTable != null) 
			sql += " and";

		//Filter on table
		if (primaryTable != null) {
			sql += " upper(trim(ParentTable)) = upper(trim('"+
		    	        primaryTable + "'))";
		}

		// The child filters join the parent filters with AND, or start the WHERE themselves when
		// no parent filter was written.
		if((primarySchema != null || primaryTable != null) && 
           (foreignSchema != null || foreignTable != null)) {
			sql += " and ";
		} else if (primarySchema == null && primaryTable == null &&
                   (foreignSchema != null || foreignTable != null)){
			sql += " where ";
		}

		
		//Filter on schema 
		if (foreignSchema != null) {
			sql += " upper(trim(ChildDB)) = upper(trim('" + 
				foreignSchema +"'))";
		}

		if(foreignSchema != null && foreignTable != null){
			sql += " and " ;
		}
		
		//Filter on table
		if (foreignTable != null) {
			sql += " upper(trim(ChildTable)) = upper(trim('"+
		    	        foreignTable + "'))";
		}
	

		sql += " order by PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME," +
		       " FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ";


		// Create statement
		Statement st = connection.createStatement();

		//Execute getCrossReference query
		ResultSet rs = st.executeQuery(sql);
		((TeraResultSet) rs).setMetadataRS(true);
		return (rs);
		
	}
	
	/**
     * <P>Get a description of all the standard SQL types supported by
     *  this database.
     *  They are ordered by DATA_TYPE and then by how closely the 
     *  data type maps to the corresponding JDBC SQL type.
     *
     * <P>Each type description has the following columns:
     *  <OL>
     *	<LI><B>TYPE_NAME</B> String => Type name
     *  <LI><B>DATA_TYPE</B> short => SQL data type from java.sql.Types
	 *  <LI><B>PRECISION</B> int => maximum precision
	 *  <LI><B>LITERAL_PREFIX</B> String => prefix used to quote a 
	 * literal (may be null)
	 *  <LI><B>LITERAL_SUFFIX</B> String  => suffix used to quote a 
	 * literal (may be null)
	 *  <LI><B>CREATE_PARAMS</B> String  => parameters used in creating
	 * the type (may be null)
	 *  <LI><B>NULLABLE</B> short => can you use NULL for this type.
     *      <UL>
     *      <LI> typeNoNulls - does not allow NULL values
     *      <LI> typeNullable - allows NULL values
     *      <LI> typeNullableUnknown - nullability unknown
	 *  <LI><B>CASE_SENSITIVE</B> boolean=> is it case sensitive.
     *  <LI><B>SEARCHABLE</B> short => can you use "WHERE" based on this type:
     *      <UL>
     *      <LI> typePredNone - No support
     *      <LI> typePredChar - Only supported with WHERE .. LIKE
     *      <LI> typePredBasic - Supported except 
	 *  for WHERE .. LIKE
     *      <LI> typeSearchable - Supported for all WHERE ..
     *      </UL>
	 *  <LI><B>UNSIGNED_ATTRIBUTE</B> boolean => is it unsigned.
	 *  <LI><B>FIXED_PREC_SCALE</B> boolean => can it be a money value.
	 *  <LI><B>AUTO_INCREMENT</B> boolean => can it be used for an 
	 *      auto-increment value.
	 *  <LI><B>LOCAL_TYPE_NAME</B> String => localized version of type name
	 *		(may be null)
	 *  <LI><B>MINIMUM_SCALE</B> short => minimum scale supported
	 *  <LI><B>MAXIMUM_SCALE</B> short => maximum scale supported
	 *  <LI><B>SQL_DATE_TYPE</B> int => unused
	 *  <LI><B>SQL_DATETIME_SUB</B> nit => unused
	 *  <LI><B>NUM_PREC_RADIX</B> int => usually 2 or 10
	 *  </OL>
     *
     * @return ResultSet - each row is a SQL type description
     */
	public ResultSet getTypeInfo() throws SQLException
	{
		 // Information about each DBC type.
		 TypeInfoRows tj = new TypeInfoRows(getDBCRelease(),((TeraLocalConnection)connection).getTDSession().isLargeDecimalAndBigIntSupported());
		
		 /* Metadata of the result set */
		 TeraResultSetMetaData TeraRSmd = new TeraResultSetMetaData(((TeraLocalConnection)connection).getTDSession());
        
         for (int i=0; i<tj.getColCount(); i++)
            addColumnInfo(TeraRSmd, tj.getTypeInfoCol(i));
        
         com.norsarel.teradata.jdbc_4.ResultSet newResults =
         com.norsarel.teradata.jdbc_4.ResultSet.createResultSet(null,
         null, ((TeraLocalConnection)connection).getTDSession().getLog());
             
         newResults.setMetaData(TeraRSmd);
         // Do this before adding ResultSetRows
         int numOfDataTypes;
         // The row count follows the release. Big-integer support is checked only from R51 on and
         // takes precedence over the R51 and R61 counts. For example, an R62 session with big
         // integers gets 36 rows and one without gets 35.
         if (  getDBCRelease() < R3  )
     		numOfDataTypes= V2DataTypesNo;
        	else 
        		if (  getDBCRelease() < R51  )
        			numOfDataTypes = V2R3DataTypesNo;
        		else
				if ( ((TeraLocalConnection) connection).getTDSession()
					.isLargeDecimalAndBigIntSupported() )  
					numOfDataTypes = V2R62DataTypesAndBigIntNo;
        		else 
			if(  getDBCRelease() < R61  )
     			numOfDataTypes = V2R51DataTypesNo;
        		else
        		numOfDataTypes = V2R61DataTypesNo;
        		
        
         // The number of rows is declared before any row is added.
         newResults.setNumberOfRows(numOfDataTypes);
         //Add TypeInfoRows as ResultSetRow's to ResultSet
         for (int i=0; i<tj.getRowCount(); i++) {
             TypeInfoRow x = tj.getTypeInfoRow(i);
           
             ResultSetRow rr = new ResultSetRow();
             rr.addValue(x.getTypeName());
             rr.addValue(x.getDataType());
             rr.addValue(x.getPrecision());
             rr.addValue(x.getLiteralPrefix());
             rr.addValue(x.getLiteralSuffix());
             rr.addValue(x.getCreateParams());
             rr.addValue(x.getNullable());
             rr.addValue(x.getCaseSensitive());
             rr.addValue(x.getSearchable());
             rr.addValue(x.getUnsignedAttribute());
             rr.addValue(x.getFixedPrecScale());
             rr.addValue(x.getAutoIncrement());
             rr.addValue(x.getLocalTypeName());
             rr.addValue(x.getMinimumScale());
             rr.addValue(x.getMaximumScale());
             rr.addValue(x.getSqlDataType());
             rr.addValue(x.getSqlDatetimeSub());
             rr.addValue(x.getNumPrecRadix());
             newResults.addResultSetRow(rr);
        }
        
        //Send it through local rs because connection is actually TeraLocalConnection
        TeraLocalResultSet newRS = new TeraLocalResultSet();
        newRS.setResultSet(newResults);
        return newRS;
	}

	/**
     * <P>Get a description of the a table's indices and statistics. 
	 * They are ordered by NON_UNIQUE, TYPE, INDEX_NAME, and 
	 * ORDINAL_POSITION.
     *
     * <P>Each index column description has the following columns:
     *  <OL>
     *	<LI><B>TABLE_CAT</B> String => table catalog (may be null)
     *  <LI><B>TABLE_SCHEM</B> String => table schema (may be null)
     *  <LI><B>TABLE_NAME</B> String => table name
     *  <LI><B>NON_UNIQUE</B> boolean => Can index values be non-unique.
     *      <code>false</code> when TYPE is <code>tableIndexStatistic</code>.
     *  <LI><B>INDEX_QUALIFIER</B> String => index catalog (may be null); 
     *      <code>null</code> when TYPE is <code>tableIndexStatistic</code>
     *  <LI><B>INDEX_NAME</B> String => index name; <code>null</code> 
	 *      when TYPE is <code>tableIndexStatistic</code>
     *  <LI><B>TYPE</B> short => index type:
     *      <UL>
     *      <LI> tableIndexStatistic - this identifies table statistics
     * that are returned in conjuction with a table's index descriptions
     *      <LI> tableIndexClustered - this is a clustered index
     *      <LI> tableIndexHashed - this is a hashed index
     *      <LI> tableIndexOther - this is some other style of index
     *      </UL>
     *  <LI><B>ORDINAL_POSITION</B> short => column sequence number
     *      within index; zero when TYPE is <code>tableIndexStatistic</code>
     *  <LI><B>COLUMN_NAME</B> String => column name; <code>null</code>
     *      when TYPE is <code>tableIndexStatistic</code>
     *  <LI><B>ASC_OR_DESC</B> String => column sort sequence:
     *      <UL>
     *      <LI> "A" => ascending, "D" => descending
     *      </UL>
     * <LI><B>CARDINALITY</B> int => When TYPE is
     *      <code>tableIndexStatistic</code>, then this is the number of
     *      rows in the table; otherwise, it is the number of unique 
	 *		values in the index.
     *  <LI><B>PAGES</B> int => When TYPE is <code>tableIndexStatisic</code> 
	 *		then this is the number of pages used for the table; 
     *      otherwise it is the number of pages used for the current index.
     *  <LI><B>FILTER_CONDITION</B> String => Filter condition, if any. 
	 *      Null if it cannot be determined.
     *  </OL>
     *
     * @param catalog a catalog name; "" retrieves those without a
	 * catalog; null means drop catalog name from the selection criteria
     * @param schema a schema name; "" retrieves those without a schema
     * @param table a table name
     * @param unique when true, return only indices for unique values; 
	 * when false, return indices regardless of whether unique or not
     * @param approximate when true, result is allowed to reflect approximate 
	 * or out of data values; when false, results are requested to be 
	 * accurate
     * @return ResultSet - each row is an index column description
     */

	public ResultSet getIndexInfo(String catalog, String schema, String table,
						 boolean unique, boolean approximate)
	    throws SQLException
	{

		// A semicolon in the schema or table name is rejected with TJ376 before either name is
		// placed into a HELP command.
		if ( ( schema != null && schema.indexOf(';')>=0 ) ||
				( table != null && table.indexOf(';')>=0 ) )
			throw ErrorFactory.makeDriverJDBCException("TJ376");
		
		return buildIndexInfo(	schema, table, unique, approximate);

	}

 

    private ResultSet buildIndexInfo(String schema, String table,
                                           boolean unique, boolean approximate)
                                             throws SQLException
    {


        /* Information about each index column.*/
		 IndexInfoRows tj = new IndexInfoRows();
		
		 /* Metadata of the result set */
		 TeraResultSetMetaData TeraRSmd = new TeraResultSetMetaData(((TeraLocalConnection)connection).getTDSession());
        
         for (int i=0; i<tj.getColCount(); i++)
            addColumnInfo(TeraRSmd, tj.getIndexInfoCol(i));
        
         com.norsarel.teradata.jdbc_4.ResultSet newResults =
         com.norsarel.teradata.jdbc_4.ResultSet.createResultSet(null,
         null, ((TeraLocalConnection)connection).getTDSession().getLog());
           
         newResults.setMetaData(TeraRSmd);
        // Statistics are used when available, otherwise the index information
        ResultSet helpRs = null;
        int returnValues = 0;
   
		try{
			// HELP STATISTICS is tried first. A null result means one of the tolerated errors
			// happened, and HELP INDEX is used instead. Either result is closed in the finally
			// block.
			helpRs = submitIndexInfo("HELP STATISTICS ",schema,table);
			if(helpRs != null){
				returnValues = retrieveStatsInfo(helpRs,schema,table,tj);
			}
			else{
				helpRs = submitIndexInfo("HELP INDEX ",schema,table);
				returnValues = retrieveIndexInfo(helpRs,schema,table, unique, approximate,tj);
			}
        }
		finally {
			if ( helpRs != null) {
					try{helpRs.close();} catch(SQLException ignore) {}
			}
		}

        // Do this before adding ResultSetRows
        newResults.setNumberOfRows(returnValues);
        for (int i=0; i<tj.getRowCount(); i++) {
            IndexInfoRow x = tj.getIndexInfoRow(i);
            ResultSetRow rr = new ResultSetRow();
			rr.addValue(x.getTableCat());
			rr.addValue(x.getTableSchem());
			rr.addValue(x.getTableName());
			rr.addValue(x.getNonUnique());
			rr.addValue(x.getIndexQualifier());
			rr.addValue(x.getIndexName());
			rr.addValue(x.getType());
			rr.addValue(x.getOrdinalPosition());
			rr.addValue(x.getColumnName());
			rr.addValue(x.getAscOrDesc());
			rr.addValue(x.getCardinality());
			rr.addValue(x.getPages());
			rr.addValue(x.getFilterCondition());
			newResults.addResultSetRow(rr);
        }

 		TeraLocalResultSet newRS = new TeraLocalResultSet();
 		newRS.setResultSet(newResults);
		return newRS;
    }
	
	/**
	 * An empty or null schema leaves the table name unqualified, so the session's default database
	 * resolves it.
	 */
	private ResultSet submitIndexInfo(String helpcommand, String schema,
									  String table) throws SQLException{
		String sql;
		ResultSet helpRs = null;
			
                if (schema != null && !schema.equals("")) {
                    sql = helpcommand + quoteIdentifier(schema) + "."+ quoteIdentifier(table);
		} else {

                    sql= helpcommand + quoteIdentifier(table);
		}

		try {
			helpRs = connection.createStatement().executeQuery(sql);
		} catch(SQLException e) {
			// These errors (no access, view without an index column, view over several tables,
			// volatile table, no statistics collected) return null so that the caller falls back
			// to HELP INDEX. Any other error is rethrown.
			if(e.getErrorCode() == TDAT_NOACCESS ||
					e.getErrorCode() == TDAT_VIEWHASNOINDEXCOLUMN ||
					e.getErrorCode()== TDAT_VIEWMADEUPOFSEVERALTABLES ||
					e.getErrorCode()== TDAT_NOSTATSFORVOLATILETABLE ||
					e.getErrorCode()== TDAT_NOSTATSCOLLECTED){
				//helpRs will be null and HELP INDEX used
			}
			else throw(e);}
		return helpRs;               
	}

	private int retrieveIndexInfo(ResultSet helpRs, String schema, String table,
						   boolean unique, boolean approximate, IndexInfoRows tj)
							throws SQLException {
			// This returns the number of rows added. A table-level statistic row counts as 1, and
			// each added index-column row counts as 1 through i - 1.
			int returnValues = 0;
			short i = 1;
			boolean tableRowAdded = false;
			String token  = null;
			String tmp_String  = null;
			
			try {
			while(helpRs.next()) {
				// i numbers the columns within the current index and restarts at 1 for each HELP
				// INDEX row.
				i = 1;
				// add table row first if needed
				if (!tableRowAdded) {
					
					// The single table-level row is added once, from the first HELP INDEX row that
					// passes the uniqueness filter. Column 1 is the unique flag.
					if (unique && (helpRs.getString(1).compareToIgnoreCase("Y") == 0)){
						IndexInfoRow c1 = new IndexInfoRow(schema,table,null);
						tj.addIndexInfoRow(c1);
						setIndexInfoRow(helpRs, c1, schema, table, approximate, null,(short)0,true);
						returnValues++;
						tableRowAdded = true;
					} else {
						if (!unique) {
							IndexInfoRow c1 = new IndexInfoRow(schema,table,null);
							tj.addIndexInfoRow(c1);
							setIndexInfoRow(helpRs, c1, schema, table, approximate, null,(short)0,true);
							returnValues++;
							tableRowAdded = true;
						}
					}
				}	
				
				// add index rows for the index columns  
				if(helpRs.getString(3) != null)
					token = (helpRs.getString(3)).trim();
				// token keeps its last value when column 3 is null, so such a row reuses the
				// previous column list.
				if(token != null) {
					int j = token.indexOf(",");
					// dealing with only one value
					if(j == -1) {
						if (unique && helpRs.getString(1).compareToIgnoreCase("Y") == 0) {
						IndexInfoRow c1 = new IndexInfoRow(schema,table, "A");
						tj.addIndexInfoRow(c1);
						setIndexInfoRow(helpRs, c1, schema, table, approximate, token,i,false);          
						i++;
						} 
						else if (!unique) {
							IndexInfoRow c1 = new IndexInfoRow(schema,table, "A");
							tj.addIndexInfoRow(c1);
							setIndexInfoRow(helpRs, c1, schema, table, approximate, token,i,false);           
							i++;        
						}
						
					} else {
						// dealing with a comma delimited list of values
						// must loop.
						if(j != -1) {
							boolean done,lastone;
							int startpos ;
							done = false;
							lastone = false;
							startpos = 0;
							// The comma-separated list is split into one row per column. "A,B,C"
							// gives A, B and C with positions 1, 2 and 3. A trailing comma, as in
							// "A,", ends the loop after A.
							while (!done) {
								if (!lastone) {
									tmp_String = token.substring(startpos, j);
									startpos = j+1;
									j = token.indexOf(",",startpos);
									if (j == -1) {
										done = false;
										lastone = true;
									}
								} else
									if (lastone) {
										if (startpos < token.length()) {
											tmp_String = token.substring(startpos);
											done = true;
										}
										else { 
											done =true;
											break;
										}                                           
									}
								if (unique && helpRs.getString(1).compareToIgnoreCase("Y") == 0) {
									IndexInfoRow c1 = new IndexInfoRow(schema,table, "A");
									tj.addIndexInfoRow(c1);
									
									setIndexInfoRow(helpRs, c1, schema, table, approximate, tmp_String,i,false);           
									i++;
								} 
								else if (!unique) {
									IndexInfoRow c1 = new IndexInfoRow(schema,table, "A");
									tj.addIndexInfoRow(c1);
									setIndexInfoRow(helpRs, c1, schema, table, approximate, tmp_String,i,false);           
									i++;        
								}
							}
						}          	
					}
				}                 
				// Only the columns counted in i are added here. The table-level row was counted
				// when it was added.
				returnValues = returnValues + (i - 1);
                }//end while	

				   
           // Any exception, including SQLException, is rethrown as driver error 222 with the
           // current position in the message.
           helpRs.close();
            }catch(Exception e){
                ComUtil.ThrowExcp(222,
                                  (ErrorMessage.Format2(ErrorMessage.messages.getString("TJ214"),
                                   String.valueOf(i),
                                   String.valueOf(0))) +
                                   e.getMessage());
                }
            
            return returnValues;
            
	 }
	 
	 private int setIndexInfoRow(ResultSet rs, IndexInfoRow c1, String schema, String table, 
			                              boolean approximate, String token, short i, boolean pk
								   ) throws SQLException 
							
	 {
         int retvalh;
         retvalh =0;

			// The table-level row (pk true) is reported as unique, with no index name, type 0,
			// position 0 and no column.
			if (pk )
                c1.setNonUnique(new Boolean(false));
			else  {
				if(rs.getString(1).trim().equalsIgnoreCase("N"))
				  c1.setNonUnique(new Boolean(true));
			  else c1.setNonUnique(new Boolean(false));
			}
			
			String tmpString=rs.getString(6);
			if(rs.wasNull() || pk )
				c1.setIndexName(null);
			else 
				c1.setIndexName(tmpString.trim());			
			if(pk)
				c1.setType(new Short(DatabaseMetaData.tableIndexStatistic));
			else 	
			if(rs.getString(2).compareToIgnoreCase("P") == 0)
				c1.setType(new Short(DatabaseMetaData.tableIndexClustered));
			else  c1.setType(new Short(DatabaseMetaData.tableIndexHashed));          		
			
			if(pk)
				c1.setOrdinalPosition(new Short((short)0));
			else 
				c1.setOrdinalPosition(new Short(i));
			

			if (pk == true)
				c1.setColumnName(null);
			else c1.setColumnName(token);
			
			
			// With approximate set, the cardinality comes from HELP column 5. Otherwise it is an
			// exact COUNT(*) run once for every row added.
			if (approximate) 
				retvalh = rs.getInt(5);
			else {
				retvalh=getRowCount(schema, table);
			}
			c1.setCardinality(new Integer(retvalh));
			
			// Estimate the number of pages from the row count
			retvalh = retvalh * 14 / 4096;
			if (retvalh < 1) retvalh = 1;
			c1.setPages(new Integer(retvalh)); 
                                 
			return i;
            
	 }

    /**
     * We use this method to retrieve the statistics information needed for obtaining MetaData.
     */
	private int retrieveStatsInfo(ResultSet tempRs, String schema, String table, IndexInfoRows tj) 
						throws SQLException{
		// Each statistics row adds one row with no column name and no ordinal position, followed
		// by one row per column it lists. Every row runs its own COUNT(*).
		int retvalh=0;
		short i = 1;
		String token  = null;
		String tmp_String  = null;
        
		try {
			while (tempRs.next()) {
				i = 1;
				IndexInfoRow c1 = new IndexInfoRow(schema,table);
				tj.addIndexInfoRow(c1);
				c1.setColumnName(null);
				retvalh=getRowCount(schema, table);
				c1.setCardinality(new Integer(retvalh));

				// Estimate the number of pages from the row count
				retvalh = retvalh * 14 / 4096;
				if (retvalh < 1) retvalh = 1;
				c1.setPages(new Integer(retvalh)); 
					
				
				/**Token gives more than 1 column if comma seperated values found.
				 * If so then have to add each column to a seperate IndexInfoRow object 
				 * and add to Result Set
				 */
				if(tempRs.getString(4) != null)
					token = (tempRs.getString(4)).trim();
				if(token != null) {
					int j = token.indexOf(",");
					//	dealing with only one value
					if(j == -1) {
						IndexInfoRow c1a = new IndexInfoRow(schema,table);
						tj.addIndexInfoRow(c1a);                        
						c1a.setColumnName(token);
						c1a.setOrdinalPosition(new Short(i));
						retvalh=getRowCount(schema, table);
						c1a.setCardinality(new Integer(retvalh));						
				
						// Estimate the number of pages from the row count
						retvalh = retvalh * 14 / 4096;
						if (retvalh < 1) retvalh = 1;
						c1a.setPages(new Integer(retvalh)); 
						i++;
					} // if(j== -1)
					else {
						// dealing with a comma delimited list of values
						// must loop.
						if(j != -1) {
							boolean done,lastone;
							int startpos ;
							done = false;
							lastone = false;
							startpos = 0;
							while (!done) {
								if (!lastone) {
									tmp_String = token.substring(startpos, j);
									startpos = j+1;
									j = token.indexOf(",",startpos);
									if (j == -1) {
										done = false;
										lastone = true;
									}
								}
								else {
									if (lastone) {
										if (startpos < token.length()) {
											tmp_String = token.substring(startpos);
											done = true;
										}
										else {done = true; break;}                                           
									}
								}
								
								IndexInfoRow c2 = new IndexInfoRow(schema,table);
								tj.addIndexInfoRow(c2); 
								
								c2.setColumnName(tmp_String);
								c2.setOrdinalPosition(new Short(i));
								retvalh=getRowCount(schema, table);
								c2.setCardinality(new Integer(retvalh));								
				
								// Estimate the number of pages from the row count
								retvalh = retvalh * 14 / 4096;
								if (retvalh < 1) retvalh = 1;
								c2.setPages(new Integer(retvalh)); 
								i++;
							}
						}                                          
						
					}
				}
			}//end while
			
			tempRs.close();
		}catch(Exception e){
			
			ComUtil.ThrowExcp(222,
					(ErrorMessage.Format2(ErrorMessage.messages.getString("TJ214"),
							String.valueOf(i),
							String.valueOf(0))) +
							e.getMessage());
		}
		// This returns the number of rows added, statistic and column rows alike. The caller uses
		// it as the result's row count.
		return tj.getRowCount();
	}

	/* Wraps a database object name in double quotes, doubling any embedded quote */
	private String quoteIdentifier(String name) {
		// The name is trimmed and embedded double quotes are doubled, so a"b becomes "a""b". A
		// null name throws NullPointerException.
		return "\"" + name.trim().replaceAll("\"", "\"\"") + "\"";
	}

	 /* getting information for cardinality */
	private int getRowCount(String schema, String table) throws SQLException{
		int rowCount=0;
		ResultSet tmpRS;
		Statement tmpStmt = null;
		String sqlBegin="";
		String sql="";
		
		try {
			if (schema != null && !schema.equals("")) {
				// LOCKING ... FOR ACCESS asks for an access lock, so the count can read while
				// other sessions hold write locks.
				sql = sqlBegin + " LOCKING " + quoteIdentifier(schema)+"."+ quoteIdentifier(table);
				sql += " FOR ACCESS SELECT COUNT(*) FROM " + quoteIdentifier(schema)+"."+ quoteIdentifier(table);
			} else {
				sql = sqlBegin + " LOCKING " + quoteIdentifier(table);
				sql += " FOR ACCESS SELECT COUNT(*) FROM " + quoteIdentifier(table) ;
			}
			
			tmpStmt = connection.createStatement(); 
			tmpRS = tmpStmt.executeQuery(sql);
			tmpRS.next();
			rowCount = tmpRS.getInt(1);
			tmpStmt.close();
			tmpRS.close();
		}catch (SQLException sqle) {
			// Only error 5341 is tolerated, and the cardinality stays 0. The statement is closed
			// again in finally, which also covers the error path.
			if(sqle.getErrorCode() == TDAT_NOSTATSFORVOLATILETABLE){
				/* Cardinality stays zero */
				
			}
			else throw(sqle);
		}
		finally {
		    try{
			if(tmpStmt != null)
			    tmpStmt.close();
		    }catch(SQLException e){}
		}
		
		return rowCount;
	}
	
	/**
     * <P>Does a database support a result set type?.
     *
     * @param type - defined in java.sql.ResultSet
     *
     * @return true if so
     */
	public boolean supportsResultSetType(int type) throws SQLException
	{	    
	    // Scroll-insensitive result sets depend on the session's positioning support. Forward-only
	    // is always supported, and any other type is not.
	    switch(type) {
		case ResultSet.TYPE_FORWARD_ONLY:
	 	    return true;
		case ResultSet.TYPE_SCROLL_INSENSITIVE:
			return ( ( ( TeraLocalConnection )connection ).getTDSession()
                    .isPositioningSupported());
		default:
			return false;
	    }
	}
	
	/**
     * <P>Does a database support a concurrency type in combination 
	 * with TYPE.
     *
     * @param type defined in java.sql.ResultSet
     * @param concurrency type defined in java.sql.ResultSet
	 * 
     * @return true if so
     *
     * @see Connection
	 */
	public boolean supportsResultSetConcurrency(int type, int concurrency) 
	throws SQLException 
	{
		/* DBC does not support updateable and/ or
		Insensitive result sets. */
		return false;
	}

	/**
     * <P>Are updates made by the owner visible?.
     *
     * @param type -result set types defined in java.sql.ResultSet
     *
     * @return true if so
     */
	public boolean ownUpdatesAreVisible(int type) throws SQLException 
	{
		return false ;
	}
	
	/**
     * <P>Are deletes made by the owner visible?.
     *
     * @param type -result set types defined in java.sql.ResultSet
     *
     * @return true if so
     */
	public boolean ownDeletesAreVisible(int type) throws SQLException 
	{
		return false ;
	}

	/**
     * <P>Are inserts made by the owner visible?.
     *
     * @param type -result set types defined in java.sql.ResultSet
     *
     * @return true if so
     */
	public boolean ownInsertsAreVisible(int type) throws SQLException 
	{
		return false ;
	}
	
	
	/**
     * <P>Are updates made visible for others ?.
     *
     * @param type -result set types defined in java.sql.ResultSet
     *
     * @return true if so
     */
	public boolean othersUpdatesAreVisible(int type) throws SQLException 
	{
		return false ;
	}
	
	/**
     * <P>Are deletes made visible for others ?.
     *
     * @param type -result set types defined in java.sql.ResultSet
     *
     * @return true if so
     */
	public boolean othersDeletesAreVisible(int type) throws SQLException 
	{
		return false ;
	}
	
	/**
     * <P>Are inserts made visible by others ?.
     *
     * @param type -result set types defined in java.sql.ResultSet
     *
     * @return true if so
     */
	public boolean othersInsertsAreVisible(int type) throws SQLException 
	{
		return false ;
	}	

	/**
     * <P>Are updates detected?.
     *
     * @param type -result set types defined in java.sql.ResultSet
     *
     * @return true if so
     */
	public boolean updatesAreDetected(int type) throws SQLException 
	{
		return false ;
	}
	
	/**
     * <P>Are deletes detected?.
     *
     * @param type -result set types defined in java.sql.ResultSet
     *
     * @return true if so
     */
	public boolean deletesAreDetected(int type) throws SQLException 
	{
		return false ;
	}	

	/**
     * <P>Are inserts detected?.
     *
     * @param type -result set types defined in java.sql.ResultSet
     *
     * @return true if so
     */
	public boolean insertsAreDetected(int type) throws SQLException 
	{
		return false ;
	}	
	
	/**
     * <P>Are batch updates supported?.
     *
     * @return true if so
     */
	public boolean supportsBatchUpdates() throws SQLException 
	{
		return true;
	}

	/**
     * <P>Get a description of the user-defined types defined in a 
	 * particular schema.  Schema specific UDTs may have type
	 * JAVA_OBJECT, STRUCT,	or DISTINCT.
     *
	 * <P>Only types matching the catalog, schema, type name and type
	 * criteria are returned.  They are ordered by:
	 *  <OL>
     *  <LI> <B>DATA_TYPE</B>
	 *  <LI> <B>TYPE_SCHEM</B>
     *  <LI>  <B> TYPE_NAME</B>
	 *  </OL>
     *
	 * <P>Each type description has the following columns:
	 *  <OL>
	 *	<LI><B>TYPE_CAT</B> String => the type's catalog (may be null)
	 *  <LI><B>TYPE_SCHEM</B> String => type's schema (may be null)
	 *  <LI><B>TYPE_NAME</B> String => type name
	 *  <LI><B>CLASS_NAME</B> String => Java class name
     *  <LI><B>DATA_TYPE</B> String => type value defined in 
	   * java.sql.Types.  One of JAVA_OBJECT, STRUCT, or DISTINCT
	 *  <LI><B>REMARKS</B> String => explanatory comment on the type
	 *  <LI><B>BASE_TYPE</B> short => type code of the source type of a
     *  DISTINCT type or the type that implements the user generated
     *   reference type of the SELF_REFERENCING_COLUMN of a structured type
     *  as defined in java.sql.Types (null if DATA_TYPE is not DISTINCT or not
	 *  STRUCT with REFERENCE_GENERATION = USER_DEFINED)
     * </OL>
	 *
	 * <P><B>Note:</B> If the driver does not support UDTs, an empty
	 * result set is returned.
	 *
	 * @param catalog a catalog name; "" retrieves those without a
	 * catalog; null means drop catalog name from the selection criteria
	 * @param schemaPattern a schema name pattern; "" retrieves those
	 * without a schema
	 * @param typeNamePattern a type name pattern; may be a fully
	 * qualified name
     * @param types a list of user-named types to include (JAVA_OBJECT,
	 * STRUCT, or DISTINCT); null returns all types
     * @return ResultSet - each row is a type description
     */

    public ResultSet getUDTs(String catalog, String schemaPattern,  
		 String typeNamePattern, int[] types) throws SQLException 
	{
		/* statement for this metadata query*/
		Statement stmt ;
		/* resultset for this metadata query*/
		ResultSet prs ;
		
		/* escaping single quotes */
        if (schemaPattern != null) {
        	schemaPattern = schemaPattern.replaceAll("'", "''");
        }
        if (typeNamePattern != null) {
        	typeNamePattern = typeNamePattern.replaceAll("'", "''");
		}
        
        // create statement
		stmt = connection.createStatement();

		//If typeNamePattern contains a schema name
		//eg: typeNamePattern = "SchemaName.mypoint";
		if (typeNamePattern != null){
			// A qualified name is split at its first dot into schema and type. For example,
			// "S1.Point" gives schema "S1" and type "Point", replacing any schema argument.
			int location = typeNamePattern.indexOf(".");
			boolean isIn =(location==-1? false:true);
			if (isIn ==true ){
				String schemaUDT = typeNamePattern.substring(0, location);
				String typeNameUDT = typeNamePattern.substring(location+1);
				schemaPattern = schemaUDT;
				typeNamePattern = typeNameUDT;
			}
		}
		String sql = "";

		// Releases before R61 get an empty result that still has the JDBC getUDTs columns.
		if (DBCRelease<R61){
			sql = "select "+
			" CAST(NULL AS VARCHAR(30)) AS TYPE_CAT, "+
			" CAST(NULL AS VARCHAR(30)) AS TYPE_SCHEM, "+
			" CAST(NULL AS VARCHAR(30)) AS TYPE_NAME, "+
			"CAST(NULL AS VARCHAR(30)) AS CLASS_NAME, "+
			" CAST(NULL AS INT) AS DATA_TYPE, "+
			" CAST(NULL AS VARCHAR(30)) AS REMARKS, "+
			" CAST (NULL AS SMALLINT) AS BASE_TYPE "+
			"  where 1 = 0";
		}
		else{
			sql = "select distinct "+	
			"cast (null as varchar(30)) as TYPE_CAT, "+
			"trim (t.DatabaseName) as TYPE_SCHEM, "+
			"trim (t.TableName) as TYPE_NAME, "+
			"cast ((CASE u.TypeKind WHEN 'D' THEN "+
			"(CASE WHEN c1.ColumnType IS NULL THEN "+
			caseJavaClassNames("c.ColumnType")+
			" ELSE "+
			caseJavaClassNames("c1.ColumnType")+" END)"+
			" WHEN 'S' THEN "+
			caseJavaClassNames("c1.ColumnType")+
			" ELSE NULL END) as varchar(30)) as CLASS_NAME,"+
			" cast (" + caseUDTSQLTypes("u.TypeKind") +" as int) as DATA_TYPE,"+
			" cast (t.CommentString as varchar(256)) as REMARKS,"+
			" cast (" + caseUDTSrcType2("u.TypeKind", "c.ColumnType")+" as smallint) as BASE_TYPE"+
			" from DBC.Tables t, DBC.UDTInfo u, DBC.Columns c"+
			" left outer join ((DBC.Columns c1 join DBC.Columns c2 on c1.TableName=c2.TableName"+
			" and c1.ColumnName='RETURN' and c1.ColumnType <> 'UT')"+
			" join (DBC.UDTTransform r join DBC.UDFInfo f on r.FromSQLRoutineId=f.FunctionId) on c1.TableName=f.FunctionName)"+
			" on c.TableName=c2.ColumnUDTName"+
			" where (t.DatabaseName = c.DatabaseName and t.TableName = c.TableName"+
			" and t.TableName = u.TypeName and t.TableKind = 'U')";

			/* Filter on schema pattern.*/
			if (schemaPattern != null) {
				sql += " and upper(trim(t.DatabaseName)) like upper(trim(\'" +
				schemaPattern+"\'))";
			}

			/* Filter on type name pattern.*/
			if (typeNamePattern != null) {
				sql += " and upper(trim(t.TableName)) like upper(trim(\'" +
				typeNamePattern+"\'))";
				// The type-kind restriction is added only when a type name pattern is given. With
				// no pattern, both kinds are returned whatever types holds.
				sql += " and " + buildTypeString(types);
			}
			sql+=" order by DATA_TYPE, TYPE_SCHEM, TYPE_NAME";
		}
	
		prs = stmt.executeQuery(sql);

		((TeraResultSet) prs).setMetadataRS(true);
		
		return prs;
	}

    /**
     * <P>Retrieves the connection that produced this metadata object.
     */
	public Connection getConnection() throws SQLException
	{
		return (connection);
	}
	
	/**
	 * Retrieves whether this TeraDatabase supports savepoints.
	 */
	public boolean supportsSavepoints() throws SQLException {
		return false;
	}
	
	/**
	 * Retrieves whether this TeraDatabase supports named parameters to callable statements.
	 */
	public boolean supportsNamedParameters() throws SQLException {
		return false;
	}
	
	/**
	 * Retrieves whether multiple ResultSet objects may be returned.
	 */
	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}
	
	/**
	 * Retrieves whether auto-generated keys can be retrieved
	 */
	public boolean supportsGetGeneratedKeys() throws SQLException {
                if(((TeraLocalConnection)connection).getTDSession().generatedKeysSupported()){
                    return true;
                }
		return false;
	}
	
	/**
	 * Retrieves a description of the user-defined type (UDT) hierarchies
	 * defined in a particular schema in this TeraDatabase.
	 */
	public ResultSet getSuperTypes(String catalog, String schemaPattern,
	  		String typeNamePattern) throws SQLException {
		/* escaping single quotes */
        if (schemaPattern != null) {
        	schemaPattern = schemaPattern.replaceAll("'", "''");           
            
        }
        if (typeNamePattern != null) {
        	typeNamePattern = typeNamePattern.replaceAll("'", "''");
		}                   																		   
		String sql = "select "+
			"cast(null as VARCHAR(30)) as TYPE_CAT, "+
	        "cast(null as VARCHAR(30)) as TYPE_SCHEM, "+
	        "cast(null as VARCHAR(30)) as TYPE_NAME, "+
		    "cast(null as VARCHAR(30)) as SUPERTYPE_CAT, "+
			"cast(null as VARCHAR(30)) as SUPERTYPE_SCHEM, "+
			"cast(null as VARCHAR(30)) as SUPERTYPE_NAME "+
			"where 1 = 0";  

		Statement st = connection.createStatement();

		ResultSet rs = st.executeQuery(sql);

		((TeraResultSet) rs).setMetadataRS(true);
		return rs;
	}

	/**
	 * Retrieves a description of the table hierarchies defined in a 
	 * particular schema in this TeraDatabase.
	 */
	public ResultSet getSuperTables(String catalog, String schemaPattern,
	  		String tableNamePattern) throws SQLException {
		/* escaping single quotes */
        if (schemaPattern != null) {
        	schemaPattern = schemaPattern.replaceAll("'", "''");
            
        }
        if (tableNamePattern != null) {
        	tableNamePattern = tableNamePattern.replaceAll("'", "''");
		}
         																		   
		String sql = "select "+
			"cast(null as VARCHAR(30)) as TABLE_CAT, "+
	        "cast(null as VARCHAR(30)) as TABLE_SCHEM, "+
	        "cast(null as VARCHAR(30)) as TABLE_NAME, "+
		    "cast(null as VARCHAR(30)) as SUPERTABLE_NAME "+
			"where 1 = 0";  
			
		Statement st = connection.createStatement();

		ResultSet rs = st.executeQuery(sql);

		((TeraResultSet) rs).setMetadataRS(true);
		return rs;
	}
	
	/**
	 * Retrieves a description of the given attribute of the given
	 * type for a user-defined type (UDT) that is available in the 
	 * given schema and catalog.
	 *
	 * <P>Descriptions are returned only for attributes of UDTs
	 * matching the catalog, schema, type, and attribute name 
	 * criteria. They are ordered by:
	 *  <OL>
	 *  <LI> <B>TYPE_SCHEM</B>
     *  <LI>  <B> TYPE_NAME</B>
     *  <LI> <B>ORDINAL_POSITION</B>
	 *  </OL>
     *
	 * <P>Each type description has the following columns:
	 *  <OL>
	 *	<LI><B>TYPE_CAT</B> String => the type's catalog (may be null)
	 *  <LI><B>TYPE_SCHEM</B> String => type's schema (may be null)
	 *  <LI><B>TYPE_NAME</B> String => type name
	 *  <LI><B>ATTR_NAME</B> String => attribute name
     *  <LI><B>DATA_TYPE</B> String => attribute type SQL type 
	 * from java.sql.Types
	 *  <LI><B>ATTR_TYPE_NAME</B> String => Data source dependent 
	 * type name. For a UDT, the type name is fully qualified
	 * exposed for this attribute
	 *  <LI><B>ATTR_SIZE</B> int => column size.  For char or date
	 *	    types this is the maximum number of characters, for numeric or
	 *	    decimal types this is precision.
	 *  <LI><B>DECIMAL_DIGITS</B> int => the number of fractional digits
	 *  <LI><B>NUM_PREC_RADIX</B> int => Radix (typically either 10 or 2)
	 *  <LI><B>NULLABLE</B> int => is NULL allowed
	 *      <UL>
     *      <LI> attributeNoNulls - might not allow 
	 *	<code>NULL</code> values
     *      <LI> attributeNullable - definitely allows 
	 *	<code>NULL</code> values
     *      <LI> attributeNullableUnknown - nullability unknown
     *      </UL>
	 *  <LI><B>REMARKS</B> String =>  comment describing 
	 * column (may be null)
     *  <LI><B>ATTR_DEF</B> String => default value (may be null)
	 *  <LI><B>SQL_DATA_TYPE</B> int => reserved for future use
	 *  <LI><B>SQL_DATETIME_SUB</B> int => reserved for future use
	 *  <LI><B>CHAR_OCTET_LENGTH</B> int => for char types the
     *       maximum number of bytes in the column
     *  <LI><B>ORDINAL_POSITION</B> int	 => index of attribute in the 
	 * UDT (starting at 1)
     *  <LI><B>IS_NULLABLE</B> String => "NO" means column definitely
     *     does not allow NULL values; "YES" means the column might 
	 * allow NULL values.	An empty String means unknown
	 *  <LI><B>SCOPE_CATALOG</B> String => catalog of table is the 
	 * scope of a reference attribute (null if DATA_TYPE isn't REF)
     *  <LI><B>SCOPE_SCHEMA</B> String => schema of table is the 
	 * scope of a reference attribute (null if the DATA_TYPE isn't REF)
     *  <LI><B>SCOPE_TABLE</B> String => table name that this the 
	 * scope of a reference attribure (null if the DATA_TYPE isn't REF)
     *  <LI><B>SOURCE_DATA_TYPE</B> short => source type of a distinct
     *  type or user-generated Ref type, SQL type from
     *  java.sql.Types (null if DATA_TYPE is not DISTINCT or user-generated
     * REF)
	 *  </OL>
	 *
	 * <P><B>Note:</B> If the driver does not support attributes, an
	 * empty result set is returned.
	 *
	 * @param catalog a catalog name; "" retrieves those without a
	 * catalog; null means drop catalog name from the selection criteria
	 * @param schemaPattern a schema name pattern; "" retrieves those
	 * without a schema
	 * @param typeNamePattern a type name pattern; may be a fully
	 * qualified name
	 * @param attributeNamePattern an attribute name pattern
	 * @return ResultSet - each row is a type description
	 */
	public ResultSet getAttributes(String catalog,
										  String schemaPattern,
										  String typeNamePattern,     
										  String attributeNamePattern)
		throws SQLException
	{
		/* escaping single quotes */
        if (schemaPattern != null) {
        	schemaPattern = schemaPattern.replaceAll("'", "''");
            
        }
        if (typeNamePattern != null) {
        	typeNamePattern = typeNamePattern.replaceAll("'", "''");
		}

          if (attributeNamePattern != null) {
        	attributeNamePattern = attributeNamePattern.replaceAll("'", "''");
		}
		StringBuffer sb;
		
		String sql;

		Statement st = connection.createStatement();

		// Releases before R61 get an empty result with the 21 JDBC getAttributes columns.
		if (DBCRelease<R61){
			sql = "SELECT "+
			"CAST(NULL AS VARCHAR(30)) AS TYPE_CAT, "+
			"CAST(NULL AS VARCHAR(30)) AS TYPE_SCHEM, "+
			"CAST(NULL AS VARCHAR(30)) AS TYPE_NAME, "+
			"CAST(NULL AS VARCHAR(30)) AS ATTR_NAME, "+
			"CAST(NULL AS INTEGER) AS DATA_TYPE, "+
			"CAST(NULL AS VARCHAR(30)) AS ATTR_TYPE_NAME, "+
			"CAST(NULL AS INTEGER) AS ATTR_SIZE, "+
			"CAST(NULL AS INTEGER) AS DECIMAL_DIGITS, "+
			"CAST(NULL AS INTEGER) AS NUM_PREC_RADIX, "+
			"CAST(NULL AS INTEGER) AS NULLABLE, "+
			"CAST(NULL AS VARCHAR(300)) AS REMARKS, "+
			"CAST(NULL AS VARCHAR(30)) AS ATTR_DEF, "+
			"CAST(NULL AS INTEGER) AS SQL_DATA_TYPE, "+
			"CAST(NULL AS INTEGER) AS SQL_DATETIME_SUB, "+
			"CAST(NULL AS INTEGER) AS CHAR_OCTET_LENGTH, "+
			"CAST(NULL AS INTEGER) AS ORDINAL_POSITION, "+
			"CAST(NULL AS VARCHAR(3)) AS IS_NULLABLE, "+
			"CAST(NULL AS VARCHAR(30)) AS SCOPE_CATALOG, "+
			"CAST(NULL AS VARCHAR(30)) AS SCOPE_SCHEMA, "+
			"CAST(NULL AS VARCHAR(30)) AS SCOPE_TABLE, "+
			"CAST(NULL AS SMALLINT) AS SOURCE_DATA_TYPE "+
			"WHERE 1 = 0" ;
		}
		else{
		sb = new StringBuffer();
		sb.append( "select distinct "); 
		sb.append("cast (null as varchar(30)) as TYPE_CAT, "); 
		sb.append("trim (c.DatabaseName) as TYPE_SCHEM, "); 
		sb.append("trim (c.TableName) as TYPE_NAME, "); 
		sb.append("trim (c.ColumnName) as ATTR_NAME, "); 
		sb.append("cast (" );sb.append( caseJDBCTypes("c.ColumnType", "u.TypeKind" )); 
		sb.append(" as int) as DATA_TYPE, "); 
		sb.append("trim (");sb.append( caseTeradataTypeNames("c.ColumnType", "c.ColumnUDTName" )); 
		sb.append(") as ATTR_TYPE_NAME, "); 
		sb.append("cast (");sb.append( caseDisplaySize("c.ColumnType", "c.DecimalTotalDigits", "c.ColumnLength" )); 
		sb.append(" as int) as ATTR_SIZE, "); 
		sb.append("cast (c.DecimalFractionalDigits as int) as DECIMAL_DIGITS, "); 
		sb.append("cast (10 as int) as NUM_PREC_RADIX, "); 
		sb.append("cast (");sb.append( caseAttributeNullable("c.Nullable" )); 
		sb.append(" as int) as NULLABLE, "); 
		sb.append("cast (c.CommentString as varchar(256)) as REMARKS, "); 
		sb.append("trim (c.DefaultValue) as ATTR_DEF, "); 
		sb.append("cast (null as int) as SQL_DATA_TYPE, "); 
		sb.append("cast (null as int) as SQL_DATETIME_SUB, "); 
		sb.append("cast (");sb.append( caseCharOctetLength("c.ColumnType", "c.ColumnLength" )); 
		sb.append(" as int) as CHAR_OCTET_LENGTH, "); 
		// ORDINAL_POSITION is numbered across the whole result in schema, type and attribute-name
		// order, not restarted for each type.
		sb.append("cast (ROW_NUMBER() OVER (order by TYPE_SCHEM ASC, TYPE_NAME ASC, ATTR_NAME ASC) "); 
		sb.append("as int) as ORDINAL_POSITION, "); 
		sb.append("trim (");sb.append( caseIsNullable("c.Nullable" )); 
		sb.append(") as IS_NULLABLE, "); 
		sb.append("cast (null as varchar(30)) as SCOPE_CATALOG, "); 
		sb.append("cast (null as varchar(30)) as SCOPE_SCHEMA, "); 
		sb.append("cast (null as varchar(30)) as SCOPE_TABLE, "); 
		sb.append("cast (" );sb.append( caseUDTSrcType1("c.ColumnType", "u.TypeKind", "c2.ColumnType" )); 
		sb.append(" as smallint) as SOURCE_DATA_TYPE "); 
		sb.append("from DBC.Tables t, DBC.UDTInfo u, DBC.Columns c ");
		sb.append("left outer join ");
		sb.append("(DBC.Columns c2 join DBC.UDTInfo u2 on c2.TableName = u2.TypeName and u2.TypeKind = 'D') "); 
		sb.append("on c.columnUDTname = c2.tablename ");
		sb.append("where (c.DatabaseName = t.DatabaseName and c.TableName = t.TableName ");
		// Non-UDT attributes are matched through the type's own columns. UDT-typed attributes are
		// matched through their UDT name.
		sb.append("and ((c.TableName = u.TypeName and c.columntype <> 'UT') or ");
		sb.append("(c.columnUDTname = u.typename and c.columntype='UT')) ");
		sb.append("and t.TableKind = 'U') ");

		/*Filter on schema pattern.*/
		if (schemaPattern != null) {
			sb.append("and upper(trim(c.DatabaseName)) "); 
			sb.append("like upper(trim(\'"); 
			sb.append(schemaPattern); 
			sb.append("\')) "); 
			}

		/*Filter on type name pattern.*/
		if (typeNamePattern != null) {
			sb.append("and upper(trim(c.TableName)) "); 
			sb.append("like upper(trim(\'"); 
			sb.append(typeNamePattern); 
			sb.append("\')) "); 
		}

		/*Filter on attribute name pattern.*/
		if (attributeNamePattern != null) {
			sb.append("and upper(trim(c.ColumnName)) "); 
			sb.append("like upper(trim(\'"); 
			sb.append(attributeNamePattern); 
			sb.append("\')) "); 
		}
		sb.append("order by TYPE_SCHEM, TYPE_NAME, ORDINAL_POSITION ");
		sql=sb.toString();

		}

		ResultSet rs = st.executeQuery(sql);

		((TeraResultSet) rs).setMetadataRS(true);
		
		return rs;
	}

	/**
	 * Retrieves whether this TeraDatabase supports the given
	 * result set holdability.
	 * @param holdability - one of the following <code>ResultSet</code>
	 * constants: <code>ResultSet.HOLD_CURSORS_OVER_COMMIT<code>
     * <code>ResultSet.CLOSE_CURSORS_AT_COMMIT</code>
	 */
	public boolean supportsResultSetHoldability(int holdability) 
	throws SQLException {
		// Only HOLD_CURSORS_OVER_COMMIT is reported as supported, matching
		// getResultSetHoldability.
		if(holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT ){
			return true;
		}
		return false;
	}

	/**
	 * Retrieves the default holdability of this TeraDatabase object.
	 */
	public int getResultSetHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT ;
	}
	
	/**
	 * Retrieves the major version number of the underlying database.
	 */
	public int getDatabaseMajorVersion() throws SQLException {
		 
		 // The minor version is the release divided by 10 with integer division, so R51 gives 5
		 // and R62 gives 6.
		 return DBCVersion; 
	}
	
	/**
	 * Retrieves the minor version number of the underlying database.
	 */
	public int getDatabaseMinorVersion() throws SQLException {
	// releases are stored as 10, 20, 30 ...
		return DBCRelease/10; 
	}
	
	/**
	 * Retrieves the major JDBC version number for this driver.
	 */
	public int getJDBCMajorVersion() throws SQLException {
		return 2; 
	}
	
	/**
	 * Retrieves the minor JDBC version number for this driver.
	 */
	public int getJDBCMinorVersion() throws SQLException {  
		return 1; 
	}
	
	/**
	 * Indicates whether the SQLSTATE returned by SQLException.getSQLState
	 * is X/Open (now known as Open Group) SQL CLI or SQL99.
	 */
	public int getSQLStateType() throws SQLException {
		return  DatabaseMetaData.sqlStateSQL99;
	}
	
	/**
	 * Indicates whether updates made to a LOB are made on a copy or directly 
	 * to the LOB.
	 */
	public boolean locatorsUpdateCopy() throws SQLException {
		return true;
	}
	
	/**
	 * Indicates whether this TeraDatabase supports statement pooling.
	 */
	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	
	/** 
		Make many of the queries use the same case statement for JDBC data types.
	*/
	public String caseJDBCTypes(String column, String udtTypeKind){
		// This maps Teradata type codes to java.sql.Types values. A 'UT' code is further split by
		// type kind into DISTINCT or STRUCT, and unknown codes give OTHER. When udtTypeKind is
		// null, the text "CASE null" never matches, so UT maps to OTHER.
		return new StringBuffer().append("(CASE ")
			.append(column)
			.append(" WHEN 'AT' THEN ").append(Types.TIME)
			.append( " WHEN 'BF' THEN ").append(Types.BINARY)
			.append( " WHEN 'BO' THEN ").append(Types.BLOB)
			.append( " WHEN 'BV' THEN ").append(Types.VARBINARY)
			.append( " WHEN 'CF' THEN ").append(Types.CHAR)
			.append( " WHEN 'CO' THEN ").append(Types.CLOB)
			.append( " WHEN 'CV' THEN ").append(Types.VARCHAR)
			.append( " WHEN 'D' THEN " ).append(Types.DECIMAL)
			.append( " WHEN 'DA' THEN ").append(Types.DATE)
			.append( " WHEN 'F' THEN ") .append(Types.FLOAT)
			.append( " WHEN 'I1' THEN ").append(Types.TINYINT)
			.append( " WHEN 'I2' THEN ").append(Types.SMALLINT)
			.append( " WHEN 'I' THEN ") .append(Types.INTEGER)
			.append( " WHEN 'SZ' THEN ").append(Types.TIMESTAMP) 
            .append( " WHEN 'TS' THEN ").append(Types.TIMESTAMP)   
			.append( " WHEN 'TZ' THEN ").append(Types.TIME)		
			 // user defined types
			.append(" WHEN 'UT' THEN ").append("(CASE ").append(udtTypeKind)
			.append(" WHEN 'D' THEN ").append(Types.DISTINCT)
			.append(" WHEN 'S' THEN ").append(Types.STRUCT)
			.append(" ELSE ").append(Types.OTHER).append(" END)").append(" ELSE ")
			.append(Types.OTHER).append(" END)").toString();
		
	}

	/**
	 * Called in getUDTs
	 * @param udtTypeKind
	 * @return String sql subquery
	 */
	public String caseUDTSQLTypes(String udtTypeKind ){
		return new StringBuffer().append(" (CASE ")
			.append(udtTypeKind)
			.append(" WHEN 'D' THEN ").append(java.sql.Types.DISTINCT)
			.append(" WHEN 'S' THEN ").append(java.sql.Types.STRUCT)
			.append(" END) ").toString();
	}

	//Called in getAttributes
	public String caseUDTSrcType1(String columnType, String udtTypeKind, String udtColumnType){
		return new StringBuffer().append("(CASE ").append(columnType)
			.append(" WHEN 'UT' THEN ").append("(CASE ").append(udtTypeKind)
			.append(" WHEN 'D' THEN ").append(caseJDBCTypes(udtColumnType, null))
			.append(" ELSE NULL").append(" END)").append(" ELSE NULL")
			.append(" END)").toString();
	}

	//Called in getUDTs
	public String caseUDTSrcType2(String udtTypeKind, String columnType){
		return new StringBuffer().append(" (CASE ").append(udtTypeKind)
			.append("  WHEN 'D' THEN ").append(caseJDBCTypes(columnType, null))
			.append("  ELSE NULL").append(" END) ").toString();
	}

	//Called in getAttributes
	public String caseAttributeNullable(String column ){
		return new StringBuffer().append(" (CASE ").append(column)
			.append("  WHEN 'Y' THEN ").append(DatabaseMetaData.attributeNullable)
			.append("  WHEN 'N' THEN ").append(DatabaseMetaData.attributeNoNulls)
			.append("  ELSE ").append(DatabaseMetaData.attributeNullableUnknown)
			.append(" END) ").toString();
	}

	//Called in getAttributes 
	public String caseIsNullable(String column ){
		return new StringBuffer().append(" (CASE ").append(column)
			.append("  WHEN 'Y' THEN 'YES'")
			.append("  WHEN 'N' THEN 'NO'")
			.append("  ELSE ''")
			.append(" END) ").toString();
	}

	//Called in getAttributes
	public String caseCharOctetLength(String columnType, String columnLength){
		return new StringBuffer().append("(CASE ").append(columnType)
			.append(" WHEN 'CF' THEN ").append(columnLength)
			.append(" WHEN 'CV' THEN ").append(columnLength)
			.append(" ELSE NULL").append(" END)").toString();
	}
	
	/** 
	Builds the UDT kind restriction for the requested types.
	*/
	public String buildTypeString( int[] types ) 
	{ 
		// A null types array selects both kinds. Any value other than DISTINCT or STRUCT only sets
		// getUnknown, which adds nothing to the result.
		boolean struct = false;
		boolean distinct = false; 
		boolean getUnknown = false;
		String op = "";

		if (types == null) {
			distinct = true;
			struct = true;
		} else {
			for (int i = 0; i < types.length; i++) {
				if (types[i] == java.sql.Types.DISTINCT) {
					distinct = true;
				} else if (types[i] == java.sql.Types.STRUCT) {
					struct = true;
				} else {
					getUnknown = true;
				}
			}
		}
		if(distinct && !struct)
			op += new StringBuffer().append(op).append("u.TypeKind = 'D'").toString();
		if(!distinct && struct)
			op += new StringBuffer().append(op).append("u.TypeKind = 'S'").toString();
		if(distinct && struct)
			op += new StringBuffer().append(op).append("(u.TypeKind = 'D' or u.TypeKind = 'S')").toString();
		// When neither kind was requested, the restriction compares TypeKind with an empty literal
		// instead of leaving the clause empty, so the trailing AND always has an operand.
		if(!distinct && !struct) {
			op += new StringBuffer().append(op).append("u.TypeKind = ''").toString();
		}
		return op;
	}
	
	/**
	 * Called from getUDTs and used in case statements 
	 * @return String defining the Java Class per Type Teradata type
	 */
	public String caseJavaClassNames(String column){
		return new StringBuffer().append("(CASE ").append(column)
			.append(" WHEN 'AT' THEN 'java.sql.Time'")
			.append(" WHEN 'BO' THEN 'java.sql.Blob'")
			.append(" WHEN 'CF' THEN 'java.lang.String'")
            .append(" WHEN 'CO' THEN 'java.sql.Clob'")
            .append(" WHEN 'CV' THEN 'java.lang.String'")
			.append(" WHEN 'D'  THEN 'java.math.BigDecimal'")
			.append(" WHEN 'DA' THEN 'java.sql.Date'")			
			.append(" WHEN 'F'  THEN 'java.lang.Double'")
			.append(" WHEN 'I1' THEN 'java.lang.Integer'")
			.append(" WHEN 'I2' THEN 'java.lang.Integer'")
			.append(" WHEN 'I'  THEN 'java.lang.Integer'")
			.append(" WHEN 'SZ' THEN 'java.sql.Timestamp'")
			.append(" WHEN 'TS' THEN 'java.sql.Timestamp'")
			.append(" WHEN 'TZ' THEN 'java.sql.Time'")
			.append(" ELSE NULL END)").toString();
	}

	/**	
		Used in case statements to get TYPE_NAME per Type Teradata type
	*/
	public String caseTeradataTypeNames(String column, String udtName){
		// Codes with no entry fall back to the trimmed code itself. UT types are named
		// SYSUDTLIB.<udtName>.
		return new StringBuffer().append("(CASE ").append(column)
			.append(" WHEN 'AT' THEN 'TIME'")
			.append(" WHEN 'BF' THEN 'BYTE'")
			.append(" WHEN 'BO' THEN 'BLOB'")
			.append(" WHEN 'BV' THEN 'VARBYTE'")
			.append(" WHEN 'CF' THEN 'CHAR'")
			.append(" WHEN 'CO' THEN 'CLOB'")
			.append(" WHEN 'CV' THEN 'VARCHAR'")
			.append(" WHEN 'D' THEN 'DECIMAL'")					
			.append(" WHEN 'DA' THEN 'DATE'")
			.append(" WHEN 'DH' THEN 'INTERVAL DAY TO HOUR'")
			.append(" WHEN 'DM' THEN 'INTERVAL DAY TO MINUTE'")
			.append(" WHEN 'DS' THEN 'INTERVAL DAY TO SECOND'")
			.append(" WHEN 'DY' THEN 'INTERVAL DAY'")
			.append(" WHEN 'F' THEN 'FLOAT'")
			.append(" WHEN 'GF' THEN 'GRAPHIC'")
			.append(" WHEN 'GV' THEN 'VARGRAPHIC'")
			.append(" WHEN 'HM' THEN 'INTERVAL HOUR TO MINUTE'")
			.append(" WHEN 'HR' THEN 'INTERVAL HOUR'")
			.append(" WHEN 'HS' THEN 'INTERVAL HOUR TO SECOND'")
			.append(" WHEN 'I1' THEN 'BYTEINT'")
			.append(" WHEN 'I2' THEN 'SMALLINT'")
			.append(" WHEN 'I' THEN 'INTEGER'")
			.append(" WHEN 'MI' THEN 'INTERVAL MINUTE'")
			.append(" WHEN 'MO' THEN 'INTERVAL MONTH'")
			.append(" WHEN 'MS' THEN 'INTERVAL MINUTE TO SECOND'")
			.append(" WHEN 'SC' THEN 'INTERVAL SECOND'")
			.append(" WHEN 'SZ' THEN 'TIMESTAMP WITH TIME ZONE'")
			.append(" WHEN 'TS' THEN 'TIMESTAMP'")
			.append(" WHEN 'TZ' THEN 'TIME WITH TIME ZONE'")		
			.append(" WHEN 'YM' THEN 'INTERVAL YEAR TO MONTH'")
			.append(" WHEN 'YR' THEN 'INTERVAL YEAR'")
			.append(" WHEN 'UT' THEN 'SYSUDTLIB.' || ").append(udtName)
			.append(" ELSE TRIM (").append(column).append(") END)").toString();
	}
	
	/**
	 * Fixed display sizes are 3, 5 and 10 digits for the integer codes, 15 for 'F' and 10 for
	 * 'DA'. Decimals use their total digits, and every other type uses its column length.
	 */
	public String caseDisplaySize(String column, String digitsPrecision, String columnLength){
		return  new StringBuffer().append("(CASE ").append(column)
			.append(" WHEN 'I1' THEN  3")
			.append(" WHEN 'I2' THEN  5")
			.append(" WHEN 'I'  THEN 10")
			.append(" WHEN 'F'  THEN 15")
			.append(" WHEN 'DA' THEN 10")
			.append(" WHEN 'D' THEN ").append(digitsPrecision)
			.append(" ELSE ").append(columnLength).append(" END)").toString();
	}

	
	public String caseYesNo(String column){
		return  new StringBuffer().append("(CASE ").append(column)
			.append(" WHEN 'Y' THEN 'YES'")
			.append(" WHEN 'N' THEN 'NO'")
			.append(" ELSE NULL END)").toString(); 
		
	}

	/**	
		Called in getColumnPrivileges and getTablePrivileges, used in case statements to
		get the privilege name per access right
	*/
	public String casePrivilegeName(String accessRight){
		// Both 'R' and 'S' map to SELECT. Unlisted codes fall back to the trimmed code.
		return new StringBuffer().append("(CASE ").append(accessRight)
			.append(" WHEN 'AE' THEN 'ALTER EXTERNAL PROCEDURE'")
			.append(" WHEN 'AF' THEN 'ALTER FUNCTION'")
			.append(" WHEN 'AN' THEN 'ANY PRIVILEGE'")
			.append(" WHEN 'AP' THEN 'ALTER PROCEDURE'")
			.append(" WHEN 'AS' THEN 'ABORT SESSION'")
			.append(" WHEN 'CA' THEN 'CREATE AUTHORIZATION'")
			.append(" WHEN 'CD' THEN 'CREATE DATABASE'")
			.append(" WHEN 'CE' THEN 'CREATE EXTERNAL PROCEDURE'")
			.append(" WHEN 'CF' THEN 'CREATE FUNCTION'")
			.append(" WHEN 'CG' THEN 'CREATE TRIGGER'")
			.append(" WHEN 'CM' THEN 'CREATE MACRO'")
			.append(" WHEN 'CO' THEN 'CREATE PROFILE'")
			.append(" WHEN 'CP' THEN 'CHECKPOINT'")
			.append(" WHEN 'CR' THEN 'CREATE ROLE'")
			.append(" WHEN 'CT' THEN 'CREATE TABLE'")
			.append(" WHEN 'CU' THEN 'CREATE USER'")
			.append(" WHEN 'CV' THEN 'CREATE VIEW'")
			.append(" WHEN 'D'  THEN 'DELETE'")
			.append(" WHEN 'DA' THEN 'DROP AUTHORIZATION'")
			.append(" WHEN 'DD' THEN 'DROP DATABASE'")
			.append(" WHEN 'DF' THEN 'DROP FUNCTION'")
			.append(" WHEN 'DG' THEN 'DROP TRIGGER'")
			.append(" WHEN 'DM' THEN 'DROP MACRO'")
			.append(" WHEN 'DO' THEN 'DROP PROFILE'")
			.append(" WHEN 'DP' THEN 'DUMP'")
			.append(" WHEN 'DR' THEN 'DROP ROLE'")
			.append(" WHEN 'DT' THEN 'DROP TABLE'")
			.append(" WHEN 'DU' THEN 'DROP USER'")
			.append(" WHEN 'DV' THEN 'DROP VIEW'")
			.append(" WHEN 'E'  THEN 'EXECUTE MACRO'")
			.append(" WHEN 'EF' THEN 'EXECUTE FUNCTION'")
			.append(" WHEN 'I'  THEN 'INSERT'")
			.append(" WHEN 'IX' THEN 'INDEX'")
			.append(" WHEN 'HR' THEN 'HUT RELEASE LOCK'")
			.append(" WHEN 'MR' THEN 'MONITOR RESOURCE'")
			.append(" WHEN 'MS' THEN 'MONITOR SESSION'")
			.append(" WHEN 'PC' THEN 'CREATE PROCEDURE'")
			.append(" WHEN 'PD' THEN 'DROP PROCEDURE'")
			.append(" WHEN 'PE' THEN 'EXECUTE PROCEDURE'")
			.append(" WHEN 'R'  THEN 'SELECT'")
			.append(" WHEN 'RF' THEN 'REFERENCE'")
			.append(" WHEN 'RS' THEN 'RESTORE'")			
			.append(" WHEN 'S'  THEN 'SELECT'")
			.append(" WHEN 'SS' THEN 'SET SESSION RATE'")
			.append(" WHEN 'SR' THEN 'SET RESOURCE RATE'")
			.append(" WHEN 'U'  THEN 'UPDATE'")
			.append(" WHEN 'UU' THEN 'UDT USAGE'")
			.append(" WHEN 'UT' THEN 'UDT TYPE'")
			.append(" WHEN 'UM' THEN 'UDT METHOD'")
			.append(" WHEN 'WL' THEN 'WRITE LOCK'")
			.append(" ELSE TRIM (").append(accessRight).append(") END)").toString();
	}

    //Methods specific to JDBC 4

    public java.sql.RowIdLifetime getRowIdLifetime() throws SQLException {
        return java.sql.RowIdLifetime.ROWID_UNSUPPORTED;
    }

    /** The schemas (databases) whose names match schemaPattern; catalogs are not supported. */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        if (schemaPattern == null)
            return getSchemas();
        java.sql.PreparedStatement ps = connection.prepareStatement(
                " SELECT TRIM(DATABASENAME) AS TABLE_SCHEM, CAST(null AS varchar(30)) AS TABLE_CATALOG"
                + " FROM DBC.DATABASES WHERE DATABASENAME LIKE ? ORDER BY DATABASENAME;");
        ps.setString(1, schemaPattern);
        ResultSet rs = ps.executeQuery();
        ((TeraResultSet) rs).setMetadataRS(true);
        return rs;
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return false;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("getClientInfoProperties");
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("getFunctions");
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("getFunctionColumns");
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("getPseudoColumns");
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new java.sql.SQLFeatureNotSupportedException("unwrap to " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
