package com.valdador.pwfl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import lombok.Lombok;

/**
 * The application's shared pool for background work and for mapping lists in parallel. Its
 * threads are daemons, so they never keep the JVM alive; shutdown stops the pool for good.
 */
public final class ThreadPoolExecutor {

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    private static final ThreadFactory THREAD_FACTORY = runnable -> {
        Thread thread = new Thread(runnable, "pwfl-pool-" + THREAD_NUMBER.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    };

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(THREAD_FACTORY);

    private ThreadPoolExecutor() {
    }

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static <T> Future<T> submit(Callable<T> task) {
        return EXECUTOR.submit(task);
    }

    /**
     * Applies the mapper to every element on the pool and returns the results in the order of
     * the elements; the first failure is thrown as it was thrown by the mapper.
     */
    public static <T, R> List<R> mapConcurrently(List<T> elements, Function<? super T, ? extends R> mapper) {
        List<Future<? extends R>> futures = new ArrayList<>(elements.size());
        for (T element : elements) {
            futures.add(EXECUTOR.submit(() -> mapper.apply(element)));
        }
        List<R> results = new ArrayList<>(elements.size());
        try {
            for (Future<? extends R> future : futures) {
                results.add(future.get());
            }
        } catch (ExecutionException e) {
            futures.forEach(future -> future.cancel(true));
            throw Lombok.sneakyThrow(e.getCause());
        } catch (InterruptedException e) {
            futures.forEach(future -> future.cancel(true));
            Thread.currentThread().interrupt();
            throw Lombok.sneakyThrow(e);
        }
        return results;
    }

    public static void shutdown() {
        EXECUTOR.shutdown();
    }
}
