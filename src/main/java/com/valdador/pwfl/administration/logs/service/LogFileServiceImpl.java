/*
 * Spring service that delegates each call to a Log4j resolver bean. Log types come from the type
 * resolver, and file downloads come from the file resolver, with no logic of its own. Both
 * resolvers are final fields filled through the Lombok-generated autowired constructor.
 */
package com.valdador.pwfl.administration.logs.service;

import com.valdador.pwfl.administration.logs.dto.LogFileDownload;
import com.valdador.pwfl.administration.logs.dto.LogTypeDto;
import com.valdador.pwfl.config.logging.Log4jLogFileResolver;
import com.valdador.pwfl.config.logging.Log4jLogTypeResolver;

import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class LogFileServiceImpl implements LogFileService {

    private final Log4jLogTypeResolver logTypeResolver;
    private final Log4jLogFileResolver logFileResolver;

    @Override
    public List<LogTypeDto> getLogTypes() {
        return logTypeResolver.resolveLogTypes();
    }

    @Override
    public LogFileDownload getLogFile(String logTypeName, LocalDate date) {
        return logFileResolver.resolveLogFile(logTypeName, date);
    }

}
