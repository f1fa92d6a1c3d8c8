package com.valdador.pwfl.administration.scheduledtask.file;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the content of a result file.
 */
@FunctionalInterface
public interface OutputStreamConsumer {

    void writeToStream(OutputStream outputStream) throws IOException;
}
