/*
 * Restarts the application through the first injected Restart implementation that reports support.
 * When none reports support, restart throws RestartNotSupportedException.
 */
package com.valdador.pwfl.core;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class RestartService {

    /**
     * Milliseconds restartAsync waits before restarting, which is five seconds.
     */
    private static final int DELAY = 5_000;

    private final List<Restart> restarts;

    public boolean isRestartSupported() {
        return pick().isPresent();
    }

    public void restart() {
        Restart restart = pick()
                .orElseThrow(RestartNotSupportedException::new);

        log.info("Self restarting using {}", restart);

        restart.restart();
    }

    /**
     * When called through the Spring proxy with async support enabled, the caller returns at once
     * and the restart begins after DELAY.
     */
    @SneakyThrows
    @Async
    public void restartAsync() {
        Thread.sleep(DELAY);
        restart();
    }

    /**
     * Takes the first supporting implementation in list order. Of the two shown, at most one
     * qualifies, since one needs Unix and the other Windows.
     */
    private Optional<Restart> pick() {
        return restarts
                .stream()
                .filter(Restart::isRestartSupported)
                .findFirst();
    }
}
