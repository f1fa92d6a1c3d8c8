/*
 * Builds a new parameters object per call from the system property mode, upper-cased and matched
 * by constant name, so -Dmode=slave gives SLAVE; absent gives MASTER, and an unmatched name makes
 * valueOf throw IllegalArgumentException.
 */
package com.valdador.pwfl.config.tomcat;

import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class TomcatServiceImpl implements TomcatService {

    @Override
    public TomcatInstanceParameters getTomcatInstanceParameters() {
        TomcatInstanceParameters parameters = new TomcatInstanceParameters();
        ServerMode serverMode =
            Optional.ofNullable(System.getProperty("mode")).map(String::toUpperCase)
                .map(ServerMode::valueOf).orElse(ServerMode.MASTER);

        parameters.setServerMode(serverMode);
        return parameters;
    }
}
