/*
 * Holds the connection settings for a database driver as a JDBC DataSource and turns them into
 * live connections. Most settings are kept as strings; the numeric ones are parsed only when
 * getConnection builds a URLParameters object, which goes to a TeraLocalConnection together with
 * DSName and the credentials. getReference copies the same settings into a JNDI Reference that
 * names TeraObjectFactory, leaving out optional ones that are null. Many properties have several
 * accessor pairs under different spellings that all delegate to one field. Serialization keeps the
 * settings, and readObject rebuilds the transient logger afterwards.
 */
package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_3.ifjdbc_4.TeraLocalConnection;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * Can be handed out directly as a DataSource, bound in JNDI through getReference, or serialized
 * with its settings.
 */
public class TeraDataSource implements DataSource, Referenceable, java.io.Serializable {
    
    /**
     * Transient, so it is absent after deserialization until readObject builds a new one.
     */
    protected transient Log log;
    private String databaseName      = "NO_DEF_DATABASE";
    private String accountId         = "NO_ACCOUNT_ID";
    private String description       = "Teradata Data Source";
    protected String password        = null;
    /**
     * Reached only through the deprecated portNumber accessors; neither getConnection nor
     * getReference reads it, so a value stored here never reaches a connection.
     */
    private String deprecated_portNumber;
    private String serverName        = null;
    protected String user            = null;
    private String    CharSet         =    "ASCII";
    private String    DateMode        =    "D";
   /**
    * Passed unchanged as the debug argument of URLParameters; nothing in this class assigns it
    * after initialization.
    */
   private String debugStr          =    "off";
    private String    DSName          =    null;
    /**
     * Kept as a decimal string and parsed with Integer.parseInt in getConnection, so a value such
     * as "abc" fails only when a connection is requested.
     */
    private String    FetchRows       =    String.valueOf(130000);
    private String    FormatFlag      =    String.valueOf(2);
    private String    Partition       =    "DBC/SQL";
    /**
     * Like Security, this has no setter here and is parsed with Integer.parseInt when
     * getConnection builds its parameters.
     */
    private String    print           =    String.valueOf(2);
    /**
     * Holds the string form of TeraStatement.NOSPL or TeraStatement.SPL once setspl has run;
     * getspl turns it back into a label.
     */
    private String    spl             =    String.valueOf(3);
    private String    lobSupport      =    "ON";
    private String    caseSensitive   =    null;
    private String    compatDBS       =    null;
    private String    compatIsAutoInc =   null;
    private String    compatIsCurrency=   null;
    private String    compatIsSigned  =   null;
    private String    compatIsSearch  =   null;
    private String    compatGetSchema =   null;
    private String    compatGetTable  =   null;
    private String    compatIsReadOnly=   null;
    private String    compatIsWritable=   null;
    private String    compatIsDefWrit =   null;
    private String    dbsPort         =   null;
    private String    TraceLevel      =   String.valueOf(0);
    private String    TransactMode    =   "D";
    private PrintWriter logWriter    = null;
    private String  Security       =    String.valueOf(0);
    private String  LogMech        =    null;
    private String  LogData        =    null;
    private String encryptData      =   "OFF";
    /**
     * Login timeout in seconds; getConnection passes it to URLParameters through getLoginTimeout,
     * and 0 is the default.
     */
    private int DSLoginTimeout=0;
    private String    JavaEnCoding      =    null;
    private String    logLevel        =    null;
    private String tnano              =    null;
    private String tsnano             =    null;
    private String datasourceName      =    null;
    private String deprecated_serverName;


    
    /**
     * The deprecated serverName and portNumber accessors pass this text to ErrorMessage.Format2
     * along with the old property name and the one to use instead.
     */
    private String type3Problem = "The %1 property was used for the deprecated Type 3 JDBC driver. It cannot be used with the type 4 driver. Please use the %2 property instead.";

    /**
     * The logger is named after this object's default toString, so each instance gets a distinct
     * name; readObject repeats the same step after deserialization.
     */
    public TeraDataSource() {
        log = new Log(this.toString());
        
    }
    
    public String getDatabaseName() {
        return databaseName;
    }
    
    public void setDatabaseName(String s) {
        databaseName = s;
    }
    
    public String getAccountId() {
        return accountId;
    }
    
    public void setAccountId(String s) {
        accountId = s;
    }
    
    public String getdescription() {
        return description;
    }
    
    public void setdescription(String s) {
        description = s;
    }
    
    public String getpassword() {
        return password;
    }
    
    public void setpassword(String s) {
        password = s;
    }
    
    public String getportNumber() {
        // Logs an error on every call, yet still returns the stored value, which is kept apart
        // from dbsPort.
        log.error(ErrorMessage.Format2(type3Problem, "portNumber", "DBS_PORT"));
        return deprecated_portNumber;
    }
    
    public void setportNumber(String i) {
        // The value is stored but not copied into dbsPort, so setting portNumber has no effect on
        // the port a connection uses.
        log.error(ErrorMessage.Format2(type3Problem, "portNumber", "DBS_PORT"));
        deprecated_portNumber = i;
    }
    
    public String getServerName() {
        // getConnection reads only DSName for the target, so a server name stored here is logged
        // as an error and otherwise ignored.
        log.error(ErrorMessage.Format2(type3Problem, "serverName", "DSName"));
        return deprecated_serverName;
    }
    
    public void setServerName(String s) {
        log.error(ErrorMessage.Format2(type3Problem, "serverName", "DSName"));
        deprecated_serverName = s;
    }
    
    public String getuser() {
        return user;
    }
    
    public void setuser(String u) {
        user = u;
    }
    
    public String getCharSet() {
        return CharSet;
    }
    
    /**
     * A case-insensitive match on a known name stores its uppercase spelling, so "utf8" becomes
     * "UTF8". An unknown name such as "Cp1252" is stored exactly as given. A null argument throws
     * NullPointerException at the first equalsIgnoreCase.
     */
    public void setCharSet(String s) {
        if      (s.equalsIgnoreCase("ascii"))
            this.CharSet = "ASCII";
        else if   (s.equalsIgnoreCase("latin1_0a"))
            this.CharSet = "LATIN1_0A";
        else if   (s.equalsIgnoreCase("latin9_0a"))
            this.CharSet = "LATIN9_0A";
        else if   (s.equalsIgnoreCase("kanjisjis_0s"))
            this.CharSet = "KANJISJIS_0S";
        else if   (s.equalsIgnoreCase("kanjieuc_0u"))
            this.CharSet = "KANJIEUC_0U";
        else if   (s.equalsIgnoreCase("kuserdefined_0s"))
            this.CharSet = "KUSERDEFINED_0S";
        else if   (s.equalsIgnoreCase("kuserdefined_0u"))
            this.CharSet = "KUSERDEFINED_0U";
        else if   (s.equalsIgnoreCase("ebcdic037_0e"))
            this.CharSet = "EBCDIC037_0E";
        else if   (s.equalsIgnoreCase("katakanaebcdic"))
            this.CharSet = "KATAKANAEBCDIC";
        else if   (s.equalsIgnoreCase("kanjiebcdic5026_0i"))
            this.CharSet = "KANJIEBCDIC5026_0I";
        else if   (s.equalsIgnoreCase("kanjiebcdic5035_0i"))
            this.CharSet = "KANJIEBCDIC5035_0I";
        else if   (s.equalsIgnoreCase("utf8"))
            this.CharSet = "UTF8";
        else if   (s.equalsIgnoreCase("utf16"))
            this.CharSet = "UTF16";
        else if   (s.equalsIgnoreCase("latin1252_0a"))
            this.CharSet = "LATIN1252_0A";
        else if   (s.equalsIgnoreCase("ebcdic273_0e"))
            this.CharSet =    "EBCDIC273_0E";
        else if  (s.equalsIgnoreCase("ebcdic277_0e"))
            this.CharSet = "EBCDIC277_0E";
        else if   (s.equalsIgnoreCase("hangulebcdic933_1ii"))
            this.CharSet = "HANGULEBCDIC933_1II";
        else if   (s.equalsIgnoreCase("hangulksc5601_2r4"))
            this.CharSet = "HANGULKSC5601_2R4";
        else if   (s.equalsIgnoreCase("schebcdic935_2ij"))
            this.CharSet = "SCHEBCDIC935_2IJ";
        else if   (s.equalsIgnoreCase("schgb2312_1t0"))
            this.CharSet = "SCHGB2312_1T0";
        else if   (s.equalsIgnoreCase("tchbig5_1r0"))
            this.CharSet = "TCHBIG5_1R0";
        else if   (s.equalsIgnoreCase("tchebcdic937_3ib"))
            this.CharSet =    "TCHEBCDIC937_3IB";
        else this.CharSet = s;
        
    }
    
    public String getDateMode() {
        return DateMode;
    }
    
    public void setDateMode(String s) {
        DateMode = s;
    }
    
    public String getDSName() {
        return DSName;
    }
    
    public void setDSName(String s) {
        DSName = s;
    }
    
    public String getFetchRows() {
        return FetchRows;
    }
    
    public void setFetchRows(String i) {
        FetchRows = i;
    }
    
    public String getFormatFlag() {
        return FormatFlag;
    }
    
    public void setFormatFlag(String i) {
        FormatFlag = i;
    }
    
    public String getLobSupport() {
        return lobSupport;
    }
    
    public void setLobSupport(String i) {
        lobSupport = i;
    }
    
    public String getPartition() {
        return Partition;
    }
    
    public void setPartition(String s) {
        Partition = s;
    }
    
    /**
     * Returns the label "NOSPL" only when the stored string equals the string form of
     * TeraStatement.NOSPL; any other stored value yields "SPL". That label is what getReference
     * records.
     */
    public String getspl() {
        if (String.valueOf(spl).equals(String.valueOf(TeraStatement.NOSPL)))
            return    "NOSPL";
        else
            return    "SPL";
    }
    
    /**
     * Only "NOSPL" or "SPL", in any case, changes the field; any other string leaves the previous
     * value in place. Because getspl returns one of these labels, the value taken from a Reference
     * can be fed back through this setter.
     */
    public void setspl(String s) {
        if (s.equalsIgnoreCase("NOSPL"))
            spl = String.valueOf(TeraStatement.NOSPL);
        
        if (s.equalsIgnoreCase("SPL"))
            spl = String.valueOf(TeraStatement.SPL);
        
    }
    
    public String getTraceLevel() {
        return TraceLevel;
    }
    
    public void setTraceLevel(String i) {
        TraceLevel = i;
    }
    
    public String getTransactMode() {
        return TransactMode;
    }
    
    public void setTransactMode(String i) {
        TransactMode = i;
    }
    
    public void setCaseSensitive(String Csens){
        caseSensitive = Csens;
    }
    
    public String getCaseSensitive(){
        return caseSensitive;
    }
    
    public void setCOMPAT_DBS(String COMPAT_DBS){
        compatDBS= COMPAT_DBS;
    }
    
    public String getCOMPAT_DBS(){
        return compatDBS;
    }
    
    public void setCOMPAT_ISAUTOINC(String COMPAT_ISAUTOINC){
        compatIsAutoInc = COMPAT_ISAUTOINC;
    }
    
    public String getCOMPAT_ISAUTOINC(){
        return compatIsAutoInc;
    }
    
    public void setCOMPAT_ISCURRENCY(String COMPAT_ISCURRENCY){
        compatIsCurrency = COMPAT_ISCURRENCY;
    }
    
    public String getCOMPAT_ISCURRENCY(){
        return compatIsCurrency;
    }
    
    public void setCOMPAT_ISSIGNED(String COMPAT_ISSIGNED){
        compatIsSigned = COMPAT_ISSIGNED;
    }
    
    public String getCOMPAT_ISSIGNED(){
        return compatIsSigned;
    }
    
    public void setCOMPAT_ISSEARCH(String COMPAT_ISSEARCH){
        compatIsSearch = COMPAT_ISSEARCH;
    }
    
    public String getCOMPAT_ISSEARCH(){
        return compatIsSearch;
    }
    
    public void setCOMPAT_GETSCHEMA(String COMPAT_GETSCHEMA){
        compatGetSchema = COMPAT_GETSCHEMA;
    }
    
    public String getCOMPAT_GETSCHEMA(){
        return compatGetSchema;
    }
    
    public void setCOMPAT_GETTABLE(String COMPAT_GETTABLE){
        compatGetTable = COMPAT_GETTABLE;
    }
    
    public String getCOMPAT_GETTABLE(){
        return compatGetTable;
    }
    
    public void setCOMPAT_ISREADONLY(String COMPAT_ISREADONLY){
        compatIsReadOnly = COMPAT_ISREADONLY;
    }
    
    public String getCOMPAT_ISREADONLY(){
        return compatIsReadOnly;
    }
    
    public void setCOMPAT_ISWRITABLE(String COMPAT_ISWRITABLE){
        compatIsWritable = COMPAT_ISWRITABLE;
    }
    
    public String getCOMPAT_ISWRITABLE(){
        return compatIsWritable;
    }
    
    public void setCOMPAT_ISDEFWRIT(String COMPAT_ISDEFWRIT){
        compatIsDefWrit = COMPAT_ISDEFWRIT;
    }
    
    public String getCOMPAT_ISDEFWRIT(){
        return compatIsDefWrit;
    }
    
    
    public void setDbsPort(String port){
        dbsPort = port;
    }
    
    public String getDbsPort(){
        return dbsPort;
    }
    
    public void setLOGMECH(String mech){
        LogMech = mech;
    }
    
    public String getLOGMECH(){
        return LogMech;
    }
    
    public String getLOGDATA(){
        return LogData;
    }
    
    public void setLOGDATA(String logData){
        LogData = logData;
    }
    
    public String getENCRYPTDATA(){
        return encryptData;
    }
    
    /**
     * A null argument is ignored, so this setter never makes the field null; it stays "OFF" until
     * a non-null value arrives.
     */
    public void setENCRYPTDATA(String encrypt){
        if (encrypt == null)
            return;
        encryptData=encrypt;
    }
    
    /**
     * Uses the user and password stored through setuser and setpassword, which may be null; the
     * two-argument overload turns null into an empty string.
     */
    public java.sql.Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }
    
    /**
     * Requires a non-empty DSName and reports error code 6 when it is missing. It then maps null
     * credentials to empty strings, parses the numeric settings into URLParameters, and constructs
     * a TeraLocalConnection. The connection's status code picks the result: 0 returns it, 2
     * reports the connection's own message, and anything else reports message TJ004 with code 2.
     */
    public java.sql.Connection getConnection(String u, String p)
    throws SQLException {
        
        String theDSName = DSName;
        TeraConnection connection = null;
        // Checked before any parsing, so a missing DSName is reported even when a numeric setting
        // is malformed.
        if ((DSName == null) || (DSName.equals(""))) {
            ComUtil.ThrowExcp(6, ErrorMessage.messages.getString("TJ225"));
        }
        
        if (u == null) {
            u = "";
        }
        if (p == null) {
            p = "";
        }
        
        // Arguments are positional and must follow the URLParameters constructor order. FetchRows,
        // FormatFlag, TraceLevel, print, spl and Security go through Integer.parseInt, so a
        // non-numeric value throws NumberFormatException here. With the default spl of "3",
        // parseInt yields 3.
        URLParameters mySql = new URLParameters ( TransactMode, CharSet,
                Integer.parseInt(FetchRows), debugStr, Integer.parseInt(FormatFlag),Integer.parseInt(TraceLevel), Partition,
                Integer.parseInt(print),Integer.parseInt(spl), databaseName,
                accountId, getLoginTimeout(), Integer.parseInt(Security),JavaEnCoding, lobSupport,
                caseSensitive, dbsPort,LogMech, LogData, encryptData,
                compatDBS, compatIsAutoInc, compatIsCurrency,compatIsSigned, compatIsSearch,
                compatGetSchema, compatGetTable,compatIsReadOnly, compatIsWritable, compatIsDefWrit,tnano, tsnano,logLevel);
        
        connection = new TeraLocalConnection(theDSName, u, p, mySql);
        
        // The constructor records its outcome in a status code instead of throwing, so the code
        // must be checked before the connection is returned.
        int status = connection.getCode();
        if (status == 0) {
            return connection;
        } else if (status == 2) {
            ComUtil.ThrowExcp(connection.getErrMsg());
        } else {
            ComUtil.ThrowExcp(2, ErrorMessage.messages.getString("TJ004"));
            
        }
        
        return null;
        
    }
    
    public java.io.PrintWriter getLogWriter() {
        return logWriter;
    }
    
    public void setLogWriter(java.io.PrintWriter out)
    throws SQLException {
        logWriter = out;
    }
    
    /**
     * setLoginTimeout stores any int without range checks, so a negative value reaches
     * URLParameters unchanged.
     */
    public int getLoginTimeout() throws SQLException {
        return DSLoginTimeout;
    }
    
    public void setLoginTimeout(int seconds) throws SQLException {
        DSLoginTimeout=seconds;
    }
    
    /**
     * Builds a Reference whose class name is this class and whose factory is TeraObjectFactory,
     * then adds one StringRefAddr per setting. The core settings are always added, even when null.
     * Optional ones are added only when non-null, so the factory sees them as absent. logWriter,
     * the login timeout, Security, print and the deprecated values are not recorded.
     */
    public javax.naming.Reference getReference()
    throws NamingException {
        
        Reference ref = new Reference(this.
                getClass().getName(),
                "com.norsarel.teradata.TeraObjectFactory", null);
        
        // Besides recording the level, this applies it to the current logger again as a side
        // effect of building the reference.
        if (logLevel != null) {
            ref.add(new StringRefAddr("logLevel", getLOG()));
            log.setLogLevel(getLOG());
        }
        
        ref.add(new StringRefAddr("accountId", getAccountId()));
        ref.add(new StringRefAddr("databaseName", getDatabaseName()));
        ref.add(new StringRefAddr("description", getdescription()));
        ref.add(new StringRefAddr("password", getpassword()));
        ref.add(new StringRefAddr("user", getuser()));
        
        ref.add(new StringRefAddr("CharSet", getCharSet()));
        ref.add(new StringRefAddr("DateMode", getDateMode()));
        ref.add(new StringRefAddr("DSName", getDSName()));
        ref.add(new StringRefAddr("FetchRows", getFetchRows()));
        ref.add(new StringRefAddr("FormatFlag", getFormatFlag()));
        ref.add(new StringRefAddr("Partition", getPartition()));
        // Stores the label from getspl ("SPL" or "NOSPL") rather than the numeric string held in
        // the field.
        ref.add(new StringRefAddr("spl", getspl()));
        ref.add(new StringRefAddr("TraceLevel", getTraceLevel()));
        ref.add(new StringRefAddr("TransactMode", getTransactMode()));
        ref.add(new StringRefAddr("lobSupport", getLobSupport()));
        
        if (caseSensitive != null){
            ref.add(new StringRefAddr("caseSensitive", getCaseSensitive()));
        }
        if (compatDBS != null){
            ref.add(new StringRefAddr("compatDBS", getCOMPAT_DBS()));
        }
        if (compatIsAutoInc != null){
            ref.add(new StringRefAddr("compatIsAutoInc",getCOMPAT_ISAUTOINC()));
        }
        if (compatIsCurrency != null){
            ref.add(new StringRefAddr("compatIsCurrency",getCOMPAT_ISCURRENCY()));
        }
        if (compatIsSigned != null){
            ref.add(new StringRefAddr("compatIsSigned",getCOMPAT_ISSIGNED()));
        }
        if (compatIsSearch != null){
            ref.add(new StringRefAddr("compatIsSearch",getCOMPAT_ISSEARCH()));
        }
        if (compatGetSchema != null){
            ref.add(new StringRefAddr("compatGetSchema",getCOMPAT_GETSCHEMA()));
        }
        if (compatGetTable != null){
            ref.add(new StringRefAddr("compatGetTable",getCOMPAT_GETTABLE()));
        }
        if (compatIsReadOnly != null){
            ref.add(new StringRefAddr("compatIsReadOnly",getCOMPAT_ISREADONLY()));
        }
        if (compatIsWritable != null){
            ref.add(new StringRefAddr("compatIsWritable",getCOMPAT_ISWRITABLE()));
        }
        if (compatIsDefWrit != null){
            ref.add(new StringRefAddr("compatIsDefWrit",getCOMPAT_ISDEFWRIT()));
        }
        if (dbsPort != null){
            ref.add(new StringRefAddr("dbsPort",getDbsPort()));
        }
        if (JavaEnCoding != null){
            // The key is "JavaEnCoding", and the value comes from the CLIENT_CHARSET getter that
            // reads the same field.
            ref.add(new StringRefAddr("JavaEnCoding",getCLIENT_CHARSET()));
        }
        if (LogMech != null){
            ref.add(new StringRefAddr("LogMech", getLOGMECH()));
        }
        
        if (LogData != null){
            ref.add(new StringRefAddr("LogData", getLOGDATA()));
        }
        // Because of the "OFF" default and the setter's null guard, this entry is normally
        // present.
        if (encryptData != null){
            ref.add(new StringRefAddr("encryptData", getENCRYPTDATA()));
        }
        if (tnano != null) {
            ref.add(new StringRefAddr("tnano", getTNANO()));
        }
        if (tsnano != null) {
            ref.add(new StringRefAddr("tsnano", getTSNANO()));
        }
        if (datasourceName != null) {
            ref.add(new StringRefAddr("datasourceName", getdatasourceName()));
        }
        return ref;
    }
    
    //Helper to add every property to the reference as a string address
    private void addRefProperties(Reference ref, Properties prop){
        // propertyNames also lists keys that come only from the Properties defaults, and
        // getProperty resolves those too, so inherited entries are copied as well.
        Enumeration e = prop.propertyNames();
        String key;
        while (e.hasMoreElements()){
            key= e.nextElement().toString();
            ref.add(new StringRefAddr(key, prop.getProperty(key)));
        }
    }
    
    
    /**
     * Writes one line per call: the date in the short style and the time in the long style, then
     * "; " and the message, flushed right away. Call it only when logging() is true; with no
     * writer set, pw is null and print throws NullPointerException.
     */
    public void logit(String msg) {
        
        PrintWriter pw = getLogWriter();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.LONG);
        Date date = new Date();
        
        pw.print(df.format(date) + ";  ");
        pw.println(msg);
        pw.flush();
    }
    
    /**
     * True exactly when a log writer has been set, which is the condition logit needs.
     */
    public boolean logging() {
        
        if (getLogWriter() != null) {
            return true;
        } else
            return false;
    }
    
    /**
     * JavaEnCoding is passed to URLParameters separately from CharSet, so the two settings can
     * differ.
     */
    public String getCLIENT_CHARSET(){
        return this.JavaEnCoding;
    }
    
    public void setCLIENT_CHARSET(String cc){
        this.JavaEnCoding = cc;
    }
    
    /**
     * Account, ACCOUNT and accountId are three spellings of one setting; all of them read and
     * write accountId.
     */
    public String getAccount(){
        return this.getAccountId();
    }
    
    public void setAccount(String ac){
        this.setAccountId(ac);
    }
    
    public String getACCOUNT(){
        return this.getAccountId();
    }
    
    public void setACCOUNT(String ac){
        this.setAccountId(ac);
    }
    
    /**
     * Delegates, so CASE_SENSITIVE and caseSensitive always hold the same value.
     */
    public void setCASE_SENSITIVE(String caseSens){
        setCaseSensitive(caseSens);
    }
    
    public String getCASE_SENSITIVE(){
        return this.getCaseSensitive();
    }
    
    public String getdatabaseName(){
        return this.getDatabaseName();
    }
    
    public void setdatabaseName(String dbName){
        this.setDatabaseName(dbName);
    }
    
    public String getDATABASE(){
        return this.getDatabaseName();
    }
    
    public void setDATABASE(String dbName){
        this.setDatabaseName(dbName);
    }
    
    public String getDBS_PORT(){
        return this.getDbsPort();
    }
    
    public void setDBS_PORT(String port){
        this.setDbsPort(port);
    }
    
    
    public String getTMODE(){
        return getTransactMode();
    }
    
    public void setTMODE(String tmode){
        setTransactMode(tmode);
    }
    
    /**
     * Delegates to setCharSet, so values set under CHARSET get the same uppercase normalization.
     */
    public String getCHARSET(){
        return getCharSet();
    }
    
    public void setCHARSET(String charset){
        setCharSet(charset);
    }
    
    public String getSP_SPL(){
        return getspl();
    }
    
    /**
     * Delegates to setspl, so only "SPL" or "NOSPL" change the value, the same as through the
     * direct setter.
     */
    public void setSP_SPL(String sppl){
        setspl(sppl);
    }
    
    public String getTNANO(){
        return this.tnano;
    }
    
    public void setTNANO(String tnano){
        this.tnano = tnano;
    }
    
    public String getTSNANO(){
        return this.tsnano;
    }
    
    public void setTSNANO(String tsnano){
        this.tsnano = tsnano;
    }
    
    public String getLOB_SUPPORT(){
        return this.getLobSupport();
    }
    
    public void setLOB_SUPPORT(String lob){
        this.setLobSupport(lob);
    }
    
    /**
     * Stores the level for serialization and getReference, and applies it to the current logger
     * right away.
     */
    public void setLOG(String level){
        this.logLevel = level;
        this.log.setLogLevel(level);
    }
    
    public String getLOG(){
        return this.logLevel;
    }
    
    public String getdatasourceName() {
        return this.datasourceName;
    }
    
    public void setdatasourceName(String datasourceName){
        this.datasourceName = datasourceName;
    }
    
    /**
     * defaultReadObject must run first, so that logLevel is restored before it is applied to the
     * new logger. The Log is created here because the transient field comes back null.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.log = new Log(this.toString());
        log.setLogLevel(this.logLevel);
    }

    /**
     * Always throws; logging goes through the Log field and the optional PrintWriter instead.
     */
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException("the driver logs through its own Log");
    }

    /**
     * Returns this object cast to iface when it implements that interface;
     * unwrap(DataSource.class) returns this, while unwrap(Connection.class) throws
     * SQLFeatureNotSupportedException.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new java.sql.SQLFeatureNotSupportedException("unwrap to " + iface.getName());
    }

    /**
     * Uses the same isInstance test as unwrap, so it returns true exactly when unwrap would
     * succeed.
     */
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
