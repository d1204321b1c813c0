/*
 * Parses NCPDP claim records into a tree of Relation objects, handing fixed-length records to a
 * FixedLengthParser and walking delimited records field by field. For delimited data,
 * parseNCPDPRecordNew strips a trailing group separator, resolves the delimiter and has an
 * NCPDPRecordParser yield fields in order. processNCPDPRecord places each field's value under the
 * Relation for the record level the field belongs to, recursing into nested levels by following
 * each field's chain of parent records. addValueToRelation decides whether a value starts a
 * repeating entry, begins a new repeat of a field group, or is a plain value.
 * getFieldDataFromRecord separately extracts one field's raw text for a Condition, either by fixed
 * position or by counting delimiters.
 */
package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.util.log.Log;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Parses NCPDP claims. Handles both fixed length and delimited claims.
 *
 */
class NCPDPParser
    extends DelimitedParser
{

    /**
     * Parses the data for one record. Fixed length records are handed to a
     * FixedLengthParser; otherwise the record is parsed as NCPDP data using
     * the template header's DELIMITER.
     */
    @Override
    protected void parseRecord(Record record,
                               Object oRecord,
                               Relation parentRelation)
        throws BridgeGateParseException
    {
        // The delegate is a new FixedLengthParser that gets this parser's translator, session and
        // item id, so its output lands in the same translation.
        if (record.isFixedLength())
        {
            FixedLengthParser fLP = new FixedLengthParser();

            fLP.setTranslator              (getTranslator           ());
            fLP.setWfSession               (getWfSession            ());
            fLP.setWfItemId                (getWfItemId             ());
            fLP.setDataType                (DataType.getDataType("FIXED_LENGTH"));
            fLP.parseRecord                (record,
                                            oRecord,
                                            parentRelation);
        }   // end if -- record is fixed length
        else
        {
            // The delimiter comes from the template header; normalizeDelimiter later turns names
            // such as TAB into the actual characters.
            String recordDelimiter = (String) getTranslatorInfo().
                                                           getTemplateHeader().
                                                           get("DELIMITER");
            parseNCPDPRecordNew(oRecord,
                                recordDelimiter,
                                parentRelation,
                                record);
        }   // end else
    }


    /**
     * Returns the relation that later values of the same record should go to, which may be a new
     * sibling; callers must use the returned value, not the one they passed in.
     */
    private Relation addValueToRelation(Record record,
                                        Relation bgrel,
                                        Field field,
                                        String value)
        throws BridgeGateException
    {
        String id = field.getMapName();

        // Each repeating-field value gets its own child Relation, typed with the field's map name
        // and appended to a list stored under that name.
        if (field.isRepeatingField())
        {
            THashMap tempHM = new THashMap();
            processParsedValue(record.getRecordType(),
                               field,
                               value,
                               tempHM,
                               0);

            ArrayList tempList = (ArrayList) bgrel.getRelationMap().get(id);

            // The list is created on the first occurrence of the field.
            if (tempList == null)
                tempList = new ArrayList(1);

            Relation repeatRelation = new Relation(tempHM);
            repeatRelation.setType(id);
            repeatRelation.setFromRepeatingField(true);

            tempList.add(repeatRelation);

            // The put is done while holding the relation map's lock.
            synchronized (bgrel.getRelationMap())
            {
                bgrel.getRelationMap().put(id, tempList);
            }
        } // end if ( field.isRepeatingField() )
        else if (field.isInFieldGroup())
        {
            THashMap tempHM = new THashMap(); // for fields.
            processParsedValue(record.getRecordType(),
                               field,
                               value,
                               tempHM,
                               0);

            // If this group relation already holds a value for the field, a new repeat of the
            // group has begun. For example, a second value for group field A creates a new
            // Relation typed with the record type, appends it to the parent's list under that
            // type, and stores A there.
            if (bgrel.get(id) != null)
            { // then there are repeating field groups
                Relation parentRelation = bgrel.getParentRelation();
                String parentId = record.getRecordType();
                ArrayList grouplist = (ArrayList) parentRelation.get(parentId);

                bgrel = new Relation();
                bgrel.setType(parentId);
                bgrel.setParentRelation(parentRelation);
                grouplist.add(bgrel);
            }

            synchronized (bgrel.getRelationMap())
            {
                bgrel.getRelationMap().putAll(tempHM);
            }
        }
        else
        {
            // A plain field is written straight into the current relation's map.
            String parentId = record.getRecordType();

            processParsedValue(parentId,
                               field,
                               value,
                               bgrel.getRelationMap(),
                               0);
        }

        return bgrel;
    }

    /**
     * Creates the child Relation for a nested record level, typed with the level's name, links it
     * back to its parent and appends it to the parent's list for that name.
     */
    private Relation addNewLevelToRelation(Relation parentRelation,
                                           Record nextLevel)
    {
        ArrayList relList = getRelationList(parentRelation,
                                            nextLevel);
        Relation groupRel = new Relation();
        String id = nextLevel.getName();
        groupRel.setType(id);
        groupRel.setParentRelation(parentRelation);
        relList.add(groupRel);

        return groupRel;
    }

    private ArrayList getRelationList(Relation parentRelation,
                                      Record nextLevel)
    {
        String recordId = nextLevel.getName();

        // The list under the record name is created lazily, so repeated calls for the same level
        // append to one shared list.
        if (parentRelation.get(recordId) == null)
        {
            ArrayList relList = new ArrayList();
            parentRelation.put(recordId,
                               relList);
        }

        return (ArrayList) parentRelation.get(recordId);
    }


    /**
     * True only for a field in a field group whose parent record is not repeating and has exactly
     * two entries, the second being a repeating FieldGroup. An index or null failure while
     * checking gives false, but a null field throws.
     */
    public boolean isNCPDPRepeatingFGCountField(Field f)
    {
        boolean isCountField = false;

        if (f == null)
            throw new IllegalArgumentException("Field cannot be null");

        try
        {
            if (f.isInFieldGroup())
            {
                Record parent = f.getParentRecord();
                if (!parent.isRepeatingField())
                {
                    if (parent.getFieldList().size() == 2)
                    {
                        if (parent.getFieldList().get(1) instanceof FieldGroup)
                        {
                            FieldGroup fg = (FieldGroup) parent.getFieldList().
                                            get(1);
                            isCountField = fg.isRepeatingField();
                        }
                    }
                }
            }
        }
        catch (java.lang.IndexOutOfBoundsException e)
        {
            isCountField = false;
        }
        catch (java.lang.NullPointerException e)
        {
            isCountField = false;
        }

        return isCountField;
    }

    /**
     * Walks up from the field's parent record until it reaches the given parent by reference,
     * pushing each record passed, so the top of the stack is the level directly below the parent.
     * For example, for a field in C, where C is under B and B is under A, calling with A pushes C
     * then B. If the chain ends before reaching the parent, the walk hits null and null is
     * returned.
     */
    public Stack<Record> getFieldLineage(Field f,
                                         Record parent)
    {
        Stack<Record> lineage = new Stack();
        Record ptr = f.getParentRecord();

        try
        {
            while (ptr != parent)
            {
                lineage.push(ptr);
                ptr = ptr.getParentRecord();

            }
        }
        catch (NullPointerException npe)
        {
            lineage = null;
        }

        return lineage;
    }

    private void verifyNotNull(Object obj,
                               String description)
    {
        if (obj == null)
        {
            throw new IllegalArgumentException(description + " may not be null");
        }
    }

    /**
     * Removes one trailing group separator only: with separator "~", "AB~" becomes "AB" and "AB~~"
     * becomes "AB~".
     */
    private String stripGroupSeparator(Object oRecord)
    {
        String aRecord = (String) oRecord;
        String groupSeparator = (String) getTranslatorInfo().getTemplateHeader().get("GROUP_SEPARATOR");

        if (groupSeparator != null && aRecord.endsWith(groupSeparator))
            aRecord = aRecord.substring(0,
                                        aRecord.length() - groupSeparator.length());

        return aRecord;
    }

    private String normalizeDelimiter(String delimiter,
                                      String delimiterType)
    {
        // A missing or empty delimiter falls back to the header entry named by delimiterType, and
        // then to "" if that entry is missing too.
        if ((delimiter == null) || (delimiter.length() == 0))
        {
            delimiter = (String) getTranslatorInfo().getTemplateHeader().get(delimiterType);
            if ((delimiter == null) || (delimiter.length() == 0))
                delimiter = "";
        }

        // convert string delimiter designators to the
        // appropriate char.
        if (delimiter.equals("TAB"))
        {
            delimiter = "\t";
        }
        else if (delimiter.equals("CRLF"))
        {
            delimiter = "\r\n";
        }
        else if (delimiter.equals("CR"))
        {
            delimiter = "\r";
        }
        else if (delimiter.equals("LF"))
        {
            delimiter = "\n";
        }

        return delimiter;
    }

    /**
     * All three arguments must be non-null, or an IllegalArgumentException is thrown before any
     * parsing.
     */
    public void parseNCPDPRecordNew(Object oRecord,
                                    String delimiter,
                                    Relation parentRelation,
                                    Record record)
    {
        verifyNotNull(parentRelation,
                      "Parent Relation");
        verifyNotNull(oRecord,
                      "Record data");
        verifyNotNull(record,
                      "Record to parse");

        String aRecord = stripGroupSeparator(oRecord);
        delimiter = normalizeDelimiter(delimiter,
                                       "DELIMITER");

        NCPDPRecordParser recordParser = new NCPDPRecordParser();
        recordParser.setData(aRecord);
        recordParser.setDelimiter(delimiter);
        recordParser.setParentRecord(record);

        // The whole record is parsed up front; the loop below then pulls the fields out in order.
        recordParser.parseRecord();

        Field field = null;

        while (recordParser.hasMoreElements())
        {
            try
            {
                // Null fields from the record parser are skipped until a real field appears.
                while (field == null)
                {
                    field = recordParser.getNextField();
                }

                field = processNCPDPRecord(record,
                                           field,
                                           parentRelation,
                                           recordParser);

                // Cleared so that the next outer pass starts by fetching a fresh field from the
                // record parser.
                field = null;
            }
            catch (BridgeGateException bge)
            {
                field = null;
                // A field that fails to map is recorded as skipped data, with its raw value, in
                // the item's translation errors, and the loop carries on with the next field.
                if (recordParser.getCurrentValue() != null &&
                    recordParser.getCurrentValue().length() > 0)
                {
                    getWfSession().getStatusContainer(getWfItemId()).
                                    addTranslationError(LocalizedText.encodeKey("SKIPED_DATA_") +
                                                        recordParser.getCurrentValue());
                }
                
                
            }
            catch (NoSuchElementException e)
            {
                // ignore - no more data.
            }
        }
    }

    /**
     * Consumes fields while they belong to this record or its descendants, and returns the first
     * field that does not, so the caller's level can handle it. Nested levels are handled by
     * recursion: the level directly below this record gets a new Relation, and the recursive call
     * returns the first field outside that level, which this loop then looks at again.
     */
    private Field processNCPDPRecord(Record record,
                                     Field field,
                                     Relation parentRelation,
                                     NCPDPRecordParser recordParser)
        throws BridgeGateException
    {
        Relation bgrel = parentRelation;
        verifyNotNull(field,
                      "Field");

        try
        {
            while (field != null)
            {
                // The relation returned here replaces bgrel, so after a field group repeat starts,
                // later fields of this record go into the new repeat.
                if (field.getParentRecord().equals(record))
                {
                    bgrel = addValueToRelation(record,
                                               bgrel,
                                               field,
                                               field.getValue());
                    field = recordParser.getNextField();

                }
                else
                {
                    Stack<Record> lineage = getFieldLineage(field,
                                                            record);

                    // The field does not descend from this record;
                    // hand it back to the caller.
                    if (lineage == null)
                    {
                        return field;
                    }

                    // Only the nearest level is opened here; deeper levels are opened by the
                    // recursive call as it meets them.
                    Record fieldGroup = lineage.pop();

                    Relation nextRelation = addNewLevelToRelation(bgrel,
                                                                  fieldGroup);
                    field = processNCPDPRecord(fieldGroup,
                                               field,
                                               nextRelation,
                                               recordParser); // recursive
                                                              // call

                }
            }
        }
        catch (java.util.NoSuchElementException nsee)
        {
            throw nsee;
        }
        catch (BridgeGateException bge)
        {
            throw bge;
        }

        return field;
    }

    public String getFieldFromFixedLength(String aRecord,
                                          String delimiter,
                                          Record record,
                                          Condition condition)
    {
        String data = null;
        try
        {
            // The condition's field number is 1-based, and the field's begin is a 1-based position
            // while its end is used as an exclusive index. For example, begin 3 and end 5 take
            // substring(2, 5), which is characters 3 to 5.
            Field f = (Field) record.getFieldList().get(condition.getFieldNum() -
                                                            1);

            int begin = f.getBegin() - 1;

            data = aRecord.substring(begin,
                                     f.getEnd());
        }
        catch (Exception e)
        {
            // ignore - just take the default - not found.
            Log.debug(getClass(),
                      "Could not get data for record " + aRecord);
        }

        return data;
    }

    /**
     * Returns the Nth delimited field (1-based), or null if it does not exist. For "AB*CD*EF" with
     * "*" and N = 2: the first pass finds index 2, the second sets last = 2 and finds index 5, so
     * the result is substring(3, 5), "CD". For N = 3, the third search returns -1, so end becomes
     * the length and the result is "EF". For N = 4, the loop stops with count 3 and returns null.
     */
    private String getFieldFromNCPDP(String aRecord,
                                     String delimiter,
                                     Record conditionRecord,
                                     Condition condition)
    {
        String data = null;
        if (condition.getFieldNum() > 0)
        {
            int begin = 0;
            int end = 0;
            int index = 0;
            int last = 0;
            int count = 0;

            boolean firstTime = true;

            if ((aRecord == null) || (delimiter == null))
            {
                // A null record or delimiter skips the scan, so count stays 0 and null is
                // returned.
                index = -1;
            }
            else
            {
                int arecLn = aRecord.length();
                IWorkflowItem wfItem = null;
                if (getWfSession() != null)
                {
                    wfItem = getWfSession().getWfItemById(getWfItemId());
                }

                while ((index < arecLn) && (count < condition.getFieldNum()) &&
                       (index > -1))
                {
                    last = index;
                    if (!firstTime)
                    {
                        index = aRecord.indexOf(delimiter,
                                                last + 1);
                    }
                    else
                    {
                        index = aRecord.indexOf(delimiter);

                        // 1st time - report a missing delimiter.
                        if ((wfItem != null) && (index == -1))
                        {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_UNABLE_TO_FIND_DEL"));
                            dt.setNextPlaceHolder(delimiter);
                            getWfSession().appendTranslationErrorMessage(dt.getText(),
                                                                         getWfItemId());
                        }

                        firstTime = false;
                    }

                    count++;
                }
            }

            // A last value of 0 means the first field, which starts at position 0; otherwise the
            // field starts one character after the delimiter found before it.
            if (last > 0)
            {
                begin = last + 1;
            }

            end = index;

            if ((count >= condition.getFieldNum()) &&
                (aRecord.length() >= end) &&
                begin > -1)
            {
                if (end < 0)
                {
                    end = aRecord.length();
                }

                data = aRecord.substring(begin,
                                         end);
            }
        }

        return data;
    }

    @Override
    protected String getFieldDataFromRecord(String aRecord,
                                            String wfItemId,
                                            Condition condition,
                                            String delimiter)
    {
        String data = null;

        // The record layout used to locate the condition's record type comes from the translator's
        // last record; with no last record, the result is null.
        Record lastRecord = getTranslator().getLastRecord();

        if (lastRecord != null)
        {

            Record conditionRecord = lastRecord.getRecordByType(condition.
                                                                getRecordType());

            if (conditionRecord.isFixedLength())
            {
                data = getFieldFromFixedLength(aRecord,
                                               delimiter,
                                               conditionRecord,
                                               condition);
            }
            else
            {
                data = getFieldFromNCPDP(aRecord,
                                         delimiter,
                                         conditionRecord,
                                         condition);
            }
        }   // if -- last record not null

        return data;
    }
} // end class NCPDPParser
