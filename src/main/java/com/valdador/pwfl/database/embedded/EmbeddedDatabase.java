/*
 * Runs a PostgreSQL server from binaries unpacked under the home directory and hands out
 * connection settings for it. The constructor extracts the binaries and locates pg_ctl. start()
 * initializes the data directory and launches the server on a free port, unless pg_ctl reports it
 * is already running. It then reads the actual host and port back from postmaster.pid, and creates
 * the DB_NAME database through the default postgres database if it is missing. The returned
 * settings are also kept in a field that getDatabase reads, so getDatabase works only after
 * start() has succeeded.
 */
package com.valdador.pwfl.database.embedded;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.embedded.postgres.PgCtl;
import com.valdador.pwfl.database.embedded.postgres.PostgresBinaries;
import com.valdador.pwfl.database.embedded.postgres.PostmasterFile;
import com.valdador.pwfl.util.NetworkUtils;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

@Slf4j
public class EmbeddedDatabase {

	public static final String DB_NAME = "plusworkflow-embedded";
	public static final String DEFAULT_DB = "postgres";
	private final Path dbDir;
	private final Path dataDir;
	private final Path postgresDir;
	private final Path runtimeLibsDir;
	private final PgCtl pgCtl;

	/**
	 * Null until start() succeeds; getDatabase dereferences it without a check.
	 */
	private DatabaseConfig.Connection connectionConfig;

	@SneakyThrows
	public EmbeddedDatabase(HomeDirectory homeDirectory) {
		dbDir = homeDirectory.createDirectory("data/embedded-db");
		dataDir = homeDirectory.createDirectory("data/embedded-db/data");
		postgresDir = PostgresBinaries.extract(dbDir);
		runtimeLibsDir = PostgresBinaries.extractRuntimeLibs(dbDir);
		pgCtl = PgCtl.create(postgresDir, runtimeLibsDir);
	}

	@SneakyThrows
	public DatabaseConfig.Connection start() {
		// Collects the pg_ctl output so that a failed start can report what the commands printed.
		List<String> commandOutputs = new ArrayList<>();
		if (!pgCtl.isRunning(dataDir)) {
			commandOutputs.add(pgCtl.initDb(dataDir));

			int port = findFreePort();
			commandOutputs.add(pgCtl.start(dataDir, port));
		}

		PostmasterFile postmaster = PostmasterFile.parse(dataDir);
		if (postmaster == null) {
			// The reduce puts a newline before every output, so outputs a and b become "\na\nb"
			// after the message prefix.
			throw new IllegalStateException("Embedded postgres failed to start. Command outputs: " +
					commandOutputs.stream().reduce("", (o1, o2) -> o1 + '\n' + o2));
		}

		connectionConfig = DatabaseConfig.Connection.builder().name(DB_NAME)
				.host(postmaster.getHost()).port(postmaster.getPort())
				.username("postgres").password("postgres")
				.type(DatabaseType.PostgreSQL)
				.build();

		try (Connection connection = getDatabase().getConnection()) {
			// Wraps the already open connection so the template reuses it instead of opening new
			// ones; the try block closes it.
			JdbcTemplate template = new JdbcTemplate(new SingleConnectionDataSource(connection, false));
			Integer count = template.queryForObject(
					"select count(*) from pg_catalog.pg_database where datname = ?", Integer.class, DB_NAME);
			if (count == 0) {
				// CREATE DATABASE takes no bind parameters, so the name is inlined and
				// double-quoted because it contains hyphens.
				template.execute("CREATE DATABASE \"" + DB_NAME + "\"");
			}
		}

		log.info("Embedded PostgreSql started under {}", connectionConfig);
		return connectionConfig;
	}

	private int findFreePort() {
		// Scans upward from 5432 and takes the first port isPortFree accepts, e.g. 5434 when 5432
		// and 5433 are rejected.
		return IntStream.range(5432, Integer.MAX_VALUE).filter(NetworkUtils::isPortFree).findFirst().orElseThrow(IllegalStateException::new);
	}

	public DataSource getDatabase() {
		return getDatabase(DEFAULT_DB);
	}

	public DataSource getDatabase(String name) {
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setDatabaseName(name);
		dataSource.setServerName(connectionConfig.getHost());
		dataSource.setPortNumber(connectionConfig.getPort());
		dataSource.setUser(connectionConfig.getUsername());
		dataSource.setPassword(connectionConfig.getPassword());
		return dataSource;
	}

	@SneakyThrows
	public void stop() {
		pgCtl.stop(dataDir);
	}
}
