/*
 * Exports archive directories as configuration DTOs by reading them from the storage service and
 * passing the list unchanged to the directory converter.
 */
package com.valdador.pwfl.configuration.exports.archive;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDirectoryConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportDirectories {

    @Autowired
    private ArchiveStorageService storageService;

    public List<ConfigurationDtoDirectory> exportConfiguration() {
        // The names "device" and "rootDir" go to the storage service as given, and no sorting
        // follows.
        List<Directory> dirs = storageService.getAllDirectories("device", "rootDir");

        return ConfigurationDtoDirectoryConverter.convertToDto(dirs);
    }
}
