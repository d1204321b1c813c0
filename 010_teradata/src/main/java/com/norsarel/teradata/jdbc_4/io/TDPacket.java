package com.norsarel.teradata.jdbc_4.io;

import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.parcel.ParcelFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

/**
 * One message to or from the server: a LAN header followed by parcels.
 * <p>Header (HEADER_LENGTH bytes, big-endian): version (1 byte), kind (1: assign, 3: connect,
 * 4: continue/start, 10: config, ...), byte variable, host character set code, flags (1 =
 * body encrypted), 3 reserved bytes, session number (int), request number (int),
 * authentication nonce (long), body length (int), reserved int.
 */
public class TDPacket {
    /**
     * Body length sits at 24 to 27 and a reserved int at 28 to 31, giving 32 bytes.
     */
    public static final int HEADER_LENGTH = 32;
    public static final byte VERSION = 3;
    /**
     * Byte offsets into the header; 5 to 7 are reserved.
     */
    static final int KIND_OFFSET = 1, BYTEVAR_OFFSET = 2, CHARSET_OFFSET = 3, FLAGS_OFFSET = 4,
            SESSION_OFFSET = 8, REQUEST_OFFSET = 12, AUTH_OFFSET = 16, LENGTH_OFFSET = 24;

    private final TDPacketStream buffer;
    private final Log log;
    private ParcelFactory parcelFactory;

    public TDPacket(int size, Log log) {
        this.log = log;
        // size covers header and body; parcels past it throw BufferOverflowException.
        buffer = TDPacketStreamFactory.getStreamFactory().getStream(size, log);
        newLanHeader();
    }

    static boolean isEncrypted(byte[] packet) {
        // Tests bit 0 of the flags byte on a raw packet, as sent or received.
        return (packet[FLAGS_OFFSET] & 1) != 0;
    }

    public TDPacketStream getBuffer() {
        return buffer;
    }

    /** Empties the packet for the next message; the header must be set up again. */
    public void clear() {
        buffer.clear();
        // nextParcel cannot be used again until initParcelFactory runs.
        parcelFactory = null;
    }

    /** A fresh header, with the position after it, where the first parcel goes. */
    public void newLanHeader() {
        // Every header byte is zeroed, so kind, flags, session, request, nonce and length of an
        // earlier message do not carry over.
        for (int i = 0; i < HEADER_LENGTH; i++)
            buffer.put(i, (byte) 0);
        buffer.put(0, VERSION);
        setInitParcelPosition();
    }

    public void setInitParcelPosition() {
        buffer.position(HEADER_LENGTH);
    }

    public void setLANKind(byte kind) {
        buffer.put(KIND_OFFSET, kind);
    }

    public byte getLANKind() {
        return buffer.get(KIND_OFFSET);
    }

    public void setByteVar(byte value) {
        buffer.put(BYTEVAR_OFFSET, value);
    }

    public void setHostCharSet(byte code) {
        buffer.put(CHARSET_OFFSET, code);
    }

    public void setEncrypted() {
        // OR keeps any other flag bits set.
        buffer.put(FLAGS_OFFSET, (byte) (buffer.get(FLAGS_OFFSET) | 1));
    }

    public boolean getEncryption() {
        return (buffer.get(FLAGS_OFFSET) & 1) != 0;
    }

    public void setSessionNumber(int session) {
        buffer.putInt(SESSION_OFFSET, session);
    }

    public int getLANSessionNumber() {
        return buffer.getInt(SESSION_OFFSET);
    }

    public void setRequestNumber(int request) {
        buffer.putInt(REQUEST_OFFSET, request);
    }

    public int getRequestNumber() {
        return buffer.getInt(REQUEST_OFFSET);
    }

    public void setAuthentication(long nonce) {
        buffer.putLong(AUTH_OFFSET, nonce);
    }

    /** Writes the parcel into the packet after the parcels already added. */
    public void addParcel(Parcel parcel) throws JDBCException {
        // Copies the parcel stream from its position to its limit.
        buffer.putStream(parcel.toStream());
    }

    /** Closes the message: sets the body length in the header and readies it for sending. */
    public TDPacketStream toStream() {
        // Length excludes the header: two 10-byte parcels leave the position at 52, and 20 is
        // stored.
        buffer.putInt(LENGTH_OFFSET, buffer.position() - HEADER_LENGTH);
        // Limit becomes the end of the last parcel and position 0; addParcel is not meant to
        // follow until clear.
        buffer.flip();
        return buffer;
    }

    /** Readies a received message for nextParcel, whose parcels carry text in charSet. */
    public void initParcelFactory(String charSet) {
        parcelFactory = new ParcelFactory(charSet, log);
        // Parcels start right after the header; nextParcel reads on from here.
        buffer.position(HEADER_LENGTH);
    }

    /** The next parcel of a received message, or null after the last one. */
    public Parcel nextParcel() throws JDBCException {
        return parcelFactory.nextParcel(buffer);
    }

    public String toString() {
        return "TDPacket(kind=" + getLANKind() + " session=" + getLANSessionNumber() + " request=" + getRequestNumber()
                + " " + buffer + ")";
    }
}
