/*
 * Orders Variable objects for sorting by delegating to Variable.compare. Direction and case
 * sensitivity are read from SORT_ORDER and IGNORE_CASE in a field map.
 */
package com.norsalor.bridgegate;

import java.util.Comparator;
import java.util.HashMap;

public class VariableComparator implements Comparator {
	protected boolean sortASC = true;  // if false, sort is DESC
	protected boolean ignoreCase = true;
	
	public VariableComparator() {
		// An empty map keeps ascending order but turns ignoreCase off, so this comparator is
		// case-sensitive.
		this(new HashMap());
	}
	
	protected VariableComparator(HashMap map) {
		if ("DESC".equalsIgnoreCase((String)map.get("SORT_ORDER"))) {
			sortASC = false;
		}
		
		if (!"TRUE".equalsIgnoreCase((String)map.get("IGNORE_CASE"))) {
			ignoreCase = false;
		}
	}
	
	@Override
	public int compare(Object s1, Object s2) {
		Variable v1 = (Variable)s1;
		Variable v2 = (Variable)s2;
		
		if (sortASC) {
			return v1.compare(v2, ignoreCase);
		}
		else {
			// Descending order swaps the arguments rather than negating the result.
			return v2.compare(v1, ignoreCase);
		}
	}
}
