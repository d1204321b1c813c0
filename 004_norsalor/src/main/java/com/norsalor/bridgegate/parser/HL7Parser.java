/*
 * Parses HL7 segments into field values and relations, building on MultiDelimitedParser.
 * parseRecord walks a record definition's fields and field groups in order. It cuts the segment by
 * the field delimiter, components by the group separator, repetitions by the repetition delimiter
 * and subcomponents by the subcomponent delimiter, and passes each value to processField. The
 * delimiters live in the translator's template header; a segment starting with MSH makes
 * processHL7Delimiters read them from the characters after it, overwrite header entries that
 * differ and store the set in the workflow session. getFieldDataFromRecord fetches one value for a
 * condition, by position or by a dotted outline path.
 */
package com.norsalor.bridgegate.parser;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.DataHandlerBase;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.StatusContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HL7Parser extends MultiDelimitedParser 
{
  private static String ESCAPE = "\\";
  
  public HL7Parser() {
  }
  
  /**
   * begin is the cursor over the top-level fields. A field group reads its span from begin without
   * moving it; the shared step after the group branch then consumes that same span with a null
   * field, which is how begin gets past the group. Fields beyond the end of the data get an empty
   * value, and any failure is rethrown as BridgeGateParseException.
   */
  @Override
  protected void parseRecord(final Record recordDef, final Object oRecord, final Relation relation) throws BridgeGateParseException
  {
    List<Object> fieldMapList = new ArrayList<>();
    if (recordDef.getFieldList() != null) 
    {
      fieldMapList.addAll(recordDef.getFieldList());
    }

    if (recordDef.getField() != null) 
    {
      // Index 0 makes the record's own field the first one read, ahead of the field list.
      fieldMapList.add(0, recordDef.getField());
    }
    
    // The returned length is used as the delimiter length when reading subcomponent values.
    int subDelLength = loadMultiDelimiters();
    String aRecord = (String) oRecord;
    String groupSeparator = (String) getTranslatorInfo().getTemplateHeader().get("GROUP_SEPARATOR");

    int grpDelLength = 0;
    if (groupSeparator != null) 
    {
        grpDelLength = groupSeparator.length();
    }

    // A trailing group separator is dropped so it is not read as one more empty component; with
    // '^', "A^B^" becomes "A^B".
    if (groupSeparator != null && aRecord.endsWith(groupSeparator)) 
    {
        aRecord = aRecord.substring(0, aRecord.length() - groupSeparator.length());
    }

    int aRecordLength = aRecord.length();
    // Counts characters after that trim and before the delimiter below is appended.
    setByteCount(getByteCount() + aRecordLength);
    
    try 
    {
        String delimiter = getFieldDelimiter(recordDef);
        int csvLen = getCsvLen(aRecord.length(), delimiter);
        int delimiterLen = getDelimiterLen(delimiter);
        // With a closing delimiter on every field, the last field included, each can be found by
        // searching for its end; aRecordLength grows by one to match.
        if (!aRecord.endsWith(delimiter)) 
        {
            aRecord = aRecord + delimiter;
            aRecordLength++;
        }

        int begin = 0;
        Field field = null;
        FieldGroup fieldGroup = null;
        StringBuilder valueSB = new StringBuilder();
        boolean fieldSeparator = false;

        Iterator fmItr = fieldMapList.iterator();
        while (fmItr.hasNext()) 
        {
            int end = -1;
            Object o = fmItr.next();
            if (o instanceof Field) 
            {
                field = (Field) o;
                fieldGroup = null;
            } 
            else if (o instanceof FieldGroup) 
            {
                fieldGroup = (FieldGroup) o;
                
                if (fieldGroup.getFieldList() != null) 
                {
                    // An end below begin returns at once, so no later field of the definition is
                    // processed, not even with an empty value.
                    end = getFieldEndPosition(aRecord, begin, delimiter, null);
                    if (end < begin) 
                    {
                        return;
                    }

                    // For FieldGroup starting with a repeat delimiter temp split before executing sub-fields
                    String subRecordFull = aRecord.substring(begin, end);
                    String[] split = new String[] {subRecordFull };
                    // The backslash in front makes a single-character delimiter literal even if it
                    // is a regex metacharacter. String.split drops trailing empty pieces, so
                    // "A~B~" gives two repetitions, while an empty span still gives one.
                    if (fieldGroup.isRepeatingField())
                    {                      
                      split = subRecordFull.split("\\" + getRepetitionDelimiter());
                    }
                    
                    for (int cnt = 0 ; cnt < split.length ; ++cnt)
                    {
                      String subRecord = split[cnt];
                      
                      // Shared by the plain fields and nested groups that follow in the member
                      // list, so each one continues where the previous stopped.
                      int subBegin = 0;
                      int aSubRecordLength = subRecord.length();
                      int subEnd = aSubRecordLength;

                      // Plain fields of a repeating group get 1, 2, 3 in member order and the
                      // count restarts for each repetition; a non-repeating group passes 0.
                      int seqIndex = 1;
                      Iterator fgItr = fieldGroup.getFieldList().iterator();
                      while (fgItr.hasNext()) 
                      {
                          Object oSub = fgItr.next();
                          if (!(oSub instanceof Field)) 
                          {
                              if (oSub instanceof FieldGroup) 
                              {
                                FieldGroup fieldSubGroup = (FieldGroup) oSub;
                                if (fieldSubGroup.getFieldList() != null) 
                                {
                                    boolean endOfSubFGData = false;
                                    int subSeqIndex = 1;
                                    Iterator subFgItr = fieldSubGroup.getFieldList().iterator();
                                    while (subFgItr.hasNext()) 
                                    {
                                        // Members of a nested group are cast to Field, so anything
                                        // else throws ClassCastException, which the outer catch
                                        // wraps.
                                        field = (Field) subFgItr.next();

                                        String fgType = fieldGroup.getRecordType();
                                        ArrayList subRelationList = (ArrayList) relation.getRelationMap().get(fgType);

                                        // Nested-group values go to a child relation keyed by the
                                        // outer group's record type: the last one already under
                                        // that key is reused, otherwise one is created, typed,
                                        // linked to relation as parent and registered.
                                        Relation subParentRelation;
                                        if (subRelationList != null && subRelationList.size() > 0) 
                                        {
                                            subParentRelation = (Relation) subRelationList.get(subRelationList.size() - 1);
                                        } 
                                        else 
                                        {
                                            subRelationList = new ArrayList();
                                            relation.put(fgType, subRelationList);
                                            subParentRelation = new Relation();
                                            subParentRelation.setType(fieldGroup.getRecordType());
                                            subParentRelation.setParentRelation(relation);
                                            subRelationList.add(subParentRelation);
                                        }

                                        valueSB = new StringBuilder();
                                        // Once a group separator has ended the nested group's
                                        // data, its remaining fields get an empty value.
                                        if (!endOfSubFGData) 
                                        {
                                            subEnd = subRecord.length();
                                            try 
                                            {
                                                // A group separator before the next subcomponent
                                                // delimiter ends the nested group. With '&' and '^'
                                                // and subRecord "A&B^C" from 0, '&' is at 1 and '^'
                                                // at 3, so subEnd is 1 and the group continues.
                                                subEnd = subRecord.indexOf(getSubcompDelimiter(), subBegin);
                                                if (groupSeparator != null) 
                                                {
                                                    int outerend = subRecord.indexOf(groupSeparator, subBegin);
                                                    if (outerend != -1 && (subEnd == -1 || outerend < subEnd)) 
                                                    {
                                                        subEnd = outerend;
                                                        endOfSubFGData = true;
                                                    }
                                                }

                                                if (subEnd == -1) 
                                                {
                                                    subEnd = subRecord.length();
                                                }
                                            } 
                                            catch (Exception e) 
                                            {
                                                // If the lookup throws, for example on a null
                                                // subcomponent delimiter, subEnd keeps the record
                                                // length set above, so the rest of the repetition
                                                // becomes one value.
                                                e.printStackTrace();
                                            }

                                            if (subBegin < subEnd) 
                                            {
                                                subBegin = getValue(subBegin, subEnd, subRecord, csvLen, valueSB, subDelLength);
                                            }
                                            else if (subBegin == subEnd && subBegin < subRecord.length()) 
                                            {
                                                // increment the subBegin if end and begin overlap as in double Comp Separator
                                                subBegin++;
                                            }                                  
                                        }
                                        processField(valueSB.toString(), field, subParentRelation, recordDef.getRecordType(), getRepetitionDelimiter(), getEscapeChar(), fieldSubGroup.isRepeatingField() ? subSeqIndex++ : 0);
                                    }
                                }
                            }
                        } 
                        else 
                        {
                            field = (Field) oSub;
                            // A plain member is bounded using the group separator and the field
                            // delimiter, and its value is stored directly in relation rather than
                            // in a child.
                            subEnd = getFieldEndPosition(subRecord, subBegin, groupSeparator, delimiter);
                            valueSB = new StringBuilder();
                            subBegin = getValue(subBegin, subEnd, subRecord, csvLen, valueSB, grpDelLength);

                            processField(valueSB.toString(), field, relation, recordDef.getRecordType(), groupSeparator, 
                              getEscapeChar(), fieldGroup.isRepeatingField() ? seqIndex++ : 0);
                        }
                      }
                    }                        
                }
                
                // With both cleared, the step below reads the group's span again from begin only
                // to move begin past it.
                field = null;
                fieldGroup = null;
            }

            // begin at or past the end means the segment has fewer fields than the definition;
            // each remaining field gets an empty string.
            if (begin <= -1 || begin >= aRecordLength || aRecordLength <= 0) 
            {
                processField("", field, relation, recordDef.getRecordType(), getRepetitionDelimiter(), getEscapeChar(), 0);
            } 
            else 
            {
                // Right after the MSH value the next field receives the delimiter character itself
                // and begin does not move, as HL7 counts the field separator of MSH as its first
                // field.
                if (fieldSeparator) 
                {
                    valueSB = new StringBuilder();
                    valueSB.append(delimiter);
                    fieldSeparator = false;
                } 
                else 
                {
                    end = getFieldEndPosition(aRecord, begin, delimiter, null);
                    valueSB = new StringBuilder();
                    begin = getValue(begin, end, aRecord, csvLen, valueSB, delimiterLen);
                    if (valueSB != null && valueSB.toString().toUpperCase().endsWith("MSH")) 
                    {
                        fieldSeparator = true;
                    }
                }

                processField(valueSB.toString(), field, relation, recordDef.getRecordType(), getRepetitionDelimiter(), 
                    getEscapeChar(), 0);
            }
        }
    } 
    catch (Exception e) 
    {
        // A missing delimiter in the configuration is reported by name instead of by the raw
        // exception.
        if (getRepetitionDelimiter() == null || getSubcompDelimiter() == null || groupSeparator == null) 
        {
            throw new BridgeGateParseException(LocalizedText.encodeKey("WRN_REQUIRE_DEL_DOES_NOT_EXIST"));
        }

        e.printStackTrace();
        throw new BridgeGateParseException("", e);
    }
  }

  /**
   * An MSH record first refreshes the header delimiters, so the lookup uses this message's own
   * encoding characters. An outline level other than blank, "null" or "0" selects the path lookup;
   * otherwise parseFlatFieldFromRecord is used with the given delimiter.
   */
  @Override
  public String getFieldDataFromRecord(String aRecord, String wfItemId, Condition condition, String delimiter)  
  {
    //check if the record starts with MSH, if yes, then read the delimiters from the record
    if (aRecord != null && aRecord.toUpperCase().startsWith("MSH"))
    { 
      processHL7Delimiters(aRecord);
    }
    
    String field = null;
    
    final String fieldOutLineLevel = condition.getFieldOutlineLevel();
    if (fieldOutLineLevel != null && !fieldOutLineLevel.isEmpty() && !fieldOutLineLevel.equalsIgnoreCase("null") && !fieldOutLineLevel.equalsIgnoreCase("0"))
    {
      Integer[] fieldsOutline = parseFieldsOutline(condition);
      
      field = parseMultiLeveledFieldGroup(aRecord, condition, fieldsOutline);
    }
    else
    {
      field = parseFlatFieldFromRecord(aRecord, wfItemId, condition, delimiter);
    }
    
    return field;
  }

  /**
   * The dotted outline gives one 1-based position per level and the condition's field number is
   * appended as the innermost one; "3.2" with field number 1 gives [3, 2, 1]. A non-numeric part
   * throws NumberFormatException.
   */
  protected Integer[] parseFieldsOutline(final Condition condition)
  {
    final String fieldOutline = condition.getFieldOutlineLevel();
    final String[] fieldOutlineLevels = fieldOutline.split("\\.");
    final Integer[] results = new Integer[fieldOutlineLevels.length+1];
    
    // last element is for field with using the "Field" number as index
    results[results.length-1] = condition.getFieldNum();
    
    int i = 0;
    for(final String outline : fieldOutlineLevels)
    {
      results[i++] = Integer.parseInt(outline);
    }
    
    return results;
  }
  
  /**
   * Each level takes the n-th piece of the previous result using the next delimiter: field
   * delimiter, group separator, then subcomponent delimiter, each escaped because String.split
   * reads a regex. With '|', '^', '&', "PID|1|A^B&C" and path [3, 2, 2] gives "A^B&C", then "B&C",
   * then "C". More than three levels throws ArrayIndexOutOfBoundsException.
   */
  protected String parseMultiLeveledFieldGroup(final String aRecord, final Condition condition, final Integer[] fieldOutlineLevels)
  {
    final Map<String, Object> templateHeader = getTranslatorInfo().getTemplateHeader();
    final String[] delimiters = {(String) templateHeader.get("DELIMITER"), (String) templateHeader.get("GROUP_SEPARATOR"), (String) templateHeader.get("SUBCOMPONENT_DELIMITER")};
        
    int currentDelimiter = 0;
    String token = aRecord;
    
    for(Integer fieldNumber : fieldOutlineLevels)
    {
      token = getNthDelimitedField(token, TextUtil.escapeRegex(delimiters[currentDelimiter++]), fieldNumber);
    }
    
    return token;
  }

  /**
   * Null or empty input, a position below 1 or past the last piece all yield "". String.split
   * drops trailing empty pieces, so a record made only of delimiters has none.
   */
  protected String getNthDelimitedField(final String record, final String delimiter, final int fieldNumber) 
  {
    if(record == null || record.isEmpty())
    {
      return "";
    }

    final String[] split = record.split(delimiter);
    if( split.length == 0 )
    {
      return "";
    }

    if( (fieldNumber > 0) && ((fieldNumber-1) < split.length))
    {
      return split[fieldNumber-1];
    }

    return "";
  }

  /**
   * The record definition's delimiter wins over the header's DELIMITER; with neither, "" is
   * returned, never null.
   */
  @Override
  protected String getFieldDelimiter(Record recordDef) 
  {
    String delimiter = recordDef.getDelimiter();

    if((delimiter == null) || (delimiter.length() == 0)) 
    {
      delimiter = (String) getTranslatorInfo().getTemplateHeader().get("DELIMITER");
      if((delimiter == null) || (delimiter.length() == 0)) 
      {
          delimiter = "";
      }
    }

    if (delimiter.equals("TAB")) 
    {
      delimiter = "\t";
    }
    
    return delimiter;
  }
    
    /**
     * A given delimiter yields 0, or 1 for the literal TAB. An empty one falls back to the header:
     * blank gives the record length, TAB gives 1. parseRecord passes getFieldDelimiter's result,
     * where TAB is already a tab, so there the result is 0 or the record length.
     */
    @Override
    protected int getCsvLen(int aRecordLength, String delimiter) 
    {
      int csvLen = 0;
      if ((delimiter == null) || (delimiter.length() == 0)) 
      {
        delimiter = (String) getTranslatorInfo().getTemplateHeader().get("DELIMITER");
        if ((delimiter == null) || (delimiter.length() == 0)) 
        {
          csvLen = aRecordLength;
        }
      }
      
      if ("TAB".equals(delimiter))
      {
        csvLen = 1;
      }
      
      return csvLen;
    }
    
    /**
     * The keyword TAB counts as one character rather than three.
     */
    protected int getDelimiterLen(final String delimiter)
    {
      int delimiterLen = delimiter.length();

      if (delimiter.equals("TAB")) 
      {
        delimiterLen = 1;
      }
      
      return delimiterLen;
    }

  protected void processHL7Delimiters(String aRecord) 
  {
      processHL7Delimiters(aRecord, null);
  }

  /**
   * Reads the five characters after MSH as field delimiter, group separator, repetition delimiter,
   * escape character and subcomponent delimiter; "MSH|^~\&|" gives '|', '^', '~', '\' and '&'. The
   * set is stored in the session and linked to relation when one is given.
   */
  private void processHL7Delimiters(String aRecord, Relation relation) 
  {
    getTranslator().setCheckCondTemplates(false); //for processing condition templates
    getTranslator().getTranslatorInfo().setTemplateFound(true);
    
    // With MSH at 0, delim is 4: each substring takes the character at delim - 1, starting with
    // the field delimiter at 3, then advances delim.
    int delim = aRecord.indexOf("MSH") + 4;
    
    // Only the field delimiter's position is checked; a shorter header throws in substring and
    // ends as ERR_HL7_HEADER.
    if (aRecord.length() >= delim) 
    {
      StatusContainer sc = getWfSession().getStatusContainer(this.getWfItemId());
      try 
      {
        String del = aRecord.substring(delim - 1, delim++);
        String grpSep = aRecord.substring(delim - 1, delim++);
        String repSep = aRecord.substring(delim - 1, delim++);
        String escapeChar = aRecord.substring(delim - 1, delim++);
        String compSep = aRecord.substring(delim - 1, delim++);

        // ConcurrentHashMap rejects null values, so a null line delimiter also ends as
        // ERR_HL7_HEADER.
        Map<String, String> delimSet = new ConcurrentHashMap<String, String>();
        delimSet.put("LINEDELIMITER", getTranslator().getTranslatorInfo().getLineDelimiter());
        delimSet.put("DELIMITER", del);
        delimSet.put("GROUP_SEPARATOR", grpSep);
        delimSet.put("REPETITION_DELIMITER", repSep);
        delimSet.put("ESCAPE_CHARACTER", escapeChar);
        delimSet.put("SUBCOMPONENT_DELIMITER", compSep);

        // The ID uses the set count after this insertion: the first set is MSH1, the second MSH2.
        String setID ="MSH" + (getWfSession().getDelimiterSets().size() + 1);
        getWfSession().getDelimiterSets().put(setID, delimSet);
        
        if (relation != null)
        {
          relation.setDelimiterSetID(setID);
        }

        // Each comparison reports the old and new value, then overwrites the header entry; a
        // missing entry compares unequal and is filled in.
        if (!del.equals(getTranslator().getTranslatorInfo().getTemplateHeader().get("DELIMITER"))) 
        {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_DEL_OVERRIDE"));
            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("LBL_FLD_DELIM") + ": " + getTranslator().getTranslatorInfo().getTemplateHeader().get("DELIMITER") + " ");
            dt.setNextPlaceHolder(del);
            sc.addStatusMessage(dt.getText());
            getTranslator().getTranslatorInfo().getTemplateHeader().put("DELIMITER", del);
        }
        
        if (!grpSep.equals(getTranslator().getTranslatorInfo().getTemplateHeader().get("GROUP_SEPARATOR"))) 
        {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_DEL_OVERRIDE"));
            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("LBL_COMP_DELIM") + " " + getTranslator().getTranslatorInfo().getTemplateHeader().get("GROUP_SEPARATOR") + " ");
            dt.setNextPlaceHolder(grpSep);
            sc.addStatusMessage(dt.getText());
            getTranslator().getTranslatorInfo().getTemplateHeader().put("GROUP_SEPARATOR", grpSep);
        }
        
        if (!repSep.equals(getTranslator().getTranslatorInfo().getTemplateHeader().get("REPETITION_DELIMITER"))) 
        {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_DEL_OVERRIDE"));
            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("LBL_REPEAT_DELIM") + " " + getTranslator().getTranslatorInfo().getTemplateHeader().get("REPETITION_DELIMITER") + " ");
            dt.setNextPlaceHolder(repSep);
            sc.addStatusMessage(dt.getText());
            getTranslator().getTranslatorInfo().getTemplateHeader().put("REPETITION_DELIMITER", repSep);
        }
        
        if (!escapeChar.equals(getTranslator().getTranslatorInfo().getTemplateHeader().get("ESCAPE_CHARACTER"))) 
        {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_DEL_OVERRIDE"));
            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("LBL_ESCAPE_DELIM") + " " + getTranslator().getTranslatorInfo().getTemplateHeader().get("ESCAPE_CHARACTER") + " ");
            dt.setNextPlaceHolder(escapeChar);
            sc.addStatusMessage(dt.getText());
            getTranslator().getTranslatorInfo().getTemplateHeader().put("ESCAPE_CHARACTER", escapeChar);
        }
        
        if (!compSep.equals(getTranslator().getTranslatorInfo().getTemplateHeader().get("SUBCOMPONENT_DELIMITER"))) 
        {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_DEL_OVERRIDE"));
            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("LBL_SUB_COMP_DELIM") + " " + getTranslator().getTranslatorInfo().getTemplateHeader().get("SUBCOMPONENT_DELIMITER") + " ");
            dt.setNextPlaceHolder(compSep);
            sc.addStatusMessage(dt.getText());
            getTranslator().getTranslatorInfo().getTemplateHeader().put("SUBCOMPONENT_DELIMITER", compSep);
        }

        DataHandlerBase.saveDelimitersToSession(sc, getTranslator().getTranslatorInfo().getTemplateHeader());
      } 
      catch (Exception e) 
      {
        sc.addTranslationError(LocalizedText.encodeKey("ERR_HL7_HEADER"));
      }
    }
  }

    /**
     * Non-MSH records are tagged with "MSH" plus the current set count, which is the ID
     * processHL7Delimiters gave its latest set when sets are added only there; after two MSH
     * segments a PID record gets MSH2. The record text is returned unchanged.
     */
    @Override
    protected String processDelimiters(String aRecord, Relation relation) 
    {
      if(aRecord != null)
      {
        String header = getRecordHeader(aRecord);
        if(header.toUpperCase().endsWith("MSH"))
        {
          processHL7Delimiters(aRecord, relation);
        }
        else
        {
          relation.setDelimiterSetID("MSH" + getWfSession().getDelimiterSets().size());
        }
      }

        return aRecord;
    }
}
