/*
 * Buffers rows of parameter values and sends them to the database in packets over a FastLoad
 * connection, acting as a JDBC PreparedStatement whose only supported setters take int, double or
 * float, String, BigDecimal, Date and Time values. The setters put values into workingRow, keyed
 * by parameter index. addBatch checks that row against the first batched row and snapshots it into
 * batchedRows. executeBatch then loops initPacket, initIndicData, initResp, sendPacket and
 * receivePacket, each pass packing as many rows as fit into one packet and counting the rows the
 * replies report as loaded. Most other JDBC calls either raise an unsupported-feature error or
 * return fixed defaults.
 */
package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.ComUtil;
import com.norsarel.teradata.PreparedParameter;
import com.norsarel.teradata.PreparedStatementJDBC4;
import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.parcel.ErrorParcel;
import com.norsarel.teradata.jdbc_4.parcel.FailureParcel;
import com.norsarel.teradata.jdbc_4.parcel.IndicDataParcel;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.parcel.ResponseParcel;
import com.norsarel.teradata.jdbc_4.parcel.SuccessParcel;
import com.norsarel.teradata.jdbc_4.util.ByteConverter;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.Errors;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

public class FastLoadPreparedStatement implements PreparedStatementJDBC4 {

	/**
	 * Supplies session settings, packets, I/O and the log; close() on this statement leaves it
	 * open.
	 */
	private FastLoadConnection con = null;
	/**
	 * Parameter values for the row being built, keyed by 1-based index; the sorted map lets
	 * addBatch read them in index order.
	 */
	private TreeMap<Integer,Object> workingRow = new TreeMap<Integer,Object>();
	/**
	 * Rows added by addBatch, each an Object[] in parameter order; the first row fixes the column
	 * count, classes and decimal scales that the later rows must match.
	 */
	private ArrayList batchedRows = new ArrayList();
	/**
	 * Sum of success-parcel activity counts for the current executeBatch call; it sizes the
	 * returned array.
	 */
	private int numBatchedRowsLoadedSuccessfully = 0;
	/**
	 * Cap on decimal digits, checked in setBigDecimal and sent as the precision of every
	 * BigDecimal value.
	 */
	private int maxDecimalPrecision = 18;

/*
* a way to statically cache Class objects
*/
static Class classDouble; 	// = Class "java.lang.Double";
/**
 * Each is null until first needed; the ternaries in initPreparedParameter and addBatch test the
 * field and fill it through classForName in one expression.
 */
static Class classInteger;	// = Class "java.lang.Integer";
static Class classString; 	// = Class "java.lang.String";
static Class classBigDecimal; 	// = Class "java.math.BigDecimal";
static Class classSqlDate; 	// = Class "java.sql.Date";
static Class classSqlTime; 	// = Class "java.sql.Time";
	
	public FastLoadPreparedStatement(FastLoadConnection con) throws SQLException {
		this.con = con;
	}

	/**
	 * Guard that most public methods run first: TJ408 when the connection is closed, TJ409 once
	 * close() has nulled the row holders.
	 */
	private void abortIfClosed() throws SQLException {
		if (con.isClosed()) throw ErrorFactory.makeDriverJDBCException("TJ408");
		if (workingRow == null || batchedRows == null) {
			throw ErrorFactory.makeDriverJDBCException("TJ409");
		}
	}
	
	/**
	 * Only the lower bound is checked here; a gap in the indexes is caught by addBatch, and a
	 * differing count by the first-row comparison.
	 */
	private void abortIfIndexNotValid(int parameterIndex) throws SQLException {
		if (parameterIndex <= 0) throw ErrorFactory.makeDriverJDBCException("TJ411", parameterIndex);
	}

	/**
	 * Resets the reused packet and fills its header from the connection. It must run before
	 * initIndicData, whose fit check measures from the buffer position after the header.
	 */
	private void initPacket(TDPacket packet) throws SQLException {
		packet.clear();
		packet.newLanHeader();
		packet.setInitParcelPosition();
		packet.setHostCharSet(con.getTdSessionCharSetCode());
		packet.setSessionNumber(con.getSessionNum());
		packet.setAuthentication(con.getAuthenticationNonce());
		packet.setLANKind((byte) 5);
		packet.setRequestNumber(con.getRequestNum());
	}

	
	private int initIndicData(TDPacket packet, int currentRow) throws SQLException {
		/*
		 * The null indicator array is reused and cleared for every row.
		 * Then, for each column in the row, initialize the parameter and set the null indicator.
		 * Rows are added to the packet until the next one no longer fits.
		*/
		int length = ((Object[])batchedRows.get(0)).length;
		// One bit per column, rounded up to whole bytes: 10 columns need (10 + 7) / 8 = 2 bytes.
		byte [] nullIndicatorBits = new byte[(length + 7) / 8];
		PreparedParameter[] parameters = new PreparedParameter[length];
		// The parameter objects are allocated once and refilled for each row by
		// initPreparedParameter.
		for (int i = 0; i < parameters.length; i++) parameters[i] = new PreparedParameter(4);
		int newLength = 0;
		boolean isFirstParcelAdded = true;
		// The size of a response parcel is measured up front so that room stays free for the one
		// initResp appends after the data parcels.
		int respSize = (new ResponseParcel(con.getCharSet(), con.getLog())).toStream().limit();
		
		// The loop breaks at the first row that does not fit, so currentRow keeps pace with i. The
		// value returned is the index of the first row left for the next packet, or
		// batchedRows.size() when every row is in.
		for (int i = currentRow; i < batchedRows.size(); i++) {
			for (int j = 0; j < nullIndicatorBits.length; j++) {
				nullIndicatorBits[j] = 0;
			}
			// The data length starts with the indicator bytes, and each encoded parameter adds its
			// own length.
			newLength = nullIndicatorBits.length;
			Object[] workingRow = (Object[])batchedRows.get(i);
			
			for (int j = 0; j < parameters.length; j++) {
				initPreparedParameter(parameters[j], workingRow[j], j + 1, i + 1);
				newLength += parameters[j].getLength();
				if (parameters[j].isNullValue()) {
					// (j + 8) / 8 - 1 equals j / 8, and the mask counts from the high bit, so
					// column 10 (j = 9) sets 0x40 in the second byte.
					nullIndicatorBits[(j + 8) / 8 - 1] |= (byte) (1 << (7 - (j % 8)));
				}
			}
			
			IndicDataParcel dataParcel = new IndicDataParcel(newLength, con.getCharSet(), con.getLog());
			dataParcel.setParameters(parameters);
			dataParcel.setNullIndicatorBits(nullIndicatorBits);
			// The parcel is serialized to get its real size before deciding whether it fits.
			int dataParcelSize = dataParcel.toStream().limit();
			
			// The room left is the fixed packet limit minus what the header and earlier parcels
			// already use, minus the reserved response parcel.
			if (dataParcelSize <= (65156 - packet.getBuffer().position() - respSize)) {
				packet.addParcel(dataParcel);
				if (isFirstParcelAdded) {
					isFirstParcelAdded = !isFirstParcelAdded;
				}
				currentRow++;
			}
			else {
				// A row too large for a packet that holds no data parcel yet can never be sent, so
				// it fails with TJ421, giving its 1-based row number, its size and the room
				// available. Otherwise the row waits for the next packet.
				if (isFirstParcelAdded) {
					throw ErrorFactory.makeDriverJDBCException("TJ421", i + 1, dataParcelSize,
							(65156 - packet.getBuffer().position() - respSize));
				}
				else {
					break;
				}
			}
		}
		return currentRow;
	}

	/**
	 * Encodes one value by its runtime class into the bytes, type code, precision and scale held
	 * by param. paramIndex and rowNum are 1-based and used only in error messages. Classes are
	 * tested in a fixed order, and any other class fails with TJ417.
	 */
	private void initPreparedParameter(PreparedParameter param, Object obj, int paramIndex, int rowNum) throws SQLException {
		if (((classDouble == null) ? classDouble = classForName("java.lang.Double") : classDouble).isInstance(obj)) {
			param.setNewValues(obj, ByteConverter.putDouble(((Double)obj).doubleValue()),
				481, false, 0, 0);
		}
		else if (((classInteger == null) ? classInteger = classForName("java.lang.Integer") : classInteger).isInstance(obj)) {
			param.setNewValues(obj, ByteConverter.putInt(((Integer)obj).intValue()),
				497, false, 0, 0);
		}
		else if (((classString == null) ? classString = classForName("java.lang.String") : classString).isInstance(obj)) {
			try {
				byte[] b = ((String)obj).getBytes(con.getURLParameters().getJavaEnCoding());
				// The limit applies to encoded bytes, not characters: 40000 characters that encode
				// to two bytes each give 80000 bytes and fail with TJ410.
				if (b.length > 64000) throw ErrorFactory.makeTDDataTruncation("TJ410", paramIndex, true, false, b.length, 64000, rowNum);
				// For example, "abc" in a single-byte encoding becomes 5 bytes: the length 3, then
				// the three character bytes.
				byte[] b2 = new byte[b.length + 2];
				/* Because we are loading into VARCHAR or VARCHAR UNICODE columns, the first two bytes of b2
				* must contain the length of the string.
				*/
				ByteConverter.putShort(b2, 0, (short) b.length);
				System.arraycopy(b, 0, b2, 2, b.length);
				param.setNewValues(obj, b2, 449, false, 0, 0);
			}
			catch (UnsupportedEncodingException e) {
				// An encoding name the JVM cannot resolve is reported with the column, the row and
				// the encoding, keeping the original exception as the cause.
				SQLException sqle = ErrorFactory.makeDriverJDBCException("TJ418",
					String.valueOf(paramIndex), String.valueOf(rowNum), con.getURLParameters().getJavaEnCoding());
				sqle.initCause(e);
				throw sqle;
			}
		}
		else if (((classBigDecimal == null) ? classBigDecimal = classForName("java.math.BigDecimal") : classBigDecimal).isInstance(obj)) {
			int decScale = 0;
			BigDecimal bigDec = (BigDecimal) obj;
			// A nonzero value becomes its unscaled integer: 12.345 has scale 3 and is sent as
			// 12345 with scale 3. Zero is sent as 0 with scale 0, whatever its own scale.
			if (bigDec.compareTo(new BigDecimal(0)) != 0) {
				decScale = bigDec.scale();
				bigDec = bigDec.movePointRight(decScale);
			}
			// setBigDecimal already rejected values with more digits than maxDecimalPrecision, and
			// that cap is what is sent as the precision.
			param.setNewValues(obj, ByteConverter.putLong(bigDec.longValue()), 485,
				false, maxDecimalPrecision, decScale);
		}
		else if (((classSqlDate == null) ? classSqlDate = classForName("java.sql.Date") : classSqlDate).isInstance(obj)) {
			// Date.toString yields yyyy-mm-dd, so fixed substrings give year, month and day,
			// packed as (year - 1900) * 10000 + month * 100 + day. Year 2000 contributes 1000000,
			// month 12 adds 1200 and day 31 adds 31; years before 1900 go negative.
			String strDate = ((Date)obj).toString();

			int yyyy = (Integer.valueOf(strDate.substring(0, 4)).intValue() - 1900);
			int mm = (Integer.valueOf(strDate.substring(5, 7)).intValue() * 100);
			int dd = (Integer.valueOf(strDate.substring(8, 10)).intValue());
			param.setNewValues(obj, ByteConverter.putInt((yyyy * 10000) + mm + dd), 497, false, 0, 0);
		}
		else if (((classSqlTime == null) ? classSqlTime = classForName("java.sql.Time") : classSqlTime).isInstance(obj)) {
			// Time.toString gives hh:mm:ss, sent as bytes in the platform default charset rather
			// than the session encoding used for strings.
			param.setNewValues(obj, ((Time)obj).toString().getBytes(), 452, false, 0, 0);
		}
		else {
			throw ErrorFactory.makeDriverJDBCException("TJ417",
				String.valueOf(paramIndex), String.valueOf(rowNum), obj.getClass().getName());
		}
	}
	
	/**
	 * Appended after the data parcels. Its serialized size is what initIndicData reserved, and
	 * 65104 is passed as the maximum reply message size.
	 */
	private void initResp(TDPacket packet) throws SQLException {
		ResponseParcel respParcel = new ResponseParcel(con.getCharSet(), con.getLog());
		respParcel.setMaxMsgSize(65104);
		packet.addParcel(respParcel);
	}
	
	/**
	 * Finalizes the packet with toStream, logs it and writes it under the connection's write lock.
	 * The packet is marked encrypted only when data encryption is on and an authentication method
	 * is set.
	 */
	private void sendPacket(TDPacket packet) throws SQLException {
		if (con.getEncryptData() && con.getAuthMethod() != null) {
			packet.setEncrypted();
		}
		packet.toStream();
		con.getLog().debug(packet.getBuffer());
		con.getLog().debug("LAN Header request number: " + packet.getRequestNumber());
		
		TDNetworkIOIF io = null;

		try {
			io = con.getIO();
			io.acquireWriteLock();
			packet.getBuffer().writeStream(io, con.getTeraEncrypt());
		} finally {
			// The lock is released even when the write fails, but only if getIO returned an object
			// to release.
			if (io != null) io.releaseWriteLock();
		}
	}

	/**
	 * Reuses the sent packet's buffer for the reply: it clears the buffer, reads one response
	 * under the read lock, then walks the parcels. Success parcels add their activity count to
	 * numBatchedRowsLoadedSuccessfully, which executeBatch resets once per batch, so the counts
	 * add up across packets.
	 */
	private void receivePacket(TDPacket packet) throws SQLException {
		packet.clear();
		packet.newLanHeader();
		
		TDNetworkIOIF io = null;

		try {
			io = con.getIO();
			io.acquireReadLock();
			packet.getBuffer().readStream(io, con.getTeraEncrypt());
		} finally {
			if (io != null) io.releaseReadLock();
		}
		
		packet.initParcelFactory(con.getCharSet());
		
		Parcel parcel = null;
		while ((parcel = packet.nextParcel()) != null) {
			con.getLog().debug("Parcel flavor: " + parcel.getFlavor());
			switch (parcel.getFlavor()) {
				// End-of-request is the only normal exit; counts from success parcels read earlier
				// in this reply are kept.
				case Parcel.PCLENDREQUEST:
					return;
				
				case Parcel.PCLSUCCESS:
					SuccessParcel successParcel = (SuccessParcel) parcel;
					numBatchedRowsLoadedSuccessfully += successParcel.getActivityCount();
					break;
				
				// Failure and error parcels both become an SQLException carrying the database
				// message, its code and an SQLState mapped from that code; executeBatch wraps it
				// as a BatchUpdateException.
				case Parcel.PCLFAILURE:
					FailureParcel failureParcel = (FailureParcel) parcel;
					con.getLog().debug("Received Failure parcel: " + failureParcel.getMsg());
					throw new SQLException("[NCR] [Teradata DBMS] : " + failureParcel.getMsg(),
						Errors.getSQLState(failureParcel.getCode()), failureParcel.getCode());
				
				case Parcel.PCLERROR:
					ErrorParcel errorParcel = (ErrorParcel) parcel;
					con.getLog().debug("Received Error parcel: " + errorParcel.getMsg());
					throw new SQLException("[NCR] [Teradata DBMS] : " + errorParcel.getMsg(),
						Errors.getSQLState(errorParcel.getCode()), errorParcel.getCode());
				
				// Any other parcel flavor is rejected with TJ419.
				default:
					con.getLog().error("Parcel flavor " + parcel.getFlavor() + " is not supported!");
					throw ErrorFactory.makeDriverJDBCException("TJ419", Integer.toString(parcel.getFlavor()));
			}
		}
		// Running out of parcels without an end-request parcel is reported as an I/O error, TJ420.
		con.getLog().error("Did not receive an expected parcel from the database!");
		throw ErrorFactory.makeIoJDBCException("TJ420", "FastLoadPreparedStatement.receivePacket", con.getIO(), null, con.getLog());
	}

	/**
	 * Snapshots the current parameter values as one row. workingRow is not cleared here, so values
	 * carry over to the next row until they are replaced or clearParameters is called.
	 */
	public void addBatch() throws SQLException {
		abortIfClosed();
		
		if (workingRow.size() == 0) throw ErrorFactory.makeDriverJDBCException("TJ412");
		
		// Ensure all parameters are set. The iterator gives a list in ascending index order.
		Object[] workingRowArray = workingRow.values().toArray();
		// Map keys are unique, so keys 1 to the entry count are all present only when the indexes
		// run without a gap from 1. Setting indexes 1 and 3 gives two entries, key 2 is missing,
		// and TJ414 reports index 2.
		for (int i = 0; i < workingRowArray.length; i++) {
			if (!workingRow.containsKey(i + 1)) {
				throw ErrorFactory.makeDriverJDBCException("TJ414", i + 1);
			}
		}
		
		// Every later row must match the first batched row in column count (TJ413), in the class
		// of each column (TJ415) and, for BigDecimal columns, in scale (TJ423), so all rows share
		// one layout.
		if (batchedRows.size() > 0) {
			Object[] firstRow = (Object[]) batchedRows.get(0);
			if (workingRowArray.length != firstRow.length) {
				throw ErrorFactory.makeDriverJDBCException("TJ413",
						firstRow.length, workingRowArray.length);
			}
			
			for (int i = 0; i < workingRowArray.length; i++) {
				if (!workingRowArray[i].getClass().isInstance(firstRow[i])) {
					throw ErrorFactory.makeDriverJDBCException("TJ415",
							String.valueOf(i + 1), firstRow[i].getClass().getName(),
							workingRowArray[i].getClass().getName());
				}
				if (((classBigDecimal == null)
					? classBigDecimal = classForName("java.math.BigDecimal") : classBigDecimal)
						.isInstance(firstRow[i])
					&& ((BigDecimal)firstRow[i]).scale() != ((BigDecimal)workingRowArray[i]).scale()) {
					throw ErrorFactory.makeDriverJDBCException("TJ423",
						(i + 1), ((BigDecimal)firstRow[i]).scale(),
						((BigDecimal)workingRowArray[i]).scale());
				}
			}
		}
		batchedRows.add(workingRowArray);
	}

	/**
	 * Drops only the current row's values; rows already added by addBatch stay.
	 */
	public void clearParameters() throws SQLException {
		abortIfClosed();
		workingRow.clear();
	}

	/**
	 * Single-statement execution is not offered: rows are sent only through addBatch and
	 * executeBatch, and calls like this fail with TJ406.
	 */
	public boolean execute() throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public ResultSet executeQuery() throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public int executeUpdate() throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	/**
	 * Setters for types this statement cannot encode fail with TJ406 after the closed check.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	/**
	 * Checks the value before storing it. A negative scale is first raised to 0 by
	 * movePointRight(0): 1.2E+3 (scale -1) becomes 1200 with scale 0. The precision is then the
	 * count from ComUtil.getSignificantDigits plus the scale, and more than maxDecimalPrecision
	 * fails with TJ422.
	 */
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		abortIfClosed();
		abortIfIndexNotValid(parameterIndex);
		
		// A null is passed to setNull, which raises TJ406 in this class.
		if (x == null) {
			setNull(parameterIndex, Types.DECIMAL);
		}
		else {
			int decScale = x.scale();
			if (decScale < 0) {
				x = x.movePointRight(0);
				decScale = x.scale();
			}
			int precision = ComUtil.getSignificantDigits(x) + decScale;
			if (precision > maxDecimalPrecision) throw ErrorFactory.makeTDDataTruncation("TJ422", parameterIndex,
				true, false, precision, maxDecimalPrecision);
			
			workingRow.put(new Integer(parameterIndex), x);
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	/**
	 * Stores the Date as given; the packed integer is built per row in initPreparedParameter
	 * during executeBatch.
	 */
	public void setDate(int parameterIndex, Date x) throws SQLException {
		abortIfClosed();
		abortIfIndexNotValid(parameterIndex);
		
		if (x == null) {
			setNull(parameterIndex, Types.DATE);
		}
		else {
			workingRow.put(new Integer(parameterIndex), x);
		}
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	/**
	 * Boxing as Double selects the double encoding in initPreparedParameter; setFloat widens its
	 * value and lands here too.
	 */
	public void setDouble(int parameterIndex, double x) throws SQLException {
		abortIfClosed();
		abortIfIndexNotValid(parameterIndex);
		
		workingRow.put(new Integer(parameterIndex), new Double(x));
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		setDouble(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		abortIfClosed();
		abortIfIndexNotValid(parameterIndex);

		workingRow.put(new Integer(parameterIndex), new Integer(x));
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	/**
	 * This statement does not accept nulls; the setters route a null value here.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setRef(int i, Ref x) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	/**
	 * Strings are stored as given; encoding and the 64000-byte limit are applied per row in
	 * initPreparedParameter.
	 */
	public void setString(int parameterIndex, String x) throws SQLException {
		abortIfClosed();
		abortIfIndexNotValid(parameterIndex);
		
		if (x == null) {
			setNull(parameterIndex, Types.VARCHAR);
		}
		else {
			workingRow.put(new Integer(parameterIndex), x);
		}
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		abortIfClosed();
		abortIfIndexNotValid(parameterIndex);
		
		if (x == null) {
			setNull(parameterIndex, Types.TIME);
		}
		else {
			workingRow.put(new Integer(parameterIndex), x);
		}
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	/**
	 * The SQL-text variants fail with TJ407, since the statement only loads batched parameter
	 * rows.
	 */
	public void addBatch(String sql) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ407");
	}

	/**
	 * Only checks that the statement is open.
	 */
	public void cancel() throws SQLException {
		abortIfClosed();
		return;
	}

	/**
	 * Drops all batched rows but keeps the current parameter values.
	 */
	public void clearBatch() throws SQLException {
		abortIfClosed();
		batchedRows.clear();
	}

	public void clearWarnings() throws SQLException {
		abortIfClosed();
		return;
	}

	public void close() throws SQLException {
		/* Only the local resources are cleared out.
		 * Any later use of the statement is detected by abortIfClosed().
		*/
		workingRow = null;
		// After this, isClosed returns true and each method that calls abortIfClosed fails with
		// TJ409; the connection stays open.
		batchedRows = null;
	}

	public boolean execute(String sql) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ407");
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ407");
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ407");
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ407");
	}

	/**
	 * Sends the whole batch, one packet per pass: each pass rebuilds the header, packs rows from
	 * currentNumberOfRows until the packet is full, appends the response parcel, sends, and reads
	 * the reply before the next pass. Returns one 1 per row the database reported as loaded:
	 * activity counts of 300 and 200 over two packets give 500 ones.
	 */
	public int[] executeBatch() throws SQLException {
		abortIfClosed();

		TDPacket packet = null;
		numBatchedRowsLoadedSuccessfully = 0;
		
		try {
			// An empty batch fails with TJ416, which the catch below also wraps, as a
			// BatchUpdateException with no counts.
			if (batchedRows.size() == 0) throw ErrorFactory.makeDriverJDBCException("TJ416");
			packet = con.getPacket();
			int currentNumberOfRows = 0;
			
			// Each pass either advances currentNumberOfRows by at least one row or throws, so the
			// loop ends.
			while (currentNumberOfRows < batchedRows.size()) {
				initPacket(packet);
				currentNumberOfRows = initIndicData(packet, currentNumberOfRows);
				initResp(packet);
				sendPacket(packet);
				receivePacket(packet);
			}
		}
		catch (SQLException e) {
			// A failure in encoding, sending or the reply is reported with the rows counted so far
			// as its update counts.
			int updateCount[] = new int[numBatchedRowsLoadedSuccessfully];
			for (int i = 0; i < updateCount.length; i++) updateCount[i] = 1;
			BatchUpdateException bue = new BatchUpdateException(e.getMessage(),
				e.getSQLState(), e.getErrorCode(), updateCount);
			bue.initCause(e);
			throw bue;
		}
		finally {
			// The packet goes back to the connection and the batch is emptied on success and on
			// failure, so a failed batch must be added again before it can be resent.
			if (packet != null) con.returnPacket(packet);
			batchedRows.clear();
		}
		
		int updateCount[] = new int[numBatchedRowsLoadedSuccessfully];
		for (int i = 0; i < updateCount.length; i++) updateCount[i] = 1;
		return updateCount;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ407");
	}

	public int executeUpdate(String sql) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ407");
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ407");
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ407");
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ407");
	}

	public Connection getConnection() throws SQLException {
		abortIfClosed();
		return con;
	}

	/**
	 * Fixed defaults are returned for the cursor and result settings, since the statement produces
	 * no result sets.
	 */
	public int getFetchDirection() throws SQLException {
		abortIfClosed();
		return ResultSet.FETCH_FORWARD;
	}

	public int getFetchSize() throws SQLException {
		abortIfClosed();
		return 0;
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		abortIfClosed();
		throw ErrorFactory.makeDriverJDBCException("TJ406");
	}

	public int getMaxFieldSize() throws SQLException {
		abortIfClosed();
		return 0;
	}

	public int getMaxRows() throws SQLException {
		abortIfClosed();
		return 0;
	}

	public boolean getMoreResults() throws SQLException {
		abortIfClosed();
		return false;
	}

	public boolean getMoreResults(int current) throws SQLException {
		abortIfClosed();
		return false;
	}

	public int getQueryTimeout() throws SQLException {
		abortIfClosed();
		return 0;
	}

	public ResultSet getResultSet() throws SQLException {
		abortIfClosed();
		return null;
	}

	public int getResultSetConcurrency() throws SQLException {
		abortIfClosed();
		return ResultSet.CONCUR_READ_ONLY;
	}

	public int getResultSetHoldability() throws SQLException {
		abortIfClosed();
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public int getResultSetType() throws SQLException {
		abortIfClosed();
		return ResultSet.TYPE_FORWARD_ONLY;
	}

	public int getUpdateCount() throws SQLException {
		abortIfClosed();
		return 0;
	}

	public SQLWarning getWarnings() throws SQLException {
		abortIfClosed();
		return null;
	}

	/**
	 * Settings like this are accepted and ignored after the closed check.
	 */
	public void setCursorName(String name) throws SQLException {
		abortIfClosed();
		return;
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		abortIfClosed();
		return;
	}

	public void setFetchDirection(int direction) throws SQLException {
		abortIfClosed();
		return;
	}

	public void setFetchSize(int rows) throws SQLException {
		abortIfClosed();
		return;
	}

	public void setMaxFieldSize(int max) throws SQLException {
		abortIfClosed();
		return;
	}

	public void setMaxRows(int max) throws SQLException {
		abortIfClosed();
		return;
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		abortIfClosed();
		return;
	}

	/**
	 * Loads a class by name; a missing core class is rethrown as NoClassDefFoundError, so callers
	 * need not handle ClassNotFoundException.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	//Methods specific to JDBC 4

	private boolean poolable, closeOnCompletion;

	/** Closed with its connection, or once close() dropped its rows. */
	public boolean isClosed() throws SQLException {
		return con.isClosed() || workingRow == null || batchedRows == null;
	}

	/**
	 * poolable and closeOnCompletion are only stored and reported back; nothing else here reads
	 * them.
	 */
	public void setPoolable(boolean poolable) {
		this.poolable = poolable;
	}

	public boolean isPoolable() {
		return poolable;
	}

	public void closeOnCompletion() {
		closeOnCompletion = true;
	}

	public boolean isCloseOnCompletion() {
		return closeOnCompletion;
	}

	/**
	 * Unwraps only to a type this object already is; any other type raises
	 * SQLFeatureNotSupportedException.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) return iface.cast(this);
		throw new java.sql.SQLFeatureNotSupportedException("unwrap to " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
