/*
 * Declares what a record's validation offers: a single record rule, lists of rules, a way to add a
 * rule and the record's template fields.
 */
package com.norsalor.bridgegate;

import java.util.ArrayList;
import java.util.List;

public interface RecordValidation {

	public EditRule getRecordRule();

	public ArrayList<EditRule> getRecordRules();

	public ArrayList<EditRule> getEditRuleList();

	public void addRule(EditRule rule);
	
	public List<TemplateItem> getFieldList();
}
