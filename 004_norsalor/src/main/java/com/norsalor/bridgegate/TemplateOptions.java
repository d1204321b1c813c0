/*
 * Holds two translation switches: data validation, on by default, and stopping translation on
 * error, off by default. An instance can be built empty, read from a string option map, or copied
 * from another instance. getOptionsMap writes out only the validation switch.
 */
package com.norsalor.bridgegate;

import java.util.HashMap;
import java.util.Map;

public class TemplateOptions {
    private boolean validationEnabled = true;
    private boolean stopTranslatingOnError = false;

    public TemplateOptions() {
    }

    public TemplateOptions(HashMap<String, String> options) {
        // Values match TRUE in any case. A missing key gives null, which never matches, so
        // stopTranslatingOnError keeps its false default.
        if ("TRUE".equalsIgnoreCase(options.get("STOP_ON_FAILED_OUTBOUND")))
            stopTranslatingOnError = true;
        // This flag is always overwritten. A map without VALIDATE_DATA, or with any value but
        // TRUE, turns validation off despite its true default.
        validationEnabled = ("TRUE".equalsIgnoreCase(options.get("VALIDATE_DATA")));
    }

    public TemplateOptions(TemplateOptions options) {
        setValidationEnabled(options.isValidationEnabled());
        setStopTranslatingOnError(options.isStopTranslatingOnError());
    }

    public boolean isValidationEnabled() {
        return validationEnabled;
    }

    public void setValidationEnabled(boolean validationEnabled) {
        this.validationEnabled = validationEnabled;
    }

    public boolean isStopTranslatingOnError() {
        return stopTranslatingOnError;
    }

    public void setStopTranslatingOnError(boolean stopTranslatingOnError) {
        this.stopTranslatingOnError = stopTranslatingOnError;
    }

    public Map<? extends String, ? extends String> getOptionsMap() {
        HashMap<String, String> options = new HashMap<>();
        // STOP_ON_FAILED_OUTBOUND is not written, so passing this map back to the map constructor
        // leaves the stop flag false.
        options.put("VALIDATE_DATA",(isValidationEnabled() ? "TRUE" : "FALSE"));
        return options;
    }
}
