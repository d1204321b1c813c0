package com.norsalor.util;

import com.google.common.base.Predicate;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.function.Function2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Folds, searches and conversions over iterables and iterators.
 */
public class CollectionUtil {

    public static <T> void addAll(Collection<T> to, Iterable<? extends T> from) {
        // A null source adds nothing.
        if (from != null) for (T t : from) to.add(t);
    }

    public static <T> ArrayList<T> arrayListOf(Iterable<? extends T> items) {
        ArrayList<T> out = new ArrayList<>();
        addAll(out, items);
        return out;
    }

    public static <T> boolean contains(Iterable<? extends T> items, Predicate<? super T> p) {
        return find(items, p).isSome();
    }

    /** The first item the predicate accepts. */
    public static <T> Option<T> find(Iterable<? extends T> items, Predicate<? super T> p) {
        // Null items give None; the search stops at the first match.
        if (items != null) for (T t : items) if (p.apply(t)) return Some.of(t);
        return None.of();
    }

    /** The first item the predicate accepts that is of the class. */
    public static <A, T> Option<T> findCast(Iterable<? extends A> items, Predicate<? super A> p, Class<T> clazz) {
        // The class is tested first, so the predicate is only called for items of that class.
        if (items != null) for (A a : items) if (clazz.isInstance(a) && p.apply(a)) return Some.of(clazz.cast(a));
        return None.of();
    }

    /** The smallest item by the comparator, if there is any item. */
    public static <T> Option<T> minOption(Iterable<? extends T> items, java.util.Comparator<? super T> order) {
        T min = null;
        boolean found = false;
        // The found flag, not a null test, marks the first item, so a null item can be the
        // minimum; ties keep the earlier item. items must not be null.
        for (T t : items) if (!found || order.compare(t, min) < 0) { min = t; found = true; }
        return found ? Some.of(min) : None.<T>of();
    }

    /** The first item, if any. */
    public static <T> Option<T> head(Iterable<? extends T> items) {
        // A null iterable or an empty one gives None.
        Iterator<? extends T> it = items == null ? null : items.iterator();
        return it != null && it.hasNext() ? Some.of(it.next()) : None.<T>of();
    }

    public static <U, T> U foldLeft(U initial, Iterator<? extends T> items, Function2<U, ? super T, U> f) {
        U acc = initial;
        while (items.hasNext()) acc = f.apply(acc, items.next());
        return acc;
    }

    public static <U, T> U foldLeft(U initial, Iterable<? extends T> items, Function2<U, ? super T, U> f) {
        return foldLeft(initial, items.iterator(), f);
    }

    /** An iterable over the iterator (it can be walked once). */
    public static <T> Iterable<T> toIterable(Iterator<T> it) {
        // Every iterator() call returns the same iterator, so a second for-each sees nothing left.
        return () -> it;
    }

    public static <T> List<T> toList(Iterator<? extends T> it) {
        List<T> out = new ArrayList<>();
        while (it.hasNext()) out.add(it.next());
        return out;
    }

    public static <T> Set<T> toSet(Iterator<? extends T> it) {
        // LinkedHashSet keeps first-seen order and drops later duplicates.
        Set<T> out = new LinkedHashSet<>();
        while (it.hasNext()) out.add(it.next());
        return out;
    }

    public static String mkString(Iterator<?> it, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        while (it.hasNext()) {
            // Separator only between items: a, b, c with "," give "a,b,c"; a null item is appended
            // as "null".
            if (!first) sb.append(separator);
            sb.append(it.next());
            first = false;
        }
        return sb.toString();
    }

    public static String mkString(Iterable<?> items, String separator) {
        // A null iterable gives "".
        return items == null ? "" : mkString(items.iterator(), separator);
    }

    /** A copy of the map (null stays null). */
    public static <K, V> Map<K, V> copyMap(Map<K, V> map) {
        // A shallow copy: keys and values are shared with the original.
        return map == null ? null : new HashMap<>(map);
    }

    /** A function giving an entry's key. */
    public static <K, V> Function<Map.Entry<K, V>, K> getKey(Map<K, V> map) {
        return Map.Entry::getKey;
    }

    /** True when the two collections share a text, ignoring case. */
    public static boolean hasIntersectionIgnoreCase(Collection<String> a, Collection<String> b) {
        // Null entries of a never match, and a null in b matches nothing; every pair is compared.
        for (String x : a) for (String y : b) if (x != null && x.equalsIgnoreCase(y)) return true;
        return false;
    }

    /** The items of a that the comparator finds equal to an item of b. */
    public static <T> Collection<T> intersect(Collection<T> a, Collection<T> b, Comparator<? super T> c) {
        List<T> out = new ArrayList<>();
        // The break adds each item of a at most once; duplicates within a are each kept, in a's
        // order.
        for (T x : a) for (T y : b) if (c.compare(x, y) == 0) { out.add(x); break; }
        return out;
    }

    /** The function applied to each element, in order. */
    public static <A, B> List<B> map(Iterable<? extends A> items, com.google.common.base.Function<? super A, ? extends B> f) {
        List<B> out = new ArrayList<>();
        // Results follow iteration order; items must not be null.
        for (A a : items) out.add(f.apply(a));
        return out;
    }
}
