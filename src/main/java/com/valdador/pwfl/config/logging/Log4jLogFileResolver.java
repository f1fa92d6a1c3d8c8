/*
 * Turns a log type name and a day into a downloadable file. The type is looked up among the Log4j
 * appenders, and its directory is checked to stay inside the logs root. Files for that day are
 * then gathered: dated archives prefixed by the active file's name, plus the active file itself
 * for today only. One match is returned as is; several are packed into a temporary zip.
 */
package com.valdador.pwfl.config.logging;

import com.valdador.pwfl.administration.logs.dto.LogFileDownload;
import com.valdador.pwfl.administration.logs.dto.LogTypeDto;
import com.valdador.pwfl.administration.logs.exception.LogFileNotFoundException;
import com.valdador.pwfl.administration.logs.exception.LogTypeNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class Log4jLogFileResolver {

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

    private final Log4jLogTypeResolver logTypeResolver;
    private final LogDirectoryPathSupport logDirectoryPathSupport;
    private final MessageHelperBean messageHelper;

    /**
     * Resolves and validates the persisted Log4j file associated with the selected log type and date.
     *
     * @param logTypeName selected log type identifier
     * @param date selected calendar day
     * @return log file download descriptor
     */
    public LogFileDownload resolveLogFile(String logTypeName, LocalDate date) {
        // The lookup matches appender names ignoring case; unknown names fail with a localized
        // message.
        LogTypeDto logType = logTypeResolver.findLogTypeByName(logTypeName)
            .orElseThrow(() -> new LogTypeNotFoundException(messageHelper.getMessage("logs.logTypeNotFound",
                new Object[]{logTypeName})));

        // Task appender types carry no active file name and cannot be downloaded by day.
        if (logType.logFileName() == null) {
            throw new ServiceException(messageHelper.getMessage("logs.logTypeDownloadNotSupported",
                new Object[]{logTypeName}));
        }

        Path logsRoot = logDirectoryPathSupport.resolveLogsRoot();
        // directoryName comes from the configuration and may contain .., so after normalizing it
        // must still sit under the logs root. For example, root /var/logs with ../etc gives
        // /var/etc and is refused.
        Path typeDirectory = logsRoot.resolve(logType.directoryName()).normalize();
        if (!typeDirectory.startsWith(logsRoot)) {
            throw new ServiceException(messageHelper.getMessage("logs.invalidLogDirectoryPath"));
        }
        if (!Files.isDirectory(typeDirectory)) {
            throw new LogFileNotFoundException(buildNotFoundMessage(logTypeName, date));
        }

        // A future day can have no files, so it fails before the directory is listed.
        if (date.isAfter(LocalDate.now())) {
            throw new LogFileNotFoundException(buildNotFoundMessage(logTypeName, date));
        }

        List<Path> logFiles = collectLogFilesForDate(typeDirectory, logType, date);
        if (logFiles.isEmpty()) {
            throw new LogFileNotFoundException(buildNotFoundMessage(logTypeName, date));
        }

        // A single file is served directly under its own name, without zipping.
        if (logFiles.size() == 1) {
            Path logFile = logFiles.get(0);
            return new LogFileDownload(logFile.toFile(), logFile.getFileName().toString());
        }

        return bundleLogFiles(logFiles, logType, date);
    }

    /**
     * For any day other than today only rolled archives count. Today also includes the active
     * file, placed first, if it is a regular file inside the type directory.
     */
    private List<Path> collectLogFilesForDate(Path typeDirectory, LogTypeDto logType, LocalDate date) {
        List<Path> archivedFiles = findArchivedFiles(typeDirectory, logType, date);
        if (!date.equals(LocalDate.now())) {
            return archivedFiles;
        }

        Path currentLogFile = typeDirectory.resolve(logType.logFileName()).normalize();
        // The same containment check as for the directory keeps a configured file name with ..
        // from reaching outside.
        if (!currentLogFile.startsWith(typeDirectory) || !Files.isRegularFile(currentLogFile)) {
            return archivedFiles;
        }

        List<Path> logFiles = new ArrayList<>(archivedFiles.size() + 1);
        logFiles.add(currentLogFile);
        logFiles.addAll(archivedFiles);
        return logFiles;
    }

    private List<Path> findArchivedFiles(Path typeDirectory, LogTypeDto logType, LocalDate date) {
        // Archives match on prefix. For example, app.log with an ISO day gives app.log.yyyy-MM-dd,
        // which also matches app.log.yyyy-MM-dd-1.gz. Results are sorted by name so the order is
        // stable.
        String archivePrefix = logType.logFileName() + "." + DATE_FORMATTER.format(date);
        try (Stream<Path> files = Files.list(typeDirectory)) {
            return files
                .filter(Files::isRegularFile)
                .filter(path -> path.getFileName().toString().startsWith(archivePrefix))
                .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                .toList();
        } catch (Exception e) {
            throw new ServiceException(messageHelper.getMessage("logs.logFileSearchError"), e);
        }
    }

    private LogFileDownload bundleLogFiles(List<Path> logFiles, LogTypeDto logType, LocalDate date) {
        // Slashes in a nested directory name become dashes, so tasks/import gives
        // tasks-import-<day>.zip.
        String downloadFileName = logType.directoryName().replace('/', '-') + "-" + DATE_FORMATTER.format(date) + ".zip";
        File tempZip;
        try {
            tempZip = File.createTempFile("log-download-", ".zip");
        } catch (IOException e) {
            throw new ServiceException(messageHelper.getMessage("logs.logFileSearchError"), e);
        }

        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(
            new FileOutputStream(tempZip)))) {
            for (Path logFile : logFiles) {
                // Entries use bare file names; all listed files come from one directory, so names
                // cannot clash.
                ZipEntry zipEntry = new ZipEntry(logFile.getFileName().toString());
                zipOutputStream.putNextEntry(zipEntry);
                Files.copy(logFile, zipOutputStream);
                zipOutputStream.closeEntry();
            }
        } catch (Exception e) {
            // The partly written zip is deleted before the wrapped error is thrown, so no temp
            // file is left behind.
            tempZip.delete();
            throw new ServiceException(messageHelper.getMessage("logs.logFileSearchError"), e);
        }

        return new LogFileDownload(tempZip, downloadFileName, true);
    }

    private String buildNotFoundMessage(String logTypeName, LocalDate date) {
        return messageHelper.getMessage("logs.logFileNotFound",
            new Object[]{logTypeName, DATE_FORMATTER.format(date)});
    }
}
