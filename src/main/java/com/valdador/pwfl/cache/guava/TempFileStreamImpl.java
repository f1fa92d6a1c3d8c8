/*
 * Carries an already opened stream on a cached file together with its stored name. getLength reads
 * the file's size at call time, so it returns 0 once the file has been deleted.
 */
package com.valdador.pwfl.cache.guava;

import com.valdador.pwfl.cache.TempFileStream;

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
        return inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public long getLength() {
        return file.length();
    }

}
