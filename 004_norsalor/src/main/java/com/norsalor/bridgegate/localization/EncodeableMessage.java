package com.norsalor.bridgegate.localization;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The EncodeableMessage class facilitates encoding/decoding an internationalized text string along with
 * zero or more object arguments.  An EncodableMessage is encoded as
 * MESSAGE_KEY,type:ARG1,type:ARG2,...,type:ARGn
 *
 * where MESSAGE_KEY is the string key used to lookup the internationalized message
 * and ARGx are a comma separated list of typed arguments (n >= 0) to be applied to the localized string.
 * String arguments are URL encoded.
 *
 * Simple Construction:
 *  // resources/properties/bridgegate_xx.properties (e.g. POP_CONTACT_LISTS_REMOVED=Successfully punted all contact lists.)
 *  EncodeableMessage msg2 = new EncodeableMessage("POP_CONTACT_LISTS_REMOVED");
 *  String encoded3 = msg2.getMessageString();  // returns "POP_CONTACT_LISTS_REMOVED"
 *                                              // StatusText.setText(LocalizedText.expandCoreSubString(LocalizedText.encodeMessage(msg2)))
 *
 * CONSTRUCTION parameterized text
 *  // resources/properties/bridgegate_xx.properties (e.g. ANYONE_CONTACT_LISTS_REMOVED=Successfully punted {0} contact list(s).)
 *  EncodeableMessage msg3 = new EncodeableMessage("ANYONE_CONTACT_LISTS_REMOVED");
 *  msg3.addArgument(Long.valueOf(2L));
 *  String encoded4 = msg3.getMessageString();   // returns ANYONE_CONTACT_LISTS_REMOVED,long:2
 *
 * DECODING parameterized text
 *     Object[] args = EncodeableMessage.parseArgs(encoded4);
 *     String msgFmt = LocalizedText.getLocalizedString(EncodeableMessage.parseKey(encoded4));
 *     System.out.println(MessageFormat.format(msgFmt, args));
 *     // prints Successfully punted 2 contact list(s).
 */
public class EncodeableMessage {

    /** The message key */
    private final String key;
    private List<MessageArgument> args = new ArrayList<MessageArgument>(1);

    public EncodeableMessage(String _key) {
        this.key = _key;
    }

    public void addArgument(String s) {
        // A null argument is encoded as the literal text "null" so the argument count still
        // matches the placeholders.
        if (s == null) {
            s = "null";
        }
        MessageArgument arg = new MessageArgument();
        arg.argType = MessageArgType.STRING;
        try {
            arg.argStr = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new Error(ex); // Can't possibly happen
        }
        args.add(arg);
    }

    /**
     * A null Long, Double or Date fails here with a NullPointerException.
     */
    public void addArgument(Long l) {
        MessageArgument arg = new MessageArgument();
        arg.argType = MessageArgType.LONG;
        arg.argStr = l.toString();
        args.add(arg);
    }

    public void addArgument(Double d) {
        MessageArgument arg = new MessageArgument();
        arg.argType = MessageArgType.DOUBLE;
        arg.argStr = d.toString();
        args.add(arg);
    }

    public void addArgument(Date d) {
        MessageArgument arg = new MessageArgument();
        arg.argType = MessageArgType.TIME_MS;
        // Dates are stored as epoch milliseconds and rebuilt with new Date(long) on decoding.
        arg.argStr = "" + d.getTime();
        args.add(arg);
    }

    /**
     * Returns the encoded message: the key followed by its typed arguments
     */
    String getMessageString() {
        StringBuilder keyStr = new StringBuilder();
        keyStr.append(key);
        for (MessageArgument arg : args) {
            keyStr.append(",");
            keyStr.append(arg);
        }
        return keyStr.toString();
    }

    //
    // Static utility methods for parsing encoded strings
    //

    static String parseKey(String encodedMsgKey) {
        int comma = encodedMsgKey.indexOf(",");
        if (comma < 0) {
            return encodedMsgKey;
        }
        return encodedMsgKey.substring(0, comma);
    }

    /**
     * Returns null, not an empty array, when the key has no arguments.
     */
    static Object[] parseArgs(String encodedMsgKey) {
        if (encodedMsgKey.indexOf(",") < 0) {
            return null;
        }
        // Splitting on a comma is sound because only string arguments can hold commas and those
        // are URL encoded; long, double and date values never contain one.
        String[] encodedParts = encodedMsgKey.split("\\,");
        Object[] args = new Object[encodedParts.length - 1];
        for (int i = 1; i < encodedParts.length; i++) {
            args[i-1] = parseArg(encodedParts[i]);
        }
        return args;
    }

    /**
     * Any argument that fails to decode or parse, or carries an unknown label, is returned as the
     * raw "type:value" text instead of failing the whole message.
     */
    private static Object parseArg(String arg) {
        try {
            int colIdx = arg.indexOf(":");
            // The label keeps its colon so it compares equal to the enum labels, e.g. "long:2"
            // gives label "long:" and value "2".
            String label = arg.substring(0,colIdx + 1);
            String val = arg.substring(colIdx + 1);
            // Every value is URL decoded, which changes only string arguments since the others
            // hold no escapes.
            val = URLDecoder.decode(val, "UTF-8");

            if (label.equals(MessageArgType.STRING.label)) {
                return val;
            }
            if (label.equals(MessageArgType.LONG.label)) {
                return Long.valueOf(val);
            }
            if (label.equals(MessageArgType.DOUBLE.label)) {
                return Double.valueOf(val);
            }
            if (label.equals(MessageArgType.TIME_MS.label)) {
                return new Date(Long.parseLong(val));
            }
        } catch (Exception e) {
            // Ignore
        }
        return arg;
    }

    private class MessageArgument {

        MessageArgType argType;
        String argStr;

        /**
         * The label already ends in a colon, giving e.g. "long:2".
         */
        public String toString() {
            return argType.label + argStr;
        }
    }

    private enum MessageArgType {

        STRING("string:"),
        LONG("long:"),
        DOUBLE("double:"),
        TIME_MS("timeMS:");
        String label;

        private MessageArgType(String _label) {
            this.label = _label;
        }
    };
}
