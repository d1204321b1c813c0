package com.norsalor.bridgegate.data;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.norsalor.bridgegate.function.Functions;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Iterator;

/**
 * Holds a value which is either left or right. Can be used for error handling or branching.
 *
 * @param <A> Left value
 * @param <B> Right value
 */
@SuppressWarnings("unused")
public final class Either<A, B> implements Iterable<B>, Serializable {
    private static final long serialVersionUID = -1449091079903435348L;

    private final A left;
    private final B right;

    private Either(A left, B right) {
        this.left = left;
        this.right = right;
    }

    public static <A, B> Either<A, B> left(A value) {
        return new Either<A, B>(value, null);
    }

    public static <A, B> Either<A, B> right(B value) {
        return new Either<A, B>(null, value);
    }

    /**
     * Left-ness is decided by a non-null left value, so left(null) is neither left nor right, and
     * isLeft and isRight are then both false.
     */
    public boolean isLeft() {
        return left != null;
    }

    public final static Predicate<Either<?, ?>> isLeft = new Predicate<Either<?, ?>>() {

        @Override
        public boolean apply(Either<?, ?> input) {
            return input.isLeft();
        }
    };

    public boolean isRight() {
        return right != null;
    }

    /**
     * Defined as the negation of isLeft, so for left(null) this predicate reports true while
     * isRight() reports false.
     */
    public final static Predicate<Either<?, ?>> isRight = Functions.not(isLeft);

    public A getLeft() {
        return left;
    }

    public B getRight() {
        return right;
    }

    public final static <A, B> Function<Either<A, B>, B> rightProjection() {
        return new Function<Either<A, B>, B>() {

            @Override
            public B apply(Either<A, B> input) {
                return input.getRight();
            }
        };
    }

    public final static <A, B> Function<Either<A, B>, A> leftProjection() {
        return new Function<Either<A, B>, A>() {

            @Override
            public A apply(Either<A, B> input) {
                return input.getLeft();
            }
        };
    }

    /**
     * A left value, or right(null), gives None.
     */
    public Option<B> toOption() {
        return Option.of(getRight());
    }

    public static <A, B> Function<Either<A, B>, Option<B>> asOption() {
        return new Function<Either<A, B>, Option<B>>() {

            @Override
            public Option<B> apply(Either<A, B> input) {
                return input.toOption();
            }
        };
    }

    /**
     * Produce an Either with the left and right values of this Either exchanged.
     *
     * @return Either whose left value is this right value and whose right value is this left value.
     */
    public Either<B, A> swap() {
        // A null side stays null, so swapping left(null) still gives an Either that is neither
        // side.
        return new Either<B, A>(this.right, this.left);
    }

    /**
     * Create a subsequent computation depending on whether this is left or
     * right, that produces a new left-right value.
     *
     * @param f Function that maps a right value.
     */
    public <C> Either<A, C> flatMap(Function<B, Either<A, C>> f) {
        // Anything not right, including left(null), takes the left branch and carries its left
        // value over unchanged.
        if (isRight()) return f.apply(getRight());
        else return Either.<A, C>left(getLeft());
    }

    /**
     * Like flatMap, but always maps to right.
     */
    public <C> Either<A, C> map(Function<B, C> f) {
        // If f returns null, the result is right(null), and isRight() reports false for it.
        if (isRight()) return Either.right(f.apply(getRight()));
        else return Either.<A, C>left(getLeft());
    }

    @Override
    public Iterator<B> iterator() {
        // Iterates at most one element: the right value, if it is non-null; a left gives an empty
        // iteration.
        return toOption().iterator();
    }

    @Override
    public String toString() {
        if (isRight()) return MessageFormat.format("Right({0})", right);
        else
            return MessageFormat.format("Left({0})", left);
    }

}
