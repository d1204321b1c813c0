package com.norsalor.bridgegate.sql.verifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed SELECT statement: its modifiers (DISTINCT, TOP n, ...), its select list and the rest
 * of the statement from FROM on.
 */
public class SQLBundle {
	String selectModifiers = "";
	final List<SQLField> sqlFields = new ArrayList<SQLField>();
	String fromClause = "";

	public String getSelectModifiers() {
		return selectModifiers;
	}

	public List<SQLField> getSqlFields() {
		return sqlFields;
	}

	public String toFullString() {
		return "SELECT modifiers=[" + selectModifiers + "] fields=" + sqlFields + " rest=[" + fromClause + "]";
	}
}
