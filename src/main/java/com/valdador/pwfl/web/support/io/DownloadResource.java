package com.valdador.pwfl.web.support.io;

import com.valdador.pwfl.cache.TempFileStream;

import java.io.InputStream;

import org.springframework.core.io.InputStreamResource;

/**
 * A file sent to the client as the response body (written by Spring's resource message converter):
 * its name, length and the open stream of its content.
 */
public class DownloadResource extends InputStreamResource {

    private final String fileName;
    private final long length;

    public DownloadResource(String fileName, long length, InputStream inputStream) {
        super(inputStream, fileName);
        this.fileName = fileName;
        this.length = length;
    }

    public DownloadResource(TempFileStream stream) {
        this(stream.getFileName(), stream.getLength(), stream.getOpenedInputStream());
    }

    @Override
    public String getFilename() {
        return fileName;
    }

    @Override
    public long contentLength() {
        return length;
    }
}
