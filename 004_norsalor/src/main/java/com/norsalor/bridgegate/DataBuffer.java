package com.norsalor.bridgegate;

/**
 * A container class used to hold a segment of character data together with
 * the charset used to convert it into bytes.
 */
public class DataBuffer {
	private StringBuffer data;
	private String charset;
	private String fileName;
	/**
	 * Sendeachrelation: send-now token
	 */
	public static String SENDEACHRELATION_SENDNOW = "BRIDGEGATESENDEACHRELATIONSENDNOWTOKEN".intern();
    /**
     * Creates an empty object.
     */
    public DataBuffer() {
    }
    /**
     * Creates a new data buffer.
     * @param newData The <code>StringBuffer</code> containing the buffer data.
     * @param newCharset The value to which to set this buffer's charset. This
     * charset is used when the buffer is converted into bytes.
     */
    public DataBuffer(StringBuffer newData, String newCharset) {
        // The StringBuffer is stored as given, so changes made through the caller's reference show
        // up in this buffer.
        data = newData;
        charset = newCharset;
    }
    /**
     * Gets the value to which this buffer's charset is set.
     */
    public String getCharset() {
        return charset;
    }
    /**
     * Sets the value to which to set this buffer's charset. This charset is
     * used when the buffer is converted into bytes.
     * @param charset The value as a <code>String</code> to which to set
     * this buffer's charset.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }
    /**
     * Returns the data held by this buffer.
     */
    public StringBuffer getData() {
        return data;
    }
    /**
     * Sets the data to the given object.
     */
    public void setData(StringBuffer data) {
        this.data = data;
    }
    /**
     * Returns <code>true</code> if the <code>StringBuffer</code> is not initialised, or has no length, <code>false</code> otherwise.
     */
    public boolean isEmpty() {
    	boolean retVal = false;
    	
    	// Null and zero-length data are treated alike, which matches length() returning 0 in both
    	// cases.
    	if (data == null || data.length() == 0) {
    		retVal = true;
    	}
    	return retVal;
    }
    /**
     * Gets the length of the underlying <code>StringBuffer</code>.
     * @return The length of the underlying <code>StringBuffer</code> if it is
     * initialised (not null), zero otherwise.
     */
    public int length() {
    	int retVal = 0;

    	if (data != null) {
    		retVal = data.length();
    	}
    	
    	return retVal;
    }
    /**
     * Returns an array of bytes according to the charset encoding specified.
     * A charset of "NONE" uses the platform default charset.
     */
    public byte[] getBytes()
            throws Exception {
        byte[] bytes = null;
        if("NONE".equals(charset)) {
            // NONE is a marker value rather than a charset name, so the platform default is used
            // here. Any other value goes to String.getBytes(charset), where an unknown name throws
            // UnsupportedEncodingException.
            bytes = data.toString().getBytes();
        } else {
            // A null data buffer throws a NullPointerException on either branch, because, unlike
            // isEmpty() and length(), this method does not check for null.
            bytes = data.toString().getBytes(charset);
        }
        return bytes;
    }
    /**
     * Returns the file name of the file if the data buffer was read from
     * a file. By default, this value is <code>null</code>.
     */
    public String getFileName() {
        return fileName;
    }
    /**
     * Sets the file name of the file from which the data was read.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    /**
     * Returns <code>true</code> if the data starts with the send-now token.
     */
    public boolean isDataBufferSendNowToken() {
    	boolean result = false;
    	
    	// The isEmpty() check comes first so a null buffer gives false instead of failing. The
    	// token only has to be a prefix, so any text after it still matches.
    	if (!isEmpty() && data.toString().startsWith(SENDEACHRELATION_SENDNOW)) {
    		result = true;
    	}
    	
    	return result;
    }
}
