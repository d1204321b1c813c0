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
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class LocalizedTextTest {

    /** Every literal key that this module's code looks up has an English text. */
    @Test
    public void everyKeyUsedInCodeHasEnglishText() throws IOException {
        Pattern call = Pattern.compile("(?:getLocalizedString|getEnglishCoreString|encodeKey|new EncodeableMessage)\\(\\s*\"([A-Z][A-Za-z0-9_.\\-]*)\"\\s*[,)]");
        Set<String> keys = new TreeSet<String>();
        for (String line : new String(readAll(LocalizedText.class.getResourceAsStream("/properties/bridgegate_en_US.properties")), StandardCharsets.UTF_8).split("\n")) {
            if (line.indexOf('=') > 0) keys.add(line.substring(0, line.indexOf('=')).trim());
        }
        Set<String> missing = new TreeSet<String>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = call.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                while (m.find()) {
                    String key = m.group(1);
                    if (!keys.contains(key)) missing.add(key);
                }
            }
        }
        missing.remove("SOME_BG_KEY"); // LocalizedText.testEncodeableMessage brings its own text
        missing.removeAll(Arrays.asList("POP_CONTACT_LISTS_REMOVED", "ANYONE_CONTACT_LISTS_REMOVED")); // EncodeableMessage comment
        assertTrue("No English text for " + missing, missing.isEmpty());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) { return i.readAllBytes(); }
    }

    /** Texts are run through MessageFormat (DynamicText, encoded messages), so none may break it. */
    @Test
    public void englishTextsAreValidMessageFormats() {
        assertEquals("Schedule Nightly enabled.", new DynamicText(LocalizedText.getLocalizedString("SCHED_NM_ENABLED", Locale.US), "Nightly").getText());
        assertEquals("Moved: ERR_NO_SUCH_KEY", LocalizedText.expandCoreSubString("Moved: " + LocalizedText.encodeKey("ERR_NO_SUCH_KEY"), Locale.US, false));
        for (String key : new String[] { "FRG_SVC_ENABLED", "ERR_METADATA", "WARNING_4026", "SERVICE_ENABLED_AJAXHTML" }) {
            new MessageFormat(LocalizedText.getLocalizedString(key, Locale.US));
        }
    }

    /** Plug-ins and the client map shown texts back to keys with getGUIKey, so these texts must be unique. */
    @Test
    public void shownTextsMapBackToTheirKeys() {
        LocalizedText.setLocale(Locale.US);
        for (String key : new String[] { "TRUE", "FALSE", "DEFAULT_ENCODING", "UTF-8", "Cp1252", "EBCDIC-JP", "JEF-KANJI" }) {
            assertEquals(key, LocalizedText.getGUIKey(LocalizedText.getLocalizedString(key)));
        }
    }
}
