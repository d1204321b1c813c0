/*
 * Builds an inbound template from a sample JSON document by folding its token stream into a tree
 * of records, where the accumulator is the record currently being filled. Objects become nested
 * records, scalar values become typed fields of the current record, and the first value after an
 * array start is marked repeating. Parse and read failures are collected as error strings rather
 * than thrown, and name clashes between fields and records are collected as warnings.
 * createTemplate drives the work and hands the tree to itMaint to save, so the getters report
 * results only after it has run.
 */
package com.norsalor.bridgegate.importUtils.dr.json.builder;

import com.google.common.collect.Lists;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.function.Function2;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.function.template.InboundTemplateFunctions;
import com.norsalor.bridgegate.function.template.LoopFunctions;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.ITemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.in.InTemplateBuilder;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.parser.BridgeGateParseException;
import com.norsalor.bridgegate.parser.json.BridgeGateJsonParser;
import com.norsalor.bridgegate.parser.json.BridgeGateJsonParserFactory;
import com.norsalor.bridgegate.parser.json.BridgeGateJsonToken;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.iterator.IteratorUtil;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

public class InboundJsonTemplateBuilder extends InTemplateBuilder implements ITemplateBuilder {

    private final InputStream jsonData;
    private final List<String> errors;
    private final List<String> warnings;
    /**
     * Assigned only at the end of createTemplate, from whether any error was recorded, so it stays
     * false on a builder that has not run.
     */
    private boolean success;
    private Option<Record> parsedBody = None.of();

    public InboundJsonTemplateBuilder(final InputStream jsonStream) {
        super(Version.getBuild(), "JSON");
        this.jsonData = jsonStream;
        this.errors = new ArrayList<>();
        this.warnings = new ArrayList<>();
        success = false;
    }

    /**
     * Writes the builder's type and fixed comma delimiters into a new map, which is stored on
     * itMaint and also returned; name and description are not used.
     */
    public Map<String, Object> setTemplateHeader(String name, String description) {
        Map<String, Object> header = new HashMap<>();
        header.put("FILETYPE", getType());
        header.put("DELIMITER", ",");
        header.put("LINEDELIMITER", ",");
        header.put("REPETITION_DELIMITER", ",");
        itMaint.setTemplateHeader(header);
        return header;
    }

    @Override
    public void createTemplate(final String name, final String description) throws RepositoryException, IOException {
        // Parsing never throws from here: failures land in errors and yield an empty record, so a
        // template is saved even for unreadable input, and success is derived from errors
        // afterwards.
        this.parsedBody = Option.of(getBodyRecordFromDataFile(jsonData));
        itMaint.setBody(parsedBody.getOrElse(new Record()));
        itMaint.saveTemplate();
        success = this.errors.isEmpty();
    }

    /**
     * Method to get the body record tree
     * @return Body
     */
    public Option<Record> getParsedBody() {
        return parsedBody;
    }

    /**
     * Each failure type gets its own localized prefix followed by the exception message, and
     * either way the caller receives a new empty Record.
     */
    private Record getBodyRecordFromDataFile(final InputStream data) {
        try {
            BridgeGateJsonParser parser = BridgeGateJsonParserFactory.createParser(data);
            return mapJsonToRecords(parser).getOrElse(new Record());
        } catch (BridgeGateParseException e) {
            errors.add(LocalizedText.getLocalizedString("ERR_JSON_PARSE_ERROR")+": "+e.getMessage());
        } catch (IOException e) {
            errors.add(LocalizedText.getLocalizedString("ERR_READING_DATA_FILE")+": "+e.getMessage());
        }
        return new Record();
    }

    private Option<Record> mapJsonToRecords(final BridgeGateJsonParser parser) {
        Record initial = new Record();
        // This placeholder is the fold's starting accumulator, so the outermost object's record is
        // created with it as its parent.
        initial.setRecordType("NONE");
        TokenMapper mapper = new TokenMapper();
        Record parsed = CollectionUtil.foldLeft(initial, CollectionUtil.toIterable(parser), mapper);
        // The mapper is new for each parse, so its warnings and sort counter start empty; its
        // warnings are merged here after the fold.
        this.getWarnings().addAll(mapper.getWarnings());
        return Option.of(parsed);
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

    /**
     * Fold step: takes the current record and the next token, and returns the record that should
     * receive the following token. The array flag and sort counter persist across calls, so one
     * instance must see one document's tokens in order.
     */
    private static class TokenMapper implements Function2<Record, BridgeGateJsonToken, Record> {

        private boolean insideArray = false;
        private final List<String> warnings = Lists.newArrayList();
        /**
         * Shared by new records and new fields, so sort numbers follow creation order; for
         * {"a":{"b":1}}, the unnamed root record gets 0, a gets 1 and field b gets 2.
         */
        private AtomicInteger guiSortOrder = new AtomicInteger(0);

        private Function<Record, Record> setRecordSortOrder = new Function<Record, Record>() {
            @Override
            public Record apply(final @Nullable Record input) {
                input.setGuiXMLSortOrder(guiSortOrder.getAndIncrement());
                return input;
            }
        };

        public Record apply(final Record parent, final BridgeGateJsonToken token) {
            Record record = parent;
            Log.debug(InboundJsonTemplateBuilder.class, token);
            switch (token.getToken()) {
                case START_ARRAY:
                    insideArray = true;
                    record = parent;
                    break;
                // With no break, END_ARRAY clears the flag and then falls through, leaving the
                // current record unchanged like a field name does.
                case END_ARRAY:
                    insideArray = false;
                case FIELD_NAME:
                case NOT_AVAILABLE:
                    record = parent;
                    break;
                // Closing an object climbs to the enclosing record; a record without a parent
                // stays current.
                case END_OBJECT:
                    record = parent.getParentRecord() == null ? parent : parent.getParentRecord();
                    break;
                case START_OBJECT:
                    // Clearing the flag here means an object inside an array is not marked
                    // repeating, and its first field is not marked either.
                    insideArray = false;
                    String name = token.getCurrentName().getOrElse("root");
                    // Removing a same-named field from the parent first means a record always
                    // replaces a field that has the same name.
                    this.getWarnings().addAll(removeFieldsWithName(parent, name));
                    Option<Record> preexisting = parent == null ? None.<Record>of() : CollectionUtil.find(parent.getRecordList(), Functions.asPredicate(InboundTemplateFunctions.hasDescription(name)));
                    // An object name seen again under the same parent reuses the existing record,
                    // so the fields of every occurrence merge into one record.
                    record = preexisting.getOrElse(setRecordSortOrder.compose(LoopFunctions.createNewRecord(Option.of(parent))).partiallyApply(name));
                    break;
                case VALUE_NUMBER_FLOAT:
                    record = addToRecord(parent, createField("FLOAT", token.getCurrentName()));
                    break;
                case VALUE_NUMBER_INT:
                    record = addToRecord(parent, createField("INTEGER", token.getCurrentName()));
                    break;
                case VALUE_NULL:
                case VALUE_FALSE:
                case VALUE_TRUE:
                    record = addToRecord(parent, createField("ALPHA", token.getCurrentName()));
                    break;
                case VALUE_STRING:
                    // Strings are typed by content: a value DateUtil recognizes becomes a DATE
                    // field with the detected pattern, and anything else becomes ALPHA.
                    record = addToRecord(parent, getAmbiguousField(token.getCurrentName(), token.getValue()));
                    break;
            }
            return record;
        }

        /**
         * Iterating the Option runs zero times for a null parent. Each removed field adds one
         * warning, and one trailing warning is appended if any field was removed.
         */
        private List<String> removeFieldsWithName(final Record parent, final String name) {
            List<String> localWarnings = Lists.newArrayList();
            for (Record realParent : Option.of(parent)) {
                Iterator<TemplateItem> preexistingFields = IteratorUtil.from(realParent.getFieldList()).filter(Functions.asPredicate(InboundTemplateFunctions.hasDescription(name)));
                while (preexistingFields.hasNext()) {
                    TemplateItem item = preexistingFields.next();
                    localWarnings.add(LocalizedText.getLocalizedString("WARN_FIELD_RECORD_SAME_NAME")+": "+name);
                    preexistingFields.remove();
                }
            }
            if (!localWarnings.isEmpty()) {
                localWarnings.add(LocalizedText.getLocalizedString("WARN_FIELD_RECORD_USING_RECORD"));
            }
            return localWarnings;
        }

        /**
         * When a child record already has the field's map name, the field is dropped with two
         * warnings. When a field of that name exists, the new one is dropped silently, so the
         * first value's type wins. The same record is returned, so values never move the fold.
         */
        private Record addToRecord(final Record record, final Field field) {
            boolean recordExists = CollectionUtil.contains(record.getRecordList(), Functions.asPredicate(InboundTemplateFunctions.hasDescription(field.getMapName())));
            boolean fieldExists = CollectionUtil.contains(record.getFieldList(), Functions.asPredicate(InboundTemplateFunctions.hasDescription(field.getMapName())));
            if (recordExists) {
                warnings.add(LocalizedText.getLocalizedString("WARN_FIELD_RECORD_SAME_NAME")+": "+field.getMapName());
                warnings.add(LocalizedText.getLocalizedString("WARN_FIELD_RECORD_USING_RECORD"));
            } else if (!fieldExists) {
                field.setParentRecord(record);
                record.getFieldList().add(field);
            }
            return record;
        }

        private Field getAmbiguousField(final Option<String> currentName, final String value) {
            Option<String> dateFormat = DateUtil.getDateFormatFromString(value);
            for (String format : dateFormat) {
                Field f = createField("DATE", currentName);
                f.setPattern(format);
                return f;
            }
            return createField("ALPHA", currentName);
        }

        /**
         * A token with no name gives null map and field names and an empty description. The array
         * flag is consumed by the first field created after START_ARRAY, so only that field is
         * marked repeating.
         */
        private Field createField(final String fieldType, final Option<String> currentName) {
            Field f = new Field();
            f.setMapName(currentName.orNull());
            f.setFieldName(currentName.orNull());
            f.setDescr(currentName.getOrElse(""));
            f.setFieldType(fieldType);
            f.setGuiXMLSortOrder(guiSortOrder.getAndIncrement());
            if (insideArray) {
                f.setRepeatingField(true);
                insideArray = false;
            }
            return f;
        }

        public List<String> getWarnings() {
            return warnings;
        }
    }
}
