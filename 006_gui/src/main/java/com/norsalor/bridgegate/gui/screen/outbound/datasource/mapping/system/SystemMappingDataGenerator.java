/*
 * Chooses which mapping class reads a Condition, Field or Loop by the record type stored on it,
 * and returns that class's result unchanged.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

public class SystemMappingDataGenerator {

    public static Option<MappingData> generate(final Condition cond, final boolean forMappingOne) {
        // Dispatch uses the record type of the side being built, the one the caller chose by.
        final String recordType = forMappingOne ? cond.getRecordType() : cond.getRecordType2();

        // Only the exact value SESSION_DATA selects session mappings; any other value, null
        // included, falls through to plain system data.
        if ("SESSION_DATA".equals(recordType)) {
            return SessionMappingData.generate(cond, forMappingOne);
        } else {
            return SystemMappingData.generate(cond, forMappingOne);
        }
    }

    public static Option<MappingData> generate(final Field f) {
        final String recordType = f.getRecordType();

        if ("SESSION_DATA".equals(recordType)) {
            return SessionMappingData.generate(f);
        } else {
            return SystemMappingData.generate(f);
        }
    }

    public static Option<MappingData> generate(final Loop l) {
        // Only loops resolve RECORD_LOOP_CONTROL to their source type, and only loops have a
        // CONSTANT branch.
        final String recordType = "RECORD_LOOP_CONTROL".equals(l.getType()) ? l.getSourceType() : l.getType();

        if ("SESSION_DATA".equals(recordType)) {
            return SessionMappingData.generate(l);
        } else if ("CONSTANT".equals(recordType)) {
            return SystemConstantMappingData.generate(l);
        } else {
            return SystemMappingData.generate(l);
        }
    }

}
