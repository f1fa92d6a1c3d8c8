package com.valdador.pwfl.customfile;

import java.io.InputStream;

/**
 * File handed to a component (e.g. a scheduled task parameter).
 */
public interface ComponentFile {

    String getFileName();

    InputStream openInputStream();

}
