/*
 * Drives the bundled pg_ctl executable. Each public method builds a command line of the form
 * pg_ctl <command> -D <dataDir> <args> and runs it as a child process, with PATH extended by the
 * Java bin directories and the runtime library directory. It returns the captured output as UTF-8
 * text. create finds the executable, and the constructor makes its sibling files executable before
 * any call.
 */
package com.valdador.pwfl.database.embedded.postgres;

import com.google.common.collect.Lists;
import com.valdador.pwfl.util.Exceptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.SystemUtils;
import org.zeroturnaround.exec.ProcessExecutor;

@Slf4j
public class PgCtl {

	private final Path exec;
	private final Path runtimeLibsDir;

	@SneakyThrows
	public PgCtl(Path exec, Path runtimeLibsDir) {
		this.runtimeLibsDir = runtimeLibsDir;
		// Only files in pg_ctl's own directory that are not yet executable are touched; a failure
		// is logged, not thrown.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(exec.getParent(), file -> !Files.isExecutable(file))) {
			files.forEach(file -> {
					if (!file.toFile().setExecutable(true)) {
						log.warn("Unable to set executable permissions on {}", file);
					}
				});
		}
		this.exec = exec;
	}

	public static PgCtl create(Path postgresBin, Path runtimeLibsDir) throws IOException {
		// Searches at most two levels deep for a name starting with pg_ctl, which also matches a
		// name with an .exe suffix.
		try (Stream<Path> found = Files.find(postgresBin, 2, (path, attrs) -> path.getFileName().toString().startsWith("pg_ctl"))) {
			return found
				.findFirst().map(exec -> new PgCtl(exec, runtimeLibsDir))
				.orElseThrow(() -> new IllegalStateException("Could not locate 'pg_ctl' file in " + postgresBin));
		}
	}

	public boolean isRunning(Path dataDirectory) {
		// The server counts as running only when the status output contains "PID:".
		return call("status", dataDirectory).contains("PID:");
	}

	public String initDb(Path dataDirectory) {
		// -o forwards the quoted options to initdb: trust authentication, UTF-8 encoding and
		// postgres as the superuser.
		return call("initdb", dataDirectory, "-o", "-A trust -E UTF-8 -U postgres");
	}

	public String start(Path dataDirectory, int port) {
		// -w waits for startup to finish; -o passes the port and the listen host to the server
		// itself.
		return call("start", dataDirectory, "-w", "-o", String.format("-p %d -h %s", port, "localhost"));
	}

	public String stop(Path dataDirectory) {
		// -t 20 limits the wait for shutdown to 20 seconds.
		return call("stop", dataDirectory, "-t", "20");
	}

	private String call(String command, Path dataDir, String... args) {
		List<String> commands = Lists.newArrayList(exec.toString(), command);
		Optional.ofNullable(dataDir).ifPresent(dir -> { commands.add("-D"); commands.add(dir.toString()); });
		commands.addAll(Arrays.asList(args));

		return Exceptions.sneakyThrows(() ->
				new ProcessExecutor().command(commands)
						.environment("PATH", buildPATH())
						.closeTimeout(100, TimeUnit.MILLISECONDS)
						.readOutput(true).execute().outputUTF8());
	}

	private String buildPATH() {
		String path = new ProcessBuilder().environment().get("PATH");
		// Appends to the inherited PATH, e.g. on Linux
		// PATH:<java.home>/bin:<java.home>/jre/bin:<absolute runtime dir>.
		return path + File.pathSeparatorChar +
				SystemUtils.JAVA_HOME + File.separator + "bin" + File.pathSeparatorChar +
				SystemUtils.JAVA_HOME + File.separator + "jre" + File.separator + "bin" + File.pathSeparatorChar +
				runtimeLibsDir.toAbsolutePath();
	}
}
