package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.workflow.StatusContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The SalesForceDataType.
 */
public class SalesForceDataType extends DataType implements Serializable
{
    private static final long serialVersionUID = 1;

    /** Delimiter appended after each statement. */
    public static final String CMD_DELIM = "\u001E" + "\r\n";

    private String tableName;

    private String statement;

    private boolean flipInsertUpdateOnError = false;

    private final String QUOTE_CHAR = "'";

    private boolean storeKey;

    private boolean storeUserKey;

    private boolean colAdded;

    private Field lastField;

    private List dataCols = new ArrayList(); // all the data cols

    private List dataVals = new ArrayList(); // all the data vals

    private List keyCols = new ArrayList(); // all the key cols

    private List keyVals = new ArrayList(); // all the key vals

    private ArrayList userKeys = new ArrayList();

    // Clone used to flip INSERT and UPDATE on error
    private SalesForceDataType flippedClone;

    private static final int INSERT = 1;

    private static final int UPDATE = 2;

    private static final int STORED_PROC = 3;

    private static final int DELETE = 4;

    private int statementType;

    private StatusContainer statusCon;

    public SalesForceDataType()
    {
        this.fieldDelimiter = "";
        this.recordDelimiter = "";

        this.quoteChar = QUOTE_CHAR;
    }

    @Override
    public void init(Loop loop, StatusContainer sc)
    {
        statusCon = sc;

        // Get the various attributes
        tableName = loop.getTableName();
        statement = loop.getStatement();

        if (statement != null)
        {
            statement = statement.toUpperCase();
        }

        // set some stuff
        if ("INSERT".equals(statement))
        {
            statementType = INSERT;
        }
        else if ("UPDATE".equals(statement))
        {
            statementType = UPDATE;
        }
        else if ("DELETE".equals(statement))
        {
            statementType = DELETE;
        }
        else if ("STORED PROCEDURE".equals(statement))
        {
            statementType = STORED_PROC;
        }

        // Get the value this is on some things
        flipInsertUpdateOnError = loop.getOnStatementErrorInsertUpdate();

        clear();

        // only do this if INSERT or UPDATE and turned on statement
        flipInsertUpdateOnError = flipInsertUpdateOnError
                && (statementType == INSERT || statementType == UPDATE);

        // Create the clone if we need to flip INSERT and UPDATE on error
        if (flipInsertUpdateOnError)
        {
            flippedClone = new SalesForceDataType();
            // set up the attributes for the flipped version
            flippedClone.tableName = this.tableName;
            if (statementType == INSERT)
            {
                flippedClone.statement = "UPDATE";
                flippedClone.statementType = UPDATE;
            }
            else
            {
                flippedClone.statement = "INSERT";
                flippedClone.statementType = INSERT;
            }
        }
    }

    /**
     * Clears the collected columns, values and keys.
     */
    public void clear()
    {
        dataCols.clear();
        dataVals.clear();
        keyCols.clear();
        keyVals.clear();
        userKeys.clear();
    }

    public String flush()
    {
        return toSQLString();
    }

    @Override
    public String processFields(Field f)
    {
        if (flipInsertUpdateOnError)
        {
            flippedClone.processFields(f);
        }

        storeKey = false;
        colAdded = false;
        storeUserKey = false;
        lastField = f;
        String columnNm = f.getColumnName();
        if (columnNm == null || columnNm.length() == 0)
        {
            // need a record of this guy since can be a
            // where example of age > 10
            // this is importand for the case of stored procedures
            // and is needed for UPDATE flipping for inserts
            if (isKeyField(f))
            {
                storeUserKey = true;
            }
            // Not having a name may be something like a where condition
            // used typically for a stored proc example age > 30 where caption is AGE and column is greater
            // than 30
            return "";
        }

        // this works for UPDATES as well,
        // for flipping inserts to updates for us
        storeKey = statementType == UPDATE && isKeyField(f);

        if (storeKey)
        {
            keyCols.add(columnNm);
        }
        else
        {
            // add column and store any value we from the entry

            dataCols.add(columnNm);
        }
        colAdded = true;

        return "";
    }

    @Override
    public boolean appendDelimiter()
    {
        return false;
    }

    @Override
    public void append(StringBuffer aggData, String field)
    {
        appendValue(field);
    }

    private void appendValue(String vlu)
    {
        if (flipInsertUpdateOnError)
        {
            flippedClone.appendValue(vlu);
        }

        if (!colAdded && !storeUserKey)
        {
            return;// got to have been jumped
        }

        // Get the conversion types
        boolean convertNull = lastField.getConvertNull();
        boolean convertEmpty = lastField.getConvertEmpty();
        boolean includeNull = lastField.getIncludeNull();

        boolean noData = vlu == null || vlu.trim().length() == 0;

        if (noData && convertNull)
        {
            vlu = "''";
            noData = false;
        }
        else if (convertEmpty && "''".equals(vlu))
        {
            vlu = null;
            noData = true;
        }
        // Do the most work when we evaluate them so, evaluate this last
        if (noData && includeNull)
        {
            vlu = "null";
            noData = false;
        }

        if (noData)
        {
            // just dump the column
            if (storeKey)
            {
                keyCols.remove(keyCols.size() - 1);
            }
            else if (colAdded)
            {
                dataCols.remove(dataCols.size() - 1);
            }
        }
        else if (storeKey)
        {
            keyVals.add(vlu);
        }
        else if (storeUserKey)
        {
            userKeys.add(vlu);
        }
        else
        {
            dataVals.add(vlu);
        }
        colAdded = false;
    }

    /**
     * When the field repository is TABLE the string is the SQL statement
     */
    public String toSQLString()
    {
        String retVal = "";

        if ((statementType == INSERT || statementType == UPDATE) && dataCols.size() > 0)
        {
            StringBuffer qry = new StringBuffer(statement + " ");

            if (statementType == INSERT)
            {
                qry.append("INTO ");
            }
            qry.append(tableName + " SET ");

            int colCnt = dataCols.size();
            for (int i = 0; i < colCnt; i++)
            {
                qry.append(dataCols.get(i));
                qry.append(" = " + dataVals.get(i));
                if (i < colCnt - 1)
                {
                    qry.append(",\u001d ");
                }
            }

            // may have keys now due to update with flips
            colCnt = keyCols.size();
            if (colCnt > 0)
            {
                qry.append(" WHERE ");
                for (int i = 0; i < colCnt; i++)
                {
                    qry.append(keyCols.get(i));
                    qry.append(" = " + keyVals.get(i));
                    if (i < colCnt - 1)
                    {
                        qry.append(" AND ");
                    }
                }
            }

            appendUserKeys(colCnt, qry);
            qry.append(";");
            if (flipInsertUpdateOnError)
            {
                qry.append(" -- FLIPPED_SQL " + flippedClone.toSQLString());
            }
            else
            {
                qry.append(CMD_DELIM);
            }
            retVal = qry.toString();
        }
        else if (statementType == DELETE && dataCols.size() > 0)
        {
            StringBuffer qry = new StringBuffer(statement + " FROM " + tableName + " WHERE ");

            int colCnt = dataCols.size();
            for (int i = 0; i < colCnt; i++)
            {
                qry.append(dataCols.get(i)).append("=" + quote("" + dataVals.get(i)));
                if (i < colCnt - 1)
                {
                    qry.append(" AND ");
                }
            }

            appendUserKeys(colCnt, qry);

            qry.append(";");
            qry.append(CMD_DELIM);

            retVal = qry.toString();
        }

        // clear collected data from this instance
        clear();

        return retVal;
    }

    private String quote(String s)
    {
        s = unQuote(s);
        return QUOTE_CHAR + s.replace(QUOTE_CHAR, QUOTE_CHAR + QUOTE_CHAR) + QUOTE_CHAR;
    }

    /**
     * Remove quotes if present. If we know that something is not dates, use this.
     * 
     * @param s the String to unquote.
     * @return the unquoted String.
     */
    String unQuote(String s)
    {
        if (s == null)
        {
            return s;
        }
        if (s.startsWith(QUOTE_CHAR) && s.endsWith(QUOTE_CHAR))
        {
            s = s.substring(1, s.length() - 1);
        }
        if (s.startsWith("\"") && s.endsWith("\""))
        {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * user defined keys.
     * 
     * @param colCnt
     * @param qry
     */
    private void appendUserKeys(int colCnt, StringBuffer qry)
    {
        if (userKeys.size() > 0)
        {
            if (colCnt == 0)
            {
                qry.append(" WHERE ");
            }
            else
            {
                qry.append(" AND ");
            }

            Iterator itr = userKeys.iterator();
            while (itr.hasNext())
            {
                String keyVal = (String) itr.next();
                qry.append(keyVal);
                if (itr.hasNext())
                {
                    qry.append(" AND ");
                }
            }
        }
    }

    /**
     * see if we have a key field.
     * 
     * @param f the field.
     * @return true is a key.
     */
    private boolean isKeyField(Field f)
    {
        String keyAttrib = f.getKey();
        return "TRUE".equalsIgnoreCase(keyAttrib);
    }
}
