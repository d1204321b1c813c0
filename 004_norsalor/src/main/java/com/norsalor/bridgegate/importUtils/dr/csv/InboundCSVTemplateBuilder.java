/*
 * Builds an inbound template body from the header line of a CSV or other delimited stream. The
 * constructor fixes the delimiters and, for any field delimiter other than a comma, switches the
 * type to DELIMITED. setTemplateHeader hands the delimiters and fixed flags to itMaint.
 * createTemplate reads the stream's first non-blank line, splits it into column names and stores a
 * "NONE" record holding one "UNNAMED1" record with one ALPHA field per distinct name. Failures are
 * collected in errors rather than thrown, and success is true only when errors stays empty.
 */
package com.norsalor.bridgegate.importUtils.dr.csv;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.function.template.InboundTemplateFunctions;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.ITemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.in.InTemplateBuilder;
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
 * Used to convert a CSV file into an inbound template
 */
public class InboundCSVTemplateBuilder extends InTemplateBuilder implements ITemplateBuilder {
    /**
     * Defaults to a comma when null or empty; it is the split pattern for the header line and the
     * DELIMITER header value.
     */
    private String fieldDelim;
    /**
     * Defaults to CRLF; in this class it only goes into the LINEDELIMITER header value and plays
     * no part in reading the stream.
     */
    private String recordDelim;
    private final InputStream csvData;
    /**
     * errors and warnings build up across all calls on this instance, and the getters return these
     * same lists.
     */
    private final List<String> errors;
    private final List<String> warnings;
    /**
     * Stays None until createTemplate runs.
     */
    private Option<Record> parsedBody;
    private boolean success;

    public InboundCSVTemplateBuilder(final InputStream csvStream, final String fldDelim, final String recDelim) {
        super(Version.getBuild(), "CSV");
        this.parsedBody = None.of();
        this.csvData = csvStream;
        // For example, passing ("", null) gives a comma field delimiter and a CRLF record
        // delimiter.
        this.fieldDelim = (fldDelim == null || fldDelim.isEmpty()) ? ("," ) : (fldDelim );
        this.recordDelim = (recDelim == null || recDelim.isEmpty()) ? ("\r\n") : (recDelim );
        this.errors = new ArrayList<>();
        this.warnings = new ArrayList<>();

        // Any delimiter other than a comma, such as ";" or a tab, marks the file as DELIMITED;
        // with a comma the type stays as the superclass constructor set it.
        if(!",".equalsIgnoreCase(fieldDelim)) {
            this.type = "DELIMITED";
        }

        this.success = false;
    }

    /**
     * Both parameters are ignored, because the header depends only on the delimiters and type
     * fixed in the constructor.
     */
    @Override
    public Map<String, Object> setTemplateHeader(final String ingore, final String ingore2) {
        //Template Header
        final Map<String,Object> header = new HashMap<>();
        header.put("FILETYPE",this.getType());
        header.put("DELIMITER",fieldDelim);
        header.put("LINEDELIMITER",recordDelim);
        header.put("REVISION_ID", "0");
        header.put("TRIMDATA", "FALSE");
        header.put("UNCSV", "FALSE");
        header.put("URLDECODE", "FALSE");

        itMaint.setTemplateHeader(header);
        return header;
    }

    /**
     * Reads csvData, so it works once per builder: getHeader closes the stream after the first
     * line.
     */
    @Override
    public void createTemplate(final String dataDocument, final String varsDocument) throws RepositoryException, IOException {
        this.parsedBody = Option.of(getBodyRecordFromDataFile(csvData));

        this.itMaint.setBody(this.parsedBody.getOrElse(new Record()));
        this.itMaint.saveTemplate();
        // Any error recorded earlier on this instance, not only during this call, leaves success
        // false.
        success = errors.isEmpty();
    }

    /**
     * Exceptions are turned into an ERR_GETTING_CSV_BODY error, and an empty Record is returned in
     * their place.
     */
    private Record getBodyRecordFromDataFile(final InputStream data) {
        Record returnVal = new Record();

        try {
            final String header = getHeader(data);
            returnVal = mapCsvToFields(header).getOrElse(new Record());
        } catch (Exception e) {
            errors.add(LocalizedText.getLocalizedString("ERR_GETTING_CSV_BODY") + ": " + e.getMessage());
        }

        return returnVal;
    }

    /**
     * Skips lines that are blank after trimming and returns the first other line, or null when the
     * stream has no such line.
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
                        // A read failure stores "", which ends the loop and yields an empty header
                        // with no columns.
                        headerLine = "";
                    }
                }
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }

            //Cleanup CR before LF if they exist.
            if(headerLine != null && headerLine.endsWith("\r")) {
                // Keeps only the text before the last carriage return, so "a,b\r" becomes "a,b".
                headerLine = headerLine.substring(0, headerLine.lastIndexOf("\r"));
            }
        } catch (Exception e) {
            errors.add(LocalizedText.getLocalizedString("ERR_READING_CSV_FILE") + ": " + e.getMessage());
        }
        return headerLine;
    }

    /**
     * The returned Option always wraps initial; on failure it holds no child record.
     */
    private Option<Record> mapCsvToFields(final String headerLine) {
        Record initial = new Record();
        try {
            initial.setRecordType("NONE");

            // Pattern.compile treats the delimiter as a regex, hence the escaping; empty pieces
            // are dropped, so "id;name;;id" with ";" gives [id, name, id].
            final List<String> fields = Pattern.compile(TextUtil.escapeRegex(fieldDelim))
                    .splitAsStream(headerLine)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toCollection(ArrayList::new));

            if(fields != null) {
                final Record rootRecord = new Record();
                // Every column field sits directly under this single child of the NONE record.
                rootRecord.setRecordType("UNNAMED1"); //This is not a typo UNNAMED1 is the name the root record gets in this scenario.
                rootRecord.setParent("NONE");
                rootRecord.setParentRecord(initial);
                rootRecord.setGuiXMLSortOrder(0);

                for (String field : fields) {
                    // The column name becomes the map name, field name and description of the new
                    // field.
                    final Field f = createField(Option.of(field));
                    addToRecord(rootRecord, f);
                }
                initial.getRecordList().add(rootRecord);
            }
        } catch (Exception e) {
            // A null header line, as from an empty stream, makes the split fail and lands here.
            errors.add(LocalizedText.getLocalizedString("ERR_MAPPING_CSV_FIELDS") + ": " + e.getMessage());
        }
        return Option.of(initial);
    }

    public static final Field createField(final Option<String> name) {
        final Field f = new Field();
        f.setMapName(name.orNull());
        f.setFieldName(name.orNull()); //Not sure if this really should be set but in xml templates it is normally the same as mapName.
        f.setDescr(name.getOrElse(""));
        f.setFieldType("ALPHA");  //Always assume fields are alpha and allow users / transforms to take over from here.
        f.setIsAttribute(false);
        f.setGuiXMLSortOrder(0);

        return f;
    }

    /**
     * Compares the field's map name, via hasDescription, against the record's sub-records and its
     * fields. A clash with a sub-record only adds two warnings, and a repeated field is skipped.
     * So in the [id, name, id] example the second "id" is not added.
     */
    private Record addToRecord(Record record, final Field field) {
        boolean recordExists = CollectionUtil.contains(record.getRecordList(),
                Functions.asPredicate(InboundTemplateFunctions.hasDescription(field.getMapName())));
        boolean fieldExists = CollectionUtil.contains(record.getFieldList(),
                Functions.asPredicate(InboundTemplateFunctions.hasDescription(field.getMapName())));

        if(recordExists) {
            warnings.add(LocalizedText.getLocalizedString("WARN_FIELD_RECORD_SAME_NAME") + ": " + field.getMapName());
            warnings.add(LocalizedText.getLocalizedString("WARN_FIELD_RECORD_USING_RECORD"));
        }else if(!fieldExists) {
            //don't add field if it already exists in record.
            field.setParentRecord(record);
            record.getFieldList().add(field);
        }

        return record;
    }

    public Option<Record> getParsedBody() {
        return parsedBody;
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
}
