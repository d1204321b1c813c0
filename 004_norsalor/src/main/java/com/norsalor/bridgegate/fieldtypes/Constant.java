/*
 * Translates constant type keys to and from their localized display strings. The first call to
 * getLocalizedConstantTypes fills both HashMaps (key to label and label to key) and the display
 * array in one step. The two lookup methods trigger that fill when needed and return any unknown
 * input unchanged.
 */
package com.norsalor.bridgegate.fieldtypes;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.HashMap;

public class Constant {
  /**
   * Maps a localized label to its constant key, filled in the same step as the reverse map below.
   */
  static private HashMap localizedToConstantType;

  static private HashMap constantTypesToLocalized;

  static private String[] localizedConstantTypeList = null;

  public static String[] getLocalizedConstantTypes() {
    if (localizedConstantTypeList == null) {
      
     localizedToConstantType = new HashMap();

      localizedToConstantType.put(LocalizedText.getLocalizedString("CRLF"),
          "CRLF");
      localizedToConstantType.put(LocalizedText
          .getLocalizedString("%RECORD_DELIMITER%"), "%RECORD_DELIMITER%");
      
      constantTypesToLocalized = new HashMap();
      constantTypesToLocalized.put("CRLF", LocalizedText
          .getLocalizedString("CRLF"));
      constantTypesToLocalized.put("%RECORD_DELIMITER%", LocalizedText
          .getLocalizedString("%RECORD_DELIMITER%"));

      ArrayList tempFieldTypeList = new ArrayList();
      tempFieldTypeList.add(LocalizedText.getLocalizedString("CRLF"));
      tempFieldTypeList.add(LocalizedText
          .getLocalizedString("%RECORD_DELIMITER%"));

      // The order is CRLF, then the record delimiter. Once this is set, later calls return the
      // same array object without rebuilding it.
      localizedConstantTypeList = (String[]) tempFieldTypeList
          .toArray(new String[0]);
    }

    return localizedConstantTypeList;
  }

  public static String getLocalizedTypeFromConstantType(String type) {
    if (constantTypesToLocalized == null) {
      getLocalizedConstantTypes();
    }

    // An unmapped key comes back as given, so "XYZ" returns "XYZ".
    String localized = (String) constantTypesToLocalized.get(type);

    if (localized == null) {
      localized = type;
    }

    return localized;
  }

  public static String getConstantTypeFromLocalizedType(String type) {
    // The check is on the reverse map, but both maps are filled in the same step, so a non-null
    // value here means localizedToConstantType is filled too.
    if (constantTypesToLocalized == null) {
      getLocalizedConstantTypes();
    }

    String constantType = (String) localizedToConstantType.get(type);

    if (constantType == null) {
      constantType = type;
    }

    return constantType;
  }
}
