package com.valdador.pwfl.util;

import lombok.Lombok;

/**
 * Runs code that throws checked exceptions where no checked exception may be declared (lambdas);
 * the exception is thrown on as it is, undeclared and unwrapped.
 */
public final class Sneaky {

    @FunctionalInterface
    public interface ActionWithReturn<T> {
        T execute() throws Exception;
    }

    @FunctionalInterface
    public interface Action {
        void execute() throws Exception;
    }

    private Sneaky() {
    }

    public static void throwing(Action action) {
        try {
            action.execute();
        } catch (Exception e) {
            throw Lombok.sneakyThrow(e);
        }
    }

    public static <T> T throwing(ActionWithReturn<T> action) {
        try {
            return action.execute();
        } catch (Exception e) {
            throw Lombok.sneakyThrow(e);
        }
    }
}
