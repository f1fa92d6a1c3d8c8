/*
 * Holds a value already read into a string with its stored name. length gives the file's current
 * size in bytes, not the string's character count.
 */
package com.valdador.pwfl.cache.guava;

import com.valdador.pwfl.cache.TempFileValue;

import java.io.File;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class TempFileValueImpl implements TempFileValue {

    private final String value;

    private final String fileName;

    private final File file;

    public String getValue() {
        return value;
    }

    public String getFileName() {
        return fileName;
    }

    public long length() {
        return file.length();
    }
}
