/*
 * Builds an inbound EDI X12 template from an EDI document repository and saves it through the
 * inherited itMaint. setRepository chooses a SEF file accessor when the path exists and a factory
 * repository otherwise; every later lookup of segments, elements, code lists and rules goes
 * through that accessor. createTemplate turns the transaction's segment list into a nested ST
 * record tree with createRecord, wraps it in ISA/GS header and GE/IEA trailer records, tags the
 * document-report fields and saves. createRecord adds fields, match conditions, dependency rules
 * and record rules to each record, and registers every record by name in tempTemplate for
 * getInboundRecByName and processParents. createTemplate writes the header and trailer record
 * names into the header map held by itMaint, so setTemplateHeader is expected to run first.
 */
package com.norsalor.bridgegate.importUtils.dr.builder.in;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.EditRule;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.RecordValidation;
import com.norsalor.bridgegate.Template;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.IDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.edi.CodeListEntry;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIMessageSegment;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIRelease;
import com.norsalor.bridgegate.importUtils.dr.edi.EDISegment;
import com.norsalor.bridgegate.importUtils.dr.edi.EDISegmentDataElement;
import com.norsalor.bridgegate.importUtils.dr.edi.EDISegmentRule;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIStandard;
import com.norsalor.bridgegate.importUtils.dr.edi.IEDIDocRepAccessor;
import com.norsalor.bridgegate.importUtils.dr.sef.SEFDocRepAccessor;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.EDIUtils;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EDIInTemplateBuilder extends InTemplateBuilder
{
    /**
     * Header-map key under which setTemplateHeader stores the release version.
     */
    public static final String EDI_RELEASE_UID = "EDI_RELEASE_UID";

    /**
     * Fixed X12 delimiters copied into the template header; the line and record delimiters are
     * both "~".
     */
    protected final String RECORD_DELIMITER = "~";
    protected final String GROUP_SEPARATOR = ":";
    protected final String REPETITION_DELIMITER = "^";
    protected final String LINEDELIMITER = "~";
    protected final String DELIMITER = "*";

    /**
     * Source of all segment, element, code-list and rule definitions; assigned only by
     * setRepository.
     */
    private IEDIDocRepAccessor repository;
    /**
     * True when the SEF document type starts with "997"; only the path constructors set it, so it
     * stays false after the version/type constructor.
     */
    private boolean is997;
    /**
     * Name-keyed registry of every record built by createRecord; it is filled as records are built
     * and is never itself saved.
     */
    private Template tempTemplate = new Template();


    /**
     * The repository is chosen from version alone: an existing file path yields a SEF accessor,
     * anything else goes to the EDI factory; is997 stays false.
     */
    public EDIInTemplateBuilder(String version, String type) throws RepositoryException
    {
        super(version, type);
        setRepository(version);
    }

    /**
     * Requires the chosen accessor to expose a SEF definition, otherwise a localized
     * RepositoryException is thrown; is997 is then read from that definition's document type.
     */
    public EDIInTemplateBuilder(String path) throws RepositoryException
    {
        super("", path);
        setRepository(path);
        if (repository.getSef() == null)
            throw new RepositoryException(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_EDI"));

        is997 = repository.getSef().getDocumentType().startsWith("997");
    }


    /**
     * Type and version are set before setRepository because the SEF accessor is built with
     * getType() and the factory fallback reads the version field.
     */
    public EDIInTemplateBuilder(String path, String version, String type) throws RepositoryException
    {
        super("", path);
        setType(type);
        setVersion(version);
        setRepository(path);
        if (repository.getSef() == null)
            throw new RepositoryException(LocalizedText.getLocalizedString("LBL_ERRORS_OCCURED_CREATING_EDI"));

        is997 = repository.getSef().getDocumentType().startsWith("997");
    }


    /**
     * Shorthand that fills the header without account, workflow group or template name.
     */
    public Map<String, Object> setTemplateHeader()
    {
        return setTemplateHeader(null, null);
    }


    /**
     * Reuses the header map already held by itMaint, or a new one, and overwrites the EDI settings
     * in it. The repetition delimiter is added only when EDIUtils reports the version as 5010 or
     * newer. CREATE_DOCUMENT_REPORT is UPDATE for a 997 and INSERT otherwise. The map is stored
     * back on itMaint and returned.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> setTemplateHeader(String xmlLocation, String xmlFile)
    {
        Map<String, Object> info = itMaint.getTemplateHeader();
        if (info == null)
        {
            info = new HashMap<String, Object>();
        }
        info.put("SUB_TYPE", "EDI X12");
        info.put("FILETYPE", "EDI");
        info.put("LINEDELIMITER", LINEDELIMITER);
        info.put("DELIMITER", DELIMITER);
        info.put("GROUP_SEPARATOR", GROUP_SEPARATOR);
        info.put("RECORDDELIM", RECORD_DELIMITER);
        if (EDIUtils.isSupport5010AndNewer(getVersion()))
        {
            info.put("REPETITION_DELIMITER", REPETITION_DELIMITER);
        }
        info.put("UNCSV", "FALSE");
        info.put("TRIMDATA", "FALSE");
        info.put("REMOVE_TRAILING_FIELD_DELIMITERS", "TRUE");
        // String concatenation turns a null version into the text "null" rather than failing.
        info.put(EDI_RELEASE_UID, "" + version);
        info.put("FILETYPE_VERSION", "" + version);
        if (is997)
            info.put("CREATE_DOCUMENT_REPORT", "UPDATE");
        else
            info.put("CREATE_DOCUMENT_REPORT", "INSERT");

        info.put("TXN_SET_TYPE", type);

        if (xmlLocation != null)
        {
            // The location is split on "/": "acct/grp/extra" gives ACCOUNT_NAME "acct" and
            // WF_GROUP "grp", and every later part is ignored.
            String[] templateHeaderParams = xmlLocation.split("/");
            if (templateHeaderParams.length >= 1)
            {
                info.put("ACCOUNT_NAME", "" + templateHeaderParams[0]);
                if (templateHeaderParams.length >= 2)
                {
                    info.put("WF_GROUP", "" + templateHeaderParams[1]);
                }
            }
        }

        // Drops the last four characters, so "orders.xml" gives TEMPLATE "orders"; a name of four
        // characters or fewer leaves TEMPLATE unset.
        if (xmlFile != null && xmlFile.length() > 4)
            info.put("TEMPLATE", "" + xmlFile.substring(0, xmlFile.length() - 4));

        itMaint.setTemplateHeader(info);
        return info;
    }


    /**
     * Single-element arrays act as output parameters for the standard and release lookup; if
     * either comes back null the version is rejected with IllegalArgumentException. The record
     * list is handed to itMaint first and filled afterwards, ending in the order ISA, ST, GE.
     */
    @Override
    public void createTemplate(String xmlFileLocation, String xmlFileName) throws RepositoryException, IOException
    {
        EDIStandard[] standardRef = new EDIStandard[1];
        EDIRelease[] releaseRef = new EDIRelease[1];

        getRepository().getStandardAndRelease(getVersion(), standardRef, releaseRef);
        if (standardRef[0] == null || releaseRef[0] == null)
        {
            throw new IllegalArgumentException("" + getVersion());
        }

        ArrayList<Record> records = new ArrayList<Record>();
        Map<String, Object> info = itMaint.getTemplateHeader();
        itMaint.setRecordList(records);
        itMaint.setConditions(new ArrayList<Condition>());

        Record stRecord = constructRecords();
        records.add(stRecord);
        List<TemplateItem> fields = stRecord.getFieldList();
        // Index 1 is ST01 because addFieldsToRecord always puts the synthetic segment-ID field at
        // index 0; the AK102 and GS06 lookups below rely on the same offset.
        Field st01 = (Field) fields.get(1);
        if (is997)
        {
            st01.setDocumentReportType("ACKNOWLEDGEMENT_TYPE");
            // For a 997 the first child of the ST record is taken as AK1, and its third field,
            // AK102, carries the acknowledged control number.
            Record ak1Record = stRecord.getRecordList().get(0);
            fields = ak1Record.getFieldList();
            Field ak102 = (Field) fields.get(2);
            ak102.setDocumentReportType("ACKNOWLEDGEMENT_CTRL_NUM");
        }
        else
        {
            st01.setDocumentReportType("DOCUMENT_TYPE");
        }

        List<EDIMessageSegment> headerSegments = genHeaderSegments();
        // createRecord makes ISA the top record; GS has loop level 0 and no loop ID, so its parent
        // is loop-start entry 0 (ISA) and it becomes ISA's first child, which is what the GS
        // lookup below relies on.
        Record isaRecord = createRecord(headerSegments);
        // Inserted at index 0 so the interchange header comes before the ST record already in the
        // list.
        records.add(0, isaRecord);
        fields = isaRecord.getFieldList();
        info.put("HEADER_RECORD_TYPE", isaRecord.getName());

        ArrayList<Record> isaRecordList = isaRecord.getRecordList();
        Record gsRecord = isaRecordList.get(0);
        fields = gsRecord.getFieldList();
        Field gs06 = (Field) fields.get(6);
        gs06.setDocumentReportType("DOCUMENT_CTRL_NUM");

        List<EDIMessageSegment> trailerSegments = genTrailerSegments();
        // Built the same way as the header: GE is the top record and IEA becomes its child.
        Record geRecord = createRecord(trailerSegments);
        records.add(geRecord);
        info.put("TRAILER_RECORD_TYPE", geRecord.getName());

        itMaint.saveTemplate();

    }


    /**
     * Fetches the segment list for the transaction type. A null list is replaced by an empty one,
     * so no records are built; a non-null list must be non-empty and start with ST, otherwise
     * RepositoryException is thrown.
     */
    public Record constructRecords() throws RepositoryException
    {
        List<EDIMessageSegment> segments = getRepository().getMessageSegments(getType());
        if (segments == null)
        {
            segments = new ArrayList<EDIMessageSegment>();
        }
        else
        {
            if (segments.size() <= 0)
            {
                throw new RepositoryException("All messages must begin with an ST segment.");
            }
            EDIMessageSegment st = segments.get(0);
            if (!"ST".equals(st.getSegmentID()))
            {
                throw new RepositoryException("All messages must begin with an ST segment.");
            }
        }

        Record stRecord = createRecord(segments);
        return stRecord;
    }


    /**
     * Turns a flat, ordered segment list into a record tree and returns the first segment's record
     * as the root. loopStartRecords acts as a stack indexed by loop level: entry k is the record
     * that opened the most recent loop at level k, and entry 0 is the first segment. Example: ST
     * (level 0) gives [ST]; BHT at level 0 has ST as parent; N1 starting a level-1 loop gives [ST,
     * N1] with parent ST; N3 at level 1 has parent N1; HL starting another level-1 loop replaces
     * N1 and hangs under ST.
     */
    public Record createRecord(List<EDIMessageSegment> segments) throws RepositoryException
    {
        List<Record> loopStartRecords = new ArrayList<Record>(10);
        Record topRecord = null;
        boolean incLoopLevelPostLS = false;
        int i = 0;

        if (segments == null)
            segments = new ArrayList<EDIMessageSegment>();

        // 837-Q1, 837-Q2 and 837-Q3 segment lists are reordered first so the 2300 loop appears
        // under both loop groups; see fixSegmentOrder.
        if ("837-Q1".equals(getType()) || "837-Q2".equals(getType()) || "837-Q3".equals(getType()))
        {
            segments = fixSegmentOrder(segments);
        }

        for (EDIMessageSegment segment : segments)
        {
            Record record = new Record();
            record.setPositionNumber("" + segment.getPosNo());
            record.setSequence("" + segment.getSequence());
            record.setArea(segment.getArea());
            if (record.getPositionNumber() != null)
            {
                try
                {
                    // Pads numeric positions to three digits, so "10" becomes "010"; a position
                    // that is not numeric, such as the text "null", is left unchanged.
                    record.setPositionNumber(String.format("%1$03d", new Integer(record.getPositionNumber())));
                }
                catch (Exception ignore)
                {
                }
            }

            // The first segment seeds the loop stack and becomes the root with parent "NONE";
            // later in this pass it resolves to itself as parent, but it is never attached as a
            // child.
            if (i == 0)
            {
                loopStartRecords.add(record);
                record.setParent("NONE");
                topRecord = record;
            }

            Record parentRecord = null;
            int loopLevel = segment.getLoopLevel();
            // While inside an LS/LE pair every level is raised by one, so the enclosed segments
            // nest under the LS record.
            if (incLoopLevelPostLS)
            {
                loopLevel++;
            }

            String startsLoopID = segment.getStartsLoopID();
            // An LS segment with no loop ID of its own opens a pseudo-loop "LS" one level deeper
            // than its stated level. LE clears the flag only after its own level was raised, so LE
            // itself still sits inside the LS loop.
            if (segment != null && "LS".equals(segment.getSegmentID()) && (startsLoopID == null || startsLoopID.equals("")))
            {
                incLoopLevelPostLS = true;
                startsLoopID = "LS";
                loopLevel++;
            }
            else if (segment != null && "LE".equals(segment.getSegmentID()))
            {
                incLoopLevelPostLS = false;
            }

            // A loop-opening segment at level L needs L to be at most the stack depth. It takes
            // slot L, deeper slots are dropped so later segments cannot attach to a closed inner
            // loop, and its parent is the opener at L-1.
            if (startsLoopID != null && !startsLoopID.equals(""))
            {
                if (loopLevel > loopStartRecords.size())
                {
                    String errMsg = LocalizedText.getLocalizedString("ERR_INVALID_EDI_LOOP_SPEC");
                    errMsg = MessageFormat.format(errMsg, getType(), segment.getSegmentID());
                    throw new RepositoryException(errMsg);
                }
                if (loopLevel == loopStartRecords.size())
                {
                    loopStartRecords.add(record);
                }
                else
                {
                    loopStartRecords.set(loopLevel, record);

                    for (int j = loopStartRecords.size() - 1; j > loopLevel; j--)
                    {
                        loopStartRecords.remove(j);
                    }
                }
                parentRecord = loopStartRecords.get(loopLevel - 1);
            }
            else
            {
                // A plain segment at level L attaches to the current loop opener at L, so that
                // level must already be on the stack; otherwise the loop specification is
                // rejected.
                if (loopLevel >= loopStartRecords.size())
                {
                    String errMsg = LocalizedText.getLocalizedString("ERR_INVALID_EDI_LOOP_SPEC");
                    errMsg = MessageFormat.format(errMsg, getType(), segment.getSegmentID());
                    throw new RepositoryException(errMsg);
                }
                parentRecord = loopStartRecords.get(loopLevel);
            }

            // The record keeps the loop ID it starts, or inherits its parent's loop ID, or gets ""
            // when neither exists.
            String tmpParentLoopID = ((parentRecord != null && parentRecord.getLoopId() != null) ? parentRecord.getLoopId() : "");
            String tmpLoopID = ((segment.getStartsLoopID() != null) ? ("" + segment.getStartsLoopID()) : (tmpParentLoopID));
            record.setLoopId(tmpLoopID);

            record.setSegmentId(segment.getSegmentID());

            // Name format: segment ID, raw position, loop ID and segment name, with "/" in the
            // name replaced by "-". For example N1 at position 070 in loop 2100 named
            // "Name/Address" gives "N1 [070]-2100-Name-Address"; empty parts and their dashes are
            // omitted.
            record.setName(segment.getSegmentID() + " [" + segment.getPosNo() + "]" + ((record.getLoopId() != null && !record.getLoopId().isEmpty()) ? ("-" + record.getLoopId()) : ("")) + ((segment.getName() != null && !segment.getName().isEmpty()) ? ("-" + segment.getName().replaceAll("/", "-")) : ("")));
            // Kept by name, so that getInboundRecByName finds the records built.
            tempTemplate.addItemToMap(record.getName(), record);

            // Children are appended to their parent's record list in segment order.
            if (i > 0)
            {
                record.setParent(parentRecord.getName());
                record.setParentRecord(parentRecord);
                parentRecord.getRecordList().add(record);
            }

            record.setSequence(segment.getSequence());

            // Fields must be added first: the match condition reads field 0, and the dependency
            // rules index the field list by element reference number.
            addFieldsToRecord(record, segment);

            createConditionForRecord(record, segment);

            setDependencyRules(getRepository().getSegmentRules(segment.getSegmentID()), record, true);
            // setRequired and setMaxLoops share one record rule, creating it only if the record
            // has none yet.
            setRequired(segment, record);
            setMaxLoops(segment, record);

            i++;
        }
        return topRecord;
    }


    /**
     * Reorders the 837 segment list so the 2300 loop follows both the earlier loops and the 2000C
     * loop. Segments before 2000C are emitted as they are. Segments from the 2000C loop start up
     * to the 2300 loop start are held back. Segments from 2300 up to SE are emitted and also
     * appended to the held list. At SE the held list (2000C part, then the 2300 copies) is emitted
     * before SE. Every emitted segment is a clone, and duplicated segments are two separate
     * clones.
     */
    private List<EDIMessageSegment> fixSegmentOrder(List<EDIMessageSegment> segments)
    {
        List<EDIMessageSegment> returnSegments = new ArrayList<EDIMessageSegment>();
        List<EDIMessageSegment> holdingSegments = null;

        boolean dupeSegments = false;
        boolean holdSegments = false;
        boolean mergeSegments = false;

        String startDupeSegmentKey = "";
        String stopDupeSegmentKey = "";
        String startHoldSegmentKey = "";
        String stopHoldSegmentKey = "";
        String mergeSegmentKey = "";

        // For other types every key is "", which the null checks below never match against a real
        // loop ID.
        if ("837-Q1".equals(getType()) || "837-Q2".equals(getType()) || "837-Q3".equals(getType()))
        {
            startHoldSegmentKey = "2000C";
            stopHoldSegmentKey = "2300";
            startDupeSegmentKey = "2300";
            stopDupeSegmentKey = "SE";
            mergeSegmentKey = "SE";
        }

        for (EDIMessageSegment segment : segments)
        {
            String startsLoopID = segment.getStartsLoopID();
            String segmentID = segment.getSegmentID();

            if (startHoldSegmentKey.equals(startsLoopID))
            {
                holdSegments = true;
            }
            else if (stopHoldSegmentKey.equals(startsLoopID))
            {
                holdSegments = false;
            }
            // Duplication ends only at the SE segment, so every loop that follows 2300 is
            // duplicated as well.
            if (startDupeSegmentKey.equals(startsLoopID))
            {
                dupeSegments = true;
            }
            else if (stopDupeSegmentKey.equals(segmentID))
            {
                dupeSegments = false;
            }
            if (mergeSegmentKey.equals(segmentID))
            {
                mergeSegments = true;
            }

            if (dupeSegments)
            {
                returnSegments.add(segment.clone());
                holdingSegments.add(segment.clone());
            }
            else if (holdSegments)
            {
                if (holdingSegments == null)
                {
                    holdingSegments = new ArrayList<EDIMessageSegment>();
                }
                holdingSegments.add(segment.clone());
            }
            else if (mergeSegments)
            {
                returnSegments.addAll(holdingSegments);
                holdingSegments = null;
                mergeSegments = false;
                returnSegments.add(segment.clone());
            }
            else
            {
                returnSegments.add(segment.clone());
            }
        }

        return returnSegments;
    }


    /**
     * Index 0 always receives a synthetic "SEGMENT ID" field. Each element then adds either a
     * FieldGroup (composite) filled with its components and composite rules, or a simple Field
     * named by segment ID plus the formatTwoDigit reference. The synthetic field shifts every
     * element one place, so the element with reference n is expected at index n.
     */
    public void addFieldsToRecord(Record record, EDIMessageSegment segment) throws RepositoryException
    {
        Field field = new Field();
        String segmentId = segment.getSegmentID();
        field.setDescr("SEGMENT ID " + segmentId);
        field.setMapName("SEGMENT ID " + segmentId);
        field.setFieldType("ALPHA");
        record.getFieldList().add(field);

        List<EDISegmentDataElement> elements = getRepository().getSegmentElements(segmentId);
        if (elements == null)
        {
            elements = new ArrayList<EDISegmentDataElement>();
        }
        for (EDISegmentDataElement element : elements)
        {
            String segmentKey = segmentId + formatTwoDigit(element.getRefNo());
            if (element.isHasChildren())
            {
                FieldGroup fg = convertToFieldGroup(element, segment);
                fg.setArea(record.getArea());
                // A group repeats when its maximum repetition exceeds 1.
                fg.setRepeatingField(element.getMaxRepetition() > 1);
                record.getFieldList().add(fg);
                // The sequence must be set before addElementsToField, which copies the group's
                // sequence onto each component.
                fg.setSequence(record.getSequence());
                addElementsToField(fg, element.getCompositeElements(), element.getName());
                // Composite rules are applied with isRecordLevel false because a group has no
                // segment-ID field, so reference numbers are shifted down by one.
                setDependencyRules(getRepository().getCompositeRules(element.getDataElementID()), fg, false);
            }
            else
            {
                field = new Field();
                field.setMapName(segmentKey);
                field.setDescr(field.getMapName() + "-" + element.getDataElementID() + "-" + element.getName());
                field.setReferenceNumber(formatTwoDigit(element.getRefNo()));
                field.setElementID(element.getDataElementID());

                String ediType = element.getType();
                boolean isInbound = true;
                field.setMinimumLength("" + element.getMinLength());
                long maxLen = element.getMaxLength();
                // A maximum length of 0 is stored as null, meaning no maximum length is set on the
                // field.
                field.setMaximumLength((maxLen == 0 ? null : "" + maxLen));

                // Runs after the lengths are set because the date, time and numeric patterns are
                // derived from the maximum length.
                setFieldTypeAndPattern(ediType, field, isInbound, field.getMapName());

                if ("M".equals(element.getRequirement()))
                {
                    field.setRequired(true);
                }
                field.setMaxRepetition(String.valueOf(element.getMaxRepetition()));
                field.setRepeatingField(element.getMaxRepetition() > 1);
                record.getFieldList().add(field);
                field.setParentRecord(record);

                // A non-empty code list turns the field into a CONTAINS range check against that
                // data element's codes.
                List<CodeListEntry> codeList = getRepository().getCodeList(element.getDataElementID(), getVersion(), getType(), field);
                if (codeList != null && codeList.size() > 0)
                {
                    field.setRangeType("CONTAINS");
                    field.setCodeListDataElementID(element.getDataElementID());
                }

            }
        }
    }


    /**
     * Each component inherits the group's sequence, is converted with its code list, then typed;
     * order follows the repository list.
     */
    private void addElementsToField(FieldGroup record, List<EDISegmentDataElement> elements, String parent) throws RepositoryException
    {
        if (elements == null)
        {
            elements = new ArrayList<EDISegmentDataElement>();
        }
        for (EDISegmentDataElement element : elements)
        {
            element.setSequence(record.getSequence());
            Field field = convertToField(element, record);
            boolean isInbound = true;
            field = setFieldTypeAndPattern(element.getType(), field, isInbound, field.getMapName());
            record.getFieldList().add(field);
        }
    }


    /**
     * Returns null for a null element. The group name is segment ID, formatted reference, element
     * ID and element name, while the reference number is stored unformatted; a record rule carries
     * the mandatory flag and maximum repetition.
     */
    public FieldGroup convertToFieldGroup(EDISegmentDataElement segElem, EDIMessageSegment segment)
    {
        String segmentId = segment.getSegmentID();
        FieldGroup fldGrp = null;
        if (segElem != null)
        {
            String fgNm = new StringBuffer(segmentId).append(formatTwoDigit(segElem.getRefNo())).append("-").append(segElem.getDataElementID()).append("-").append(segElem.getName()).toString();
            fldGrp = new FieldGroup();
            fldGrp.setName(fgNm);
            fldGrp.setElementId(segElem.getDataElementID());
            fldGrp.setComponentType("COMPONENT");
            fldGrp.setReferenceNumber("" + segElem.getRefNo());
            fldGrp.setSegmentId(segElem.getSegmentID());
            fldGrp.setPositionNumber(segment.getPosNo());
            EditRule edtRule = new EditRule();
            edtRule.setRuleType("RECORD_RULE");
            edtRule.setRequired("M".equals(segElem.getRequirement()));
            edtRule.setMaxRepetition("" + segElem.getMaxRepetition());
            fldGrp.addRule(edtRule);
        }
        return fldGrp;
    }


    /**
     * Returns null for a null element. The map name has the form "elementID-name(ref)"; unlike
     * addFieldsToRecord, a maximum length of 0 is passed on as "0" rather than null. The code-list
     * check is done by setCodeList.
     */
    public Field convertToField(EDISegmentDataElement segElem, Record record) throws RepositoryException
    {
        Field fld = null;

        if (segElem != null)
        {
            String fMNm = new StringBuffer(segElem.getDataElementID()).append("-").append(segElem.getName()).append("(").append(formatTwoDigit(segElem.getRefNo())).append(")").toString();
            fld = new Field();
            fld.setMapName(fMNm);
            fld.setDescr(fMNm);
            fld.setReferenceNumber("" + segElem.getRefNo());
            fld.setMinimumLength(String.valueOf(segElem.getMinLength()));
            fld.setMaximumLength(String.valueOf(segElem.getMaxLength()));
            fld.setMaxRepetition(String.valueOf(segElem.getMaxRepetition()));
            fld.setRequired("M".equals(segElem.getRequirement()));
            fld.setElementID(segElem.getDataElementID());
            fld.setParentRecord(record);

            fld = setCodeList(fld, segElem.getType(), segElem.getDataElementID());
        }

        return fld;
    }


    public IEDIDocRepAccessor getRepository()
    {
        return repository;
    }


    /**
     * An existing file or directory path selects the SEF accessor, built with the current type.
     * Otherwise the factory repository is looked up by the version field, not by the argument.
     */
    public void setRepository(String versionOrPath) throws RepositoryException
    {
        File f = new File(versionOrPath);
        if (f.exists())
        {
            repository = new SEFDocRepAccessor(versionOrPath, getType());
        }
        else
        {
            IDocRepFactory df = DocRepFactory.getEdiFactory();
            this.repository = (IEDIDocRepAccessor) df.getDocRepository(version);
        }
    }


    /**
     * Returns a copy of the repository's errors, or null when no repository was set.
     */
    @Override
    public List<String> getErrors()
    {
        if (repository != null)
            return new ArrayList<String>(repository.getErrors());
        return null;
    }


    /**
     * Returns a copy of the repository's warnings, or null when no repository was set.
     */
    @Override
    public List<String> getWarnings()
    {
        if (repository != null)
            return new ArrayList<String>(repository.getWarnings());
        return null;

    }


    /**
     * Not supported by this builder; every call throws.
     */
    @Override
    public boolean isTemplateCreated()
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Marks the field with a CONTAINS range and code-list element ID when the repository has a
     * non-empty code list for the element; returns the same field.
     */
    public Field setCodeList(Field field, String ediSegType, String elemId) throws RepositoryException
    {

        List<CodeListEntry> codeList = getRepository().getCodeList(elemId, getVersion(), getType(), field);
        if (codeList != null && codeList.size() > 0)
        {
            field.setRangeType("CONTAINS");
            field.setCodeListDataElementID(elemId);

        }
        return field;

    }


    /**
     * Derives type and pattern from the EDI type and the field's maximum length, which must
     * already be set. DT gives yyMMdd for length 6 and yyyyMMdd otherwise. TM gives HHmm for 4,
     * HHmmss for 6 and HHmmssSS otherwise. R gives FLOAT. Any type starting with N gives INTEGER
     * with the suffix as precision ("N2" gives "2", "N" gives ""). Null or anything else gives
     * ALPHA.
     */
    protected Field setFieldTypeAndPattern(String ediType, Field field, boolean isInbound, String fieldRef)
    {
        if (ediType == null)
            ediType = "";

        if (ediType.equals("DT"))
        {
            field.setFieldType("DATE");
            Integer maxLen = field.getMaximumLength();
            if (maxLen != null && maxLen == 6)
            {
                field.setPattern("yyMMdd");
            }
            else
            {
                field.setPattern("yyyyMMdd");
            }
        }
        else if (ediType.equals("TM"))
        {
            field.setFieldType("DATE");
            Integer maxLen = field.getMaximumLength();
            if (maxLen != null && maxLen == 4)
            {
                field.setPattern("HHmm");
            }
            else if (maxLen != null && maxLen == 6)
            {
                field.setPattern("HHmmss");
            }
            else
            {
                field.setPattern("HHmmssSS");
            }
        }
        else if (ediType.equals("R"))
        {
            field.setFieldType("FLOAT");
        }
        else if (ediType.startsWith("N"))
        {
            field.setFieldType("INTEGER");
            if (isInbound)
                field.setPrecision(ediType.substring(1));
            else
                field.setPrecisionOut(ediType.substring(1));

            // Despite its name, minLen holds the maximum length; a length of 6 gives the pattern
            // "000000", and SE01, IEA01 and GE01 use '#' instead of '0'.
            Integer minLen = field.getMaximumLength();
            if (minLen != null && minLen > 0)
            {
                char[] pattern = new char[minLen];
                if ("SE01".equals(fieldRef) || "IEA01".equals(fieldRef) || "GE01".equals(fieldRef))
                    Arrays.fill(pattern, '#');
                else
                    Arrays.fill(pattern, '0');
                field.setPattern(new String(pattern));
            }
        }
        else
        {
            field.setFieldType("ALPHA");
            // ST02 and SE02 are typed INTEGER with a zero-filled pattern even though their EDI
            // type falls into the alphanumeric branch.
            if ("SE02".equals(fieldRef) || "ST02".equals(fieldRef))
            {
                field.setFieldType("INTEGER");
                Integer minLen = field.getMaximumLength();
                if (minLen != null && minLen > 0)
                {
                    char[] pattern = new char[minLen];
                    Arrays.fill(pattern, '0');
                    field.setPattern(new String(pattern));
                }
            }
        }
        return field;
    }


    /**
     * Each rule text is a type letter followed by two-digit reference pairs; "P0304" becomes a
     * PAIRING rule over elements 03 and 04, and an odd trailing character is ignored. On records a
     * reference n indexes the field list directly because of the segment-ID field at 0; on
     * composites it is reduced by one. Fields are named by map name for records and groups,
     * otherwise by description. A null rule list leaves the node unchanged.
     */
    public RecordValidation setDependencyRules(List<EDISegmentRule> rules, RecordValidation node, boolean isRecordLevel)
    {

        int elementPosition;
        boolean isInbound = (node instanceof FieldGroup || node instanceof Record);

        if (rules == null)
            return node;

        for (EDISegmentRule segRule : rules)
        {
            String ruleText = segRule.getRuleText();
            String ruleType = ruleText.substring(0, 1);
            ArrayList<String> fieldNameList = new ArrayList<String>();

            for (int refNoIdx = 1; refNoIdx < ruleText.length() - 1; refNoIdx += 2)
            {

                String refNo = ruleText.substring(refNoIdx, refNoIdx + 2);
                elementPosition = Integer.parseInt(refNo);

                if (!isRecordLevel)
                    elementPosition--;

                if (node.getFieldList().get(elementPosition) instanceof Field)
                {
                    Field field = (Field) node.getFieldList().get(elementPosition);
                    if (isInbound)
                        fieldNameList.add(field.getMapName());
                    else
                        fieldNameList.add(field.getDescr());
                }
                else if (node.getFieldList().get(elementPosition) instanceof FieldGroup)
                {
                    FieldGroup fg = (FieldGroup) node.getFieldList().get(elementPosition);
                    fieldNameList.add(fg.getName());
                }
            }
            EditRule rule = new EditRule();
            rule.setRuleType("FIELD_RULE");
            rule.setFieldRuleType(determineFieldRuleType(ruleType));
            rule.setFieldNameList(fieldNameList);
            node.addRule(rule);
        }
        return node;
    }


    /**
     * Builds synthetic ISA (position 100) and GS (position 200) segments, both mandatory, level 0,
     * used once and without a loop ID, with names taken from the repository; a missing definition
     * throws a localized RepositoryException.
     */
    protected List<EDIMessageSegment> genHeaderSegments() throws RepositoryException
    {
        EDISegment isaSegDef = repository.getSegment("ISA");
        if (isaSegDef == null)
        {
            String errMsg = LocalizedText.getLocalizedString("ERR_EDI_SDR_SEG_MISSING");
            errMsg = MessageFormat.format(errMsg, "ISA", getVersion());
            throw new RepositoryException(errMsg);
        }
        EDIMessageSegment isaSegment = new EDIMessageSegment();
        isaSegment.setLoopLevel(0);
        isaSegment.setMaxUse(1);
        isaSegment.setName(isaSegDef.getName());
        isaSegment.setPosNo("100");
        isaSegment.setReleaseUID(getVersion());
        isaSegment.setRequirement("M");
        isaSegment.setSegmentID("ISA");

        EDISegment gsSegDef = repository.getSegment("GS");
        if (gsSegDef == null)
        {
            String errMsg = LocalizedText.getLocalizedString("ERR_EDI_SDR_SEG_MISSING");
            errMsg = MessageFormat.format(errMsg, "GS", getVersion());
            throw new RepositoryException(errMsg);
        }
        EDIMessageSegment gsSegment = new EDIMessageSegment();
        gsSegment.setLoopLevel(0);
        gsSegment.setMaxUse(1);
        gsSegment.setName(gsSegDef.getName());
        gsSegment.setPosNo("200");
        gsSegment.setReleaseUID(getVersion());
        gsSegment.setRequirement("M");
        gsSegment.setSegmentID("GS");

        return Arrays.asList(isaSegment, gsSegment);
    }


    /**
     * Builds synthetic GE (position 100) and IEA (position 200) trailer segments the same way;
     * createRecord makes GE the parent of IEA.
     */
    protected List<EDIMessageSegment> genTrailerSegments() throws RepositoryException
    {
        EDISegment geSegDef = repository.getSegment("GE");
        if (geSegDef == null)
        {
            String errMsg = LocalizedText.getLocalizedString("ERR_EDI_SDR_SEG_MISSING");
            errMsg = MessageFormat.format(errMsg, "GE", getVersion());
            throw new RepositoryException(errMsg);
        }
        EDIMessageSegment geSegment = new EDIMessageSegment();
        geSegment.setLoopLevel(0);
        geSegment.setMaxUse(1);
        geSegment.setName(geSegDef.getName());
        geSegment.setPosNo("100");
        geSegment.setReleaseUID(getVersion());
        geSegment.setRequirement("M");
        geSegment.setSegmentID("GE");

        EDISegment ieaSegDef = repository.getSegment("IEA");
        if (ieaSegDef == null)
        {
            String errMsg = LocalizedText.getLocalizedString("ERR_EDI_SDR_SEG_MISSING");
            errMsg = MessageFormat.format(errMsg, "IEA", getVersion());
            throw new RepositoryException(errMsg);
        }
        EDIMessageSegment ieaSegment = new EDIMessageSegment();
        ieaSegment.setLoopLevel(0);
        ieaSegment.setMaxUse(1);
        ieaSegment.setName(ieaSegDef.getName());
        ieaSegment.setPosNo("200");
        ieaSegment.setReleaseUID(getVersion());
        ieaSegment.setRequirement("M");
        ieaSegment.setSegmentID("IEA");

        return Arrays.asList(geSegment, ieaSegment);
    }


    /**
     * Maps the rule letter L, C, R, E or P to its rule type; any other letter gives null.
     */
    protected String determineFieldRuleType(String ruleType)
    {
        if (ruleType.equals("L"))
            return "LIST_CONDITIONAL";
        if (ruleType.equals("C"))
            return "CONDITIONAL";
        if (ruleType.equals("R"))
            return "REQUIRED";
        if (ruleType.equals("E"))
            return "EXCLUSION";
        if (ruleType.equals("P"))
            return "PAIRING";
        return null;
    }


    /**
     * Only mandatory ("M") segments are marked required; the existing record rule is reused, or
     * one is created and added.
     */
    protected void setRequired(EDIMessageSegment segment, RecordValidation record)
    {
        if ("M".equals(segment.getRequirement()))
        {
            EditRule rule = record.getRecordRule();
            if (rule == null)
            {
                rule = new EditRule();
                rule.setRuleType("RECORD_RULE");
                record.addRule(rule);
            }
            rule.setRequired(true);
        }
    }


    /**
     * A maximum use of -1 is stored as 0; the max-loops value is always written, creating the
     * record rule if needed.
     */
    protected void setMaxLoops(EDIMessageSegment segment, RecordValidation record)
    {
        int maxUse = segment.getMaxUse();
        if (maxUse == -1)
        {
            maxUse = 0;
        }
        EditRule rule = record.getRecordRule();
        if (rule == null)
        {
            rule = new EditRule();
            rule.setRuleType("RECORD_RULE");
            record.addRule(rule);
        }
        rule.setMaxLoops(maxUse);
    }


    /**
     * The main condition requires field 0, the segment-ID field, to EQUAL the segment ID. Without
     * repository conditions it is used alone. With one condition the result is AND(main,
     * condition), and with several it is AND(main, OR(conditions)). The top condition is appended
     * to the record's GUI mappings.
     */
    private Record createConditionForRecord(Record record, EDIMessageSegment segment) throws RepositoryException
    {

        List<Condition> conditionList = createCompoundCondForRec(record, segment);

        Condition mainCondition = null;

        if (record.getFieldList() != null && record.getFieldList().size() > 0)
        {
            Field firstField = (Field) record.getFieldList().get(0);
            mainCondition = constructCondition(record, firstField.getMapName(), "SEGMENT " + record.getRecordType() + " CONDITION", segment.getSegmentID(), "EQUALS", 1, "0");
        }

        Condition topCondition;

        if (conditionList != null)
        {
            topCondition = constructCondition(record, null, "COMPOUND CONDITION", null, "EMPTY", 0, "0");
            topCondition.setOperator("AND");
            topCondition.getConditionList().add(mainCondition);
            topCondition.setChildOperator("AND");

            if (conditionList.size() > 1)
            {
                Condition comCondition = constructCondition(record, null, "COMPOUND CONDITION", null, "EMPTY", 0, "0");
                comCondition.setOperator("OR");
                comCondition.setChildOperator("OR");
                comCondition.getConditionList().addAll(conditionList);
                topCondition.getConditionList().add(comCondition);
            }
            else
            {
                topCondition.getConditionList().addAll(conditionList);
            }
        }
        else
        {
            topCondition = mainCondition;
        }

        record.getRecordMappingsForGUI().add(topCondition);

        return record;
    }


    /**
     * The repository returns, per entry, a map from keys like "X01-A" to compare values. The part
     * before the first "-" names the field, here "X01", and each key/value pair becomes an EQUALS
     * condition on it. The field lookup is repeated only when the key changes. An unknown field
     * logs an error and stops that entry's pairs, keeping conditions already built. The result is
     * null when the repository has no conditions.
     */
    private List<Condition> createCompoundCondForRec(Record record, EDIMessageSegment segment) throws RepositoryException
    {
        Field currentField = null;
        ArrayList<Condition> conditionList = null;

        Map<String, Map<String, String>> mapConditions = repository.getSpecialRecMapConds(segment.getReleaseUID(), segment.getTrxSetID(), record.getLoopId(), record.getSegmentId(), segment.getName(), segment.getPosNo());

        if (mapConditions != null)
        {
            for (String nmKey : mapConditions.keySet())
            {
                Map<String, String> fieldConditions = mapConditions.get(nmKey);
                if (conditionList == null)
                    conditionList = new ArrayList<Condition>();
                for (String comKey : fieldConditions.keySet())
                {
                    String value = fieldConditions.get(comKey);
                    String key = (comKey.split("-")[0]);

                    if (currentField == null || !key.trim().equalsIgnoreCase(currentField.getMapName()))
                    {

                        currentField = extractField(record.getFieldList(), key, "0");
                        if (currentField == null)
                        {
                            Log.error(this.getClass(), "Couldn't create mapping condition from repository for: " + record.getName());
                            break;
                        }

                    }
                    Condition childCondition = constructCondition(record, currentField.getMapName(), comKey, value, "EQUALS", currentField.getFieldNumber(), currentField.getFieldOutlineLevel());
                    conditionList.add(childCondition);
                }
            }
        }

        return conditionList;
    }


    @Override
    public InboundTemplateMaintenance getInboundTemplateMaintenance()
    {
        return itMaint;
    }


    public String processParents(String parentString)
    {
        String retVal = "";
        if (parentString != null && parentString.length() > 0)
        {
            String[] parents = parentString.split("\u001e");
            StringBuffer parentNames = new StringBuffer();
            for (int x = 0; x < parents.length; x++)
            {
                if ("NONE".equals(parents[x]))
                {
                    if (parentNames.length() != 0)
                    {
                        parentNames.append("\u001e");
                    }
                    parentNames.append("NONE");

                }
                else
                {
                    Record parentRec = getInboundRecByName(parents[x]);
                    if (parentRec != null && !parentRec.getName().isEmpty())
                    {
                        if (parentNames.length() != 0)
                        {
                            parentNames.append("\u001e");
                        }
                        parentNames.append(parentRec.getName());
                    }

                    else
                    {
                        return retVal;
                    }

                }

            }
            String jString = parentNames.toString();

            retVal = jString;

        }
        return retVal;
    }


    /**
     * Linear, case-insensitive name search over the records that createRecord registered in
     * tempTemplate; the first match in map iteration order wins, and null means no match.
     */
    public Record getInboundRecByName(String loopSrcName)
    {
        Record retRec = null, rec = null;

        for (Iterator<?> it = tempTemplate.getTemplateItemMap().keySet().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            TemplateItem ti = tempTemplate.getTemplateItemMap().get(key);

            if (!(ti instanceof Record))
                continue;

            rec = (Record) ti;

            if (rec.getName() != null && rec.getName().equalsIgnoreCase(loopSrcName))
            {
                retRec = rec;
                break;
            }

        }
        return retRec;
    }


    /**
     * Builds a "/"-separated loop-ID path from the outermost loop down to a record by walking
     * parent links; invoke must be called before getLoopIdLineage, which is otherwise null.
     */
    private class RecordLineage
    {

        private Record record;
        private String loopIdLineage;


        public RecordLineage(Record record)
        {
            this.record = record;
        }


        public String getLoopIdLineage()
        {
            return loopIdLineage;
        }


        /**
         * Empty loop IDs are skipped. An ancestor that has its own parent is also skipped when its
         * loop ID equals the path's last entry, which is the starting record's own loop ID. For
         * example, a segment in loop 2300 under the 2300 opener under 2000C under a root with no
         * loop ID gives "2000C/2300". invoke moves record up to null, so a second call yields "".
         */
        public RecordLineage invoke()
        {
            loopIdLineage = "";
            while (record != null)
            {
                if (!loopIdLineage.equals("") && record.getParentRecord() != null)
                {

                    String[] loopIds = loopIdLineage.split("/");

                    if (loopIds[loopIds.length - 1].equals(record.getLoopId()))
                    {
                        record = record.getParentRecord();
                        continue;
                    }
                }
                if (record.getLoopId() != null && record.getLoopId().length() > 0)
                {
                    if (!loopIdLineage.equals(""))
                    {
                        loopIdLineage = record.getLoopId() + "/" + loopIdLineage;
                    }
                    else
                    {
                        loopIdLineage = record.getLoopId();
                    }

                }
                record = record.getParentRecord();

            }
            return this;
        }
    }


    /**
     * Depth-first search for the field whose map name matches key, ignoring case and surrounding
     * spaces. The matching field's 1-based position among its siblings and its group outline level
     * are stored on it. A group's level is its position, or parent level plus "." plus position
     * when nested. A group whose name starts with key returns its first component as field 1. For
     * example, a group at position 3 of a record yields outline "3", and a nested group at
     * position 2 inside it yields "3.2".
     */
    private Field extractField(List<TemplateItem> fields, String key, String parentGroupLevel)
    {
        int count = 1;
        Field currentField = null;

        for (Object field : fields)
        {
            if ((field instanceof Field) && key.trim().equalsIgnoreCase(((Field) field).getMapName()))
            {
                currentField = (Field) field;
                currentField.setFieldNumber(count);
                currentField.setFieldOutlineLevel(parentGroupLevel);
                break;
            }
            else if (field instanceof FieldGroup)
            {
                String currGroupLevel = "0";
                if (parentGroupLevel != null && !parentGroupLevel.equals("0"))
                {
                    currGroupLevel = (parentGroupLevel + "." + String.valueOf(count));
                }
                else
                {
                    currGroupLevel = String.valueOf(count);
                }
                if (((FieldGroup) field).getName().startsWith(key))
                {

                    currentField = (Field) ((FieldGroup) field).getFieldList().get(0);
                    currentField.setFieldNumber(1);
                    currentField.setFieldOutlineLevel(currGroupLevel);
                    return currentField;
                }
                else
                {
                    currentField = extractField(((FieldGroup) field).getFieldList(), key, currGroupLevel);
                    if (currentField != null)
                    {
                        return currentField;
                    }
                }
            }
            else
            {
                currentField = null;
            }
            count++;
        }
        return currentField;
    }


    /**
     * Builds a FIELD-level ALPHA condition on the record's parent string; compound conditions pass
     * a null field and value with compare type EMPTY. The attribute map carries the compare type,
     * name, record type and value.
     */
    private Condition constructCondition(Record record, String fieldMapName, String conditionName, String compareValue, String compareType, int fieldNum, String fieldOutlineLevel)
    {
        Condition mainCondition = new Condition();
        mainCondition.setFieldType("ALPHA");
        mainCondition.setParentString(record.getParentStringSimple());
        mainCondition.setLevel("FIELD");
        mainCondition.setCompareField(fieldMapName);
        mainCondition.setFieldNum(fieldNum);
        mainCondition.setFieldOutlineLevel(fieldOutlineLevel);

        HashMap<String, String> hmc = new HashMap<String, String>();
        hmc.put("COMPARE", compareType);
        hmc.put("NAME", conditionName);
        hmc.put("RECORD_TYPE", record.getRecordType());
        hmc.put("VALUE", compareValue);

        mainCondition.setAttribs(hmc);
        return mainCondition;
    }
}
