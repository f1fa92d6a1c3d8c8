package com.valdador.pwfl.impl.handler;

import com.valdador.pwfl.impl.assistant.GenerationCancelledException;

/**
 * Cancellation flag shared between the request running a generation and the request cancelling
 * it.
 */
public class CancellationHandlerImpl implements CancellationHandler {

    private boolean cancelled;
    private boolean finished;

    @Override
    public synchronized void cancel() {
        if (!finished) {
            cancelled = true;
        }
    }

    @Override
    public synchronized void notifyFinished() {
        finished = true;
    }

    @Override
    public synchronized void throwIfCancelled() {
        if (cancelled) {
            throw new GenerationCancelledException();
        }
    }
}
