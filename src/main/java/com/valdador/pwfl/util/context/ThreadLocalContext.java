package com.valdador.pwfl.util.context;

import java.util.Optional;

/**
 * A value (context) bound to the current thread for the time a piece of code runs:
 * {@code LOCAL.withNewContext(value).execute(context -> ...)} binds the value, runs the code and
 * then restores whatever was bound before, so contexts nest. An inheritable context is also seen by
 * threads started while it is bound.
 *
 * @param <T> type of the context value
 */
public class ThreadLocalContext<T> {

    private final String name;
    private final ThreadLocal<T> holder;

    public ThreadLocalContext(String name, boolean inheritable) {
        this.name = name;
        this.holder = inheritable ? new InheritableThreadLocal<>() : new ThreadLocal<>();
    }

    public Optional<T> currentOptional() {
        return Optional.ofNullable(holder.get());
    }

    public Execution withNewContext(T context) {
        if (context == null) {
            throw new IllegalArgumentException("Context [" + name + "] must not be null");
        }
        return new Execution(context);
    }

    /**
     * Runs code with one context value bound.
     */
    public class Execution {

        private final T context;

        private Execution(T context) {
            this.context = context;
        }

        public void execute(ContextRunnable<T> runnable) {
            execute((ContextCallable<T, Object>) value -> {
                runnable.run(value);
                return null;
            });
        }

        public <R> R execute(ContextCallable<T, R> callable) {
            T previous = holder.get();
            holder.set(context);
            try {
                return callable.call(context);
            } finally {
                if (previous != null) {
                    holder.set(previous);
                } else {
                    holder.remove();
                }
            }
        }
    }

    @FunctionalInterface
    public interface ContextRunnable<T> {
        void run(T context);
    }

    /**
     * Extends {@link ContextRunnable} so that a lambda returning a value picks the value-returning
     * {@code execute}.
     */
    @FunctionalInterface
    public interface ContextCallable<T, R> extends ContextRunnable<T> {
        R call(T context);

        @Override
        default void run(T context) {
            call(context);
        }
    }
}
