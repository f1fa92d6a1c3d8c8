/*
 * Records when a wait began and, once finish is called, when it ended. snapshot gives a separate
 * object that holds the current three values, so a later finish on the original does not change
 * it.
 */
package com.valdador.pwfl.enhydra.shark.state;

import java.time.Instant;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AwaitState {
    private Instant startedMoment = Instant.now();

    private boolean finished = false;
    private Instant finishedMoment = null;

    public AwaitState snapshot() {
        return new AwaitState(startedMoment, finished, finishedMoment);
    }

    /**
     * Calling this again keeps finished true but replaces the end time with the later moment.
     */
    public void finish() {
        finished = true;
        finishedMoment = Instant.now();
    }

    public Optional<Instant> getFinishedMoment() {
        return Optional.ofNullable(finishedMoment);
    }
}
