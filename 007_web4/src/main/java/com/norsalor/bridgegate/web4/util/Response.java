/*
 * Holds an integer result code and a model map, both set in the constructor and never reassigned;
 * the getter returns the map reference as given.
 */
package com.norsalor.bridgegate.web4.util;

import java.util.Map;

public class Response {
    private final int resultCode;
    private final Map<String, Object> model;

    public Response(int resultCode, Map<String, Object> model) {
        this.resultCode = resultCode;
        this.model = model;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Map<String,Object> getModel() {
        return model;
    }
}
