// Stand-in for the Java Commerce utility Base64 encoder: encodeBuffer turns bytes into Base64 text in
// lines of 76 characters, each ended by a line break.
package javax.commerce.util;

import java.util.Base64;

public class BASE64Encoder {

    public String encodeBuffer(byte[] data) {
        String text = Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(data);
        return text.isEmpty() ? text : text + "\n";
    }
}
