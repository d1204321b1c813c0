/*
 * Builds mapping data that points at an outbound source, pairing a record type as the source item
 * with a map name as the source name. Each static generate reads that pair from a condition, a
 * field or a loop, and the nested loops over Option.of values return on the first pair they find.
 * Any other case yields None. The type always reports OUTBOUND_DATA as its source type.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound;

import com.google.common.base.MoreObjects;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.LegacyMappingData;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

public class OutboundMappingData extends LegacyMappingData {

    public OutboundMappingData(String sourceItem, String sourceName) {
        super(sourceItem,sourceName);
    }

    /**
     * forMappingOne selects which of the condition's two mappings to read: getRecordType and
     * getMapName for the first, or their 2-suffixed forms for the second.
     */
    static Option<MappingData> generate(Condition cond, boolean forMappingOne) {
        for (String recordType : Option.of((forMappingOne ? cond.getRecordType() : cond.getRecordType2()))) {
            for (String mapName : Option.of((forMappingOne ? cond.getMapName() : cond.getMapName2()))) {
                MappingData data = new OutboundMappingData(recordType, mapName);
                return Some.of(data);
            }
        }
        return None.of();
    }

    static Option<MappingData> generate(Field f) {
        for (String recordType : Option.of(f.getRecordType())) {
            for (String mapName : Option.of(f.getMapName())) {
                MappingData data = new OutboundMappingData(recordType, mapName);
                return Some.of(data);
            }
        }
        return None.of();
    }

    /**
     * Loops take their record type from getSourceType and their name from getLoopSourceName, not
     * from getRecordType or getMapName.
     */
    public static Option<MappingData> generate(Loop l) {
        for (String recordType : Option.of(l.getSourceType())) {
            for (String mapName : Option.of(l.getLoopSourceName())) {
                MappingData data = new OutboundMappingData(recordType, mapName);
                return Some.of(data);
            }
        }return None.of();
    }

    @Override
    public MappingData.SourceType getSourceType() {
        return MappingData.SourceType.OUTBOUND_DATA;
    }

    @Override
    public String toString() {
        // Labels the item as the source item and the name as the source name, so the text shows
        // record type and map name.
        return MoreObjects.toStringHelper(getClass()).add("type",getSourceType()).add("item",getSourceItem()).add("name",getSourceName()).toString();
    }
}
