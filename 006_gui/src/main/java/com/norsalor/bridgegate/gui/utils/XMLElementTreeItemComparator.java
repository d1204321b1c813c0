package com.norsalor.bridgegate.gui.utils;

import com.norsalor.bridgegate.CommentItem;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;

import java.util.Comparator;

/**
 * Orders the fields, comments and records of an XML template by their GUI sort order.
 */
public class XMLElementTreeItemComparator implements Comparator<Object> {

	static int order(Object o) {
		if (o instanceof Field) return ((Field) o).getGuiXMLSortOrder();
		if (o instanceof CommentItem) return ((CommentItem) o).getGuiXMLSortOrder();
		if (o instanceof Record) return ((Record) o).getGuiXMLSortOrder();
		// Other objects sort after all templates' items.
		return Integer.MAX_VALUE;
	}

	public int compare(Object a, Object b) {
		// Integer.compare avoids the overflow a subtraction would hit with MAX_VALUE. Equal orders
		// give 0, so a stable sort keeps their input order.
		return Integer.compare(order(a), order(b));
	}
}
