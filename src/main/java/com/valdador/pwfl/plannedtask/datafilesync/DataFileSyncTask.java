/*
 * Defines a scheduled task that loads rows from a delimited data file into a database table
 * described by a stored sync configuration. The definition method declares the parameters the
 * scheduler passes to execute. execute checks the path, extension and configuration, can skip
 * files not modified since the last run, reads the rows through FileUtils and then runs sync
 * inside one JDBC transaction. sync creates or widens the target table, insertData updates rows
 * that match the configuration's criteria and inserts the rest, stamping each with the same run
 * time, and deleteOldResults then removes this configuration's rows that carry an older stamp.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
@ScheduledTask
@ScheduledTaskScript("scripts/data-file-sync-task-form.js")
@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
public class DataFileSyncTask {

    // Looks up the configuration by id and saves its updated last-modification time.
    private final DataFileSyncConfigurationService configurationService;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // The parameter ids must match the @Param names on execute; separator, header and coding
        // default to ';', true and UTF-8 when left unset.
        builder
                .id("dataFileSyncTask")
                .name("dataFileSyncTask.name")
                .description("dataFileSyncTask.desc")
                .parameter()
                .id("configurationId")
                .name("dataFileSyncTask.param.configurationId.name")
                .description("dataFileSyncTask.param.configurationId.desc")
                .type(Types.INTEGER)
                .create()
                .parameter()
                .id("filePath")
                .name("dataFileSyncTask.param.filePath.name")
                .description("dataFileSyncTask.param.filePath.desc")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("separator")
                .name("dataFileSyncTask.param.separator.name")
                .description("dataFileSyncTask.param.separator.desc")
                .type(Types.STRING)
                .defaultValue(";")
                .create()
                .parameter()
                .id("header")
                .name("dataFileSyncTask.param.header.name")
                .description("dataFileSyncTask.param.header.desc")
                .type(Types.BOOLEAN)
                .defaultValue(true)
                .create()
                .parameter()
                .id("coding")
                .name("dataFileSyncTask.param.coding.name")
                .description("dataFileSyncTask.param.coding.desc")
                .type(Types.STRING)
                .defaultValue("UTF-8")
                .create()
                .parameter()
                .id("checkLastModification")
                .name("dataFileSyncTask.param.checkLastModification.name")
                .description("dataFileSyncTask.param.checkLastModification.desc")
                .type(Types.BOOLEAN)
                .create();
    }

    // Each early return gives an unsuccessful result with a message, except the unchanged-file
    // case, which reports success without touching the database.
    public ScheduledTaskResult execute(
            @Param("configurationId") Long configurationId,
            @Param("filePath") String filePath,
            @Param("separator") String separator,
            @Param("header") Boolean header,
            @Param("coding") String coding,
            @Param("checkLastModification") Boolean checkLastModification,
            CancelationHandler cancelationHandler,
            ProgressHolder progressHolder,
            org.apache.log4j.Logger logger
    ) throws Exception {
        final Path path = Paths.get(filePath);
        if (!Files.exists(path)) {
            return new ScheduledTaskResult("Plik nie istnieje w podanej lokalizacji: " + filePath, false);
        }
        if (Files.isDirectory(path)) {
            return new ScheduledTaskResult("Podano ścieżkę do katalogu, zamiast do pliku: " + filePath, false);
        }
        final File file = new File(filePath);
        Optional<DataFileSyncConfiguration> configurationOptional = configurationService.findById(configurationId);
        if (configurationOptional.isEmpty()) {
            return new ScheduledTaskResult("Nie znaleziono podanej konfiguracji", false);
        }
        DataFileSyncConfiguration configuration = configurationOptional.get();
        String extension = FilenameUtils.getExtension(file.getName());
        // Extensions are matched against FileExtension without case, so data.CSV passes while
        // data.json or a name with no extension is rejected.
        if (!EnumUtils.isValidEnumIgnoreCase(FileExtension.class, extension)) {
            return new ScheduledTaskResult("Nie wspierany typ pliku: " + extension, false);
        }
        // With a stored time of 1000 and a file modified at 1000 the run stops here; at 1500 the
        // new time is saved through the configuration service before the file is read and synced.
        if (checkLastModification) {
            long lastModification = configuration.getLastModification();
            if (file.lastModified() <= lastModification) {
                return new ScheduledTaskResult("Synchronizacja nie została wykonana, ponieważ plik z danymi nie został zmodyfikowany", true);
            }
            configuration.setLastModification(file.lastModified());
            configurationService.updateConfiguration(configuration.getId(), configuration);
        }
        // Rows come back as maps keyed by column name, and the separator word semicolon is turned
        // into ';' first; an empty or null result ends the run as unsuccessful.
        List<Map<String, String>> data = FileUtils.getDataFromFile(file, configuration.getColumns(), convertSeparator(separator), header, coding);
        if (CollectionUtils.isEmpty(data)) {
            return new ScheduledTaskResult("Nie odczytano żadnych danych z pliku: " + filePath, false);
        }
        // Auto-commit is turned off so the row changes commit together. Any failure rolls back,
        // and a rollback error is only logged so the original exception still propagates. The
        // caller's auto-commit setting is restored in every case.
        TransactionWrapper.get().doInJdbcConnection(connection -> {
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(false);
                sync(configuration, data, connection);
                connection.commit();
            } catch (Exception e) {
                try {
                    connection.rollback();
                } catch (Exception e1) {
                    log.error("Exception occurred during connection rollback", e1);
                }
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        });
        return new ScheduledTaskResult("Synchronizacja została wykonana", true);
    }

    // Reads at READ_UNCOMMITTED when the driver supports it. An existing table only gains
    // configured columns it lacks, while a new table is created with all columns. The delete is
    // skipped for a new table, which can hold only this run's rows.
    private void sync(DataFileSyncConfiguration configuration, List<Map<String, String>> data, Connection connection) throws SQLException {
        DatabaseUtils.setTransactionIsolationLevel(connection, Connection.TRANSACTION_READ_UNCOMMITTED);
        boolean tableAlreadyExists = DatabaseUtils.tableExists(configuration.getTableName(), connection);
        if (tableAlreadyExists) {
            DatabaseUtils.updateTableColumns(configuration.getTableName(), configuration.getColumns(), connection);
        } else {
            DatabaseUtils.createTable(configuration.getTableName(), configuration.getAllColumns(), connection);
        }
        // One timestamp, taken after the table step, marks every row written in this run.
        long currentTime = new Date().getTime();
        insertData(configuration, data, currentTime, connection);
        if (tableAlreadyExists) {
            // rows not touched by this run carry an older check date and are removed
            deleteOldResults(configuration.getTableName(), configuration.getName(), currentTime, connection);
        }
    }

    // Builds both statements once and loads the whole current table into memory. Then, for each
    // file row, it picks UPDATE when some stored row equals it on every criterion column and
    // INSERT otherwise. With no criteria every row is inserted.
    private void insertData(DataFileSyncConfiguration configuration, List<Map<String, String>> data, long time, Connection connection) throws SQLException {
        DatabaseType databaseType = NativeSqlUtils.getDatabaseType();
        String insertQuery = String.format("INSERT INTO %s (%s) VALUES (%s)",
                configuration.getTableName(),
                configuration.getAllColumns().stream()
                        .map(ColumnDefinition::getName)
                        .map(String::toLowerCase)
                        .collect(Collectors.joining(", ")),
                Stream.generate(() -> "?").limit(configuration.getAllColumns().size()).collect(Collectors.joining(", ")));
        // With criteria [a, b] the WHERE clause is a=? AND b=?, placed after the SET placeholders,
        // so criterion values are bound last.
        String updateQuery = String.format("UPDATE %s SET %s WHERE %s",
                configuration.getTableName(),
                configuration.getAllColumns().stream()
                        .map(ColumnDefinition::getName)
                        .map(String::toLowerCase)
                        .map(col -> col + "=?")
                        .collect(Collectors.joining(", ")),
                configuration.getCriteria().stream()
                        .map(String::toLowerCase)
                        .map(crit -> crit + "=?")
                        .collect(Collectors.joining(" AND ")));
        // Stored values come back as strings, with null turned into an empty string, and are
        // compared to the file's strings with equals.
        List<Map<String, String>> oldData = DatabaseUtils.executeQuery("SELECT * FROM " + configuration.getTableName(), connection);
        for (Map<String, String> newRow : data) {
            boolean recordExists = CollectionUtils.isNotEmpty(configuration.getCriteria()) && oldData.stream().anyMatch(oldRow ->
                    configuration.getCriteria().stream()
                            .allMatch(criterionName -> oldRow.get(criterionName).equals(newRow.get(criterionName)))
            );
            String query = recordExists ? updateQuery : insertQuery;
            // Placeholders are bound as the configured columns, then the criteria joined by ';'
            // (a;b for [a, b]), the run time and the configuration name, then the criterion values
            // for an update; this must line up with the getAllColumns order used to build both
            // statements.
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                int paramIndex = 1;
                // Each value is converted by the SQL type name its column maps to on the current
                // database, so a FLOAT column on MSSQL maps to float and is parsed as a float.
                for (int i = 0; i < configuration.getColumns().size(); i++, paramIndex++) {
                    ColumnDefinition columnDefinition = configuration.getColumns().get(i);
                    DatabaseUtils.setPreparedStatementParam(statement, paramIndex,
                            DatabaseUtils.getDatabaseColumnType(columnDefinition.getType(), databaseType),
                            newRow.get(columnDefinition.getName()));
                }
                statement.setString(paramIndex++, String.join(";", configuration.getCriteria()));
                statement.setTimestamp(paramIndex++, new Timestamp(time));
                statement.setString(paramIndex++, configuration.getName());
                if (recordExists) {
                    for (String criterion : configuration.getCriteria()) {
                        // Every criterion must name a configured column, otherwise a
                        // RuntimeException ends the run and the transaction is rolled back.
                        ColumnDefinition columnDefinition = configuration.getColumns().stream()
                                .filter(definition -> definition.getName().equals(criterion))
                                .findFirst()
                                .orElseThrow(() -> new RuntimeException("Column not found for given criterion: %s".formatted(criterion)));
                        DatabaseUtils.setPreparedStatementParam(statement, paramIndex++,
                                DatabaseUtils.getDatabaseColumnType(columnDefinition.getType(), databaseType),
                                newRow.get(columnDefinition.getName()));
                    }
                }
                statement.execute();
            }
        }
    }

    // Rows written in this run carry exactly the run time and stay, so only this configuration's
    // rows that were absent from the file are removed.
    private void deleteOldResults(String tableName, String configurationName, long time, Connection connection) throws SQLException {
        String deleteQuery = String.format("DELETE FROM %s WHERE dateofrecordcheck < ? AND confname = ?", tableName);
        try (PreparedStatement statement = connection.prepareStatement(deleteQuery)) {
            statement.setTimestamp(1, new Timestamp(time));
            statement.setString(2, configurationName);
            statement.executeUpdate();
        }
    }

    // Maps the word semicolon, in any case, to ';' and returns anything else unchanged, including
    // null or blank values, so a comma stays a comma.
    private String convertSeparator(String separator) {
        if (StringUtils.isBlank(separator)) {
            return separator;
        }
        if (separator.equalsIgnoreCase("semicolon")) {
            return ";";
        } else {
            return separator;
        }
    }
}
