package com.norsalor.bridgegate;

import java.util.ArrayList;

/**
 * An IF / ELSE block inside an outbound loop (the CONDITION element with IF_FIELDLIST and
 * ELSE_FIELDLIST): the fields of the first list are written when the condition holds, the
 * else list's otherwise.
 */
public class ConditionalFields extends TemplateItem implements java.io.Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private Condition condition;
	private ArrayList fieldList = new ArrayList();
	private ArrayList elseFieldList = new ArrayList();
	private String elseFieldListName;
	/** Set by the GUI once the condition has been mapped. */
	public boolean hasMapping = false;

	public ConditionalFields() {
	}

	public ConditionalFields(Condition condition) {
		this.condition = condition;
	}

	public Condition getCondition() { return condition; }
	public void setCondition(Condition c) { condition = c; }
	public ArrayList getFieldList() { return fieldList; }
	public void setFieldList(ArrayList l) { fieldList = l; }
	public ArrayList getElseFieldList() { return elseFieldList; }
	public void setElseFieldList(ArrayList l) { elseFieldList = l; }
	public String getElseFieldListName() { return elseFieldListName; }
	public void setElseFieldListName(String n) { elseFieldListName = n; }

	/** The list to write for the relation: the if list when the condition holds, else the else list. */
	public ArrayList getFieldList(Relation relation, String encoding, int relationCount) {
		// A null condition always selects the if list, and compare is then never called.
		return condition == null || condition.compare(relation, encoding, relationCount) ? fieldList : elseFieldList;
	}

	@Override
	public Object clone() {
		// The condition is cloned, but both lists are new lists holding the same field items, so
		// editing a field in the clone also changes it in this block.
		ConditionalFields c = new ConditionalFields(condition == null ? null : (Condition) condition.clone());
		c.setName(getName());
		c.fieldList = new ArrayList(fieldList);
		c.elseFieldList = new ArrayList(elseFieldList);
		c.elseFieldListName = elseFieldListName;
		return c;
	}
}
