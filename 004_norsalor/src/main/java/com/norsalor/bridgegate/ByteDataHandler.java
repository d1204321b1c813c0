/*
 * Reads a byte stream as records, split by a delimiter or cut to a fixed length, over a growable
 * buffer where bufferPointer is the read position and bufferLimit the end of filled bytes. Each
 * record reader calls bufferData, which moves unread bytes to the front when space runs short,
 * reads up to bufferSize more and sets endOfStream at end of input. The constructor settles UTF-16
 * byte order from a byte order mark so string delimiters are encoded with the matching endianness.
 * mark and reset save and restore both buffer state and stream position, allowing one rewind per
 * mark.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.charset.CustomCharMapping;
import com.norsalor.charset.OI_CharsetProvider;
import com.norsalor.util.GeneralUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class ByteDataHandler extends DataHandlerBase implements Serializable, IDataHandler
{
	private static final long serialVersionUID = 1L;

	private static final byte[] EMPTY_BYTES = new byte[] {};

	protected byte[] inputBuffer;
	protected int bufferLimit;
	protected int markedBufferLimit;
	/**
	 * Snapshot taken by mark; null means reset has nothing to restore.
	 */
	protected byte[] markedInputBuffer;

	protected ByteDataHandler(){
	}

	public ByteDataHandler(final BufferedInputStream stream, final String _charsetName, final CustomCharMapping ccm) {
		super(stream, _charsetName, ccm);

		inputBuffer = new byte[bufferSize];

		boolean marked = false;
		try {
			final Charset charset = OI_CharsetProvider.forName(charsetName);
			// For UTF-16 the first two bytes are peeked: 255 then 254 selects little endian,
			// anything else big endian, and the reset in finally puts them back so they remain in
			// the data.
			if (charset.name().equals("UTF-16")) {
				inputStream.mark(2);
				marked = true;
				final int bomTest0 = inputStream.read();
				final int bomTest1 = inputStream.read();

				if ( bomTest0 == 255 && bomTest1 == 254 ) {
					charsetName = "UTF-16LE";
				} else {
					charsetName = "UTF-16BE";
				}
			}
		} catch (final IOException e) {
			// don't fail for IOException. If so, some rows will be miss processed
		} finally {
			if (marked) {
				try {
					inputStream.reset();
					// Replaces the two-byte peek mark with a zero-length one.
					inputStream.mark(0);
				} catch (final IOException e) {
					// don't fail for IOException. If so, some rows will be miss processed
				}
			}
		}
	}

	private void bufferData() throws Exception {
		if (endOfStream) {
			return;
		}

		final int spaceLeft = inputBuffer.length - bufferLimit;

		// When fewer than bufferSize free bytes remain, unread bytes move to a new array sized to
		// them plus bufferSize; e.g. bufferSize 8192, a full 8192-byte buffer and bufferPointer
		// 8000 copy 192 bytes and set bufferLimit to 192, so a record longer than the buffer makes
		// it grow.
		if (spaceLeft < bufferSize) {
			final byte[] oldBuffer = inputBuffer;

			// the bufferSize stated above may not be enough to recover an ENTIRE EDI segment!
			// keep the unread bytes and grow the buffer by bufferSize
			final int validBytes = bufferLimit - bufferPointer;
			inputBuffer = new byte[validBytes + bufferSize];

			System.arraycopy(oldBuffer, bufferPointer, inputBuffer, 0, validBytes);
			bufferPointer = 0;
			bufferLimit = validBytes;
		}
		if(inputStream != null && inputStream.available() > 0){
			// With a child thread, the first remaining-bytes count is recorded once, while it is
			// still -1, and the current count on every fill, on both this handler and the child.
			if(getChildThread() != null && getPrevBufferDataRemaining() == -1){

				setPrevBufferDataRemaining(inputStream.available());
				getChildThread().setPrevBufferDataRemaining(inputStream.available());

			}
			if(getChildThread() != null){
				setBufferDataRemaining(inputStream.available());
				getChildThread().setBufferDataRemaining(inputStream.available());

			}

		}
		// After the compaction above there is always room for bufferSize bytes at bufferLimit.
		final int bytesRead = inputStream.read(inputBuffer, bufferLimit, bufferSize);

		// if no bytes, then we've reached the end of the stream
		if (bytesRead == -1) {
			endOfStream = true;
			return;
		}
		bufferLimit += bytesRead;

	}

	/**
	 *
	 * @return next record
	 * @throws BridgeGateException
	 */
	protected Object getNext(byte[] delimiter) throws Exception {

		if (endOfStream && bufferPointer >= bufferLimit) {
			return null;
		}

		final java.util.ArrayList delimiterList = new java.util.ArrayList();
		if (delimiter == null) {
			delimiter = EMPTY_BYTES;
		}
		delimiterList.add(delimiter);
		// CRLF also tries a lone CR as a second delimiter, so data that ends lines with CR alone
		// still splits.
		if (delimiter.length == 2 &&  delimiter[0] == 13 && delimiter[1] == 10) {
			delimiterList.add("\r".getBytes());
		}
		byte[] nextRec = null;

		try {
			while (true) {

				// newPointer persists across calls: after a match, the next call searches the
				// bytes already buffered first, and only a failed search (-1) reads more.
				if (newPointer == -1) {
					bufferData();
				}

				byte[] delim = EMPTY_BYTES;
				newPointer = -1;
				int maxDelimLength = 0;
				boolean hasReBuffered = false;

				for (int delimIndex = 0; delimIndex < delimiterList.size(); delimIndex++) {
					delim = (byte[]) delimiterList.get(delimIndex);
					if (delim.length > 0) {

						if (maxDelimLength < delim.length) {
							maxDelimLength = delim.length;
						}
						newPointer = com.norsalor.util.GeneralUtil.byteIndexOf(inputBuffer, bufferLimit, delim, delim.length, bufferPointer);
						// A match with fewer bytes after it than the longest delimiter tried may
						// be the start of a longer delimiter, so more data is read once and the
						// search restarts at the first delimiter; e.g. a buffer ending in CR finds
						// CR at bufferLimit-1, 1 < 2, and after the refill CRLF can match.
						if (newPointer > -1 && (bufferLimit - newPointer) < maxDelimLength && !hasReBuffered) {
							bufferData();
							hasReBuffered = true;
							newPointer = -1;
							delimIndex = -1;
						}
						if (newPointer > -1) {
							break;
						}
					}
				}

				// if delimiter is found,
				if (newPointer > -1) {
					delimiterfound = true;

					// The record excludes the delimiter, and bufferPointer then skips the
					// delimiter that actually matched, which may be the shorter CR.
					final int nextRecLen = newPointer - bufferPointer;
					nextRec = new byte[nextRecLen];
					System.arraycopy(inputBuffer, bufferPointer, nextRec, 0, nextRecLen);

					// advance buffer pointer by length of record + length of
					// delimiter
					bufferPointer = newPointer + delim.length;
					break;
				}

				// if delimiter is not found, and we're at EOF,
				// we've reached the end of the file and just return
				// entire buffer
				if (endOfStream) {

					// At end of input with no match, the remaining bytes form the last record; an
					// empty delimiter always ends here, returning the whole stream as one record.
					final int nextRecLen = bufferLimit - bufferPointer;
					nextRec = new byte[nextRecLen];

					System.arraycopy(inputBuffer, bufferPointer, nextRec, 0, nextRecLen);

					bufferPointer = bufferLimit;
					break;
				}
			}
		} catch (final Exception e) {
			// Any read or search failure is rethrown with the READ_DATA_STREAM_EXCEPTION_ key
			// followed by the cause's message.
			throw new BridgeGateException(LocalizedText.encodeKey("READ_DATA_STREAM_EXCEPTION_") + e.getMessage());
		}

		// only return an empty byte[] at the last line
		if (nextRec != null && nextRec.length == 0 && endOfStream) {
			// Empty records become null only at end of stream, so blank lines mid-file still
			// return empty arrays.
			nextRec = null;
		}

		// delimiterfound is never cleared here, so this fires only while no delimiter has matched
		// yet; e.g. non-empty data without the delimiter reaches the end on the first call and
		// throws instead of returning it.
		if (!delimiterfound && delimiter.length > 0 && bufferLimit > 0) {
			throw new BridgeGateException(LocalizedText.encodeKey("DELIMITER_") + com.norsalor.util.GeneralUtil.getBytesInHex(delimiter) + " " + LocalizedText.encodeKey("ERR_NOT_FOUND_IN_DATA"));
		}

		return nextRec;
	}

	@Override
	public Object getNext(String lineDelimiter) throws Exception {
		byte[] byteDelim = EMPTY_BYTES;
		if (lineDelimiter != null) {
			// CRLF and CR are names for control characters; other text is encoded in charsetName,
			// so under UTF-16 each delimiter character becomes two bytes, and a null delimiter
			// keeps the empty array.
			if (lineDelimiter.equals("CRLF")) {
				lineDelimiter = "\r\n";
			} else if (lineDelimiter.equals("CR")) {
				lineDelimiter = "\r";
			}
		byteDelim = lineDelimiter.getBytes(charsetName);
	}
		return getNext(byteDelim);
	}

	/**
	 * Delimiter is passed as Hexadecimal values ex: 0x0D0A
	 */
	public Object getNextByHexDelim(String lineDelimiter) throws Exception {
		if (lineDelimiter.startsWith("0x") || lineDelimiter.startsWith("0X")) {
			lineDelimiter = lineDelimiter.substring(2);
	}
		// Every two hex digits form one byte, so 0x0D0A gives {13, 10}, which also adds the CR
		// fallback; an odd trailing digit is dropped and non-hex text throws
		// NumberFormatException.
		final byte[] byteDelim = new byte[lineDelimiter.length() / 2];
		for(int i = 0; i < byteDelim.length; i++){
			final int offset = i*2;
			final String hexDigits = lineDelimiter.substring(offset, offset+2);
			byteDelim[i] = (byte) Integer.parseInt( hexDigits, 16 );
	}

		return getNext(byteDelim);
	}

	@Override
	public Object getNext(final int lineLength) throws Exception{
		if (endOfStream && bufferPointer >= bufferLimit) {
			return null;
	}
		while ((bufferLimit - bufferPointer) < lineLength) {
				bufferData();
				if (endOfStream) {
					break;
				}
		}

			// Input can end before lineLength bytes arrive, so the last record may be shorter;
			// e.g. lineLength 80 with 50 bytes left yields 50 bytes.
			final int nextRecLen = (lineLength <= (bufferLimit - bufferPointer)) ? lineLength : (bufferLimit - bufferPointer);

			final byte[] nextRec = new byte[nextRecLen];
			System.arraycopy(inputBuffer, bufferPointer, nextRec, 0, nextRecLen);

			// Advance the buffer pointer by 'fixed length' number bytes
			bufferPointer += nextRecLen;

			return nextRec;
	}

	@Override
	public void mark(){
		if (inputStream != null) {
			// The Integer.MAX_VALUE read limit allows any amount of reading before reset, and the
			// buffer is copied because later fills write into the current array in place.
			inputStream.mark(Integer.MAX_VALUE);
		}
		markedBufferPointer = bufferPointer;
		markedBufferLimit = bufferLimit;
		markedInputBuffer = inputBuffer.clone();
	}

	@Override
	public void reset() throws IOException{
		if(markedInputBuffer != null){

			bufferPointer = markedBufferPointer;
			bufferLimit = markedBufferLimit;
			inputBuffer = markedInputBuffer;
			// Clearing the snapshot makes a second reset without a new mark do nothing.
			markedInputBuffer = null;
			// Cleared because the restored position may come before data read after the mark.
			endOfStream = false;

			if (inputStream != null) {
				inputStream.reset();
				inputStream.mark(0);
			}
		}
	}

	public String getField(final String elementName, final String attribName) throws Exception {
		// byte records have no named fields, so return null
		return null;
	}
}
