/*
 * Wraps lambdas that may throw checked exceptions as a plain Consumer or Runnable: runtime
 * exceptions pass through unchanged, and any other exception is rethrown as the cause of a new
 * RuntimeException.
 */
package com.pririvo;

import java.util.function.Consumer;

public final class Throwing {

    @FunctionalInterface
    public interface ThrowingConsumer<T> {
        void accept(T t) throws Exception;
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private Throwing() {
    }

    /**
     * Errors are not caught and propagate as they are.
     */
    public static <T> Consumer<T> throwable(ThrowingConsumer<T> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    public static Runnable throwable(ThrowingRunnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }
}
