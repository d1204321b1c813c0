/*
 * Builds an outbound template body, a single Loop, from the header line of a CSV or other
 * delimited stream. The constructor fixes the delimiters and marks any non-comma field delimiter
 * as DELIMITED. setTemplateHeader passes those values and fixed flags to otMaint. createTemplate
 * reads the first non-blank line, splits it into names and adds one quoted ALPHA field per
 * distinct name to the loop before saving. Failures go into errors instead of being thrown, and
 * isTemplateCreated reports whether errors stayed empty.
 */
package com.norsalor.bridgegate.importUtils.dr.csv;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.function.template.LoopFunctions;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.ITemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.out.OutTemplateBuilder;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.CollectionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Used to convert a CSV file into an outbound template
 */
public class OutboundCSVTemplateBuilder extends OutTemplateBuilder implements ITemplateBuilder {
    /**
     * Comma when null or empty; it is the split pattern for the header and the DELIMITER header
     * value.
     */
    private String fieldDelim;
    /**
     * CRLF when null or empty; here it only fills LINEDELIMITER.
     */
    private String recordDelim;
    private final InputStream csvData;
    private final List<String> errors;
    private final List<String> warnings;
    private boolean success;
    /**
     * None until createTemplate has run.
     */
    private Option<Loop> parsedBody;

    public OutboundCSVTemplateBuilder(final InputStream csvStream, final String fldDelim, final String recDelim) {
        super(Version.getBuild(), "CSV");
        this.parsedBody = None.of();
        this.csvData = csvStream;

        this.fieldDelim = (fldDelim == null || fldDelim.isEmpty()) ? ("," ) : (fldDelim );
        this.recordDelim = (recDelim == null || recDelim.isEmpty()) ? ("\r\n") : (recDelim );
        this.errors = new ArrayList<>();
        this.warnings = new ArrayList<>();

        // A tab or ";" delimiter yields DELIMITED; a comma leaves the type set by the superclass.
        if(!",".equalsIgnoreCase(fieldDelim)) {
            this.type = "DELIMITED";
        }

        this.success = false;
    }

    /**
     * The arguments are unused; unlike the inbound header, this one also sets
     * SUPPRESS_EMPTY_RECORDS to FALSE.
     */
    @Override
    public Map<String, Object> setTemplateHeader(final String ignore, final String ignore2) {
        //Template Header
        final Map<String,Object> header = new HashMap<>();
        header.put("FILETYPE",this.getType());
        header.put("DELIMITER",fieldDelim);
        header.put("LINEDELIMITER",recordDelim);
        header.put("REVISION_ID", "0");
        header.put("TRIMDATA", "FALSE");
        header.put("UNCSV", "FALSE");
        header.put("URLDECODE", "FALSE");
        header.put("SUPPRESS_EMPTY_RECORDS", "FALSE");

        // The header is built as a HashMap, which is what makes this cast succeed.
        otMaint.setTemplateHeader((HashMap) header);
        return header;
    }

    @Override
    public void createTemplate(final String ignore, final String ignore2) throws RepositoryException, IOException {
        // Consumes csvData, and getHeader closes it, so a second call finds no header.
        this.parsedBody = Option.of(getBodyLoopFromDataFile(csvData));

        this.otMaint.setBody(this.parsedBody.getOrElse(new Loop()));
        this.otMaint.saveTemplate();
        // Errors from any earlier call on this builder also make this false.
        success = errors.isEmpty();
    }

    private Loop getBodyLoopFromDataFile(final InputStream data) {
        Loop returnVal = new Loop();

        try {
            final String header = getHeader(data);
            returnVal = mapCsvToLoops(header).getOrElse(new Loop());
        } catch (Exception e) {
            errors.add(LocalizedText.getLocalizedString("ERR_GETTING_CSV_BODY") + ": " + e.getMessage());
        }

        return returnVal;
    }

    /**
     * Returns the first line that is not blank after trimming, or null if none exists; a read
     * failure gives "".
     */
    public String getHeader(final InputStream data) {
        String headerLine = "";

        try {
            headerLine = null;
            try(BufferedReader br = new BufferedReader(new InputStreamReader(data, "UTF-8"))) {
                while(headerLine == null) {
                    try {
                        headerLine = br.readLine();
                        if (headerLine != null) {
                            //Check for empty lines.
                            headerLine = headerLine.trim();
                        }
                        if(headerLine != null && headerLine.isEmpty()) {
                            headerLine = null;
                            continue;
                        }

                        break;
                    } catch (IOException ioEx) {
                        headerLine = "";
                    }
                }
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }

            //Cleanup CR before LF if they exist.
            if(headerLine != null && headerLine.endsWith("\r")) {
                // Drops everything from the last carriage return on, turning "x,y\r" into "x,y".
                headerLine = headerLine.substring(0, headerLine.lastIndexOf("\r"));
            }
        } catch (Exception e) {
            errors.add(LocalizedText.getLocalizedString("ERR_READING_CSV_FILE") + ": " + e.getMessage());
        }
        return headerLine;
    }

    /**
     * Fields are added straight to one single loop, with no nested records as on the inbound side.
     */
    private Option<Loop> mapCsvToLoops(final String headerLine) {
        Loop initial = new Loop();

        try {
            initial.setIsSingle(true);

            // The delimiter is escaped before compiling so it splits literally; empty pieces are
            // filtered, so "a||b" with "|" gives [a, b].
            final List<String> fields = Pattern.compile(TextUtil.escapeRegex(fieldDelim))
                    .splitAsStream(headerLine)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toCollection(ArrayList::new));

            if(fields != null) {
                for (String field : fields) {
                    final Field f = createField("ALPHA", Option.of(field)); //Always assume fields are alpha and allow users / transforms to take over from here.
                    addToLoop(initial, f);
                }
            }
        } catch (Exception e) {
            // A null header, such as from an empty stream, fails the split and is reported here,
            // leaving the loop empty.
            errors.add(LocalizedText.getLocalizedString("ERR_MAPPING_CSV_FIELDS") + ": " + e.getMessage());
        }
        return Option.of(initial);
    }

    /**
     * Only the description carries the column name here. Quoting is off just for FLOAT and
     * INTEGER, so the ALPHA fields made by this class are always quoted.
     */
    private Field createField(final String fieldType, final Option<String> currentName) {
        final Field f = new Field();
        f.setDescr(currentName.getOrElse(""));
        f.setFieldType(fieldType);
        f.setQuoteData(!("FLOAT".equals(fieldType) || "INTEGER".equals(fieldType)));
        f.setIncludeNull(true);
        f.setSuppressEmptyRepetitionSeparators(false);
        f.setFillChar(" ");
        f.setPaddir("RIGHT");
        return f;
    }

    /**
     * Checks the loop's entries against the field's description, split by Loop and Field class. A
     * matching loop raises two warnings and blocks the add, and a matching field is skipped, so
     * repeated column names give one field.
     */
    private Loop addToLoop(Loop loop, final Field field) {
        boolean loopExists = CollectionUtil.contains(loop.getFieldList(),
                Functions.and(Functions.instanceOf(Loop.class),
                        Functions.asPredicate(LoopFunctions.hasDescription(field.getDescr()))));
        boolean fieldExists = CollectionUtil.contains(loop.getFieldList(),
                Functions.and(Functions.instanceOf(Field.class),
                        Functions.asPredicate(LoopFunctions.hasDescription(field.getDescr()))));

        if(loopExists) {
            warnings.add(LocalizedText.getLocalizedString("WARN_FIELD_RECORD_SAME_NAME") + ": " + field.getMapName());
            warnings.add(LocalizedText.getLocalizedString("WARN_FIELD_RECORD_USING_RECORD"));
        }else if(!fieldExists) {
            //don't add field if it already exists in loop.
            field.setParentLoop(loop);
            loop.getFieldList().add(field);
        }

        return loop;
    }

    @Override
    public List<String> getErrors() {
        return errors;
    }

    @Override
    public List<String> getWarnings() {
        return warnings;
    }

    @Override
    public boolean isTemplateCreated() {
        return success;
    }

    public Option<Loop> getParsedBody() {
        return parsedBody;
    }
}
