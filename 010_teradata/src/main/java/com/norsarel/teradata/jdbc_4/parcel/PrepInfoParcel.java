package com.norsarel.teradata.jdbc_4.parcel;

import com.norsarel.teradata.jdbc_4.io.TDPacketStream;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.io.UnsupportedEncodingException;

/**
 * Describes the columns of a statement's result: for each column its type code, length (bytes of
 * a fixed-length value, maximum of a variable one), precision, scale, nullability (0 no, 1 yes),
 * name, title, table and database.
 */
public class PrepInfoParcel extends Parcel {
    public static class Column {
        public int tdType, length, precision, scale, nullable;
        public String name, title, table, schema;
    }

    private final Column[] columns;

    public PrepInfoParcel(TDPacketStream stream, String charSet, Log log) throws UnsupportedEncodingException {
        super(log);
        initResponseParcel(stream, charSet);
        // The column count is unsigned 2 bytes, 0 to 65535; a count of 0 gives an empty array.
        columns = new Column[stream.getUnsignedShort()];
        for (int i = 0; i < columns.length; i++) {
            Column c = columns[i] = new Column();
            c.tdType = stream.getUnsignedShort();
            // Order and widths must match the server: type as unsigned 2 bytes, length as 4,
            // precision and scale as signed 2, nullable as 1 byte, then four texts.
            c.length = stream.getInt();
            c.precision = stream.getShort();
            c.scale = stream.getShort();
            c.nullable = stream.get();
            c.name = ParcelFactory.text(stream, charSet);
            c.title = ParcelFactory.text(stream, charSet);
            c.table = ParcelFactory.text(stream, charSet);
            c.schema = ParcelFactory.text(stream, charSet);
        }
    }

    public int getColumnCount() {
        return columns.length;
    }

    /** Column i, counted from 0. */
    public Column getColumn(int i) {
        // This throws ArrayIndexOutOfBoundsException outside the range 0 to getColumnCount() - 1.
        return columns[i];
    }
}
