/*
 * Contract for archivers that zip a file or directory into a file, set the archive comment, or
 * compress a stream in memory.
 */
package com.valdador.pwfl.workflow.archiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ZipArchiver extends Archiver {

	/** Compression level 0 (stored) to 9 (best). */
	enum LEVEL {
		_0(0), _1(1), _2(2), _3(3), _4(4), _5(5), _6(6), _7(7), _8(8), _9(9);

		public final int lvl;

		LEVEL(int lvl) {
			this.lvl = lvl;
		}
	}

	void archive(File source, File out) throws IOException;

	void setComment(String message);

	InputStream getCompressed(InputStream is) throws IOException;
}
