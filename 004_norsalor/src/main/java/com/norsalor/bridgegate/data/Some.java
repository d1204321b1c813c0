/*
 * Represents the present case of Option by wrapping exactly one value. Each operation applies to
 * that value directly: map and flatMap call their function, fold takes the some branch, and the
 * orElse and getOrElse variants ignore their fallback.
 */
package com.norsalor.bridgegate.data;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.util.iterator.IteratorUtil;

import java.util.Iterator;
import java.util.Optional;
import java.util.stream.Stream;

public final class Some<A> extends Option<A> implements Iterable<A> {
    private final A value;

    private Some(A value) {
        this.value = value;
    }

    /**
     * Unlike Option.of, this does not test for null, so Some.of(null) holds a null value.
     */
    public static <A> Option<A> of(A value) {
        return new Some<A>(value);
    }

    @Override
    public <B> B fold(Function<A,B> some, Function0<B> none) {
        return some.apply(value);
    }

    @Override
    public Option<A> filter(Predicate<A> pred) {
        // A failing predicate collapses the result to the shared None instance.
        return pred.apply(value) ? this : None.<A>of();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A value whose hash is 5 gives 31*1+5 = 36, and a null value gives 31.
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Comparing classes means a Some never equals a None or any other subclass.
        if (getClass() != obj.getClass()) return false;
        final Some<?> other = (Some<?>) obj;
        return Objects.equal(value, other.value);
    }

    @Override
    public Optional<A> toJava() {
        return Optional.of(value);
    }

    @Override
    public Stream<A> toStream() {
        return Stream.of(value);
    }

    @Override
    public A get() {
        return value;
    }

    @Override
    public A getOrElse(A defaultValue) {
        return get();
    }

    @Override
    public A getOrElse(Function0<? extends A> defaultValue) {
        return get();
    }

    @Override
    public Iterator<A> iterator() {
        return IteratorUtil.single(value);
    }

    @Override
    public <B> Option<B> map(Function<? super A, B> f) {
        // The result passes through Option.of, so a function that returns null produces None
        // instead of Some(null).
        return Option.of(f.apply(value));
    }

    @Override
    public <B> Option<B> flatMap(Function<? super A, Option<B>> f) {
        // The function's own Option is returned as it is, without a second wrap.
        return f.apply(value);
    }

    @Override
    public Option<A> foreach(Function<A,Void> f) {
        // The function runs only for its side effect, and its return value is discarded.
        f.apply(value);
        return this;
    }

    @Override
    public String toString() {
        return String.format("Some<%s>", value.toString());
    }

    @Override
    public boolean isSome() {
        return true;
    }

    @Override
    public boolean isNone() {
        return false;
    }

    @Override
    public Option<A> orElse(Option<A> defaultValue) {
        // The alternative is ignored because a value is already present.
        return this;
    }

    @Override
    public Option<A> orElse(Function0<? extends Option<A>> defaultValue) {
        // The supplier is never called here.
        return this;
    }

}
