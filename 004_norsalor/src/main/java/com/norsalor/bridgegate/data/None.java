/*
 * Represents the empty case of Option. One shared instance is cast to whatever element type the
 * caller asks for. Each query reports that no value is present: map, flatMap and filter stay
 * empty, folds and defaults run their fallback, and get throws.
 */
package com.norsalor.bridgegate.data;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.norsalor.bridgegate.function.Function0;

import java.util.Date;
import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Stream;

public final class None<A> extends Option<A> implements Iterable<A> {
    /**
     * These typed constants all refer to the same shared instance that of() returns.
     */
    public static final Option<String> STRING = of();
    public static final Option<Integer> INT = of();
    public static final Option<Float> FLOAT = of();
    public static final Option<Date> DATE = of();
    public static final Option<Long> LONG = of();
    public static final Option<Boolean> BOOLEAN = of();

    private None() {
    }

    public static <A> Option<A> of() {
        // The cast works because None stores no value of type A, so a single object can serve
        // every type parameter.
        @SuppressWarnings("unchecked")
        Option<A> value = (Option<A>) InstanceHolder.instance;
        return value;
    }

    @Override
    public A get() {
        // Callers must check isNone first or use getOrElse, fold or orElse to avoid this
        // exception.
        throw new UnsupportedOperationException("Cannot resolve value on None");
    }

    @Override
    public A getOrElse(A defaultValue) {
        return defaultValue;
    }

    @Override
    public A getOrElse(Function0<? extends A> defaultValue) {
        // The supplier runs only on this side; Some never calls it.
        return defaultValue.apply();
    }

    @Override
    public Iterator<A> iterator() {
        // Iteration yields nothing, so a for-each loop over None runs its body zero times.
        return new Iterator<A>() {

            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public A next() {
                return null;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Cannot remove from an Option type");
            }
        };
    }

    @Override
    public <B> Option<B> map(Function<? super A, B> f) {
        // The function is never applied, so no side effects run on an empty value.
        return of();
    }

    @Override
    public <B> Option<B> flatMap(Function<? super A, Option<B>> f) {
        return of();
    }

    @Override
    public Option<A> foreach(Function<A,Void> f) {
        return this;
    }

    @Override
    public String toString() {
        return "None";
    }

    @Override
    public boolean isSome() {
        return false;
    }

    @Override
    public boolean isNone() {
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash matches equals below, where every None equals every other None whatever
        // its type parameter.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return !(obj == null) && (obj instanceof None);
    }

    @Override
    public Optional<A> toJava() {
        return Optional.empty();
    }

    @Override
    public Stream<A> toStream() {
        return Stream.empty();
    }

    @Override
    public <B> B fold(Function<A, B> some, Function0<B> none) {
        // Only the none supplier is called; the some function is ignored.
        return none.apply();
    }

    @Override
    public Option<A> filter(Predicate<A> pred) {
        return this;
    }

    //----------------
    // Inner Classes
//----------------
    private static class InstanceHolder {

        /**
         * The holder is initialized the first time of() reads this field, which happens during
         * None's own static setup for the typed constants above.
         */
        public static None<Object> instance = new None<>();
    }

    @Override
    public Option<A> orElse(Option<A> defaultValue) {
        return defaultValue;
    }

    @Override
    public Option<A> orElse(Function0<? extends Option<A>> defaultValue) {
        // The alternative Option is computed only here and is never computed for Some.
        return defaultValue.apply();
    }
}
