/*
 * Static factories and constants that build Guava Predicates and this package's Function,
 * Function0 and Function2 objects for filtering, converting and combining values. Parsers and
 * lookups return an Option or Either when they hit the exception types they handle, instead of
 * throwing. Larger predicates are built from smaller ones: and, or and not wrap other predicates,
 * and the integer comparisons gte, lt and lte all come from gt and eq. Factory results keep only
 * the arguments they were made from, so predicates over a collection, list or map read it live at
 * each call.
 */
package com.norsalor.bridgegate.function;

import com.google.common.base.Predicate;
import com.google.common.collect.Ordering;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.data.Either;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.GeneralUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public final class Functions {
	/**
	 * Malformed text makes UUID.fromString throw IllegalArgumentException, which is returned as
	 * None; a well-formed UUID string yields Some.
	 */
	public static Function<String, Option<UUID>> parseUUID = input -> {
			try { return Some.of(UUID.fromString(input)); }
			catch(IllegalArgumentException x){ return None.of(); }
		};
	/**
	 * Compares with input.equals(value), so a null input throws NullPointerException instead of
	 * returning false.
	 */
	public static <A> Function<A, Boolean> matches (A value) {
		return new Function<A, Boolean>(){
			public Boolean apply(A input) { return input.equals(value); }
		};
	}
	/**
	 * True when the input contains the given substring; isSubstring below tests the opposite
	 * direction.
	 */
	public static final Predicate<String> contains(String substring) {
		return new Predicate<String>() {
			public boolean apply(String input) { return input.contains(substring); }
		};
	}
	/**
	 * Membership is checked with the collection's own contains on each call, so later changes to
	 * the collection are seen.
	 */
	public static final <A> Predicate<A> in(Collection<A> as) {
		return new Predicate<A>() {
			@Override
			public boolean apply(A input) {
				return as.contains(input);
			}
		};
	}

	/**
	 * Waits at most the given time. A result is wrapped with Either.right, and any exception,
	 * including a timeout, an interruption or a failed task, is wrapped with Either.left.
	 */
	public static final <T> Function<Future<T>, Either<Exception, T>> get(long duration, TimeUnit unit){
		return new Function<Future<T>, Either<Exception, T>>(){
			public Either<Exception, T> apply(Future<T> input){
				try {
					return Either.right(
						input.get(duration, unit));
				} catch(Exception e){ return Either.left(e); }
			}
		};
	}
	/**
	 * Equality is decided by the comparator, not equals, so with a case-insensitive comparator
	 * "ABC" matches "abc".
	 */
	public static final <T> Predicate<T> equal(final T value, final Comparator<T> compare){
		return new Predicate<T>(){
			@Override
			public boolean apply(T input) {
				return compare.compare(value, input) == 0;
			}
		};
	}
	/**
	 * Uses natural ordering, so values that compare as equal match even when equals differs, e.g.
	 * BigDecimal 1.0 and 1.00.
	 */
	public static final <T extends Comparable<? super T>> Predicate<T> equal(T value){
		return equal(value, Ordering.natural());
	}
	/**
	 * Builds the predicate from the private matches function, with the pattern supplied through
	 * curried(). Matcher.matches is used, so the whole input must match, not just a part of it.
	 */
	public static final Predicate<CharSequence> matchesPattern(Pattern pattern){
		return asPredicate(matches.curried().apply(pattern));
	}
	private static Function2<Pattern, CharSequence, Boolean> matches = new Function2<Pattern, CharSequence, Boolean>(){
		public Boolean apply(Pattern pattern, CharSequence input){ return pattern.matcher(input).matches(); }
	};
	/**
	 * True when the input occurs inside the fixed value. For example, isSubstring("xaby") accepts
	 * "ab", while contains("ab") accepts "xaby".
	 */
	public static final Predicate<String> isSubstring(final String value){
		return new Predicate<String>(){
			public boolean apply(String input){
				return value.contains(input);
			}
		};
	}
	/**
	 * Calls isEmpty on the input, so a null input throws NullPointerException.
	 */
	public static final Predicate<String> isEmpty = 
		new Predicate<String>(){
			public boolean apply(String input){ return input.isEmpty(); }
		};

	/**
	 * Looks the text up through LocalizedText with the JVM default locale. Unlike
	 * toLocalizedString, it does not check for null first.
	 */
	public static final Function<String, String> Localize = new Function<String, String>(){
		public String apply(String input){
			return LocalizedText.getLocalizedString(input, Locale.getDefault(), false);
		}
	};
	/**
	 * The new relation takes its type from the record's type and holds the record itself as its
	 * parsed relation record; getRelationRecord reads that record back.
	 */
	public static final Function<Record, Relation> newRelation = new Function<Record, Relation>(){
		public Relation apply(Record input) {
			Relation relation = new Relation();
			relation.setType(input.getRecordType());
			relation.setParsedRelationRecord(input);
			return relation;
		}
	};
	public static final Function<Relation, Option<Record>> getRelationRecord = new Function<Relation, Option<Record>>(){
		public Option<Record> apply(Relation input) {
			return Option.of(input.getParsedRelationRecord());
		}
	};
	public static final <A> Function<A, String> asString() {
		return new Function<A, String>() {
			@Override
			public String apply(A input) { return input.toString(); }
		};
	}
	/**
	 * A null input is returned as null without calling LocalizedText.
	 */
	public static final Function<String, String> toLocalizedString = new Function<String, String>() {
		@Nullable
		@Override
		public String apply(@Nullable String input) {
			return input == null ? null : LocalizedText.getLocalizedString(input, Locale.getDefault(), false);
		}
	};
	/**
	 * No Locale is passed, so the default locale's case rules apply.
	 */
	public static final Function<String, String> toUpperCase = new Function<String, String>() {
		@Override
		public String apply(String input) {
			return input.toUpperCase();
		}
	};

	/**
	 * Short-circuits: second is not evaluated when first rejects the input.
	 */
	public static <A> Predicate<A> and(final Predicate<? super A> first, final Predicate<? super A> second){
		return new Predicate<A>(){
			@Override
			public boolean apply(A input) {
				return first.apply(input) && second.apply(input);
			}
		};
	}
	/**
	 * Short-circuits: second is evaluated only when first rejects the input.
	 */
	public static <A> Predicate<A> or(final Predicate<? super A> first, final Predicate<? super A> second){
		return new Predicate<A>(){
			@Override
			public boolean apply(A input) {
				return first.apply(input) || second.apply(input);
			}
		};
	}
	public static <A> Predicate<A> not(final Predicate<? super A> predicate){
		return new Predicate<A>(){
			@Override
			public boolean apply(A input) {
				return !predicate.apply(input);
			}
		};
	}
	/**
	 * A null Boolean from f throws NullPointerException on unboxing.
	 */
	public static <A> Predicate<A> asPredicate(final Function<A,Boolean> f){
		return new Predicate<A>(){
			@Override
			public boolean apply(A input) {
				return f.apply(input);
			}
		};
	}
	/**
	 * Null inputs are rejected explicitly; other inputs pass when they are instances of clazz or
	 * of any of its subtypes.
	 */
	public static <A> Predicate<A> instanceOf(final Class<? extends A> clazz){
		return new Predicate<A>(){
			@Override
			public boolean apply(A input) {
				return input != null && clazz.isInstance(input);
			}
		};
	}
	/**
	 * Tests whether the candidate is the fixed class or one of its supertypes. For example,
	 * candidate Number.class passes for clazz Integer.class, while Integer.class fails for clazz
	 * Number.class.
	 */
	public static <A,B> Predicate<Class<? extends A>> isSuperClass(final Class<? extends B> clazz){
		return new Predicate<Class<? extends A>>(){
			public boolean apply(Class<? extends A> candidate) {
				return candidate.isAssignableFrom(clazz);
			}
		};
	}
	/**
	 * Fixed type tests for template items, built once at class initialization through instanceOf.
	 */
	public static Predicate<TemplateItem> isRecord = instanceOf(Record.class);
	public static Predicate<TemplateItem> isField = instanceOf(Field.class);
	public static Predicate<TemplateItem> isFieldGroup = instanceOf(FieldGroup.class);
	/**
	 * Hands the checked conversion to GeneralUtil.safeCast and returns its Option unchanged.
	 */
	public static <A,B extends A> Function<A, Option<B>> to(final Class<B> clazz) {
		return new Function<A, Option<B>>() {
			@Override
			public Option<B> apply(A input) {
				return GeneralUtil.safeCast(input, clazz);
			}
		};
	}
	public static Function<TemplateItem, Option<Record>> toRecord = to(Record.class);
	public static Function<TemplateItem, Option<Field>> toField = to(Field.class);
	public static Function<Object, Option<Loop>> toLoop = to(Loop.class);
	/**
	 * Each apply creates a new ArrayList, so callers never share a list through this supplier.
	 */
	public static <A> Function0<List<A>> newList() {
		return new Function0<List<A>>() {
			@Override
			public List<A> apply() { return new ArrayList<>(); }
		};
	}
	public static <A> Function<A, A> identity() {
		return new Function<A, A>() {
			@Override
			public A apply(A input) { return input; }
		};
	}
	public static <A> Predicate<A> alwaysFalse(){
		return new Predicate<A>(){
			public boolean apply(A unused){ return false; }
		};
	}
	public static <A> Predicate<A> alwaysTrue(){
		return new Predicate<A>(){
			public boolean apply(A input){ return true; }
		};
	}
	/**
	 * The regex, written as four backslashes in source, matches one backslash, so each one becomes
	 * a slash: "a\b\c" becomes "a/b/c".
	 */
	public static Function<String, String> normalizePathSeparators = new Function<String, String>(){
		public String apply(@Nullable String input) {
			return input.replaceAll("\\\\", "/");
		}
	};	
	public static Function<Record, Option<Record>> getParentRecord = new Function<Record, Option<Record>>(){
		public Option<Record> apply(@Nullable Record input) {
			Option<Record> parent = Option.of(input.getParentRecord());
			// A parent whose record type is the string "NONE" is treated as absent. Putting the
			// constant first keeps a null record type from throwing.
			if(parent.isSome() && "NONE".equals(parent.get().getRecordType())){
				parent = None.of();
			}
			return parent;
		}
	};
	/**
	 * The supplier yields the same captured value on every call.
	 */
	public static <A> Function0<A> toFunction(final A value){
		return new Function0<A>(){
			@Override
			public A apply() { return value; }
		};
	}
	/**
	 * An address counts as local when it is the wildcard address, a loopback address, or is
	 * assigned to one of this host's network interfaces. A null address and a SocketException from
	 * the interface lookup both give false.
	 */
	public static final Function<InetAddress, Boolean> isLocalAddress = new Function<InetAddress, Boolean>() {
		@Override
		public Boolean apply(@Nullable InetAddress addr) {
			boolean local;
			try {
				local = addr != null
					&& (addr.isAnyLocalAddress() || addr.isLoopbackAddress() || NetworkInterface.getByInetAddress(addr) != null);
			} catch(SocketException e){
				local = false;
			}
			return local;
		}
	};
	
	/**
	 * Shares its name with the generic isSome() factory below; Java keeps field and method names
	 * apart. A null input throws.
	 */
	public static final Predicate<? super Option<?>> isSome = new Predicate<Option<?>>() {
		@Override
		public boolean apply(@Nullable Option<?> input) {
			return input.isSome();
		}
	};

	/**
	 * Unboxes both arguments, so a null throws NullPointerException. Overflow wraps silently:
	 * Long.MAX_VALUE plus 1 gives Long.MIN_VALUE.
	 */
	public static final Function2<Long, Long, Long> addLong = new Function2<Long, Long, Long>() {
		@Override
		public Long apply(Long a, Long b) {
			return a + b;
		}
	};
	/**
	 * Same rules for int: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
	 */
	public static final Function2<Integer, Integer, Integer> addInt = new Function2<Integer, Integer, Integer>(){
		public Integer apply(Integer a, Integer b) { return a+b; }
	};
	
	/**
	 * Lifts f onto Option by handing it to the input's own map.
	 */
	public static final <A,B> Function<Option<A>, Option<B>> map(final Function<A, B> f){
		return new Function<Option<A>, Option<B>>(){
			@Override
			public Option<B> apply(Option<A> input) {
				return input.map(f);
			}
		};
	}
	
	/**
	 * Like map, but f itself returns an Option and the input's flatMap is used.
	 */
	public static final <A,B> Function<Option<A>, Option<B>> flatMap(final Function<A, Option<B>> f){
		return new Function<Option<A>, Option<B>>(){
			public Option<B> apply(Option<A> input){
				return input.flatMap(f);
			}
		};
	}
	
	/**
	 * True when f yields a non-null result for the input; f runs on every test.
	 */
	public static  <T,U> Predicate<T> isNotNull(final Function<T,U> f){
		return new Predicate<T>(){
			@Override
			public boolean apply(T input) {
				return f.apply(input) != null;
			}
		};
	}

	/**
	 * Reads the map at each call. A missing key and a key mapped to null both make map.get return
	 * null, so the two cases look the same after Option.of.
	 */
	public static <K,V> Function<K, Option<V>> asFunction(final Map<K, V> map){
		return new Function<K, Option<V>>(){
			public Option<V> apply(K input){
				return Option.of(map.get(input));
			}
		};
	}
	/**
	 * Turns a Guava predicate into a Function that returns a boxed Boolean.
	 */
	public static <A> Function<A, Boolean> toFunction(final Predicate<A> pred){
		return new Function<A, Boolean>(){
			@Nullable
			@Override
			public Boolean apply(@Nullable A input) {
				return pred.apply(input);
			}
		};
	}
	/**
	 * Behaves like asPredicate(Function): a null result from f throws on unboxing.
	 */
	public static <A> Predicate<A> toPredicate(final Function<A,Boolean> f){
		return new Predicate<A>(){
			public boolean apply(A input){ return f.apply(input); }
		};		
	}
	/**
	 * Behaves like in: the collection is read live on each call.
	 */
	public static <T> Predicate<T> asPredicate(final Collection<T> members){
		return new Predicate<T>(){
			@Override
			public boolean apply(@Nullable T input) {
				return members.contains(input);
			}
		};
	}
	/**
	 * Blocks with no timeout. InterruptedException and ExecutionException become None, while an
	 * unchecked CancellationException from a cancelled future still propagates.
	 */
	public static <A> Function<Future<A>, Option<A>> getFromFuture(){
		return new Function<Future<A>, Option<A>>(){
			@Override
			public Option<A> apply(Future<A> input) {
				try{
					return Some.of(input.get());
				} catch (InterruptedException | ExecutionException e){
					return None.of();
				}
			}
		};
	}
	
	public static <A> Predicate<Option<A>> isSome(){
		return new Predicate<Option<A>>(){
			public boolean apply(Option<A> input){ return input.isSome(); }
		};
	}

	/**
	 * Uses indexOf, so only the first match counts: in [a, b, a] the input a gives Some(0), and an
	 * input not in the list gives None.
	 */
	public static final <A> Function<? super A, Option<Integer>> indexIn(final List<A> items) {
		return new Function<A, Option<Integer>>() {
			@Nullable
			@Override
			public Option<Integer> apply(@Nullable A input) {
				int item = items.indexOf(input);
				return item == -1 ? None.<Integer>of() : Some.of(item);
			}
		};
	}

	/**
	 * Unboxes the input, so a null throws NullPointerException.
	 */
	public static Predicate<Integer> gt(final int i){
		return new Predicate<Integer>() {
			@Override public boolean apply(Integer input) {return input > i;}};}

	/**
	 * Because i is an int, the Integer input is unboxed and compared by value, not by reference.
	 */
	public static Predicate<Integer> eq(final int i){
		return new Predicate<Integer>() {
			@Override public boolean apply(Integer input) {return input == i;}};}

	/**
	 * gte(5) accepts 5 through eq and 6 through gt.
	 */
	public static Predicate<Integer> gte(final int i){
		return or(gt(i), eq(i));}
	
	/**
	 * lt(5) on 5: gte(5) is true, so not gives false. On 4, both gt and eq fail, which gives true.
	 */
	public static Predicate<Integer> lt(final int i){
		return not(gte(i));}
	
	/**
	 * lte(5) accepts 5 and 4, because gt(5) rejects both.
	 */
	public static Predicate<Integer> lte(final int i){
		return not(gt(i));}

	/**
	 * Widening from int to long never loses value.
	 */
	public static Function<Integer, Long> longValue = new Function<Integer, Long>() {
		@Override public Long apply(Integer input) {
			return input.longValue();
		}
	};
	/**
	 * Integer.valueOf throws NumberFormatException for null, blank, non-numeric or out-of-range
	 * text, and each of these becomes None. For example, "3000000000" gives None here but Some
	 * from toLong.
	 */
	public static Function<String, Option<Integer>> toInt = new Function<String, Option<Integer>>() {
		@Override public Option<Integer> apply(@Nullable String input) {
			Option<Integer> result;
			try {
				result = Some.of(Integer.valueOf(input));
			} catch(NumberFormatException e) {
				result = None.of();
			}
			return result;
		}
	};
	/**
	 * Same as toInt over the long range; "9223372036854775808" is just past that range and gives
	 * None.
	 */
	public static Function<String, Option<Long>> toLong = new Function<String, Option<Long>>() {
		@Override public Option<Long> apply(@Nullable String input) {
			Option<Long> result;
			try {
				result = Some.of(Long.valueOf(input));
			} catch(NumberFormatException e) {
				result = None.of();
			}
			return result;
		}
	};
	/**
	 * Boolean.valueOf gives true only for "true" in any letter case, and false for anything else,
	 * including null: "TRUE" gives true and "yes" gives false.
	 */
	public static com.google.common.base.Function<? super String, Boolean> toBoolean = new Function<String, Boolean>() {
		@Override public Boolean apply(String input) {
			return Boolean.valueOf(input);
		}
	};
}
