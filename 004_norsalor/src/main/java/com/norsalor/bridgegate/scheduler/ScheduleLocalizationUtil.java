/*
 * Converts scheduler interval unit codes (SECOND through YEAR) to and from their localized display
 * text. The first call to getLocalizedIntervalUnits builds two lookup maps and a display list from
 * LocalizedText and keeps them in static fields. Both converters call it before any lookup so the
 * maps exist. Text with no mapping passes through unchanged.
 */
package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;

public class ScheduleLocalizationUtil {

    /**
     * These are built together on first use and never rebuilt, so the localized text stays
     * whatever LocalizedText returned on that first call.
     */
    private static HashMap<String, String> localizedToIntervalUnit = null, intervalUnitToLocalized = null;
    private static String[] localizedIntervalUnitList = null;

    /**
     * Gets the interval units as an array of strings.
     * @return An array of strings representing the localized interval units.
     */
    public static String[] getLocalizedIntervalUnits() {
        
        // Only the list is tested as the built flag, and it is assigned after both maps.
        if (localizedIntervalUnitList == null) {
            
            // If two units localize to the same text, HashMap keeps only the later put, so that
            // text converts back to the later unit.
            localizedToIntervalUnit = new HashMap<String, String>();
            localizedToIntervalUnit.put(LocalizedText.getLocalizedString("SECOND"), "SECOND");
            localizedToIntervalUnit.put(LocalizedText.getLocalizedString("MINUTE"), "MINUTE");
            localizedToIntervalUnit.put(LocalizedText.getLocalizedString("HOUR"), "HOUR");
            localizedToIntervalUnit.put(LocalizedText.getLocalizedString("DAY"), "DAY");
            localizedToIntervalUnit.put(LocalizedText.getLocalizedString("WEEK"), "WEEK");
            localizedToIntervalUnit.put(LocalizedText.getLocalizedString("MONTH"), "MONTH");
            localizedToIntervalUnit.put(LocalizedText.getLocalizedString("YEAR"), "YEAR");
            
            intervalUnitToLocalized = new HashMap<String, String>();
            intervalUnitToLocalized.put("SECOND", LocalizedText.getLocalizedString("SECOND"));
            intervalUnitToLocalized.put("MINUTE", LocalizedText.getLocalizedString("MINUTE"));
            intervalUnitToLocalized.put("HOUR", LocalizedText.getLocalizedString("HOUR"));
            intervalUnitToLocalized.put("DAY", LocalizedText.getLocalizedString("DAY"));
            intervalUnitToLocalized.put("WEEK", LocalizedText.getLocalizedString("WEEK"));
            intervalUnitToLocalized.put("MONTH", LocalizedText.getLocalizedString("MONTH"));
            intervalUnitToLocalized.put("YEAR", LocalizedText.getLocalizedString("YEAR"));
            
            // Units run from smallest to largest, and this array itself is returned to every
            // caller.
            localizedIntervalUnitList = new String[]{
                    LocalizedText.getLocalizedString("SECOND"),
                    LocalizedText.getLocalizedString("MINUTE"),
                    LocalizedText.getLocalizedString("HOUR"),
                    LocalizedText.getLocalizedString("DAY"),
                    LocalizedText.getLocalizedString("WEEK"),
                    LocalizedText.getLocalizedString("MONTH"),
                    LocalizedText.getLocalizedString("YEAR")
            };
            
        }
        return localizedIntervalUnitList;
        
    }

    public static String getLocalizedTypeFromIntervalUnit(String type) {
        
        // make sure the lookup maps are built
        getLocalizedIntervalUnits();
        String localizedType = ScheduleLocalizationUtil.intervalUnitToLocalized.get(type);
        if (localizedType == null) {
            
            // An unknown code comes back as given, and a null code comes back as null.
            localizedType = type;
        }
        return localizedType;
        
    }

    public static String getIntervalUnitFromLocalizedType(String type) {
        
        // make sure the lookup maps are built
        getLocalizedIntervalUnits();
        String intervalUnit = localizedToIntervalUnit.get(type);
        if (intervalUnit == null) {
            
            // Unmatched text is returned as given, so passing a raw code such as HOUR still yields
            // HOUR.
            intervalUnit = type;
        }
        return intervalUnit;
        
    }

    
}
