/*
 * Helpers that build and link Relation objects from record text. They split quoted or
 * separator-delimited strings into field lists and parent type names, hang child Relations under a
 * parent keyed by record type, and link a relation upward by following its parsed Record's parent
 * chain. Two Function2 fields give two ways to read a value by key from a Relation.
 */
package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Function2;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.DataFormatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class RelationUtil {

	/**
	 * Fields are cut between successive "," markers, and numFields only sets the initial capacity.
	 * For "a","b","c" the first marker sits at index 2, so reading starts at 5 and yields "b",
	 * then "c".
	 */
	public ArrayList parseRecord(String rec, int numFields) {
		ArrayList fields = new ArrayList(numFields);
		int ndx = rec.indexOf("\",\"");
		int lastNdx = 0;

		boolean endFound = false;
		while (!endFound) {
			lastNdx = ndx + 3;
			ndx = rec.indexOf("\",\"", lastNdx);
			if (ndx == -1) {
				// Ending one character short drops the closing quote of the last field.
				ndx = rec.length() - 1;
				endFound = true;
			}
			String fld = rec.substring(lastNdx, ndx);
			fields.add(fld);
		}
		return fields;
	}

	/**
	 * Each item becomes a child Relation of rel holding the expanded text under mapName. The
	 * children are added to any list already stored under recType, so repeated calls accumulate.
	 */
	public static void fillRelation(Iterable<String> list, String recType, String mapName, Relation rel) {
		ArrayList<Object> retList = new ArrayList<Object>(1);
		for (String item : list) {
			Relation eRel = new Relation();
			eRel.setType(recType);
			eRel.setParentRelation(rel);
			String expanded = LocalizedText.expandCoreSubString(item);
			// Skip the placeholder text for an empty status list
			if (!expanded.equals("There are no status messages to report.")) {
				eRel.put(mapName, expanded);
				retList.add(eRel);
			}
		}
		// If every item was skipped, rel is left untouched.
		if (retList.size() > 0) {
			ArrayList existingList = (ArrayList) rel.getRelationMap().get(recType);
			if (existingList != null) {
				existingList.addAll(retList);
				rel.put(recType, existingList);
			} else {
				rel.put(recType, retList);
			}
		}
	}

	/**
	 * Parses parentString into records whose single field is MAPNAME, using the unit separator
	 * between fields and the record separator between records. The names are collected in order,
	 * then fldRecType is appended.
	 */
	public static ArrayList getParentList(String parentString, String fldRecType) {
		ArrayList recTypeList = new ArrayList(1);
		if (parentString != null) {
			HashMap recordMap = new HashMap();
			recordMap.put("FIELD_SEPARATOR", "\u001F");
			recordMap.put("RECORD_SEPARATOR", "\u001E");
			ArrayList recordList = new ArrayList();
			recordList.add("MAPNAME");
			recordMap.put("RECORD_LIST", recordList);
			ArrayList records = DataFormatUtil.parseRecord(parentString, recordMap);
			Iterator rli = records.iterator();
			while (rli.hasNext()) {
				HashMap hm = (HashMap) rli.next();
				String recTypeVal = (String) hm.get("MAPNAME");
				if (recTypeVal != null) {
					recTypeList.add(recTypeVal);
				}
			}
			if (fldRecType != null) {
				recTypeList.add(fldRecType);
			}
		}
		// A null parentString, or one with no MAPNAME values, gives ["NONE"].
		if (recTypeList.size() == 0) {
			recTypeList.add("NONE");
		}
		return recTypeList;
	}
	
	// splits the parent types on the record separator using java tokenizer
	public static List<String> getLineage(String parentType, String type) {
		List<String> lineage = new ArrayList<String>();
		if(parentType!=null) {
			StringTokenizer st = new StringTokenizer(parentType, "\u001E");
			while(st.hasMoreTokens()) {
				lineage.add(st.nextToken());
			}
		}
		
		if(type!=null && !type.isEmpty()) {
			lineage.add(type);
		}
		
		return lineage;
	}
	
	
	/**
	 * Reads straight from the relation map, without going through getData.
	 */
	public static Function2<Relation, String, Object> getEager = new Function2<Relation, String, Object>() {
		@Override
		public Object apply(Relation relation, String key) {
			return relation.getRelationMap().get(key);
		}
	};

	public static Function2<Relation, String, Object> getPatient = new Function2<Relation, String, Object>() {
		@Override
		public Object apply(Relation relation, String key) {
			return relation.getData(key);
		}
	};

	/**
	 * Each Option loop runs at most once. It builds a Relation for the parent record, links it
	 * both ways, and recurses until a record has no parent. It returns the top-most Relation, or
	 * input itself if there is no parsed record.
	 */
	public static Relation addEmptyRelationsToRoot(Relation input) {
		for (Record current : Option.of(input.getParsedRelationRecord())) {
			for (Record parent : Option.of(current.getParentRecord())) {
				Relation rel = new Relation();
				rel.setType(parent.getRecordType());
				rel.addRelation(input);
				rel.setParsedRelationRecord(parent);
				input.setParentRelation(rel);
				return addEmptyRelationsToRoot(rel);
			}
		}
		return input;
	}
}
