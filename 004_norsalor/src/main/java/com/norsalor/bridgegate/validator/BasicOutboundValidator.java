/*
 * Validates outbound records while a formatter writes them, collecting localized error messages
 * and handing them to the workflow item's status container. The formatter drives it through
 * startLoop, fieldOutput and endLoop. startLoop pushes a LoopEventSet and counts the loop in its
 * parent's set, and fieldOutput checks each field value and counts non-empty fields in the
 * innermost set. endLoop pops the set and applies the loop's field rules, its required rule, and
 * its children's min/max and required rules. Record-level errors are inserted into the shared
 * validationErrors list at an index tracked per loop, and the list is drained into the status
 * container when the outermost loop ends.
 */
package com.norsalor.bridgegate.validator;

import com.norsalor.bridgegate.ConditionalFields;
import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.EditRule;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroupLoop;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.exception.UnsupportedException;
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

/**
 * Basic validator for outbound records.
 */
public class BasicOutboundValidator extends OutboundValidator  implements IValidator {

	/*
	 * The statusContainer for the 'live' outbound workflow item is required in order to
	 * populate the validation errors.
	 */
	private StatusContainer statusContainer = null;
	/**
	 * Stack of per-loop state with the innermost loop at the head: startLoop pushes, endLoop pops,
	 * and startLoop and fieldOutput read the head with peek.
	 */
	private final Deque<LoopEventSet> loopStack = new LinkedList<LoopEventSet>();
	/**
	 * Errors waiting to be flushed to the status container. Record-level errors are inserted at
	 * tracked indexes rather than appended, so any index used must be no larger than the current
	 * size; the list is emptied by sendErrorsToStatusContainer.
	 */
	private List<String> validationErrors = new LinkedList<String>();
	/**
	 * Used as a localization key in messages; getSectionCount and fieldOutput overwrite it, so
	 * messages name the section of the most recent loop end or field.
	 */
	private String currentSection = "BODY";

	/**
	 * Leaves statusContainer and the session unset; an initValidator call must run before errors
	 * are reported, because reporting calls getWorkflowSession() and flushing uses
	 * statusContainer.
	 */
	public BasicOutboundValidator() {}
	
	public BasicOutboundValidator(final StatusContainer statusContainer,  final WFSession wfSession) {

		/*
		 * Prepare the validator for use on a 'live' outbound workflow item. 
		 */

		initValidator(statusContainer, wfSession);
		
	}
	/**
	 * Sets only the status container and session; item id, template and template header are not
	 * touched by this overload.
	 */
	public void initValidator(final StatusContainer statusContainer, final WFSession wfSession) {
		/*
		 * Prepares the validator for use on a 'live' outbound workflow item.
		 */
		this.statusContainer = statusContainer;
		setWorkflowSession(wfSession);

	}

	@Override
	public void initValidator(final String id, final OutboundTemplate template, final Map<String, Object> tmpltHeader, final WFSession wfSession) {

		setWfItemId(id);
		setOutboundTemplate(template);
		// The status container is fetched from the session by item id, so the session must already
		// hold an item with this id.
		statusContainer = wfSession.getStatusContainer(id);
		setWorkflowSession(wfSession);
		setTemplateHeader(tmpltHeader);
		
	}
	
	/**
	 * Inbound templates do not apply to this validator: the call only logs a warning and changes
	 * no state.
	 */
	public void initValidator(final String newWfItemId, final InboundTemplate template, final Map template_header, final WFSession wf_session) {
		Log.warn(getClass(), "initValidator with inbound template should not be called for outbound validation");
	}
	
	/**
	 * Create a record level error message
	 * 
	 * @param recordDescr
	 * @param errorString
	 * @param recordErrIdx
	 * @param sectionCount
	 */
	@Override
	public void addRecordValError(final String recordDescr, final String errorString, final int recordErrIdx, final int sectionCount) {
		
		// Inserts rather than appends so the message lands at recordErrIdx; callers pass
		// recordErrIdx++ so several errors for one loop keep the order in which they were found.
		// Example: with four entries and index 2, the new message becomes entry 2 and the old
		// entries 2 and 3 move to 3 and 4.
		validationErrors.add(recordErrIdx, LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + errorString + " - " + LocalizedText.encodeKey(currentSection) + LocalizedText.encodeKey("_RECORD_NUMBER_") + sectionCount + LocalizedText.encodeKey("_RECORD_") + recordDescr);
		// Each recorded error also raises the session's running count, which is kept apart from
		// the list that is later drained.
		getWorkflowSession().incrementValidationErrorCount();

	}

	@Override
	public StatusContainer getStatusContainer() throws UnsupportedException {

		return statusContainer;
		
	}

	/**
	 * Returns the field itself, so the caller sees the list being emptied when
	 * sendErrorsToStatusContainer runs.
	 */
	public List<String> getValidationErrors() {
		
		return validationErrors;
		
	}
	
	@Override
	public void startLoop(final Loop loop, final DataFormatter formatter) throws UnsupportedException {
		
		// The head is the parent loop's state; it is null for an outermost loop, so outermost
		// loops are not counted in any set.
		final LoopEventSet currentLoopEvts = loopStack.peek();
		if (currentLoopEvts != null) {
			String loopName = loop.getDescription();
			if (loopName == null)
				loopName = loop.getLoopSourceName();
			int cnt = 1;
			// Counts occurrences of this loop by description within its parent. An unnamed loop
			// is counted under its source name, the same key the child-loop checks look up.
			final Integer cntObj = currentLoopEvts.loopCounts.get(loopName);
			if (cntObj != null)
				cnt = cntObj + 1;
			currentLoopEvts.loopCounts.put(loopName, Integer.valueOf(cnt));
			
		}
		// Pushes the new loop's state with the next output record number and the current size of
		// validationErrors, the same quantity fieldOutput later stores in aggFldRulesErrIdx.
		loopStack.push(new LoopEventSet(loop, formatter.getOutRecordCnt() + 1l, validationErrors.size()));		
	}
	
	@Override
	public void endLoop(final int[] sectionCounts) {
		
		// Pops the state pushed by the matching startLoop, so calls must nest like brackets;
		// popping an empty LinkedList throws NoSuchElementException.
		final LoopEventSet loopEvts = loopStack.pop();
		final Loop loop = loopEvts.loop;
		// The index is threaded through each step and returned, so errors from this loop's own
		// rules come before those found for its children.
		int recordErrIdx = loopEvts.aggFldRulesErrIdx;
		// Also sets currentSection, which the messages built below depend on, so it must run
		// before the validations.
		final int sectionCount =getSectionCount(loop, sectionCounts);
		
		//Validates all Field Rules. This is different from the Record Rules derived from the minloops, maxloops etc.
		recordErrIdx = validateCurrentLoop(loopEvts, sectionCount, recordErrIdx);
		
		//Postpone the validation of required fields until all children have been evaluated to determine information can be made about minloops,max loops, etc.
		recordErrIdx = validateChildLoops(loopEvts, sectionCount, recordErrIdx);
		
		// Flushing only here keeps stored indexes valid: outer loops still hold insertion points
		// into the list while nested loops run, and emptying it earlier would leave those points
		// beyond its size.
		if (loopStack.size() == 0){ // Outermost loop finished, so pass the collected errors on
			sendErrorsToStatusContainer();
		}
		
	}

	/**
	 * Applies the loop's edit rules in order, then either the loop's required record rule or, for
	 * a field group loop without one, the per-field required checks, and returns the index for the
	 * next insertion.
	 */
	private int validateCurrentLoop(final LoopEventSet loopEvts, final int sectionCount, Integer recordErrIdx) {
		final Loop loop = loopEvts.loop;
		final ArrayList<EditRule> editRules = loop.getEditRuleList();
		for (EditRule rule: editRules){
			 recordErrIdx = validateFieldRule(loopEvts, rule, sectionCount, recordErrIdx);
		}

		// Validates Required Record Rule
		final EditRule recordRule = loop.getRecordRule();
		if (recordRule != null && recordRule.getRequired()){ // Only if the loop itself is Required so that we can provide the full loop name
			recordErrIdx = validateRequiredLoop(loopEvts, sectionCount, recordErrIdx, loop);
		}
		else if (loop instanceof FieldGroupLoop) {
			// These errors are appended through reportFieldErr, so this branch leaves the returned
			// index unchanged.
			validateFieldGroupRequiredFields(loopEvts, sectionCount, loop); 
		}
		return recordErrIdx;
	}

	/**
	 * Iterates through all child loops of current loop and validates minimum/maximum loop instances and Required rules.
	 * Complete list of Loops that have rules defined is generated and we only validate the rules one time for each loop.
	 * 
	 * @param loopEvts
	 * @param sectionCount
	 * @param recordErrIdx
	 * @return
	 */
	public int validateChildLoops(final LoopEventSet loopEvts, final int sectionCount, Integer recordErrIdx) {
		// Collects direct child loops that carry a record rule, including those inside conditional
		// fields, and checks each description once; counts come from this loop's loopCounts,
		// filled by startLoop while this loop was on top of the stack.
		final LinkedList<Loop> childLoops = new LinkedList<Loop>();
		final Loop loop = loopEvts.loop;
		getRuleLoopsDeep(loop, childLoops);
		final HashSet<String> loopsValidated = new HashSet<String>();
		// Loop on each child Loop that has a rules defined
		for (final Loop childLoop : childLoops) {
			final String childLoopName = childLoop.getDescription();
			if (loopsValidated.contains(childLoopName)) {
				continue;
			}
			// Counting is by name, so several child loops sharing one description are covered by a
			// single check.
			loopsValidated.add(childLoopName);
			String loopName = childLoop.getDescription();
			if (loopName == null)
				loopName = childLoop.getLoopSourceName();
			// Only validate named child loops not starting with "ST" for Min/Max Rules
			if (childLoop.getDescription() != null && childLoop.getDescription().startsWith("ST") == false)
				recordErrIdx = validateLoopCount(childLoop, loopEvts, recordErrIdx);
			// Required is checked whether or not the min/max check ran above, and its message
			// follows any min/max message for the same child.
			recordErrIdx = validateRequired(childLoop,loopEvts,recordErrIdx);
		} // End of Child Loop Required Fields Validation
		return recordErrIdx;
	}
	
	/**
	 * Only checks required rule
	 * @param loop
	 * @param loopEvts
	 * @param recordErrIdx
	 * @return
	 */
	public int validateRequired(final Loop loop, final LoopEventSet loopEvts, int recordErrIdx) {

		if (loop == null) {
			throw new IllegalArgumentException("Loop argument may not be null");
		}
		if (loopEvts == null) {
			throw new IllegalArgumentException("LoopEventSet argument may not be null");
		}

		// A loop with no record rule yields no error. If the rule is required and startLoop never
		// saw this name under loopEvts' loop, one error is inserted at recordErrIdx and the index
		// advances.
		final EditRule rule = loop.getRecordRule();
		
		if (rule != null) {
			
			final boolean required = rule.getRequired();
			String loopName = loop.getDescription();

			if (loopName == null) {
				loopName = loop.getLoopSourceName();
			}

			final Integer actualChildCountObj = loopEvts.loopCounts.get(loopName);
			final int actualChildCount = (actualChildCountObj == null) ? 0 : actualChildCountObj.intValue();

			if (required && actualChildCount == 0 ) {
				final EncodeableMessage reqRecMsg = new EncodeableMessage("ERR_REQUIRED_REC_NOT_OUTPUT");
				reqRecMsg.addArgument(loopName);
				final String errorString = LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + LocalizedText.encodeMessage(reqRecMsg);
				validationErrors.add(recordErrIdx++, errorString);
				getWorkflowSession().incrementValidationErrorCount();
				// The error type is also noted on the loop's relation, apart from the message
				// list.
				loopEvts.errorRelation.addErrorType("REQUIRED");

			}
		} 
		return recordErrIdx;
	}
	
	/**
	 * Only checks min/max rules
	 */
	public int validateLoopCount(final Loop loop, final LoopEventSet loopEvts, Integer recordErrIdx) {

		if (loop == null) {
			throw new IllegalArgumentException("Loop argument may not be null");
		}
		if (loopEvts == null) {
			throw new IllegalArgumentException("LoopEventSet argument may not be null");
		}

		// Min is checked before max and the branches exclude each other, so each loop yields at
		// most one count error; a maxLoops of zero or less disables the upper bound. Example: min
		// 1, max 3 gives an error for counts 0 and 4 and none for 1 to 3.
		final EditRule rule = loop.getRecordRule();

		if (rule != null) {
			// Check min/max loops
			final int minLoops = rule.getMinLoops();
			final int maxLoops = rule.getMaxLoops();
			String loopName = loop.getDescription();

			if (loopName == null) {
				loopName = loop.getLoopSourceName();
			}

			final Integer actualChildCountObj = loopEvts.loopCounts.get(loopName);
			final int actualChildCount = (actualChildCountObj == null) ? 0 : actualChildCountObj.intValue();
			
			if (actualChildCount < minLoops) {
				// loopName is still null when both description and source name are null; the
				// message then uses the N_A key.
				final String minLoopMsg = LocalizedText.encodeKey("ERR_MIN_LOOPS") + " - " + LocalizedText.encodeKey("_RECORD_") + 
					(loopName == null ? LocalizedText.encodeKey("N_A") : loopName);
				final String errorString = LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + minLoopMsg;
				validationErrors.add(recordErrIdx++, errorString);
				// Only this branch also sets the VALIDATION_ERRORS item variable, using
				// statusContainer's item id, so statusContainer must be set here.
				getWorkflowSession().addWfItemVar(statusContainer.getItemId(), "VALIDATION_ERRORS", "TRUE");
				getWorkflowSession().incrementValidationErrorCount();
				loopEvts.errorRelation.addErrorType("MIN_LOOPS");

				
			} else if (maxLoops > 0 && actualChildCount > maxLoops) {
				final String errorString = LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + LocalizedText.encodeKey("ERR_MAX_LOOPS") + " - " + LocalizedText.encodeKey("_RECORD_") + 
				(loopName == null ? LocalizedText.encodeKey("N_A") : loopName);
				validationErrors.add(recordErrIdx++, errorString);
				getWorkflowSession().incrementValidationErrorCount();
				loopEvts.errorRelation.addErrorType("MAX_LOOPS");
			}

		}
		return recordErrIdx;
	}
	
	private int getSectionCount(final Loop loop, final int[] sectionCounts) {
		
		// Header is tested before trailer, and anything else is body: index 0 for header, 1 for
		// body, 2 for trailer, so the array needs at least three entries. Example: counts {1, 5,
		// 1} for a body loop return 5.
		int sectionCount = -1;
		
		if (loop.isHeader) {
			currentSection = "HEADER";
			sectionCount = sectionCounts[0];
		}
		else if (loop.isTrailer) {
			currentSection = "TRAILER";
			sectionCount = sectionCounts[2];
		}
		else {
			currentSection = "BODY";
			sectionCount = sectionCounts[1];
		}
		return sectionCount;

	}

	
	/**
	 * Adds the errors in validationErrors to the statusContainer for display
	 *
	 */
	@Override
	public void sendErrorsToStatusContainer() {
		 
		// Removes each message as it is forwarded, so afterwards the list is empty,
		// foundValidationErrors returns false, and the next outermost loop starts inserting at
		// index zero.
		final Iterator<String> errIter = validationErrors.iterator();
		while (errIter.hasNext()) {
			final String errMsg = errIter.next();
			errIter.remove();
			statusContainer.addValidationError(errMsg);
		}
		
	}
	
	/**
	 * Validates a FIELD_RULE for the current loop
	 * 
	 * @param loopEvts
	 * @param rule
	 * @param sectionCount
	 * @param recordErrIdx
	 * @return
	 */
	private int validateFieldRule(final LoopEventSet loopEvts, final EditRule rule, final int sectionCount, Integer recordErrIdx) {
		
		// Only FIELD_RULE rules with a field rule type and a non-empty field list are checked.
		// fieldCounts holds the fields that got a non-empty value in this loop, so presence there
		// means the field was output. done ends each scan at the first decision, so a rule adds at
		// most one error.
		final Loop loop = loopEvts.loop;
		boolean done = false;
		final String ruleType = rule.getRuleType();
		
		if (ruleType != null && ruleType.equals("FIELD_RULE")) { 
			
			// Get the field list the rule applies to
			final ArrayList fldNameList = rule.getFieldNameList();
			final String fldRuleType = rule.getFieldRuleType();
			
			if (fldRuleType != null && fldNameList != null && fldNameList.size() > 0) {
				
				final String firstField = (String) fldNameList.get(0);

				// Validates List Conditional FIELD_RULE (if the first field is output, at least one of the other fields must be output)
				if ("LIST_CONDITIONAL".equals(fldRuleType)) {
					// Example: fields [A, B, C] with A output and neither B nor C gives one error;
					// if A is not output the rule is not checked.
					if (loopEvts.fieldCounts.containsKey(firstField)) {
						for (int i = 1; i < fldNameList.size() && !done; i++) {
							if (loopEvts.fieldCounts.containsKey(fldNameList.get(i))) {
								done = true;
							}
						}
						if (!done) {
							final String description = loop.getDescription();
							final String errKey = LocalizedText.encodeKey("RUL_SIT_FLD_RULE_ERR_COND_LIST");
							addRecordValError(description, errKey, recordErrIdx++, sectionCount);
							loopEvts.errorRelation.addErrorType("LIST_CONDITIONAL");
						}
					}
				// Validates CONDITIONAL FIELD_RULE (if the first field is output, all other fields must be output) - stops after the first missing field
				} else if ("CONDITIONAL".equals(fldRuleType)) {
					// Example: [A, B, C] with A and C output but not B gives one error at B, and C
					// is not examined.
					if (loopEvts.fieldCounts.containsKey(firstField)){
						for (int i = 1; i < fldNameList.size() && !done; i++) {
							if (!loopEvts.fieldCounts.containsKey(fldNameList.get(i))) {
								final String description = loop.getDescription();
								final String errKey = LocalizedText.encodeKey("RUL_SIT_FLS_RULE_ERR_COND");
								addRecordValError(description, errKey, recordErrIdx++, sectionCount);
								loopEvts.errorRelation.addErrorType("CONDITIONAL");
								done = true;
							}
						}
					}
				// Validates REQUIRED FIELD_RULE, (Any one field in the rule must be output)
				} else if ("REQUIRED".equals(fldRuleType)) {

					// Unlike the conditional types, the first field has no special role; any one
					// output field satisfies the rule.
					for (int i = 0; i < fldNameList.size() && !done; i++) {
						if (loopEvts.fieldCounts.containsKey(fldNameList.get(i))){
							done = true;
						}
					}
					if (!done) {
						final String description = loop.getDescription();
						final String errKey = LocalizedText.encodeKey("RUL_REQ_REC_FLD_MISSING");
						addRecordValError(description, errKey, recordErrIdx++, sectionCount);
						loopEvts.errorRelation.addErrorType("REQUIRED");
					 }
				} else if ("EXCLUSION".equals(fldRuleType)) {

					// Validates EXCLUSION FIELD_RULE (Only one field in the list can be output)
					boolean fldFound = false;
					// Example: [A, B, C] with A and C output: A sets fldFound and C triggers the
					// error.
					for (int i = 0; i < fldNameList.size() && !done; i++) {
						if (loopEvts.fieldCounts.containsKey(fldNameList.get(i))) {
							if (!fldFound) {
								fldFound = true;
							} else {
								final String description = loop.getDescription();
								final String errKey = LocalizedText.encodeKey("RUL_SIT_FLD_RULE_ERR_EXCLUSION");
								addRecordValError(description, errKey, recordErrIdx++, sectionCount);
								loopEvts.errorRelation.addErrorType("EXCLUSION");
								done = true;
							}
						}
					}
				// Validates PAIRING FIELD_RULE (either all fields in the list are output or none)
				} else if ("PAIRING".equals(fldRuleType)) {

					// Either order fails: a present field after a missing one, or a missing field
					// after a present one. Example: [A, B] with only B output errors at B; with
					// only A output, it also errors at B.
					boolean fldFound = false;
					boolean fldMissing = false;
					for (int i = 0; i < fldNameList.size() && !done; i++) {
						if (loopEvts.fieldCounts.containsKey(fldNameList.get(i))) {
							if (fldMissing) {
								final String description = loop.getDescription();
								final String errKey = LocalizedText.encodeKey("RUL_SIT_FLD_RULE_ERR_PAIRING");
								addRecordValError(description, errKey, recordErrIdx++, sectionCount);
								loopEvts.errorRelation.addErrorType("PAIRING");
								done = true;
							} else {
								fldFound = true;
							}
						} else { // Field in pairing rule not found
							if (fldFound) {
								final String description = loop.getDescription();
								final String errKey = LocalizedText.encodeKey("RUL_SIT_FLD_RULE_ERR_PAIRING");
								addRecordValError(description, errKey, recordErrIdx++, sectionCount);
								loopEvts.errorRelation.addErrorType("PAIRING");
								done = true;
							} else {
								fldMissing = true;
							}
						}
					}
				}
			}
		}
		return recordErrIdx;
	}
	
	/**
	 * Validates minimum/maximum loop rules and required rules for child loops
	 * 
	 * @param loop
	 * @param loopEvts
	 */
	private void validateConditions(final Loop loop, final LoopEventSet loopEvts, Integer recordErrIdx) {
		
		final LinkedList<Loop> childLoops = new LinkedList<Loop>();
		getRuleLoopsDeep(loop, childLoops);
		final HashSet<String> loopsValidated = new HashSet<String>();
		// Loop on each child Loop that has a rules defined
		for (final Loop childLoop : childLoops) {
			final EditRule recRule = childLoop.getRecordRule();
			final boolean required = recRule.getRequired();
			final int minLoops = recRule.getMinLoops();
			final int maxLoops = recRule.getMaxLoops();
			final String childLoopName = childLoop.getDescription();
			if (loopsValidated.contains(childLoopName)) {
				continue;
			}
			loopsValidated.add(childLoopName);
			final Integer actualChildCountObj = loopEvts.loopCounts.get(childLoopName);
			final int actualChildCount = (actualChildCountObj == null) ? 0 : actualChildCountObj.intValue();
			String loopName = childLoop.getDescription();
			if (loopName == null) {
				loopName = childLoop.getLoopSourceName();
			}
			// Validates MIN_LOOPS rule
			if (actualChildCount < minLoops) {
				final String minLoopMsg = LocalizedText.encodeKey("ERR_MIN_LOOPS") + " - " + LocalizedText.encodeKey("_RECORD_") + 
					(loopName == null ? LocalizedText.encodeKey("N_A") : loopName);
				final String errorString = LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + minLoopMsg;
				validationErrors.add(recordErrIdx++, errorString);
				getWorkflowSession().incrementValidationErrorCount();
				loopEvts.errorRelation.addErrorType("MIN_LOOPS");
			// Validates MAX_LOOPS rule
			} else if (maxLoops > 0 && actualChildCount > maxLoops) {
				final String errorString = LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + LocalizedText.encodeKey("ERR_MAX_LOOPS") + " - " + LocalizedText.encodeKey("_RECORD_") +
					(loopName == null ? LocalizedText.encodeKey("N_A") : loopName);
				validationErrors.add(recordErrIdx++, errorString);
				getWorkflowSession().incrementValidationErrorCount();
				loopEvts.errorRelation.addErrorType("MAX_LOOPS");
			}
			if (required && actualChildCount == 0) {
				// Required loop not found
				final EncodeableMessage reqRecMsg = new EncodeableMessage("ERR_REQUIRED_REC_NOT_OUTPUT");
				reqRecMsg.addArgument(loopName);
				final String errorString = LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + LocalizedText.encodeMessage(reqRecMsg);
				validationErrors.add(recordErrIdx++, errorString);
				getWorkflowSession().incrementValidationErrorCount();
				loopEvts.errorRelation.addErrorType("REQUIRED");
			}
			
		}
	}
	
	@Override
	public String validate(Field field, String value) {

		String retVal = "";

		return retVal;
	}

	@Override
	public String fieldOutput(FieldGroupLoop fieldGroupLoop, String value, DataFormatter formatter, Map<String, Object> templateHeader, String section, int sectionCount) {

		String retVal = "";

		return retVal;
	}
	
	/**
	 * Special logic defined to determine if the output fields in a field group loop are mapped
	 * Checks all fields in group to see if any are mapped
	 * If any one of these fields is mapped then the required field rule is enforced (Whole group will be required if one field is mapped)
	 * 
	 * @param loopEvts
	 * @param sectionCount
	 * @param loop
	 */
	private void validateFieldGroupRequiredFields(final LoopEventSet loopEvts, final int sectionCount, final Loop loop){

		// Acts only when at least one field of this loop, or of a field group directly inside it,
		// was output; then each required field at those two levels with no output is reported.
		if (fieldGroupContainsData(loopEvts, loop)) {
			final Relation errorRelation = loopEvts.errorRelation;
			final ArrayList fieldList = loop.getFieldList();
			for (final Object obj : fieldList){
				if (obj instanceof Field) {
					final Field fld = (Field) obj;
					if (fld.isRequired() && loopEvts.fieldCounts.containsKey(fld.getDescr()) == false){
						errorRelation.addErrorField("REQUIRED", fld.getRecordType(), fld.getDescr(), null);
						reportFieldErr(fld, sectionCount, LocalizedText.encodeKey("ERR_REQUIRED_OUT"));
						getWorkflowSession().incrementValidationErrorCount();
					}
				}
				else if (obj instanceof FieldGroupLoop){
					final ArrayList<Field> subFieldList = ((FieldGroupLoop) obj).getFieldList();
					for (final Object subObj : subFieldList){
						if (subObj instanceof Field) {
							final Field fld = (Field) subObj;
							if (fld.isRequired() && loopEvts.fieldCounts.containsKey(fld.getDescr()) == false){
								errorRelation.addErrorField("REQUIRED", fld.getRecordType(), fld.getDescr(), null);
								reportFieldErr(fld, sectionCount, LocalizedText.encodeKey("ERR_REQUIRED_OUT"));
								getWorkflowSession().incrementValidationErrorCount();
							}
						}
					}
				}
			}
		}
	}

	/**
	 *  Reports a required loop whose fields contain no output data.
	 */
	private Integer validateRequiredLoop(final LoopEventSet loopEvts, final int sectionCount, final Integer recordErrIdx2, final Loop loop){
		// Any exception from the data check is logged at debug level and treated as no data found,
		// so the required error is still reported.
		boolean fldFound = false;
		Integer recordErrIdx = recordErrIdx2;
		
		try {
			fldFound = fieldGroupContainsData(loopEvts, loop);
		}
		catch (final Throwable  th) {
			Log.debug(getClass(), "BasicOutboundValidator.validateRequiredLoop() ignored:" + th.getMessage());
		}
		
		if (!fldFound) {
			// Output Loop required, but this loop has no data, so required loop not found
			final String description = loop.getDescription();
			final String errKey = LocalizedText.encodeKey("RUL_REQ_REC_FLD_MISSING");
			addRecordValError(description, errKey, recordErrIdx++, sectionCount);
			loopEvts.errorRelation.addErrorType("REQUIRED");
		}
		return recordErrIdx;
	}


	/**
	 * Determines whether or not the fieldgroup contains data
	 * @param loopEvts
	 * @param loop
	 * @return
	 */
	private boolean fieldGroupContainsData(final LoopEventSet loopEvts, final Loop loop){
		
		// Looks at the loop's own fields and one level of nested field groups; deeper groups are
		// not examined. A null loop gives false.
		boolean fldFound = false;
		
		if (loop != null) {
			final ArrayList fieldList = loop.getFieldList();
			for (final Object obj : fieldList){
				if (obj instanceof Field){
					if (loopEvts.fieldCounts.containsKey(((Field) obj).getDescr())) {
						fldFound = true;
					} 
				}
				else if (obj instanceof FieldGroupLoop) {
					final ArrayList<Field> subFieldList = ((FieldGroupLoop) obj).getFieldList();
					for (final Object subObj : subFieldList){
						if (subObj instanceof Field && loopEvts.fieldCounts.containsKey(((Field) subObj).getDescr())){
							fldFound = true;
						}
					}
				}
			}
		}
		
		return fldFound;

	}
	
	/**
	 * Creates a field level error message, adding record name where relevant
	 */
	private void reportFieldErr(final Field field, final int sectionCount, final String errorString) {
		// With a parent record the message names both record and field, otherwise only the field;
		// both append at the list end, so field errors keep the order in which fields were
		// written.
		if (field.getParentRecord() != null) { 
			validationErrors.add(LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + errorString + " - " + LocalizedText.encodeKey(currentSection) + LocalizedText.encodeKey("_RECORD_NUMBER_") + sectionCount + LocalizedText.encodeKey("_RECORD_") + field.getParentRecord().getName() +  LocalizedText.encodeKey("_FIELD_") + field.getDescr());																														
		}
		else {
			validationErrors.add(LocalizedText.encodeKey("ERR_OUT_VALIDATION_") + " " + errorString + " - " + LocalizedText.encodeKey(currentSection) + LocalizedText.encodeKey("_RECORD_NUMBER_") + sectionCount + LocalizedText.encodeKey("_FIELD_") + field.getDescr());																														
		}

	}
	
	@Override
	public String fieldOutput(final Field field, final String value, final DataFormatter formatter, final Map<String, Object> templateHeader, final String section, final int sectionCount, final boolean isOptionalFg) throws UnsupportedException {
		// Runs for each written field: counts non-empty values in the innermost loop's state so
		// the rules checked at endLoop can see them, runs the basic checks and, only if those
		// pass, the range checks, then reports every collected message.
		String retVal = "";
		currentSection = section;
		final LoopEventSet currentLoopEvts = loopStack.peek();
		// Null or empty values are not counted, so a field written blank counts as not output for
		// the field and group rules.
		if (currentLoopEvts != null && value != null && value.length() > 0) {
			int cnt = 1;
			final Integer cntObj = currentLoopEvts.fieldCounts.get(field.getDescr());
			if (cntObj != null)
				cnt = cntObj + 1;
			currentLoopEvts.fieldCounts.put(field.getDescr(), Integer.valueOf(cnt));
		}
		// Reads the innermost loop's relation, so a loop must be open when a field is written.
		final Relation errorRelation = currentLoopEvts.errorRelation;
		final ArrayList<String> errorList = new ArrayList<String>();
		retVal = validateFieldBasic(errorRelation, errorList, field, value, templateHeader, isOptionalFg);
		int length = 0;
		if (value != null)
			length = value.length();
		// Range checks run only on a non-empty value that passed the required and length checks; a
		// REQUIRED or LENGTH result skips them.
		if (length > 0 && (retVal == null || retVal.length() <= 0)) {
			retVal = validateFieldRanges(errorRelation, errorList, field, value);
		}
		// The record number is the formatter's count of records already written plus one.
		final long recNum = formatter.getOutRecordCnt() + 1;
		final Iterator<String> erritr = errorList.iterator();
		while (erritr.hasNext()) {
			reportFieldErr(field, sectionCount, erritr.next());
			getWorkflowSession().incrementValidationErrorCount();
		}
		currentLoopEvts.loopRecNum = recNum;
		// Moves the insertion point past this field's errors, so record-level errors for the loop
		// land after the last field error reported while this loop was innermost.
		currentLoopEvts.aggFldRulesErrIdx = validationErrors.size();
		return retVal;
	}
	
	public String validateFieldBasic(final Relation errorRelation, final ArrayList<String> errorList, final Field field, final String value){
		// With no template header the file type is unknown, so the plain required check is used.
		return validateFieldBasic(errorRelation, errorList, field, value, null, false);
	}
	
	
	public String validateFieldBasic(final Relation errorRelation, final ArrayList<String> errorList, final Field field, final String value, final Map<String, Object> templateHeader, final boolean isOptionalFg){	

		// Returns the code of the last failing check, or an empty string if all pass, and adds one
		// message per failure to errorList. A required failure skips the minimum-length check, but
		// the maximum-length check runs for any non-empty value and overwrites the result with
		// LENGTH.
		String result = "";
		final String outFieldRef = field.getDescr();
		final String recordType = field.getRecordType();
		boolean failedRqrd = false;

		// Without a template header the file type is unknown, so the plain required check applies
		final IDataType dataType = templateHeader == null ? null : DataType.getDataType((String) templateHeader.get("FILETYPE"));

		// Fixed-length files use their own required rule, which also receives the header and
		// whether the field group is optional.
		if (dataType != null && dataType.isFIXED_LENGTH())
             failedRqrd = validateFixedLengthRequiredField(field, value, templateHeader, isOptionalFg);
		else
			 failedRqrd = validateRequiredField(field, value);
		
		if (failedRqrd) {
			errorList.add(LocalizedText.encodeKey("ERR_REQUIRED_OUT"));
			errorRelation.addErrorField("REQUIRED", recordType, outFieldRef, value);
			result = "REQUIRED";
		} else
			if (value != null && value.length() > 0 && validateFieldMinLength(field, value)){
				errorList.add(LocalizedText.encodeKey("ERR_MIN_LEN"));
				errorRelation.addErrorField("LENGTH", recordType,outFieldRef, value);
				result = "LENGTH";
			 }
        if (value != null && value.length() > 0 && validateFieldMaxLength(field, value)) {
    		errorList.add(LocalizedText.encodeKey("ERR_MAX_LEN"));
    		errorRelation.addErrorField("LENGTH",recordType, outFieldRef, value);
    		result = "LENGTH";
        } 
        
        return result;
	}
	
	public String validateFieldRanges(final Relation errorRelation, final ArrayList<String> errorList, final Field field, final String value){
		// Dispatches on the field's range type; a null or unlisted type adds nothing. When both
		// numeric bounds fail, two messages are added and the result is RANGE.
		String result = "";
		final String rangeType = field.getRangeType();
		final String outFieldRef = field.getDescr();
		final String recordType = field.getRecordType();
						
		if ("NUMERIC".equals(rangeType)) {

			// Check maximum numeric range
			if (validateFieldMaxNumericRange(field, value) ){
				errorList.add(LocalizedText.encodeKey("RANGE_MAX_ERROR"));
				errorRelation.addErrorField("RANGE", recordType, outFieldRef, value);
				result = "RANGE";
			}
			// Check minimum numeric range
			if (validateFieldMinNumericRange(field, value)) {
				errorList.add(LocalizedText.encodeKey("RANGE_MIN_ERROR"));
				errorRelation.addErrorField("RANGE", recordType, outFieldRef, value);
				result = "RANGE";
			}
		} else if ("REGULAR_EXPRESSION".equals(rangeType)) {

			// Check regular expression
			if (validateFieldRegEx(field, value, getWfItemId())){
				// The message key for this rule type is taken from errValuesMap, with the value as
				// its argument.
				final EncodeableMessage rgxErrMsg = new EncodeableMessage(errValuesMap.get("REGULAR_EXPRESSION"));
				rgxErrMsg.addArgument(value);
				errorList.add(LocalizedText.encodeMessage(rgxErrMsg));
				errorRelation.addErrorField("REGULAR_EXPRESSION", recordType, outFieldRef, value);
				result = "REGEX_ERROR";
			}
		} else if ("CONTAINS".equals(rangeType)) {

			// Check Codelist
			if (validateFieldCodeLists(field, value) && !getCodeListRepositoryException()) {
				final EncodeableMessage rngErrMsg = new EncodeableMessage("RANGE_CONTAINS_ERROR");
				rngErrMsg.addArgument(value);
				errorList.add(LocalizedText.encodeMessage(rngErrMsg));
				getErrorRelation().addErrorField("CONTAINS", field.getRecordType(), field.getMapName(), value);
				result = "CONTAINS";
			} else if (getCodeListRepositoryException()) {
				// Error reading code list file, raise an "internal error".
				errorList.add(LocalizedText.encodeKey("ERR_EDI_REPOSITORY_UNAVAILABLE"));
				getErrorRelation().addErrorField("CONTAINS", field.getRecordType(), field.getMapName(), value);
				result = "CONTAINS";
			}
			// The read-failure flag is reset after every CONTAINS check so it affects only this
			// field.
			setCodeListRepositoryException(false);

		} else if ("DATE_RANGE".equals(rangeType)){

			final String dateMin = field.getDateMinimum();
			final String dateMax = field.getDateMaximum();
			// Bounds are parsed as yyyyMMdd strings; a bound that parses to null is not checked.
			final Date minDate = GeneralUtil.parseDateyyyyMMdd(dateMin);
			final Date maxDate = GeneralUtil.parseDateyyyyMMdd(dateMax);
			// A date already stored on the field is used when a value is given; otherwise the date
			// is parsed from the field.
			final Date valueDate = (value != null && field.getDateValue() != null) ? field.getDateValue() : GeneralUtil.parseDate(field);
			// removeTime makes the comparison by day, so a value on the bound date itself passes
			// both checks.
			if (valueDate != null && minDate != null && DateUtil.removeTime(valueDate).before( DateUtil.removeTime(minDate))){
				final EncodeableMessage dateErrMsg = new EncodeableMessage(errValuesMap.get("DATE_MIN"));
				dateErrMsg.addArgument(value);
				errorList.add(LocalizedText.encodeMessage(dateErrMsg));
				errorRelation.addErrorField("DATE_RANGE", recordType, outFieldRef, value);
				result = "DATE_RANGE";
			}
			if (valueDate != null && maxDate != null && DateUtil.removeTime(valueDate).after(DateUtil.removeTime(maxDate))){
				final EncodeableMessage dateErrMsg = new EncodeableMessage(errValuesMap.get("DATE_MAX"));
				dateErrMsg.addArgument(value);
				errorList.add(LocalizedText.encodeMessage(dateErrMsg));
				errorRelation.addErrorField("DATE_RANGE", recordType, outFieldRef, value);
				result = "DATE_RANGE";					
			}
		}
		// Clears the stored date after every call, whatever the range type, so it cannot carry
		// over to the next value.
		field.setDateValue(null);
		
		return result;
	}

	
	/**
	 * Collects the child loops that have a record rule, descending through conditional fields.
	 */
	@Override
	public void getRuleLoopsDeep(final Object loopOrCondFlds, final LinkedList<Loop> childLoops) {
		
		// Descends only through conditional fields, both their main and else lists. A nested Loop
		// is collected if it has a record rule, but its own children are not searched; they are
		// checked when that loop ends. Any other object adds nothing.
		final ArrayList loopChildren = new ArrayList();
		if (loopOrCondFlds instanceof Loop) {
			loopChildren.addAll(((Loop) loopOrCondFlds).getFieldList());
		}
		else if (loopOrCondFlds instanceof ConditionalFields){
			loopChildren.addAll(((ConditionalFields) loopOrCondFlds).getFieldList());
			loopChildren.addAll(((ConditionalFields) loopOrCondFlds).getElseFieldList());
		}
		else {
			return;
		}
		
		for (final Object childObj : loopChildren) {
			if (childObj instanceof Loop) {
				final Loop childLoop = (Loop) childObj;
				final EditRule recRule = childLoop.getRecordRule();
				if (recRule != null) { // Has rules, add to childLoops
					childLoops.add(childLoop);
				}
			} else if (childObj instanceof ConditionalFields) {
				getRuleLoopsDeep(childObj, childLoops); // Recurse deep down through this conditional fields		
			}
		}

	}
	
	
	@Override
	public boolean foundValidationErrors() {
		// True only while unflushed messages remain; after the outermost endLoop drains the list
		// this returns false even if errors were found.
		return validationErrors.size() > 0;
	}

}
