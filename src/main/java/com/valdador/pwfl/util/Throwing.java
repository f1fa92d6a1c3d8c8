package com.valdador.pwfl.util;

import java.util.function.Function;

import lombok.Lombok;

/**
 * Turns code that throws checked exceptions into plain functional interfaces; the exception is
 * thrown on as it is, undeclared and unwrapped.
 */
public final class Throwing {

    @FunctionalInterface
    public interface ThrowingFunction<T, R> {
        R apply(T t) throws Exception;
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private Throwing() {
    }

    public static <T, R> Function<T, R> throwing(ThrowingFunction<T, R> function) {
        return t -> {
            try {
                return function.apply(t);
            } catch (Exception e) {
                throw Lombok.sneakyThrow(e);
            }
        };
    }

    public static Runnable throwing(ThrowingRunnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Exception e) {
                throw Lombok.sneakyThrow(e);
            }
        };
    }
}
