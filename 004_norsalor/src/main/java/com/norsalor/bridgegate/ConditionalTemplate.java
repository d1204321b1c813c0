package com.norsalor.bridgegate;

import com.norsalor.bridgegate.workflow.WFSession;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An inbound template of a Translate step with the condition that selects it (the
 * CONDITIONAL_TEMPLATE element): the record RECORD_NUMBER of the data (the first when 0) is
 * read and compared as an inbound condition (BEGIN..END or FIELDNUM against VALUE). It also
 * holds the outbound conditions that route the translated data.
 */
public class ConditionalTemplate extends Condition {

	private static final long serialVersionUID = 1L;

	private ArrayList<OutboundCondition> outboundConditions = new ArrayList<OutboundCondition>();
	private OutboundTemplate synchronousResponseTemplate;
	private String delimiter;

	public ConditionalTemplate() {
		this(null, new HashMap());
	}

	public ConditionalTemplate(String account, HashMap attribs) {
		super(attribs);
		String loc = getTemplateLocation();
		// Point the template at the given account unless it lives in the standard library
		if (account != null && loc != null && loc.indexOf('/') > -1 && !"STANDARD_TEMPLATE_LIBRARY".equalsIgnoreCase(loc.substring(0, loc.indexOf('/'))))
			setTemplateLocation(account + loc.substring(loc.indexOf('/')));
		// DELIMITER is read once here, so later changes to the attribute map do not reach it; only
		// setDelimiter does.
		delimiter = (String) getAttributeMap().get("DELIMITER");
	}

	private String a(String key) {
		Object o = getAttributeMap().get(key);
		return o == null ? null : o.toString();
	}

	private boolean t(String key) {
		return "TRUE".equalsIgnoreCase(a(key));
	}

	public String getTemplateName() { return a("TEMPLATE"); }
	public void setTemplateName(String v) { getAttributeMap().put("TEMPLATE", v); }
	public String getTemplateLocation() { return a("TEMPLATE_LOCATION"); }
	public void setTemplateLocation(String v) { getAttributeMap().put("TEMPLATE_LOCATION", v); }
	public String getDataType() { return a("DATA_TYPE"); }
	public void setDataType(String v) { getAttributeMap().put("DATA_TYPE", v); }
	public String getElementName() { return a("ELEMENT_NAME"); }
	public String getLineDelimiter() { return a("LINEDELIMITER"); }
	public String getDelimiter() { return delimiter; }
	public void setDelimiter(String v) { delimiter = v; }
	public int getRecordNumber() {
		try {
			// A missing, blank or non-numeric RECORD_NUMBER gives 0, which selects the first
			// record.
			return Integer.parseInt(a("RECORD_NUMBER").trim());
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * A template is the default either through a DEFAULT compare or through a DEFAULT attribute of
	 * TRUE.
	 */
	public boolean isDefault() { return "DEFAULT".equalsIgnoreCase(getCompare()) || t("DEFAULT"); }
	public boolean isValidateData() { return t("VALIDATE_DATA"); }
	public boolean isElementValidateData() { return t("ELEMENT_VALIDATE_DATA"); }
	public boolean isSegmentValidateData() { return t("SEGMENT_VALIDATE_DATA"); }
	public boolean isTransactionSetValidateData() { return t("TRANSACTIONSET_VALIDATE_DATA"); }
	public boolean isFunctionalGroupValidateData() { return t("FUNCTIONAL_GROUP_VALIDATE_DATA"); }
	public boolean isStopTranslatingOnError() { return t("STOP_TRANSLATING_ON_ERROR"); }
	public boolean isIgnoreInboundMappingError() { return t("IGNORE_INBOUND_MAPPING_ERROR"); }
	public ArrayList<OutboundCondition> getOutboundConditions() { return outboundConditions; }
	public void setOutboundConditions(ArrayList<OutboundCondition> l) { outboundConditions = l; }
	public OutboundTemplate getSynchronousResponseTemplate() { return synchronousResponseTemplate; }
	public void setSynchronousResponseTemplate(OutboundTemplate t) { synchronousResponseTemplate = t; }

	/** A condition is set when there is a value to compare (or a null test) or child conditions. */
	public boolean isConditionSet() {
		// A default template never counts as set, so both compare methods return false for it. A
		// null compare becomes the text "null" here, which does not end with ISNULL.
		return !isDefault() && ((getCompareValue() != null && getCompareValue().length() > 0) || String.valueOf(getCompare()).endsWith("ISNULL") || !getConditionList().isEmpty());
	}

	/** Compares the selected record of the data; XML data matches on its element name. */
	public boolean compare(DataCollector dc, String encoding, WFSession wfSession, String wfItemId) {
		if (!isConditionSet()) return false;
		// The line delimiter comes from the template first, then from the collector, and falls
		// back to "\n".
		String line = dc.getHeaderAndBuffer(getLineDelimiter() != null ? getLineDelimiter() : dc.getLineDelimiter() != null ? dc.getLineDelimiter() : "\n", getRecordNumber());
		if (line != null && getElementName() != null && getElementName().length() > 0 && "XML".equals(dc.getDataType()))
			return compareValues(line.contains("<" + getElementName()) ? getCompareValue() : null, getCompareValue());
		return line != null && matches(line, delimiter);
	}

	/** Compares one record of the data (per-record template selection). */
	public boolean compareRecord(String recString, String encoding, String wfItemId) {
		return isConditionSet() && recString != null && matches(recString, delimiter);
	}

	/** The condition as shown in status messages, e.g. "[1-3] EQUALS ISA". */
	public String getString() {
		// A FIELDNUM above 0 is shown in place of the BEGIN-END range.
		String where = getFieldNum() > 0 ? "FIELD " + getFieldNum() : "[" + getBegin() + "-" + getEnd() + "]";
		return where + " " + getCompare() + " " + (getCompareValue() == null ? "" : getCompareValue());
	}

	@Override
	public Object clone() {
		// The outbound condition list is new but holds the same conditions, and the response
		// template is shared with the original.
		ConditionalTemplate c = new ConditionalTemplate();
		cloneInto(c);
		c.outboundConditions = new ArrayList<OutboundCondition>(outboundConditions);
		c.synchronousResponseTemplate = synchronousResponseTemplate;
		c.delimiter = delimiter;
		return c;
	}
}
