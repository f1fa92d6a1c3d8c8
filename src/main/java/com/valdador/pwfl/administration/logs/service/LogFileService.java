/*
 * Declares the two log-file operations: listing the available log types and fetching one log file
 * for a given date.
 */
package com.valdador.pwfl.administration.logs.service;

import com.valdador.pwfl.administration.logs.dto.LogFileDownload;
import com.valdador.pwfl.administration.logs.dto.LogTypeDto;

import java.time.LocalDate;
import java.util.List;

public interface LogFileService {

    List<LogTypeDto> getLogTypes();

    LogFileDownload getLogFile(String logFileName, LocalDate date);

}
