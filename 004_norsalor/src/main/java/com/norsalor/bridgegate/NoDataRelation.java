package com.norsalor.bridgegate;

import java.io.Serializable;

/**
 * This relation is returned when no data relation can be found.
 *
 */
public class NoDataRelation extends Relation implements IRelation, Serializable{

	/**
	 * Holder idiom: the JVM creates the single instance on first getInstance call.
	 */
	private static final long serialVersionUID = 1L;
	
	private static class Instance{
		static final NoDataRelation singleton = new NoDataRelation();
	}
	
	private NoDataRelation(){}
	
	public static Relation getInstance(){
		return Instance.singleton;
	}
	
	public boolean hasData(){
		return false;
	}
	
}
