/*
 * Wraps the ConditionalFields that own an else branch so that, in display, the wrapper shows as
 * that parent's else field list name, or as an empty string when no parent is set.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.ConditionalFields;

import java.io.Serializable;

/**
 * Wraps the parent conditional fields of an else branch, showing the else field list name.
 */
public class ElseConditionWrapper implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	
	private ConditionalFields parentConditionalField;

	public void setParentConditionalField(ConditionalFields conditionalFiedls) {
		parentConditionalField = conditionalFiedls;
	}
	
	public ConditionalFields getParentConditionalFields() {
		return parentConditionalField;
	}
	 
	public String toString() {
		if(parentConditionalField != null)
			return parentConditionalField.getElseFieldListName();
		else
			return "";
	}

	public Object clone() {
		ElseConditionWrapper ecw = new ElseConditionWrapper();
		// The copy wraps the result of the parent's clone() rather than sharing the same parent
		// object.
		ecw.setParentConditionalField((ConditionalFields)parentConditionalField.clone());
		return ecw;
	}
}
