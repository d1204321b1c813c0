/*
 * Collects the values bound to the question-mark parameters of a prepared SQL statement and stores
 * them in a shared StatementParameters object. Each value is stored as its original object, its
 * encoded bytes, a numeric type code and a declared data length. Most setters first verify the
 * index, then record the data length, then call setParameter, and null inputs are sent to setNull.
 * When the connection options allow LOBs, strings, byte arrays and streams longer than 64000 are
 * registered as LOBs, and the LOB id is bound in their place. Times and timestamps are bound as
 * text built from the value, a configured number of fractional digits and an optional zone offset.
 * The no-argument execute methods only ask the parameters to build the statement.
 */
package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_4.parcel.FullContentMetadataItem;
import com.norsarel.teradata.jdbc_4.util.ByteConverter;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A PreparedStatement object is used for precompiled SQL statements.
 * Parameters to the SQL statement are marked in the statement as question
 * marks (?). Values for these parameters are supplied via either
 * <code>setXXX()</code> or <code>setObject()</code> methods on the
 * PreparedStatement, which stores these values in its statement parameters.
 */
public class TeraPreparedStatement extends TeraStatement implements
		PreparedStatementJDBC4 {
	/**
	 * Holds every bound value. Only the second constructor creates it, so with the first
	 * constructor setStatementParams must supply one before any setter or execute method is
	 * called.
	 */
	protected StatementParameters stmtParams;

	/**
	 * Session identifier taken from the second constructor; it stays "0" with the first
	 * constructor.
	 */
	private String SesId = new String("0");

	private String StmtId = new String("0");

	/**
	 * Link handed to the second constructor, which also passes it to the superclass.
	 */
	ComSvcs ComObj;

	/**
	 * Drives most encoding choices: large-decimal support, LOB support, the Java encoding used for
	 * text, and the fractional-second scales for times and timestamps.
	 */
	protected ConnectionOptions conOptions; 

	/**
	 * Release digit taken from the version string by getRelease, with 4 as the fallback.
	 */
	protected int TeraRelease; 

	protected boolean convertToString = true;

	/**
	 * Parameter-marker metadata where index 0 describes parameter 1. It stays null until
	 * setParameterMarkerMetaData receives a non-null list.
	 */
	private FullContentMetadataItem[] parmArray;

	/**
	 * Passes a null link and session "0" to the superclass and creates no StatementParameters of
	 * its own.
	 */
	public TeraPreparedStatement(TeraConnection connection, 
			String sql, ConnectionOptions conOptions)
		{
		super(connection, null, "0", conOptions, 0);		
		this.conOptions = conOptions;
		TeraRelease = getRelease(conOptions.getTeraVersion());
		}
	
	/**
	 * Builds the StatementParameters from the SQL text and options, and shares the same object
	 * with the superclass so both work on one parameter set.
	 */
	public TeraPreparedStatement(TeraConnection con, 
		String SQL, ComSvcs theLink, String SesId, ConnectionOptions conOptions, int resultsetType) {
		super(con, theLink, SesId, conOptions, resultsetType);
		ComObj = theLink;
		this.SesId = SesId;
		TeraRelease = getRelease(conOptions.getTeraVersion());
		this.conOptions = conOptions;
		stmtParams = new StatementParameters(SQL, conOptions);
		stmtParams.setConnection(con);
		// Calls the superclass version directly, because this class overrides setStatementParams
		// to change only its own field.
		super.setStatementParams(stmtParams);
	}

	/**
	 * Reads one digit from a fixed position in the version string: index 4 first, then index 7 if
	 * that fails. For "1234567" the digit at index 4 gives 5. For "abcd.xy9" index 4 is '.', so
	 * index 7 gives 9. If both fail, it prints a message and returns 4.
	 */
	private int getRelease(String version) {
		int v;
		try {
		// A trimmed string shorter than 5 characters has no index 4, so 4 is returned at once.
		if (version.trim().length() < 5)
			return 4;
		v = new Integer(version.substring(4, 5)).intValue();
		} catch (Exception e) {
			try {
				v = new Integer(version.substring(7, 8)).intValue();
			} catch (Exception e2) {
				System.out.println("Invalid Teradata Release and Version");
				v = 4;
			}
		}
		return v;
	}
	
	/**
	 * clearParameters Method
	 */
	public void clearParameters() throws SQLException {
		stmtParams.clearParameters();
		return;
	}

	// -----------------------------------------------------------------------
	// Execute, Update, Abort, Set methods
	// -----------------------------------------------------------------------
	/**
	 * executeQuery Method
	 */
	public ResultSet executeQuery() throws SQLException {
		// Building the request from the bound parameters is the only work done here.
		stmtParams.buildStatement();
		return null;
	}

	/**
	 * executeQuery Method
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		// The SQL text is fixed when the statement is constructed, so every String-taking execute
		// overload is rejected.
		throw new SQLException("[NCR][Teradata JDBC Driver]:"
				+ ErrorMessage.messages.getString("INVALID_METHOD"));
	}

	/**
	 * executeUpdate Method
	 */
	public int executeUpdate() throws SQLException {
		stmtParams.buildStatement();
		return 0;
	}

	/**
	 * executeUpdate Method
	 */
	public int executeUpdate(String sql) throws SQLException {
		throw new SQLException("[NCR][Teradata JDBC Driver]:"
				+ ErrorMessage.messages.getString("INVALID_METHOD"));
	}

	/**
	 * setNull Method
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// Binds a zero-filled buffer whose length comes from the null column type for sqlType.
		// Decimal-like types get a precision instead of a plain data length.
		byte[] contents = null;
		int length;
		int teraType;

		stmtParams.verify(parameterIndex);
		teraType = ComUtil.TeraNullColType(sqlType, conOptions.isLargeDecimalAndBigIntSupported());
		length = ComUtil.TeraNullLength(teraType - 1, conOptions.isLargeDecimalAndBigIntSupported());
		// New Java byte arrays are all zeros, so the null value carries no data bytes.
		contents = new byte[length];

		// MetaData: colLength - size of data in bytes excluding indicator byte
		// MetaData: colDataLength - size of data in bytes that includes
		// indicator byte
		// MetaBuffer: Length - size of data in bytes excluding indicator byte
		// MetaBuffer: DataLength - size of data in bytes that includes
		// indicator byte

		if (conOptions.isLargeDecimalAndBigIntSupported())  {
			// With large-decimal support, only DECIMAL and NUMERIC get precision 38 and scale 0.
			// BIGINT then falls to the plain length branch, since it is sent as an 8-byte integer
			// in setLong.
			if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) 
				setDecimalLength(parameterIndex, 38, 0, 0);
			else
				stmtParams.setColDataLength(parameterIndex, length);
		} else {
			// Without large-decimal support, BIGINT is treated as a decimal of precision 18,
			// matching how setLong encodes it.
			if (sqlType == Types.DECIMAL || sqlType == Types.BIGINT
					|| sqlType == Types.NUMERIC)
				setDecimalLength(parameterIndex, 18, 0, 0);
			else 
				stmtParams.setColDataLength(parameterIndex, length);
		}
					
		// The null marker is set before the value is stored; the final true argument flags the
		// stored entry as null.
		stmtParams.setNullValue(parameterIndex);
		stmtParams.setParameter(parameterIndex, contents, teraType, true);
	}

	/**
	 * setNull Method
	 */
	public void setNull(int parameterIndex, int sqlType, String typeName)
			throws SQLException {
		// The type name is ignored.
		setNull(parameterIndex, sqlType);
		return;
	}

	/**
	 * setBoolean Method
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		stmtParams.verify(parameterIndex);
		
		stmtParams.setColDataLength(parameterIndex, 1); 
		// Booleans and bytes share type code 757 and a one-byte data length.
		stmtParams.setParameter(parameterIndex, new Boolean(x), ByteConverter.putBoolean(x), 757);
	}

	/**
	 * setByte Method
	 */
	public void setByte(int parameterIndex, byte x) throws SQLException {
		stmtParams.verify(parameterIndex);
		stmtParams.setColDataLength(parameterIndex, 1); 
		stmtParams.setParameter(parameterIndex, new Byte(x), ByteConverter
				.putByte(x), 757);
	}

	/**
	 * setShort Method
	 */
	public void setShort(int parameterIndex, short x) throws SQLException {
		stmtParams.verify(parameterIndex);
		stmtParams.setColDataLength(parameterIndex, 2); 
		// Shorts use type code 501 with 2 bytes. setObject also routes TINYINT through here.
		stmtParams.setParameter(parameterIndex, new Short(x), ByteConverter
				.putShort(x), 501);
	}

	/**
	 * setInt Method
	 */
	public void setInt(int parameterIndex, int x) throws SQLException {
		stmtParams.verify(parameterIndex);
		stmtParams.setColDataLength(parameterIndex, 4); 
		// Ints use type code 497 with 4 bytes. setDate uses the same code for its packed date
		// value.
		stmtParams.setParameter(parameterIndex, new Integer(x), ByteConverter.putInt(x), 497);
	}

	/**
	 * setLong Method
	 */
	public void setLong(int parameterIndex, long x) throws SQLException {
		BigInteger bigIntValue;
		int length;

			// With large-decimal support, the long is bound as 8 bytes under type code 600.
			// Otherwise it is bound as a decimal of precision 18 and scale 0 under type code 485.
			if (conOptions.isLargeDecimalAndBigIntSupported()) {
			stmtParams.setColDataLength(parameterIndex, 8);
			stmtParams.setParameter(parameterIndex, new Long(x), ByteConverter.putLong(x), 600);
		} else {
			bigIntValue = new BigInteger(Long.toString(x));	
			length = bigIntValue.abs().toString().length();
			// A long has at most 19 digits, so only 19-digit values are rejected. For example,
			// 999999999999999999 passes, but 1000000000000000000 raises the TJ433 truncation
			// error.
			if (length > 18) { 
				throw ErrorFactory.makeTDDataTruncation(
        	    		"TJ433", parameterIndex, true, false, bigIntValue.toString().length(), 0, length);
			}
		
			stmtParams.verify(parameterIndex);
			// The data length is the packed precision/scale form produced by setDecLength, not a
			// byte count.
			stmtParams.setColDataLength(parameterIndex, setDecLength(18, 0));
			stmtParams.setParameter(parameterIndex, new Long(x), ByteConverter.putLong(x), 485, 18);
		}

		return;	
	}

	/**
	 * setFloat Method
	 */
	public void setFloat(int parameterIndex, float x) throws SQLException {
		// Floats are widened to double, so they are sent with the same 8-byte encoding and type
		// code as setDouble.
		setDouble(parameterIndex, (double) x);
	}

	/**
	 * setDouble Method
	 */
	public void setDouble(int parameterIndex, double x) throws SQLException {
		stmtParams.verify(parameterIndex);
		stmtParams.setColDataLength(parameterIndex, 8); 
		// Doubles use type code 481 and an 8-byte data length.
		stmtParams.setParameter(parameterIndex, new Double(x), ByteConverter.putDouble(x), 481);
		
	}

	/**
	 * setBigDecimal Method
	 */
	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {
			
		stmtParams.verify(parameterIndex);

		// A null BigDecimal becomes a DECIMAL null. This check follows verify, so a bad index is
		// still reported first.
		if (x == null){
			setNull(parameterIndex, Types.DECIMAL);
			return;
		}
				

		int scale;
		// The precision limit is 18 digits, or 38 when the connection supports large decimals.
		int maxPrecision = 18;
		int length = 0;
		int significantDigits = 0;
		// Zero is bound with scale 0 and zero significant digits, and skips every digit check
		// below.
		if (x.compareTo(new BigDecimal(0)) == 0) {//Check for zero
			scale = 0;
		} else {

			if (conOptions.isLargeDecimalAndBigIntSupported()) 
				maxPrecision = 38;

			//Get the initial scale
			scale = x.scale();
			// movePointRight(0) returns a scale of at least 0. For example, 1.2E+3 (unscaled 12,
			// scale -2) becomes 1200 with scale 0.
			if (scale < 0) {
				x = x.movePointRight(0);
				scale = x.scale();
			}
			
			// For values strictly between -1 and 1, length counts only the fraction digits: 0.0045
			// gives 4. Other values count all digits of the unscaled value: 123.45 gives 5.
			if (x.compareTo(new BigDecimal(1)) == -1 && x.compareTo(new BigDecimal(-1)) == 1) {
			 length = scale; 
			} else {
				length = x.abs().unscaledValue().toString().length();
			}
			
			significantDigits = ComUtil.getSignificantDigits(x);
				
    		// Too many significant digits cannot be fixed by rounding, so the value is rejected
    		// with TJ433.
    		if (significantDigits > maxPrecision) { 
        		throw ErrorFactory.makeTDDataTruncation(
        	    		"TJ433", parameterIndex, true, false, x.abs().unscaledValue().toByteArray().length, 0, length);
    		}

       		// Digits beyond the limit are taken from the fraction. With limit 18, 20 digits and
       		// scale 5, there are 15 integer digits, so the scale becomes 18 - 15 = 3 and the value
       		// is rounded half up. The scale never goes below 0.
       		if (length > maxPrecision) {
       			scale = maxPrecision - (length - scale); 
       		if (scale < 0) scale = 0;

            	x = x.setScale(scale, BigDecimal.ROUND_HALF_UP);
            }
		
			// Trim trailing zeros of the fraction and reduce the scale accordingly
			x = x.movePointRight(scale);
			// After moving the point right by scale, x is a whole number holding every digit. For
			// example, 12.3400 with scale 4 becomes 123400.
			String str = x.toString();
			int i, oriSize;
			oriSize = str.length();
			
			// The loop walks back over at most scale trailing zeros. For "123400" with scale 4 it
			// stops at '4', leaving i = 4. x then becomes 1234 and scale becomes 2, so from here
			// on x is the unscaled integer and scale is kept separately.
			for (i = oriSize; i > oriSize - scale && str.charAt(i-1) == '0'; i--) {
			}
			
			if (i < oriSize)  {
				x = new BigDecimal(str.substring(0, i));
				scale -= oriSize - i;
			}

		}
		
		// Both branches use type code 485 and pass the precision and scale with the bytes. Only
		// the byte width differs.
		if (conOptions.isLargeDecimalAndBigIntSupported()) {				
			setDecimalLength(parameterIndex, 38, scale, significantDigits);
			// With precision 38, the unscaled integer is converted to a 16-byte array.
			stmtParams.setParameter(parameterIndex, x, ByteConverter.bigIntToByteArray(x.toBigInteger(), 16), 485, 38, scale);
		} else {
			setDecimalLength(parameterIndex, 18, scale, significantDigits);
			// With precision 18, the unscaled integer fits a long and is sent as 8 bytes.
			stmtParams.setParameter(parameterIndex, x, ByteConverter.putLong(x.longValue()), 485, 18, scale);
		}

	}

    /**
     * Records precision, scale and significant digits, then stores the data length derived from
     * precision and scale.
     */
    private void setDecimalLength(int parameterIndex, int parameterPrecision, int parameterScale, int significantDigits) {
		stmtParams.setColPrecision(parameterIndex, parameterPrecision);
		stmtParams.setColScale(parameterIndex, parameterScale);
		stmtParams.setSignificantDigits(parameterIndex, significantDigits);
		stmtParams.setColDataLength(parameterIndex, setDecLength(parameterPrecision, parameterScale));
	}

	/**
	 * The packed length format depends on LOB support. The non-LOB form narrows precision to short
	 * and scale to byte before packing.
	 */
	private long setDecLength(int parameterPrecision, int parameterScale) {
		long result;
		
		if (conOptions.isLobSupported())  {
			result = ComUtil.makeDataInfoXDecLength(parameterPrecision, parameterScale);
		} else {
			result = ComUtil.makeDataInfoDecLength((short)parameterPrecision, (byte)parameterScale);
		}
		return result;
	}
	    
  

	/**
	 * setString Method
	 */
	public void setString(int parameterIndex, String x) throws SQLException {
		byte[] contents = null;

		stmtParams.verify(parameterIndex);

		// A null string becomes a VARCHAR null.
		if (x == null) {
			setNull(parameterIndex, Types.VARCHAR);
			return;
			}
			
		// The 64000 limit is compared with the character count, not the encoded byte count. Longer
		// strings on LOB-capable connections go through setCharacterStream, which takes its LOB
		// path for lengths above 64000.
		if (x.length() > 64000 && conOptions.isLobSupported()) {
			setCharacterStream(parameterIndex, new StringReader(x), x.length());
			return;
		}

		try {
			// Text is encoded with the connection's Java encoding, so the byte length can differ
			// from the character count.
			contents = x.getBytes(conOptions.getURLParams().getJavaEnCoding());
			int len = contents.length;
			// The value is a 2-byte length followed by the bytes. "abc" in a one-byte encoding
			// gives 5 bytes, while the recorded data length is 3, which excludes the prefix.
			byte[] value = new byte[len+2];
			ByteConverter.putShort(value , 0, (short)len);
			System.arraycopy(contents, 0, value, 2, contents.length);
			stmtParams.setColDataLength(parameterIndex, len);
			stmtParams.setParameter(parameterIndex, x, value, 449);
		} catch (java.io.UnsupportedEncodingException e) {
			// An unsupported encoding name is reported as error 251 with message TJ212.
			ComUtil
					.ThrowExcp(
							251,
							ErrorMessage
									.Format1(ErrorMessage.messages
											.getString("TJ212"), conOptions
											.getURLParams()
											.getJavaEnCoding()));
		}
		return;
	}

	/**
	 * Encodes text for setTime and setTimestamp. It records the byte length but returns the bytes
	 * without a length prefix and leaves the setParameter call to the caller. A null string sets a
	 * VARCHAR null and returns an empty array.
	 */
	protected final byte[] setChar(int parameterIndex, String x)
			throws SQLException {
		byte[] contents = null;

		if (x == null) {
			setNull(parameterIndex, Types.VARCHAR);
			return new byte[0];
		}

		try {
			contents = x.getBytes(conOptions.getURLParams().getJavaEnCoding());
			stmtParams.setColDataLength(parameterIndex, contents.length);
		} catch (java.io.UnsupportedEncodingException e) {
			ComUtil
					.ThrowExcp(
							251,
							ErrorMessage
									.Format1(ErrorMessage.messages
											.getString("TJ212"), conOptions
											.getURLParams()
											.getJavaEnCoding()));
		}

		return contents;
	}

	/**
	 * setBytes Method
	 */
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		stmtParams.verify(parameterIndex);

		// A null array becomes a VARBINARY null.
		if (x == null) {
			setNull(parameterIndex, Types.VARBINARY);
			return;
		}
		
		// Large byte arrays are sent as a LOB stream
		if (x.length > 64000 && conOptions.isLobSupported()) {
			// Here the 64000 limit counts bytes. The array is wrapped in a stream of the same
			// length, so setBinaryStream takes its LOB path.
			setBinaryStream(parameterIndex, new ByteArrayInputStream(x), x.length);
			return;
		}

		int len = x.length;
		// The same 2-byte length prefix as setString, but under type code 689.
		byte[] value = new byte[len+2];
		ByteConverter.putShort(value , 0, (short)len);
		System.arraycopy(x, 0, value, 2, len);
		stmtParams.setColDataLength(parameterIndex, len);
		stmtParams.setParameter(parameterIndex, x, value, 689);
		return;
	}

	/**
	 * setDate Method
	 */
	public void setDate(int parameterIndex, java.sql.Date x)
			throws SQLException {
		int intRep;

		stmtParams.verify(parameterIndex);

		// A null date becomes a DATE null.
		if (x == null) {
			setNull(parameterIndex, Types.DATE);
			return;
		}

		// -------------------------------------------------------------------
		//        Compute the integer representation of this date.
		// -------------------------------------------------------------------
		intRep = (Integer.valueOf(String.valueOf(x).substring(0, 4)).intValue() - 1900)
				* 10000
				+ Integer.valueOf(String.valueOf(x).substring(5, 7)).intValue()
				* 100
				+ Integer.valueOf(String.valueOf(x).substring(8, 10))
						.intValue();

		// The packed value computed above is (year - 1900) * 10000 + month * 100 + day, read from
		// the yyyy-mm-dd text of the date. Year 2000, month 1, day 2 gives 1000102, and years
		// before 1900 give negative values.
		stmtParams.setColDataLength(parameterIndex, 4); // 4 byte size of
														// compressed date
		stmtParams.setParameter(parameterIndex, x, ByteConverter.putInt(intRep), 497);
		return;
	}

	/**
	 * setTime Method
	 */
	public void setTime(int parameterIndex, java.sql.Time x)
			throws SQLException {
		// With a null calendar, no zone offset is appended.
		setTime(parameterIndex, x, null);
	}

	/**
	 * setTimestamp Method
	 */
	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException {
		// With a null calendar, no zone offset is appended.
		setTimestamp(parameterIndex, x, null);
	}

	// -----------------------------------------------------------------------
	// Streams
	// -----------------------------------------------------------------------
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		// Large ASCII streams are sent as a character stream; 
		// setCharacterStream decides how to send them based on the length.
		
		if ((conOptions.isLobSupported()) && (length > 64000)) {
			// This block runs only for long streams on LOB-capable connections. Shorter streams,
			// or any stream on other connections, go straight to setStream.
			try {
				if (x == null) {
					setNull(parameterIndex, Types.CHAR);
					return;
				}
				
				// available() must equal the declared length, otherwise error 252 with message
				// TJ216 is reported. An IOException from available() becomes error 253 with
				// message TJ217.
				if (x.available() != length) {
					ComUtil
						.ThrowExcp(
							252,
							ErrorMessage.Format3(ErrorMessage.messages.getString("TJ216"),
									"setAsciiStream",
									new Integer(x.available()).toString(),
									new Integer(length).toString()));
				}
			
			} catch (IOException ioe) {
				ComUtil
						.ThrowExcp(
							253,
					ErrorMessage.Format2(ErrorMessage.messages.getString("TJ217"),
							"setAsciiStream", ioe.getMessage()));
			}

			// The bytes are decoded as ASCII into characters. Because length is still above 64000,
			// setCharacterStream registers the reader as a LOB.
			setCharacterStream(parameterIndex, getReader(x, "ASCII"), length);
		} else {
			// " char" selects text handling in setStream, and "ASCII" is the charset used to
			// decode the bytes before re-encoding.
			setStream(parameterIndex, x, length, " char", "ASCII");
		}
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		// Large Unicode streams are read as UTF-8 and sent as a character stream.
		if ((conOptions.isLobSupported()) && (length > 64000)) {
			try {
				if (x == null) {
					// Here a null stream becomes a BINARY null, while setAsciiStream uses CHAR.
					setNull(parameterIndex, Types.BINARY);
					return;
				}
				
		
				if (x.available() != length) {
					ComUtil
						.ThrowExcp(
							252,
							ErrorMessage.Format3(ErrorMessage.messages.getString("TJ216"),
									"setUnicodeStream",
									new Integer(x.available()).toString(),
									new Integer(length).toString()));
				}
			
			} catch (IOException ioe) {
				ComUtil
						.ThrowExcp(
							253,
					ErrorMessage.Format2(ErrorMessage.messages.getString("TJ217"),
							"setUnicodeStream", ioe.getMessage()));
			}

			// Decoded as UTF-8 and bound through setCharacterStream, which stores it as a LOB
			// because length exceeds 64000.
			setCharacterStream(parameterIndex, getReader(x, "UTF8"), length);
		} else {
			setStream(parameterIndex, x, length, " char", "UTF8");
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		if ((conOptions.isLobSupported()) && (length > 64000)) {
			try {
				// Only the declared length is checked here. Null streams and the LOB registration
				// are both handled inside setStream.
				if ((x != null) && (x.available() != length)) {
					ComUtil
						.ThrowExcp(
							252,
							ErrorMessage.Format3(ErrorMessage.messages.getString("TJ216"),
									"setBinaryStream",
									new Integer(x.available()).toString(),
									new Integer(length).toString()));
				}
			
			} catch (IOException ioe) {
				ComUtil
						.ThrowExcp(
							253,
					ErrorMessage.Format2(ErrorMessage.messages.getString("TJ217"),
							"setBinaryStream", ioe.getMessage()));
			}
		}
		// A null code leaves the bytes exactly as read.
		setStream(parameterIndex, x, length, " byte", null);
	}

	// ------------------------------------------------------------------------
	// Reads at most length bytes of the stream into a VARCHAR or VARBYTE
	// parameter, or registers the stream as a LOB when it is large.
	// ------------------------------------------------------------------------
	private void setStream(int parameterIndex, InputStream x, int length,
			String kind, String code) throws SQLException {
		// Type stays 0 unless kind is " char" (code 449) or " byte" (code 692).
		int Type = 0;

		stmtParams.verify(parameterIndex);

		//Check if the VALUE is NULL and then set the parameter to NULL 		
		if (x == null) {
			setNull(parameterIndex, Types.VARCHAR);
			return;
		}

		try {
			// The declared length is kept. A stream that ends early is sent shorter, not
			// rejected.
			if (length < 0) {
				// A negative length is rejected with TJ166 before anything is read.
				throw new SQLException(
						"[NCR][Teradata JDBC Driver]:"
								+ ErrorMessage.Format1(ErrorMessage.messages
										.getString("TJ166"), length));
			} else if (length == 0) {
				// Zero length always ends with the parameter null. The empty value is bound first
				// and then replaced by setNull.
				if (kind == " char") {
					setString(parameterIndex, "");
					setNull(parameterIndex, Types.VARCHAR);
					return;
				} else if (kind == " byte") {
					setBytes(parameterIndex, new byte[] {});
					setNull(parameterIndex, Types.BINARY);
				}
				return;
			} else if ((length > 64000) && (conOptions.isLobSupported())) {
				// Add the stream as a LOB
				int lobId = stmtParams.addLob(x, length);
				// The bound value is the 4-byte LOB id under type code 405. The stream itself is
				// kept by stmtParams.addLob, and the data length is a fixed constant rather than
				// the stream length.
				stmtParams.setColDataLength(parameterIndex, 2097088000L);
				stmtParams.setParameter(parameterIndex, x, ByteConverter.putInt(lobId), 405);
				return;
			} else {
				if (kind == " char")
					Type = 449;
				else if (kind == " byte")
					Type = 692;
				// The buffer is sized to the declared length and read until it is full or the
				// stream ends.
				byte buffer[] = new byte[length];

				int total = 0;
				// The loop reads until the buffer is full or read returns -1. A declared length of
				// 10 with a 6-byte stream ends with total 6, and the buffer is then cut to 6
				// bytes.
				while (total < length) {
					int n = x.read(buffer, total, length - total);
					if (n < 0)
						break;
					total += n;
				}
				if (total < length) {
					byte[] shorter = new byte[total];
					System.arraycopy(buffer, 0, shorter, 0, total);
					buffer = shorter;
				}

				// Text is decoded with the source charset and re-encoded with the connection's
				// encoding, so the bound length can differ from both the declared length and the
				// bytes read.
				if (code != null && kind == " char") {
					buffer = new String(buffer, code).getBytes(conOptions
							.getURLParams().getJavaEnCoding());
				}
				byte[] contents;

				// Text gets a 2-byte length prefix like setString. Binary data is bound as raw
				// bytes with no prefix.
				if (Type == 449) {
					contents = new byte[buffer.length + 2];
					ByteConverter.putShort(contents, 0, (short) buffer.length);
					System.arraycopy(buffer, 0, contents, 2,
							buffer.length);
					
					stmtParams.setColDataLength(parameterIndex, buffer.length); 
					stmtParams.setParameter(parameterIndex, x, contents, Type);
				} else {
					contents = buffer;
					int contentsLen = contents.length;

					stmtParams.setColDataLength(parameterIndex, contentsLen); 
					stmtParams.setParameter(parameterIndex, x, contents, Type);	
				}
			}
		} catch (IOException ex) {
			// Read failures are rethrown as SQLException carrying only the IOException message.
			throw new SQLException(ex.getMessage());
		}

	}

	/**
	 * Wraps the stream in a reader for the given charset.
	 */
	public Reader getReader(InputStream x, String charset) throws SQLException {
		try {
			// An unsupported charset name is reported as error 251 with message TJ212.
			return new InputStreamReader(x, charset);
		} catch (java.io.UnsupportedEncodingException e) {
			ComUtil.ThrowExcp(251, ErrorMessage.Format1(
					ErrorMessage.messages.getString("TJ212"), charset));
		}
		return null;
	}

	// -----------------------------------------------------------------------
	// Objects
	// -----------------------------------------------------------------------
	/**
	 * setObject Method
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scale) throws SQLException {
		// This implementation does not honor the scale.
		setObject(parameterIndex, x, targetSqlType);
		return;
	}

	/**
	 * setObject Method
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		// A null value becomes a null of the requested target type.
		if (x == null) {
			setNull(parameterIndex, targetSqlType);
			return;
		}

		switch (targetSqlType) {
		// The first character's code becomes the byte. Boolean.TRUE prints as "true", giving 116,
		// and an empty string gives 0.
		case Types.BIT: {
			// The first character of the value is sent as a byte
			String s = x.toString();
			if (s.length() < 1)
				setByte(parameterIndex, (byte) 0);
			else
				setByte(parameterIndex, (byte) s.charAt(0));
			return;
		}

		case Types.TINYINT:
		case Types.SMALLINT:
			// Parsing uses Short.parseShort, so text out of the short range throws
			// NumberFormatException rather than SQLException.
			setShort(parameterIndex, Short.parseShort(x.toString()));
			return;

		case Types.BIGINT:
			setLong(parameterIndex, Long.parseLong(x.toString()));
			return;

		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY: {
			// Blobs shorter than 64000 are copied into a byte array sized to their length. Longer
			// ones are bound by locator through setBlob.
			if (x instanceof java.sql.Blob) {
				if (((Blob) x).length() < 64000){
				try {
					InputStream is = ((Blob) x).getBinaryStream();
					byte[] buffer = new byte[(int) ((Blob) x).length()];
					is.read(buffer);
					setBytes(parameterIndex, buffer);
				} catch (java.io.IOException e) {
					throw new SQLException(e.getMessage());
				}
			} else
				setBlob(parameterIndex, (java.sql.Blob) x);
			} else if (x instanceof byte[]) {
				// Cast will not fail because of conditional
				setBytes(parameterIndex, (byte[]) x);
			} else if (x instanceof Serializable) {
				// Any other Serializable value is bound as its Java serialization bytes.
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream os = new ObjectOutputStream(baos);
					os.writeObject(x);
					os.flush();
					setBytes(parameterIndex, baos.toByteArray());
				} catch (java.io.IOException e) {
					throw new SQLException(e.getMessage());
				}
			} else {
				// Values that are neither Blob, byte array nor Serializable are rejected with
				// TJ167.
				throw new SQLException("[NCR][Teradata JDBC Driver]:"
						+ ErrorMessage.messages.getString("TJ167"));
			}
			return;
		}
		case Types.BLOB: {
			if (x instanceof java.sql.Blob) {
				// A Blob is always bound by locator here, whatever its length.
				setBlob(parameterIndex, (java.sql.Blob) x);
			} else if (x instanceof byte[]) {
				// Cast will not fail because of conditional
				setBytes(parameterIndex, (byte[]) x);
			} else if (x instanceof Serializable) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream os = new ObjectOutputStream(baos);
					os.writeObject(x);
					os.flush();
					setBytes(parameterIndex, baos.toByteArray());
				} catch (java.io.IOException e) {
					throw new SQLException(e.getMessage());
				}
			} else {
				// Error TJ219 names the method and the rejected class.
				ComUtil.ThrowExcp(ErrorMessage.Format1(ErrorMessage.messages
						.getString("TJ219"), "setObject", x.getClass()
						.getName()));
			}
			return;
		}
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR: {
			// Any object is bound by its toString text.
			setString(parameterIndex, x.toString());
			return;
		}
		case Types.CLOB: {
			if (x instanceof java.sql.Clob) {
				setClob(parameterIndex, (java.sql.Clob) x);
			} else if (x instanceof byte[]) {
				// A byte[] is decoded with the platform default charset and sent as text.
				setString(parameterIndex, new String((byte[]) x));
			} else if (x instanceof Serializable) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream os = new ObjectOutputStream(baos);
					os.writeObject(x);
					os.flush();
					// Serialization bytes are decoded with the platform default charset and bound
					// as text.
					setString(parameterIndex, new String(baos.toByteArray()));
				} catch (java.io.IOException e) {
					throw new SQLException(e.getMessage());
				}
			} else {
				// Error TJ220 names the method and the rejected class.
				ComUtil.ThrowExcp(ErrorMessage.Format1(ErrorMessage.messages
						.getString("TJ220"), "setObject", x.getClass()
						.getName()));
			}
			return;
		}
		case Types.DATE:
		case Types.TIME: {
			String s = x.toString();
			String pattern;
			SimpleDateFormat simpleDateFormat;

			if (targetSqlType == Types.DATE)
				pattern = "yyyy-MM-dd";
			else
				pattern = "HH:mm:ss";

			try {
				// The text is parsed in the default locale with a yyyy-MM-dd or HH:mm:ss pattern.
				// Text that does not match raises ParseException, which is rethrown as
				// SQLException.
				simpleDateFormat = new SimpleDateFormat(pattern, Locale
						.getDefault());
				if (targetSqlType == Types.DATE)
					setDate(parameterIndex, new Date(simpleDateFormat
							.parse(s).getTime()));
				else
					setTime(parameterIndex, new Time(simpleDateFormat
							.parse(s).getTime()));
			} catch (java.text.ParseException e) {
				throw new SQLException(e.getMessage());
			}
			return;
		}
		case Types.TIMESTAMP: {
			// Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss[.f...] text and throws
			// IllegalArgumentException for anything else.
			setTimestamp(parameterIndex, Timestamp.valueOf(x.toString()));
			return;
		}

		case Types.REAL:
		case Types.FLOAT:
			// FLOAT goes through float precision before widening. "0.1" is therefore sent as
			// 0.10000000149011612.
			setFloat(parameterIndex, Float.valueOf(x.toString())
					.floatValue());
			return;

		case Types.DOUBLE:
			setDouble(parameterIndex, Double.valueOf(x.toString())
					.doubleValue());
			return;

		case Types.DECIMAL:
		case Types.NUMERIC:
			// The BigDecimal constructor accepts exponent forms, so a Double printing as 1.0E10
			// parses to 1.0E+10.
			setBigDecimal(parameterIndex, new BigDecimal(x.toString()));
			return;

		case Types.INTEGER:
			setInt(parameterIndex, Integer.parseInt(x.toString()));
			return;
		
		case Types.REF:
		case Types.STRUCT:
		case Types.JAVA_OBJECT:
		case Types.OTHER:
		case Types.DISTINCT:
		case Types.ARRAY:

			// Structured and user-defined types are rejected with TJ168.
			throw new SQLException("[NCR][Teradata JDBC Driver]:"
					+ ErrorMessage.messages.getString("TJ168"));
		default:
			// Any type code not listed above is reported as error 256 with message TJ306.
			ComUtil.ThrowExcp(256, ErrorMessage
					.Format1(ErrorMessage.messages.getString("TJ306"),
							targetSqlType));
		}
		return;
	}

	/**
	 * setObject Method
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		if (x == null) {
			// With no target type, a null value cannot be mapped, so it is rejected with TJ374.
			throw ErrorFactory.makeDriverJDBCException("TJ374");
		}
		// This implementation does not do any conversion.

		// If the argument is a primitive wrapper, the setXXX method
		// that accepts the underlying type is used.
		if (x instanceof Date) {
			// Dispatch follows the runtime class. java.sql.Date, Time and Timestamp each extend
			// java.util.Date separately, so the order of their checks does not change which setter
			// is chosen.
			setDate(parameterIndex, (Date) x);
		} else if (x instanceof String) {
			setString(parameterIndex, x.toString());
		} else if (x instanceof Short) {
			setShort(parameterIndex, ((Short) x).shortValue());
		} else if (x instanceof Long) {
			setLong(parameterIndex, ((Long) x).longValue());
		} else if (x instanceof Integer) {
			setInt(parameterIndex, ((Integer) x).intValue());
		} else if (x instanceof Byte) {
			setByte(parameterIndex, ((Byte) x).byteValue());
		} else if (x instanceof BigDecimal) {
			setBigDecimal(parameterIndex, (BigDecimal) x);
		} else if (x instanceof Boolean) {
			setBoolean(parameterIndex, ((Boolean) x).booleanValue());
		} else if (x instanceof java.sql.Time) {
			setTime(parameterIndex, (java.sql.Time) x);
		} else if (x instanceof java.sql.Timestamp) {
			setTimestamp(parameterIndex, (java.sql.Timestamp) x);
		} else if (x instanceof Float) {
			setFloat(parameterIndex, ((Float) x).floatValue());
		} else if (x instanceof Double) {
			setDouble(parameterIndex, ((Double) x).doubleValue());
		} else if (x instanceof java.sql.Blob) {
			setBlob(parameterIndex, (java.sql.Blob) x);
		} else if (x instanceof java.sql.Clob) {
			setClob(parameterIndex, (java.sql.Clob) x);
		} else if (x instanceof byte[]) {
			setBytes(parameterIndex, (byte[]) x);
		} else {
			// Classes not listed, such as Character or BigInteger, are reported as error 257 with
			// message TJ230.
			ComUtil.ThrowExcp(257, ErrorMessage
					.Format1(ErrorMessage.messages.getString("TJ230"), x
							.getClass().getName()));
		}

		return;
	}

	// -----------------------------------------------------------------------
	// Execute, Update, Abort, Set and batch methods
	// -----------------------------------------------------------------------
	/**
	 * execute Method
	 */
	public boolean execute() throws SQLException {
		stmtParams.buildStatement();
		return false;
	}

	/**
	 * execute Method
	 */
	public boolean execute(String sql) throws SQLException {
		// Since the PreparedStatement does not include sql as
		// parm this should throw a SQL exception
		throw new SQLException("[NCR][Teradata JDBC Driver]:"
				+ ErrorMessage.messages.getString("INVALID_METHOD"));
	}

	/**
	 * addBatch Method
	 */
	public void addBatch() throws SQLException {
		// Batching is not supported, and the call is rejected with TJ170.
		throw new SQLException("[NCR][Teradata JDBC Driver]:"
				+ ErrorMessage.messages.getString("TJ170"));
	}

	public void setCharacterStream(int parameterIndex, Reader x, int length)
			throws SQLException {

		byte[] charStreamByteArray = null;
		int type;

		stmtParams.verify(parameterIndex);

		// A null reader is checked before the length, so a null reader with a negative length
		// still binds null.
		if (x == null) {
			setNull(parameterIndex, Types.VARCHAR);
			return;
		} else if (length == 0) {
			setString(parameterIndex, "");
			return;
		} else if (length < 0) {
			throw new SQLException("[NCR][Teradata JDBC Driver]:"
					+ ErrorMessage.Format1(ErrorMessage.messages
							.getString("TJ171"), length));
		}

		// Short text, or any length when LOBs are unsupported, is read in full and bound under
		// code 449. Otherwise the reader is kept as a LOB under code 420.
		if (length <= 64000 || !conOptions.isLobSupported()) 
			type = 449;
		else
			type = 420;

		if (type == 449) {
			// The buffer holds the declared number of characters, so without LOB support a large
			// length allocates a buffer of that full size.
			char[] cbuf = new char[length];
			int i;
			try {
				// The buffer is filled by repeated reads. If the first read returns nothing, or
				// end of stream, the parameter is set to CHAR NULL.
				i = x.read(cbuf, 0, length);
				// The loop keeps reading until length characters are in hand or a read returns 0
				// or -1. A reader shorter than declared is bound with only what it gave.
				while (i > 0 && i < length) {
					int n = x.read(cbuf, i, length - i);
					if (n <= 0)
						break;
					i += n;
				}

				// A first read of -1 or 0 characters binds a CHAR null rather than an empty
				// string.
				if (i <= 0) {
					setNull(parameterIndex, Types.CHAR);
					return;
				} else {
					// Only the characters actually read are encoded.
					byte[] contents = new String(cbuf, 0, i).
							getBytes(conOptions.getURLParams().getJavaEnCoding());
					// From here length holds encoded bytes, not characters. For example, 3
					// characters that each encode to 2 bytes give 6, and 6 is both the prefix and
					// the recorded data length.
					length = contents.length;
					if (length == 0) {
						setString(parameterIndex, "");
						return;
					} else if (length < 0) {
						throw new SQLException("[NCR][Teradata JDBC Driver]:"
								+ ErrorMessage.Format1(
										ErrorMessage.messages
												.getString("TJ171"), length));
					}

					charStreamByteArray = new byte[length + 2];
					ByteConverter.putShort(charStreamByteArray, 0,
							(short) length);
					System.arraycopy(contents, 0, charStreamByteArray, 2,
							contents.length);
				}
			} catch (IOException ioe) {
				throw new SQLException(ioe.getMessage());
			}
			stmtParams.setColDataLength(parameterIndex, length);
		} else {
			//Add the character stream as a LOB
			int lobId = stmtParams.addLob(x, length);
			// As in setStream, the LOB id is the bound value and the data length is the fixed LOB
			// constant.
			stmtParams.setColDataLength(parameterIndex, 2097088000L);
			charStreamByteArray = ByteConverter.putInt(lobId);
			type = 420;
		}

		stmtParams.setParameter(parameterIndex, x, charStreamByteArray, type);
		return;
	}

	// -----------------------------------------------------------------------
	// 2.0 JDBC methods (Blob, Clob, etc. etc. etc.):
	// -----------------------------------------------------------------------

	/**
	 * Set a REF.
	 */
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		throw new SQLException("[NCR][Teradata JDBC Driver]:"
				+ ErrorMessage.messages.getString("TJ172"));
	}

	/**
	 * Set a BLOB.
	 */
	public void setBlob(int parameterIndex, java.sql.Blob x)
			throws SQLException {
		byte[] byteArray;

		// The BLOB is bound by its locator bytes, prefixed with their length, under type code 409.
		byteArray = getLocatorWithLength(((Blob) x).getLocator());

		stmtParams.setColDataLength(parameterIndex, 2097088000L);
		stmtParams.setParameter(parameterIndex, x, byteArray, 409);
		return;
	}

	/**
	 * Set a CLOB.
	 */
	public void setClob(int parameterIndex, java.sql.Clob x)
			throws SQLException {
		byte[] byteArray;

		// The CLOB is bound the same way as a BLOB, but under type code 425.
		byteArray = getLocatorWithLength(((Clob) x).getLocator());

		stmtParams.setColDataLength(parameterIndex, 2097088000L);
		stmtParams.setParameter(parameterIndex, x, byteArray, 425);
		return;
	}

	/*
	 * Return new formatted locator with length prepended.
	 */
	private byte[] getLocatorWithLength(byte[] locator) {
		byte[] temp;

		// The locator length is written as 2 big-endian bytes before the locator. A 26-byte
		// locator is prefixed with 0x00 0x1A.
		int tmpLen = locator.length;
		temp = new byte[tmpLen + 2];
		temp[1] = (byte) (tmpLen & 255);
		temp[0] = (byte) (tmpLen >> 8);
		System.arraycopy(locator, 0, temp, 2, tmpLen);

		return temp;
	}

	/**
	 * Set an ARRAY.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw new SQLException("[NCR][Teradata JDBC Driver]:"
				+ ErrorMessage.messages.getString("TJ174"));
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// If a PreparedStatement object is used for an insert or update where
		// Implicit types for parameters are used, then this method doesnot
		// return meta data

		throw new SQLException("[NCR][Teradata JDBC Driver]:"
				+ ErrorMessage.messages.getString("TJ175"));
	}

	/**
	 * setDate Method
	 */
	public void setDate(int parameterIndex, java.sql.Date x, java.util.Calendar cal)
			throws SQLException {
		// The calendar is ignored, so a date is bound the same way with or without one.
		setDate(parameterIndex, x);
	}

	/**
	 * setTime Method
	 */
	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {
      
        stmtParams.verify(parameterIndex);

        if (x == null) { 
    		setNull(parameterIndex, Types.TIME);
            return;
        }    

		// Time.toString gives hh:mm:ss with no fraction, so any fractional digits added below are
		// always zeros.
		StringBuffer buffer = new StringBuffer(x.toString());
		int scale = conOptions.getURLParams().getTimeNano();
		
		// A scale of -1 adds nothing and records no precision. Scale 0 adds no dot but still
		// records precision 0. Scale 3 appends ".000".
		if (scale != -1) {
			if (scale > 0) {
				buffer.append(".");
			}
			for (int i=0; i < scale; i++) {
				buffer.append("0");
			}
	        stmtParams.setParameterPrecision(parameterIndex, scale);
		} 
		

        // The zone suffix comes from getTimeZone, for example "+05:30".
        if (cal != null) 
            buffer.append(getTimeZone(cal));


	    //Store as varchar
		byte[] value = setChar(parameterIndex, buffer.toString());
        // setChar has already recorded the byte length. The text is bound under type code 452
        // without a length prefix.
        stmtParams.setParameter(parameterIndex, x, value, 452);
        return;
	}

	/**
	 * setTimestamp Method
	 */

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		
			
        stmtParams.verify(parameterIndex);

        if (x == null) { 
    		setNull(parameterIndex, Types.TIMESTAMP);
            return;
        }    

		int nanos = x.getNanos();		
		String s = x.toString();
		// Timestamp.toString always has a fraction (at least ".0"), so dateTime keeps everything
		// up to and including the last dot.
		String dateTime = s.substring(0, s.lastIndexOf('.') + 1);
		int scale = conOptions.getURLParams().getTimestampNano ();
		String nanoStr = getNanoString(nanos, scale);
		 
		int dateTimeLen = dateTime.length();
		// An empty fraction string removes the trailing dot, so the text ends at the seconds.
		if (nanoStr.length() > 0) {
 			dateTime = dateTime.concat(nanoStr);
		} else {
			if (dateTime.charAt(dateTimeLen-1) == '.')
				dateTime = dateTime.substring(0, dateTimeLen-1);
		}

		if (cal != null) 
			dateTime = dateTime.concat(getTimeZone(cal));
		

		//Store as varchar
		byte[] value = setChar(parameterIndex, dateTime);
        stmtParams.setParameter(parameterIndex, x, value, 452);

        //Since we put TIMESTAMP as VARCHAR, we have to return the data as varchar
        //Note that we have also handled the defaul length here, when scale is -1.
        stmtParams.setParameterPrecision(parameterIndex, (scale == -1 ?  nanoStr.length() : scale));
        // The recorded precision is the configured scale or, when the scale is -1, the number of
        // fraction digits actually sent.
        return;
	}


	/**
	 * Builds fraction-of-second digits from the nanoseconds. nullCount is the number of leading
	 * zeros. Values with more than five leading zeros (below 10000 nanoseconds) become 0. The
	 * scale pads or trims the digits, and the result is truncated, not rounded.
	 */
	private final String getNanoString(int nanos, int scale) {
		
		int nullCount=0;
		int i, len;

		// 1230000 nanoseconds has 7 digits, so there are 2 leading zeros. 500 nanoseconds would
		// need 6, so it is treated as 0.
		if (nanos != 0){
			int dec = 9;
			len = String.valueOf(nanos).length();
			dec = dec - len;
			if (dec > 5) {
				nanos = 0;
				nullCount = 0;
			} else 
				nullCount = dec;
		} 
		
		int dec;
		String str = String.valueOf(nanos);
				
		// With a scale, dec is the index of the last digit kept. Scale 6 with 5000000 nanoseconds
		// gives dec 3, so "5000" plus 2 leading zeros makes "005000". Scale 3 with 0 pads "0" to
		// "000".
		if (scale != -1) {
			int strLen = str.length();
			if ((strLen + nullCount) < scale) {
				int nullCountSc = scale - strLen;
				for (i = 0; i < nullCountSc; i++) {
					str = str.concat("0");
				}
			} 
			if (scale < nullCount) 
				nullCount = scale;
			
			dec = scale - nullCount - 1;
		} else {
			// Without a scale, trailing zeros are dropped. 123000000 gives dec 2 and "123". Zero
			// gives dec -1, so the result is empty.
			for (i = str.length() - 1; i >=0 && str.charAt(i) == '0'; i--);
			dec = i;
		}
		

		// ----------------------------------------------------------------------------
		// regardless of what scale says, we can't exceed 5 decimal places for the
		// fractioanl seconds.  So check if that number of trailing zeros + the number
		// of decimal places desired is > 5.  If so, reduce the number of decimals.
		// ----------------------------------------------------------------------------
		if ((dec + nullCount) > 5) 
			dec = 5 - nullCount;
		
		// Because dec is an index, the cap of 5 allows up to six digits in all: 123456789
		// nanoseconds with no scale gives "123456".
		str = str.substring(0, dec + 1);
		StringBuffer buf = new StringBuffer(str); 
		for (i = 0; i < nullCount; i++)
			buf.insert(0, '0');
		
		return buf.toString();

	}


	/**
	 * Formats the calendar zone's raw offset, which excludes daylight saving time, as a sign
	 * followed by hh:mm.
	 */
	public static final String getTimeZone(Calendar cal) {
		StringBuffer buf = new StringBuffer(6);
		// An offset of 330 minutes gives "+05:30". An offset of -300 gives "-05:00", because hours
		// and minutes are made positive and the sign is added separately.
		int offset = cal.getTimeZone().getRawOffset() / 60000;
		int min = offset % 60 * ((offset < 0) ? -1 : 1);
		int hr = offset / 60 * ((offset < 0) ? -1 : 1);
		char sign = offset < 0 ? '-' : '+';

		buf.append(sign);
		if (hr < 10)
			buf.append('0');
		buf.append(String.valueOf(hr)).append(':');
		if (min < 10)
			buf.append('0');
		buf.append(String.valueOf(min));

		return buf.toString();
	}

	/**
	 * Re-set the StatementParameters object to the parameter. Used internally.
	 */
	protected void setStatementParams(StatementParameters stmtParams) {
		// Replaces the object that every setter here writes to. It does not call the superclass
		// method.
		this.stmtParams = stmtParams;
	}

	/**
	 * Return the StatementParameters object. Used internally.
	 */
	protected StatementParameters getStatementParams() {
		return this.stmtParams;
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		ComUtil.ThrowExcp(254, ErrorMessage.Format2(
				ErrorMessage.messages.getString("TJ215"), "TeraPrepareStatement",
				"setURL"));
	}

	/**
	 * @return Returns a ParameterMetaData object that provies access to
	 * the type, precision and scale of the SQL parameters for the statement. 
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		// A new metadata object wrapping this statement is returned on each call.
		return new TeraParameterMetaData(this);
	}

	/**
	 * @return Returns a FullContentMetadataItem of the specified parameter index if
	 * it's available.
	 */
	protected FullContentMetadataItem getParameterMarkerMetaData(int param) throws SQLException {
		// Indexes are 1-based. With no metadata it returns null, and an index outside 1..length
		// raises TJ169; for example, index 4 with three markers.
		if (parmArray == null)
			return null;
		if (param < 1 || param > parmArray.length)
			throw ErrorFactory.makeDriverJDBCException("TJ169", Integer.toString(param));
		return parmArray[param-1];
	}
	/**
	 * Sets the parameter marker metadata for the query.
	 */
	protected void setParameterMarkerMetaData(ArrayList list) {
		// A null list leaves any earlier array unchanged. Each element is cast to
		// FullContentMetadataItem while being copied.
		if (list == null)
			return;
		int size = list.size();
		parmArray = new FullContentMetadataItem[size];
		for (int i =0; i < size; i++)
			parmArray[i] = (FullContentMetadataItem) list.get(i);
	}

	/**
	 * @return number of parameters in the statement
	 */
	protected int getNumberOfParameters() {
		// Returns 0 when no marker metadata has been set, even if the SQL text contains markers.
		return (parmArray == null)? 0 : parmArray.length;
	}

	protected boolean hasParameterMetaData() {
		return (parmArray != null);
	}
	
}
