/*
 * Spring component that exports the archive's directories as configuration DTOs: it loads them
 * through the storage service, logs their names at trace level and hands the list to
 * ConfigurationDtoDirectoryConverter.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ConfigurationExportDirectories {

    @Autowired
    private ArchiveStorageService storageService;

    public List<ConfigurationDtoDirectory> exportConfiguration() {
        final List<Directory> dirs = storageService.getAllDirectories("device", "rootDir");
        // Names are joined with ", ", so directories A and B log as "A, B"; the string is built on
        // each call, even when trace logging is off.
        log.trace("[CONFIG TRANSFER] Groups {} loaded",
                dirs.stream()
                        .map(Directory::getDirectoryName)
                        .collect(Collectors.joining(", ")));

        return ConfigurationDtoDirectoryConverter.convertToDto(dirs);
    }

}
