/*
 * Describes a mapping whose source is a session variable, optionally tied to a workflow item id
 * and location, and converts between it and the Condition, Field and Loop records. A mapping is
 * built either from a "%location,item,name%" text through factory or from a record's stored values
 * through the generate overloads. Later, map writes the item and location back beside what the
 * superclass writes, so the record and the mapping stay in step. Both constructors use
 * SESSION_DATA as the source item.
 */
package com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.system;

import com.google.common.base.MoreObjects;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalFields;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.mapping.MappingData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionMappingData extends SystemMappingData {

    /**
     * Matches the whole text "%a,b,c%": three non-empty parts without '%'. The first two groups
     * are reluctant, so the text splits at the first two commas and any later commas stay in the
     * third part.
     */
    private static final Pattern variablePattern = Pattern.compile("%([^%]+?),([^%]+?),([^%]+?)%");

    /**
     * Empty for mappings made with the one-argument constructor.
     */
    private final Option<String> wfItemId;

    private final Option<String> wfItemLocation;

    private final String varName;

    public SessionMappingData(final String wfItemId, final String wfItemLocation, final String varName) {
        super("SESSION_DATA", varName);

        this.wfItemId = Option.of(wfItemId);
        this.wfItemLocation = Option.of(wfItemLocation);
        this.varName = varName;
    }

    public SessionMappingData(final String varName) {
        // Like the three-argument constructor, this stores the variable name as the source name.
        super("SESSION_DATA", varName);

        wfItemId = None.of();
        wfItemLocation = None.of();
        this.varName = varName;
    }

    /**
     * Splits an encoded reference, and the group order differs from the constructor's argument
     * order: for "%loc,item,var%" the item id is "item", the location "loc" and the variable
     * "var". Any text that does not match as a whole, such as "var", becomes a mapping with no
     * item or location.
     */
    public static SessionMappingData factory(final String varName) {
        final Matcher matcher = variablePattern.matcher(varName);

        if (matcher.matches()) {
            return new SessionMappingData(matcher.group(2), matcher.group(1), matcher.group(3));
        } else {
            return new SessionMappingData(varName);
        }
    }

    static Option<MappingData> generate(final Condition cond, final boolean forMappingOne) {
        // Iterating an Option works as a presence test here: a mapping with item and location is
        // returned only when the item id, location and map name of the chosen side are all
        // present.
        for (String item : Option.of(forMappingOne ? cond.getWfItemId1() : cond.getWfItemId2())) {
            for (String location : Option.of(forMappingOne ? cond.getWfItemLocation1() : cond.getWfItemLocation2())) {
                for (String name : Option.of(forMappingOne ? cond.getMapName() : cond.getMapName2())) {
                    final MappingData data = new SessionMappingData(item, location, name);
                    return Some.of(data);
                }
            }
        }

        // Fallback reads the map name of the side selected by forMappingOne.
        for (String name : Option.of(forMappingOne ? cond.getMapName() : cond.getMapName2())) {
            // Item and location are passed as null, so map will write null for them.
            final MappingData data = new SessionMappingData(null, null, name);
            return Some.of(data);
        }

        return None.of();
    }

    static Option<MappingData> generate(final Field f) {
        for (String item : Option.of(f.getWfItemId())) {
            for (String location : Option.of(f.getWfItemLocation())) {
                for (String name : Option.of(f.getMapName())) {
                    final MappingData data = new SessionMappingData(item, location, name);
                    return Some.of(data);
                }
            }
        }

        for (String name : Option.of(f.getMapName())) {
            final MappingData data = new SessionMappingData(null, null, name);
            return Some.of(data);
        }

        return None.of();
    }

    /**
     * Unlike the other two overloads there is no name-only fallback: a loop missing its item id or
     * location yields None even when it has a source name.
     */
    static Option<MappingData> generate(final Loop l) {
        for (String item : Option.of(l.getWfItemId())) {
            for (String location : Option.of(l.getWfItemLocation())) {
                for (String name : Option.of(l.getLoopSourceName())) {
                    final MappingData data = new SessionMappingData(item, location, name);
                    return Some.of(data);
                }
            }
        }

        return None.of();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
            .add("type", "SYSTEM_DATA")
            .add("sourceItem", "SESSION_DATA")
            .add("sourceName", varName)
            .add("item", wfItemId)
            .add("location", wfItemLocation)
            .toString();
    }

    @Override
    public void map(final Field field) {
        super.map(field);
        // Absent values are written as null, so an item or location left on the field by an
        // earlier mapping is cleared.
        field.setWfItemId(wfItemId.getOrElse((String) null));
        field.setWfItemLocation(wfItemLocation.getOrElse((String) null));
    }

    @Override
    public void map(final Condition cond, final ConditionalFields cf, final boolean forMappingOne) {
        super.map(cond, cf, forMappingOne);

        // forMappingOne picks which side's item and location fields are overwritten; the other
        // side is left as it is.
        if (forMappingOne) {
            cond.setWfItemId1(wfItemId.getOrElse((String) null));
            cond.setWfItemLocation1(wfItemLocation.getOrElse((String) null));
        } else {
            cond.setWfItemId2(wfItemId.getOrElse((String) null));
            cond.setWfItemLocation2(wfItemLocation.getOrElse((String) null));
        }
    }

    public Option<String> getItemId() {
        return wfItemId;
    }

    public Option<String> getItemLocation() {
        return wfItemLocation;
    }
}
