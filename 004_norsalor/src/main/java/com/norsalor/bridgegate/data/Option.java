package com.norsalor.bridgegate.data;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.util.log.Log;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Data type that represents either some value or none.
 *
 * @param <A> Type of some value
 */
@SuppressWarnings("unused")
public abstract class Option<A> implements Iterable<A> {
    /**
     * Throws UnsupportedOperationException on None; check isSome or use getOrElse first.
     */
    public abstract A get();

    public abstract A getOrElse(A defaultValue);

    /**
     * Returns either the value represented by this type, or default value. Calculates the default value only if this
     * is of type {@link None}.
     *
     * @param defaultValue Function to calculate the default value when this is of type {@link None},
     * has no effect when this is of type {@link Some}.
     * @return The represented value, or default value.
     */
    public abstract A getOrElse(Function0<? extends A> defaultValue);

    public abstract Option<A> orElse(Option<A> defaultValue);

    public abstract Option<A> orElse(Function0<? extends Option<A>> defaultValue);

    public abstract boolean isSome();

    public abstract boolean isNone();

    public abstract <B> Option<B> map(Function<? super A, B> f);

    public abstract <B> Option<B> flatMap(Function<? super A, Option<B>> f);

    public abstract Option<A> foreach(Function<A, Void> f);

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);

    public abstract Optional<A> toJava();

    public abstract Stream<A> toStream();

    /**
     * Returns an Option instance with the given value if the given value is not null. Otherwise, returns None.
     * @return {@link Some} with given value, {@link None} if given value is <code>null</code>
     */
    public static <B> Option<B> of(B value) {
        // The only factory that maps null to None; Some.of does not check, and wraps null as it
        // is.
        if (value == null) return None.of();
        return Some.of(value);
    }

    /**
     * High level destructuring for {@link Option} types. Simply provide a function that is called when this is of type
     * {@link Some}, and a supplier that is called when this is of type {@link None} to produce a value of type B.
     *
     * @param some Function to be applied when this is of type {@link Some}
     * @param none Supplier to produce default value when this is of type {@link None}
     */
    public abstract <B> B fold(Function<A, B> some, Function0<B> none);

    /**
     * Alternate interface to {@link #fold(Function, Function0)}, where none side is added after the some side literally.
     *
     * @param value some value to return when this is of type {@link Some}
     * @param <B> Type of value to return
     * @return OptionFold to be used with a {@link OptionFold#none(Function0)} to terminate.
     */
    public <B> OptionFold<B> some(final B value) {
        // The value is fixed before the call, so it is evaluated even when this is None.
        return new OptionFold<B>(new Function<A, B>() {

            @Override
            public B apply(A input) {
                return value;
            }
        });
    }

    /**
     * Alternate interface to {@link #fold(Function, Function0)}, where none side is added after the some side literally.
     *
     * @param f some function to be applied when this is of type {@link Some}
     * @param <B> Type of value to return
     * @return OptionFold to be used with a {@link OptionFold#none(Function0)} to terminate.
     */
    public <B> OptionFold<B> some(Function<A, B> f) {
        return new OptionFold<B>(f);
    }

    public abstract Option<A> filter(Predicate<A> pred);

    @SuppressWarnings("unused")
    public class OptionFold<X> {

        private final Function<A, X> some;

        private X cata(Function<A, X> someFunc, Function0<X> none) {
            // Goes through map, so if the some-function returns null the result falls back to the
            // none-side value.
            return map(someFunc).getOrElse(none);
        }

        public OptionFold(Function<A, X> some) {
            this.some = some;
        }

        public X none(Function0<X> none) {
            return cata(some, none);
        }

        public X none(final X none) {
            return cata(some, new Function0<X>() {

                @Override
                public X apply() {
                    return none;
                }
            });
        }
    }

    /**
     * Performs the same function as Java 8 {@link Optional#orElse(Object)} with null for none.
     *
     * @return Value if it exists, null otherwise.
     */
    public A orNull() {
        // The cast picks the plain-value overload of getOrElse rather than the Function0 one.
        return this.getOrElse((A) null);
    }

    /**
     * Creates a new option from the result of a function call. If the function call is without errors, the
     * result is wrapped in {@link Some}, otherwise it is {@link None} and the error is logged.
     *
     * @param f Function call to evaluate to an option
     * @param <T> Return type of the given function
     * @return {@link Some} if no error occurred, {@link None} otherwise.
     */
    public static <T> Option<T> fromTry(final Callable<T> f) {
        return fromTry(f, "An error occurred: ");
    }

    @SuppressWarnings("rawtypes")
    private static <T> Option<T> fromTry(final Callable<T> f, String err) {
        return fromTry(f, err, Option.class);
    }

    /**
     * Catches every Throwable, including Errors, and returns None; a null result from f also gives
     * None, with no log entry.
     */
    public static <T> Option<T> fromTry(Callable<T> f, String err, Class<?> clazz) {
        try {
            return Option.of(f.call());
        } catch (Throwable t) {
            // Logs only the message at warn level; the full stack trace is logged at debug level.
            Log.warn(clazz, err + t.getMessage());
            Log.debug(clazz, t);
        }
        return None.<T>of();
    }

    /**
     * Creates an Option from Guava Optional.
     *
     * @param opt Guava Optional to convert
     * @return {@link Some} if Optional was present, {@link None} otherwise.
     */
    public static <B> Option<B> from(com.google.common.base.Optional<B> opt) {
        // Guava Optional never holds null, so this Some is never Some(null).
        return opt.isPresent() ? Some.of(opt.get()) : None.<B>of();
    }

    public static <T> Function<Option<T>, T> fget() {
        return new Function<Option<T>, T>() {

            @Override
            public T apply(Option<T> input) {
                // Throws on None, so use this only on options that are known to be Some.
                return input.get();
            }
        };
    }

}
