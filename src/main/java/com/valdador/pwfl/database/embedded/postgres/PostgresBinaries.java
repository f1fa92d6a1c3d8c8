/*
 * Unpacks the PostgreSQL build bundled for the running OS, an xz-compressed tar on the classpath,
 * into the target directory and returns target/pgsql. A marker file in that directory makes later
 * runs skip extraction. A second step copies a single runtime file from the classpath into
 * target/runtime, the directory PgCtl adds to PATH.
 */
package com.valdador.pwfl.database.embedded.postgres;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.lang3.SystemUtils;

public class PostgresBinaries {

	public static Path extract(Path target) throws IOException {
		Path binary = target.resolve("pgsql");
		Path marker = binary.resolve("extracted");
		if (!Files.exists(marker)) {
			try (TarArchiveInputStream archive = new TarArchiveInputStream(getArchive())) {
				TarArchiveEntry entry = null;
				while ((entry = archive.getNextTarEntry()) != null) {
					// Entry names are resolved against target, so the archive's own layout decides
					// where files land.
					Path entryPath = target.resolve(entry.getName());
					if (entry.isDirectory()) {
						Files.createDirectories(entryPath);
					} else if (entry.isLink() || entry.isSymbolicLink()) {
						Path directory = entryPath.getParent();
						// Link names are resolved relative to the directory of the entry.
						Path link = directory.resolve(entry.getLinkName());
						// Clears any leftover file, since creating a link over an existing path
						// throws FileAlreadyExistsException.
						Files.deleteIfExists(entryPath);
						// A hard link is made only when its target already exists; otherwise the
						// entry is skipped.
						if (entry.isLink() && Files.exists(link)) {
							Files.createLink(entryPath, link);
						} else if (entry.isSymbolicLink()) {
							Files.createSymbolicLink(entryPath, link);
						}
					} else if (entry.isFile()) {
						Files.createDirectories(entryPath.getParent());
						// The tar stream ends at the current entry, so only this entry's bytes are
						// copied.
						Files.copy(archive, entryPath, StandardCopyOption.REPLACE_EXISTING);
					}
				}
				// Written only after every entry is unpacked, so a run that stops midway extracts
				// everything again next time.
				Files.createFile(marker);
			}
		}
		return binary;
	}

	public static Path extractRuntimeLibs(Path target) throws IOException {
		Path runtimeLibsDir = target.resolve("runtime");
		Files.createDirectories(runtimeLibsDir);
		Path marker = runtimeLibsDir.resolve("extractedRuntime");
		if (!Files.exists(marker)) {
			extractRuntimeFile(runtimeLibsDir, "msvcr120.dll");
		}
		return runtimeLibsDir;
	}

	private static void extractRuntimeFile(Path runtimeLibsDir, String fileName) throws IOException {
		String filePath = String.format("/embedded-postgres/runtime/%s", fileName);
		ClassLoader classLoader = PostgresBinaries.class.getClassLoader();
		try (InputStream inputStream = classLoader.getResourceAsStream(filePath)) {
			Preconditions.checkNotNull(inputStream, "Resource [%s] not found", filePath);
			Files.copy(inputStream, runtimeLibsDir.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static InputStream getArchive() throws IOException {
		// E.g. on Linux this resolves to embedded-postgres/postgresql-Linux-x86_64.txz; any other
		// system fails in getOs.
		String archive = String.format("embedded-postgres/postgresql-%s-x86_64.txz", getOs());
		InputStream stream = PostgresBinaries.class.getClassLoader().getResourceAsStream(archive);
		Preconditions.checkNotNull(stream, "Resource [%s] not found", archive);
		return new XZCompressorInputStream(stream);
	}

	private static String getOs() {
		if (SystemUtils.IS_OS_WINDOWS) return "Windows";
		if (SystemUtils.IS_OS_LINUX) return "Linux";
		throw new IllegalStateException("OS not supported");
	}
}
