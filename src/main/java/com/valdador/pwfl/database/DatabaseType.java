/*
 * Enumerates the supported database vendors, each paired with a JDBC driver class, a lambda that
 * formats the connection URL from host, port and name, and optional aliases. resolve turns a
 * configured name into a constant by comparing it, lowercased, against each constant's lowercased
 * name and its aliases.
 */
package com.valdador.pwfl.database;

import static java.lang.String.format;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.valdador.pwfl.config.support.ConfigObjectCreator;

import java.util.Set;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.Singular;
import lombok.Value;

@RequiredArgsConstructor
public enum DatabaseType {

    PostgreSQL(
            Definition.builder()
                    .driverClassName("org.postgresql.Driver")
                    .urlTemplate(cfg -> format("jdbc:postgresql://%s:%s/%s", cfg.getHost(), cfg.getPort(), cfg.getName()))
                    .build()
    ),
    MSSQL(
            Definition.builder()
                    .alias("sqlserver")
                    .driverClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver")
                    .urlTemplate(cfg -> format("jdbc:sqlserver://%s:%s;databaseName=%s;%s", cfg.getHost(), cfg.getPort(), cfg.getName(), cfg.getOptions() != null ? cfg.getOptions() : ""))
                    .build()
    ),
    Oracle(
            Definition.builder()
                    .driverClassName("oracle.jdbc.driver.OracleDriver")
                    .urlTemplate(cfg -> format("jdbc:oracle:thin:@%s:%s:%s", cfg.getHost(), cfg.getPort(), cfg.getName()))
                    .build()
    ),
    DB2(
            Definition.builder()
                    .driverClassName("com.ibm.db2.jcc.DB2Driver")
                    .urlTemplate(cfg -> format("jdbc:db2://%s:%s/%s", cfg.getHost(), cfg.getPort(), cfg.getName()))
                    .build()
    ),
    DB2AS400(
            Definition.builder()
                    .driverClassName("com.ibm.as400.access.AS400JDBCDriver")
                    .urlTemplate(cfg -> format("jdbc:as400://%s:%s/%s", cfg.getHost(), cfg.getPort(), cfg.getName()))
                    .build()
    );

    private final Definition definition;

    public String driverClassName() {
        return definition.getDriverClassName();
    }

    public ConnectionUrlTemplate connectionURLTemplate() {
        return definition.getUrlTemplate();
    }

    /**
     * Expects an already lowercased alias: the enum name is lowercased here but aliases are
     * compared exactly, so MSSQL matches both mssql and sqlserver.
     */
    public boolean matches(String alias) {
        return alias.equals(name().toLowerCase()) || definition.getAliases().contains(alias);
    }

    @JsonCreator
    @ConfigObjectCreator
    public static DatabaseType resolve(String name) {
        return Stream.of(values())
                .filter(type -> type.matches(name.toLowerCase()))
                .findFirst()
                .orElseThrow(IllegalStateException::new);
    }

    @Value
    static class Definition {
        private final String driverClassName;
        private final ConnectionUrlTemplate urlTemplate;
        private final Set<String> aliases;

        @Builder
        Definition(String driverClassName, ConnectionUrlTemplate urlTemplate, @Singular Set<String> aliases) {
            this.driverClassName = driverClassName;
            this.urlTemplate = urlTemplate;
            this.aliases = aliases;
        }
    }
}
