package com.valdador.pwfl.workflow.archiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ZipArchiver {

	/** Compression level 0 (stored) to 9 (best). */
	enum LEVEL {
		_0, _1, _2, _3, _4, _5, _6, _7, _8, _9;

		public int getLevel() {
			return ordinal();
		}
	}

	void archive(File source, File out) throws IOException;

	void setComment(String message);

	InputStream getCompressed(InputStream is) throws IOException;
}
