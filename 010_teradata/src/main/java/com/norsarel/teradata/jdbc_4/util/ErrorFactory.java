package com.norsarel.teradata.jdbc_4.util;

import com.norsarel.teradata.ErrorMessage;
import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.sql.DataTruncation;
import java.sql.SQLWarning;

/**
 * Builds the driver's exceptions and warnings from a driver code such as "TJ050": the code gives
 * the error number and SQLSTATE (Errors) and the message text (ErrorMessage).
 */
public class ErrorFactory {

    /** Message text of a driver code, with the arguments put in its {0}, {1}, ... places. */
    public static String makeMessage(String code, Object[] args) {
        // Each {i} becomes String.valueOf(args[i]), so a null argument shows as "null". For
        // example, "Bad {0} at {1}" with ("x", 3) gives "Bad x at 3".
        String text = ErrorMessage.messages.getString(code);
        for (int i = 0; i < args.length; i++)
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        // If the text is still just the code, it had no places to fill. The arguments are then
        // appended, each after a space, so they stay in the message.
        if (text.equals(code))
            for (int i = 0; i < args.length; i++)
                text += " " + args[i];
        Errors.ErrorDescriptor d = Errors.getErrorDescriptor(code);
        // A code without a descriptor gets the standard header.
        int format = d == null ? Errors.ErrorDescriptor.STANDARD_HEADER : d.getFormat();
        if (format == Errors.ErrorDescriptor.STANDARD_HEADER || format == Errors.ErrorDescriptor.STANDARD_HEADER_AND_FORMATTED_STRING)
            text = Errors.DRIVER_ERROR + text;
        return text;
    }

    /**
     * The driver error number of a code, or 0 when the code is unknown.
     */
    public static int getCode(String code) {
        Errors.ErrorDescriptor d = Errors.getErrorDescriptor(code);
        return d == null ? 0 : d.getCode();
    }

    public static JDBCException makeDriverJDBCException(String code, Object... args) {
        int n = getCode(code);
        return new JDBCException(makeMessage(code, args), Errors.getSQLState(n), n);
    }

    /** An I/O failure: the code's message names where it happened and the cause. */
    public static JDBCException makeIoJDBCException(String code, String where, TDNetworkIOIF io, Throwable cause, Log log) {
        // The single message argument is where plus ": " and the cause's toString. Without a cause
        // it is where alone.
        JDBCException e = makeDriverJDBCException(code, where + (cause == null ? "" : ": " + cause));
        // initCause may be called only once, so it is called only for a real cause.
        if (cause != null)
            e.initCause(cause);
        // Logging is optional; the exception is returned either way.
        if (log != null)
            log.error(where, e);
        return e;
    }

    /**
     * Same number and SQLSTATE as the exception of this code, given as a warning.
     */
    public static SQLWarning makeSQLWarning(String code, Object... args) {
        int n = getCode(code);
        return new SQLWarning(makeMessage(code, args), Errors.getSQLState(n), n);
    }

    public static DataTruncation makeTDDataTruncation(String code, int index, boolean parameter, boolean read,
                                                      int dataSize, int transferSize, Object... args) {
        // DataTruncation chooses its SQLSTATE from read.
        DataTruncation t = new DataTruncation(index, parameter, read, dataSize, transferSize);
        // The driver message, filled with index, dataSize and transferSize, is attached as the
        // cause.
        t.initCause(makeDriverJDBCException(code, index, dataSize, transferSize));
        return t;
    }
}
