package com.norsalor.bridgegate.gui.help;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;

/**
 * An entry of the help contents: its title (by localized key), the page it opens and its
 * sub-entries.
 */
public class ContentsItem {
	final String name, localizedKey, resourceType, resourcePath;
	/**
	 * Sub-entries in display order; every element must be a ContentsItem, because TabViewForm
	 * casts each one.
	 */
	final ArrayList items = new ArrayList();

	public ContentsItem(String name, String localizedKey, String resourceType, String resourcePath) {
		this.name = name;
		this.localizedKey = localizedKey;
		this.resourceType = resourceType;
		this.resourcePath = resourcePath;
	}

	public ArrayList getItems() {
		return items;
	}

	/**
	 * The localized key takes precedence, and name is used only when no key is set.
	 */
	public String getTitle() {
		return localizedKey != null ? LocalizedText.getLocalizedString(localizedKey) : name;
	}

	public String getResourcePath() {
		return resourcePath;
	}
}
