/*
 * Runs Callables and reports outcomes as Either values instead of throwing, with Left holding the
 * exception and Right the result. retry folds over a range of attempt numbers. It starts from one
 * plain call and retries, with an optional sleep and timeout, only while the accumulator is still
 * Left.
 */
package com.norsalor.util;

import com.google.common.util.concurrent.ListenableFuture;
import com.norsalor.bridgegate.data.Either;
import com.norsalor.bridgegate.function.Function2;
import com.norsalor.util.iterable.Range;
import com.norsalor.util.log.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CallableUtil {
    public static <A> Either<Exception, A> call(Callable<A> fn) {
        try {
            return Either.right(fn.call());
        }
        catch (Exception e) {
            return Either.left(e);
        }
    }

    public static <A> Either<? extends Exception, A> retry(final int retryCount, Callable<A> fn) {
        // No sleep and no timeout between attempts.
        return retry(retryCount, 0, fn);
    }

    public static <A> Either<Exception, A> retry(final int retryCount, final long retrySleep, final Callable<A> fn) {
        return retry(retryCount, retrySleep, 0, fn);
    }

    public static <A> Either<Exception, A> retry(final int retryCount, final long retrySleep, final long timeout, final Callable<A> fn) {
        // The first attempt runs through call without a timeout; each range element then adds at
        // most one attempt, and once a Right is reached the remaining elements pass it through.
        return CollectionUtil.foldLeft(call(fn), Range.from(1L).until(retryCount), new Function2<Either<Exception, A>, Long, Either<Exception, A>>() {
            @Override
            public Either<Exception, A> apply(Either<Exception, A> acc, Long input) {
                if (acc.isLeft()) {
                    if (input > 0) {
                        Log.debug(CallableUtil.class, "Call failed, retrying in " + retrySleep + "ms");
                        GeneralUtil.sleep(retrySleep);
                    }

                    try {
                        return Either.right(CallableUtil.timeout(timeout, fn));
                    } catch (TimeoutException | InterruptedException e) {
                        return Either.left(e);
                    } catch (ExecutionException e) {
                        // An Exception cause is unwrapped so callers see the original failure; an
                        // Error cause stays wrapped in the ExecutionException.
                        if (e.getCause() instanceof Exception) {
                            return Either.left((Exception)e.getCause());
                        } else {
                            Log.warn(CallableUtil.class, "Error thrown in retry block: ", e);
                            return Either.left((Exception) e);
                        }
                    }
                } else {
                    return acc;
                }
            }
        });
    }

    public static <A> TimedResult<A> time(Callable<A> callable, String msg) throws Exception {
        // Elapsed time is measured in nanoseconds with System.nanoTime.
        long start = System.nanoTime();
        A result = callable.call();
        long end = System.nanoTime();

        return new TimedResult<>(result, (end - start));
    }

    public static <A> A timeout(long duration, Callable<A> callable) throws TimeoutException, InterruptedException, ExecutionException {
        ListenableFuture<A> result = ConcurrentUtil.blocking(callable);

        // A duration of 0 waits without limit; any other value is a limit in milliseconds.
        if (duration == 0) {
            return result.get();
        } else {
            try {
                return result.get(duration, TimeUnit.MILLISECONDS);
            } finally {
                // Runs after success, timeout or failure; cancelling a completed future has no
                // effect, while after a timeout it tries to interrupt the running task.
                result.cancel(true);
            }
        }
    }

}
