package com.valdador.pwfl.administration.scheduledtask.info.parameter;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file to become a file parameter of a scheduled task: its name and its content, copied into a
 * new custom file when the task is created.
 */
public interface ComponentFileCandidate {

    String getFileName();

    InputStream openInputStream() throws IOException;
}
