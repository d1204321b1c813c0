/*
 * Mutable holder for one adapter argument's name, type, attribute name and required flag; each
 * string starts empty and the flag false, so getters return null only if a setter was given null.
 */
package com.norsalor.bridgegate.adapter;

/*
 * Name type and required flag attributes
 * of the adapter arguments
 */

public class PropertyBundle{

	private String _name = "";
	private String _type = "";
	private boolean _required = false;
	private String _attributeName = "";
	
	public PropertyBundle() {	
	}
	
	public String getName(){
		return _name;
	} 
	
	public String getType() {
		return _type;
	} 
	
	public boolean getRequiredFlag() {
		return _required;
	}
	
	public String getAttributeName() {
		return _attributeName;
	}
	
	public void setName(String val){
		_name = val;
	} 
	
	public void setType(String val) {
		_type = val;
	} 
	
	public void setRequiredFlag(boolean val) {
		_required = val;
	}
	
	public void setAttributeName(String val) {
		_attributeName = val;
	}

}
