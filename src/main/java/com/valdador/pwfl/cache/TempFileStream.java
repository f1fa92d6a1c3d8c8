/*
 * Read view of a stored file: an opened stream, its name and length.
 */
package com.valdador.pwfl.cache;

import java.io.InputStream;

public interface TempFileStream {
    InputStream getOpenedInputStream();

    String getFileName();

    long getLength();
}
