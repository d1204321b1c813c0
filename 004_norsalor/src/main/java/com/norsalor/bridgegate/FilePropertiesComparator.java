package com.norsalor.bridgegate;

import java.util.Comparator;
import java.util.HashMap;

public class FilePropertiesComparator implements Comparator<FileProperties> {
	protected boolean sortOrderASC = true;


	protected enum Sort {
		NAME,
		DATE,
		SIZE
	}

	protected Sort sortBy = Sort.NAME;

	/**
	 * Constructor that sorts by file name in ascending order
	 */
	public FilePropertiesComparator() {
		this(new HashMap());
	}

	/**
	 * Constructor that takes parameters in a map
	 * @param map This contains keys "SORT_BY" and "SORT_ORDER".  SORT_BY can be "File Name", "File Date" or "File Size"
	 */
	public FilePropertiesComparator(HashMap<?,?> map) {

		// An empty or unknown SORT_BY value keeps the default, NAME.
		if (map.get("SORT_BY") != null && ((String)map.get("SORT_BY")).length() > 0) {

			String sortBy = (String)map.get("SORT_BY");

			// "File Name" must match case exactly, while the date and size labels are matched
			// ignoring case.
			if ("File Name".equals(sortBy)) {
				this.sortBy = Sort.NAME;
			} else if ("File Date".equalsIgnoreCase(sortBy)) {
				this.sortBy = Sort.DATE;
			} else if ("File Size".equalsIgnoreCase(sortBy)) {
				this.sortBy = Sort.SIZE;
			}
		}

		// Only "DESC" (ignoring case) reverses the order; anything else, or a missing value, sorts
		// ascending.
		if (map.get("SORT_ORDER") != null && "DESC".equalsIgnoreCase((String)map.get("SORT_ORDER"))) {
			sortOrderASC = false;
		} else {
			sortOrderASC = true;
		}
	}

	/**
	 * Interface to compare
	 * @param f1 FileProperties
	 * @param f2 FileProperties
	 */
	public int compare(FileProperties f1, FileProperties f2) {

		int compare = 1;

		switch (sortBy) {
			case SIZE:
				compare = new Long(f1.getFileSize()).compareTo(new Long(f2.getFileSize()));
				break;
			case DATE:
				// A null file time or file name throws NullPointerException in the DATE and NAME
				// cases.
				compare = f1.getFileTime().compareTo(f2.getFileTime());
				break;
			case NAME:
				// Names are compared with String.compareTo, which is case-sensitive, so "B" sorts
				// before "a".
				compare = f1.getFileName().compareTo(f2.getFileName());
				break;
			default:
				compare = f1.getFileName().compareTo(f2.getFileName());
		}

		return order(compare);
	}

	/**
	 * Applies the sort order to a comparison result
	 * @param input int
	 */
	public int order(int input) {

		if(!sortOrderASC){
			// Negating a compareTo result reverses the order.
			input*=-1;
		}
		return input;
	}
}
