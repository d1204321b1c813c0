// Stand-in for the Java Commerce utility Base64 decoder: decodeBuffer turns Base64 text (line breaks and
// other whitespace allowed) back into bytes, throwing IOException for text that is not Base64.
package javax.commerce.util;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
