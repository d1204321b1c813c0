package com.norsalor.bridgegate.apm;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A chart for the browser's chart script: where it binds (the element id), its type, its data (json series,
 * axes and keys), its axis settings and the time of its last point, which the page uses to ask for newer
 * points. getJson gives the whole configuration.
 */
public class Chart implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type { LINE, SPLINE, BAR, AREA, PIE, DONUT }

    private final String id;
    private final Type type;
    private final Map<String, Object> data, axis;
    /**
     * Defaults to an empty map, so getJson writes a keys object even when none are set.
     */
    private Map<String, Object> keys = new HashMap<>();
    private String lasttick;

    public Chart(String id, Type type, Map<String, Object> data, Map<String, Object> axis) {
        this.id = id;
        this.type = type;
        this.data = data;
        this.axis = axis;
    }

    public String getId() { return id; }
    public Type getType() { return type; }
    public Map<String, Object> getData() { return data; }
    public Map<String, Object> getAxis() { return axis; }
    public Map<String, Object> getKeys() { return keys; }
    public void setKeys(Map<String, Object> keys) { this.keys = keys; }
    public String getLasttick() { return lasttick; }
    public void setLasttick(String lasttick) { this.lasttick = lasttick; }

    /** The chart configuration as JSON: bindto, data (with type and keys) and axis. */
    public String getJson() {
        JSONObject d = new JSONObject(data);
        // The type name in lowercase: DONUT gives "donut".
        d.put("type", type.name().toLowerCase());
        d.put("keys", new JSONObject(keys));
        // bindto is an element id selector: id "cpu" gives "#cpu". The type and keys written above
        // replace any entries of those names in data.
        return new JSONObject().put("bindto", "#" + id).put("data", d).put("axis", new JSONObject(axis)).toString();
    }
}
