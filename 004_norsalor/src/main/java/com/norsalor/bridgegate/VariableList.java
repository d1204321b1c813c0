/*
 * Holds an ordered group of Variable objects that acts as one named variable or, when flagged, as
 * a variable collection, and translates between internal keywords for variable indexes and actions
 * and their localized display labels. The list's name comes mostly from its first element: getName
 * and toString look at element 0 before the list's own Name field, and setName writes through to
 * element 0. The static side keeps two pairs of HashMaps plus display arrays, built lazily by
 * getLocalizedVariableIndexes and getLocalizedVariableActions. Each translation helper triggers
 * that build when its map is still null, then returns its input unchanged when no mapping exists.
 * Every instance shares these static tables, and the getters hand back the same array objects on
 * every call.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inherits all list operations from ArrayList, so callers can add, remove or reorder elements
 * directly. The fields below add a name, a type flag, attributes, a description and a drawn flag,
 * and none of the inherited list operations touch them.
 */
public class VariableList extends ArrayList<Variable>
{
	  private static final long serialVersionUID = 1L;
	  /**
	   * Fallback name, used only when the list is empty (getName) or when the first element has no
	   * usable name (toString). It starts as an empty string, and setName never stores null into
	   * it.
	   */
	  private String Name = "";
	  /**
	   * Holds either "VARIABLE" or "VARIABLE_COLLECTION", since setIsVariableCollection writes
	   * only these two values. isVariableCollection compares against the second, so any other
	   * value reads as a plain variable.
	   */
	  private String variableType = "VARIABLE";
	  /**
	   * Raw HashMap of attributes. getAttribMap hands out this same map, so callers change it in
	   * place. clone gives the copy its own shallow HashMap copy, whose keys and values stay
	   * shared.
	   */
	  private HashMap attribMap = new HashMap();

	  /**
	   * Reverse lookup from a localized action label to its internal keyword, filled together with
	   * variableActionToLocalizedMap inside getLocalizedVariableActions. If two keywords localize
	   * to the same label, the later put wins.
	   */
	  private static HashMap localizedToVariableActionMap = null;
	  /**
	   * Forward lookup from an action keyword to its localized label; it stays null until
	   * getLocalizedVariableActions first runs.
	   */
	  private static HashMap variableActionToLocalizedMap = null;

	  /**
	   * Display list of actions for a single variable. Its being null is the condition that
	   * decides whether the two action maps get built.
	   */
	  private static String[] localizedVariableActionList = null;
	  /**
	   * Display list of actions for a variable collection. It is built under its own null check,
	   * so it gets created even when the single-variable list already exists.
	   */
	  private static String[] localizedVariableCollectionActionList = null;
	  /**
	   * Maps a localized index label to its index keyword; it is built only inside
	   * getLocalizedVariableIndexes.
	   */
	  private static HashMap localizedToVariableIndexMap = null;
	  /**
	   * Maps an index keyword to its localized label; it is built in the same block as the reverse
	   * map.
	   */
	  private static HashMap variableIndexToLocalizedMap = null;
	  /**
	   * Index display list. It is assigned last in its block and serves as the build-once flag for
	   * both index maps.
	   */
	  private static String[] localizedVariableIndexList = null;

	  /**
	   * Free-text description with no effect on naming. clone does not carry it over, so a copy
	   * starts with an empty description.
	   */
	  protected String description = "";

	  /**
	   * Flag set from outside through setDrawn; clone leaves it false on the copy.
	   */
	  private boolean isDrawn = false;

	  public boolean isDrawn() {
	    return this.isDrawn;
	  }

	  public void setDrawn(boolean isDrawn) {
	    this.isDrawn = isDrawn;
	  }

	  /**
	   * Builds a new VariableList instead of calling super.clone, so the result is a VariableList
	   * even when this is called on a subclass. The type flag, name and attribute map are copied
	   * first, then each element is cloned in order. Every element must be non-null, because each
	   * one is copied through its own clone method.
	   */
	  public Object clone()
	  {
	    VariableList vl = new VariableList();
	    vl.variableType = this.variableType;
	    // getName prefers the first element's name, so a non-empty source gives the copy element
	    // 0's name rather than the source's Name field. Because vl is still empty here, setName
	    // stores the name only in the field and touches no element. new String makes a distinct
	    // String object.
	    vl.setName(new String(getName() != null ? getName() : ""));
	    // HashMap.clone is shallow: the copy gets its own map, but keys and values are shared with
	    // the source.
	    vl.setAttribMap((HashMap)getAttribMap().clone());
	    for (int i = 0; i < size(); i++)
	    {
	      Variable v = get(i);
	      // The cast relies on Variable.clone returning a Variable. The copy's elements are the
	      // results of these calls, in the same order as the source.
	      Variable newV = (Variable)v.clone();
	      vl.add(newV);
	    }
	    return vl;
	  }

	  /**
	   * Builds a display label from a localized tag plus a name. The name is chosen in this order:
	   * the "NAME" entry of element 0's field map if it is non-blank, then the list's own Name
	   * field if non-blank, then the localized UNNAMED text. For example, a plain list whose first
	   * element has NAME "  " and whose Name is "total" returns the VARIABLE_ text followed
	   * directly by "total".
	   */
	  public String toString()
	  {
	    String tag = LocalizedText.getLocalizedString("VARIABLE_");
	    // The collection tag replaces the plain one; the name lookup below is the same for both
	    // kinds.
	    if (isVariableCollection()) {
	      tag = LocalizedText.getLocalizedString("VARIABLE_COLL");
	    }
	    // An empty list, or one whose first element is null, skips the field-map lookup and goes
	    // straight to the Name field check.
	    if (size() > 0)
	    {
	      Variable firstVar = get(0);
	      if (firstVar != null)
	      {
	        HashMap firstFieldMap = firstVar.getFieldMap();
	        // Reads the field map's "NAME" entry rather than calling Variable.getName, so this
	        // label can differ from what getName returns. The cast assumes the entry, when
	        // present, is a String.
	        String varName = (String)firstFieldMap.get("NAME");
	        // Blank means null, or only whitespace after trim. A blank name falls through to the
	        // next candidate.
	        if ((varName != null) && (varName.trim().length() > 0))
	          return tag + varName;
	        if ((this.Name != null) && (this.Name.trim().length() > 0))
	          return tag + this.Name;
	        return tag + LocalizedText.getLocalizedString("UNNAMED");
	      }if ((this.Name != null) && (this.Name.trim().length() > 0))
	        return tag + this.Name;
	    }
	    else if ((this.Name != null) && (this.Name.trim().length() > 0))
	      return tag + this.Name;
	    // Reached when the list is empty, or element 0 is null, and Name is blank. The tag and the
	    // localized placeholder are joined with no separator.
	    return tag + LocalizedText.getLocalizedString("UNNAMED");
	  }

	  /**
	   * Unlike toString, this never falls back to the Name field once the list has elements. A
	   * non-empty list with a null first element, or with a first element whose name is null,
	   * gives "" even when Name is set. The result is never null.
	   */
	  public String getName()
	  {
	    if (size() > 0)
	    {
	      Variable var = get(0);
	      return (var != null) && (var.getName() != null) ? var.getName() : "";
	    }
	    // For an empty list, returns the stored Name, or "" if it is null.
	    return this.Name != null ? this.Name : "";
	  }

	  /**
	   * Only the exact string "VARIABLE_COLLECTION" counts. The comparison is called on the
	   * literal, so a null variableType returns false instead of throwing.
	   */
	  public boolean isVariableCollection() {
	    return "VARIABLE_COLLECTION".equals(this.variableType);
	  }

	  /**
	   * true marks the list as a collection, false as a plain variable. This choice selects the
	   * tag that toString uses.
	   */
	  public void setIsVariableCollection(boolean b) {
	    if (b)
	      this.variableType = "VARIABLE_COLLECTION";
	    else
	      this.variableType = "VARIABLE";
	  }

	  /**
	   * A null name is ignored entirely, leaving both the field and element 0 unchanged. Otherwise
	   * the name goes into the Name field and, when the list has elements, into element 0, which
	   * is the element getName reads; element 0 must then be non-null. Elements after the first
	   * keep their own names.
	   */
	  public void setName(String name)
	  {
	    if (name != null) {
	      this.Name = name;
	      if (size() > 0) {
	        Variable var = get(0);
	        var.setName(name);
	      }
	    }
	  }

	  /**
	   * Returns the live map, not a copy, so changes made by a caller are seen by this list.
	   */
	  public HashMap getAttribMap()
	  {
	    return this.attribMap;
	  }

	  /**
	   * Stores the given map reference as is. clone calls clone on this map, so it must be
	   * non-null whenever the list is cloned.
	   */
	  public void setAttribMap(HashMap attribMap) {
	    this.attribMap = attribMap;
	  }

	  // Lazily builds the index lookup tables and display list on first use.
	  public static String[] getLocalizedVariableIndexes()
	  {
	    // This block runs once: after the list is assigned, later calls skip it and return the
	    // same array. The labels therefore stay in whatever language LocalizedText returned on the
	    // first call.
	    if (localizedVariableIndexList == null) {
	      // Keys are localized labels. If two keywords have the same localized text, they collapse
	      // to one entry and the later put wins.
	      localizedToVariableIndexMap = new HashMap();
	      localizedToVariableIndexMap.put(LocalizedText.getLocalizedString("CURRENT"), "CURRENT");
	      localizedToVariableIndexMap.put(LocalizedText.getLocalizedString("NEXT"), "NEXT");
	      localizedToVariableIndexMap.put(LocalizedText.getLocalizedString("FILL"), "FILL");
	      localizedToVariableIndexMap.put(LocalizedText.getLocalizedString("FIRST"), "FIRST");
	      localizedToVariableIndexMap.put(LocalizedText.getLocalizedString("LAST"), "LAST");
	      localizedToVariableIndexMap.put(LocalizedText.getLocalizedString("VARIABLE"), "VARIABLE");
              localizedToVariableIndexMap.put(LocalizedText.getLocalizedString("SESSION_DATA"), "SESSION_DATA");


	      
	      // The forward map holds the same seven keywords. A round trip from keyword to label and
	      // back returns the original keyword as long as the labels are distinct.
	      variableIndexToLocalizedMap = new HashMap();
	      variableIndexToLocalizedMap.put("CURRENT", LocalizedText.getLocalizedString("CURRENT"));
	      variableIndexToLocalizedMap.put("NEXT", LocalizedText.getLocalizedString("NEXT"));
	      variableIndexToLocalizedMap.put("FILL", LocalizedText.getLocalizedString("FILL"));
	      variableIndexToLocalizedMap.put("FIRST", LocalizedText.getLocalizedString("FIRST"));
	      variableIndexToLocalizedMap.put("LAST", LocalizedText.getLocalizedString("LAST"));
	      variableIndexToLocalizedMap.put("VARIABLE", LocalizedText.getLocalizedString("VARIABLE"));
              variableIndexToLocalizedMap.put("SESSION_DATA", LocalizedText.getLocalizedString("SESSION_DATA"));

	      
	      // Display order is CURRENT, NEXT, FILL, FIRST, LAST, VARIABLE, SESSION_DATA. The array
	      // is returned directly, so a caller that changes an element changes it for every later
	      // caller too.
	      localizedVariableIndexList = new String[] { LocalizedText.getLocalizedString("CURRENT"), LocalizedText.getLocalizedString("NEXT"), LocalizedText.getLocalizedString("FILL"), LocalizedText.getLocalizedString("FIRST"), LocalizedText.getLocalizedString("LAST"), LocalizedText.getLocalizedString("VARIABLE"), LocalizedText.getLocalizedString("SESSION_DATA")};


	    }

	    // Every call after the first returns this cached array without touching LocalizedText
	    // again.
	    return localizedVariableIndexList;
	  }

	  // Lazily builds the action lookup tables and both display lists on first use.
	  public static String[] getLocalizedVariableActions(boolean isVarCollection)
	  {
	    // Like the index block, this runs only while the single-variable list is null. It fills
	    // both action maps and that list, using labels taken from LocalizedText at this moment.
	    if (localizedVariableActionList == null) {
	      // The first twelve keys are the general operations. They include SORT, SORT_UNIQUE and
	      // REVERSE, which appear in both maps even though only the collection list offers them.
	      localizedToVariableActionMap = new HashMap();
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("COUNT"), "COUNT");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("CONVERT_TO_FIELD_TYPE"), "CONVERT_TO_FIELD_TYPE");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SET"), "SET");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("RESET"), "RESET");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("CONCATENATE"), "CONCATENATE");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("ADD"), "ADD");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SUBTRACT"), "SUBTRACT");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("MULTIPLY"), "MULTIPLY");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("DIVIDE"), "DIVIDE");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SORT"), "SORT");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SORT_UNIQUE"), "SORT_UNIQUE");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("REVERSE"), "REVERSE");

	      
	      
	      // From here the keys are the function and unit-conversion actions. HashMap keeps no
	      // order, so display order comes only from the arrays below.
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("ABS"), "ABS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("ACOS"), "ACOS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("ACRE_TO_HECTARE"), "ACRE_TO_HECTARE");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("DATE_DIFF"), "DATE_DIFF");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("ACRE_TO_SQMETER"), "ACRE_TO_SQMETER");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("ASCII_TO_ENCODE_HEX"), "ASCII_TO_ENCODE_HEX");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("ASIN"), "ASIN");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("BASE64_TO_STRING"), "BASE64_TO_STRING");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("CEILING"), "CEILING");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("CELSIUS_TO_FAHRENHEIT"), "CELSIUS_TO_FAHRENHEIT");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("CENTIMETER_TO_INCHES"), "CENTIMETER_TO_INCHES");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("CHAR"), "CHAR");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("COS"), "COS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("CUBICFEET_TO_CUBICMETER"), "CUBICFEET_TO_CUBICMETER");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("CUBICINCHES_TO_LITERS"), "CUBICINCHES_TO_LITERS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("CUBICMETER_TO_CUBICFEET"), "CUBICMETER_TO_CUBICFEET");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("CUBICMETER_TO_CUBICYARD"), "CUBICMETER_TO_CUBICYARD");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("CUBICMETER_TO_GALLON"), "CUBICMETER_TO_GALLON");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("CUBICYARD_TO_CUBICMETER"), "CUBICYARD_TO_CUBICMETER");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("ENCODE_HEX_TO_ASCII"), "ENCODE_HEX_TO_ASCII");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("ESCAPE_XML_DATA"), "ESCAPE_XML_DATA");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("FAHRENHEIT_TO_CELSIUS"), "FAHRENHEIT_TO_CELSIUS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("FEET_TO_METERS"), "FEET_TO_METERS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("FLOOR"), "FLOOR");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("GALLON_TO_CUBICMETER"), "GALLON_TO_CUBICMETER");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("GRAMS_TO_OUNCES"), "GRAMS_TO_OUNCES");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("HECTARE_TO_ACRE"), "HECTARE_TO_ACRE");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("HEXADECIMAL"), "HEXADECIMAL");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("HEX_TO_DECIMAL"), "HEX_TO_DECIMAL");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("INCHES_TO_CENTIMETER"), "INCHES_TO_CENTIMETER");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("INCHES_TO_MM"), "INCHES_TO_MM");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("KG_TO_LBS"), "KG_TO_LBS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("KM_TO_MILES"), "KM_TO_MILES");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("LBS_TO_KG"), "LBS_TO_KG");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("LITERS_TO_CUBICINCHES"), "LITERS_TO_CUBICINCHES");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("LITERS_TO_QUARTS"), "LITERS_TO_QUARTS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("LOG"), "LOG");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("LOG_10"), "LOG_10");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("METERS_TO_FEET"), "METERS_TO_FEET");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("METERS_TO_YARDS"), "METERS_TO_YARDS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("MM_TO_INCHES"), "MM_TO_INCHES");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("MILES_TO_KM"), "MILES_TO_KM");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("MODULUS"), "MODULUS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("OUNCES_TO_GRAMS"), "OUNCES_TO_GRAMS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("OCTAL"), "OCTAL");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("POWER"), "POWER");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("QUARTS_TO_LITERS"), "QUARTS_TO_LITERS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("ROUND"), "ROUND");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("ROUND_DOWN"), "ROUND_DOWN");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("ROUND_UP"), "ROUND_UP");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SIGN"), "SIGN");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SIN"), "SIN");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SQCENTIMETER_TO_SQINCHES"), "SQCENTIMETER_TO_SQINCHES");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SQFEET_TO_SQMETER"), "SQFEET_TO_SQMETER");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SQINCHES_TO_SQCENTIMETER"), "SQINCHES_TO_SQCENTIMETER");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SQMETER_TO_ACRE"), "SQMETER_TO_ACRE");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SQMETERS_TO_SQYARDS"), "SQMETERS_TO_SQYARDS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SQMETER_TO_SQFEET"), "SQMETER_TO_SQFEET");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SQRT"), "SQRT");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SQYARDS_TO_SQMETERS"), "SQYARDS_TO_SQMETERS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("STRING_LENGTH"), "STRING_LENGTH");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("STRING_TO_BASE64"), "STRING_TO_BASE64");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("SUBSTRING_COUNT"), "SUBSTRING_COUNT");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("TAN"), "TAN");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("TANH"), "TANH");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("TO_DEGREE"), "TO_DEGREE");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("TO_RADIAN"), "TO_RADIAN");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("YARDS_TO_METERS"), "YARDS_TO_METERS");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("URLENCODE"), "URLENCODE");
	      localizedToVariableActionMap.put(LocalizedText.getLocalizedString("URLDECODE"), "URLDECODE");
	      
	      
	      
	      // Mirrors the map above with the same keyword set. As a result,
	      // getLocalizedTypeFromVariableAction and getVariableActionFromLocalizedType invert each
	      // other for any action whose label is unique.
	      variableActionToLocalizedMap = new HashMap();

	      variableActionToLocalizedMap.put("COUNT", LocalizedText.getLocalizedString("COUNT"));
	      variableActionToLocalizedMap.put("CONVERT_TO_FIELD_TYPE", LocalizedText.getLocalizedString("CONVERT_TO_FIELD_TYPE"));
	      variableActionToLocalizedMap.put("SET", LocalizedText.getLocalizedString("SET"));
	      variableActionToLocalizedMap.put("RESET", LocalizedText.getLocalizedString("RESET"));
	      variableActionToLocalizedMap.put("CONCATENATE", LocalizedText.getLocalizedString("CONCATENATE"));
	      variableActionToLocalizedMap.put("ADD", LocalizedText.getLocalizedString("ADD"));
	      variableActionToLocalizedMap.put("SUBTRACT", LocalizedText.getLocalizedString("SUBTRACT"));
	      variableActionToLocalizedMap.put("MULTIPLY", LocalizedText.getLocalizedString("MULTIPLY"));
	      variableActionToLocalizedMap.put("DIVIDE", LocalizedText.getLocalizedString("DIVIDE"));
	      variableActionToLocalizedMap.put("SORT", LocalizedText.getLocalizedString("SORT"));
	      variableActionToLocalizedMap.put("SORT_UNIQUE", LocalizedText.getLocalizedString("SORT_UNIQUE"));
	      variableActionToLocalizedMap.put("REVERSE", LocalizedText.getLocalizedString("REVERSE"));

	      
	      variableActionToLocalizedMap.put("ABS", LocalizedText.getLocalizedString("ABS"));
	      variableActionToLocalizedMap.put("ACOS", LocalizedText.getLocalizedString("ACOS"));
	      variableActionToLocalizedMap.put("ACRE_TO_HECTARE", LocalizedText.getLocalizedString("ACRE_TO_HECTARE"));
	      variableActionToLocalizedMap.put("DATE_DIFF", LocalizedText.getLocalizedString("DATE_DIFF"));
	      variableActionToLocalizedMap.put("ACRE_TO_SQMETER", LocalizedText.getLocalizedString("ACRE_TO_SQMETER"));
	      variableActionToLocalizedMap.put("ASCII_TO_ENCODE_HEX", LocalizedText.getLocalizedString("ASCII_TO_ENCODE_HEX"));
	      variableActionToLocalizedMap.put("ASIN", LocalizedText.getLocalizedString("ASIN"));
	      variableActionToLocalizedMap.put("BASE64_TO_STRING", LocalizedText.getLocalizedString("BASE64_TO_STRING"));
	      variableActionToLocalizedMap.put("CEILING", LocalizedText.getLocalizedString("CEILING"));
	      variableActionToLocalizedMap.put("CELSIUS_TO_FAHRENHEIT", LocalizedText.getLocalizedString("CELSIUS_TO_FAHRENHEIT"));
	      variableActionToLocalizedMap.put("CENTIMETER_TO_INCHES", LocalizedText.getLocalizedString("CENTIMETER_TO_INCHES"));
	      variableActionToLocalizedMap.put("CHAR", LocalizedText.getLocalizedString("CHAR"));
	      variableActionToLocalizedMap.put("COS", LocalizedText.getLocalizedString("COS"));
	      variableActionToLocalizedMap.put("CUBICFEET_TO_CUBICMETER", LocalizedText.getLocalizedString("CUBICFEET_TO_CUBICMETER"));
	      variableActionToLocalizedMap.put("CUBICINCHES_TO_LITERS", LocalizedText.getLocalizedString("CUBICINCHES_TO_LITERS"));
	      variableActionToLocalizedMap.put("CUBICMETER_TO_CUBICFEET", LocalizedText.getLocalizedString("CUBICMETER_TO_CUBICFEET"));
	      variableActionToLocalizedMap.put("CUBICMETER_TO_CUBICYARD", LocalizedText.getLocalizedString("CUBICMETER_TO_CUBICYARD"));
	      variableActionToLocalizedMap.put("CUBICYARD_TO_CUBICMETER", LocalizedText.getLocalizedString("CUBICYARD_TO_CUBICMETER"));
	      variableActionToLocalizedMap.put("CUBICMETER_TO_GALLON", LocalizedText.getLocalizedString("CUBICMETER_TO_GALLON"));
	      variableActionToLocalizedMap.put("ENCODE_HEX_TO_ASCII", LocalizedText.getLocalizedString("ENCODE_HEX_TO_ASCII"));
	      variableActionToLocalizedMap.put("ESCAPE_XML_DATA", LocalizedText.getLocalizedString("ESCAPE_XML_DATA"));
	      variableActionToLocalizedMap.put("FAHRENHEIT_TO_CELSIUS", LocalizedText.getLocalizedString("FAHRENHEIT_TO_CELSIUS"));
	      variableActionToLocalizedMap.put("FLOOR", LocalizedText.getLocalizedString("FLOOR"));
	      variableActionToLocalizedMap.put("FEET_TO_METERS", LocalizedText.getLocalizedString("FEET_TO_METERS"));
	      variableActionToLocalizedMap.put("GALLON_TO_CUBICMETER", LocalizedText.getLocalizedString("GALLON_TO_CUBICMETER"));
	      variableActionToLocalizedMap.put("GRAMS_TO_OUNCES", LocalizedText.getLocalizedString("GRAMS_TO_OUNCES"));
	      variableActionToLocalizedMap.put("HECTARE_TO_ACRE", LocalizedText.getLocalizedString("HECTARE_TO_ACRE"));
	      variableActionToLocalizedMap.put("HEXADECIMAL", LocalizedText.getLocalizedString("HEXADECIMAL"));
	      variableActionToLocalizedMap.put("HEX_TO_DECIMAL", LocalizedText.getLocalizedString("HEX_TO_DECIMAL"));
	      variableActionToLocalizedMap.put("INCHES_TO_CENTIMETER", LocalizedText.getLocalizedString("INCHES_TO_CENTIMETER"));
	      variableActionToLocalizedMap.put("INCHES_TO_MM", LocalizedText.getLocalizedString("INCHES_TO_MM"));
	      variableActionToLocalizedMap.put("KG_TO_LBS", LocalizedText.getLocalizedString("KG_TO_LBS"));
	      variableActionToLocalizedMap.put("KM_TO_MILES", LocalizedText.getLocalizedString("KM_TO_MILES"));
	      variableActionToLocalizedMap.put("LBS_TO_KG", LocalizedText.getLocalizedString("LBS_TO_KG"));
	      variableActionToLocalizedMap.put("LITERS_TO_CUBICINCHES", LocalizedText.getLocalizedString("LITERS_TO_CUBICINCHES"));
	      variableActionToLocalizedMap.put("LITERS_TO_QUARTS", LocalizedText.getLocalizedString("LITERS_TO_QUARTS"));
	      variableActionToLocalizedMap.put("LOG", LocalizedText.getLocalizedString("LOG"));
	      variableActionToLocalizedMap.put("LOG_10", LocalizedText.getLocalizedString("LOG_10"));
	      variableActionToLocalizedMap.put("METERS_TO_FEET", LocalizedText.getLocalizedString("METERS_TO_FEET"));
	      variableActionToLocalizedMap.put("METERS_TO_YARDS", LocalizedText.getLocalizedString("METERS_TO_YARDS"));
	      variableActionToLocalizedMap.put("MILES_TO_KM", LocalizedText.getLocalizedString("MILES_TO_KM"));
	      variableActionToLocalizedMap.put("MM_TO_INCHES", LocalizedText.getLocalizedString("MM_TO_INCHES"));
	      variableActionToLocalizedMap.put("MODULUS", LocalizedText.getLocalizedString("MODULUS"));
	      variableActionToLocalizedMap.put("OCTAL", LocalizedText.getLocalizedString("OCTAL"));
	      variableActionToLocalizedMap.put("OUNCES_TO_GRAMS", LocalizedText.getLocalizedString("OUNCES_TO_GRAMS"));
	      variableActionToLocalizedMap.put("POWER", LocalizedText.getLocalizedString("POWER"));
	      variableActionToLocalizedMap.put("QUARTS_TO_LITERS", LocalizedText.getLocalizedString("QUARTS_TO_LITERS"));
	      variableActionToLocalizedMap.put("ROUND", LocalizedText.getLocalizedString("ROUND"));
	      variableActionToLocalizedMap.put("ROUND_DOWN", LocalizedText.getLocalizedString("ROUND_DOWN"));
	      variableActionToLocalizedMap.put("ROUND_UP", LocalizedText.getLocalizedString("ROUND_UP"));
	      variableActionToLocalizedMap.put("SIGN", LocalizedText.getLocalizedString("SIGN"));
	      variableActionToLocalizedMap.put("SIN", LocalizedText.getLocalizedString("SIN"));
	      variableActionToLocalizedMap.put("SQCENTIMETER_TO_SQINCHES", LocalizedText.getLocalizedString("SQCENTIMETER_TO_SQINCHES"));
	      variableActionToLocalizedMap.put("SQFEET_TO_SQMETER", LocalizedText.getLocalizedString("SQFEET_TO_SQMETER"));
	      variableActionToLocalizedMap.put("SQINCHES_TO_SQCENTIMETER", LocalizedText.getLocalizedString("SQINCHES_TO_SQCENTIMETER"));
	      variableActionToLocalizedMap.put("SQMETER_TO_ACRE", LocalizedText.getLocalizedString("SQMETER_TO_ACRE"));
	      variableActionToLocalizedMap.put("SQMETER_TO_SQFEET", LocalizedText.getLocalizedString("SQMETER_TO_SQFEET"));
	      variableActionToLocalizedMap.put("SQMETERS_TO_SQYARDS", LocalizedText.getLocalizedString("SQMETERS_TO_SQYARDS"));
	      variableActionToLocalizedMap.put("SQRT", LocalizedText.getLocalizedString("SQRT"));
	      variableActionToLocalizedMap.put("SQYARDS_TO_SQMETERS", LocalizedText.getLocalizedString("SQYARDS_TO_SQMETERS"));
	      variableActionToLocalizedMap.put("STRING_LENGTH", LocalizedText.getLocalizedString("STRING_LENGTH"));
	      variableActionToLocalizedMap.put("STRING_TO_BASE64", LocalizedText.getLocalizedString("STRING_TO_BASE64"));
	      variableActionToLocalizedMap.put("SUBSTRING_COUNT", LocalizedText.getLocalizedString("SUBSTRING_COUNT"));
	      variableActionToLocalizedMap.put("TAN", LocalizedText.getLocalizedString("TAN"));
	      variableActionToLocalizedMap.put("TANH", LocalizedText.getLocalizedString("TANH"));
	      variableActionToLocalizedMap.put("TO_DEGREE", LocalizedText.getLocalizedString("TO_DEGREE"));
	      variableActionToLocalizedMap.put("TO_RADIAN", LocalizedText.getLocalizedString("TO_RADIAN"));
	      variableActionToLocalizedMap.put("YARDS_TO_METERS", LocalizedText.getLocalizedString("YARDS_TO_METERS"));
	      variableActionToLocalizedMap.put("URLDECODE", LocalizedText.getLocalizedString("URLDECODE"));
	      variableActionToLocalizedMap.put("URLENCODE", LocalizedText.getLocalizedString("URLENCODE"));
	      
	      
	      
	      
	      
	      
	      // Actions offered for a single variable: the nine general operations without the sort
	      // and reverse entries, followed by the function and conversion entries. Callers receive
	      // the entries in this array's order.
	      localizedVariableActionList = new String[] { LocalizedText.getLocalizedString("COUNT"), LocalizedText.getLocalizedString("CONVERT_TO_FIELD_TYPE"), LocalizedText.getLocalizedString("SET"), LocalizedText.getLocalizedString("RESET"), LocalizedText.getLocalizedString("CONCATENATE"), LocalizedText.getLocalizedString("ADD"), LocalizedText.getLocalizedString("SUBTRACT"), LocalizedText.getLocalizedString("MULTIPLY"), LocalizedText.getLocalizedString("DIVIDE"), 



	      
	      
	      LocalizedText.getLocalizedString("ABS"), LocalizedText.getLocalizedString("ACOS"), LocalizedText.getLocalizedString("ACRE_TO_HECTARE"), LocalizedText.getLocalizedString("DATE_DIFF"), LocalizedText.getLocalizedString("ACRE_TO_SQMETER"), LocalizedText.getLocalizedString("ASCII_TO_ENCODE_HEX"), LocalizedText.getLocalizedString("ASIN"), LocalizedText.getLocalizedString("BASE64_TO_STRING"), LocalizedText.getLocalizedString("CEILING"), LocalizedText.getLocalizedString("CELSIUS_TO_FAHRENHEIT"), LocalizedText.getLocalizedString("CENTIMETER_TO_INCHES"), LocalizedText.getLocalizedString("CHAR"), LocalizedText.getLocalizedString("COS"), LocalizedText.getLocalizedString("CUBICFEET_TO_CUBICMETER"), LocalizedText.getLocalizedString("CUBICINCHES_TO_LITERS"), LocalizedText.getLocalizedString("CUBICMETER_TO_CUBICFEET"), LocalizedText.getLocalizedString("CUBICMETER_TO_CUBICYARD"), LocalizedText.getLocalizedString("CUBICYARD_TO_CUBICMETER"), LocalizedText.getLocalizedString("CUBICMETER_TO_GALLON"), LocalizedText.getLocalizedString("ENCODE_HEX_TO_ASCII"), LocalizedText.getLocalizedString("ESCAPE_XML_DATA"), LocalizedText.getLocalizedString("FAHRENHEIT_TO_CELSIUS"), LocalizedText.getLocalizedString("FEET_TO_METERS"), LocalizedText.getLocalizedString("FLOOR"), LocalizedText.getLocalizedString("GALLON_TO_CUBICMETER"), LocalizedText.getLocalizedString("GRAMS_TO_OUNCES"), LocalizedText.getLocalizedString("HECTARE_TO_ACRE"), LocalizedText.getLocalizedString("HEXADECIMAL"), LocalizedText.getLocalizedString("HEX_TO_DECIMAL"), LocalizedText.getLocalizedString("INCHES_TO_CENTIMETER"), LocalizedText.getLocalizedString("INCHES_TO_MM"), LocalizedText.getLocalizedString("KG_TO_LBS"), LocalizedText.getLocalizedString("KM_TO_MILES"), LocalizedText.getLocalizedString("LBS_TO_KG"), LocalizedText.getLocalizedString("LITERS_TO_CUBICINCHES"), LocalizedText.getLocalizedString("LITERS_TO_QUARTS"), LocalizedText.getLocalizedString("LOG"), LocalizedText.getLocalizedString("LOG_10"), LocalizedText.getLocalizedString("METERS_TO_FEET"), LocalizedText.getLocalizedString("METERS_TO_YARDS"), LocalizedText.getLocalizedString("MILES_TO_KM"), LocalizedText.getLocalizedString("MM_TO_INCHES"), LocalizedText.getLocalizedString("MODULUS"), LocalizedText.getLocalizedString("OUNCES_TO_GRAMS"), LocalizedText.getLocalizedString("OCTAL"), LocalizedText.getLocalizedString("POWER"), LocalizedText.getLocalizedString("QUARTS_TO_LITERS"), LocalizedText.getLocalizedString("ROUND"), LocalizedText.getLocalizedString("ROUND_DOWN"), LocalizedText.getLocalizedString("ROUND_UP"), LocalizedText.getLocalizedString("SIGN"), LocalizedText.getLocalizedString("SIN"), LocalizedText.getLocalizedString("SQCENTIMETER_TO_SQINCHES"), LocalizedText.getLocalizedString("SQFEET_TO_SQMETER"), LocalizedText.getLocalizedString("SQINCHES_TO_SQCENTIMETER"), LocalizedText.getLocalizedString("SQMETER_TO_ACRE"), LocalizedText.getLocalizedString("SQMETER_TO_SQFEET"), LocalizedText.getLocalizedString("SQMETERS_TO_SQYARDS"), LocalizedText.getLocalizedString("SQRT"), LocalizedText.getLocalizedString("SQYARDS_TO_SQMETERS"), LocalizedText.getLocalizedString("STRING_LENGTH"), LocalizedText.getLocalizedString("STRING_TO_BASE64"), LocalizedText.getLocalizedString("SUBSTRING_COUNT"), LocalizedText.getLocalizedString("TAN"), LocalizedText.getLocalizedString("TANH"), LocalizedText.getLocalizedString("TO_DEGREE"), LocalizedText.getLocalizedString("TO_RADIAN"), LocalizedText.getLocalizedString("YARDS_TO_METERS"), LocalizedText.getLocalizedString("URLDECODE"), LocalizedText.getLocalizedString("URLENCODE")};
	    }
	    
	    
	    
	    
	    
	    
	    // This list is built whenever it is null, whether or not the single-variable block ran.
	    // Both lists are null on the first call, so that first call builds both.
	    if (localizedVariableCollectionActionList == null) {
	      // The collection actions start with SET and add SORT, SORT_UNIQUE and REVERSE. Among the
	      // later entries, SUBSTRING_COUNT appears only in the single-variable list, not here.
	      localizedVariableCollectionActionList = new String[] { LocalizedText.getLocalizedString("SET"), LocalizedText.getLocalizedString("COUNT"), LocalizedText.getLocalizedString("CONVERT_TO_FIELD_TYPE"), LocalizedText.getLocalizedString("SORT"), LocalizedText.getLocalizedString("SORT_UNIQUE"), LocalizedText.getLocalizedString("REVERSE"), LocalizedText.getLocalizedString("RESET"), LocalizedText.getLocalizedString("CONCATENATE"), LocalizedText.getLocalizedString("ADD"), LocalizedText.getLocalizedString("SUBTRACT"), LocalizedText.getLocalizedString("MULTIPLY"), LocalizedText.getLocalizedString("DIVIDE"), 




	      
	      
	      LocalizedText.getLocalizedString("ABS"), LocalizedText.getLocalizedString("ACOS"), LocalizedText.getLocalizedString("ACRE_TO_HECTARE"), LocalizedText.getLocalizedString("DATE_DIFF"), LocalizedText.getLocalizedString("ACRE_TO_SQMETER"), LocalizedText.getLocalizedString("ASCII_TO_ENCODE_HEX"), LocalizedText.getLocalizedString("ASIN"), LocalizedText.getLocalizedString("BASE64_TO_STRING"), LocalizedText.getLocalizedString("CEILING"), LocalizedText.getLocalizedString("CENTIMETER_TO_INCHES"), LocalizedText.getLocalizedString("CELSIUS_TO_FAHRENHEIT"), LocalizedText.getLocalizedString("CHAR"), LocalizedText.getLocalizedString("COS"), LocalizedText.getLocalizedString("CUBICFEET_TO_CUBICMETER"), LocalizedText.getLocalizedString("CUBICINCHES_TO_LITERS"), LocalizedText.getLocalizedString("CUBICMETER_TO_CUBICFEET"), LocalizedText.getLocalizedString("CUBICMETER_TO_CUBICYARD"), LocalizedText.getLocalizedString("CUBICYARD_TO_CUBICMETER"), LocalizedText.getLocalizedString("CUBICMETER_TO_GALLON"), LocalizedText.getLocalizedString("ENCODE_HEX_TO_ASCII"), LocalizedText.getLocalizedString("ESCAPE_XML_DATA"), LocalizedText.getLocalizedString("FAHRENHEIT_TO_CELSIUS"), LocalizedText.getLocalizedString("FEET_TO_METERS"), LocalizedText.getLocalizedString("FLOOR"), LocalizedText.getLocalizedString("GALLON_TO_CUBICMETER"), LocalizedText.getLocalizedString("GRAMS_TO_OUNCES"), LocalizedText.getLocalizedString("HECTARE_TO_ACRE"), LocalizedText.getLocalizedString("HEXADECIMAL"), LocalizedText.getLocalizedString("HEX_TO_DECIMAL"), LocalizedText.getLocalizedString("INCHES_TO_CENTIMETER"), LocalizedText.getLocalizedString("INCHES_TO_MM"), LocalizedText.getLocalizedString("KG_TO_LBS"), LocalizedText.getLocalizedString("KM_TO_MILES"), LocalizedText.getLocalizedString("LBS_TO_KG"), LocalizedText.getLocalizedString("LITERS_TO_CUBICINCHES"), LocalizedText.getLocalizedString("LITERS_TO_QUARTS"), LocalizedText.getLocalizedString("LOG"), LocalizedText.getLocalizedString("LOG_10"), LocalizedText.getLocalizedString("METERS_TO_FEET"), LocalizedText.getLocalizedString("METERS_TO_YARDS"), LocalizedText.getLocalizedString("MILES_TO_KM"), LocalizedText.getLocalizedString("MM_TO_INCHES"), LocalizedText.getLocalizedString("MODULUS"), LocalizedText.getLocalizedString("OCTAL"), LocalizedText.getLocalizedString("OUNCES_TO_GRAMS"), LocalizedText.getLocalizedString("POWER"), LocalizedText.getLocalizedString("QUARTS_TO_LITERS"), LocalizedText.getLocalizedString("ROUND"), LocalizedText.getLocalizedString("ROUND_DOWN"), LocalizedText.getLocalizedString("ROUND_UP"), LocalizedText.getLocalizedString("SIGN"), LocalizedText.getLocalizedString("SIN"), LocalizedText.getLocalizedString("SQCENTIMETER_TO_SQINCHES"), LocalizedText.getLocalizedString("SQFEET_TO_SQMETER"), LocalizedText.getLocalizedString("SQINCHES_TO_SQCENTIMETER"), LocalizedText.getLocalizedString("SQMETER_TO_ACRE"), LocalizedText.getLocalizedString("SQMETER_TO_SQFEET"), LocalizedText.getLocalizedString("SQMETERS_TO_SQYARDS"), LocalizedText.getLocalizedString("SQRT"), LocalizedText.getLocalizedString("SQYARDS_TO_SQMETERS"), LocalizedText.getLocalizedString("STRING_LENGTH"), LocalizedText.getLocalizedString("STRING_TO_BASE64"), LocalizedText.getLocalizedString("TAN"), LocalizedText.getLocalizedString("TANH"), LocalizedText.getLocalizedString("TO_DEGREE"), LocalizedText.getLocalizedString("TO_RADIAN"), LocalizedText.getLocalizedString("YARDS_TO_METERS"), LocalizedText.getLocalizedString("URLDECODE"), LocalizedText.getLocalizedString("URLENCODE") };
	    }
	    // The flag only picks which shared array is returned; both arrays have already been built
	    // by this point.
	    if (isVarCollection) {
	      return localizedVariableCollectionActionList;
	    }
	    return localizedVariableActionList;
	  }

	  /**
	   * Translates an index keyword to its label. For example, "FILL" gives LocalizedText's text
	   * for FILL. An unknown value such as "ROW" comes back unchanged, and null comes back as null
	   * because HashMap.get finds no entry for it.
	   */
	  public static String getLocalizedTypeFromVariableIndex(String type)
	  {
	    // The build is triggered when the forward map is null. Only the call's side effect of
	    // filling both maps matters; its return value is discarded.
	    if (variableIndexToLocalizedMap == null)
	      getLocalizedVariableIndexes();
	    String str = (String)variableIndexToLocalizedMap.get(type);
	    if (str == null) {
	      str = type;
	    }
	    return str;
	  }

	  /**
	   * Reverse of getLocalizedTypeFromVariableIndex: a localized label gives its keyword. Text
	   * that is not a label comes back unchanged, and that includes a keyword whose label differs
	   * from it.
	   */
	  public static String getVariableIndexFromLocalizedType(String type) {
	    // Checks the forward map but reads the reverse one. This works because both maps are
	    // filled in the same block.
	    if (variableIndexToLocalizedMap == null)
	      getLocalizedVariableIndexes();
	    String str = (String)localizedToVariableIndexMap.get(type);
	    if (str == null) {
	      str = type;
	    }
	    return str;
	  }

	  /**
	   * Translates an action keyword such as "SQRT" to its label. Unknown input comes back
	   * unchanged, as in the other lookups.
	   */
	  public static String getLocalizedTypeFromVariableAction(String type) {
	    // The argument true only selects the returned array, which is discarded here. The maps are
	    // filled the same way for either argument.
	    if (variableActionToLocalizedMap == null)
	      getLocalizedVariableActions(true);
	    String str = (String)variableActionToLocalizedMap.get(type);
	    if (str == null) {
	      str = type;
	    }
	    return str;
	  }

	  /**
	   * Maps a label chosen from either action list back to its keyword. Input that is already a
	   * keyword passes through unchanged, unless it happens to equal another action's label.
	   */
	  public static String getVariableActionFromLocalizedType(String type) {
	    if (localizedToVariableActionMap == null)
	      getLocalizedVariableActions(true);
	    String str = (String)localizedToVariableActionMap.get(type);
	    if (str == null) {
	      str = type;
	    }
	    return str;
	  }

	  /**
	   * Returns the field as stored, which is null after setDescription(null).
	   */
	  public String getDescription()
	  {
	    return this.description;
	  }

	  /**
	   * Same lookup as getVariableIndexFromLocalizedType, from label to keyword with an unchanged
	   * fallback. The only difference is that the build check is made on the map that is actually
	   * read.
	   */
	  public static String getKeyLocalizedToVariableIndex(String index)
	  {
	    if (localizedToVariableIndexMap == null)
	      getLocalizedVariableIndexes();
	    String str = (String)localizedToVariableIndexMap.get(index);
	    if (str == null) {
	      str = index;
	    }
	    return str;
	  }

	  /**
	   * Stores the value as given, null included. Neither toString nor getName looks at it.
	   */
	  public void setDescription(String description)
	  {
	    this.description = description;
	  }
}
