/*
 * Declares typed reads and writes over packet data: primitive, byte-array and string accessors,
 * cursor controls modelled on java.nio.Buffer, and transfer to other streams, to an InputStream
 * source and to network I/O through TDNetworkIOIF with a TDPacketEncrypt argument. Every put
 * method except putInputStream returns the stream itself, so calls can be chained.
 */
package com.norsarel.teradata.jdbc_4.io;

import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * 
 * This interface offers ByteBuffer-like access to packet data,
 * allowing TDPackets to be retrieved by bytes, doubles, etc etc
 * 
 */

public interface TDPacketStream
{
	/**
	 * Each of int, long, float, double, short and char gets a get and put pair without an index
	 * and a second pair that takes an explicit index.
	 */
	abstract public TDPacketStream putInt(int value);
	abstract public TDPacketStream putInt(int index, int value);
	abstract public int getInt();
	abstract public int getInt(int index);
	abstract public TDPacketStream putLong(long value);
	abstract public TDPacketStream putLong(int index, long value);
	abstract public long getLong(int index);
	abstract public long getLong();
	abstract public float getFloat();
	abstract public float getFloat(int index);
	abstract public TDPacketStream putFloat(float value);
	abstract public TDPacketStream putFloat(int index, float value);
	abstract public double getDouble();
	abstract public double getDouble(int index);
	abstract public TDPacketStream putDouble(double value);
	abstract public TDPacketStream putDouble(int index, double value);
	abstract public short getShort();
	abstract public short getShort(int index);
	/**
	 * Declared to return int where getShort returns short, and has no indexed form or put
	 * counterpart.
	 */
	abstract public int getUnsignedShort();
	abstract public TDPacketStream putShort(short value);
	abstract public TDPacketStream putShort(int index, short value);
	/**
	 * Reads a BigInteger by itself; there is no put or indexed variant for it.
	 */
	abstract public BigInteger get16ByteBigInteger();
	
	
	abstract public char getChar();
	abstract public char getChar(int index);
	abstract public TDPacketStream putChar(char value);
	abstract public TDPacketStream putChar(int index, char value);

	
	// single byte primitives

	abstract public byte get();	
	abstract public TDPacketStream put(byte value);
	abstract public byte get(int index);
	abstract public TDPacketStream put(int index, byte value);
	
	abstract public TDPacketStream put(byte[] src);
	abstract public TDPacketStream put(byte[] src, int offset, int length);
	
	// read to output buffer.
	
	abstract public TDPacketStream get(byte[] dest, int offset, int length);
	abstract public TDPacketStream get(byte[] dest);
	
	/**
	 * Cursor state is exposed as position, limit, mark and capacity; setters and resets return the
	 * stream for chaining.
	 */
	abstract public int remaining();
	abstract public int position();
	abstract public TDPacketStream position(int newPosition);
	abstract public TDPacketStream reset();
	abstract public TDPacketStream mark();
	abstract public TDPacketStream flip();
	abstract public int capacity();
	abstract public TDPacketStream clear();
	abstract public int limit();
	abstract public TDPacketStream limit(int newLimit);
	abstract public TDPacketStream rewind();
	
	/// String methods
	
	abstract public String getString(int length, String encoding) throws UnsupportedEncodingException;
	abstract public String getString(int index, int length, String encoding) throws UnsupportedEncodingException;
	abstract public TDPacketStream putString(String value, String encoding) throws UnsupportedEncodingException;
	
	/// methods for handling extended data
	
	abstract public TDPacketStream putStream(TDPacketStream inStream);
	/**
	 * Unlike the other put methods this returns an int and declares IOException, which can arise
	 * while reading from the InputStream.
	 */
	abstract public int putInputStream(InputStream in, int length) throws IOException;
	abstract public TDPacketStream getStream(TDPacketStream outBuffer, int offset, int length);
	/**
	 * Network transfers report failure as JDBCException; each direction has overloads adding a
	 * boolean inUse, and readStream also has one adding a position.
	 */
	abstract public void writeStream(TDNetworkIOIF in, TDPacketEncrypt secure) throws JDBCException;
	abstract public void writeStream(TDNetworkIOIF in, TDPacketEncrypt secure, boolean inUse) throws JDBCException;
	abstract public void readStream(TDNetworkIOIF in, TDPacketEncrypt secure) throws JDBCException;
	abstract public void readStream(TDNetworkIOIF in, TDPacketEncrypt secure, boolean inUse) throws JDBCException;
	abstract public void readStream(TDNetworkIOIF in, TDPacketEncrypt secure, boolean inUse, int position) throws JDBCException;

}
