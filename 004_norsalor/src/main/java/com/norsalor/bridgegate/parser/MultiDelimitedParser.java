package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.Iterator;

/**
 * The MultiDelimitedParser is a sub class of DelimitedParser.
 * It is used to parse delimited records with field and field goups used. A fieldGroup occurs when
 * a record has a field that repeates and enapsulates other fields within its boundries. The delimiters
 * used to seperate field info is different for sub fields within a field group then from fields whitch occur
 * in a record and none that belong to a field group. The parser checks to see whitch delimiter is the correct one to use
 * and parses the data accoringly.
 *
 *
 *
 */
class MultiDelimitedParser extends DelimitedParser
{
    /**
     * Delimiter used to seperate the fields of a field group
     * embedded in another field group
     */
    private String m_subcompDelimiter;

    /** Delimiter passed on for repeating values */
    private String m_repetitionDelimiter;

    /** Character used to escape delimiters */
    private String m_escapeChar;

    /**
     * Null until set or read from the template header; parseRecord reads the header value, not
     * this field.
     */
    private String m_groupSeparator = null;

    /**
     * gets groupSeparator.
     */
    protected String getGroupSeparator()
    {
        return m_groupSeparator;
    }


    /**
     * sets groupSeparator.
     */
    protected void setGroupSeparator(String groupSeparator)
    {
        // The value is also written into the template header under GROUP_SEPARATOR because
        // parseRecord reads the separator from there; if the translator, its info or its header is
        // missing, only the field is set.
        m_groupSeparator = groupSeparator;

        if (getTranslator() != null &&
            getTranslator().getTranslatorInfo() != null &&
            getTranslator().getTranslatorInfo().getTemplateHeader() != null)
        {
            getTranslator().getTranslatorInfo().
                            getTemplateHeader().
                            put("GROUP_SEPARATOR",
                                groupSeparator);
        }
    }


    /** gets subcompDelimiter */
    protected String getSubcompDelimiter()
    {
        return m_subcompDelimiter;
    }

    /** sets subcompDelimiter */
    protected void setSubcompDelimiter(String subcompDelimiter)
    {
        m_subcompDelimiter = subcompDelimiter;
    }


    /** gets repetitionDelimiter */
    protected String getRepetitionDelimiter()
    {
        return m_repetitionDelimiter;
    }

    /** sets repetitionDelimiter */
    protected void setRepetitionDelimiter(String repetitionDelimiter)
    {
        m_repetitionDelimiter = repetitionDelimiter;
        // Mirrored into the template header under REPETITION_DELIMITER, because
        // loadMultiDelimiters reloads m_repetitionDelimiter from the header on every record and
        // would otherwise overwrite this value.
        if (getTranslator() != null &&
            getTranslator().getTranslatorInfo() != null &&
            getTranslator().getTranslatorInfo().getTemplateHeader() != null)
        {
            getTranslator().getTranslatorInfo().
                            getTemplateHeader().
                            put("REPETITION_DELIMITER",
                                repetitionDelimiter);
        }
    }


    /** gets escapeChar */
    protected String getEscapeChar()
    {
        return m_escapeChar;
    }

    /** sets escapeChar */
    protected void setEscapeChar(String escapeChar)
    {
        m_escapeChar = escapeChar;
    }

    /**
     * Parse the data for one record.
     * <br>
     * Add each piece of parsed data to the Translator.
     */
    @Override
    protected void parseRecord(Record record,
                               Object oRecord,
                               Relation relation)
        throws BridgeGateParseException // NOPMD
    {
        // Must run first: it refreshes the subcomponent, repetition and escape delimiters from the
        // template header for this record and returns the subcomponent delimiter length, or 0 when
        // none is configured.
        int subDelLength = loadMultiDelimiters();

        String aRecord = (String) oRecord;

        String groupSeparator = (String) getTranslatorInfo().getTemplateHeader().get("GROUP_SEPARATOR");
        int grpDelLength = 0;

        // With no group separator the length stays 0, so getValue does not skip past a separator
        // for fields inside a group.
        if (groupSeparator != null)
            grpDelLength = groupSeparator.length();

        /* Strip off the GROUP_SEPARATOR if present */
        if (groupSeparator != null && aRecord.endsWith(groupSeparator))
            aRecord = aRecord.substring(0, aRecord.length() - groupSeparator.length());

        // Counted after the trailing separator is removed, so a record "A|B" followed by a
        // one-character group separator adds 3, not 4.
        setByteCount(getByteCount() + aRecord.length());

        try
        {
            String delimiter = getFieldDelimiter(record);

            // Worked out once from the full record length and reused for every field, subfield and
            // subcomponent in this record.
            int csvLen = getCsvLen(aRecord.length(),
                                   delimiter);

            int delimiterLen = delimiter.length();

            int begin = 0; // start
            int end; // stop
            Field field = null; // fieldmap element
            FieldGroup fieldGroup = null; // field goup
            StringBuilder valueSB = new StringBuilder(); // String Buffer

            // Loop through the record's field list, extracting field
            // info from aRecord and processing it.
            Iterator fmItr = record.getFieldList().iterator();
            // Each Field or FieldGroup in the record definition consumes data in order; once the
            // data runs out, the remaining definitions still get an empty value.
            while (fmItr.hasNext())
            {
                end = -1;
                Object o = fmItr.next();

                // If next fieldmap element is a Field ...
                if (o instanceof Field)
                {
                    // treat it the same as a delimited field
                    field = (Field) o;
                    // Resetting fieldGroup makes sure a group from an earlier iteration is not
                    // carried into this plain field.
                    fieldGroup = null;
                }

                // If next fieldmap element is a Field Group
                else if (o instanceof FieldGroup)
                {
                    fieldGroup = (FieldGroup) o;
                    // A field group may have no defined fields.
                    if (fieldGroup.getFieldList() != null)
                    {
                        // First . . .
                        // Find how much aRecord this fieldGroup contains.
                        // (set a substring)
                        end = getFieldEndPosition(aRecord,
                                                  begin,
                                                  delimiter,
                                                  m_escapeChar);
                        // The group's whole extent up to the next field delimiter becomes
                        // subRecord, and positions inside the group are counted from 0 within that
                        // substring.
                        String subRecord = aRecord.substring(begin,
                                                             end);

                        // Now ... loop through the elements in the
                        // field group.
                        int subBegin = 0; // substring start
                        int subEnd = subRecord.length(); // substring stop
                        int aSubRecordLength = subEnd;
                        Iterator fgItr = fieldGroup.getFieldList().iterator();
                        // Loop through the substring extracting and processing
                        // data
                        int seqIndex = 0;
                        while (fgItr.hasNext())
                        {
                            Object oSub = fgItr.next();

                            // If the element is a Field ...
                            if (oSub instanceof Field)
                            {
                                // handle it the same as a delimited field
                                field = (Field) oSub;
                                fieldGroup = null;

                                // get the next substring
                                subEnd = getFieldEndPosition(subRecord,
                                                             subBegin,
                                                             groupSeparator,
                                                             m_escapeChar);

                                valueSB = new StringBuilder();

                                subBegin = getValue(subBegin,
                                                    subEnd,
                                                    subRecord,
                                                    csvLen,
                                                    valueSB,
                                                    grpDelLength);

                                // Repeating fields get increasing sequence numbers within this
                                // group, for example 0, 1, 2; other fields always get 0.
                                processField(valueSB.toString(),
                                             field,
                                             relation,
                                             record.getRecordType(),
                                             groupSeparator,
                                             m_escapeChar,
                                             (field.isRepeatingField() ? seqIndex++ : 0));
                            }  // End If o instanceof Field

                            // If the Field Group contains an embedded Field
                            // Group ...
                            else if (oSub instanceof FieldGroup)
                            {
                                // handle it differently
                                FieldGroup fieldSubGroup = (FieldGroup) oSub;
                                // Components of a nested group are split on the subcomponent
                                // delimiter and share subBegin with the outer group, so they
                                // continue consuming the same subRecord.
                                if (fieldSubGroup.getFieldList() != null)
                                {
                                    /*
                                     * Sequence index for repeating fields
                                     * in the embedded Field Group.
                                     */
                                    int subSeqIndex = 0;
                                    // loop through the components of the
                                    // Subcomponent Group
                                    // (All Fields)
                                    for (Iterator fg2Itr = fieldSubGroup.getFieldList().iterator();
                                         fg2Itr.hasNext(); )
                                    {
                                        // find the part of aRecord represented
                                        // by this Field ...
                                        subEnd = getFieldEndPosition(subRecord,
                                                                     subBegin,
                                                                     m_subcompDelimiter,
                                                                     m_escapeChar);

                                        // When no further subcomponent delimiter is found, the
                                        // rest of the group is taken as this component.
                                        if (subEnd == -1)

                                            subEnd = subRecord.length();


                                        /*
                                         * set up to extract the data,
                                         * cleansed and ready for use
                                         */
                                        valueSB = new StringBuilder();

                                        // next Field of the subcomponent group
                                        field = (Field) fg2Itr.next();

                                        // only extract while data remains
                                        // in the substring
                                        if (subBegin < subEnd)
                                        {
                                            subBegin = getValue(subBegin,
                                                                subEnd,
                                                                subRecord,
                                                                csvLen,
                                                                valueSB,
                                                                subDelLength);
                                        } // end if ( subBegin < subEnd )

                                        processField(valueSB.toString(),
                                                     field,
                                                     relation,
                                                     record.getRecordType(),
                                                     getRepetitionDelimiter(),
                                                     m_escapeChar,
                                                     (fieldSubGroup.isRepeatingField() ? subSeqIndex++ : 0));
                                    }
                                }
                            }  // End else If o instanceof Field Group
                        }
                    }
                    /*
                     * If the Field group has no Field definitions, nothing
                     * can be done.
                     */
                    field = null;


                } // End else if o instanceof Field Group . . .


                // After a field group this step still runs, with field now null, so it consumes
                // the next field's worth of the record; processField is then given a null field.
                if (begin > -1 && begin < aRecord.length() && aRecord.length() > 0)
                {
                    // find the end of this Field's data.
                    end = getFieldEndPosition(aRecord, begin, delimiter, m_escapeChar);

                    // set up to extract the data, cleansed
                    // and ready for use
                    valueSB = new StringBuilder();

                    // extract the data
                    begin = getValue(begin,
                                     end,
                                     aRecord,
                                     csvLen,
                                     valueSB,
                                     delimiterLen);

                    processField(valueSB.toString(),
                                 field,
                                 relation,
                                 record.getRecordType(),
                                 getRepetitionDelimiter(),
                                 m_escapeChar,
                                 0);

                    /*
                     * If there's no more aRecord to process, don't stop just yet.
                     * Process the rest of the field defs with an empty value
                     */
                } // End if ( begin > -1 && begin < aRecord.length() &&
                else
                {
                    // Definitions beyond the end of the data still go through processField, with
                    // an empty value, so every defined field is produced even when the record is
                    // short.
                    processField("",
                                 field,
                                 relation,
                                 record.getRecordType(),
                                 getRepetitionDelimiter(),
                                 m_escapeChar,
                                 0);
                }
            }
        }
        catch (Exception e) // NOPMD
        {
            // A failure when all three multi-level delimiters are set is passed on wrapped with an
            // empty message; otherwise it is reported as a missing required delimiter, whatever
            // the actual cause.
            if (getRepetitionDelimiter() != null && m_subcompDelimiter != null && groupSeparator != null)
            {
                //*Included for debugging purpose only*
                e.printStackTrace();

                throw new BridgeGateParseException("", e);
            }
            else
            {
                throw new BridgeGateParseException(LocalizedText.encodeKey("WRN_REQUIRE_DEL_DOES_NOT_EXIST"));
            }
        }
    }

    /**
     * Loads multiple delimiter values from template header info into corresponding
     * member level String variables. This method inherited by DelimitedParser subclasses that
     * use a compound field delimiter.
     *
     * @return Returns the length of the subcomponent delimiter
     */
    protected int loadMultiDelimiters()
    {
        // Any of these header entries may be missing, and the matching field is then set to null.
        m_subcompDelimiter = (String) getTranslatorInfo().getTemplateHeader().get("SUBCOMPONENT_DELIMITER");

        int subDelLength = 0;

        if (m_subcompDelimiter != null)
            subDelLength = m_subcompDelimiter.length();

        m_repetitionDelimiter = (String) getTranslatorInfo().getTemplateHeader().get("REPETITION_DELIMITER");

        m_escapeChar = (String) getTranslatorInfo().getTemplateHeader().get("ESCAPE_CHARACTER");

        return subDelLength;
    }

}
