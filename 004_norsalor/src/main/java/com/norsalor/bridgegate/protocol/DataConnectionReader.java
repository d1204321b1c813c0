/*
 * Turns a serialized list of data connections into DataConnection objects. Connections are
 * separated by the group separator character. Each connection holds four URL-encoded UTF-8 fields,
 * split on the record separator: name, direction, a braced property list and an account id.
 * parseDataConnections splits the list and passes each piece to parseDataConnection, which decodes
 * the fields and hands the third one to parseProperties. A piece that cannot be parsed is logged
 * and dropped, and the rest of the list is still parsed.
 */
package com.norsalor.bridgegate.protocol;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class DataConnectionReader {

    // Splits a data connection into its fields on the record separator character
    private static final Splitter ConnectionSplitter =
            Splitter.on("\u001e");

    public Optional<DataConnection> parseDataConnection(String dataConnection) {
        return Optional.ofNullable(dataConnection)
                .map(ConnectionSplitter::splitToList)
                .flatMap((data) -> {
                    int size = data.size();
                    try {
                        // An empty string splits into one field, so it is rejected here.
                        // URLDecoder turns '+' into a space and throws IllegalArgumentException on
                        // a malformed % escape, which leads to the error branch below.
                        Preconditions.checkArgument(size == 4, "Invalid data: did not contain four elements (" + size + ")");
                        String name = URLDecoder.decode(data.get(0), "UTF-8");
                        String direction = URLDecoder.decode(data.get(1), "UTF-8");
                        Map<String, String> properties = parseProperties(URLDecoder.decode(data.get(2), "UTF-8"));
                        String accountId = URLDecoder.decode(data.get(3), "UTF-8");
                         if (accountId != null) {
                            // This overwrites any ACCOUNT_ID already present in the decoded
                            // properties.
                            properties.put("ACCOUNT_ID", accountId);
                        }
                        try { // failures while logging must not stop parsing
                            if (Log.isDebug(getClass())) {
                                Log.debug(getClass(), "parseDataConnection()" + "data: [" + TextUtil.join(data, ", ") + "] ");
                            }
                        } catch (Exception e) {
                        }
                        

                        return Optional.of(new DataConnection(name, direction, properties));
                    } catch (UnsupportedEncodingException e) {
                        Log.debug(getClass(), "Could not decode data: " + e.getMessage() + "[" + dataConnection + "] ");
                        return Optional.<DataConnection>empty();
                    } catch (IllegalArgumentException | IndexOutOfBoundsException | IllegalStateException iae) {
                        String dataStr = TextUtil.join(data,", ");
                        Log.error(getClass(), "Invalid data: [" + dataStr + "] ");
                        return Optional.<DataConnection>empty();
                    }

                });
    }

    /**
     * The flag toggles on every '%', so commas between a pair of '%' are swapped for the
     * substitute character and are not split on later. For example, "a=%x,y%" keeps one entry
     * whose value holds the substitute in place of the comma. The substitute is never changed
     * back, so it stays in the parsed value.
     */
    private String decomma(String in) {
        StringBuilder out = new StringBuilder(in.length());
        boolean replace = false;
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            switch (c) {
                case '%':
                    replace = !replace;
                    out.append(c);
                    break;
                case ',':
                    out.append((replace) ? '\u001a' : c);
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }


    public Map<String, String> parseProperties(String decode) {
        String withoutBraces = CharMatcher.anyOf("{}").trimFrom(decode);
        // Split on commas, unless part of an encoding
        String escaped = decomma(withoutBraces);
        Stream<String> entryStream =
                StreamSupport.stream(Splitter.on(',')
                        .omitEmptyStrings()
                        .split(escaped)
                        .spliterator(), false);

    // Each entry splits at its first '=' only, so values may contain '='. Keys are trimmed but
    // values are not: "{A=1, B = 2}" maps A to "1" and B to " 2".
    return entryStream.map((entry) -> Splitter
                .on('=')
                .limit(2)
                .splitToList(entry))
                .collect(Collectors.toMap(
                        (e -> e.get(0).trim()),
                        (e -> e.get(1)))
                );
    }

    public Stream<DataConnection> parseDataConnections(String dataConnections) {
        if(dataConnections == null) {
            return Stream.empty();
        }
        // Connections are parsed lazily, as the returned stream is consumed. Empty pieces between
        // adjacent separators are skipped.
        return StreamSupport.stream(Splitter
                .on("\u001d")
                .omitEmptyStrings()
                .split(dataConnections)
                .spliterator(), false)
                .map(this::parseDataConnection)
                .flatMap((optDC -> optDC.map(Stream::of)
                    .orElse(Stream.empty())));

    }
}
