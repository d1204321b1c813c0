package com.norsalor.bridgegate.aggregator;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.XMLParserUtil;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 * Creates data from a template and inserts it into a string. This class will be
 * associated with an outbound data.
 * 
 * This is the Out Data aggregator subclass to deal with the output XML formats
 */
public class XMLOutDataAggregator extends OutDataAggregator {
	
	/**
	 * Stack of buffers, one per open loop level; the top is always the current aggregate buffer,
	 * and the bottom is the outermost one.
	 */
	private Deque<StringBuffer> loopData = new LinkedList<StringBuffer>();
	private boolean suppressEmptyRecords = false;
	private boolean suppressEmptyRecordsOverride = false;
	
	boolean isEmptyBuffer(final StringBuffer sb) {
		// Matches a single element with no content, like "<a></a>" or "<a/>"; anything else counts
		// as non-empty.
		final Pattern p = TextUtil.getRegex("<(.*)></\\1>|^<(.*)/>$");
		return p.matcher(sb).matches();
	}
	
	@Override
	public void closeLoop(String elementName, Field field) {
		super.closeLoop(elementName, field);
		flushLoop(elementName);
	}

	private void flushLoop(String elementName) {

		// Pops a level only for a named loop or an empty current buffer, and appends the child to
		// its parent unless it is an empty record being suppressed.
		if (getAggregateSB().length() == 0 || elementName != null) {
			if (!loopData.isEmpty()) {
				final StringBuffer childBuffer = loopData.pop();
				if (loopData.isEmpty()) {
					// With no parent left, the child is appended to a new standalone buffer.
					setAggregateSB(new StringBuffer());
				} else {
					setAggregateSB(loopData.peek());
				}

				// Only add the record if it's not empty or
				// suppressEmptyRecordsOverride has been set to false
				if (suppressEmptyRecordsOverride && isEmptyBuffer(childBuffer)) {
					Log.debug(getClass(), () -> "Suppressing empty record " + elementName);
				} else {
					getAggregateSB().append(childBuffer);
				}
			}
		}
	}

	private void addNewLoop() {
		if (loopData.isEmpty()) {
			loopData.push(getAggregateSB());
		}

		// A new level is opened only once the current one has text, so an empty buffer is reused.
		if (getAggregateSB().length() > 0) {
			addLoopLevel();
		}
	}

	private void addLoopLevel() {
		setAggregateSB(new StringBuffer());
		loopData.push(getAggregateSB());
	}

	/**
	 * Appends content to aggregator
	 * 
	 * @param inString
	 *            to append
	 * @param elementName
	 *            name of element, null if loop
	 * @param charset
	 *            name of character set to which to convert; null if this is not
	 *            a leaf tag
	 */
	public void append(String inString, String elementName,
			boolean isLoopField, String charset, Field field) {
		if (!this.getDataType().isXML()) {
			super.append(inString, elementName, isLoopField, charset, field);
		} else {

			// In XML, text with no element name outside a loop is reported as a template error and
			// is not written.
			if (elementName == null && !isLoopField) {
				for (final StatusContainer statusContainer : this.getStatusContainer()) {
					statusContainer.addTranslationError(LocalizedText
						.encodeKey("ERR_CREATE_OUT_XML_TEM_EMPTY"));
				}
			}
	
			if (elementName != null || isLoopField) {
				// CDATA content is written unescaped; text containing "]]>" would end the section
				// early.
				if (field.isCDATAElement()) {
					this.getAggregateSB().append("<![CDATA[");
					getAggregateSB().append(inString);
					this.getAggregateSB().append("]]>");
				} else if (field.getDontEscapeXML()) {
					getAggregateSB().append(inString);
				} else {
					getAggregateSB().append(XMLParserUtil.instance.escapeText(inString));
				}
			}
		}
	}
	
	/**
	 * Creates a loop.
	 * 
	 * @param elementName
	 *            the name of the element to create.
	 */
	public void createLoop(String elementName, Field field) {
		if (!isInitialized()) {
			boolean closeElement = (elementName != null);
			this.init(closeElement);
		} else {
			this.addNewLoop();
		}
		super.createLoop(elementName, field);
	}

	public void init(boolean closeElement) {
		if (this.getRootName() != null) {
			// The root gets its own level, so its tag collects the nested loops as they close.
			addLoopLevel();
			this.getAggregateSB().append("<" + this.getRootName());
			if (closeElement)
				this.getAggregateSB().append(">");
		}
		setInitialized(true);
		setClosed(false);

		this.setProcessRootAttribs(!closeElement);
	}
	
	/**
	 * Default Constructor.
	 */
	public XMLOutDataAggregator() {
		super();
	}
	
	/**
	 * Constructor:XMLOutDataAggregator
	 * 
	 * @param templateHeader
	 */
	public XMLOutDataAggregator(HashMap<?, ?> templateHeader, StatusContainer statusContainer, WFSession sess, String itemid, final String newCharsetName) {
		super(templateHeader, statusContainer, sess, itemid, newCharsetName);
		suppressEmptyRecords = Boolean.valueOf((String)templateHeader.get("SUPPRESS_EMPTY_RECORDS"));
	}

	/**
	 * @throws BridgeGateException
	 * 
	 */
	@Override
	public void sendData(String charset) throws BridgeGateException {
		
		// Nothing is written while nested loops are open, except for header output.
		if (isHeader() || loopData.size() <= 1) {
	
			// Collapses all levels into one buffer before writing.
			while (!loopData.isEmpty()) {
				flushLoop("");
			}
				
			if (suppressEmptyRecordsOverride && isEmptyBuffer(getAggregateSB())) {
				resetAggregateSB();
			}
			else if (isOpenTagOnly(this.getAggregateSB().toString()) && !isRootTag(this.getAggregateSB())) {
				// Don't send the data
			} else {
				super.sendData(charset);
			}
		}
	}

	private boolean isRootTag(final StringBuffer sb) {
		return sb.toString().equals(String.format("<%s>", this.getRootName()));
	}


	public boolean isOpenTagOnly(final String dataToSend) {
		return TextUtil.matches("\\<\\w+\\>", dataToSend);
	}

	/**
	 * Method:resetAggregateSB
	 */
	public void resetAggregateSB() {
		// Starts again with one empty level, so later appends and pops still have a current
		// buffer.
		this.loopData.clear();
		this.addLoopLevel();
	}

	/**
	 * @throws BridgeGateException
	 * 
	 */
	public void closeData() throws BridgeGateException {
		if (isInitialized() && !isClosed() && getRootName() != null) {
			// The root is closed and folded in here; closed is set afterwards, so a second
			// call does not add the closing tag again.
			this.getAggregateSB().append("</" + getRootName() + ">");
			flushLoop(getRootName());
			this.setClosed(true);
		}
		super.closeData();
	}



	/**
	 * @return the suppressEmptyRecordsOverride
	 */
	public boolean isSuppressEmptyRecordsOverride() {
		return suppressEmptyRecordsOverride;
	}

	/**
	 * @param suppressEmptyRecordsOverride the suppressEmptyRecordsOverride to set
	 */
	public void setSuppressEmptyRecordsOverride(boolean suppressEmptyRecordsOverride) {
		this.suppressEmptyRecordsOverride = suppressEmptyRecordsOverride;
	}

	public boolean isSuppressEmptyRecords() {
		return suppressEmptyRecords;
	}

	public void setSuppressEmptyRecords(boolean suppressEmptyRecords) {
		this.suppressEmptyRecords = suppressEmptyRecords;
	}
	
}
