package com.norsalor.bridgegate;

import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Formats outbound field values: dates by the field's PATTERN, numbers to its PRECISION, text
 * trimmed (TRIMDATA), quoted for CSV (QUOTE_DATA; not JSON), and padded or cut to its LENGTH with its
 * FILLCHAR on the side PADDIR names (LEFT pads on the left). It also counts the output records.
 */
public class DataFormatter {

	private final Map templateHeader;
	private final StatusContainer statusContainer;
	private final WFSession wfSession;
	private long outRecordCnt;

	public DataFormatter(OutputTemplateXMLParser outputParser, Map templateHeader, StatusContainer statusContainer, WFSession wfSession) {
		this.templateHeader = templateHeader;
		this.statusContainer = statusContainer;
		this.wfSession = wfSession;
	}

	/** value when it is not null, else the default. */
	public static Object nvl(Object value, Object defaultValue) {
		return value != null ? value : defaultValue;
	}

	public long getOutRecordCnt() { return outRecordCnt; }
	public void incrementOutRecordCnt() { outRecordCnt++; }

	/** A parsed value (text, date or number) formatted for the field. */
	public String getData(Object value, Field field) {
		String s;
		// A date with no PATTERN is written as yyyyMMdd.
		if (value instanceof Date) s = new SimpleDateFormat(field.getPattern() != null && field.getPattern().length() > 0 ? field.getPattern() : "yyyyMMdd").format((Date) value);
		else s = value == null ? "" : value.toString();
		String precision = field.getPrecision();
		// Precision is never applied to dates or to blank text.
		if (precision != null && precision.trim().length() > 0 && s.trim().length() > 0 && !(value instanceof Date)) {
			try {
				// HALF_UP with plain notation: "3.14159" at PRECISION 2 gives "3.14", and "2.5" at
				// 0 gives "3". A non-numeric PRECISION also throws here and is caught below.
				s = new BigDecimal(s.trim()).setScale(Integer.parseInt(precision.trim()), RoundingMode.HALF_UP).toPlainString();
			} catch (NumberFormatException e) {
				// On failure the text is kept as it was and formatting goes on.
				if (statusContainer != null) statusContainer.addTranslationError("Not a number for " + field.getMapName() + ": " + s);
			}
		}
		// Trimming applies when either the field or the template header asks for it.
		if (field.isTrimData() || "TRUE".equalsIgnoreCase(String.valueOf(templateHeader == null ? null : templateHeader.get("TRIMDATA")))) s = s.trim();
		// JSON values are quoted (and escaped) by the JSON aggregator's transformers
		if (field.isQuoteData() && !"JSON".equals(templateHeader == null ? null : templateHeader.get("FILETYPE"))) s = "\"" + s.replace("\"", "\"\"") + "\"";
		// Padding comes after quoting, so the quotes count toward LENGTH.
		return pad(s, field);
	}

	/** Pads (or cuts) the text to the field's LENGTH when it has one. */
	private static String pad(String s, Field field) {
		int len;
		try {
			// A missing or non-numeric LENGTH leaves the text as it is.
			len = Integer.parseInt(field.getLength().trim());
		} catch (Exception e) {
			return s;
		}
		if (len <= 0) return s;
		boolean left = "LEFT".equalsIgnoreCase(field.getPaddir());
		// Overlong text is cut: for "12345" with LENGTH 3, LEFT keeps "345" and any other PADDIR
		// keeps "123".
		if (s.length() > len) return left ? s.substring(s.length() - len) : s.substring(0, len);
		// Only the first character of FILLCHAR is used, and the default is a space.
		String fill = field.getFillChar() == null || field.getFillChar().length() == 0 ? " " : field.getFillChar().substring(0, 1);
		StringBuilder sb = new StringBuilder(len);
		for (int i = s.length(); i < len; i++) sb.append(fill);
		// For example, "7" with LENGTH 3, FILLCHAR 0 and LEFT gives "007".
		return left ? sb + s : s + sb;
	}
}
