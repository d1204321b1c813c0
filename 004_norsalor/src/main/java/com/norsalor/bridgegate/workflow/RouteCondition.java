/*
 * Holds one routing rule: a type, the next workflow, the next item and a Condition. It is filled
 * from an attribute map or through setters, and the no-argument constructor leaves every field
 * null.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.Condition;

import java.io.Serializable;
import java.util.HashMap;

public class RouteCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String nextWf;
    private String nextItem;
    private Condition condition;

    public RouteCondition() {
    }

    /**
     * A null map fails with NullPointerException in setAttribs.
     */
    public RouteCondition(HashMap attribMap) {
        setAttribs(attribMap);
    }

    /**
     * Reads the TYPE, NEXT_WF and NEXT_ITEM keys and overwrites all three fields. A missing key
     * sets its field to null, and a value that is not a String throws ClassCastException. The
     * condition is not taken from the map and keeps its previous value.
     */
    public void setAttribs(HashMap attribMap) {
        type = (String) attribMap.get("TYPE");
        nextWf = (String) attribMap.get("NEXT_WF");
        nextItem = (String) attribMap.get("NEXT_ITEM");
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public String getNextItem() {
        return nextItem;
    }

    public void setNextItem(String nextItem) {
        this.nextItem = nextItem;
    }

    public String getNextWf() {
        return nextWf;
    }

    public void setNextWf(String nextWf) {
        this.nextWf = nextWf;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


}
