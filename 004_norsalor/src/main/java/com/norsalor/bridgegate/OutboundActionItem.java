/*
 * Represents a dependent action of a file action, with a name, an action name, a type that
 * defaults to ACTION and an interned id. Its display text is a localized label.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.Serializable;

/**
 * 
 * OutboundActionItem: Represent dependent actions for a file Action.
 * 
 * 
 */
public class OutboundActionItem extends TemplateItem implements Serializable, Cloneable{
	
	private static final long serialVersionUID = 1L;
	String actionName = "";
	String name = "";
	String type = "ACTION";
	String id;
	String actionParent;
	
	
        /**
         * Copies only type and name; actionName and actionParent keep their defaults, and id stays
         * null.
         */
        public Object clone(){
        	OutboundActionItem vl = new OutboundActionItem();
        	vl.type = this.type;
        	vl.setName(new String(getName()));
        	return vl;
        }
	
	/**
	 * Shows the localized UNNAMED label when the name is null or blank.
	 */
	public String toString() {
		String tag = LocalizedText.getLocalizedString("ACTION");
		if (name != null && name.trim().length() > 0)
			tag += ": " + name;
		else
			tag += ": " + LocalizedText.getLocalizedString("UNNAMED");
		return tag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		// id must not be null, because intern is called on it.
		this.id = id.intern();
	}

	public String getId() {
		return id;
	}
	
	public void setActionType(String type){
		this.type = type;
	}
	
	public String getActionType(){
		return this.type;
	}
	
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getActionName() {
		return actionName;
	}
}
