/*
 * Pairs an entry's string content and name with its backing file, with the constructor taking
 * value, fileName and file. The length comes from the file on each call, so it counts file bytes,
 * not string characters.
 */
package com.valdador.pwfl.cache;

import java.io.File;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class TempFileValueImpl implements TempFileValue {
    private final String value;
    private final String fileName;
    private final File file;

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }

    @Override
    public long length() {
        return this.file.length();
    }
}
