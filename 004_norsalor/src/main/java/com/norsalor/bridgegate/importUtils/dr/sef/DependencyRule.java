/*
 * Pairs a rule type code with the list of element indexes that the rule applies to.
 */
package com.norsalor.bridgegate.importUtils.dr.sef;

import java.util.ArrayList;

public class DependencyRule {
	
	String type;
	
	ArrayList elementIndexes = new ArrayList();
		
	public DependencyRule(String type,ArrayList elementIndexes) {
		this.type = type;
		this.elementIndexes = elementIndexes;
	}

}
