package com.norsalor.util;

import org.apache.tika.Tika;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the format of a file, URL or bytes from their content (magic numbers); null when the format is not
 * known (plain binary data).
 */
public class FormatIdentification {

    private static final Tika TIKA = new Tika();
    private static final Map<String, String> SHORT_NAMES = new HashMap<>();

    static {
        String[][] names = {{"application/zip", "ZIP"}, {"application/gzip", "GZ"}, {"application/x-gzip", "GZ"}, {"application/x-tar", "TAR"},
                {"application/java-archive", "JAR"}, {"application/x-bzip2", "BZIP2"}, {"application/x-rar-compressed", "RAR"},
                {"application/x-rar", "RAR"}, {"application/x-7z-compressed", "7Z"}, {"application/pdf", "PDF"}, {"image/png", "PNG"},
                {"image/jpeg", "JPEG"}, {"image/gif", "GIF"}, {"image/tiff", "TIFF"}, {"image/bmp", "BMP"}, {"application/xml", "XML"},
                {"text/xml", "XML"}, {"text/html", "HTML"}, {"application/json", "JSON"}, {"text/plain", "TXT"}, {"text/csv", "CSV"},
                {"application/msword", "DOC"}, {"application/vnd.ms-excel", "XLS"}, {"application/x-tika-msoffice", "MSOFFICE"},
                {"application/x-tika-ooxml", "OOXML"}, {"application/pgp-encrypted", "PGP"}, {"application/pkcs7-mime", "PKCS7"}};
        for (String[] n : names) SHORT_NAMES.put(n[0], n[1]);
    }

    private static FormatDescription describe(String mime) {
        if (mime == null || "application/octet-stream".equals(mime)) return null;
        String shortName = SHORT_NAMES.get(mime);
        if (shortName == null) shortName = mime.substring(mime.indexOf('/') + 1).replaceFirst("^x-", "").toUpperCase();
        boolean text = mime.startsWith("text/") || mime.endsWith("/xml") || mime.endsWith("+xml") || mime.endsWith("json");
        return new FormatDescription(shortName, mime, !text);
    }

    public static FormatDescription identify(File file) {
        try {
            return file == null || !file.isFile() ? null : describe(TIKA.detect(file));
        } catch (IOException e) {
            return null;
        }
    }

    public static FormatDescription identify(URL url) {
        try {
            return url == null ? null : describe(TIKA.detect(url));
        } catch (IOException e) {
            return null;
        }
    }

    public static FormatDescription identify(byte[] data) {
        return data == null ? null : describe(TIKA.detect(data));
    }
}
