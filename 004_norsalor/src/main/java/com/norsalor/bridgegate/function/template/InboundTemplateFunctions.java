/*
 * Maps a template item to a description and builds predicates from that mapping. A Field gives its
 * map name and a Record gives its record type. hasDescription composes Functions.matches for the
 * given string with this mapping.
 */
package com.norsalor.bridgegate.function.template;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.util.GeneralUtil;

public class InboundTemplateFunctions {

	public static final Function<TemplateItem, Boolean> hasDescription(final String description) {
		return Functions.matches(Some.of(description)).compose(getDescription);
	}

	private static Function<TemplateItem, Option<String>> getDescription = new 
			Function<TemplateItem, Option<String>>() {
			
		@Override
		public Option<String> apply(TemplateItem input) {
			// Each loop returns on its first element, so a Field is tried before a Record, and any
			// other item gives None.
			for (Field f : GeneralUtil.safeCast(input, Field.class)) {
				return Some.of(f.getMapName());
			}
			
			for (final Record record : GeneralUtil.safeCast(input, Record.class)) {
				return Some.of(record.getRecordType());
			}
			
			return None.of();
		}
		
	};
}
