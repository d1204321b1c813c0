/*
 * Translates field type keys to and from localized display strings and builds the list of types
 * offered for selection. getLocalizedFieldTypes lazily fills two static maps and the display array
 * in one step. The lookup methods call it while their map is still null and return the input
 * unchanged when no mapping exists. The maps are not exact inverses: the number-to-char label maps
 * to ALPHA, but ALPHA localizes to its own label.
 */
package com.norsalor.bridgegate.fieldtypes;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.HashMap;

public class FieldType {
  /**
   * Maps a localized label to its stored key. It can hold two labels that both give ALPHA: the
   * alpha label and the number-to-char label.
   */
  static private HashMap localizedToFieldType;

  static private HashMap fieldTypesToLocalized;

  static private String[] localizedFieldTypeList = null;

  public FieldType() {

  }

  /**
   * Copies the array into a list and removes only the first element equal to type; if type is
   * absent, the contents are unchanged. For example, {"A","B","A"} minus "A" gives {"B","A"}. The
   * input array is not modified.
   */
  public static String[] removeFieldType(String[] fieldTypes, String type) {
    // This should be refactored to not use strings to remove from array

    ArrayList tempList = new ArrayList();

    for (int i = 0; i < fieldTypes.length; i++) {
      String fieldType = fieldTypes[i];
      tempList.add(fieldType);
    }

    tempList.remove(type);

    return (String[]) tempList.toArray(new String[0]);
  }

  public static String[] getLocalizedFieldTypes() {
    if (localizedFieldTypeList == null) {

      localizedToFieldType = new HashMap();

      localizedToFieldType.put(LocalizedText.getLocalizedString("ALPHA"),
          "ALPHA");

      localizedToFieldType.put(LocalizedText.getLocalizedString("DATE"),
          "DATE");

      localizedToFieldType.put(LocalizedText.getLocalizedString("FLOAT"),
          "FLOAT");

      localizedToFieldType.put(LocalizedText.getLocalizedString("INTEGER"),
          "INTEGER");

      localizedToFieldType.put(LocalizedText.getLocalizedString("CONSTANT"),
          "CONSTANT");

      localizedToFieldType.put(LocalizedText.getLocalizedString("BIT_FLAG"), "BIT_FLAG");
      localizedToFieldType.put(LocalizedText.getLocalizedString("PACKED_INT"), "PACKED_INT");
      localizedToFieldType.put(LocalizedText.getLocalizedString("ZONED_INT"), "ZONED_INT");

      // Translated forwarded data is mapped in both directions but left out of the display list
      // built below.
      localizedToFieldType.put(LocalizedText.getLocalizedString("TRANSLATED_FORWARDED_DATA"), "TRANSLATED_FORWARDED_DATA");

      // Number-to-char is stored as an alpha field
      localizedToFieldType.put(LocalizedText.getLocalizedString("NUMBER_TO_CHAR"), "ALPHA");

      // fieldTypesToLocalized

      fieldTypesToLocalized = new HashMap();
      fieldTypesToLocalized.put("ALPHA", LocalizedText
          .getLocalizedString("ALPHA"));
      fieldTypesToLocalized.put("DATE", LocalizedText
          .getLocalizedString("DATE"));
      fieldTypesToLocalized.put("FLOAT", LocalizedText
          .getLocalizedString("FLOAT"));
      fieldTypesToLocalized.put("INTEGER", LocalizedText
          .getLocalizedString("INTEGER"));
      fieldTypesToLocalized.put("CONSTANT", LocalizedText
          .getLocalizedString("CONSTANT"));

      fieldTypesToLocalized.put("BIT_FLAG", LocalizedText
              .getLocalizedString("BIT_FLAG"));
      fieldTypesToLocalized.put("PACKED_INT", LocalizedText
              .getLocalizedString("PACKED_INT"));
      fieldTypesToLocalized.put("ZONED_INT", LocalizedText
              .getLocalizedString("ZONED_INT"));

      fieldTypesToLocalized.put("TRANSLATED_FORWARDED_DATA", LocalizedText.getLocalizedString("TRANSLATED_FORWARDED_DATA"));

      ArrayList tempFieldTypeList = new ArrayList();
      // The display list starts with the localized select prompt, followed by the types in this
      // order. It omits translated forwarded data and number-to-char. SELECT is in neither map, so
      // passing the prompt text to getFieldTypeFromLocalizedType returns that same text.
      tempFieldTypeList.add(LocalizedText.getLocalizedString("SELECT"));
      tempFieldTypeList.add(LocalizedText.getLocalizedString("ALPHA"));

      tempFieldTypeList.add(LocalizedText.getLocalizedString("BIT_FLAG"));

      tempFieldTypeList.add(LocalizedText.getLocalizedString("CONSTANT"));
      tempFieldTypeList.add(LocalizedText.getLocalizedString("DATE"));
      tempFieldTypeList.add(LocalizedText.getLocalizedString("FLOAT"));
      tempFieldTypeList.add(LocalizedText.getLocalizedString("INTEGER"));

      tempFieldTypeList.add(LocalizedText.getLocalizedString("PACKED_INT"));
      tempFieldTypeList.add(LocalizedText.getLocalizedString("ZONED_INT"));

      // Once this array is non-null, later calls skip the rebuild and all callers share it.
      localizedFieldTypeList = (String[]) tempFieldTypeList
          .toArray(new String[0]);
    }

    return localizedFieldTypeList;
  }

  public static String getLocalizedTypeFromFieldType(String type) {
    if (fieldTypesToLocalized == null) {
      getLocalizedFieldTypes();
    }

    // An unmapped key falls back to the input, so an unknown "XYZ" returns "XYZ".
    String localized = (String) fieldTypesToLocalized.get(type);

    if (localized == null) {
      localized = type;
    }

    return localized;
  }

  public static String getFieldTypeFromLocalizedType(String type) {
    // This checks its own map. Both maps are set in the same fill, so checking either one gives
    // the same result.
    if (localizedToFieldType == null) {
      getLocalizedFieldTypes();
    }

    String fieldType = (String) localizedToFieldType.get(type);

    if (fieldType == null) {
      fieldType = type;
    }

    return fieldType;
  }
}
