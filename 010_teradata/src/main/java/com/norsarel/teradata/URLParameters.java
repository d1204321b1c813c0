package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_4.util.ErrorFactory;

import java.io.UnsupportedEncodingException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Defines the connection parameters specified on the URL that are then used
 * to influence the way the database session works. These parameters are passed
 * in on the URL in a key value pair:
 * <pre>
 * &lt;key&gt; = &lt;value&gt;
 * </pre>
 * <p>
 * If a parameter is specified more than once, the last parameter takes
 * precedence.
 */
public class URLParameters
{
  /**
   * Transaction mode
   */
  private String transactMode = "D";

  /**
   * Date mode of the session
   */
  private String dateMode = "D";

  /**
   * Byte encoding used between driver and data server.
   */
  private String charSet = "ASCII";

  /**
   * Determines if debug is on or off
   */
  private String debugStr = "off";

  /**
   * Determines the session partition.
   */
  private String partition = "DBC/SQL";

  /**
   * Specifies the logon sequence number.
   */
  private int logonSequenceNumber = 0;

  /**
   * The connection function type
   */
  private short connectFunction = 0;

  /**
   * The default database.
   */
  private String databaseName = "NO_DEF_DATABASE";

  /**
   * The account ID for the logged-on user.
   */
  private String accountId = "NO_ACCOUNT_ID";

  /**
   * Session parameter print setting. Set to 1 by <code>SP_PRINT=PRINT</code>,
   * default is 2.
   */
  private int print = 2;

  /**
   * Session parameter SPL setting. Set to 4 by <code>SP_SPL=NOSPL</code>,
   * default is 3.
   */
  private int spl = 3;

  /**
   * Specifies the limiting length of microsecond for
   * TIMESTAMP columns
   */
  private int timestampNano = -1;

  /**
   * Specifies the limiting length of microsecond for
   * TIME columns
   */
  private int timeNano = -1;

  /**
   * Default number of rows to fetch, set by the <code>RCACHE</code> parameter.
   * Default value is 130000.
   */
  private int defaultFetchRows = 130000;

  /**
   * Flag for the formatted layout of data parcel.
   */
  private int formatFlag = 2;

  /**
   * Diagnostic trace level.
   */
  private int traceLevel = 0;

  /**
   * Security level passed to the constructor.
   */
  private int security = 0;

  /**
   * Charset_Xlate_Flag used to force the application to use the character translation
   * if user provides javaEnCoding with the CLIENT_CHARSET parameters in the URL connection.
   * It specifies that charset translation must be done between the Java and the client
   * character sets. The initial value is false, it says no translation is required.
   */
  private boolean charset_Xlate_Flag = false;

  /**
   * A Flag indicating the behavior needed for LOB usage.
   */
  private boolean lobSupport = true;

  /**
   * A Flag indicating whether Case Sensitive property.
   */
  private int caseSensitive = 0;

  /**
   * Property for compatibility with JDBC Drivers for other databases.
   * Not part of official JDBC specification.
   */
  private int compatDBS = 0;

  /**
   * Property for compatibility with JDBC Drivers for other databases.
   * Not part of official JDBC specification.
   */
  private int compatIsAutoInc = 0;

  /**
   * Property for compatibility with JDBC Drivers for other databases.
   * Not part of official JDBC specification.
   */
  private int compatIsCurrency = 0;

  /**
   * Property for compatibility with JDBC Drivers for other databases.
   * Not part of official JDBC specification.
   */
  private int compatIsSigned = 0;

  /**
   * Property for compatibility with JDBC Drivers for other databases.
   * Not part of official JDBC specification.
   */
  private int compatIsSearch = 0;

  /**
   * Property for compatibility with JDBC Drivers for other databases.
   * Not part of official JDBC specification.
   */
  private String compatGetSchema = "NO_DEF_SCHEMA";

  /**
   * Property for compatibility with JDBC Drivers for other databases.
   * Not part of official JDBC specification.
   */
  private String compatGetTable = "NO_DEF_TABLE";

  /**
   * Property for compatibility with JDBC Drivers for other databases.
   * Not part of official JDBC specification.
   */
  private int compatIsReadOnly = 0;

  /**
   * Property for compatibility with JDBC Drivers for other databases.
   * Not part of official JDBC specification.
   */
  private int compatIsWritable = 0;

  /**
   * Property for compatibility with JDBC Drivers for other databases.
   * Not part of official JDBC specification.
   */
  private int compatIsDefWrit = 0;

  /**
   * Specifies the port number of the database server.
   */
  private int dbsPort = 1025;

  /**
   * Specifies the Java character encoding used by the client.
   */
  private String javaEnCoding = "ASCII";

  /**
   * Log setting, not used by this class.
   */
  private String log = "0";

  /**
   * The maximum time in seconds that a driver will wait while
   * attempting to connect to a database once the driver has been identified.
   */
  private int loginTimeout;

  /**
   * Logging level.
   */
  private String logLevel = "ERROR";

  /**
   * Flag set by the DR63489 URL parameter.
   */
  private boolean DR63489 = true;

  /**
   * This URL parameter is used to specifiy which logon mechanism to use.
   */
  private String LogMech = null;

  /**
   * This URL parameter is used to supply optional logon parameters.
   */
  private String LogData = null;

  /**
   * This URL parameter is used to encrypt credentials.
   */
  private boolean encryptData = false;

  /*
   * This URL parameter is used for sip support
   */
  private boolean sipSupport = true;
/**
 * Constructs the parameters from already separated values.
 *
 * @param transactMode
 *          Specifies the transaction mode.
 * @param charSet
 *          Specifies the character set of the session.
 * @param defaultFetchRows
 *          The default number of rows to fetch.
 * @param debugStr
 *          Specifies if debugging is turned ON or OFF.
 * @param formatFlag
 *          The value for the formatted layout of data parcel.
 * @param traceLevel
 *          Diagnostic trace level.
 * @param partition
 *          Specifies the session partition.
 * @param print
 *          Session parameter print setting.
 * @param spl
 *          Session parameter SPL setting.
 * @param databaseName
 *          The default database name.
 * @param accountId
 *          The users account ID.
 * @param loginTimeout
 *          The maximum time in seconds that a driver will wait while attempting
 *          to connect to a database once the driver has been identified.
 * @param security
 *          The security level.
 * @param clientCharset
 *          Charset_Xlate_Flag used to force the application to use the character
 *          translation if user provides javaEnCoding with the CLIENT_CHARSET
 *          parameters in the URL connection.
 * @param lobSupport
 *          is the URL parameter for the driver behavior needed for LOB usage.
 * @param caseSensitive
 *          is the URL parameter for Case Sensitive property.
 * @param dbsPort
 *          The port number of the database server.
 * @param logmech
 *          This URL parameter is used to specifiy which logon mechanism to use.
 * @param logdata
 *          This URL parameter is used to supply optional logon parameters.
 * @param encryptdata
 *          This URL parameter is used to encrypt credentials.
 *          Valid value is ON.
 * @param compatDBS
 *          is the URL parameter for compatibility with JDBC Drivers for other databases.
 *          Not part of official JDBC specification.
 * @param compatIsAutoInc
 *          is the URL parameter for compatibility with JDBC Drivers for other databases.
 *          Not part of official JDBC specification.
 * @param compatIsCurrency
 *          is the URL parameter for compatibility with JDBC Drivers for other databases.
 *          Not part of official JDBC specification.
 * @param compatIsSigned
 *          is the URL parameter for compatibility with JDBC Drivers for other databases.
 *          Not part of official JDBC specification.
 * @param compatIsSearch
 *          is the URL parameter for compatibility with JDBC Drivers for other databases.
 *          Not part of official JDBC specification.
 * @param compatGetSchema
 *          is the URL parameter for compatibility with JDBC Drivers for other databases.
 *          Not part of official JDBC specification.
 * @param compatGetTable
 *          is the URL parameter for compatibility with JDBC Drivers for other databases.
 *          Not part of official JDBC specification.
 * @param compatIsReadOnly
 *          is the URL parameter for compatibility with JDBC Drivers for other databases.
 *          Not part of official JDBC specification.
 * @param compatIsWritable
 *          is the URL parameter for compatibility with JDBC Drivers for other databases.
 *          Not part of official JDBC specification.
 * @param compatIsDefWrit
 *          is the URL parameter for compatibility with JDBC Drivers for other databases.
 *          Not part of official JDBC specification.
 * @param timeNano
 *          The time's limiting length of microsecond.
 * @param timestampNano
 *          The timestamp's limiting length of microsecond.
 * @param logLevel
 *          The logging level.
 *
 * @exception SQLException
 *              Thrown if the client character set is not supported.
 */
protected URLParameters(String transactMode, String charSet,
                        int defaultFetchRows, String debugStr,
                        int formatFlag, int traceLevel,
                        String partition, int print,
                        int spl, String databaseName,
                        String accountId, int loginTimeout,
                        int security, String clientCharset,
                        String lobSupport, String caseSensitive,
                        String dbsPort,
                        String logmech, String logdata, String encryptdata,
                        String compatDBS, String compatIsAutoInc, String compatIsCurrency,
                        String compatIsSigned, String compatIsSearch, String compatGetSchema,
                        String compatGetTable, String compatIsReadOnly, String compatIsWritable,
                        String compatIsDefWrit, String timeNano, String timestampNano,
                        String logLevel)
        throws SQLException
{
  this.transactMode = transactMode;
  this.charSet = charSet;
  this.defaultFetchRows = defaultFetchRows;
  this.debugStr = debugStr;
  this.formatFlag = formatFlag;
  this.traceLevel = traceLevel;
  this.partition = partition;
  this.print = print;
  this.spl = spl;
  this.databaseName = databaseName;
  this.accountId = accountId;
  this.loginTimeout = loginTimeout;
  this.security = security;

  // The client charset is applied before the other setters. The flag it sets keeps the encoding it
  // chose.
  if (clientCharset != null)
  { // If there is a client character set supplied on the URL,
    // set up the necessary variables.
    this.setCharset_Xlate_Flag(clientCharset);
  }

  // setLobSupport calls equalsIgnoreCase directly, so a null lobSupport argument throws. The
  // setters for the COMPAT flags and the port accept null and keep their defaults.
  this.setLobSupport(lobSupport);
  this.setCaseSensitive(caseSensitive);
  this.setCompatDBS(compatDBS);
  this.setCompatIsAutoInc(compatIsAutoInc);
  this.setCompatIsCurrency(compatIsCurrency);
  this.setCompatIsSigned(compatIsSigned);
  this.setCompatIsSearch(compatIsSearch);
  this.setCompatGetSchema(compatGetSchema);
  this.setCompatGetTable(compatGetTable);
  this.setCompatIsReadOnly(compatIsReadOnly);
  this.setCompatIsWritable(compatIsWritable);
  this.setCompatIsDefWrit(compatIsDefWrit);
  this.setDbsPort(dbsPort);
  this.setLogMech(logmech);
  this.setLogData(logdata);
  this.setEncryptData(encryptdata);
  this.setLogLevel(logLevel);
  // A null or unparsable value leaves the TIME and TIMESTAMP lengths at -1.
  this.setTimeNano(timeNano);
  this.setTimestampNano(timestampNano);
}

/**
 * Constructs the parameters with only the <code>print</code> and
 * <code>spl</code> values set; all others keep their defaults.
 *
 * @param print
 *            Session parameter print setting.
 * @param spl
 *            Session parameter SPL setting.
 * @exception SQLException
 */
protected URLParameters(int print, int spl)
        throws SQLException
{
  this.print = print;
  this.spl = spl;
    }

/**
 * The constructor for the URLParameter that takes the URL parameters as the
 * parameter.
 *
 * @param url URL parameters.
 * @throws SQLException
 */
protected URLParameters(String url)
        throws SQLException
{
  // The vector holds names and values in alternating order, as filled by ParseParams and read by
  // setParams.
  Vector params=new Vector(5);
  ParseParams(params,url);
  setParams(params);

}
private void setParams(Vector params)
        throws SQLException
{
  int check = 0;
  int dbs = 0;
  ComUtil.println(ErrorMessage.messages.getString("TJ115"));
  String pname;
  String pvalue;
  // Every name/value pair is echoed through ComUtil before any of them is applied. The LOGDATA
  // value is masked; other values are shown exactly as given.
  for(int i=0;i<params.size();i+=2)
    ComUtil.println(params.elementAt(i)+"="+(((String)params.elementAt(i)).equalsIgnoreCase("LOGDATA") ? "********" : params.elementAt(i+1)));
  // The pairs are applied in URL order, so a repeated key ends with its last value. Names are
  // matched without regard to case. Unknown names are ignored without an error.
  for(int i=0;i<params.size();i+=2)
    {
      pname=(String)params.elementAt(i);
      pvalue=(String)params.elementAt(i+1);
      if(pname.equalsIgnoreCase("debug"))
      {
          this.setDebugStr(pvalue);
      }
      else if(pname.equalsIgnoreCase("rcache"))
      {
          this.setDefaultFetchRows(pvalue);
      }
      else if(pname.equalsIgnoreCase("database"))
      {
          this.setDatabaseName(pvalue);
      }
      else if(pname.equalsIgnoreCase("accountid"))
      {
          this.setAccountId(pvalue);
      }
      else if(pname.equalsIgnoreCase("tmode"))
      {
          this.setTransactMode(pvalue);
        }
      else if(pname.equalsIgnoreCase("charset"))
      {
        this.setCharSet(pvalue);
      }
      else if(pname.equalsIgnoreCase("CLIENT_CHARSET"))
      {
          // CLIENT_CHARSET is upper-cased before it is checked as a Java encoding. Once it is set,
          // any later CHARSET keeps this encoding instead of choosing its own. That holds only
          // when CHARSET comes after CLIENT_CHARSET in the URL.
          this.setCharset_Xlate_Flag(pvalue.toUpperCase());
      }
      else if(pname.equalsIgnoreCase("format"))
      {
          this.setFormatFlag(pvalue);
      }
      else if(pname.equalsIgnoreCase("PARTITION"))
      {
        this.setPartition(pvalue);
      }
      else if(pname.equalsIgnoreCase("LOGON_SEQUENCE_NUMBER"))
      {
        this.setLogonSequenceNumber(pvalue);
      }
      else if(pname.equalsIgnoreCase("CONNECT_FUNCTION"))
      {
        this.setConnectFunction(pvalue);
      }
      else if(pname.equalsIgnoreCase("trace"))
      {
          this.setTraceLevel(pvalue);
      }
      else if(pname.equalsIgnoreCase("sp_spl"))
      {
          this.setSpl(pvalue);
      }
      else if(pname.equalsIgnoreCase("sp_print"))
      {
          this.setPrint(pvalue);
      }
      else if(pname.equalsIgnoreCase("tsnano"))
      {
          this.setTimestampNano(pvalue);
      }
      else if(pname.equalsIgnoreCase("tnano"))
      {
          this.setTimeNano(pvalue);
      }
      else if(pname.equalsIgnoreCase("LOB_SUPPORT"))
      {
        this.setLobSupport(pvalue);
      }
      else if(pname.equalsIgnoreCase("CASE_SENSITIVE"))
      {
        this.setCaseSensitive(pvalue);
      }
      else if(pname.equalsIgnoreCase("COMPAT_DBS"))
      {
        this.setCompatDBS(pvalue);
        dbs = 1;
      }
      else if(pname.equalsIgnoreCase("COMPAT_ISAUTOINC"))
      {
        this.setCompatIsAutoInc(pvalue);
        check = 1;
      }
      else if(pname.equalsIgnoreCase("COMPAT_ISCURRENCY"))
      {
        this.setCompatIsCurrency(pvalue);
        check = 1;
      }
      else if(pname.equalsIgnoreCase("COMPAT_ISSIGNED"))
      {
        this.setCompatIsSigned(pvalue);
        check = 1;
      }
      else if(pname.equalsIgnoreCase("COMPAT_ISSEARCH"))
      {
        this.setCompatIsSearch(pvalue);
        check = 1;
      }
      else if(pname.equalsIgnoreCase("COMPAT_GETSCHEMA"))
      {
        this.setCompatGetSchema(pvalue);
        check = 1;
      }
      else if(pname.equalsIgnoreCase("COMPAT_GETTABLE"))
      {
        this.setCompatGetTable(pvalue);
        check = 1;
      }
      else if(pname.equalsIgnoreCase("COMPAT_ISREADONLY"))
      {
        this.setCompatIsReadOnly(pvalue);
        check = 1;
      }
      else if(pname.equalsIgnoreCase("COMPAT_ISWRITABLE"))
      {
        this.setCompatIsWritable(pvalue);
        check = 1;
      }
      else if(pname.equalsIgnoreCase("COMPAT_ISDEFWRIT"))
      {
        this.setCompatIsDefWrit(pvalue);
        check = 1;
      }
      else if(pname.equalsIgnoreCase("DBS_PORT"))
      {
        this.setDbsPort(pvalue);
      }
      else if(pname.equalsIgnoreCase("LOG"))
      {
          this.setLogLevel(pvalue);
      }
      else if(pname.equalsIgnoreCase("DR63489"))
      {
          // Values other than true or false leave the flag at its current setting.
          if(pvalue.equalsIgnoreCase("false"))
            this.setDR63489(false);
          else if(pvalue.equalsIgnoreCase("true"))
            this.setDR63489(true);
      }
      else if(pname.equalsIgnoreCase("LOGMECH"))
      {
        this.setLogMech(pvalue);
      }
      else if(pname.equalsIgnoreCase("LOGDATA"))
      {
        this.setLogData(pvalue);
      }
      else if(pname.equalsIgnoreCase("ENCRYPTDATA"))
      {
        this.setEncryptData(pvalue);
      }
      else if(pname.equalsIgnoreCase("SIP_SUPPORT"))
      {
        this.setSipSupport(pvalue);
      }
    }//for

  // Any COMPAT_* setting requires COMPAT_DBS to be given as well
  if (check != 0 && dbs == 0)
  {
    ComUtil.ThrowExcp(456, ErrorMessage.messages.getString("TJ366"));
  }

  // The login timeout always comes from DriverManager. No URL key sets it.
  this.setLoginTimeout(DriverManager.getLoginTimeout());
}

/**
 * Returns the value of the TransactMode type for <code>URLParameter</code> .
 *
 * @return the transaction mode to use. Default is <code>D</code>.
 */
public String getTransactMode()
{
  return this.transactMode;
}

/**
 * Returns the value of the DateMode to use.
 * @return A String that indicates the Data Mode to use in the URL Parameter.
 */
public String getDateMode()
{
  return this.dateMode;
}

/**
 * Returns the value of the character set to use.
 * @return A String that indicates the Character Set to use in the URL Parameter.
 */
public String getCharSet()
{
  return this.charSet;
}

/**
 * Returns the value of the <code>DebugOn</code>.
 * @return A String that indicates the Debug Status of the driver to use in the URL Parameter.
 */
public String getDebugStr()
{
  return this.debugStr;
}

/**
 * Returns the value of the session partition.
 * @return A String that indicates the Session Partition of the driver to use in the URL Parameter.
 */
public String getPartition()
{
  return this.partition;
}

/**
 * Returns the value of the session logonSequencerNumber.
 * @return A int that indicates the logonSequenceNumber value to use in the URL Parameter.
 */
public int getLogonSequenceNumber()
{
  return this.logonSequenceNumber;
}

/**
 * The connectFunction specified in the URL. Default is 0.
 */
public short getConnectFunction()
{
  return this.connectFunction;
}

/**
 * Returns the default database name.
 * @return A String that indicates the default database to use in the URL Parameter.
 */
public String getDatabaseName()
{
  return this.databaseName;
}

/**
 * Returns the value of the users account ID.
 * @return A String that is the users account ID from the URL Parameter.
 */
public String getAccountId()
{
  return this.accountId;
}

/**
 * Returns the session parameter print setting.
 * @return An int that indicates the print setting of the driver to use in the URL Parameter.
 */
public int getPrint()
{
  return this.print;
}

/**
 * Returns the value of the session parameter SPL setting.
 * @return An int that indicates the SPL of the driver to use in the URL Parameter.
 */
public int getSpl()
{
  return this.spl;
}//getSpl

/**
 * Returns the timestamp's limiting length of microsecond.
 * @return An int between 0 and 6, or -1 if not set.
 */
public int getTimestampNano()
{
  return this.timestampNano;
}//getTimestampnano

/**
 * Returns the time's limiting length of microsecond.
 * @return An int between 0 and 6, or -1 if not set.
 */
public int getTimeNano()
{
  return this.timeNano;
}//getTimenano


/**
 * Returns the default number of rows to fetch.
 * @return An int that indicates the default fetch rows to use in the URL Parameter.
 */
public int getDefaultFetchRows()
{
  return this.defaultFetchRows;
}

/**
 * Returns the value the undocumented format layout flag.
 * @return An int that indicates the undocumented format layout flag to use in the URL Parameter.
 */
public int getFormatFlag()
{
  return this.formatFlag;
}

/**
 * Returns the value the undocumented diagnostic flag.
 * @return An int that indicates the undocumented diagnostic flag to use in the URL Parameter.
 */
public int getTraceLevel()
{
  return this.traceLevel;
}

/**
 * Returns the value the security parameter.
 * @return the security level.
 */
public int getSecurity()
{
  return this.security;
}

/**
 * Returns the value of the Charset_Xlate_Flag.
 * @return The boolean value of the Charset_Xlate_Flag.
 */
public boolean getCharset_Xlate_Flag()
{
  return this.charset_Xlate_Flag;
}

/**
 * Returns the value of the <code>lobSupport</code>.
 * @return <code>1</code> if Lob Support is enabled otherwise
 *         <code>0</code>.
 */
public String getLobSupport()
{
  // The flag is returned as the text "1" or "0" rather than as a boolean.
  if (this.lobSupport)
    return "1";
  else
    return "0";
}

public boolean isLobSupported()
{
  return this.lobSupport;
}

/**
 * Returns the value of the java Encoding character set
 * @return A String that indicates the Java Character Encoding/Client Character Set used.
 */
public String getJavaEnCoding()
{
  return this.javaEnCoding;
}

public int getLoginTimeout ()
{
  return this.loginTimeout;
}

/**
 * Defines which Transaction and Statement Mode to use
 * <pre>
 * Transaction and statement mode
 *
 * set transaction tera | ansi
 * </pre>
 *
 * The transaction type is set in the URL by <code>TMODE=TERA</code> or
 * <code>TMODE=ANSI</code>
 *
 * @param transactMode
 */
protected void setTransactMode(String transactMode)
{
  // Unrecognised modes leave the current value unchanged. The default is "D".
  if(transactMode.equalsIgnoreCase("tera"))
  this.transactMode = "T";
  else if(transactMode.equalsIgnoreCase("ansi"))
  this.transactMode = "A";
  else if(transactMode.equalsIgnoreCase("pre"))
  this.transactMode = "P";
  else  if(transactMode.equalsIgnoreCase("unknown"))
  this.transactMode = "U";
  else  if(transactMode.equalsIgnoreCase("default"))
  this.transactMode = "D";
}

/*
 * Sets the date mode of the session.
 */
protected void setDateMode(String dateMode)
{
  this.dateMode = dateMode;
}

/**
 * Sets the Character Set to use
 * @param charSet is the name of the character set that is being set
 */
protected void setCharSet(String charSet)
{
  if (charSet.equalsIgnoreCase("ascii"))
  {
    this.charSet = "ASCII";
    // Each known server charset picks a matching Java encoding, unless CLIENT_CHARSET already
    // fixed the encoding.
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("ASCII");
  }//ascii
  else if (charSet.equalsIgnoreCase("latin1_0a"))
  {
    this.charSet = "LATIN1_0A";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("ISO8859_1");
  }//latin1_0a
  else if (charSet.equalsIgnoreCase("latin9_0a"))
  {
    this.charSet = "LATIN9_0A";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("ISO8859_15_FDIS");
  }//LATIN9_0A
  else if (charSet.equalsIgnoreCase("kanjisjis_0s"))
  {
    this.charSet = "KANJISJIS_0S";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("MS932");
  }//kanjisjis_0s
  else if (charSet.equalsIgnoreCase("kanjieuc_0u"))
  {
    this.charSet = "KANJIEUC_0U";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("EUC_JP");
  }//kanjieuc_0u
  else if (charSet.equalsIgnoreCase("kuserdefined_0s"))
  {
    // The KUSERDEFINED sets leave javaEnCoding unchanged.
    this.charSet = "KUSERDEFINED_0S";
  } //UserDefined
  else if (charSet.equalsIgnoreCase("kuserdefined_0u"))
  {
    this.charSet = "KUSERDEFINED_0U";
  } //UserDefined
  else if (charSet.equalsIgnoreCase("ebcdic037_0e"))
  {
    this.charSet = "EBCDIC037_0E";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("CP037");
  }//ebcdic037_0e
  else if (charSet.equalsIgnoreCase("katakanaebcdic"))
  {
    this.charSet = "KATAKANAEBCDIC";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("CP930");
  }//katakana
  else if (charSet.equalsIgnoreCase("kanjiebcdic5026_0i"))
  {
    this.charSet = "KANJIEBCDIC5026_0I";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("CP930");
  }//kanjiebcdic5026_0i
  else if (charSet.equalsIgnoreCase("kanjiebcdic5035_0i"))
  {
    this.charSet = "KANJIEBCDIC5035_0I";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("CP939");
  }//kanjiebcdic5035_0i
  else if (charSet.equalsIgnoreCase("utf8"))
  {
    this.charSet = "UTF8";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("UTF8");
  }//utf8
  else if (charSet.equalsIgnoreCase("utf16"))
  {
    this.charSet = "UTF16";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("UnicodeBigUnmarked");
  }//utf16
  else if (charSet.equalsIgnoreCase("latin1252_0a"))
  {
    this.charSet = "LATIN1252_0A";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("Cp1252");
  }//latin1252_0a
  else if (charSet.equalsIgnoreCase("ebcdic273_0e"))
  {
    this.charSet = "EBCDIC273_0E";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("CP273");
  }//ebcdic273_0e
  else if (charSet.equalsIgnoreCase("ebcdic277_0e"))
  {
    this.charSet = "EBCDIC277_0E";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("CP277");
  }//ebcdic277_0e
  else if (charSet.equalsIgnoreCase("hangulebcdic933_1ii"))
  {
    this.charSet = "HANGULEBCDIC933_1II";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("CP933");
  }//hangulebcdic933_1ii
  else if (charSet.equalsIgnoreCase("hangulksc5601_2r4"))
  {
    this.charSet = "HANGULKSC5601_2R4";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("MS949");
  }//hangulksc5601_2r4
  else if (charSet.equalsIgnoreCase("schebcdic935_2ij"))
  {
    this.charSet = "SCHEBCDIC935_2IJ";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("CP935");
  }//schebcdic935_2ij
  else if (charSet.equalsIgnoreCase("schgb2312_1t0"))
  {
    this.charSet = "SCHGB2312_1T0";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("EUC_CN");

  }//schgb2312_1t0
  else if (charSet.equalsIgnoreCase("tchbig5_1r0"))
  {
    this.charSet = "TCHBIG5_1R0";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("BIG5");
  }//tchbig5_1r0
  else if (charSet.equalsIgnoreCase("tchebcdic937_3ib"))
  {
    this.charSet = "TCHEBCDIC937_3IB";
    if (!charset_Xlate_Flag)
      this.setJavaEnCoding("CP937");
  }//tchebcdic937_3ib
  else
  {
    // Unknown names are stored exactly as given, and javaEnCoding is left unchanged.
    this.charSet = charSet;
  }//else
}

/**
 * Sets the Debug parameter for <code>URLParameter</code> to ON/OFF.
 * @param debugStr is the Debug state of the driver
 */
protected void setDebugStr(String debugStr)
{
  this.debugStr = debugStr;
}

/*
 * Sets the session partition.
 */
protected void setPartition(String partition)
{
  this.partition = partition;
}

/*
 * Sets the logonSequenceNumber.
 */
protected void setLogonSequenceNumber(String logonSequenceNumber)
        throws SQLException
{
  try
  {
    // A non-integer value throws a driver SQLException with code TJ404 that carries the bad value.
    this.logonSequenceNumber = Integer.parseInt(logonSequenceNumber);

  }//try
  catch (Exception e)
  {
    throw ErrorFactory.makeDriverJDBCException("TJ404", logonSequenceNumber);
  }//catch
}

/*
 * Sets the connectFunction.
 */
protected void setConnectFunction(String connectFunction)
        throws SQLException
{
  try
  {
    // The value must fit in a short, from -32768 to 32767. Anything else throws TJ405.
    this.connectFunction = Short.parseShort(connectFunction);

  }//try
  catch (Exception e)
  {
    throw ErrorFactory.makeDriverJDBCException("TJ405", connectFunction);
  }//catch
}

/**
 * Sets the default database name.
 *
 * @param databaseName
 */
protected void setDatabaseName(String databaseName)
{
  try
  {
    this.databaseName = databaseName;
  }
  catch (Exception e)
  {
    this.databaseName = "NO_DEF_DATABASE";
  }
}

/** sets users account ID
 * @param accountId
 */
protected void setAccountId(String accountId)
{
  try
  {
    this.accountId = accountId;
  }
  catch (Exception e)
  {
    this.accountId = "NO_ACCOUNT_ID";
  }
}

/**
 * PRINT is set to <code>1</code> if the string <code>PRINT</code> is passed.
 *
 * @param print  if the string <code>PRINT</code> is passed then
 * print is set to <code>1</code>. Otherwise  <code>2</code> is the default.
   */
protected void setPrint(String print)
{
  // Any value other than PRINT leaves the print setting unchanged, with 2 as the default. Passing
  // "NOPRINT" does not restore 2.
  if (print.equalsIgnoreCase("PRINT"))
    this.print = 1;
}

/**
 * SPL is set to <code>4</code> if the string <code>NOSPL</code> is passed.
 *
 * @param spl  if the string <code>NOSPL</code> is passed then
 * spl is set to <code>4</code>. Otherwise  <code>3</code> is the default.
 */
protected void setSpl(String spl)
{
  // Any value other than NOSPL leaves the SPL setting unchanged, with 3 as the default.
  if (spl.equalsIgnoreCase("NOSPL"))
  this.spl = 4;
}

/**
 * Sets the session parameter print setting.
 *
 * @param print the print setting
   */
public void setPrint(int print)
{
    this.print = print;
}

/**
 * Sets the session parameter SPL setting.
 *
 * @param spl the SPL setting
 */
public void setSpl(int spl)
{
  this.spl = spl;
}

/**
 * Set the timestamp's limiting length of microsecond
 * @param tnano the timestamp's limiting length of microsecond
  */
protected void setTimestampNano(String tnano)
{
  try
  {
    timestampNano = Integer.parseInt(tnano);
    // Values are clamped. Anything above 6 becomes 6, and negative or unparsable values become -1,
    // which means not set. Example: "9" gives 6, and "-3" gives -1.
    if (timestampNano > 6)
    {
      timestampNano = 6;
    }
    else if (timestampNano <0)
    {
      timestampNano = -1;
    }
  }
  catch (Exception e)
  {
    timestampNano = -1;
  }
}

/**
 * Set the timestamp's limiting length of microsecond.
 * @param timestampNano the timestamp's limiting length of microsecond
 */
protected void setTimestampNano(int timestampNano)
{
  this.timestampNano = timestampNano;
}

/**
 * Set the time's limiting length of microsecond
 * @param tnano the time's limiting length of microsecond
  */
protected void setTimeNano(String tnano)
{
  try
  {
    timeNano = Integer.parseInt(tnano);
    // This uses the same clamping as the timestamp setter. Example: "4" stays 4, and "abc" gives
    // -1.
    if (timeNano > 6)
    {
      timeNano = 6;
    }
    else if (timeNano <0)
    {
      timeNano = -1;
    }
  }
  catch (Exception e)
  {
    timeNano = -1;
  }
}

/**
 * Set the time's limiting length of microsecond.
 * @param timenano the time's limiting length of microsecond
 */
protected void setTimeNano(int timenano)
{
  this.timeNano = timenano;
}

/**
 * If <code>defaultFetchRows</code> contains an <code>Integer</code>, then it
 * becomes the default number of rows to fetch. All other values are set at
 * the default value of 130000.
 *
 * @param defaultFetchRows
 */
protected void setDefaultFetchRows(String defaultFetchRows)
{
  try
  {
    // Any parsable int is accepted, including zero or a negative number. Only a parse failure
    // restores 130000.
    this.defaultFetchRows = Integer.parseInt(defaultFetchRows);
  }
  catch (Exception e)
  {
    this.defaultFetchRows = 130000;
  }
}

/*
 * This is undocumented - sets the format flag to 1 if the value is "on".
 */
protected void setFormatFlag(String formatFlag)
{
  // Values other than "on" leave the flag unchanged, with 2 as the default.
  if (formatFlag.equalsIgnoreCase("on"))
  {
    this.formatFlag = 1;
  }
}

protected void setTraceLevel(String traceLevel)
{
  try
  {
    // A parse failure resets the level to 0.
    this.traceLevel = Integer.parseInt(traceLevel);
  }
  catch (Exception e)
  {
    this.traceLevel = 0;
  }
}

/**
 * This is not supported.
 * @param security is the security level requested by the URL parameters.
 */
protected void setSecurity(String security)
{
}

/**
 * Get the input parameter from the URL and set the Charset_Xlate_Flag. If the
 * input parameter is empty or not a supported encoding, an SQLException
 * is thrown.
 *
 * @param assigned_clientCharset
 *
 * @exception SQLException
 */
protected void setCharset_Xlate_Flag(String assigned_clientCharset) throws
        SQLException
{
  // The encoding and the flag are set before validation. If an exception is thrown, both stay
  // changed.
  this.setJavaEnCoding(assigned_clientCharset);
  this.charset_Xlate_Flag = true;
  try
  {
    // An empty name is rejected before getBytes is tried with it.
    if (assigned_clientCharset.length() == 0)
    {
      ComUtil.ThrowExcp(3,ErrorMessage.Format1(ErrorMessage.messages.getString("TJ211"),
              assigned_clientCharset));
      return;
    }
    // Encoding the current charSet name is used only to test whether Java supports
    // assigned_clientCharset. The resulting bytes are discarded.
    this.charSet.getBytes(assigned_clientCharset);
  }
  catch (UnsupportedEncodingException uee)
  {
    ComUtil.ThrowExcp(3,ErrorMessage.Format1(ErrorMessage.messages.getString("TJ211"),
            assigned_clientCharset));
  }
}

/**
 * Sets the value for <code>lobSupport</code>; it is turned off only
 * by <code>OFF</code>.
 * @param state is the lobSupport state used by the URL Parameter.
 */
protected void setLobSupport(String state)
{
  // Anything other than OFF, in any case, turns LOB support on.
  if (state.equalsIgnoreCase("OFF"))
  {
    lobSupport = false;
  }
  else
    lobSupport = true;
}

/**
 * Sets the value for <code>caseSensitive</code> if the request
 * is made to support Case Sensitive property.
 * @param state is the casesensitive state used by the URL Parameter.
 */
protected void setCaseSensitive(String state)
{
  if (state != null)
  {
    // Three states are used: 0 means not given, 1 means TRUE and 2 means FALSE. Other text keeps
    // the current state. The COMPAT_* flags below follow the same scheme.
    if (state.equalsIgnoreCase("TRUE"))
    {
      caseSensitive = 1;
    }
    else if (state.equalsIgnoreCase("FALSE"))
    {
      caseSensitive = 2;
    }
  }
}

public int getCaseSensitive()
{
  return this.caseSensitive;
}

/**
 * Sets the value for <code>compatDBS</code> if the request
 * is made to support compatibility with JDBC Drivers for other databases.
 * @param state is the compatDBS state used by the URL Parameter.
 */
protected void setCompatDBS(String state)
{
  if (state != null)
  {
    if (state.equalsIgnoreCase("TRUE"))
    {
      compatDBS = 1;
    }
    else if (state.equalsIgnoreCase("FALSE"))
    {
      compatDBS = 2;
    }
  }
}

public int getCompatDBS()
{
  return this.compatDBS;
}

/**
 * Sets the value for <code>compatisAutoInc</code> if the request
 * is made to support compatibility with JDBC Drivers for other databases.
 * @param state is the compatisAutoInc state used by the URL Parameter.
 */
protected void setCompatIsAutoInc(String state)
{
  if (state != null)
  {
    if (state.equalsIgnoreCase("TRUE"))
    {
      compatIsAutoInc = 1;
    }
    else if (state.equalsIgnoreCase("FALSE"))
    {
      compatIsAutoInc = 2;
    }
  }
}

public int getCompatIsAutoInc()
{
  return this.compatIsAutoInc;
}

/**
 * Sets the value for <code>compatIsCurrency</code> if the request
 * is made to support compatibility with JDBC Drivers for other databases.
 * @param state is the compatIsCurrency state used by the URL Parameter.
 */
protected void setCompatIsCurrency(String state)
{
  if (state != null)
  {
    if (state.equalsIgnoreCase("TRUE"))
    {
      compatIsCurrency = 1;
    }
    else if (state.equalsIgnoreCase("FALSE"))
    {
      compatIsCurrency = 2;
    }
  }
}

public int getCompatIsCurrency()
{
  return this.compatIsCurrency;
}

/**
 * Sets the value for <code>compatIsSigned</code> if the request
 * is made to support compatibility with JDBC Drivers for other databases.
 * @param state is the compatIsSigned state used by the URL Parameter.
 */
protected void setCompatIsSigned(String state)
{
  if (state != null)
  {
    if (state.equalsIgnoreCase("TRUE"))
    {
      compatIsSigned = 1;
    }
    else if (state.equalsIgnoreCase("FALSE"))
    {
      compatIsSigned = 2;
    }
  }
}

public int getCompatIsSigned()
{
  return this.compatIsSigned;
}

/**
 * Sets the value for <code>compatIsSearch</code> if the request
 * is made to support compatibility with JDBC Drivers for other databases.
 * @param state is the compatIsSearch state used by the URL Parameter.
 */
protected void setCompatIsSearch(String state)
{
  if (state != null)
  {
    if (state.equalsIgnoreCase("TRUE"))
    {
      compatIsSearch = 1;
    }
    else if (state.equalsIgnoreCase("FALSE"))
    {
      compatIsSearch = 2;
    }
  }
}

public int getCompatIsSearch()
{
  return this.compatIsSearch;
}


/**
 * Sets the value for <code>compatGetSchema</code> if the request
 * is made to support compatibility with JDBC Drivers for other databases.
 * @param compatGetSchema is the compatGetSchema value used by the URL Parameter.
 */
protected void setCompatGetSchema(String compatGetSchema)
{
      // The value is stored as given, including null, and replaces NO_DEF_SCHEMA.
      this.compatGetSchema = compatGetSchema;
}

public String getCompatGetSchema()
{
      return this.compatGetSchema;
}

/**
 * Sets the value for <code>compatGetTable</code> if the request
 * is made to support compatibility with JDBC Drivers for other databases.
 * @param compatGetTable is the compatGetTable value used by the URL Parameter.
 */
protected void setCompatGetTable(String compatGetTable)
{
  this.compatGetTable = compatGetTable;
}

public String getCompatGetTable()
{
  return this.compatGetTable;
}


/**
 * Sets the value for <code>compatIsReadOnly</code> if the request
 * is made to support compatibility with JDBC Drivers for other databases.
 * @param state is the compatIsReadOnly state used by the URL Parameter.
 */
protected void setCompatIsReadOnly(String state)
{
  if (state != null)
  {
    if (state.equalsIgnoreCase("TRUE"))
    {
      compatIsReadOnly = 1;
    }
    else if (state.equalsIgnoreCase("FALSE"))
    {
      compatIsReadOnly = 2;
    }
  }
}

public int getCompatIsReadOnly()
{
  return this.compatIsReadOnly;
}

/**
 * Sets the value for <code>compatIsWritable</code> if the request
 * is made to support compatibility with JDBC Drivers for other databases.
 * @param state is the compatIsWritable state used by the URL Parameter.
 */
protected void setCompatIsWritable(String state)
{
  if (state != null)
  {
    if (state.equalsIgnoreCase("TRUE"))
    {
      compatIsWritable = 1;
    }
    else if (state.equalsIgnoreCase("FALSE"))
    {
      compatIsWritable = 2;
    }
  }
}

public int getCompatIsWritable()
{
  return this.compatIsWritable;
}

/**
 * Sets the value for <code>compatIsDefWrit</code> if the request
 * is made to support compatibility with JDBC Drivers for other databases.
 * @param state is the compatIsDefWrit state used by the URL Parameter.
 */
protected void setCompatIsDefWrit(String state)
{
  if (state != null)
  {
    if (state.equalsIgnoreCase("TRUE"))
    {
      compatIsDefWrit = 1;
    }
    else if (state.equalsIgnoreCase("FALSE"))
    {
      compatIsDefWrit = 2;
    }
  }
}

public int getCompatIsDefWrit()
{
  return this.compatIsDefWrit;
}

/**
 * Sets the value for <code>dbsPort</code> if the request is made to change
 * the port number of the database server.
 * @param port
 */
protected void setDbsPort(String port)
{
  if(port != null)
  {
    try
    {
      // Only positive integers replace the default port 1025. Zero, negatives and non-numeric text
      // are ignored without an error. No upper bound is checked.
      int parsePort = Integer.valueOf(port).intValue();
      if (parsePort > 0)  // must be greater than 0.
        dbsPort = parsePort;
    } catch(NumberFormatException ae)
    {
    }
  }
}

public int getDbsPort()
{
  return this.dbsPort;
}


protected void setJavaEnCoding(String javaEnCoding)
{
  this.javaEnCoding = javaEnCoding;
}

protected void setLoginTimeout (int value) {
  this.loginTimeout = value;
}

protected void setLogMech (String value) {
  this.LogMech = value;
}

/**
 * Returns the value of the log mech property.
 *
 */
public String getLogMech ()
{
  return LogMech;
}

protected void setLogData (String value) {
  this.LogData = value;
}

/**
 * Returns the value log data property.
 */
public String getLogData ()
{
  return LogData;
}

protected void setEncryptData (String value) {
   // ENCRYPTDATA can only turn encryption on. Any other value, including OFF, leaves the current
   // setting.
   if(value != null && value.equalsIgnoreCase("ON"))
     this.encryptData = true;
}

/**
 * Returns the value of the encrypt data property.
 * @return true if ENCRYPTDATA was set to ON.
 */
public boolean getEncryptData ()
{
  return encryptData;
}

/*
 * Splits the URL parameter string into name/value pairs separated by commas
 * or spaces. Values may be quoted with ' and contain '' as an escaped quote.
 */
private void ParseParams(Vector params,String s)
{
  String pname;
  String pvalue;
  int quotepos,firstquote, lastquote,quoteescape;

  int indexquote, indexsquare, indexspace,nextpos;
  // Splits "name=value" pairs separated by a comma or a space. A quoted value may hold commas,
  // spaces and '' as an escaped quote. Example: "A=1, B='x,y' C=z" gives A/1, B/x,y and C/z. Text
  // after the last '=' that has no '=' of its own ends the loop.
  while(s.length()>0)
  {
    // The text is trimmed on every pass, so leading blanks left after a delimiter are ignored.
    s=s.trim();  //we can use the split rather than trim
    indexquote=s.indexOf('=',0);
    if(indexquote>=0)
    {
      pname=s.substring(0,indexquote);
      pname=pname.trim();
        s=s.substring(indexquote+1);
        s=s.trim();
        lastquote=-1;
        quoteescape=0;
        // Only the first quote in the remaining text is looked at. It may belong to a later pair,
        // in which case the delimiter checks below compare against that pair's quote positions.
        firstquote=s.indexOf('\'');
        if(firstquote!=-1)
        {
          quotepos=firstquote;
          // find the closing quote, skipping over escaped '' pairs
          while(true)
          {
            lastquote=s.indexOf('\'',quotepos+1);
            // The loop stops at a quote that is not followed by another quote, or at the end of
            // the text. Each '' pair is skipped by moving two characters past it.
            if((lastquote==-1)||(s.length()<=lastquote+1)||(s.charAt(lastquote+1)!='\''))
              break;
            // Only the position of the first escaped pair is kept. It is used later to decide
            // whether this value holds escapes that need to be collapsed.
            if(quoteescape==0)
              quoteescape=lastquote;
            quotepos=lastquote+2;
          }
        }
      indexsquare=s.indexOf(',',0);
      indexspace=s.indexOf(' ',0);
      // A comma inside the quoted span is not a delimiter, so the search restarts after the
      // closing quote. When there is no closing quote (lastquote is -1), this test is always
      // false.
      if((indexsquare!=-1)&&(indexsquare>firstquote)&&(indexsquare<lastquote))
        indexsquare=s.indexOf(',',lastquote+1);
      if((indexspace!=-1)&&(indexspace>firstquote)&&(indexspace<lastquote))
        indexspace=s.indexOf(' ',lastquote+1);
    // The delimiter is whichever of comma or space comes first. If neither is found, nextpos stays
    // -1 and the rest of the text becomes the value.
    if(indexsquare<0) nextpos=indexspace;
    else
      nextpos=indexsquare;
    if((indexspace>=0)&&(indexspace<indexsquare))
      nextpos=indexspace;
    int key_row = 1;
    // A delimiter right after '=' (nextpos 0) gives an empty value. The delimiter is still
    // consumed, so "A=,B=1" yields A with an empty value.
    if(nextpos>0)
    {
      pvalue=s.substring(0,nextpos);
      s=s.substring(nextpos+key_row);
    }
    else if(nextpos==0)
    {
      pvalue="";
      s=s.substring(nextpos+key_row);
    }
    else
    {
      pvalue=s.substring(0);
      s="";
    }
    // The names and values are appended in alternating order. setParams depends on this: it reads
    // element i as the name and element i+1 as the value.
    params.addElement(pname);
    // Collapses '' to ' only when the first escape falls inside this value, or when the value runs
    // to the end of the text. Example: 'it''s' becomes 'it's'.
    if((quoteescape!=0)&&((quoteescape<=nextpos)||(nextpos==-1)))
    {
      char[] quote_checkarray = new char[1];
      quote_checkarray[0]=(char)0x27;
        String quoteescape_str=new String(quote_checkarray);
        pvalue=pvalue.replaceAll(quoteescape_str+quoteescape_str,quoteescape_str);
    }
    // One leading quote and one trailing quote are removed separately. An unbalanced quote is
    // therefore dropped from only one end.
    if (pvalue.length() > 0 && pvalue.charAt(0) == '\'')
    {
      pvalue = pvalue.substring(1);
    }
    if (pvalue.length() > 0 && pvalue.charAt(pvalue.length() - 1) == '\'')
    {
      pvalue = pvalue.substring(0, pvalue.length() - 1);
    }
      params.addElement(pvalue);
  }
  else
      s="";
  }
}


/**
 * Returns the value of the log property.
 *
 */
public String getLogLevel ()
{
  return logLevel;
}

public void setLogLevel(String logLevel)
{
  // A null value keeps the current level, with ERROR as the default.
  if(logLevel!=null) {
    this.logLevel = logLevel;
  }
}


/**
 * Returns the DR63489 flag set by the connection string.
 */
public boolean isDR63489Set()
{
  return DR63489;
}

public void setDR63489 (boolean b) {
  this.DR63489 = b;
}

public boolean sipSupport ()
{
	return sipSupport;
}

protected void setSipSupport(String value) {
    // Only ON or OFF change the flag. Other values keep the default of true.
    if (value.equalsIgnoreCase("ON")) {
    	this.sipSupport = true;
    } else if (value.equalsIgnoreCase("OFF")) {
    	this.sipSupport = false;
    }
}

}//URLParameters
