// Stand-in for the TNEF library's reader: parses a TNEF file (signature 0x223E9F78, then
// attributes of level, id, length, data and checksum, little endian). An attachment starts at
// attAttachRendData; attAttachTitle names it and attAttachData holds its bytes.
package com.mirrorworlds.lifestreams.mail.tnef;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class JTnef {
    static final int SIGNATURE = 0x223E9F78;
    static final int ATT_ATTACH_REND_DATA = 0x9002;
    static final int ATT_ATTACH_TITLE = 0x8010;
    static final int ATT_ATTACH_DATA = 0x800F;

    public static TnefMessage createTnefMessage(String fileName) throws IOException {
        try (InputStream in = new FileInputStream(fileName)) {
            return read(in);
        }
    }

    private static int int32(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    public static TnefMessage read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (int32(in) != SIGNATURE) {
            throw new IOException("Not a TNEF stream");
        }
        in.readShort(); // key
        TnefMessage msg = new TnefMessage();
        TnefAttachment current = null;
        while (true) {
            int level;
            try {
                level = in.readUnsignedByte();
            } catch (EOFException end) {
                return msg;
            }
            int id = int32(in) & 0xFFFF;
            byte[] data = new byte[int32(in)];
            in.readFully(data);
            in.readShort(); // checksum
            if (level != 2) {
                continue;
            }
            if (id == ATT_ATTACH_REND_DATA) {
                current = new TnefAttachment();
                msg.attachments.add(current);
            } else if (current != null && id == ATT_ATTACH_TITLE) {
                int n = data.length;
                while (n > 0 && data[n - 1] == 0) {
                    n--;
                }
                current.title = new String(data, 0, n, StandardCharsets.ISO_8859_1);
            } else if (current != null && id == ATT_ATTACH_DATA) {
                current.data = data;
            }
        }
    }
}
