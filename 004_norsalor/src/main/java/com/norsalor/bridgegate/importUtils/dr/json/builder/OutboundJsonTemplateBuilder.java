/*
 * Builds an outbound template from a sample JSON document by folding its token stream into a tree
 * of loops, where each loop's field list holds both typed fields and child loops. Objects become
 * loops, and scalar values become fields that are quoted unless numeric. The first value after an
 * array start is marked repeating. Parse and read failures become error strings and name clashes
 * become warnings, and createTemplate passes the resulting loop to otMaint and saves it.
 */
package com.norsalor.bridgegate.importUtils.dr.json.builder;

import com.fasterxml.jackson.core.JsonToken;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Function2;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.function.template.LoopFunctions;
import com.norsalor.bridgegate.importUtils.dr.RepositoryException;
import com.norsalor.bridgegate.importUtils.dr.builder.ITemplateBuilder;
import com.norsalor.bridgegate.importUtils.dr.builder.out.OutTemplateBuilder;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.parser.BridgeGateParseException;
import com.norsalor.bridgegate.parser.json.BridgeGateJsonParser;
import com.norsalor.bridgegate.parser.json.BridgeGateJsonParserFactory;
import com.norsalor.bridgegate.parser.json.BridgeGateJsonToken;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.util.CollectionUtil;
import com.norsalor.util.iterator.IteratorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OutboundJsonTemplateBuilder extends OutTemplateBuilder implements ITemplateBuilder {

    private final List<String> errors;
    private final List<String> warnings;
    /**
     * Assigned only at the end of createTemplate, true exactly when no error was recorded.
     */
    private boolean success;
    private final InputStream jsonData;
    /**
     * This field is never initialized, so getParsedBody returns null, not an empty Option, until
     * createTemplate has run.
     */
    private Option<Loop> parsedBody;

    public OutboundJsonTemplateBuilder(final InputStream jsonFile) {
        super(Version.getVersion(), "JSON");
        this.errors = new ArrayList<>();
        this.warnings = new ArrayList<>();
        this.success = false;
        this.jsonData = jsonFile;
    }


    /**
     * Writes the JSON type, comma delimiters and both suppression flags set to FALSE into a new
     * map, which is stored on otMaint and returned; name and description are unused.
     */
    public Map<String, Object> setTemplateHeader(String name, String description) {
        HashMap<String, Object> header = new HashMap<>();
        header.put("FILETYPE", "JSON");
        header.put("DELIMITER", ",");
        header.put("LINEDELIMITER", ",");
        header.put("REPETITION_DELIMITER", ",");
        header.put("SUPP_ATTRIB_MSSNG_FIELD_IDENTIFIER", "FALSE");
        header.put("SUPPRESS_EMPTY_RECORDS", "FALSE");
        otMaint.setTemplateHeader(header);
        return header;
    }

    @Override
    public void createTemplate(final String name, final String description) throws RepositoryException, IOException {
        // Failures are recorded rather than thrown, so an empty loop is saved for unparseable
        // input, and success then reflects whether any error was recorded.
        this.parsedBody = Option.of(getBodyLoopFromDataFile(jsonData));
        otMaint.setBody(parsedBody.getOrElse(new Loop()));
        otMaint.saveTemplate();
        success = this.errors.isEmpty();
    }

    /**
     * Method to parse the incoming data file into a loop
     * @param data InputStream of data
     * @return Body loop, containing parsed data
     */
    private Loop getBodyLoopFromDataFile(final InputStream data) {
        // Either failure adds its localized prefix plus the exception message, and control falls
        // through to a new empty Loop.
        try {
            BridgeGateJsonParser parser = BridgeGateJsonParserFactory.createParser(data);
            return mapJsonToLoops(parser).getOrElse(new Loop());
        } catch (BridgeGateParseException e) {
            errors.add(LocalizedText.getLocalizedString("ERR_JSON_PARSE_ERROR")+": "+e.getMessage());
        } catch (IOException e) {
            errors.add(LocalizedText.getLocalizedString("ERR_READING_DATA_FILE")+": "+e.getMessage());
        }
        return new Loop();
    }


    private Option<Loop> mapJsonToLoops(final BridgeGateJsonParser parser) {
        TokenMapper mapper = new TokenMapper();
        // The fold starts from null rather than a placeholder loop, so the outermost object's loop
        // is created with an empty parent Option.
        Loop parsed = CollectionUtil.foldLeft(null, CollectionUtil.toIterable(parser), mapper);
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
     * Method to get the body loop tree
     * @return Body loop
     */
    public Option<Loop> getParsedBody() {
        return parsedBody;
    }

    /**
     * Fold step: maps the current loop and the next token to the loop that receives the following
     * token. The private constructor limits creation to this builder, and the array flag persists
     * across calls, so one instance serves one document.
     */
    public static class TokenMapper implements Function2<Loop, BridgeGateJsonToken, Loop> {

        private boolean insideArray = false;
        private final List<String> warnings = Lists.newArrayList();

        private TokenMapper() {
        }

        @Override
        public Loop apply(final Loop parent, final BridgeGateJsonToken token) {
            Loop loop = parent;
            switch (token.getToken()) {
                case START_ARRAY:
                    insideArray = true;
                    loop = parent;
                    break;
                // With no break, the flag is cleared and control falls through, so the current
                // loop is unchanged.
                case END_ARRAY:
                    insideArray = false;
                case FIELD_NAME:
                case NOT_AVAILABLE:
                    loop = parent;
                    break;
                case END_OBJECT:
                    // Closing an object climbs to the enclosing loop unless the current loop
                    // reports itself as a null loop, in which case it stays current.
                    loop = parent.isNullLoop() ? parent : parent.getParentLoop();
                    break;
                case START_OBJECT:
                    String name = token.getCurrentName().getOrElse("root");
                    // Same-named plain fields are removed from the parent first, so a loop
                    // replaces a field with the same description.
                    this.getWarnings().addAll(removeFieldsWithName(parent, name));
                    // Because the field list mixes fields and loops, the lookup also requires a
                    // Loop instance. A matching loop is reused, so later occurrences of an object
                    // name under one parent merge their fields into it.
                    Option<Loop> preexisting = parent == null ? None.<Loop>of() : CollectionUtil.find(parent.getFieldList(),
                            Functions.and(Functions.asPredicate(LoopFunctions.hasDescription(name)),
                                    Functions.instanceOf(Loop.class)));
                    loop = preexisting.getOrElse(LoopFunctions.createNewLoop(Option.of(parent), name));
                    break;
                case VALUE_NUMBER_FLOAT:
                    loop = addToLoop(parent, createField("FLOAT", token.getCurrentName()));
                    break;
                case VALUE_NUMBER_INT:
                    loop = addToLoop(parent, createField("INTEGER", token.getCurrentName()));
                    break;
                case VALUE_NULL:
                case VALUE_FALSE:
                case VALUE_TRUE:
                    loop = addToLoop(parent, createField("ALPHA", token.getCurrentName()));
                    break;
                case VALUE_STRING:
                    // A string that DateUtil recognizes becomes a DATE field with the detected
                    // pattern; any other string becomes ALPHA.
                    loop = addToLoop(parent, getAmbiguousField(token.getCurrentName(), token.getValue()));
                    break;
            }
            // Any token other than a field name or an array start clears the array flag after it
            // is handled. Only the first value or object directly inside an array can be marked
            // repeating.
            if (insideArray && token.getToken() != JsonToken.FIELD_NAME
                    && token.getToken() != JsonToken.START_ARRAY) {
                insideArray = false;
            }
            return loop;
        }

        /**
         * A null parent makes the Option loop run zero times. Only Field entries are removed, so a
         * same-named loop stays. Each removal adds a warning, and one trailing warning follows if
         * any field was removed.
         */
        private Collection<? extends String> removeFieldsWithName(final Loop parent, final String name) {
            List<String> localWarnings = Lists.newArrayList();
            for (Loop realParent : Option.of(parent)) {
                Iterator<Object> preexistingFields = IteratorUtil.from(realParent.getFieldList()).filter(Functions.and(Functions.asPredicate(LoopFunctions.hasDescription(name)),
                        Functions.instanceOf(Field.class)));
                while (preexistingFields.hasNext()) {
                    preexistingFields.next();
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
         * Matching uses the description together with the element type. A loop with the field's
         * description drops the field with two warnings, and an existing field of that description
         * drops it silently, so the first value's type wins. The given loop is returned unchanged.
         */
        private Loop addToLoop(final Loop loop, final Field field) {
            boolean loopExists = CollectionUtil.contains(loop.getFieldList(),
                    Functions.and(Functions.instanceOf(Loop.class),
                            Functions.asPredicate(LoopFunctions.hasDescription(field.getDescr()))));
            boolean fieldExists = CollectionUtil.contains(loop.getFieldList(),
                    Functions.and(Functions.instanceOf(Field.class),
                            Functions.asPredicate(LoopFunctions.hasDescription(field.getDescr()))));
            if (loopExists) {
                warnings.add(LocalizedText.getLocalizedString("WARN_FIELD_RECORD_SAME_NAME")+": "+field.getMapName());
                warnings.add(LocalizedText.getLocalizedString("WARN_FIELD_RECORD_USING_RECORD"));
            } else if (!fieldExists) {
                field.setParentLoop(loop);
                loop.getFieldList().add(field);
            }
            return loop;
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
         * FLOAT and INTEGER fields get quoting off, and every other type, including ALPHA and
         * DATE, gets it on. Every field also includes nulls, keeps empty repetition separators,
         * and uses a space fill with pad direction RIGHT.
         */
        private Field createField(final String fieldType, final Option<String> currentName) {
            Field f = new Field();
            f.setDescr(currentName.getOrElse(""));
            f.setFieldType(fieldType);
            f.setQuoteData(!("FLOAT".equals(fieldType) || "INTEGER".equals(fieldType)));
            f.setIncludeNull(true);
            f.setSuppressEmptyRepetitionSeparators(false);
            f.setFillChar(" ");
            f.setPaddir("RIGHT");
            // Clearing the flag here lets the first field created after START_ARRAY consume it at
            // once, so only that field is marked repeating.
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
