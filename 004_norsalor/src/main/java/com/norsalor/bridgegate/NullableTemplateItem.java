package com.norsalor.bridgegate;

/**
 * This interface is implemented by template items that contain an "INCLUDE NULL" setting.
 *
 */
public interface NullableTemplateItem<T extends TemplateItem> {

	/**
	 * True when the item's INCLUDE NULL setting is on.
	 */
	public boolean getIncludeNull();
	
}
