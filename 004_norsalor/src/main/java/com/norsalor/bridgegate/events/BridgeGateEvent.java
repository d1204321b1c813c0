package com.norsalor.bridgegate.events;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * An event the engine publishes to its listeners (locally or across the cluster): a type code (each
 * subclass defines its codes and their names), a detail text, the time, one data object and named data
 * values.
 */
public class BridgeGateEvent implements Serializable {

    /**
     * The no-argument constructor stamps the current time; this one keeps the time as given, so an
     * event can carry the moment it happened, and a null timestamp stays null.
     */
    private static final long serialVersionUID = 1L;

    /** Names of the type codes (by decimal code); subclasses keep their own. */
    public static HashMap<String, String> typesByCode = new HashMap<>();

    protected int type;
    protected String detail;
    protected Date timestamp;
    protected Serializable data;
    public HashMap<String, Serializable> dataMap = new HashMap<>();

    public BridgeGateEvent() {
        this.timestamp = new Date();
    }

    public BridgeGateEvent(int type, String detail, Date timestamp) {
        this.type = type;
        this.detail = detail;
        this.timestamp = timestamp;
    }

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    public Serializable getData() { return data; }
    public void setData(Serializable data) { this.data = data; }
    /**
     * Null both for a name never set and for a name stored with a null value.
     */
    public Serializable getData(String name) { return dataMap.get(name); }
    /** A named value; it must be serializable, as events travel between servers. */
    public void setData(String name, Object value) { dataMap.put(name, (Serializable) value); }
    public HashMap<String, Serializable> getDataMap() { return dataMap; }

    @Override
    public String toString() {
        // Prints as type-detail-timestamp, for example 3-Started-<date>. The named values are
        // appended only when there are some.
        return type + "-" + detail + "-" + timestamp + (dataMap.isEmpty() ? "" : " | DATA: [" + dataMap + "]");
    }
}
