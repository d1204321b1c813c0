/*
 * Converts between an Option wrapping an Either and an Either wrapping an Option. It also wraps
 * Either's map and flatMap as reusable functions and unwraps an Either whose left side is an
 * exception.
 */
package com.norsalor.bridgegate.data;

import com.norsalor.bridgegate.function.Function;

public class EitherUtil {
    /**
     * None becomes Right(None), Some(Left(x)) becomes Left(x), and Some(Right(y)) becomes
     * Right(Some(y)).
     */
    public static <C,D> Either<C, Option<D>> sequence(Option<Either<C,D>> from) {
        if (from.isNone()) {
            return Either.<C, Option<D>>right(None.<D>of());
        }
        Either<C, D> e = from.get();
        if (e.isLeft()) {
            return Either.<C, Option<D>>left(e.getLeft());
        } else {
            // Option.of turns a null right value into None, so Either.right(null) yields
            // Right(None).
            return Either.<C, Option<D>>right(Option.of(e.getRight()));
        }
    }

    /**
     * This is the reverse of sequence: Left(x) becomes Some(Left(x)), Right(None) becomes None,
     * and Right(Some(y)) becomes Some(Right(y)).
     */
    public static <C,D> Option<Either<C, D>> traverse(Either<C,Option<D>> from) {
        if (from.isLeft()) {
            return Some.<Either<C,D>>of(Either.<C,D>left(from.getLeft()));
        }
        Option<D> r = from.getRight();
        if (r.isNone()) {
            return None.<Either<C,D>>of();
        }
        return Some.<Either<C,D>>of(Either.<C,D>right(r.get()));
    }

    public static <A,B,C> Function<Either<A,B>, Either<A,C>> flatMap(final Function<B, Either<A,C>> f) {
        return new Function<Either<A, B>, Either<A, C>>() {
            @Override
            public Either<A, C> apply(Either<A, B> e) {
                return e.flatMap(f);
            }
        };
    }

    public static <A,B,C> Function<Either<A,B>, Either<A,C>> map(final Function<B, C> f) {
        return new Function<Either<A, B>, Either<A, C>>() {
            @Override
            public Either<A, C> apply(Either<A, B> e) {
                return e.map(f);
            }
        };
    }

    /**
     * A left value is thrown as the exception it holds, and a right value is returned as it is.
     */
    public static <A extends Exception,B> B getOrThrow(Either<A,B> value) throws A {
        if (value.isLeft()) {
            throw value.getLeft();
        } else {
            return value.getRight();
        }
    }
}
