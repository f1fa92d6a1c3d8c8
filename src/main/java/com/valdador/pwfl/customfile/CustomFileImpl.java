/*
 * Holds one stored custom file: its id, name and creation date, plus the disk file that holds its
 * bytes. Input and output streams are opened directly on that disk file.
 */
package com.valdador.pwfl.customfile;

import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public class CustomFileImpl implements CustomFile {

	private Long id;
	private String fileName;

	private Date creationDate;

	/**
	 * No getter is generated, so callers reach the content only through the stream methods and
	 * getFileSize.
	 */
	@Getter(AccessLevel.NONE)
	private File diskFile;

	@Override
	public InputStream openInputStream() {
		try {
			// FileNotFoundException is wrapped in ServiceException, with the file name and id in
			// the message.
			return new FileInputStream(diskFile);
		} catch (FileNotFoundException e) {
			throw new ServiceException(
					String.format("Failed to open input stream of custom file \"%s\" with id %d", fileName, id), e);
		}
	}

	@Override
	public OutputStream openOutputStream() {
		try {
			// FileOutputStream truncates an existing file, so each output stream replaces the
			// previous content.
			return new FileOutputStream(diskFile);
		} catch (FileNotFoundException e) {
			throw new ServiceException(
					String.format("Failed to open output stream of custom file \"%s\" with id %d", fileName, id), e);
		}
	}

	@Override
	public long getFileSize() {
		// File.length returns 0 when the disk file does not exist, so a missing file reports size
		// 0 rather than failing.
		return diskFile.length();
	}

}
