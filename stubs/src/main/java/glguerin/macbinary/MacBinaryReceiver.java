// Stand-in for the MacBinary library's receiver: holds which formats are accepted (bit 0
// MacBinary I, bit 1 II, bit 2 III; 1 means any), whether the header name is used, the naming
// strategy for decoded files and the buffer size.
package glguerin.macbinary;

import glguerin.io.NamingStrategy;
import glguerin.io.NamingStrategyUnique;

public class MacBinaryReceiver {
    boolean useName = true;
    int formatMask = 1;
    NamingStrategy strategy = new NamingStrategyUnique();
    int buffering = 0;

    public void setAcceptance(boolean nameFlag, int formatMask) {
        this.useName = !nameFlag;
        this.formatMask = formatMask;
    }

    public void setStrategy(NamingStrategy strategy) {
        this.strategy = strategy;
    }

    public void setBuffering(int size) {
        this.buffering = size;
    }

    boolean accepts(int format) {
        return formatMask == 1 || (formatMask & (1 << (format - 1))) != 0;
    }
}
