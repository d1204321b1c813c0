/*
 * Escapes the HTML markup characters <, >, & and double quote into entities so that the text can
 * be placed inside HTML.
 */
package com.norsalor.bridgegate.gui.utils;

/**
 * Text to be shown inside HTML: the markup characters escaped.
 */
public class HTMLString {
	private final String text;

	public HTMLString(String text) {
		this.text = text == null ? "" : text;
	}

	public String format() {
		StringBuilder sb = new StringBuilder(text.length());
		// A null text formats as an empty string. For example, a<b & "c" becomes a&lt;b &amp;
		// &quot;c&quot;.
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
