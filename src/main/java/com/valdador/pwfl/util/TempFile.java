package com.valdador.pwfl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * A new empty file in the temporary directory, optionally with an extension; the owner deletes it.
 */
public class TempFile {

	private final File file;

	public TempFile() {
		this(null);
	}

	public TempFile(String extension) {
		try {
			String suffix = extension == null || extension.isEmpty() ? ".tmp" : "." + extension;
			this.file = Files.createTempFile("pwfl", suffix).toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public File getFile() {
		return file;
	}

	/**
	 * A new stream over the file's content; the caller closes it.
	 */
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public boolean delete() {
		return file.delete();
	}
}
