package com.norsalor.bridgegate.gui.json;

/**
 * A node of the visual workflow's diagram data: the workflow item it stands for (key), its
 * category (item type, "start", "Comments") and its location ("x y").
 */
public class Node {
	public String key = null;
	public String category = null;
	public String text = null;
	/**
	 * Location as "x y".
	 */
	public String loc = null;

	public String getKey() {
		return key;
	}

	public String getCategory() {
		return category;
	}

	@Override
	public String toString() {
		// Values are not quoted, and a null field shows as "null".
		return "{key:" + key + ", category:" + category + ", text:" + text + ", loc:" + loc + "}";
	}
}
