/*
 * Holds outbound mapping data for a variable collection. The source item is fixed to
 * VARIABLE_COLLECTION, the source name is the collection, and it also carries an action and an
 * optional index. The generate methods build it from a condition or a field only when the record
 * type is VARIABLE_COLLECTION; otherwise they return None. map first lets the superclass write the
 * item and name, then writes the action and index back. For conditions it writes them only on the
 * first mapping, and equals and hashCode add both fields to the superclass comparison.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.outbound;

import com.google.common.base.MoreObjects;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalFields;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

import javax.annotation.Nullable;

public class VariableCollectionMappingData extends OutboundMappingData {

    /**
     * This shared instance and the index() factory return the same value. The factory creates a
     * new function on each call.
     */
    public static final Function<VariableCollectionMappingData, Option<String>> getIndex = new Function<VariableCollectionMappingData, Option<String>>(){
        @Nullable
        @Override
        public Option<String> apply(VariableCollectionMappingData input) {
            return input.getIndex();
        }
    };
    public static Function<VariableCollectionMappingData, Option<String>> index() {
        return new Function<VariableCollectionMappingData, Option<String>>() {
            @Override
            public Option<String> apply(VariableCollectionMappingData input) {
                return input.getIndex();
            }
        };
    }
    public static Function<VariableCollectionMappingData,String> action() {
        return new Function<VariableCollectionMappingData, String>() {
            @Override
            public String apply(VariableCollectionMappingData input) {
                return input.getAction();
            }
        };
    }

    private final String action;
    private final Option<String> index;

    public VariableCollectionMappingData(String varColl, String action, Option<String> index) {
        // Every instance gets the same source item, so two instances differ by collection name,
        // action or index.
        super("VARIABLE_COLLECTION",varColl);
        this.action = action;
        this.index = index;
    }

    /**
     * Only the first mapping's fields are read (record type, map name, action1, index1). A
     * condition whose second mapping names a variable collection therefore gets None here.
     */
    static Option<MappingData> generate(Condition cond) {
        Option<MappingData> dataOpt;
        if ("VARIABLE_COLLECTION".equals(cond.getRecordType())) {
            MappingData data = new VariableCollectionMappingData(cond.getMapName(),cond.getVariableCollectionAction1(),Option.of(cond.getVariableCollectionIndex1()));
            dataOpt = Some.of(data);
        } else {
            dataOpt = None.of();
        }
        return dataOpt;
    }

    static Option<MappingData> generate(Field f) {
        Option<MappingData> dataOpt;
        if ("VARIABLE_COLLECTION".equals(f.getRecordType())) {
            MappingData data = new VariableCollectionMappingData(f.getMapName(),f.getVariableCollectionAction(),Option.of(f.getVariableCollectionIndex()));
            dataOpt = Some.of(data);
        } else {
            dataOpt = None.of();
        }
        return dataOpt;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getCanonicalName()).add("type","OUTBOUND").add("sourceItem",getSourceItem()).add("variable collection",getSourceName()).add("action",action).add("index",index).toString();

    }

    public String getAction() {
        return action;
    }

    public Option<String> getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means a plain OutboundMappingData with the same item and name is never
        // equal to this subclass, and the reverse also holds.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        VariableCollectionMappingData that = (VariableCollectionMappingData) o;

        // Null-safe comparison, since a null action is stored as given by the constructor.
        if (action != null ? !action.equals(that.action) : that.action != null) return false;
        return index != null ? index.equals(that.index) : that.index == null;

    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with action and index using the usual factor 31, matching the
        // fields compared in equals.
        int result = super.hashCode();
        result = 31 * result + (action != null ? action.hashCode() : 0);
        result = 31 * result + (index != null ? index.hashCode() : 0);
        return result;
    }

    @Override
    public void map(Field f) {
        super.map(f);
        f.setVariableCollectionAction(action);
        // An empty index is written as null, so mapping also clears any index the field held
        // before.
        f.setVariableCollectionIndex(index.getOrElse((String)null));
    }

    @Override
    public void map(Condition cond, ConditionalFields cf, boolean forMappingOne) {
        super.map(cond, cf, forMappingOne);
        // The second mapping receives only what the superclass writes, with no action or index.
        if (forMappingOne) {
            cond.setVariableCollectionAction1(action);
            cond.setVariableCollectionIndex1(index.getOrElse((String)null));
        }
    }
}
