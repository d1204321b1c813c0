/*
 * Describes a mapping from system data, with a record type as the source item and a map name as
 * the source name, and builds one from a Condition, Field or Loop. SystemMappingDataGenerator
 * sends here every record type it does not route elsewhere.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system;

import com.google.common.base.MoreObjects;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.LegacyMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

public class SystemMappingData extends LegacyMappingData {

    public SystemMappingData(final String sourceItem, final String sourceName) {
        super(sourceItem, sourceName);
    }

    static Option<MappingData> generate(final Condition cond, final boolean forMappingOne) {
        // Both the record type and the map name of the side picked by forMappingOne must be
        // present, otherwise the result is None; the first pair found is returned at once.
        for (String recordType : Option.of(forMappingOne ? cond.getRecordType() : cond.getRecordType2())) {
            for (String name : Option.of(forMappingOne ? cond.getMapName() : cond.getMapName2())) {
                final MappingData data = new SystemMappingData(recordType, name);
                return Some.of(data);
            }
        }

        return None.of();
    }

    static Option<MappingData> generate(final Field f) {
        for (String recordType : Option.of(f.getRecordType())) {
            for (String name : Option.of(f.getMapName())) {
                final MappingData data = new SystemMappingData(recordType, name);
                return Some.of(data);
            }
        }

        return None.of();
    }

    static Option<MappingData> generate(final Loop l) {
        // Example: a loop of type RECORD_LOOP_CONTROL with source type X maps as record type X,
        // while any other loop type is used as is. A null loop type is handled because equals is
        // called on the literal.
        final String recordType = "RECORD_LOOP_CONTROL".equals(l.getType()) ? l.getSourceType() : l.getType();

        for (String name : Option.of(l.getLoopSourceName())) {
            final MappingData data = new SystemMappingData(recordType, name);
            return Some.of(data);
        }
        return None.of();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
            .add("type", "SYSTEM_DATA")
            .add("sourceItem", getSourceItem())
            .add("sourceName", getSourceName())
            .toString();
    }
}
