/*
 * Holds a mapping as a pair of strings, the source item and the source name, and writes that pair
 * into a Field or into either slot of a Condition. Equality and the hash use both strings, and
 * equality also needs the exact same class. The static functions expose each string wrapped in an
 * Option, for use with flatMap.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource;

import com.google.common.base.Function;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalFields;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

import java.util.Objects;

/**
 * A mapping stored as the template always stored it: a source item (the record type, e.g.
 * VARIABLE or SYSTEM_DATA) and a source name (the map name).
 */
public abstract class LegacyMappingData extends MappingData {
	private final String sourceItem, sourceName;

	protected LegacyMappingData(String sourceItem, String sourceName) {
		this.sourceItem = sourceItem;
		this.sourceName = sourceName;
	}

	public String getSourceItem() {
		return sourceItem;
	}

	public String getSourceName() {
		return sourceName;
	}

	/**
	 * The accessor as a function, for use with Option.flatMap over an optional mapping.
	 */
	public static Function<LegacyMappingData, Option<String>> sourceItem() {
		return d -> Option.of(d.getSourceItem());
	}

	public static Function<LegacyMappingData, Option<String>> sourceName() {
		return d -> Option.of(d.getSourceName());
	}

	/**
	 * Reports SYSTEM_DATA whatever sourceItem holds.
	 */
	public SourceType getSourceType() {
		return SourceType.SYSTEM_DATA;
	}

	public void map(Field field) {
		field.setRecordType(sourceItem);
		field.setMapName(sourceName);
	}

	/** Sets mapping one or mapping two of the condition. */
	public void map(Condition cond, ConditionalFields cf, boolean forMappingOne) {
		// True writes the first record type and map name pair of the condition; false writes the
		// second pair.
		if (forMappingOne) {
			cond.setRecordType(sourceItem);
			cond.setMapName(sourceName);
		} else {
			cond.setRecordType2(sourceItem);
			cond.setMapName2(sourceName);
		}
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing getClass means two different subclasses holding the same strings are never
		// equal, which keeps equals symmetric; hashCode uses the same two fields.
		if (o == null || getClass() != o.getClass()) return false;
		LegacyMappingData that = (LegacyMappingData) o;
		return Objects.equals(sourceItem, that.sourceItem) && Objects.equals(sourceName, that.sourceName);
	}

	public int hashCode() {
		return Objects.hash(sourceItem, sourceName);
	}
}
