/*
 * Zip archiver whose output passes through an Adler32 CheckedOutputStream before reaching the
 * file, accumulating a checksum of the archive bytes written.
 */
package com.valdador.pwfl.workflow.archiver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipOutputStream;

final class ChecksumZipArchiverImpl extends ZipArchiverAbstractImpl {
	
	private CheckedOutputStream checksumStream;
	
	ChecksumZipArchiverImpl() {
		this(LEVEL._5);
	}
	ChecksumZipArchiverImpl(LEVEL ompresionLevel) {
		this.compresionLevel = ompresionLevel;
	}

	@Override
	protected void makeStreams(File target) throws FileNotFoundException {
		// Opening creates or truncates the target; an unopenable path throws
		// FileNotFoundException.
		dest = new FileOutputStream(target);
		checksumStream = new CheckedOutputStream(dest, new Adler32());
		// Buffering sits above the checksum stream, so bytes are counted only as the buffer
		// flushes into it.
		out = new ZipOutputStream(new BufferedOutputStream(checksumStream));
		out.setLevel(compresionLevel.lvl);
	}
}
