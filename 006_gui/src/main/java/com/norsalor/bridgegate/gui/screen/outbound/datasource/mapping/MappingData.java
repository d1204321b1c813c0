/*
 * Abstract mapping result that reports which kind of source it came from and writes itself onto
 * either a field or one side of a condition.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalFields;
import com.norsalor.bridgegate.Field;

public abstract class MappingData {

    public enum SourceType {
        INBOUND_DATA,
        OUTBOUND_DATA,
        UNMAPPED,
        SYSTEM_DATA
    }

    public abstract SourceType getSourceType();
    public abstract void map(Field field);
    public abstract void map(Condition conditionNetwork, ConditionalFields conditionMessage, boolean isCopyOfCondNetworkSet);
}
