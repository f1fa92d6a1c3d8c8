/*
 * Declares extracting a source archive file into a target, and decompressing an input stream.
 */
package com.valdador.pwfl.workflow.archiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface Unarchiver {
	void unarchive(File source, File target) throws IOException;
	InputStream getUncompressed(InputStream is) throws IOException;
}
