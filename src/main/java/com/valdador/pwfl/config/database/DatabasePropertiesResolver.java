/*
 * Resolves the database connection properties by trying each DatabaseConfigStrategy in turn. The
 * first strategy that returns a result wins, and its name is logged.
 */
package com.valdador.pwfl.config.database;

import com.valdador.pwfl.config.database.strategy.DatabaseConfigStrategy;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DatabasePropertiesResolver {

    public static DatabaseProperties resolve(HomeDirectory homeDirectory) {
        // Enum declaration order sets the priority. Because the stream is lazy, findFirst stops
        // calling strategies once one yields a result.
        Optional<DatabasePropertiesResolveResult> result = Stream.of(DatabaseConfigStrategy.values())
                .map(strategy -> {
                    try {
                        return strategy.resolve(homeDirectory);
                    } catch (Exception ex) {
                        log.error("Error while resolving database connection properties using {} strategy", strategy, ex);
                        // The exception is rethrown after logging, so one failing strategy aborts
                        // the whole resolution instead of moving on to the next.
                        throw ex;
                    }
                })
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .map(r -> {
                    log.info("Resolved database connection properties using {} strategy",
                            r.getStrategy());
                    return r;
                });

        return result
                .map(DatabasePropertiesResolveResult::getDatabaseProperties)
                .orElseThrow(IllegalStateException::new);

    }

}
