/*
 * Builds helpers over template items: description lookups and predicates, plus factories that
 * create a Loop or Record and link it into its parent. getDescription supplies the parent label
 * that the factories store. createNewLoop and createNewRecord wrap the private factory classes by
 * partial application.
 */
package com.norsalor.bridgegate.function.template;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.function.Function2;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.util.GeneralUtil;

public final class LoopFunctions {

	public static final Function<TemplateItem, Boolean> hasDescription(final String description) {
		return Functions.matches(Some.of(description)).compose(getDescription);
	}
	
	public static final Function<Field, Boolean> hasMapName(final String description) {
		return Functions.matches(Some.of(description)).compose(getMapName);
	}

	/**
	 * Casts a Field to Field and reuses getDescription, so the result is the field's descr, not
	 * its map name.
	 */
	public static Function<Field, Option<String>> getFieldDescription = new 
			Function<Field, Option<String>>() {
		
		@Override
		public Option<String> apply(Field input) {
			return GeneralUtil.safeCast(input, Field.class).flatMap(getDescription);
		}
		
	};
	
	private static Function<Field, Option<String>> getMapName = new 
			Function<Field, Option<String>>() {
		
		@Override
		public Option<String> apply(Field input) {
			return Some.of(input.getMapName());
		}
		
	};
	
	/**
	 * Unlike the mapping in InboundTemplateFunctions, a Field yields its descr here. A Loop yields
	 * its description and a Record its record type, tried in that order; anything else gives None.
	 */
	private static Function<TemplateItem, Option<String>> getDescription = new 
			Function<TemplateItem, Option<String>>() {
			
		@Override
		public Option<String> apply(TemplateItem input) {
			for (Field f : GeneralUtil.safeCast(input, Field.class)) {
				return Some.of(f.getDescr());
			}
			
			for (final Loop loop : GeneralUtil.safeCast(input, Loop.class)) {
				return Some.of(loop.getDescription());
			}
			
			for (final Record record : GeneralUtil.safeCast(input, Record.class)) {
				return Some.of(record.getRecordType());
			}
			
			return None.of();
		}
		
	};

	private static class CreateNewLoop implements 
			Function2<Option<Loop>, String, Loop> {
		
		@Override
		public Loop apply(Option<Loop> parent, String description) {
			final Loop loop = new Loop();
			loop.setDescription(description);
			// The parent label is the parent's description, or the literal NONE for a top-level
			// loop.
			loop.setParentString(parent.flatMap(getDescription).getOrElse("NONE"));
			
			// With a parent, the new loop is added to the parent's field list and linked back to
			// it, so both directions agree.
			for (final Loop realParent : parent) {
				realParent.getFieldList().add(loop);
				loop.setParentLoop(realParent);
			}
			
			// A loop created without a parent is flagged as a null loop.
			loop.setNullLoop(parent.isNone());
			return loop;
		}
		
	}
	
	private static class CreateNewRecord implements 
			Function2<Option<Record>, String, Record> {
		
		@Override
		public Record apply(Option<Record> parent, String type) {
			final Record record = new Record();
			record.setRecordType(type);
			// The same labelling as for loops: the parent's record type, or NONE when there is no
			// parent.
			record.setParent(parent.flatMap(getDescription).getOrElse("NONE"));
			
			for (final Record realParent : parent) {
				realParent.getRecordList().add(record);
				record.setParentRecord(realParent);
			}
			
			return record;
		}
		
	}
	
	/**
	 * Fixes both arguments, leaving a zero-argument function that builds the loop when it is
	 * applied.
	 */
	public static Function0<Loop> createNewLoop(final Option<Loop> parent, final String description) {
		return new CreateNewLoop().partiallyApply(parent).partiallyApply(description);
	}
	
	public static Function<String, Record> createNewRecord(final Option<Record> parent) {
		return new CreateNewRecord().partiallyApply(parent);
	}
}
