package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

public class OutboundMappingDataGenerator {
    public static Option<MappingData> generate(Condition cond, boolean forMappingOne) {
        String recordType = (forMappingOne?cond.getRecordType():cond.getRecordType2());
        // Variable collections get their own mapping data carrying action and index; only mapping
        // one has them, so mapping two's collection is plain outbound data, as map() writes it.
        if (forMappingOne && "VARIABLE_COLLECTION".equals(recordType)) {
            return VariableCollectionMappingData.generate(cond);
        }
        return OutboundMappingData.generate(cond,forMappingOne);
    }

    public static Option<MappingData> generate(Field f) {
        String recordType = (f.getRecordType());
        if ("VARIABLE_COLLECTION".equals(recordType)) {
            return VariableCollectionMappingData.generate(f);
        }
        return OutboundMappingData.generate(f);
    }

    public static Option<MappingData> generate(Loop l) {
        // Loops never map to a variable collection.
        return OutboundMappingData.generate(l);
    }
}
