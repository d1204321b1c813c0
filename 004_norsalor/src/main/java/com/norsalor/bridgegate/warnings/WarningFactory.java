package com.norsalor.bridgegate.warnings;

import com.norsalor.bridgegate.localization.LocalizedText;

/**
 * Makes warnings by code: the message is the localized text WARNING_code (its {0}, {1}... filled later with
 * setNextPlaceHolder); the severity is 1 = ERROR, 2 = WARNING, 3 = INFO.
 */
public class WarningFactory {

    private static final String[] TYPES = {"", "ERROR", "WARNING", "INFO"};

    public Warning createWarning(int code, int severity, String name, String workflowGroup) {
        // Index 0 is unused so the severity indexes TYPES directly; 0, negatives and values of 4
        // or more fall back to WARNING.
        String type = severity > 0 && severity < TYPES.length ? TYPES[severity] : "WARNING";
        return new Warning(name, workflowGroup, type, code, LocalizedText.getLocalizedString("WARNING_" + code));
    }
}
