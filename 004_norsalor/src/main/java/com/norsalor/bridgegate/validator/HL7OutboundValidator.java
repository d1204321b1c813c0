/*
 * Validates outbound output as it is written, using a stack of per-loop frames driven by the
 * output formatter's call order. startLoop pushes a frame and counts the loop in its parent. Each
 * fieldOutput call counts non-empty values in the top frame and checks required, length, range,
 * pattern, code-list and date rules. endLoop pops the frame, applies the loop's field rules and
 * record rule, and checks the counts and required state of rule-bearing child loops. Messages
 * gather in an ordered list, with loop-level messages inserted at a recorded index, and move to
 * the status container once the outermost loop ends.
 */
package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.ConditionalFields;
import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.EditRule;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroupLoop;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.Template;
import com.norsalor.bridgegate.exception.UnsupportedException;
import com.norsalor.bridgegate.importUtils.dr.DocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.IDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.edi.CodeListEntry;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIDocRepAccessor;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class HL7OutboundValidator extends OutboundValidator implements IValidator
{
    /**
     * Set by either initValidator overload; the default constructor leaves it null, and every
     * error path reads its item id, so initValidator must run before any output is validated.
     */
    private StatusContainer statusContainer = null;
    /**
     * Top of the stack (peek/push/pop) is the innermost loop still open; each frame holds the
     * field and child-loop counts gathered while it was on top.
     */
    private final Deque<LoopEventSet> loopStack = new LinkedList<LoopEventSet>();
    /**
     * Pending messages in report order; loop-level errors are inserted at stored indexes rather
     * than appended, so positions matter until the list is flushed and emptied.
     */
    private List<String> validationErrors = new LinkedList<String>();
    /**
     * Section key placed in every message; fieldOutput and getSectionCount overwrite it, so a
     * message takes whatever section was set last.
     */
    private String  currentSection = "BODY";

    /**
     * Default constructor.
     */
    public HL7OutboundValidator()
    {
        super();
    }
    
    /**
     * Constructor.
     * 
     * 
     * @param statusContainer the StatusContainer to record errors in.
     * @param wfSession the workflow handle
     */
    public HL7OutboundValidator(StatusContainer statusContainer, WFSession wfSession)
    {
        super();
        // Binds the status container and workflow session at construction, so this instance is
        // ready without a separate initValidator call.
        initValidator(statusContainer, wfSession);
    }

    
    /**
     * 
     * Initialize the validator for an instance of processing. 
     * @param statusContainer the StatusContainer to record errors in.
     * @param wfSession the workflow session.
     */
    public void initValidator(StatusContainer statusContainer, WFSession wfSession)
    {
        // Later error paths look up the item id through this container.
        this.statusContainer = statusContainer;
        setWorkflowSession(wfSession);
    }
    

    /**
     * Template and header are not used here; the status container is found by id in the workflow
     * session instead.
     */
    public void initValidator(String id, Template template, Map tmpltHeader, WFSession wfSession)
    {
        this.statusContainer = wfSession.getStatusContainer(id);
        setWorkflowSession(wfSession);
    }
    
    @Override
    public void addRecordValError(String recordDescr, String errorString, int recordErrIdx, int sectionCount)
    {
        // Inserts at recordErrIdx rather than appending, so callers that advance the index after
        // each call keep their messages in order at that point in the list.
        validationErrors.add(recordErrIdx, LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + errorString + " - " + LocalizedText.encodeKey(currentSection) +
                LocalizedText.encodeKey("_RECORD_NUMBER_") + (sectionCount) + LocalizedText.encodeKey("_RECORD_") + recordDescr);
        // Each recorded error marks the workflow item as having validation errors and raises the
        // session's error count; the other error paths do the same.
        getWorkflowSession().addWfItemVar(statusContainer.getItemId(), "VALIDATION_ERRORS", "TRUE");
        getWorkflowSession().incrementValidationErrorCount();
    }
    
    @Override
    public StatusContainer getStatusContainer() throws UnsupportedException
    {
        return statusContainer;
    }

    public WFSession getWfSession()
    {
        return getWorkflowSession();
    }

    /**
     * Returns the live list, which is emptied by sendErrorsToStatusContainer.
     */
    public List<String> getValidationErrors()
    {
        return validationErrors;
    }

    
    @Override
    public void startLoop(final Loop loop, DataFormatter formatter) throws UnsupportedException
    {
        // The frame on top still belongs to the enclosing loop here, so this loop's occurrence is
        // counted in its parent, where the parent's endLoop reads it for min/max and required
        // checks.
        LoopEventSet currentLoopEvts = loopStack.peek();
        if (currentLoopEvts != null)
        {
            // Loops are keyed by description, or by source name when the description is null; the
            // checks in endLoop look names up the same way.
            String loopName = loop.getDescription();
            if (loopName == null)
                loopName = loop.getLoopSourceName();
            int cnt = 1;
            Integer cntObj = currentLoopEvts.loopCounts.get(loopName);
            if (cntObj != null)
                cnt = cntObj.intValue() + 1;
            // Example: the third start of a loop named X under the same parent moves its count
            // from 2 to 3.
            currentLoopEvts.loopCounts.put(loopName, cnt);
        }
        
        // The new frame gets the next output record number and the current message count, marking
        // where this loop's messages begin.
        loopStack.push(new LoopEventSet(loop, formatter.getOutRecordCnt() + 1, validationErrors.size()));
    }
    
    @Override
    public void sendErrorsToStatusContainer()
    {
        // Moves messages in list order; removing through the iterator leaves the list empty, so
        // foundValidationErrors then returns false.
        Iterator<String> errIter = validationErrors.iterator();
        while (errIter.hasNext())
        {
            String errMsg = errIter.next();
            // Removing before the add keeps a message from being sent twice if this runs again.
            errIter.remove();
            statusContainer.addValidationError(errMsg);
        }
    }

    @Override
    public void endLoop(int[] sectionCounts) throws UnsupportedException
    {
        // Pops this loop's frame; it holds the counts of fields and child loops output while it
        // was on top.
        LoopEventSet loopEvts = loopStack.pop();
        Loop loop = loopEvts.loop;
        // The insertion point is the list size recorded after this loop's last field, so
        // loop-level messages follow that field's messages even when nested loops appended more
        // after it.
        int recordErrIdx = loopEvts.aggFldRulesErrIdx;
        
        // Also sets currentSection, so the messages built below name the header, body or trailer
        // section.
        int sectionCount = getSectionCount(loop, sectionCounts);
    
        // Each step returns the advanced index, so the child-loop messages land after this loop's
        // own rule messages.
        recordErrIdx = validateCurrentLoop(loopEvts, sectionCount, recordErrIdx);
        
        recordErrIdx = validateChildLoops(loopEvts, sectionCount, recordErrIdx);
        
        // Only the end of the outermost loop flushes; messages from inner loops wait in the list
        // until then.
        if (loopStack.size() == 0)
            sendErrorsToStatusContainer();
    }

    /**
     * Adds one message when a child loop whose record rule is marked required was started zero
     * times while this frame was open; returns the index after any inserted message.
     */
    public int validateRequired(final Loop loop, LoopEventSet loopEvts, int recordErrIdx)
    {
        if (loop == null)
            throw new IllegalArgumentException("Loop argument may not be null");
        
        if (loopEvts == null)
            throw new IllegalArgumentException("LoopEventSet argument may not be null");
        
        // Loops without a record rule are skipped, and the index is returned unchanged.
        EditRule rule = loop.getRecordRule();
        if (rule != null)
        {            
            boolean required = rule.getRequired();
            String loopName = loop.getDescription();
            if (loopName == null)
                loopName = loop.getLoopSourceName();
    
            // Counts come from the frame passed in, which is the parent frame whose startLoop
            // calls counted this child.
            Integer actualChildCountObj = loopEvts.loopCounts.get(loopName);
            int actualChildCount = (actualChildCountObj == null ? 0 : actualChildCountObj);
            if (required)
            {
                if (actualChildCount == 0)
                {
                    EncodeableMessage reqRecMsg = new EncodeableMessage("ERR_REQUIRED_REC_NOT_OUTPUT");
                    reqRecMsg.addArgument(loopName);
                    String errorString = LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + LocalizedText.encodeMessage(reqRecMsg);
                    // Insert then advance, so a later message from the same pass goes after this
                    // one.
                    validationErrors.add(recordErrIdx++, errorString);
                    getWorkflowSession().addWfItemVar(statusContainer.getItemId(), "VALIDATION_ERRORS", "TRUE");
                    getWorkflowSession().incrementValidationErrorCount();
                    // Also records the error type in the frame's error relation next to the
                    // message.
                    loopEvts.errorRelation.addErrorType("REQUIRED");
                }
            }
        }
        return recordErrIdx;
    }

    /**
     * Compares how many times a child loop started under this frame with its record rule's minimum
     * and maximum; at most one of the two messages is produced.
     */
    public int validateLoopCount(final Loop loop, LoopEventSet loopEvts, Integer recordErrIdx)
    {
        if (loop == null)
            throw new IllegalArgumentException("Loop argument may not be null");
        
        if (loopEvts == null)
            throw new IllegalArgumentException("LoopEventSet argument may not be null");
        
        EditRule rule = loop.getRecordRule();
        if (rule != null)
        {            
            // A missing count counts as zero, so a minimum of 1 fails for a loop that never
            // started.
            int minLoops = rule.getMinLoops();
            int maxLoops = rule.getMaxLoops();
            String loopName = loop.getDescription();
            if (loopName == null)
                loopName = loop.getLoopSourceName();
    
            Integer actualChildCountObj = loopEvts.loopCounts.get(loopName);
            int actualChildCount = (actualChildCountObj == null ? 0 : actualChildCountObj);
            // Example: minLoops 2 and one start gives 1 < 2 and ERR_MIN_LOOPS; the maximum is then
            // not checked.
            if (actualChildCount < minLoops)
            {
                String minLoopMsg = LocalizedText.encodeKey("ERR_MIN_LOOPS") + " - " + LocalizedText.encodeKey("_RECORD_") +
                    (loopName == null ? LocalizedText.encodeKey("N_A") : loopName);
                String errorString = LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + minLoopMsg;
                validationErrors.add(recordErrIdx++, errorString);
                
                getWorkflowSession().addWfItemVar(statusContainer.getItemId(), "VALIDATION_ERRORS", "TRUE");
                getWorkflowSession().incrementValidationErrorCount();
                loopEvts.errorRelation.addErrorType("MIN_LOOPS");
            }
            else if ((maxLoops > 0) && (actualChildCount > maxLoops))
            {
                // Reached only when maxLoops is positive, so 0 means no upper limit; maxLoops 3
                // with 4 starts fails here.
                String errorString = LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + LocalizedText.encodeKey("ERR_MAX_LOOPS") + " - " + LocalizedText.encodeKey("_RECORD_") +
                    (loopName == null ? LocalizedText.encodeKey("N_A") : loopName);
                validationErrors.add(recordErrIdx++, errorString);
                getWorkflowSession().addWfItemVar(statusContainer.getItemId(), "VALIDATION_ERRORS", "TRUE");
                getWorkflowSession().incrementValidationErrorCount();
                loopEvts.errorRelation.addErrorType("MAX_LOOPS");
            }

        }
        return recordErrIdx;
    }

    /**
     * Validate the field value. Currently this is a stub and does nothing.
    
     * @param field the field to validate.
     * @param value the value of the field.
     * 
     * @return always an empty string.
     */
    // Just Pass Through - Stub for now, Fields are validated by the fieldOutput method below.
    @Override
    public String validate(Field field, String value)
    {
        String retVal = "";
        return retVal;
    }



    /**
     * Runs the count and required checks for each rule-bearing child loop under this frame's loop,
     * including those inside conditional field blocks.
     */
    public int validateChildLoops(LoopEventSet loopEvts, int sectionCount, Integer recordErrIdx)
    {
        LinkedList<Loop> childLoops = new LinkedList<Loop>();
        Loop loop = loopEvts.loop;
        // Collects only child loops that have a record rule; loops without one are never checked
        // here.
        getRuleLoopsDeep(loop, childLoops);
        
        // Deduplicates by description, so several definitions with the same description are
        // checked once against their shared count; loops with no description share the null key,
        // so only the first of them is checked.
        HashSet<String> loopsValidated = new HashSet<String>();
        for (Loop childLoop : childLoops)
        {
            String childLoopName = childLoop.getDescription();            
            if (loopsValidated.contains(childLoopName))
                continue;
            
            loopsValidated.add(childLoopName);
            String loopName = childLoop.getDescription();
            if (loopName == null)
                loopName = childLoop.getLoopSourceName();
            
            // Count checks run only for loops that have a description not starting with "ST"; the
            // required check below runs for all of them.
            if ((childLoop.getDescription() != null) && (!childLoop.getDescription().startsWith("ST")))
                recordErrIdx = validateLoopCount(childLoop, loopEvts, recordErrIdx);
            // The index is threaded through both calls so messages stay in check order.
            recordErrIdx = validateRequired(childLoop, loopEvts, recordErrIdx);
        }
        return recordErrIdx;
    }

    /**
     * Applies one FIELD_RULE edit rule by testing which listed field names have a key in the
     * frame's field counts; only non-empty output values create keys, so an empty value counts as
     * absent. Rules of other types, or with no field rule type or an empty name list, leave the
     * index unchanged.
     */
    private int validateFieldRule(LoopEventSet loopEvts, EditRule rule, int sectionCount, Integer recordErrIdx)
    {
        Loop loop = loopEvts.loop;
        boolean done = false;
        String ruleType = rule.getRuleType();
        // Only FIELD_RULE rules are handled; record rules go through validateRequiredLoop instead.
        if ((ruleType != null) &&  ruleType.equals("FIELD_RULE"))
        {
            ArrayList fldNameList = rule.getFieldNameList();
            String fldRuleType = rule.getFieldRuleType();
            if (fldRuleType == null)
                return recordErrIdx;
            if ((fldNameList != null) && (fldNameList.size() > 0))
            {
                String firstField = (String)fldNameList.get(0);

                // LIST_CONDITIONAL: if the first field is present, at least one of the rest must
                // be too. Example with [A,B,C] and only A present: no other field is found, so one
                // error is added.
                if ("LIST_CONDITIONAL".equals(fldRuleType))
                {
                    if (loopEvts.fieldCounts.containsKey(firstField))
                    {
                        // Starts at index 1 because the first field is the trigger; the loop stops
                        // at the first other field found.
                        for (int i = 1; i < fldNameList.size() && !done; ++i)
                        {
                            if (loopEvts.fieldCounts.containsKey(fldNameList.get(i)))
                                done = true;                                
                        }
                        // With no trigger present the rule does not apply and done stays false,
                        // but this block is never reached in that case.
                        if (!done)
                        {
                            String description = loop.getDescription();
                            String s = LocalizedText.encodeKey("RUL_SIT_FLD_RULE_ERR_COND_LIST");
                            // Advance first, then insert at the previous index, so each message
                            // sits at the old index and the next one goes after it.
                            recordErrIdx = recordErrIdx + 1;
                            addRecordValError(description, s , (recordErrIdx - 1), sectionCount);
                            loopEvts.errorRelation.addErrorType("LIST_CONDITIONAL");
                        }
                    }
                }
                else if ("CONDITIONAL".equals(fldRuleType))
                {
                    // CONDITIONAL: if the first field is present, every other listed field must be
                    // too; the first missing one adds a single error and stops the scan. Example
                    // [A,B,C] with A and C present fails at B.
                    if (loopEvts.fieldCounts.containsKey(firstField))
                    {
                        for (int i = 1; i < fldNameList.size() && !done; ++i)
                        {
                            if (!loopEvts.fieldCounts.containsKey(fldNameList.get(i)))
                            {
                                String description = loop.getDescription();
                                String s = LocalizedText.encodeKey("RUL_SIT_FLS_RULE_ERR_COND");
                                recordErrIdx = recordErrIdx + 1;
                                addRecordValError(description, s , (recordErrIdx - 1), sectionCount);
                                loopEvts.errorRelation.addErrorType("CONDITIONAL");
                                done = true;
                            }
                        }
                    }
                }
                else if ("REQUIRED".equals(fldRuleType))
                {
                    // REQUIRED: at least one listed field, including the first, must be present;
                    // [A,B] with neither present adds one error.
                    for (int i = 0; i < fldNameList.size() && !done; ++i)
                    {
                        if (loopEvts.fieldCounts.containsKey(fldNameList.get(i)))
                            done = true;                                
                    }
                    if (!done)
                    {
                        String description = loop.getDescription();
                        String s = LocalizedText.encodeKey("RUL_REQ_REC_FLD_MISSING");
                        recordErrIdx = recordErrIdx + 1;
                        addRecordValError(description, s , (recordErrIdx - 1), sectionCount);
                        loopEvts.errorRelation.addErrorType("REQUIRED");
                    }
                }
                else if ("EXCLUSION".equals(fldRuleType))
                {
                    // EXCLUSION: at most one listed field may be present; finding a second one
                    // adds one error and ends the scan, so [A,B,C] with all three present still
                    // gives one error.
                    boolean fldFound = false;
                    for (int i = 0; i < fldNameList.size() && !done; ++i)
                    {
                        if (loopEvts.fieldCounts.containsKey(fldNameList.get(i)))
                        {
                            if (fldFound)
                            {
                                String description = loop.getDescription();
                                String s = LocalizedText.encodeKey("RUL_SIT_FLD_RULE_ERR_EXCLUSION");
                                recordErrIdx = recordErrIdx + 1;
                                addRecordValError(description, s , (recordErrIdx - 1), sectionCount);
                                loopEvts.errorRelation.addErrorType("EXCLUSION");
                                done = true;
                            }
                            else
                                fldFound = true;
                        }
                    }
                }
                else if ("PAIRING".equals(fldRuleType))
                {
                    // PAIRING: all listed fields present or none present. Any switch between
                    // present and absent while scanning adds one error; [A,B,C] with A and C
                    // present fails at B, and with only C present fails at C.
                    boolean fldFound = false;
                    boolean fldMissing = false;
                    for (int i = 0; i < fldNameList.size() && !done; ++i)
                    {
                        // fldMissing set by an earlier field means a present field after an absent
                        // one breaks the pairing.
                        if (loopEvts.fieldCounts.containsKey(fldNameList.get(i)))
                        {
                            if (fldMissing)
                            {
                                String description = loop.getDescription();
                                String s = LocalizedText.encodeKey("RUL_SIT_FLD_RULE_ERR_PAIRING");
                                recordErrIdx = recordErrIdx + 1;
                                addRecordValError(description, s , (recordErrIdx - 1), sectionCount);
                                loopEvts.errorRelation.addErrorType("PAIRING");
                                done = true;
                            }
                            else
                                fldFound = true;
                        }
                        else
                        {
                            // fldFound set by an earlier field means an absent field after a
                            // present one breaks the pairing.
                            if (fldFound)
                            {
                                String description = loop.getDescription();
                                String s = LocalizedText.encodeKey("RUL_SIT_FLD_RULE_ERR_PAIRING");
                                recordErrIdx = recordErrIdx + 1;
                                addRecordValError(description, s , (recordErrIdx - 1), sectionCount);
                                loopEvts.errorRelation.addErrorType("PAIRING");
                                done = true;
                            }
                            else // no fields found yet
                                fldMissing = true;
                        }
                    }
                }
            }
        }
        return recordErrIdx;
    }
    
    /**
     * Runs every edit rule of the popped loop, then its record rule, threading the insertion
     * index; returns the index after the last inserted message.
     */
    private int validateCurrentLoop(LoopEventSet loopEvts, int sectionCount, Integer recordErrIdx)
    {
        Loop loop = loopEvts.loop;
        
        // Each field rule starts where the previous one stopped, keeping messages in rule order.
        ArrayList<EditRule> editRules = loop.getEditRuleList();
        for (EditRule rule : editRules)
        {
            recordErrIdx = validateFieldRule(loopEvts, rule, sectionCount, recordErrIdx);
        }

        // A required record rule checks only that some data was output in the loop; the per-field
        // required check for groups runs only when there is no required record rule.
        EditRule recordRule = loop.getRecordRule();
        if ((recordRule != null) && recordRule.getRequired())
            recordErrIdx = validateRequiredLoop(loopEvts, sectionCount, recordErrIdx, loop);
        else if (loop instanceof FieldGroupLoop)
            validateFieldGroupRequiredFields(loopEvts, sectionCount, loop);
        
        return recordErrIdx;
    }

    /**
     * Applies only when the group output some data: each required field with no non-empty value
     * gets a message. Nested groups are searched one level deep. Messages here are appended, not
     * inserted at the loop's index.
     */
    private void validateFieldGroupRequiredFields(LoopEventSet loopEvts, int sectionCount, Loop loop)
    {
        // A group with no data at all is skipped, so an optional group that was left out does not
        // report its required fields.
        if (fieldGroupContainsData(loopEvts, loop))
        {
            Relation errorRelation = loopEvts.errorRelation;
            ArrayList<Object> fieldList = loop.getFieldList();
            for (Object obj : fieldList)
            {
                if (obj instanceof Field)
                {
                    Field fld = (Field)obj;
                    // Presence is a key in the frame's field counts, matched by field description.
                    if (fld.isRequired() && (!loopEvts.fieldCounts.containsKey(fld.getDescr())))
                    {
                        errorRelation.addErrorField("REQUIRED", fld.getRecordType(), fld.getDescr(), null);
                        reportFieldErr(fld, sectionCount, LocalizedText.encodeKey("ERR_REQUIRED_OUT"));
                        getWorkflowSession().addWfItemVar(statusContainer.getItemId(), "VALIDATION_ERRORS", "TRUE");
                        getWorkflowSession().incrementValidationErrorCount();
                    }
                }
                else if (obj instanceof FieldGroupLoop)
                {
                    // Only direct Field children of the nested group are checked; groups nested
                    // further are not searched.
                    ArrayList<Field> subFieldList = ((FieldGroupLoop)obj).getFieldList();
                    for (Object subObj : subFieldList)
                    {
                        if (subObj instanceof Field)
                        {
                            Field fld = (Field)subObj;
                            if (fld.isRequired() && (!loopEvts.fieldCounts.containsKey(fld.getDescr())))
                            {
                                errorRelation.addErrorField("REQUIRED", fld.getRecordType(), fld.getDescr(), null);
                                reportFieldErr(fld, sectionCount, LocalizedText.encodeKey("ERR_REQUIRED_OUT"));
                                getWorkflowSession().addWfItemVar(statusContainer.getItemId(), "VALIDATION_ERRORS", "TRUE");
                                getWorkflowSession().incrementValidationErrorCount();
                            }
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Adds one error when the loop output no non-empty field value, either directly or in a nested
     * group one level deep; returns the advanced index.
     */
    private Integer validateRequiredLoop(LoopEventSet loopEvts, int sectionCount, Integer recordErrIdx, Loop loop)
    {
        boolean fldFound = false;
        try
        {
            // Anything thrown while scanning is logged and the scan counts as finding no data, so
            // the required error is still reported.
            fldFound = fieldGroupContainsData(loopEvts, loop);
        }
        catch (Throwable th)
        {
            Log.debug(getClass(), "HL7OutboundValidator.validateRequiredLoop() fieldGroupContainsData() call caught");
        }
            
        // Example: a required loop whose fields were all empty has no keys in fieldCounts and gets
        // RUL_REQ_REC_FLD_MISSING.
        if (!fldFound)
        {
            String description = loop.getDescription();
            String s = LocalizedText.encodeKey("RUL_REQ_REC_FLD_MISSING");
            recordErrIdx = recordErrIdx + 1;
            addRecordValError(description, s , (recordErrIdx - 1), sectionCount);
            loopEvts.errorRelation.addErrorType("REQUIRED");
        }
        return recordErrIdx;
    }

    /**
     * Returns true when any Field, or any Field one level down in a FieldGroupLoop, has a key in
     * the frame's field counts; a null loop gives false.
     */
    private boolean fieldGroupContainsData(LoopEventSet loopEvts, Loop loop)
    {
        boolean fldFound = false;                    
        if (loop != null)
        {
            ArrayList<Object> fieldList = loop.getFieldList();
            for (Object obj : fieldList)
            {
                if (obj instanceof Field)
                {
                    if (loopEvts.fieldCounts.containsKey(((Field)obj).getDescr()))
                        fldFound = true;
                }
                else if (obj instanceof FieldGroupLoop)
                {
                    // Deeper nested groups are not searched, matching
                    // validateFieldGroupRequiredFields.
                    ArrayList<Field> subFieldList = ((FieldGroupLoop)obj).getFieldList();
                    for (Object subObj : subFieldList)
                    {
                        if ((subObj instanceof Field) && loopEvts.fieldCounts.containsKey(((Field)subObj).getDescr()))
                            fldFound = true;
                    }
                }
            }
        }
        return fldFound;
    }
    
    /**
     * Picks the record count for the loop's section and sets currentSection to match;
     * sectionCounts must hold header, body and trailer counts at indexes 0, 1 and 2.
     */
    private int getSectionCount(Loop loop, int [] sectionCounts)
    {
        int sectionCount = -1;
        // Header is tested before trailer, so a loop flagged as both is treated as header.
        if (loop.isHeader)
        {
            currentSection = "HEADER";
            sectionCount = sectionCounts[0];
        }
        else if (loop.isTrailer)
        {
            currentSection = "TRAILER";
            sectionCount = sectionCounts[2];
        }
        else
        {
            currentSection = "BODY";
            sectionCount = sectionCounts[1];
        }
        return sectionCount;
    }

    
    /**
     * Take the field, value, and internal configs and execute any necessary validation for the field.  
     * Validation errors are collected in the validation error list and recorded in the error relation.
     * Validations will be made for the following field level attributes:
     *     Required
     *     Minimum length
     *     Maximum length
     *     Numeric range, regular expression, contains list and date range
     * @return an empty string if no validation failed, otherwise the type of the last failed validation.
     */ 
    @Override
    public String fieldOutput(Field field, String value, DataFormatter formatter, Map<String, Object> templateHeader, String section, int sectionCount,
            boolean isOptionalFg)
            throws UnsupportedException
    {
        String retVal = "";
        currentSection = section;
        LoopEventSet currentLoopEvts = loopStack.peek();
        // Only non-empty values are counted, which is the only notion of presence the field and
        // loop rules use later.
        if (currentLoopEvts != null)
        {
            // Example: a field output twice with values "X" and "" ends with a count of 1.
            if ((value != null) && (value.length() > 0))
            {
                int cnt = 1;
                Integer cntObj = currentLoopEvts.fieldCounts.get(field.getDescr());
                if (cntObj != null)
                    cnt = cntObj + 1;
                currentLoopEvts.fieldCounts.put(field.getDescr(), cnt);
            }
        }
        ArrayList<String> errorList = new ArrayList<String>();

        String outFieldRef = field.getDescr();
        String recordType = field.getRecordType();

        boolean required = field.isRequired();
        boolean failedRqrd = false;
        // Inside an optional field group a missing required value is not reported here;
        // validateFieldGroupRequiredFields checks it when the loop ends.
        if (!isOptionalFg)
        {
            if (required && ((value == null || (value.length() == 0))))
            {
                failedRqrd = true;
                errorList.add(LocalizedText.encodeKey("ERR_REQUIRED_OUT"));
                getErrorRelation().addErrorField("REQUIRED", recordType, outFieldRef, value);
                retVal = "REQUIRED";
            }
        }
        int length = 0;
        if (value != null)
            length = value.length();
        // All remaining checks apply only to non-empty values, so an empty optional value never
        // fails a length or range rule.
        if (length > 0)
        {
    
            Integer minLength = field.getMinimumLength();
            // Within this branch length is positive, so only isOptionalFg and the minimum decide.
            // Example: minimum 5 and value "abc" gives 3 < 5 and ERR_MIN_LEN.
            if (!isOptionalFg && (!failedRqrd) && (minLength != null) &&
                    ((field.isRequired()) || (length > 0)) && (length < minLength))
            {
                errorList.add(LocalizedText.encodeKey("ERR_MIN_LEN"));
                getErrorRelation().addErrorField("LENGTH", recordType, outFieldRef, value);
                retVal = "LENGTH";
            }
            
            Integer maxLength = field.getMaximumLength();
            // A maximum of 0 or null means no limit; maximum 10 with a 12-character value fails.
            if (((maxLength != null) && (maxLength > 0)) && (length > maxLength))
            {
                errorList.add(LocalizedText.encodeKey("ERR_MAX_LEN"));
                getErrorRelation().addErrorField("LENGTH", recordType, outFieldRef, value);
                retVal = "LENGTH";
            }
            String rangeType = field.getRangeType();
        
            
            // retVal is overwritten by each failing check below, so the method returns the type of
            // the last failure.
            if ("NUMERIC".equals(rangeType))
            {
                Double rangeMin = field.getRangeMinimum();
                Double rangeMax = field.getRangeMaximum();
                double dblVal = GeneralUtil.getDouble(value);
                // Only one numeric bound is reported: the maximum is tested only when the minimum
                // passes.
                if ((rangeMin != null) && (dblVal < rangeMin))
                {
                    errorList.add(LocalizedText.encodeKey("RANGE_MIN_ERROR"));
                    getErrorRelation().addErrorField("RANGE", recordType, outFieldRef, value);
                    retVal = "RANGE";            
                }
                else if ((rangeMax != null) && (dblVal > rangeMax))
                {
                    errorList.add(LocalizedText.encodeKey("RANGE_MAX_ERROR"));
                    getErrorRelation().addErrorField("RANGE", recordType, outFieldRef, value);
                    retVal = "RANGE";            
                }
            }
            else if ("REGULAR_EXPRESSION".equals(rangeType))
            {
                String regularExpression = null;
                try
                {
                    regularExpression = field.getRangeExpression();
                    // Pattern.matches needs the whole value to match, not just a part of it.
                    if (!Pattern.matches(regularExpression, value))
                    {
                        EncodeableMessage rgxErrMsg = new EncodeableMessage("REGEX_ERROR");
                        rgxErrMsg.addArgument(value);
                        errorList.add(LocalizedText.encodeMessage(rgxErrMsg));
                        getErrorRelation().addErrorField("REGULAR_EXPRESSION", recordType, outFieldRef, value);
                        retVal = "REGEX_ERROR";
                    }
                }
                catch (PatternSyntaxException e )
                {
                    // A bad expression goes to the status container as a compound transformation
                    // error rather than a validation message, and retVal is left unchanged.
                    statusContainer.addCompoundTransError(LocalizedText.encodeKey("ERR_SKIP_INVALID_RULE_REG_EXP_") + regularExpression, LocalizedText.encodeKey("_DATA_") + value);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    statusContainer.addCompoundTransError(LocalizedText.encodeKey("ERR_SKIP_INVALID_RULE_REG_EXP_") + regularExpression, LocalizedText.encodeKey("_DATA_") + value);
                }
            }
            else if ("CONTAINS".equals(rangeType))
        
            {
                try
                {
                    ArrayList<String> rangeValues = getRangeValues(templateHeader, field);
                    // An empty list of allowed values means no check; otherwise the match is exact
                    // and case-sensitive.
                    if (value != null && value.length() > 0 && rangeValues.size() > 0)
                    {
                        boolean found = false;
                        Iterator<String> containsItr = rangeValues.iterator();
                        while (containsItr.hasNext()) 
                        {
                            String checkVal = containsItr.next();
                            if (value.equals(checkVal))
                            {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                        {
                            EncodeableMessage rngErrMsg = new EncodeableMessage("RANGE_CONTAINS_ERROR");
                            rngErrMsg.addArgument(value);
        
                            errorList.add(LocalizedText.encodeMessage(rngErrMsg));
        
                            getErrorRelation().addErrorField("CONTAINS", recordType, outFieldRef, value);
                            retVal = "CONTAINS";
                        }						
                    }
                }
                catch (RepositoryException ex)
                {
                    new ArrayList<String>(0);
                    errorList.add(LocalizedText.encodeKey("ERR_EDI_REPOSITORY_UNAVAILABLE"));
                    getErrorRelation().addErrorField("CONTAINS", recordType, outFieldRef, value);
                    retVal = "CONTAINS";
                }
                catch (ValidationException ex)
                {
                    new ArrayList<String>(0);
                    errorList.add(LocalizedText.encodeKey("ERR_EDI_REPOSITORY_UNKNOWN"));
                    getErrorRelation().addErrorField("CONTAINS", recordType, outFieldRef, value);
                    retVal = "CONTAINS";
                }						
            }
            else if ("DATE_RANGE".equals(rangeType))
            {
                // Both bounds come from the field and are parsed by GeneralUtil; if either is null
                // the check for that side is skipped.
                String dateMin = field.getDateMinimum();
                String dateMax = field.getDateMaximum();
                Date minDate = GeneralUtil.parseDateyyyyMMdd(dateMin);
                Date maxDate = GeneralUtil.parseDateyyyyMMdd(dateMax);
                
                Date valueDate = null;
                // A date value already cached on the field is used first; the value string is
                // parsed only when none is cached.
                if ((value == null) || (field.getDateValue() != null))
                    valueDate = field.getDateValue();
                else
                    valueDate = GeneralUtil.parseDate(field);
                
                if ((valueDate != null) && (minDate != null))
                {
                    // Time of day is removed on both sides, so a value on the minimum date itself
                    // passes.
                    if(DateUtil.removeTime(valueDate).before(DateUtil.removeTime(minDate)))
                    {
                        EncodeableMessage dateErrMsg = new EncodeableMessage(errValuesMap.get("DATE_MIN"));
                        dateErrMsg.addArgument(value);
                        errorList.add(LocalizedText.encodeMessage(dateErrMsg));
                        getErrorRelation().addErrorField("CONTAINS", field.getRecordType(), field.getMapName(), value);
                        retVal = "DATE_RANGE";
                    }
                }
                // The maximum is tested even when the minimum failed, so one value can add two
                // date messages.
                if ((valueDate != null) && (maxDate != null))
                {
                    if(DateUtil.removeTime(valueDate).after(DateUtil.removeTime(maxDate)))
                    {
                        EncodeableMessage dateErrMsg = new EncodeableMessage(errValuesMap.get("DATE_MAX"));
                        dateErrMsg.addArgument(value);
                        errorList.add(LocalizedText.encodeMessage(dateErrMsg));
                        getErrorRelation().addErrorField("CONTAINS", field.getRecordType(), field.getMapName(), value);
                        retVal = "DATE_RANGE";
                    }
                }
            }
        }

        // Clear the cached date value so it does not carry over to the next output of this field
        field.setDateValue(null);
        
        // The next output record number, stored on the frame below.
        long recNum = formatter.getOutRecordCnt() + 1;
        Iterator<String> erritr = errorList.iterator();
        while (erritr.hasNext())
        {
            String errorString = erritr.next();
            reportFieldErr(field, sectionCount, errorString);
            getWorkflowSession().addWfItemVar(statusContainer.getItemId(), "VALIDATION_ERRORS", "TRUE");
            getWorkflowSession().incrementValidationErrorCount();
        }
        
        // Sets the frame's error index to the current message count, so loop-level errors go after
        // this field's messages.
        currentLoopEvts.loopRecNum = recNum;
        currentLoopEvts.aggFldRulesErrIdx = validationErrors.size();
        return retVal;
    }

    /**
     * Appends, not inserts, a field message giving section, record count and field description,
     * plus the parent record name when the field has one.
     */
    private void reportFieldErr(Field field, int sectionCount, String errorString)
    {
        if (field.getParentRecord() != null)
        {
            validationErrors.add(LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + errorString + " - " +
                    LocalizedText.encodeKey(currentSection) + LocalizedText.encodeKey("_RECORD_NUMBER_") + sectionCount +
                    LocalizedText.encodeKey("_RECORD_") + field.getParentRecord().getName() + LocalizedText.encodeKey("_FIELD_") + field.getDescr());
        }
        else
        {
            validationErrors.add(LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + errorString + " - " +
                    LocalizedText.encodeKey(currentSection) + LocalizedText.encodeKey("_RECORD_NUMBER_") + sectionCount +
                    LocalizedText.encodeKey("_FIELD_") + field.getDescr());
        }
        
    }

    /**
     * Returns the EDI release key for code-list lookups; a null header gives
     * IllegalArgumentException, a header with neither property gives ValidationException.
     */
    public String getEDIRelease(Map<String, Object> templateHeader)
	    throws ValidationException
	{
	    if (templateHeader == null)
            throw new IllegalArgumentException("Template header is null");
	
	    // The Template header may hold the EDI release in either of these properties:
	    // EDI_RELEASE_UID - checked first
	    // FILETYPE_VERSION - used when EDI_RELEASE_UID is not set
	    // If neither exist, then there is no way to determine the EDI Version to use
	    
	    String releaseUIDStr = (String)templateHeader.get("EDI_RELEASE_UID");
	    
	    if (releaseUIDStr == null)
	        releaseUIDStr = (String)templateHeader.get("FILETYPE_VERSION");
	    
	    if (releaseUIDStr == null)
	        throw new ValidationException("No EDI Release information specified");
	    
	    return releaseUIDStr;
	}

	/**
	 * Builds the allowed values for a CONTAINS check, from the EDI code list when the field names
	 * a code-list data element, otherwise from the field's own range values.
	 */
	public ArrayList<String> getRangeValues(Map templateHeader, Field field)
	    throws RepositoryException, ValidationException
	{
	    ArrayList<String> rangeValues = null;
	
	    // A null or empty element id means the field's own list is used and the repository is not
	    // contacted.
	    if (field.getCodeListDataElementID() != null && field.getCodeListDataElementID().length() != 0)
	    {
	        String releaseUID = getEDIRelease(templateHeader);
	        IDocRepFactory df = DocRepFactory.getEdiFactory();
	        EDIDocRepAccessor dr = (EDIDocRepAccessor)df.getDocRepository(releaseUID);
	        
	        // Example: code list [A,B,C] with deletions [B] and additions keyed X gives [A,C,X].
	        List<CodeListEntry> entries = dr.getCodeList(field.getCodeListDataElementID(), null, null, null);
	
	        rangeValues = new ArrayList<String>(entries.size());
	        for (CodeListEntry entry : entries)
	            rangeValues.add(entry.getValue());
	
	        // List.remove(Object) removes only the first equal entry, so one deletion drops one
	        // occurrence.
	        List<String> deletions = field.getCodeListDeletions();
	        for (String delete : deletions)
	            rangeValues.remove(delete);
	        
	        Map<String, String> adds = field.getCodeListAdditions();
	        // Only the keys of the additions map become allowed values; its values are ignored.
	        for (String key : adds.keySet())
	            rangeValues.add(key);
	    }
	    else
	        rangeValues = field.getRangeValuesAsList();
	        
	    return rangeValues;
	}


    /**
     * A group's output is counted under its description and no rules are checked, so field rules
     * that name the group see it as present; always returns an empty string.
     */
    @Override
    public String fieldOutput(FieldGroupLoop fieldGroupLoop, String value, DataFormatter formatter,
            Map<String, Object> templateHeader, String section, int sectionCount) throws UnsupportedException
    {
        String retVal = "";
        currentSection = section;
        LoopEventSet currentLoopEvts = loopStack.peek();
        if (currentLoopEvts != null)
        {
            if ((value != null) && (value.length() > 0))
            {
                int cnt = 1;
                Integer cntObj = currentLoopEvts.fieldCounts.get(fieldGroupLoop.getDescription());
                if (cntObj != null)
                    cnt = cntObj + 1;
                currentLoopEvts.fieldCounts.put(fieldGroupLoop.getDescription(), cnt);
            }
        }
        return retVal;

    }

    /**
     * Collects loops with a record rule among the direct children of a loop, descending into
     * ConditionalFields (both the main and else lists) but not into child loops, whose own endLoop
     * checks their children.
     */
    @Override
    public void getRuleLoopsDeep(final Object loopOrCondFlds, LinkedList<Loop> childLoops)
    {
        if (childLoops == null)
            throw new IllegalArgumentException("Child Loop List may not be null");
        
        if (loopOrCondFlds != null)
        {
            ArrayList loopChildren = new ArrayList<Object>();
            // Anything that is neither a Loop nor ConditionalFields contributes nothing.
            if (loopOrCondFlds instanceof Loop)
                loopChildren.addAll(((Loop)loopOrCondFlds).getFieldList());
            else if (loopOrCondFlds instanceof ConditionalFields)
            {
                loopChildren.addAll(((ConditionalFields)loopOrCondFlds).getFieldList());
                loopChildren.addAll(((ConditionalFields)loopOrCondFlds).getElseFieldList());
            }
            else
                return;
            
            for (Object childObj : loopChildren)
            {
                if (childObj instanceof Loop)
                {
                    Loop childLoop = (Loop)childObj;
                    EditRule recRule = childLoop.getRecordRule();
                    // Child loops without a record rule are left out.
                    if (recRule != null)
                        childLoops.add(childLoop);
                }
                else if (childObj instanceof ConditionalFields)
                    getRuleLoopsDeep(childObj, childLoops);
            }
        }
    }
    

    /**
     * True while messages wait in the list; after the flush in endLoop or
     * sendErrorsToStatusContainer this returns false.
     */
    @Override
    public boolean foundValidationErrors()
    {
        return getValidationErrors().size() > 0;
    }
}
