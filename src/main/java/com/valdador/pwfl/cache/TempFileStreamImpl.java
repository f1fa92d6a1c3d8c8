/*
 * Holds a file, its name and a stream opened by the caller, with the constructor taking them in
 * field order. Each getter call returns the same stream instance, and the length is read from the
 * file on every call.
 */
package com.valdador.pwfl.cache;

import java.io.File;
import java.io.InputStream;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class TempFileStreamImpl implements TempFileStream {
    private final File file;
    private final String fileName;
    private final InputStream inputStream;

    @Override
    public InputStream getOpenedInputStream() {
        return this.inputStream;
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }

    @Override
    public long getLength() {
        return this.file.length();
    }
}
