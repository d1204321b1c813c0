package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.charset.CustomCharMapping;

import java.io.InputStream;

/**
 * Reads EDI X12 data segment by segment. Without a line delimiter from the template, the segment
 * terminator is the one the interchange header declares: the character after the fixed length
 * ISA segment (its 106th). Line breaks after terminators are dropped.
 */
public class X12DataHandler extends DataHandlerBase {

	private static final long serialVersionUID = 1L;

	private String segmentTerminator;

	public X12DataHandler() {
	}

	public X12DataHandler(InputStream stream, String charsetName, CustomCharMapping ccm) {
		super(stream, charsetName, ccm);
	}

	@Override
	public Object getNext(String delim) throws Exception {
		if (delim == null || delim.length() == 0) {
			if (segmentTerminator == null) {
				// Reads until the buffer holds the 106 characters of an ISA segment from its "I",
				// or the stream ends.
				while (streamBuffer.indexOf("ISA", bufferPointer) < 0 || streamBuffer.length() < streamBuffer.indexOf("ISA", bufferPointer) + 106) {
					if (endOfStream) break;
					initInReader();
					bufferData(BridgeGateController.getInstance().getReadBufferSize());
				}
				int isa = streamBuffer.indexOf("ISA", bufferPointer);
				// The stream ended before a complete ISA segment arrived.
				if (isa < 0 || streamBuffer.length() < isa + 106) throw new BridgeGateException(LocalizedText.encodeKey("ERR_NOT_X12_DATA"));
				// isa + 105 is the 106th character counting from the "I". It is kept for the rest
				// of the stream.
				segmentTerminator = String.valueOf(streamBuffer.charAt(isa + 105));
			}
			// A delimiter given by the caller wins, and the ISA segment is never looked at.
			delim = segmentTerminator;
		}
		// Leading CR and LF are stripped so line breaks after terminators do not start segments.
		String segment = getNextString(delim);
		while (segment != null && (segment.startsWith("\r") || segment.startsWith("\n"))) segment = segment.substring(1);
		// An empty piece at end of stream ends the data rather than being returned as a segment.
		return segment == null || (segment.length() == 0 && endOfStream) ? null : segment;
	}
}
