/*
 * Handles a JSON null token through the JSONValueProcessor flow, with a formatter whose only
 * engine discards its input.
 */
package com.norsalor.bridgegate.parser;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.format.DataFormatter;
import com.norsalor.bridgegate.format.DataFormatterEngine;
import com.norsalor.bridgegate.parser.json.JSONParserState;
import com.norsalor.bridgegate.parser.json.JSONTokenProcessor;
import com.norsalor.bridgegate.parser.json.JSONValueProcessor;

/**
 * Processor that always sets the output value to null. This is used to process "null" value during parsing
 */
public class JSONNullValueProcessor extends JSONValueProcessor implements JSONTokenProcessor
{
  static class NullValueFormatter implements DataFormatterEngine<String, String>
  {
    @Override
    public DataFormatter.FormattedData<? extends String> process(final DataFormatter.FormattedData<? extends String> dataIn, Field fieldDef)
    {
      // Both dataIn and fieldDef are ignored; the result is a FormattedData holding null, not a
      // null reference.
      return new DataFormatter.FormattedData<String>(null);
    }
  }

  @Override
  protected DataFormatter createDataFormatter(final JSONParserState state, final Field field)
  {
    // The formatter takes the translator info from the parser state and has NullValueFormatter as
    // its only engine.
    return new DataFormatter(state.getTranslatorInfo(), ImmutableList.<DataFormatterEngine>of(new NullValueFormatter()));
  }
}
