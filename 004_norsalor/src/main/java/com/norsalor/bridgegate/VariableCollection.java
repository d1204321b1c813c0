/*
 * Holds an ordered list of Variable objects that acts as a single Variable. Reads and writes go to
 * the element at a chosen position, while sorting, reversing and the aggregates work on the whole
 * list. Positions come from SET_INDEX keywords or 1-based numbers, which calculateIndex turns into
 * 0-based slots. currentIndex is the shared cursor, and actionIndex is the slot the next update or
 * process call writes to. getVariable grows the list on demand, so writing past the end appends
 * blank Variables built from this collection's field map. Static lookups convert action and index
 * keywords to and from their localized labels.
 */
package com.norsalor.bridgegate;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.StatusContainer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class VariableCollection extends Variable implements IRelation {

	private static final long serialVersionUID = -6933935409576056155L;
	
	/**
	 * The three action lookups are built together on first use by
	 * getLocalizedVariableCollectionActions, and the null checks in the converters rely on that
	 * shared build.
	 */
	private static HashMap localizedToVariableCollectionAction;
	private static HashMap VariableCollectionActionToLocalized;
	private static String[] localizedVariableCollectionActionList = null;
	
	/**
	 * The index lookups follow the same pattern and are built by
	 * getLocalizedVariableCollectionIndexes.
	 */
	private static HashMap localizedToVariableCollectionIndex;
	private static HashMap VariableCollectionIndexToLocalized;
	private static String[] localizedVariableCollectionIndexList = null;
	
	/**
	 * Elements are addressed 0-based here, while callers use 1-based numbers; a clone or a reset
	 * replaces this list rather than clearing it.
	 */
	private ArrayList<Variable> variableList = new ArrayList<Variable>(1);
	
	/**
	 * Cursor into variableList; -1 means no position has been chosen, which getVariable resolves
	 * to the last element, or to a new first element on an empty list.
	 */
	private int currentIndex = -1;
	
	/**
	 * Slot used by the next update or process call; -1 tells process to fall back to currentIndex.
	 */
	private int actionIndex = -1;
	
	public VariableCollection() {
		this(new HashMap());
		fieldMap.put("TYPE", "VARIABLE_COLLECTION");
	}
	
	protected VariableCollection(HashMap fieldMap) {
		super(fieldMap);
		fieldMap.put("TYPE", "VARIABLE_COLLECTION");
    	// The list is still empty here, so LAST resolves to -1 and FIRST to 0; a numeric SET_INDEX
    	// such as "3" gives 2.
    	setIndex((String)fieldMap.get("SET_INDEX"));
	}
	
    protected VariableCollection(Variable var) {
    	super(var);
    	fieldMap.put("TYPE", "VARIABLE_COLLECTION");
    }
	
	/**
	 * Builds both direction maps and the display array once, then returns the cached array; the
	 * array starts with the SELECT label, which neither map contains.
	 */
	public static String[] getLocalizedVariableCollectionActions() {
		if (localizedVariableCollectionActionList == null) {
			localizedToVariableCollectionAction = new HashMap();
			localizedToVariableCollectionAction.put(LocalizedText.getLocalizedString("INDEX"), "INDEX");
			localizedToVariableCollectionAction.put(LocalizedText.getLocalizedString("COUNT"), "COUNT");
			localizedToVariableCollectionAction.put(LocalizedText.getLocalizedString("MIN"), "MIN");
			localizedToVariableCollectionAction.put(LocalizedText.getLocalizedString("MAX"), "MAX");
			localizedToVariableCollectionAction.put(LocalizedText.getLocalizedString("AVG"), "AVG");
			
			VariableCollectionActionToLocalized = new HashMap();
			VariableCollectionActionToLocalized.put("INDEX", LocalizedText.getLocalizedString("INDEX"));
			VariableCollectionActionToLocalized.put("COUNT", LocalizedText.getLocalizedString("COUNT"));
			VariableCollectionActionToLocalized.put("MIN", LocalizedText.getLocalizedString("MIN"));
			VariableCollectionActionToLocalized.put("MAX", LocalizedText.getLocalizedString("MAX"));
			VariableCollectionActionToLocalized.put("AVG", LocalizedText.getLocalizedString("AVG"));
			
			ArrayList tempList = new ArrayList();
			tempList.add(LocalizedText.getLocalizedString("SELECT"));
			tempList.add(LocalizedText.getLocalizedString("INDEX"));
			tempList.add(LocalizedText.getLocalizedString("COUNT"));
			tempList.add(LocalizedText.getLocalizedString("MIN"));
			tempList.add(LocalizedText.getLocalizedString("MAX"));
			tempList.add(LocalizedText.getLocalizedString("AVG"));
			
			localizedVariableCollectionActionList = (String[])tempList.toArray(new String[0]);
		}
		
		return localizedVariableCollectionActionList;
	}
	
	/**
	 * Falls back to the given string when it has no mapping, so unknown or already-localized
	 * values pass through unchanged.
	 */
	public static String getLocalizedTypeFromVariableCollectionAction(String type) {
		if (VariableCollectionActionToLocalized == null) {
			getLocalizedVariableCollectionActions();
		}
		
		String str = (String)VariableCollectionActionToLocalized.get(type);
		
		if (str == null) {
			str = type;
		}
		
		return str;
	}
	
	/**
	 * The reverse lookup has the same fallback, so the SELECT label converts to itself.
	 */
	public static String getVariableCollectionActionFromLocalizedType(String type) {
		if (localizedToVariableCollectionAction == null) {
			getLocalizedVariableCollectionActions();
		}
		
		String str = (String)localizedToVariableCollectionAction.get(type);
		
		if (str == null) {
			str = type;
		}
		
		return str;
	}
	
	/**
	 * Same lazy build as the action lookups, for the FIRST, LAST and CURRENT position keywords.
	 */
	public static String[] getLocalizedVariableCollectionIndexes() {
		if (localizedVariableCollectionIndexList == null) {
			localizedToVariableCollectionIndex = new HashMap();
			localizedToVariableCollectionIndex.put(LocalizedText.getLocalizedString("FIRST"), "FIRST");
			localizedToVariableCollectionIndex.put(LocalizedText.getLocalizedString("LAST"), "LAST");
			localizedToVariableCollectionIndex.put(LocalizedText.getLocalizedString("CURRENT"), "CURRENT");
			
			VariableCollectionIndexToLocalized = new HashMap();
			VariableCollectionIndexToLocalized.put("FIRST", LocalizedText.getLocalizedString("FIRST"));
			VariableCollectionIndexToLocalized.put("LAST", LocalizedText.getLocalizedString("LAST"));
			VariableCollectionIndexToLocalized.put("CURRENT", LocalizedText.getLocalizedString("CURRENT"));
			
			ArrayList tempList = new ArrayList();
			tempList.add(LocalizedText.getLocalizedString("SELECT"));
			tempList.add(LocalizedText.getLocalizedString("FIRST"));
			tempList.add(LocalizedText.getLocalizedString("LAST"));
			tempList.add(LocalizedText.getLocalizedString("CURRENT"));
			
			localizedVariableCollectionIndexList = (String[])tempList.toArray(new String[0]);
		}
		
		return localizedVariableCollectionIndexList;
	}
	
	public static String getLocalizedTypeFromVariableCollectionIndex(String type) {
		if (VariableCollectionIndexToLocalized == null) {
			getLocalizedVariableCollectionIndexes();
		}
		
		String str = (String)VariableCollectionIndexToLocalized.get(type);
		
		if (str == null) {
			str = type;
		}
		
		return str;
	}
	
	public static String getVariableCollectionIndexFromLocalizedType(String type) {
		if (localizedToVariableCollectionIndex == null) {
			getLocalizedVariableCollectionIndexes();
		}
		
		String str = (String)localizedToVariableCollectionIndex.get(type);
		
		if (str == null) {
			str = type;
		}
		
		return str;
	}
	
	@Override
	public boolean loopAtLeastOnce() {
		// True only when the list holds at least one element.
		if (variableList != null && variableList.size() > 0) return true;
		return false;
	} 
	
	/**
	 * used to attach to previous processor value
	 */
	public int updateActionIndexFromField(String idx, OutboundLoopProcessor obs, Relation outerRelation) {
		// These keywords are resolved locally; ALL_AS_MULTIPLE matches none of calculateIndex's
		// cases and is not a number, so it yields currentIndex.
		boolean internalIndex = false;
		if (idx != null && (idx.equals("FIRST") || idx.equals("LAST") || idx.equals("NEXT") || idx.equals("ALL_AS_MULTIPLE"))) {
			internalIndex = true;
		}
		
		// Any other value names a record type; its data, found through the outer relation with
		// SET_INDEXTYPE as the map name, supplies the position.
		if (idx != null && !internalIndex) {  // dynamic index within outbound iterator
	       	Field field = new Field();
        	field.setMapName((String)fieldMap.get("SET_INDEXTYPE"));
        	field.setWfItemLocation((String)fieldMap.get("WF_ITEM_LOCATION"));
        	field.setRecordType(idx);
    		Object obj = obs.getDataObjectFromRelation(field.getRecordType(), field.getMapName(), outerRelation, field, isAttribute());
            try {
            	// When no data is found, writing continues at the cursor.
            	if (obj == null) {
            		actionIndex = currentIndex;
            		return actionIndex;
            	}
        		// The found value is parsed like a SET_INDEX string, so "2" selects slot 1; a
        		// non-String value throws ClassCastException, which is caught and leaves
        		// actionIndex at its previous value.
        		actionIndex = this.calculateIndex((String) obj);
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
		}
		else {
			// Also reached for a null idx, which returns currentIndex.
			actionIndex = this.calculateIndex(idx);
		}
		
		return actionIndex;
	}
	
	@Override
	public Object clone() {
		// make a copy of the variable collection and list
		VariableCollection vc = new VariableCollection((HashMap)this.getFieldMap().clone());
		
		vc.variableList = new ArrayList();
		Iterator<Variable> itr = this.variableList.iterator();
		// Each element is cloned one by one, so changes to the copy's Variables do not touch this
		// collection's elements.
		while(itr.hasNext()) {		
			vc.variableList.add((Variable) (itr.next()).clone());
		}
		
		return vc;
	}
	
	@Override
	public void update(Variable var, OutboundLoopProcessor obs, Relation outerRelation) {
		// SET_INDEX is read from the incoming Variable's map, not from this collection's map.
		String i = (String)var.getFieldMap().get("SET_INDEX");
		
		super.update(var, obs, outerRelation);
		
		// apply index to Variables
		if (i != null) {
			actionIndex = updateActionIndexFromField(i, obs, outerRelation);
      } else {
    	  // -1 makes getVariable pick the last element, or create the first one if the list is
    	  // empty.
    	  actionIndex = -1;
      }
      
      // Only the element at the chosen slot receives the update, and that slot is appended if it
      // lies past the end.
      getVariable(actionIndex).update(var, obs, outerRelation);
	}
	
	/**
	 * Maps a position keyword or 1-based number to a 0-based slot. For example, with currentIndex
	 * 1 and 4 elements, FIRST gives 0, LAST gives 3, NEXT gives 2 and "3" gives 2, while null or
	 * "abc" leave 1. The result is not range-checked and can be -1 or beyond the end of the list.
	 */
	public int calculateIndex(String indexStr) {
		int nextIndex = currentIndex;
		if (indexStr != null) {
			if (indexStr.equals("FIRST")) {
				nextIndex = 0;
			}
			else if (indexStr.equals("LAST")) {
				nextIndex = variableList.size() - 1;
			}
			else if (indexStr.equals("NEXT")) {
				nextIndex = currentIndex + 1;
			}
			else {  // absolute position set -- 1 based indexing
				try {
					nextIndex = Integer.parseInt(indexStr);
					nextIndex--;  // map to 0 based index
				}
				catch (Exception e) {
					// ignore
				}
			}
		}
		
		return nextIndex;
	}
	
	public void setIndex(String indexStr) {
		currentIndex = calculateIndex(indexStr);
	}
	
	@Override
	public void process(String dataString, Object dataObject, StatusContainer sc, Field tempField) throws BridgeGateException {
		// collection-level actions are handled here, anything else is passed on to the indexed Variable
		
	    if (this.action.equals("SORT")) {   // sort has to be processed by the Variable Collection
	    	// Each reordering action resets the cursor to the first element, because the old
	    	// position no longer points at the same value.
	    	sort(sc, tempField);
	    	currentIndex = 0;
	    }
	    else if (this.action.equals("SORT_UNIQUE")) {
	    	sortUnique(sc, tempField);
	    	currentIndex = 0;
	    }
	    else if (this.action.equals("REVERSE")) {
	    	reverse();
	    	currentIndex = 0;
	    }
	    else if (this.action.equals("SET_INDEX")) {
	    	// The incoming data string itself is the position, such as "LAST" or "2".
	    	this.setIndex(dataString);
	    }
	    else { // otherwise perform on current variable
        	// if there is no index specified
        	// then this assumes we are continuing to process at the current index
	      if (actionIndex == -1) {
	    	  // A slot chosen earlier by update takes precedence over the cursor.
	    	  actionIndex = currentIndex;
	      }
	      
	      // FILL splits the data on the SET_INDEXTYPE delimiter and appends each part as its own Variable
	      if ("FILL".equals(fieldMap.get("SET_INDEX")) && fieldMap.get("SET_INDEXTYPE") != null) {  
	    	  // A single element with a non-empty value is kept and the split parts go after it; a
	    	  // single empty element is overwritten by the first part.
	    	  if (variableList.size() == 1) {
	    		  Object obj = variableList.get(0).getValue(); 
	    		  if (!obj.toString().isEmpty()) {  // first field is not blank, increment index
		    		  actionIndex++;
	    		  }
	    	  }
	    	  else if (variableList.size() > 1) { // more than one, increment index
	    		  actionIndex++;
	    	  }
	      	  String splitKey = (String)fieldMap.get("SET_INDEXTYPE");   // delimiter always used for splitting SET_INDEXTYPE
		      ImmutableList<String> split = TextUtil.split(dataString, splitKey);
	          // Each part goes to its own slot, and getVariable appends slots as needed. For
	          // example, one element "a", actionIndex 0 and data "x,y" with delimiter "," write x
	          // into slot 1 and y into slot 2, leaving actionIndex at 3.
	          for (int i = 0; i < split.size(); i++) {
	        	  getVariable(actionIndex).process(split.get(i), split.get(i), sc, tempField);   // different data types are processed, add this to the collection
	        	  actionIndex++;
	          }
	      }
	      else {
	    	// getVariable may append elements and move currentIndex when actionIndex is past the
	    	// end.
	    	getVariable(actionIndex).process(dataString, dataObject, sc, tempField);   // different data types are processed, add this to the collection
	      }
	    }
	}
	
	@Override
	public void close() {
		// no operation
	}   

	/**
	 * Returns a Date when the counted values are dates, a numeric string with two decimals
	 * otherwise, and an empty string when nothing could be counted.
	 */
	public Object getAverage() {
		double ave = 0;
		int total = 0;
		// allDates is set by a Date met while the running sum is still zero, and cleared by any
		// non-Date value, even one that fails to parse and is skipped.
		boolean allDates = false;
		Iterator itr = variableList.iterator();
		
		while(itr.hasNext()) {
			try {
				Variable var = (Variable)itr.next();
				if (var.getValue() instanceof Date) {
					if (ave == 0) {
						allDates = true;
					}
					ave += ((Date)var.getValue()).getTime();
					total++;
				}
				else {
					allDates = false;
					ave += Double.parseDouble(var.getValue().toString());
					total++;
				}
			}
			catch (Exception e) {
				// Just skip this value
			}
		}
		
		if(total != 0){
			String outAvg="";
			if (allDates) {
				// The mean of the epoch milliseconds becomes the resulting Date.
				long lng = (long)ave / total;
				return new Date(lng);
			}
			else {
				// For example, values 2, 3 and 5 give "3.33", while values 2 and 4 give "3.00",
				// which is cut to "3" below.
				DecimalFormat df = new DecimalFormat("#.00");
				outAvg = df.format(ave/total);
			}
			
			if(outAvg.endsWith(".00")){
				outAvg=outAvg.substring(0, outAvg.length()-3);
			}
			
			return outAvg;
		}
		
		return "";
	}
	
	@Override
	public Object getValue(String index) {
		// Aggregate keywords are tried first, and any exception they raise, such as max or min of
		// an empty list, gives an empty string.
		try {
			if ("MAX".equals(index)) {
				return Collections.max(variableList, new VariableComparator()).getValue();
			}
			else if ("MIN".equals(index)) {
				return Collections.min(variableList, new VariableComparator()).getValue();
			}
			else if ("COUNT".equals(index)) {
				// COUNT is returned as a String, not as a number.
				return "" + variableList.size();
			}
			else if ("AVG".equals(index)) {
				return getAverage();
			}
		}
		catch (Exception e) {
			return "";
		}
		
		// Positional reads never move the cursor; NEXT only looks one slot past it.
		int idx = currentIndex;
		if ("FIRST".equals(index)) {
			idx = 0;
		}
		else if ("LAST".equals(index)) {
			idx = variableList.size() - 1;
		}
		else if ("NEXT".equals(index)) {
			idx = currentIndex + 1;
		}
		else if ("CURRENT".equals(index)) {
			idx = currentIndex;
		}
		else {
			try {
				idx = Integer.parseInt(index);
				// Both "0" and "1" select the first element, because only positive numbers are
				// shifted to 0-based.
				if (idx > 0) {
					idx--;  // for users to refer to the first item as '1' instead of '0'
				}
			}
			catch (Exception e) {
				// A value that is neither a keyword nor a number reads as blank.
				return "";
			}
		}
		
		// A slot past the end reads from a throwaway blank Variable that is not added to the list.
		return getVariableOrBlank(idx).getValue();
	}
	
	private Variable getCurrentVariable() {
		// On an empty list this stays -1, and getVariable then creates the first element.
		if (currentIndex == -1) {  // auto move to the end
			currentIndex = variableList.size() - 1;
		}
		
		return getVariable(currentIndex);
	}
	
	// 0 based index -- returns a blank Variable if not already existing
	private Variable getVariableOrBlank(int index) {
		// Unlike getVariable, this never grows the list or moves the cursor.
		if (index == -1 || index >= variableList.size()) {
			return new Variable(fieldMap);
		}
		
		return variableList.get(index);
	}
	
	// 0 based index -- creates a Variable to be returned if not already existing
	private Variable getVariable(int index) {
		// Growing the list also moves the cursor onto the returned slot. With 2 elements, index 4
		// appends three blanks and returns slot 4. Index -1 on 3 elements appends nothing and
		// returns slot 2, the last; on an empty list it creates and returns slot 0.
		if (index == -1 || index >= variableList.size()) {
			if (index == -1) {
				index = 0;
			}
			for (int ix = variableList.size(); ix <= index; ix++)
				variableList.add(new Variable(fieldMap));
			index = variableList.size() - 1;
			currentIndex = index;
		}
			
		return variableList.get(index);
	}
	
	@Override
	public void set(String dataString) {
		// A cursor of -1 writes to the last element, or creates the first element on an empty
		// list.
		getVariable(currentIndex).set(dataString);
	}

	@Override
	public void concatenate(String dataString) {
		getVariable(currentIndex).concatenate(dataString);
	}
	
	@Override
	public boolean getNext(OutboundLoopProcessor oblp) throws BridgeGateException {
		// Advances only while another element exists; starting from cursor -1, a list of 3 gives
		// true three times and leaves the cursor on slot 2.
		if (currentIndex+1 < variableList.size()) {
			getNextVariable();
			return true;
		}
		
		return false;
	}
	
	// in case you want to iterate through manually
	public Variable getNextVariable() {
		// Past the end, the cursor is left at the list size and null is returned.
		currentIndex++;
		if (currentIndex >= variableList.size()) return null;
		return getVariable(currentIndex);
	}
	
	public void reverse() {
		Collections.reverse(variableList);
		currentIndex = 0;
	}
	
	public void sortUnique(StatusContainer sc, Field tempField) {
    	// sort the variable objects in the collection and remove any adjacent duplicates
		currentIndex = 0;
      
      // Sorting first places equal values next to each other, so comparing each element with the
      // one after it is enough.
      Collections.sort(variableList, new VariableComparator(fieldMap));
      
      Variable v1 = null;
      Variable last = null;
      
      boolean ignoreCase = false;
      if ("TRUE".equalsIgnoreCase((String)fieldMap.get("IGNORE_CASE"))) {
    	  ignoreCase = true;
      }
      
      // For example, sorted a, a, b: b is kept, the second a differs from b and stays, and the
      // first a equals its neighbour and is removed, leaving a, b.
      for (int i = variableList.size() - 1; i >= 0; i--) {  // remove later duplicates so we remain on the lowest original index of the list
    	  v1 = variableList.get(i);
    	  if (last != null && last.getValue() != null) {
    		  // With IGNORE_CASE set, a case-insensitive mismatch still falls through to the exact
    		  // equals check.
    		  if (ignoreCase && last.getValue().toString().equalsIgnoreCase(v1.getValue().toString())) {
    			  variableList.remove(i);
    		  }
    		  else if (last.getValue().equals(v1.getValue())) {
    			  variableList.remove(i);
    		  }
    	  }
    	  last = v1;
      }
	}
	
   public void sort(StatusContainer sc, Field tempField) {
	   // SORT_ORDER and IGNORE_CASE in this collection's map drive the comparator.
	   Collections.sort(variableList, new VariableComparator(fieldMap));
	   currentIndex = 0;
   }
   
   @Override
   public String toString() {
		// Shows the raw action code after a localized prefix.
		if (action != null) {
			return LocalizedText.getLocalizedString("VARIABLE_ACTION_") + this.action;
		}
   		return LocalizedText.getLocalizedString("VARIABLE_ACTION_") + LocalizedText.getLocalizedString("UNSPECIFIED");
   }
   public void resetVariableCollection(){
	   resetVariableList();
	   // Indexes are reset after the list so that SET_INDEX resolves against the new empty list;
	   // for example, LAST gives -1.
	   resetIndexes();
   }
   private void resetVariableList(){
	   variableList =   new ArrayList<Variable>(1);
   }
   private void resetIndexes(){
		currentIndex = -1;
		actionIndex = -1;
		setIndex((String)fieldMap.get("SET_INDEX"));
	}
   
   /**
    * Returns the fields of all variables in the collection that have one
    */
   public List<Field> getFieldListFromVariables() {
       // Elements without a field are skipped, and list order is kept.
       List<Field> fieldList = new ArrayList<>();

       for (Variable variable : variableList) {
           if (variable.getField() != null) {
               fieldList.add(variable.getField());
           }
       }

       return fieldList;
   }

}
