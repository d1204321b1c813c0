// Stand-in for the MacBinary library's file decoder. sniffFile reads the 128-byte header and
// returns the format: 0 not MacBinary, 1 MacBinary I, 2 II (header CRC matches), 3 III ("mBIN").
// decodeFile writes the data fork beside the encoded file under the name in the header (or the
// encoded file's name less ".bin"), through the receiver's naming strategy; the resource fork
// is dropped since this platform has none.
package glguerin.macbinary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MBFileDecoder {
    final MacBinaryReceiver receiver;
    final int bufferSize;

    public MBFileDecoder(boolean verbose, MacBinaryReceiver receiver, int bufferSize) {
        this.receiver = receiver;
        this.bufferSize = bufferSize > 0 ? bufferSize : 32768;
    }

    public int sniffFile(File f, boolean strict) throws IOException {
        byte[] h = new byte[128];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            if (in.length() < 128) return 0;
            in.readFully(h);
            int nameLen = h[1] & 0xff;
            long data = int32(h, 83), rsrc = int32(h, 87);
            if (h[0] != 0 || h[74] != 0 || nameLen < 1 || nameLen > 63 || data < 0 || rsrc < 0 || 128 + pad(data) + rsrc > in.length() + 127) return 0;
            int format = crc16(h, 124) == (((h[124] & 0xff) << 8) | (h[125] & 0xff)) ? (h[102] == 'm' && h[103] == 'B' && h[104] == 'I' && h[105] == 'N' ? 3 : 2) : (h[82] == 0 ? 1 : 0);
            return format > 0 && receiver.accepts(format) ? format : 0;
        }
    }

    public File decodeFile(File f, boolean strict) throws IOException {
        if (sniffFile(f, strict) == 0) throw new IOException("Not a MacBinary file: " + f);
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[128];
            in.readFully(h);
            String name = receiver.useName ? new String(h, 2, h[1] & 0xff, "ISO-8859-1").replace('/', ':') : f.getName().replaceAll("(?i)\\.bin(\\.\\d+)?$", "");
            File out = receiver.strategy.name(new File(f.getParentFile(), name));
            long left = int32(h, 83);
            byte[] buf = new byte[bufferSize];
            try (FileOutputStream os = new FileOutputStream(out)) {
                while (left > 0) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) throw new IOException("MacBinary data fork is cut short");
                    os.write(buf, 0, n);
                    left -= n;
                }
            }
            return out;
        }
    }

    static long pad(long n) {
        return (n + 127) / 128 * 128;
    }

    static long int32(byte[] b, int o) {
        return ((long) (b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    /** CRC-16/XMODEM of the first len bytes. */
    static int crc16(byte[] b, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (b[i] & 0xff) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
        }
        return crc;
    }
}
