package com.valdador.pwfl.impl.handler;

import com.valdador.pwfl.impl.assistant.GenerationCancelledException;

/**
 * Handle of one running generation: the caller may cancel it, the generation checks it between its
 * steps and tells when it has finished.
 */
public interface CancellationHandler {

    /**
     * Asks the running generation to stop; does nothing once it has finished.
     */
    void cancel();

    /**
     * Marks the generation finished; a later cancel has no effect.
     */
    void notifyFinished();

    /**
     * @throws GenerationCancelledException when the generation has been cancelled
     */
    void throwIfCancelled() throws GenerationCancelledException;
}
