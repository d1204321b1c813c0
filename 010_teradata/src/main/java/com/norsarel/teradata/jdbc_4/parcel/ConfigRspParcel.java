/*
 * Turns the server's configuration response into a map of names to text values and answers every
 * capability and limit query by a lookup in it. The queries go through three readers: getValue
 * returns the raw text, flag counts only the exact text "true" as set, and number parses a decimal
 * integer, with an absent name giving 0.
 */
package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Config response: what the server is and supports, as named values (text pairs), and its
 * session character sets by code ("charset.NAME" = code).
 */
public class ConfigRspParcel extends Parcel {
    /**
     * Filled once by the constructor and only read afterwards; names and values are decoded as
     * UTF8 whatever the session character set.
     */
    private final HashMap values = new HashMap();

    public ConfigRspParcel(TDPacketStream stream, String charSet, Log log) throws UnsupportedEncodingException {
        super(log);
        initResponseParcel(stream, charSet);
        // The pair count is an unsigned 2-byte number, so 0 to 65535 pairs; a name sent twice
        // keeps the later value, because put replaces the earlier one.
        for (int n = stream.getUnsignedShort(); n > 0; n--)
            values.put(ParcelFactory.text(stream, "UTF8"), ParcelFactory.text(stream, "UTF8"));
    }

    /**
     * Null when the server sent no value under that name.
     */
    public String getValue(String name) {
        return (String) values.get(name);
    }

    private boolean flag(String name) {
        // An absent name, or any spelling other than lower-case "true" such as "TRUE" or "1",
        // reads as false.
        return "true".equals(values.get(name));
    }

    private int number(String name) {
        // An absent name gives 0; a value that is not a decimal integer throws
        // NumberFormatException from parseInt.
        String v = (String) values.get(name);
        return v == null ? 0 : Integer.parseInt(v);
    }

    public byte getTDCharSetCodeFromName(String name) throws JDBCException {
        // The name is upper-cased first, so "utf8" and "UTF8" both find "charset.UTF8"; the stored
        // code is then parsed and narrowed to a byte, so "200" becomes -56.
        String code = (String) values.get("charset." + name.toUpperCase());
        if (code == null)
            throw ErrorFactory.makeDriverJDBCException("TJ302", name);
        return (byte) Integer.parseInt(code);
    }

    public String getTeradataDatabaseRelease() { return getValue("release"); }
    public String getTeradataDatabaseVersion() { return getValue("version"); }
    /**
     * Takes the value's first character, so an absent value throws NullPointerException and an
     * empty one StringIndexOutOfBoundsException.
     */
    public char getDefaultTransactionSemantics() { return getValue("semantics").charAt(0); }
    public int getTransactionIsolationDefault() { return number("isolation.default"); }
    public int getSupportedTransactionIsolationLevels() { return number("isolation.supported"); }
    public boolean getAPHSupport() { return flag("aph"); }
    public boolean getAPHResponseSupport() { return flag("aph.response"); }
    public boolean getLOBSupport() { return flag("lob"); }
    public boolean getPositioningSupport() { return flag("positioning"); }
    public boolean getGeneratedKeysSupport() { return flag("generatedkeys"); }
    public boolean getArraySupport() { return flag("array"); }
    public boolean getOutParamArgSupport() { return flag("outparamarg"); }
    public boolean isLargeDecimalAndBigIntSupported() { return flag("largedecimal"); }
    public boolean isStatementInfoSupported() { return flag("statementinfo"); }
    /**
     * The parsed number is narrowed to a short, so values above 32767 wrap: "40000" becomes
     * -25536.
     */
    public short getMaximumNumberOfSegments() { return (short) number("segments.max"); }
    public int getMaximumSegmentSize() { return number("segment.size"); }
    public String getDBMS() { return getValue("dbms"); }
    public String getIdentifierQuote() { return getValue("identifier.quote"); }
    public String getSpecialChars() { return getValue("special.chars"); }
    public int getNullCollation() { return number("null.collation"); }
    public int getUnquotedIdentifierCase() { return number("identifier.case"); }
    public int getQuotedIdentifierCase() { return number("identifier.quoted.case"); }
    public int getCursorCommitBehavior() { return number("cursor.commit"); }
    public int getTransactionCapability() { return number("transaction.capability"); }
    public boolean getSupportsANSI92IntermSQLGrammar() { return flag("ansi92.intermediate"); }
    public boolean getSupportsANSI92FullSQLGrammar() { return flag("ansi92.full"); }
    public boolean getSupportsExtendedSQLGrammar() { return flag("sql.extended"); }
    public boolean getSupportsIntegrityEnhancementFacility() { return flag("integrity.enhancement"); }
    public int getMaxBinLiteralChars() { return number("max.binary.literal"); }
    public int getMaxCharLiteralChars() { return number("max.char.literal"); }
    public int getMaxColNameChars() { return number("max.column.name"); }
    public int getMaxColGrpBy() { return number("max.columns.groupby"); }
    public int getMaxColperIdx() { return number("max.columns.index"); }
    public int getMaxColOrdrBy() { return number("max.columns.orderby"); }
    public int getMaxColInSel() { return number("max.columns.select"); }
    public int getMaxColinTbl() { return number("max.columns.table"); }
    public int getMaxCursorNameChars() { return number("max.cursor.name"); }
    public int getMaxIdxBytes() { return number("max.index.bytes"); }
    public int getMaxSchemaNameChars() { return number("max.schema.name"); }
    public int getMaxProcedureNameChars() { return number("max.procedure.name"); }
    public int getMaxRowBytes() { return number("max.row.bytes"); }
    public int getMaxStatementChars() { return number("max.statement"); }
    public int getMaxRequests() { return number("max.requests"); }
    public int getMaxTblNameChars() { return number("max.table.name"); }
    public int getMaxTblinSel() { return number("max.tables.select"); }
    public int getMaxUsrNameChars() { return number("max.user.name"); }
    public int getMaximumDriverConnections() { return number("max.connections"); }
    public boolean getMaxRowBytesIncludesLOBs() { return flag("max.row.bytes.lobs"); }
}
