/*
 * Lists the file extensions the sync task accepts, matched without case.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

enum FileExtension {
    TXT, CSV, XLS
}
