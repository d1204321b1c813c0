/*
 * Builds the byte buffers that packets and parcels are assembled and parsed in, wrapping a
 * fixed-size heap ByteBuffer whose default byte order is big-endian. BufferStream passes the typed
 * get and put calls straight to the buffer: relative forms move the position, and indexed forms
 * leave it alone. On top of these it adds string and 16-byte integer decoding, copying between
 * streams, and whole-packet I/O. writeStream sends the bytes from 0 to the limit, and readStream
 * fills the buffer from the network. Each direction encrypts or decrypts the body after the header
 * when a TDPacketEncrypt is given and the packet's flag bit is set.
 */
package com.norsarel.teradata.jdbc_4.io;

import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Makes the TDPacketStreams that packets and parcels are built in: big-endian byte buffers.
 */
public class TDPacketStreamFactory {
    /**
     * A single shared factory; every stream it makes is independent.
     */
    private static final TDPacketStreamFactory factory = new TDPacketStreamFactory();

    public static TDPacketStreamFactory getStreamFactory() {
        return factory;
    }

    public TDPacketStream getStream(int size, Log log) {
        // The capacity is fixed at size; a put past the limit throws BufferOverflowException
        // rather than growing the buffer.
        return new BufferStream(ByteBuffer.allocate(size), log);
    }

    /** A TDPacketStream over a ByteBuffer; reads and writes whole packets (TDPacket's layout). */
    static class BufferStream implements TDPacketStream {
        private final ByteBuffer b;
        private final Log log;

        BufferStream(ByteBuffer b, Log log) {
            this.b = b;
            this.log = log;
        }

        public TDPacketStream putInt(int v) { b.putInt(v); return this; }
        public TDPacketStream putInt(int i, int v) { b.putInt(i, v); return this; }
        public int getInt() { return b.getInt(); }
        public int getInt(int i) { return b.getInt(i); }
        public TDPacketStream putLong(long v) { b.putLong(v); return this; }
        public TDPacketStream putLong(int i, long v) { b.putLong(i, v); return this; }
        public long getLong(int i) { return b.getLong(i); }
        public long getLong() { return b.getLong(); }
        public float getFloat() { return b.getFloat(); }
        public float getFloat(int i) { return b.getFloat(i); }
        public TDPacketStream putFloat(float v) { b.putFloat(v); return this; }
        public TDPacketStream putFloat(int i, float v) { b.putFloat(i, v); return this; }
        public double getDouble() { return b.getDouble(); }
        public double getDouble(int i) { return b.getDouble(i); }
        public TDPacketStream putDouble(double v) { b.putDouble(v); return this; }
        public TDPacketStream putDouble(int i, double v) { b.putDouble(i, v); return this; }
        public short getShort() { return b.getShort(); }
        public short getShort(int i) { return b.getShort(i); }
        /**
         * Masking with 0xFFFF gives 0 to 65535, so bytes FF FF read as 65535 instead of -1.
         */
        public int getUnsignedShort() { return b.getShort() & 0xFFFF; }
        public TDPacketStream putShort(short v) { b.putShort(v); return this; }
        public TDPacketStream putShort(int i, short v) { b.putShort(i, v); return this; }
        public char getChar() { return b.getChar(); }
        public char getChar(int i) { return b.getChar(i); }
        public TDPacketStream putChar(char v) { b.putChar(v); return this; }
        public TDPacketStream putChar(int i, char v) { b.putChar(i, v); return this; }
        public byte get() { return b.get(); }
        public TDPacketStream put(byte v) { b.put(v); return this; }
        public byte get(int i) { return b.get(i); }
        public TDPacketStream put(int i, byte v) { b.put(i, v); return this; }
        public TDPacketStream put(byte[] src) { b.put(src); return this; }
        public TDPacketStream put(byte[] src, int off, int len) { b.put(src, off, len); return this; }
        public TDPacketStream get(byte[] dest, int off, int len) { b.get(dest, off, len); return this; }
        public TDPacketStream get(byte[] dest) { b.get(dest); return this; }
        public int remaining() { return b.remaining(); }
        public int position() { return b.position(); }
        public TDPacketStream position(int p) { b.position(p); return this; }
        /**
         * This returns to the position saved by mark(); with no mark set, ByteBuffer throws
         * InvalidMarkException.
         */
        public TDPacketStream reset() { b.reset(); return this; }
        public TDPacketStream mark() { b.mark(); return this; }
        /**
         * flip sets the limit to the current position and the position to 0, which readies the
         * written bytes for reading or sending.
         */
        public TDPacketStream flip() { b.flip(); return this; }
        public int capacity() { return b.capacity(); }
        /**
         * clear resets position and limit but leaves the old bytes in place.
         */
        public TDPacketStream clear() { b.clear(); return this; }
        public int limit() { return b.limit(); }
        public TDPacketStream limit(int l) { b.limit(l); return this; }
        public TDPacketStream rewind() { b.rewind(); return this; }

        /** A 16-byte two's complement integer (DECIMAL(38)), most significant byte first. */
        public BigInteger get16ByteBigInteger() {
            // BigInteger(byte[]) reads big-endian two's complement, so sixteen 0xFF bytes give -1
            // and a leading 0x00 with a final 0x01 gives 1.
            byte[] v = new byte[16];
            b.get(v);
            return new BigInteger(v);
        }

        public String getString(int length, String encoding) throws UnsupportedEncodingException {
            // Relative read: the position advances by length; an unknown encoding name throws
            // UnsupportedEncodingException.
            byte[] v = new byte[length];
            b.get(v);
            return new String(v, encoding);
        }

        public String getString(int index, int length, String encoding) throws UnsupportedEncodingException {
            byte[] v = new byte[length];
            // Absolute reads, so the position is unchanged.
            for (int i = 0; i < length; i++) v[i] = b.get(index + i);
            return new String(v, encoding);
        }

        public TDPacketStream putString(String value, String encoding) throws UnsupportedEncodingException {
            // Only the encoded bytes are written, with no length prefix or terminator; callers
            // write any length field themselves.
            b.put(value.getBytes(encoding));
            return this;
        }

        /** Appends what remains of inStream (position to limit). */
        public TDPacketStream putStream(TDPacketStream inStream) {
            while (inStream.remaining() > 0) b.put(inStream.get());
            // The get() calls consume inStream, leaving its position at its limit.
            return this;
        }

        public int putInputStream(InputStream in, int length) throws IOException {
            byte[] v = new byte[length];
            int n = 0;
            // Reads stop at end of stream, or when a read returns 0, before length bytes arrive;
            // asking for 100 from a stream holding 60 puts 60 bytes and returns 60.
            for (int r; n < length && (r = in.read(v, n, length - n)) > 0; n += r) ;
            b.put(v, 0, n);
            return n;
        }

        /** Copies length bytes from offset into outBuffer. */
        public TDPacketStream getStream(TDPacketStream outBuffer, int offset, int length) {
            // Source bytes are read by absolute index, so this stream's position stays put, while
            // outBuffer's position advances by length.
            for (int i = 0; i < length; i++) outBuffer.put(b.get(offset + i));
            return outBuffer;
        }

        public void writeStream(TDNetworkIOIF io, TDPacketEncrypt secure) throws JDBCException {
            writeStream(io, secure, false);
        }

        /**
         * Sends the packet held from 0 to the limit; a packet marked encrypted gets its body
         * encrypted by secure first.
         */
        public void writeStream(TDNetworkIOIF io, TDPacketEncrypt secure, boolean inUse) throws JDBCException {
            byte[] all = new byte[b.limit()];
            // Copying by index from 0 to the limit leaves the position alone; the limit must
            // already mark the packet's end, as after TDPacket.toStream's flip.
            for (int i = 0; i < all.length; i++) all[i] = b.get(i);
            // The header stays in plain text, and only the bytes after HEADER_LENGTH are
            // encrypted.
            if (secure != null && TDPacket.isEncrypted(all)) {
                byte[] body = secure.encrypt(all, TDPacket.HEADER_LENGTH, all.length - TDPacket.HEADER_LENGTH);
                byte[] out = new byte[TDPacket.HEADER_LENGTH + body.length];
                System.arraycopy(all, 0, out, 0, TDPacket.HEADER_LENGTH);
                System.arraycopy(body, 0, out, TDPacket.HEADER_LENGTH, body.length);
                // Ciphertext can differ in size from the plain body, so the header's length field
                // is rewritten; a 100-byte body that encrypts to 116 bytes sends 116.
                ByteBuffer.wrap(out).putInt(TDPacket.LENGTH_OFFSET, body.length);
                all = out;
            }
            // The dump is taken after encryption, so the log shows the bytes as they are sent.
            if (log != null && log.isDebugEnabled()) log.debugByteArray("writeStream", all);
            // Header and body go out in one write call.
            io.write(all, 0, all.length);
        }

        public void readStream(TDNetworkIOIF io, TDPacketEncrypt secure) throws JDBCException {
            readStream(io, secure, false, 0);
        }

        public void readStream(TDNetworkIOIF io, TDPacketEncrypt secure, boolean inUse) throws JDBCException {
            readStream(io, secure, inUse, 0);
        }

        /**
         * Reads one packet (header, then as many body bytes as the header says) into this stream
         * from position on, decrypting a body marked encrypted; the limit ends up at its end.
         */
        public void readStream(TDNetworkIOIF io, TDPacketEncrypt secure, boolean inUse, int position) throws JDBCException {
            byte[] header = new byte[TDPacket.HEADER_LENGTH];
            // The header has a fixed size and is read first, because the body length sits at
            // LENGTH_OFFSET inside it.
            io.read(header, 0, header.length);
            byte[] body = new byte[ByteBuffer.wrap(header).getInt(TDPacket.LENGTH_OFFSET)];
            io.read(body, 0, body.length);
            if (secure != null && TDPacket.isEncrypted(header)) {
                // The decrypted body replaces the received one, and the length field is set to its
                // size so that parcel parsing sees the plain length.
                body = secure.decrypt(body, 0, body.length);
                ByteBuffer.wrap(header).putInt(TDPacket.LENGTH_OFFSET, body.length);
            }
            // clear sets the limit back to the capacity before the copy; a packet longer than
            // capacity minus position throws BufferOverflowException.
            b.clear();
            b.position(position);
            b.put(header).put(body);
            // The limit marks the end of the packet, and the position goes back to the header's
            // first byte; with position 0, TDPacket.initParcelFactory then skips exactly the
            // header.
            b.limit(b.position());
            b.position(position);
        }

        public String toString() {
            return "TDPacketStream(position=" + b.position() + " limit=" + b.limit() + ")";
        }
    }
}
