/*
 * Imports directory DTOs after the device import, resolving each directory's device by name among
 * the devices that import returned. Each directory is matched by name against the stored
 * directories. A match is updated in override mode and returned either way. An unmatched one is
 * created, then read back by name. A second pass then links each newly created directory to its
 * root directory, chosen from everything imported here, so a root may appear anywhere in the
 * input.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.exception.DeviceNotFoundException;
import com.valdador.pwfl.archive.exception.NotEnoughSpaceOnDeviceException;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit.ElementType;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class ConfigurationImportDirectories {

    @Autowired
    private ArchiveStorageService storageService;

    @Transactional
    public List<Directory> importConfiguration(List<ConfigurationDtoDirectory> dirsDto, List<Device> importedDevices, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        List<Directory> importedDirs = new ArrayList<>();
        // Tracks only directories created in this call; only these get their root directory set.
        List<Directory> newDirs = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(dirsDto)) {
            List<Directory> dirsInBase = storageService.getAllDirectories();

            for (ConfigurationDtoDirectory dirDto : dirsDto) {
                Directory directory = ConfigurationDtoDirectoryConverter.convertToEntity(dirDto);

                // A DTO without a device keeps whatever device the converter produced.
                if (dirDto.getDevice() != null) {
                    Optional<Device> device = importedDevices.stream()
                            .filter(d -> d.getDeviceName().equals(dirDto.getDevice().getDeviceName()))
                            .findFirst();

                    // The device must come from the device import list, not from stored devices in
                    // general, so a directory naming an unimported device fails the import.
                    if (!device.isPresent()) {
                        throw new IllegalArgumentException("Device " + dirDto.getDevice().getDeviceName()
                                + " not exist in imported devices");
                    }

                    directory.setDevice(device.get());
                }

                // Read once before the loop, so directories created in this call are not matched
                // by later DTOs with the same name.
                Optional<Directory> dirInBase = dirsInBase.stream()
                        .filter(d -> d.getDirectoryName().equals(directory.getDirectoryName()))
                        .findAny();

                if (dirInBase.isPresent()) {
                    // Outside override mode an existing directory is neither changed nor audited,
                    // but it is still returned.
                    if (isOverrideMode) {
                        updateDirectory(dirInBase.get(), directory);
                        log.trace("[CONFIG TRANSFER] Directory {} updated", dirDto.getMetadata().getDisplayValue());
                        importAudit.addElement(ElementType.DIRECTORIES, directory.getDirectoryName());
                    }
                    importedDirs.add(dirInBase.get());
                } else {
                    try {
                        // Creation errors for a missing device or too little space become
                        // IllegalArgumentException, aborting the import.
                        storageService.createDirectory(directory);
                        log.trace("[CONFIG TRANSFER] Directory {} created", dirDto.getMetadata().getDisplayValue());

                    } catch (DeviceNotFoundException | NotEnoughSpaceOnDeviceException e) {
                        throw new IllegalArgumentException(e);
                    }
                    // Reading back by name makes the result hold the stored entity rather than the
                    // converted object passed to createDirectory.
                    Directory newDirectory = storageService.getDirectory(directory.getDirectoryName());
                    importedDirs.add(newDirectory);
                    newDirs.add(newDirectory);
                    importAudit.addElement(ElementType.DIRECTORIES, directory.getDirectoryName());
                }
            }
            // Runs after every directory is created, so a child listed before its root can still
            // be linked.
            importRootDir(importedDirs, newDirs, dirsDto);
        }
        return importedDirs;
    }

    /**
     * Only size, free space and threshold are copied; the device and root directory of the
     * existing directory stay unchanged.
     */
    private void updateDirectory(Directory existingDirectory, Directory directory) {
        existingDirectory.setDirectorySize(directory.getDirectorySize());
        existingDirectory.setDirectoryFreeSpace(directory.getDirectoryFreeSpace());
        existingDirectory.setDirectoryThreshold(directory.getDirectoryThreshold());
        storageService.updateDirectory(existingDirectory);
    }

    /**
     * For example, with new DTOs A (root B) and B (no root), the main loop creates A then B; this
     * pass sets A's root to B, sets B's root to null, and updates both.
     */
    private void importRootDir(List<Directory> importedDirectories, List<Directory> newDirectories,
            List<ConfigurationDtoDirectory> directoriesToImport) {
        for (Directory newDirectory : newDirectories) {
            // Each new directory's DTO is found again by directory name, the first match winning.
            ConfigurationDtoDirectory directoryToImport = directoriesToImport.stream()
                    .filter(directory -> directory.getDirectoryName().equals(newDirectory.getDirectoryName()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Directory " + newDirectory.getDirectoryName()
                            + " does not exist in imported directories"));
            if (directoryToImport.getRootDir() != null) {
                // The root can be an existing or a newly created directory, since
                // importedDirectories holds both.
                Optional<Directory> rootDir = importedDirectories.stream()
                        .filter(d -> d.getDirectoryName().equals(directoryToImport.getRootDir().getDirectoryName()))
                        .findFirst();
                if (rootDir.isEmpty())
                    throw new IllegalArgumentException("Directory " + directoryToImport.getRootDir().getDirectoryName()
                            + " does not exist in imported directories");
                newDirectory.setRootDir(rootDir.get());
            } else {
                // A null root is set explicitly, so a new directory without one in the DTO has no
                // root after import.
                newDirectory.setRootDir(null);
            }
            // Every new directory is saved once more here, even when it has no root.
            storageService.updateDirectory(newDirectory);
        }
    }

}
