package com.norsarel.teradata.jdbc_4.logging;

import java.io.PrintStream;

/**
 * The driver's log: one per session or data source, writing to System.err the messages at or
 * above its level (ERROR by default, INFO, DEBUG; levels 1, 2, 3 in canLog).
 */
public class Log {
    /**
     * Lower is more detailed; a message prints when its level is at least the log's, e.g. INFO (2)
     * prints at level INFO or DEBUG.
     */
    public static final int DEBUG = 1, INFO = 2, ERROR = 3;
    private final String owner;
    private int level = ERROR;
    /**
     * Fixed to System.err when the log is created.
     */
    private final PrintStream out = System.err;

    public Log(String owner) {
        this.owner = owner;
    }

    /** Accepts "DEBUG", "INFO" or "ERROR"; anything else leaves the level as it is. */
    public void setLogLevel(String name) {
        // Case is ignored; null matches nothing and leaves the level unchanged.
        if ("DEBUG".equalsIgnoreCase(name)) level = DEBUG;
        else if ("INFO".equalsIgnoreCase(name)) level = INFO;
        else if ("ERROR".equalsIgnoreCase(name)) level = ERROR;
    }

    public boolean canLog(int messageLevel) {
        return messageLevel >= level;
    }

    public boolean isDebugEnabled() {
        return level <= DEBUG;
    }

    public void debug(Object message) {
        write(DEBUG, message, null);
    }

    public void info(Object message) {
        write(INFO, message, null);
    }

    public void error(Object message) {
        write(ERROR, message, null);
    }

    public void error(Object message, Throwable t) {
        write(ERROR, message, t);
    }

    public void debugByteArray(String message, byte[] bytes) {
        // Checked first so the hex string is not built only to be dropped.
        if (!isDebugEnabled()) return;
        StringBuffer sb = new StringBuffer(message).append(" [");
        for (int i = 0; bytes != null && i < bytes.length; i++)
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        debug(sb.append(']'));
    }

    private void write(int messageLevel, Object message, Throwable t) {
        if (!canLog(messageLevel)) return;
        out.println(new java.util.Date() + " " + (messageLevel == DEBUG ? "DEBUG" : messageLevel == INFO ? "INFO" : "ERROR")
                + " " + owner + " " + message);
        // The stack trace follows the line, only when the level passes.
        if (t != null) t.printStackTrace(out);
    }
}
