/*
 * Models one diagram link between two node keys, with optional ports, a visibility flag, a label,
 * a color and a direction that defaults to "OUT". A link can be built from its fields or parsed
 * from a space-separated attribute string. getAttribStr writes that string back in the same order:
 * from, to, fromPort, toPort, visible, text. A null visible or text is written as the word "null",
 * which the parser turns back into an empty value. isSideways and isInType classify the link by
 * its port and direction.
 */
package com.norsalor.bridgegate.gui.json;

public class Link {
	
	public String from = null;
	public String fromPort = null;
	public String to = null;
	public String toPort = null;
	public String visible = null;
	public String text = null;
	public String color = null;
	public String inOrOut = "OUT";
	
	public Link() {}
	/**
	 * from is kept exactly as given and may be null. Every other null or empty argument is stored
	 * as "".
	 */
	public Link(String _from, String _fromPort, String _to, String _toPort, String _visible, String _text) {
		setFrom(_from);
		setTo((_to != null && !_to.isEmpty()) ? _to : "");
		setFromPort((_fromPort != null && !_fromPort.isEmpty()) ? _fromPort : "");
		setToPort((_toPort != null && !_toPort.isEmpty()) ? _toPort : "");
		setVisible((_visible != null && !_visible.isEmpty()) ? _visible : "");
		setText((_text != null && !_text.isEmpty()) ? _text : "");
	}
	
	public Link(String attribStr) {
		if (attribStr != null && !attribStr.isEmpty()) {
			// Splits on single spaces, so no value may contain a space. For example, "3 4 B T
			// true" gives from 3, to 4, fromPort B, toPort T, visible true and text "". Any
			// missing trailing part becomes "".
			String[] attribStrSplit = attribStr.split(" ");
			if (attribStrSplit != null && attribStrSplit.length > 0) {
				setFrom(attribStrSplit[0]);
				setTo((attribStrSplit.length > 1) ? attribStrSplit[1] : "");
				setFromPort((attribStrSplit.length > 2) ? attribStrSplit[2] : "");
				setToPort((attribStrSplit.length > 3) ? attribStrSplit[3] : "");
				// The literal "null", in any case, becomes "" here. This undoes the placeholder
				// that getAttribStr writes for a missing visible or text.
				setVisible((attribStrSplit.length > 4 && !(("null").equalsIgnoreCase(attribStrSplit[4]))) ? attribStrSplit[4] : "");
				setText((attribStrSplit.length > 5 && !(("null").equalsIgnoreCase(attribStrSplit[5]))) ? attribStrSplit[5] : "");
			}
		}
	}
	
	public String getFrom() {
		return from;
	}
	
	public void setFrom(String from) {
		this.from = from;
	}
	
	public String getFromPort() {
		return fromPort;
	}
	
	public void setFromPort(String fromPort) {
		this.fromPort = fromPort;
	}
	
	public String getTo() {
		return to;
	}
	
	public void setTo(String to) {
		this.to = to;
	}
	
	public String getToPort() {
		return toPort;
	}
	
	public void setToPort(String toPort) {
		this.toPort = toPort;
	}
	
	public String getVisible() {
		return visible;
	}
	
	public void setVisible(String visible) {
		this.visible = visible;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getColor() {
		return color;
	}

	public void setColor(String _color) {
		this.color = _color;
	}
	
	public String getInOrOut() {
		return inOrOut;
	}

	public void setInOrOut(String _inOrOut) {
		this.inOrOut = _inOrOut;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Link:");
		sb.append("from=" + from);
		sb.append("fromPort=" + fromPort);
		sb.append("to=" + to);
		sb.append("toPort=" + toPort);
		sb.append("visible=" + visible);
		sb.append("text=" + text);
		sb.append("\n");
		return sb.toString();
	}
	
	/**
	 * Writes the fields in the parser's index order, not the order of the six-argument
	 * constructor. A null from, to or port comes out as the text "null", and the parser keeps that
	 * text rather than mapping it to "".
	 */
	public String getAttribStr() {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(this.from);
			sb.append(" " + this.to);
			sb.append(" " + this.fromPort);
			sb.append(" " + this.toPort);
			sb.append((this.visible != null) ? " " + this.visible : " null");
			sb.append((this.text != null) ? " " + this.text : " null");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * from and to are appended without quotes, so they appear as raw JSON tokens such as numbers.
	 * The two ports are written as quoted strings.
	 */
	public String getJson() {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("{\"from\":");
			sb.append(this.from);
			sb.append(", \"to\":");
			sb.append(this.to);
			sb.append(", \"fromPort\":\"");
			sb.append(this.fromPort);
			sb.append("\", \"toPort\":\"");
			sb.append(this.toPort);
			sb.append("\"");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Returns true only when fromPort is "R" or "L" in any case. Any other value, including null,
	 * gives false.
	 */
	public boolean isSideways() {
		boolean retVal = false;
		try {
			if ("R".equalsIgnoreCase(this.fromPort)) {
				retVal = true;
			} else if ("L".equalsIgnoreCase(this.fromPort)) {
				retVal = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public boolean isInType() {
		// Uses an exact, case-sensitive comparison, so the default "OUT" or "in" in lower case
		// both give false.
		return ("IN".equals(getInOrOut()));
	}
}
