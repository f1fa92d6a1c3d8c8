package com.valdador.pwfl.archive;

import java.io.IOException;

/**
 * Compresses and uncompresses stored archive files.
 */
public interface FileArchiver {

	WfFile compressFile(Long fileId) throws IOException;

	WfFile uncompressFile(Long fileId) throws IOException;
}
