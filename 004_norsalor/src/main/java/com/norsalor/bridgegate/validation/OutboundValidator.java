/*
 * Defines the outbound validation steps as abstract methods: starting and ending a loop,
 * formatting each field or field group loop, collecting rule loops, recording record-level errors
 * with a record number, and exposing the status container. Only validateLastRelation has a body,
 * returning an empty string just as Validator's does, though the two classes are not related by
 * inheritance.
 */
package com.norsalor.bridgegate.validation;

import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroupLoop;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.workflow.StatusContainer;

import java.util.LinkedList;
import java.util.Map;

public abstract class OutboundValidator {
	
	public abstract void addRecordValError(String string,
			String string2, int temp, int recNum);
	
	public abstract void getRuleLoopsDeep(Object ruleLoopList,
			LinkedList<Loop> loops);

	public String validateLastRelation() {
			String t = "";
		return t;

	}

	public abstract void endLoop(int[] aggFldRulesErrIdx );

	public abstract String fieldOutput(Field fld, String fieldValue,
			DataFormatter dataFormatter, java.util.Map<String, Object> templateHeader, String loop_name, int j, boolean optionalFgLoop);

	public abstract void startLoop(Loop currLoopInstance,
			DataFormatter dataFormatter);

	public abstract String fieldOutput(FieldGroupLoop fieldGroupLoop,
			String fieldValue, DataFormatter dataFormatter,
			java.util.Map<String, Object> templateHeader, String fieldDataValue, int j);

	public abstract StatusContainer getStatusContainer();

	

}
