package com.norsarel.teradata.jdbc_4.ifsupport;

import com.norsarel.teradata.ComUtil;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 * This class processes SQL escape sequences.
 *
 * throws SQLException if there is a problem with the escape sequence.
 */
public class EscapeUtil {

    /**
     * The SQL text this object converts. It is also reported in the error for an invalid escape
     * keyword.
     */
    private String sInput = null;
    private LocalEscapeFunctions localEscFunc = null;
    /**
     * Maps an upper-case escape keyword to its converter class. It is built on first use by
     * initClassTable.
     */
    private Hashtable classTable;
    /**
     * Tracks whether the tokenizer is inside a quote or comment. It is replaced at the start of
     * each conversion.
     */
    private ManageEscapeState escapeState = null;

    /**
     * hold the last token found by method ignore
     */
    private String lastToken = null;

    /**
     * If a escape string is encountered in a comment string,
     * then the comment string will be removed from the escape string
     * and temporarily saved in this buffer.
     */
    private StringBuffer commentBuffer = null;

    /*
     * Create a EscapeUtil object
     *
     * @param sInput - The escape string to process
     * @param localEscFunc - An interface provided by the client to process escape strings
     * that are not supported by default within the driver.
     */
    private EscapeUtil(String sInput, LocalEscapeFunctions localEscFunc) {
        // This object is made for a single nativeSQL call, and its comment state does not outlive
        // that call.
        this.sInput = sInput;
        this.localEscFunc = localEscFunc;
    }

    /**
     * process escape sequences before sending to parser
     */
    public static String nativeSQL(String sInput, LocalEscapeFunctions localEscFunc) throws SQLException {
        return nativeSQL(sInput, true, localEscFunc);
    }

    /**
     * Convert a escape sql string to Teradata compatible sql
     *
     * @param sInput - escape sql string to convert
     * @param processEscapes - if true process escape sequences
     * @param localEscFunc - client defined interface to handle unsupported escape sequences
     *
     * @throws SQLException
     */
    public static String nativeSQL(String sInput, boolean processEscapes, LocalEscapeFunctions localEscFunc) throws SQLException {

        // throw driver error
        if (sInput == null) {
            // The error is raised before any processing, because processString and the line-feed
            // removal cannot work on null.
            throw ErrorFactory.makeDriverJDBCException("TJ395", "null");
        }

        // process the escapes
        if (processEscapes) sInput = (new EscapeUtil(sInput, localEscFunc)).processString();

        // remove line feeds and leading and trailing blanks
        return (ComUtil.remLineFeeds(sInput)).trim();
    }

    /**
     * process scalar function
     *
     * This method should be called when you just want to process the scalar function escape {fn}.
     * This method should not be called from nativeSQL.
     */
    public String processScalarFunction(StringTokenizer st) throws SQLException {

        String sRet = null;

        // create an ManageEscapeState object
        escapeState = new ManageEscapeState();

        while (st.hasMoreTokens()) {

            // get the next token
            String token = st.nextToken();

            // is the token a blank, newline, carrage return or escape sequence
            if (!ignore(token)) {

                // Passing true makes an unknown function name go through unchanged, so it is not
                // rejected as an invalid escape.
                sRet = callEscapeInterface(token, st, true);
                break;
            }
        }

        // The escape held nothing but whitespace or comments after "fn".
        if (sRet == null) throw ErrorFactory.makeDriverJDBCException("TJ383");


        return restoreComments(sRet);
    }

    /**
     * convert SQL escape sequence to Teradata compatible sql
     */
    public String convertToNativeSql(String sInput) throws SQLException {

        // what tokens to break on
        //    double quote, single quote, parenthesis, comma, blank, tab,
        //    new line, carrage return, form feed, slash, asterisk, minus.
        StringTokenizer st = new StringTokenizer(sInput, "\"\'(), \t\n\r\f/*-", true);

        // create an ManageEscapeState object
        escapeState = new ManageEscapeState();

        String sRet = sInput;
        while (st.hasMoreTokens()) {

            // get the next token
            String token = st.nextToken();

            // is the token a blank, newline, carrage return or escape sequence
            if (ignore(token)) {
                continue;
            }

            // method ignore found a {fn ?}
            if ("FN".equals(token.toUpperCase())) {
                // After "fn" the function name is handled by processScalarFunction, which passes
                // unknown names through instead of failing.
                sRet = processScalarFunction(st);
            }
            else {
                sRet = callEscapeInterface(token, st);
            }
            // Only the first significant token is inspected. The chosen handler takes the rest of
            // the tokenizer.
            break;
        }


        return restoreComments(sRet);
    }

    /*
     * Process the escape string searching for escape sequences.
     * escape sequences will be replaced by a valid SQL statement.
     *
     * returns the new SQL
     * throws SQLException
     */
    public String processString() throws SQLException {

        String sRet = sInput;

        // Searches for the last '{' rather than the first, so the innermost escape is converted
        // first. For example, "{fn UCASE({fn LTRIM(x)})}" converts the LTRIM escape before the
        // outer one sees its arguments.
        int iLastDelim = ComUtil.lastIndexOf(sRet, "{");

        // if the last delimeter does not exits and the closing delimiter exists
        // the escape sequence must be invalid.
        if ((iLastDelim == -1) && (ComUtil.indexOf(sRet, "}", iLastDelim) != -1)) {

            throw ErrorFactory.makeDriverJDBCException("TJ384");
        }

        // while the last delimiter exists
        while (iLastDelim != -1) {

            // find the closing delimter
            int iCloseDelim = ComUtil.indexOf(sRet, "}", iLastDelim);

            // if closing delimiter does not exist then escape sequence must be
            // invalid.
            if (iCloseDelim == -1) {

                throw ErrorFactory.makeDriverJDBCException("TJ384");
            }

            // process the escape sequence
            String sResults =
                convertToNativeSql(sRet.substring(iLastDelim + 1, iCloseDelim));

            // replace the delimiters with the output sequence
            sRet =
                EscapeStringUtil.replace(iLastDelim, iCloseDelim, sRet, sResults);

            // find the last delimeter in the processed string
            iLastDelim = ComUtil.lastIndexOf(sRet, "{");
        }


        return sRet;
    }

    /**
     * tokenizer  - string tokeninzer set up to break on quotes, parenthesis,
     *              comma, white space, slash, asterisk and minus
     */
    public String callEscapeInterface(String token, StringTokenizer tokenizer) throws SQLException {

        return callEscapeInterface(token, tokenizer, false);
    }

    /**
     * tokenizer  - string tokeninzer set up to break on quotes, parenthesis,
     *              comma, white space, slash, asterisk and minus
     */
    public String callEscapeInterface(String token, StringTokenizer tokenizer, boolean throwError) throws SQLException {

        initClassTable();
        // check to see if this token is a valid escape
        Class tClass =  (Class)classTable.get(token.toUpperCase());
        if (tClass == null) {

            // build the native sql
            StringBuffer sRet = new StringBuffer();
            
            // pass an unknown scalar function through unchanged
            if (throwError) {
                
                // With throwError set, any name missing from the table is copied in upper case,
                // followed by its remaining tokens unchanged.
                sRet.append(token.toUpperCase());
            }
            // check to see if this is the escape designator for a like clause
            else if ("ESCAPE".equals(token.toUpperCase())) {

                sRet.append(token.toUpperCase());
            }
            else if ("CALL".equals(token.toUpperCase())) {

                // this is for store procedures
                sRet.append(token.toUpperCase());
            }
            else {

                // Only "OJ" can still pass this check, since ESCAPE and CALL were handled above.
                // The "OJ" token itself is dropped and only the tokens after it are kept.
                if (!(validEscape(token))) {

                    throw ErrorFactory.makeDriverJDBCException("TJ385", sInput);
                }
            }
            // append the remaining tokens
            while (tokenizer.hasMoreTokens()) {

                sRet.append(tokenizer.nextToken());
            }

            // For CALL only, empty parentheses are added when the text has no ')'.
            return addParensForCall(token, sRet.toString());
        }
        EscapeConverter converter = null;
        try {
            // A new converter instance is made for each escape, so converters keep no state
            // between calls.
            converter = (EscapeConverter)tClass.newInstance();
        }
        catch (Exception e) {

            throw ErrorFactory.makeDriverJDBCException("TJ157", e.toString());
        }

        // The table keys are upper case, so the keyword is upper-cased both for the lookup here
        // and when it is handed to the converter.
        return converter.processTokens(token.toUpperCase(), tokenizer, localEscFunc);
    }

    private boolean validEscape(String token) {

        if ("OJ".equals(token.toUpperCase())) {

            return true;
        }
        else if ("ESCAPE".equals(token.toUpperCase())) {

            return true;
        }
        else if ("CALL".equals(token.toUpperCase())) {

            return true;
        }

        return false;
    }

    private void initClassTable() {

        // The table is built only once per object. Later calls return before the puts.
        if (classTable == null) {

            classTable = new Hashtable();
        }
        else {

            return;
        }

        classTable.put("T", ConvertDateTimeLiterals.class);
        classTable.put("D", ConvertDateTimeLiterals.class);
        classTable.put("TS", ConvertDateTimeLiterals.class);
        classTable.put("SECOND", ConvertScalarFunction.class);
        classTable.put("PI", ConvertNoArgScalarFunction.class);
        classTable.put("MOD", ConvertSplitScalarFunction.class);
        classTable.put("LENGTH", ConvertScalarFunction.class);
        classTable.put("LOCATE", ConvertSwitchArgsScalarFunction.class);
        classTable.put("ATAN2", ConvertSwitchArgsScalarFunction.class);
        classTable.put("LTRIM", ConvertScalarFunction.class);
        classTable.put("RTRIM", ConvertScalarFunction.class);
        classTable.put("LCASE", ConvertScalarFunction.class);
        classTable.put("UCASE", ConvertScalarFunction.class);
        classTable.put("SUBSTRING", ConvertSubStringScalarFunction.class);
        classTable.put("CONCAT", ConvertSplitScalarFunction.class);
        classTable.put("CURDATE", ConvertNoArgScalarFunction.class);
        classTable.put("CURTIME", ConvertNoArgScalarFunction.class);
        classTable.put("NOW", ConvertNoArgScalarFunction.class);
        classTable.put("MINUTE", ConvertScalarFunction.class);
        classTable.put("HOUR", ConvertScalarFunction.class);
        classTable.put("DAYOFMONTH", ConvertScalarFunction.class);
        classTable.put("WEEK", ConvertScalarFunction.class);
        classTable.put("MONTH", ConvertScalarFunction.class);
        classTable.put("YEAR", ConvertScalarFunction.class);
        classTable.put("TIMESTAMPADD", ConvertTimestampAddScalarFunction.class);
        classTable.put("TIMESTAMPDIFF", ConvertTimestampDiffScalarFunction.class);
        classTable.put("DATABASE", ConvertNoArgScalarFunction.class);
        classTable.put("USER", ConvertNoArgScalarFunction.class);
        classTable.put("IFNULL", ConvertIfNullScalarFunction.class);
        classTable.put("CONVERT", ConvertCastScalarFunction.class);
        classTable.put("TERADATA_LOGON_SEQUENCE_NUMBER", ConvertNoArgScalarFunction.class);
    }

    private String addParensForCall(String token, String sInput) {

        if (!("CALL".equals(token.toUpperCase()))) {

            return sInput;
        }

        // Any ')' in the text counts as an argument list, so no parentheses are added in that
        // case.
        if ( (ComUtil.lastIndexOf(sInput, ")") == -1)) {

            int lastPos = sInput.length() - 1;
            // A trailing ';' is replaced by "()", so "CALL p;" becomes "CALL p()".
            if (sInput.charAt(sInput.length() - 1) == ';') {

               sInput = sInput.substring(0, lastPos).concat("()");
            }
            else {

                sInput = sInput.concat("()");
            }
        }
        return sInput;
    }

    private boolean ignore(String token) throws SQLException {

        // check to see if it is a space, newline, carrage return, tab, escape sequence
        if (" \t\n\r\f".indexOf(token) != -1) {

            return true;
        }

        // The escape state must be updated before the checks below, which read the state after
        // this token.
        escapeState.setManageEscapeState(token, true);
        /**
         * Check for ignorable comments. If string is not in a escape state
         * then "/", "/*", "--", or "-" mean the beginning of a comment.
         * If "/" is the token, it could either be a division operator or the
         * beginning of a comment. If the next token is a "*" then it is the
         * beginning of a comment, which will be caught in the next pass.
         */
        if (!(escapeState.inEscapeState()) && ("/-".indexOf(token) != -1)) {

            // A fresh buffer is started here, so the text of any earlier comment is replaced
            // rather than added to.
            lastToken = token;
            commentBuffer = new StringBuffer(token);
            return true;
        }
        /**
         * if the previous token was "/" or "-" and no comment was started
         * then the escape sequence is invalid.
         */
        if (!(escapeState.inEscapeState()) && (lastToken != null)) {

            throw ErrorFactory.makeDriverJDBCException("TJ385", lastToken);
        }

        lastToken = null;

        if (escapeState.inEscapeState()) {

            // While inside a comment, each token is kept so restoreComments can put the comment
            // back in front of the converted text.
            commentBuffer.append(token);
        }

        return escapeState.inEscapeState();
    }

      private String restoreComments(String sInput) {

        /**
         * Check to see if any comments were found.
         */
        if (commentBuffer != null) {

            // The saved comment is placed before the converted text and separated by a blank. The
            // buffer is then cleared so the comment is not added to a later escape.
            sInput = new StringBuffer().append(commentBuffer.toString()).append(" ").append(sInput).toString();
            commentBuffer = null;
        }
        return sInput;
      }
  
}
