/*
 * Read view of a stored entry as a string, with its name and length.
 */
package com.valdador.pwfl.cache;

public interface TempFileValue {
    String getValue();

    String getFileName();

    long length();
}
