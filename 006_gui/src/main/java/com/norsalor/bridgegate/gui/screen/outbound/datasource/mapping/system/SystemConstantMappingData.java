/*
 * Describes a constant system mapping and builds one from a Condition, Field or Loop when a record
 * type and a map name can be read from it. Each generate overload returns a plain
 * SystemMappingData instance, so only objects made with the public constructor here report
 * CONSTANT from toString.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system;

import com.google.common.base.MoreObjects;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

public class SystemConstantMappingData extends SystemMappingData {

    public SystemConstantMappingData(final String sourceItem, final String sourceName) {
        super(sourceItem, sourceName);
    }

    static Option<MappingData> generate(final Condition cond, final boolean forMappingOne) {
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
        // For a loop of type RECORD_LOOP_CONTROL the record type comes from its source type,
        // otherwise from the loop type itself. The record type is not checked for presence; only
        // the source name must be present.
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
            .add("type", "CONSTANT")
            .add("sourceItem", getSourceItem())
            .add("sourceName", getSourceName())
            .toString();
    }
}
