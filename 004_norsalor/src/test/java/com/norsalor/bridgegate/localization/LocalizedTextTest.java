package com.norsalor.bridgegate.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

import com.norsalor.bridgegate.util.DateUtil;

public class LocalizedTextTest {

    /** The English file read the way LocalizedText reads it: split at the first "=". */
    private static Map<String, String> englishTexts() throws IOException {
        Map<String, String> texts = new LinkedHashMap<String, String>();
        try (InputStream in = LocalizedText.class.getResourceAsStream("/properties/bridgegate_en_US.properties")) {
            // Lines split on \n only, so with \r\n line ends each text keeps a trailing \r.
            // indexOf('=') > 0 skips lines with no '=' and lines starting with one, so every key
            // is non-empty.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.indexOf('=') > 0) texts.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1));
            }
        }
        return texts;
    }

    /** Every literal key that this module's code looks up has an English text. */
    @Test
    public void everyKeyUsedInCodeHasEnglishText() throws IOException {
        // Only literal keys that start upper case and are the first argument of these calls are
        // found. Keys built at run time go unchecked.
        Pattern call = Pattern.compile("(?:getLocalizedString|getEnglishCoreString|encodeKey|new EncodeableMessage)\\(\\s*\"([A-Z][A-Za-z0-9_.\\-]*)\"\\s*[,)]");
        Set<String> keys = englishTexts().keySet();
        Set<String> missing = new TreeSet<String>();
        // The path is relative, so the test must run with the module folder as its working
        // directory.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = call.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                while (m.find()) {
                    if (!keys.contains(m.group(1))) missing.add(m.group(1));
                }
            }
        }
        // Examples in LocalizedText.testEncodeableMessage and the EncodeableMessage comment.
        missing.removeAll(Arrays.asList("SOME_BG_KEY", "POP_CONTACT_LISTS_REMOVED", "ANYONE_CONTACT_LISTS_REMOVED"));
        assertTrue("No English text for " + missing, missing.isEmpty());
    }

    /** DynamicText and encoded messages run texts through MessageFormat, so none may break it. */
    @Test
    public void englishTextsAreValidMessageFormats() throws IOException {
        for (Map.Entry<String, String> e : englishTexts().entrySet()) {
            try {
                // MessageFormat throws IllegalArgumentException on a malformed pattern, such as an
                // unmatched brace.
                new MessageFormat(e.getValue());
            } catch (IllegalArgumentException ex) {
                throw new AssertionError(e.getKey() + ": " + ex.getMessage());
            }
        }
        assertEquals("Schedule Nightly enabled.", new DynamicText(LocalizedText.getLocalizedString("SCHED_NM_ENABLED", Locale.US), "Nightly").getText());
        EncodeableMessage msg = new EncodeableMessage("ERR_UNABLE_TO_FIND_DEL");
        msg.addArgument("|");
        // The "Parse: " prefix checks that text around the encoded message survives expansion
        // unchanged.
        assertEquals("Parse: Unable to find delimiter |.", LocalizedText.expandCoreSubString("Parse: " + LocalizedText.encodeMessage(msg), Locale.US, false));
    }

    /** Plug-ins and the client map shown texts back to keys with getGUIKey, so these texts must be unique. */
    @Test
    public void shownTextsMapBackToTheirKeys() {
        // Sets the locale used by the one-argument getLocalizedString. It is static, so it stays
        // set for later tests in the same JVM.
        LocalizedText.setLocale(Locale.US);
        for (String key : new String[] { "TRUE", "FALSE", "DEFAULT_ENCODING", "UTF-8", "Cp1252", "EBCDIC-JP", "JEF-KANJI" }) {
            assertEquals(key, LocalizedText.getGUIKey(LocalizedText.getLocalizedString(key)));
        }
    }

    /** The pages' dates are year/month/day (as the schedule and calendar forms check them) in every locale. */
    @Test
    public void pageDatesReadAndWriteYearMonthDay() {
        // Parsed with the US locale and printed with the German one, the text must come back
        // unchanged. So neither locale may change the year/month/day pattern.
        assertEquals("2026/12/25", DateUtil.formatDate(DateUtil.convertDate("2026/12/25", Locale.US), Locale.GERMANY));
    }
}
