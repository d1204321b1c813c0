/*
 * Resolves localization keys to text for one process-wide current locale. On first use it loads
 * each locale's bridgegate_<locale>.properties file from the classpath into a map and caches that
 * map per Locale. A lookup that misses returns the key itself and, unless told not to, records the
 * key with its calling class and line in a LocalizedErrorMessenger, which reports them at
 * shutdown. Text can also carry keys inline between STX and ETX control characters;
 * expandCoreSubString replaces each such span, decoding any EncodeableMessage arguments and
 * applying MessageFormat, while getGUIKey maps text back to its key.
 */
package com.norsalor.bridgegate.localization;

import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import gnu.trove.map.hash.THashMap;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

public class LocalizedText implements Serializable {

    private static final long serialVersionUID = 2L;
    /**
     * Marks the start of an embedded key in text handed to expandCoreSubString; encodeKey and
     * encodeMessage wrap a key between this and KEY_END_DELIM.
     */
    public static final char KEY_START_DELIM = 0x2;
    public static final char KEY_END_DELIM = 0x3;
    /**
     * Shared by all threads: setLocale changes it, and getResourceBundle switches it to Locale.US
     * when the requested locale's file cannot be loaded.
     */
    private static Locale currentLocale = Locale.getDefault();
    /**
     * Holds the parsed properties for each Locale; entries are added under the class lock but read
     * without it.
     */
    private static Map<Locale, Map<String, String>> allResourceBundles = new HashMap<Locale, Map<String, String>>(2);
    /**
     * Created during class initialisation, so its shutdown hook is registered the first time
     * LocalizedText is used.
     */
    private static LocalizedErrorMessenger errMsnger = new LocalizedErrorMessenger();
    private static final String PROPERTY_PREFIX = "/properties/";

    private LocalizedText() {
    }

    public static String getLanguageString() {
        return currentLocale.getLanguage();
    }

    public static String getEnglishPortalString(String key) {
        String s = key;
        try {
            Map<String, String> bundle = null;
            if (key == null || key.length() == 0) {
                return "";
            }
            // Reads and parses the en_US file on every call instead of going through the cache;
            // any failure, including a missing file, yields the key.
            bundle = loadPropertiesFiles(Locale.US);
            s = bundle.get(key);
            if (s == null) {
                s = key;
            }
        } catch (Exception e) {
            s = key;
        }
        return s;
    }

    public static String getPortalString(String key) {
        return getLocalizedString(key);
    }

    public static String expandCoreSubString(String key) {
        return expandCoreSubString(key, currentLocale);
    }

    public static String expandCoreSubString(String fullstr, Locale lang) {
        return expandCoreSubString(fullstr, lang, true);
    }

    public static String expandCoreSubString(String fullstr, Locale lang, boolean reportMissing) {

        if (fullstr == null || fullstr.length() == 0) {
            return "";
        }
        // Go through the string and replace any substrings that are surrounded by KEY_START_DELIM and KEY_END_DELIM.
        // These substrings will be treated as localization keys.
        StringBuffer buf = new StringBuffer();
        int idx = fullstr.indexOf(KEY_START_DELIM);
        if (idx == -1) {
            return fullstr;
        }
        try {

            if (idx > 0) {
                buf.append(fullstr.substring(0, idx));
            }
            int i = idx + 1;
            // Each pass takes the text from a start delimiter up to the next end delimiter and
            // then copies the text that follows up to the next start delimiter. For example, "Hi
            // <STX>KEY,long:2<ETX>!" gives "Hi ", then KEY's localized pattern formatted with the
            // argument 2, then "!".
            while (idx != -1) {
                i = fullstr.indexOf(KEY_END_DELIM, idx);
                // An unterminated start delimiter stops expansion; setting i to its position makes
                // the tail copy below drop only that delimiter, so "ab<STX>cd" becomes "abcd".
                if (i == -1) {
                    i = idx;
                    break;
                }
                String encodedMsgKey = fullstr.substring(idx + 1, i);
                String keyStr = EncodeableMessage.parseKey(encodedMsgKey);
                Object[] msgArgs = EncodeableMessage.parseArgs(encodedMsgKey);

                String localizedMsg = getLocalizedString(keyStr, lang, reportMissing);
                // Only spans with decoded arguments go through MessageFormat, so a plain key's
                // text keeps any braces or single quotes exactly as written.
                if (msgArgs != null && msgArgs.length > 0) {
                    localizedMsg = MessageFormat.format(localizedMsg, msgArgs);
                }
                buf.append(localizedMsg);
                idx = fullstr.indexOf(KEY_START_DELIM, i);
                if (idx != -1) {
                    buf.append(fullstr.substring(i + 1, idx));
                }

            }
            if (i + 1 < fullstr.length()) {
                buf.append(fullstr.substring(i + 1));
            }
        } catch (Throwable th) {
            // Any failure, such as a malformed MessageFormat pattern, is logged and the whole
            // input is returned without expansion.
            Log.error(LocalizedText.class, th.getMessage(), th);
            return fullstr;
        }
        return buf.toString();
    }

    public static String encodeKey(String key) {

        // This is string concatenation because key is a String; adding the two char constants on
        // their own would sum them as ints.
        return KEY_START_DELIM + key + KEY_END_DELIM;
    }

    public static String encodeMessage(EncodeableMessage msg) {
        return KEY_START_DELIM + msg.getMessageString() + KEY_END_DELIM;
    }

    public static String getEnglishCoreString(String key) {
        String s = key;
        try {
            if (key == null || key.length() == 0) {
                return "";
            }
            // Goes through the cached US bundle, so an absent key is recorded as missing, unlike
            // getEnglishPortalString.
            s = getLocalizedString(key, Locale.US);
            if (s == null) {
                s = key;
            }
        } catch (Exception e) {
            s = key;
        }
        return s;
    }

    public static String getLocalizedString(String key) {
        return getLocalizedString(key, currentLocale);
    }

    public static String getLocalizedString(String key, Locale lang) {
        return getLocalizedString(key, lang, true);
    }

    public static String getLocalizedString(String key, Locale lang, boolean reportMissing) {
        String s = key;
        try {
            if (lang == null) {
                lang = currentLocale;
            }
            if (key == null || key.length() == 0) {
                return "";
            }
            Map<String, String> t = getResourceBundle(lang);
            if (t != null) {
                s = t.get(key);
            }
            // A null here means the key is absent or no bundle could be loaded, and in both cases
            // the key itself is returned. The recorded entry includes the caller's location, so
            // the same key missed from two places is counted as two separate entries.
            if (s == null) {
                if (reportMissing) {
                    errMsnger.logMissingKey("(Core)" + key + getFirstPreviousStacktrace());
                }
                s = key;
            }
        } catch (MissingResourceException me) {
            if (reportMissing) {
                StringWriter se = new StringWriter();
                me.printStackTrace(new PrintWriter(se));
                Log.info(LocalizedText.class, "Unable to locate localized key " + key + "\n" + se.toString());
            }
            s = key;
        } catch (Exception e) {
            if (reportMissing) {
                StringWriter se = new StringWriter();
                e.printStackTrace(new PrintWriter(se));
                Log.info(LocalizedText.class, "Unable to locate localized key " + key + "\n Make sure the /bridgegate/conf directory is in your classpath. Exception" + e.getMessage() + "\n" + se.toString());
            }
            s = key;
        }
        return s;
    }

    private static String getFirstPreviousStacktrace() {
        String returnVal = "";
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (StackTraceElement ste : elements) {
                // Skips the Thread frame, which is getStackTrace itself, and every frame from
                // LocalizedText, including nested classes such as LocalizedText$1 because contains
                // matches them too. The first remaining frame is the code that asked for the
                // string, formatted as "~[class:line]" plus CRLF.
                if (!(ste.getClassName().contains(LocalizedText.class.getName()))
                        && !(ste.getClassName().contains(Thread.class.getName()))) {
                    returnVal = "~[" + ste.getClassName() + ":" + ste.getLineNumber() + "]\r\n";
                    break;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return returnVal;
    }

    public static String getCoreString(String key) {
        return getLocalizedString(key);
    }

    public static String getCoreStringDoNotReportMissing(String key) {
        return getCoreStringDoNotReportMissing(key, currentLocale);
    }

    /**
     * Performs the same lookup as getLocalizedString but records and logs nothing; a null lang
     * falls back to the current locale inside getResourceBundle.
     */
    public static String getCoreStringDoNotReportMissing(String key, Locale lang) {
        String s = key;
        try {
            if (key == null || key.length() == 0) {
                return "";
            }
            Map<String, String> t = getResourceBundle(lang);
            if (t != null) {
                s = t.get(key);
            }
            if (s == null) {
                s = key;
            }
        } catch (MissingResourceException me) {
            s = key;
        } catch (Exception e) {
            s = key;
        }
        return s;
    }

    public static void setLocale(Locale locale) {
        if (locale == null) {
            currentLocale = Locale.getDefault();
        } else {
            currentLocale = locale;
        }
    }

    /**
     * Either retrieves the cached Map of key/value pairs from the i18n properties
     * for the specified Locale or looks it up and caches it for subsequent lookups
     */
    private static Map<String, String> getResourceBundle(Locale lang) {
        Map<String, String> bundle = null;
        try {
            if (lang == null) {
                lang = currentLocale;
            }
            // The cache is read outside the lock, so two threads can both load the same file; the
            // later put replaces the earlier map.
            bundle = allResourceBundles.get(lang);
            if (bundle == null) {
                try {
                    bundle = loadPropertiesFiles(lang);
                    if (bundle != null) {
                        synchronized (LocalizedText.class) {
                            allResourceBundles.put(lang, bundle);
                        }
                    }
                } catch (Exception e) {
                    // A load failure, such as a missing file for the locale, switches the shared
                    // current locale to en_US and caches the US map under the requested locale, so
                    // later lookups for that locale reuse it without retrying.
                    Log.info(LocalizedText.class, "Unable to locate Localized resource bundle " + lang + ". Defaulting to en_US");
                    currentLocale = Locale.US;
                    bundle = loadPropertiesFiles(currentLocale);
                    if (bundle != null) {
                        synchronized (LocalizedText.class) {
                            allResourceBundles.put(lang, bundle);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If the US file fails as well, null is returned and callers fall back to the key
            // itself.
            Log.info(LocalizedText.class, "Unable to locate Localized resource bundle " + lang);
            e.printStackTrace();
        }
        return bundle;
    }

    public static String[] getAvailableLanguages() {
        List<String> list = new ArrayList<String>();
        // Collects the display names of the languages whose files exist, checked in this order;
        // each name is looked up in the current locale's bundle.
        supports(list, "LANG_ENG", "bridgegate_en_US.properties");
        supports(list, "LANG_JAPANESE", "bridgegate_ja_JP.properties");
        supports(list, "LANG_CHINESE", "bridgegate_zh_CN.properties");
        return list.toArray(new String[0]);
    }

    public static void supports(List<String> supportedLanguages, String language, String filename) {
        if (LocalizedText.supports(filename)) {
            supportedLanguages.add(LocalizedText.getLocalizedString(language));
        }
    }

    public static boolean supports(String language) {
        // Takes a file name rather than a language and only tests that the resource exists under
        // /properties/.
        return LocalizedValidator.class.getResourceAsStream("/properties/" + language) != null;
    }

    private static Map<String, String> loadPropertiesFiles(Locale locale) throws Exception {
        THashMap<String, String> mp = null;
        try {
            if (locale == null) {
                locale = Locale.US;
            }
            mp = new THashMap<String, String>(5000);
            InputStream propertiesStream = null;
            // The file name comes from Locale.toString, so Locale.JAPAN gives
            // bridgegate_ja_JP.properties. A missing resource yields a null stream, which makes
            // the InputStreamReader constructor throw.
            propertiesStream = LocalizedText.class.getResourceAsStream(PROPERTY_PREFIX + "bridgegate_" + locale.toString() + ".properties");
            BufferedReader propReader = new BufferedReader(new InputStreamReader(propertiesStream, "UTF-8"));
            String propLine = "";
            while ((propLine = propReader.readLine()) != null) {
                // Each line is split at its first '=': the key is trimmed but the value is not,
                // and a repeated key keeps its last value. Lines without '=' are skipped, so a '#'
                // comment line is dropped only when it contains no '='. The literal sequences
                // backslash-n and backslash-t become a newline and a tab.
                int i = propLine.indexOf("=");
                if (i == -1) {
                    continue;
                }
                String key = propLine.substring(0, i).trim();
                String fixedStr = TextUtil.replace(propLine.substring(i + 1), "\\n", "\n");
                fixedStr = TextUtil.replace(fixedStr, "\\t", "\t");
                mp.put(key, fixedStr);
            }
            return mp;
        } catch (Exception e) {
            throw e;
        }
    }

    public static String getGUIKey(String localizedText) {
        return getGUIKey(localizedText, true);
    }

    /**
     * Traverse the loaded Localized properties and when you find a match of the specified
     * localizedText, return the GUI key
     */
    public static String getGUIKey(String localizedText, boolean reportMissing) {
        String s = localizedText;
        try {
            if (localizedText == null || localizedText.length() == 0) {
                return "";
            }
            // Scans the current locale's map linearly and returns the first key whose value
            // exactly equals the text; when several keys share that value, hash order decides
            // which one is returned. With no match the text itself is returned.
            Iterator<String> itr = getResourceBundle(currentLocale).keySet().iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                String value = getResourceBundle(currentLocale).get(key);
                if (value.equals(localizedText)) {
                    s = key;
                    break;
                }
            }
            if (s == null) {
                s = localizedText;
            }
        } catch (MissingResourceException me) {
            StringWriter se = new StringWriter();
            me.printStackTrace(new PrintWriter(se));
            if (reportMissing) {
                errMsnger.logMissingKey("(GUIKey)" + localizedText + getFirstPreviousStacktrace());
            }
            System.out.println("Unable to locate localized text " + localizedText + "\n" + se.toString());
            s = localizedText;
        } catch (Exception e) {
            StringWriter se = new StringWriter();
            e.printStackTrace(new PrintWriter(se));
            System.out.println("Unable to locate localized text " + localizedText + "\n Make sure the /bridgegate/conf directory is in your classpath. Exception" + e.getMessage() + "\n" + se.toString());
            s = localizedText;
        }
        return s;
    }

    public static void resetResourceBundles() {
        synchronized (LocalizedText.class) {
            // Replacing the map instead of clearing it leaves an already-fetched map intact, and
            // later lookups reload each locale from its file.
            allResourceBundles = new HashMap<Locale, Map<String, String>>(2);
        }
    }

    public static void testEncodeableMessage() {
        Properties props = new Properties();
        // Uses an in-memory Properties as the key source, so the encode and decode round trip runs
        // without the properties files.
        props.put("SOME_BG_KEY", "Hello, {0}. The date is now {1, time,yyyy-MM-dd HH:mm:ss}.");

        EncodeableMessage msg = new EncodeableMessage("SOME_BG_KEY");
        msg.addArgument("Pat Sample");
        msg.addArgument(new Date());

        // The string argument is URL-encoded, so a comma inside it cannot split the encoded form
        // "SOME_BG_KEY,string:...,timeMS:<millis>".
        String encoded = msg.getMessageString();

        String msgFmt = props.getProperty(EncodeableMessage.parseKey(encoded));
        // parseArgs turns the timeMS argument back into a Date, which the {1, time,...} element
        // formats with the given date-time pattern.
        Object[] msgArgs = EncodeableMessage.parseArgs(encoded);
        System.out.println(MessageFormat.format(msgFmt, msgArgs));
        // Prints "Hello, Pat Sample. The date is now " followed by the current date and time
    }

}
