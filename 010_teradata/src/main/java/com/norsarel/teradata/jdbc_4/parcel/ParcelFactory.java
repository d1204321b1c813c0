/*
 * Parses a received packet one parcel at a time and supplies the encoders and decoders the parcel
 * classes share. nextParcel chooses a subclass by the header flavor, lets its constructor read the
 * fields, then sets the position from the parcel's declared length. Outgoing parcels collect their
 * fields in a Body and pass it to write, which puts the header in front of it.
 */
package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads the parcels of a received packet one by one, and holds the encoding shared by all parcel
 * bodies: big-endian numbers, text and byte strings as a 2-byte length followed by the bytes.
 */
public class ParcelFactory {
    private final String charSet;
    private final Log log;

    public ParcelFactory(String charSet, Log log) {
        this.charSet = charSet;
        this.log = log;
    }

    /** The parcel at the stream's position, leaving the position after it; null at the end. */
    public Parcel nextParcel(TDPacketStream s) throws JDBCException {
        // Fewer bytes left than a header means there is no further parcel, including a trailing
        // partial one.
        if (s.remaining() < Parcel.HEADER_LENGTH)
            return null;
        int start = s.position();
        Parcel p;
        try {
            switch (Parcel.trueFlavor(s.getShort(start))) {
                case Parcel.PCLSUCCESS: p = new SuccessParcel(s, charSet, log); break;
                case Parcel.PCLFAILURE: p = new FailureParcel(s, charSet, log, Parcel.PCLFAILURE); break;
                case Parcel.PCLERROR: p = new ErrorParcel(s, charSet, log); break;
                case Parcel.PCLRECORD: p = new RecordParcel(s, charSet, log); break;
                case Parcel.PCLPREPINFO: p = new PrepInfoParcel(s, charSet, log); break;
                case Parcel.PCLCONFIGRESP: p = new ConfigRspParcel(s, charSet, log); break;
                case Parcel.PCLASSIGNRSP: p = new AssignRspParcel(s, charSet, log); break;
                case Parcel.PCLGTWCONFIG: p = new GtwConfigParcel(s, charSet, log); break;
                case Parcel.PCLAUTHMECH: p = new AuthMechParcel(s, charSet, log); break;
                case Parcel.PCLLSN: p = new LogonSequenceNumberParcel(s, charSet, log); break;
                case Parcel.PCLSSORESP: p = new SSOResponseParcel(s, charSet, log); break;
                case Parcel.PCLSSOAUTHRESP: p = new SSOAuthResponseParcel(s, charSet, log); break;
                case Parcel.PCLENDREQUEST: p = new EndRequestParcel(s, charSet, log); break;
                // An unknown flavor still gets a plain Parcel with its header read, so its length
                // lets the caller move past it instead of failing.
                default: p = new Parcel(log) { { initResponseParcel(s, charSet); } };
            }
        } catch (UnsupportedEncodingException e) {
            throw ErrorFactory.makeIoJDBCException("TJ305", "parcel text in " + charSet, null, e, log);
        }
        // A length below the header size would not move the position past this parcel's own
        // header, so the same bytes could be read again; such a parcel is rejected.
        if (p.getLength() < Parcel.HEADER_LENGTH)
            throw ErrorFactory.makeDriverJDBCException("TJ305", "length " + p.getLength());
        // Skips any body bytes the subclass left unread: a parcel at offset 100 with length 30
        // leaves the position at 130.
        s.position(start + p.getLength());
        return p;
    }

    /** Writes the parcel's header and body into a new stream of their size, ready to be read. */
    static TDPacketStream write(Parcel p, short flavor, Body body) {
        p.setFlavor(flavor);
        // The declared length and the buffer size use the same total, header plus body, so the
        // body fills the buffer exactly after the header.
        p.setLength(Parcel.HEADER_LENGTH + body.size());
        p.createBuffer(Parcel.HEADER_LENGTH + body.size());
        try {
            p.parcelHeaderToStream();
        } catch (JDBCException e) {
            // The checked exception from writing the header becomes an unchecked one, because the
            // toStream methods declare none.
            throw new IllegalStateException(e);
        }
        p.buffer.put(body.toByteArray());
        return p.buffer.flip();
    }

    static String text(TDPacketStream s, String charSet) throws UnsupportedEncodingException {
        // Reads a 2-byte unsigned length, 0 to 65535, then decodes that many bytes in the given
        // character set.
        return s.getString(s.getUnsignedShort(), charSet);
    }

    static byte[] bytes(TDPacketStream s) {
        byte[] b = new byte[s.getUnsignedShort()];
        s.get(b);
        return b;
    }

    /** The body of a parcel being built. */
    static class Body extends ByteArrayOutputStream {
        Body i8(int v) {
            write(v);
            return this;
        }

        Body i16(int v) {
            // High byte first, so 0x1234 becomes 0x12 then 0x34; only the low 16 bits are kept,
            // because write stores the low byte of each value.
            return i8(v >> 8).i8(v);
        }

        Body i32(int v) {
            return i16(v >> 16).i16(v);
        }

        Body i64(long v) {
            return i32((int) (v >> 32)).i32((int) v);
        }

        Body raw(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Body bytes(byte[] b) {
            return i16(b.length).raw(b);
        }

        Body text(String s, String charSet) {
            try {
                // A null string is written as a zero length with no bytes; the 2-byte prefix holds
                // lengths from 0 to 65535 only.
                return bytes((s == null ? "" : s).getBytes(charSet));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
