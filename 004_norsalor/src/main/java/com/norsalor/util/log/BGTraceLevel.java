package com.norsalor.util.log;

import org.apache.log4j.Level;

/**
 * The engine's trace level, between TRACE and DEBUG: detailed workflow tracing that a custom logger key can
 * switch on for one workflow without opening DEBUG for the whole class.
 */
public class BGTraceLevel extends Level {

    private static final long serialVersionUID = 1L;
    public static final int BG_TRACE_INT = (Level.TRACE_INT + Level.DEBUG_INT) / 2;
    public static final BGTraceLevel BG_TRACE = new BGTraceLevel(BG_TRACE_INT, "BG_TRACE", 7);

    protected BGTraceLevel(int level, String name, int syslogEquivalent) {
        super(level, name, syslogEquivalent);
    }

    /** BG_TRACE for its name or value, else what Level makes of it. */
    public static Level toLevel(String name, Level defaultLevel) {
        return "BG_TRACE".equalsIgnoreCase(name) ? BG_TRACE : Level.toLevel(name, defaultLevel);
    }

    public static Level toLevel(int value, Level defaultLevel) {
        return value == BG_TRACE_INT ? BG_TRACE : Level.toLevel(value, defaultLevel);
    }
}
