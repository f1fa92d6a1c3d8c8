package com.valdador.pwfl.util;

import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.Lombok;
import lombok.extern.slf4j.Slf4j;

/**
 * Runs code that throws checked exceptions: safe logs and swallows, silent swallows, rethrow and
 * sneakyThrows pass the exception on unchecked.
 */
@Slf4j
public final class Exceptions {

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private Exceptions() {
    }

    /**
     * @return true when the call finished without an exception
     */
    public static boolean safe(Callable<?> callable) {
        try {
            callable.call();
            return true;
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return false;
        }
    }

    /**
     * @return true when the code finished without an exception
     */
    public static boolean safe(ThrowingRunnable runnable) {
        try {
            runnable.run();
            return true;
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return false;
        }
    }

    /**
     * @return the call's result, or the fallback's when the call throws
     */
    public static <T> T safe(Callable<T> callable, Supplier<T> fallback) {
        try {
            return callable.call();
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return fallback.get();
        }
    }

    /**
     * Like safe, without logging.
     */
    public static <T> T silent(Callable<T> callable, Supplier<T> fallback) {
        try {
            return callable.call();
        } catch (Exception e) {
            return fallback.get();
        }
    }

    /**
     * Checked exceptions are wrapped in a RuntimeException; unchecked ones pass as they are.
     */
    public static <T> T rethrow(Callable<T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checked exceptions are turned into the exception the wrapper makes of them; unchecked ones
     * pass as they are.
     */
    public static void rethrow(ThrowingRunnable runnable, Function<? super Exception, ? extends RuntimeException> wrapper) {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw wrapper.apply(e);
        }
    }

    /**
     * The exception is thrown as it is, without wrapping and without being declared.
     */
    public static <T> T sneakyThrows(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw Lombok.sneakyThrow(e);
        }
    }
}
