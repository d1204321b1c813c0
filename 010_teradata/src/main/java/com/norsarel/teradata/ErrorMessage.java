/*
 * Loads the message texts once, when the class is first used, into a bundle that falls back to the
 * key for any missing text, and fills placeholders by plain text replacement.
 */
package com.norsarel.teradata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The texts of the driver's messages (ErrorMessages.properties), with {0}, {1}, {2} standing for
 * the arguments that Format1 to Format3 put in. A key without a text reads as the key itself.
 */
public class ErrorMessage {
    public static final ResourceBundle messages = load();

    private static ResourceBundle load() {
        final Properties texts = new Properties();
        try (InputStream in = ErrorMessage.class.getResourceAsStream("ErrorMessages.properties")) {
            // A missing resource file leaves texts empty, so every lookup then returns its key.
            if (in != null) texts.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new ResourceBundle() {
            protected Object handleGetObject(String key) {
                return texts.getProperty(key, key);
            }

            public Enumeration<String> getKeys() {
                return Collections.enumeration(texts.stringPropertyNames());
            }
        };
    }

    /**
     * Each {i} becomes String.valueOf(args[i]), so Format1("bad {0} at {1}", "x", 3) gives "bad x
     * at 3"; placeholders beyond the arguments stay as written.
     */
    public static String Format1(String text, Object... args) {
        for (int i = 0; i < args.length; i++)
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        return text;
    }

    public static String Format2(String text, Object... args) {
        return Format1(text, args);
    }

    public static String Format3(String text, Object... args) {
        return Format1(text, args);
    }
}
