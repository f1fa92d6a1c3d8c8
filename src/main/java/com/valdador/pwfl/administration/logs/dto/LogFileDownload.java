/*
 * Describes a log file to download; the two-argument form keeps the file afterwards.
 */
package com.valdador.pwfl.administration.logs.dto;

import java.io.File;

public record LogFileDownload(File file, String fileName, boolean deleteAfterDownload) {

    public LogFileDownload(File file, String fileName) {
        this(file, fileName, false);
    }

}
