/*
 * Template item holding a comment text and a GUI sort order, read from and written to a string map
 * under the keys COMMENT and GUI_XML_SORT_ORDER. Both constructors go through processFieldMap, and
 * clone feeds getTemplateAttribs back through it, so a saved map rebuilds an equal item. The
 * no-argument form starts with a null comment and order 0. toString gives a one-line preview of
 * the comment.
 */
package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

import java.util.HashMap;
import java.util.Map;

public class CommentItem extends TemplateItem {
	private String comment;
	private int guiXMLSortOrder;

	public CommentItem() {
		this(new HashMap());
	}

	public CommentItem(final Map<String, String> fieldMap) {
		processFieldMap(fieldMap);
	}

	@Override
	public Object clone() {
		final CommentItem newCommentItem = new CommentItem(new HashMap(getTemplateAttribs()));

		newCommentItem.setComment(getComment());

		return newCommentItem;
	}

	public Map<String, String> getTemplateAttribs() {
		final Map<String, String> fieldMap = new HashMap();
		fieldMap.put("COMMENT", comment);
		// Stored as decimal text, which setGuiXMLSortOrder(String) parses back; a missing key
		// yields 0.
		fieldMap.put("GUI_XML_SORT_ORDER", ( "" + guiXMLSortOrder));

		return fieldMap;
	}

	private void processFieldMap(final Map<String, String> fieldMap) {
		comment = fieldMap.get("COMMENT");
		setGuiXMLSortOrder(fieldMap.get("GUI_XML_SORT_ORDER"));
	}

	public String getComment() {
		return comment;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}

	@Override
	public String toString() {
		String retVal = "Comment:";

		// Newlines become spaces and the result is trimmed before cutting, so a comment that
		// begins with line breaks still shows its words.
		if (getComment() != null && !getComment().isEmpty()) {
			String commentWithoutCRLF = getComment();
			try {
				// maybe there are a lot of CRLF?? the first chars would be empty
				// do some extra processing here

				commentWithoutCRLF = commentWithoutCRLF.replaceAll("\\n", " ");
				commentWithoutCRLF = commentWithoutCRLF.replaceAll("\\r", " ");
				commentWithoutCRLF = commentWithoutCRLF.trim();


			} catch (final Throwable th) {
				Log.debug(getClass(), " problem calling replaceAll() for CRLF ", th);
			}
			// Text longer than 50 characters is cut to 49, e.g. 60 becomes 49, while exactly 50
			// stays whole.
			final int idx = commentWithoutCRLF.length() > 50 ? 49 : commentWithoutCRLF.length();

			retVal += commentWithoutCRLF.substring(0, idx > -1 ? idx : 0);
		}

		return retVal;
	}

	public int getGuiXMLSortOrder() {
		return guiXMLSortOrder;
	}

	/**
	 * @param s the sort order as text; empty or unparsable values set 0
	 */
	public void setGuiXMLSortOrder(final String s) {
		if (s == null || s.isEmpty()) {
			setGuiXMLSortOrder(0);
		} else {
			try {
				final int i = Integer.parseInt(s);
				this.setGuiXMLSortOrder(i);
			} catch (final Exception e) {
				setGuiXMLSortOrder(0);
			}
		}
	}

	/**
	 * @param guiXMLSortOrder the guiXMLSortOrder to set
	 */
	public void setGuiXMLSortOrder(final int guiXMLSortOrder) {
		this.guiXMLSortOrder = guiXMLSortOrder;
	}

}
