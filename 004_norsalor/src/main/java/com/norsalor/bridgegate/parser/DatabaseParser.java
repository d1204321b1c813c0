/*
 * Reads the fields of one record from the current row of a JDBC ResultSet, pairing the nth Field
 * of the template with column n. For each field it chooses how to read: a CONSTANT uses the
 * template value, and DATE or TIME fields over date-like columns also store a Timestamp in the
 * relation map. Character columns are decoded from bytes when an inbound encoding is set and
 * differs from the default; other columns use getString. A SQLException logs every table and
 * column name of the result set and is rethrown as BridgeGateParseException, which stops the
 * remaining fields of the record.
 */
package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.IRelation;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

class DatabaseParser extends Parser implements IParser
{

    @Override
    public IRelation parse()
    {
        return null;
    }

    @Override
    protected void parseRecord( Record oRecord, Object rawRecord, Relation relation ) throws BridgeGateParseException
    {
        ResultSet recordSet = (ResultSet) rawRecord;
        List<TemplateItem> fieldMapList = oRecord.getFieldList();
        Field oField;
        int fieldNumber = 0;
        boolean useEncoding = true;

        //read strings directly when the inbound encoding is the default encoding
        if (GeneralUtil.getCanonicalCharsetName( BridgeGateController.getDefaultEncoding() ).equals( getInboundEncoding() ))
        {
            useEncoding = false;
        }
        for (TemplateItem item : fieldMapList)
        {
            if (item instanceof Field) {
                oField = (Field) item;
            } else {
                // Non-Field template items are skipped before fieldNumber is incremented, so they
                // do not use up a column.
                continue;
            }

            String fieldType = oField.getFieldType();
            String mapName = oField.getMapName();
            String value = null;
            boolean dateFromRst = false;
            // JDBC columns are numbered from 1, so the first Field reads column 1.
            fieldNumber++;

            try
            {
                if (fieldType == "CONSTANT")
                {
                    value = oField.getValue();
                }
                else
                {
                    boolean isDateTime = fieldType == "DATE" || fieldType == "TIME";
                    boolean columnIsDB = false;
                    boolean isString = false;
                    String dbtype = null;

                    //check the column meta data for possible date time
                    try
                    {
                        // Type names are matched by lowercase substring: timestamp or datetime
                        // mark a date column, and varchar, nvarchar, text or blob mark a string
                        // column. A type can be both or neither.
                        dbtype = recordSet.getMetaData().getColumnTypeName( fieldNumber );
                        if (dbtype != null)
                        {
                            dbtype = dbtype.toLowerCase();
                            if (dbtype.indexOf( "time" ) > -1 || dbtype.indexOf( "date" ) > -1)
                            {
                                columnIsDB = true;
                            }
                            if (dbtype.indexOf( "char" ) > -1 || dbtype.indexOf( "text" ) > -1 || dbtype.indexOf( "blob" ) > -1)
                            {
                                isString = true;
                            }
                        }
                    }
                    catch (Exception ee)
                    {
                        // Without metadata both flags stay false, so the field is read with
                        // getString.
                        Log.debug( getClass(), "The recordset does not contain metadata" );
                    }

                    if (isDateTime && columnIsDB)
                    {
                        //first try to get date value from sql result set
                        try
                        {
                            Timestamp dateValue = DBUtils.getTimeStamp( recordSet, recordSet.getMetaData().getColumnName( fieldNumber ) );
                            synchronized (relation.getRelationMap())
                            {
                                // The Timestamp goes into the relation map under the field's map
                                // name while the map's lock is held; the string value is still
                                // read below.
                                relation.getRelationMap().put( mapName, dateValue );
                                dateFromRst = true;
                            }
                        }
                        catch (SQLException ex)
                        {
                            // If the timestamp cannot be read, dateFromRst stays false and only
                            // the string value is used.
                            Log.debug( getClass(), "Passing on string value when date cannot be parsed" );

                        }
                    }

                    if (getInboundEncoding() != null && isString && useEncoding) //if converting encoding
                    {
                        try
                        {
                            // Raw bytes are decoded with the inbound encoding; a SQL NULL gives
                            // null bytes and so a null value.
                            byte[] bts = recordSet.getBytes( fieldNumber );
                            if (bts == null)
                            {
                                value = null;
                            }
                            else
                            {
                                value = new String( bts, getInboundEncoding() );
                            }
                        }
                        catch (Exception e)
                        {
                            // Any decoding failure, such as an unsupported encoding name, falls
                            // back to getString, and a SQLException from that call reaches the
                            // outer handler.
                            value = recordSet.getString( fieldNumber );
                        }
                    }
                    else
                    {
                        try
                        {
                            value = recordSet.getString( fieldNumber );
                        }
                        catch (SQLException sqle)
                        {
                            //try to recover if there is trouble with a date field
                            if (!isDateTime || !columnIsDB)
                            {
                                //no hope - give up
                                throw sqle;
                            }
                            // Only a date or time field over a date column is recovered, using the
                            // Timestamp's string form.
                            value = DBUtils.getTimeStamp( recordSet, recordSet.getMetaData().getColumnName( fieldNumber ) ).toString();
                        }
                    }
                }
            }
            catch (SQLException sqle)
            {
                Log.error( getClass(), "Field Number=" + fieldNumber + " " + oField.toString() + " " + sqle.getMessage() );
                Log.error( getClass(), "exception in parseDatabaseRecord() " + sqle.toString() );
                //log the table and column names of the result set
                try
                {
                    if (recordSet != null)
                    {
                        ResultSetMetaData rsmd = recordSet.getMetaData();
                        int colCount = rsmd.getColumnCount();
                        // Metadata columns are 1-based, hence the loop runs from 1 to colCount
                        // inclusive.
                        for (int i = 1; i < colCount + 1; i++)
                        {
                            Log.error( getClass(), rsmd.getTableName( i ) + "." + rsmd.getColumnName( i ) );
                        }
                    }
                }
                catch (Exception eee)
                {
                    eee.printStackTrace();
                }

                // Rethrowing ends the field loop, so unlike the text parsers, the later fields of
                // this record are not processed.
                throw new BridgeGateParseException( "exception in parseDatabaseRecord() " + sqle.toString() );
            }

            // dateFromRst tells processParsedValue whether a Timestamp for this field was already
            // put in the relation map.
            value = processParsedValue( oRecord.getRecordType(), oField, value, relation.getRelationMap(), dateFromRst, null, 0 );

        }
    }
}
