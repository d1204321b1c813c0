/*
 * Stand-in for the QueryCrypt library's decrypted parameters (the library is not served by Maven
 * Central): the name/value pairs of one encrypted query.
 */
package com.guhesan.querycrypt.beans;

import java.util.HashMap;
import java.util.Map;

public class RequestParameterObject {

    private final Map<String, String> parameters = new HashMap<String, String>();

    public Map<String, String> getParameterMap() {
        return parameters;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }
}
