// Stand-in for the SSH library's ByteArrayReader (the library is not served): reads SSH wire data.
package com.maverick.util;

import java.io.ByteArrayInputStream;

/**
 * Lacks the library's readInt and readString.
 */
public class ByteArrayReader extends ByteArrayInputStream {

    public ByteArrayReader(byte[] data) {
        super(data);
    }
}
