package com.valdador.pwfl.customfile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file kept by the system in the home directory (data/customfiles), e.g. a scheduled task's
 * parameter or result.
 */
public interface CustomFile {

	Long getId();

	String getFileName();

	InputStream openInputStream();

	OutputStream openOutputStream();

	long getFileSize();
}
