/*
 * Holds one database-backed field definition, fixed at construction: the constructor takes all
 * nine values and each getter returns one of them. The maps and lists are stored as given and
 * returned as the same objects. A change a caller makes to them through a getter therefore shows
 * in this field, because final only fixes which object is held.
 */
package com.norsalor.bridgegate.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An outbound template field whose value comes from the database: a QUERY run on a connection
 * (connection attributes) or a SEQUENCE (sequence attributes), with the fields passed in and the
 * fields it fills.
 */
public class CustomDBField implements Serializable {
    /**
     * A fixed serial id. Serialization also needs every element of the two Object lists to be
     * serializable.
     */
    private static final long serialVersionUID = 1L;

    private final String type;
    private final String name;
    private final String description;
    private final boolean cacheable;
    private final String queryString;
    private final HashMap<String, String> connectionAttribs;
    private final HashMap<String, String> sequenceAttribs;
    private final ArrayList<Object> inboundFieldList;
    private final ArrayList<Object> outboundFieldList;

    /**
     * Nothing is checked or copied: nulls are accepted for every reference argument.
     */
    public CustomDBField(String type, String name, String description, boolean cacheable, String queryString,
                         HashMap<String, String> connectionAttribs, HashMap<String, String> sequenceAttribs,
                         ArrayList<Object> inboundFieldList, ArrayList<Object> outboundFieldList) {
        this.type = type;
        this.name = name;
        this.description = description;
        this.cacheable = cacheable;
        this.queryString = queryString;
        this.connectionAttribs = connectionAttribs;
        this.sequenceAttribs = sequenceAttribs;
        this.inboundFieldList = inboundFieldList;
        this.outboundFieldList = outboundFieldList;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public String getQueryString() {
        return queryString;
    }

    /**
     * Returns the held map itself, not a copy.
     */
    public HashMap<String, String> getConnectionAttribs() {
        return connectionAttribs;
    }

    public HashMap<String, String> getSequenceAttribs() {
        return sequenceAttribs;
    }

    /**
     * The list is untyped (Object), so callers must know what kind of field entries it holds.
     */
    public ArrayList<Object> getInboundFieldList() {
        return inboundFieldList;
    }

    public ArrayList<Object> getOutboundFieldList() {
        return outboundFieldList;
    }
}
