/*
 * Declares archiving from a source file into a target file, and compressing an input stream.
 */
package com.valdador.pwfl.workflow.archiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface Archiver {
    void archive(File source, File target) throws IOException;
    InputStream getCompressed(InputStream is) throws IOException;
}
