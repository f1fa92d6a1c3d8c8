/*
 * Imports archive directories in two passes. The first pass converts each DTO and links it by name
 * to a device from the already imported devices. It then reuses a stored directory of the same
 * name or creates and audits a new one. The second pass, importRootDir, links directories to their
 * roots only once all directories are in the result list, so a root may come later in the input
 * than the directory that uses it. The result feeds the document class import, which looks
 * directories up in it by name.
 */
package com.valdador.pwfl.configuration.imports.archive;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.exception.DeviceNotFoundException;
import com.valdador.pwfl.archive.exception.NotEnoughSpaceOnDeviceException;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDirectoryConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportDirectories {

    @Autowired
    private ArchiveStorageService storageService;

    @Transactional
    public List<Directory> importConfiguration(List<ConfigurationDtoDirectory> dirsDto, List<Device> importedDevices,
                                               ConfigurationTransferAudit importAudit) {
        List<Directory> importedDirs = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(dirsDto)) {
            List<Directory> dirsInBase = storageService.getAllDirectories();
            for (ConfigurationDtoDirectory dirDto : dirsDto) {
                Directory directory = ConfigurationDtoDirectoryConverter.convertToEntity(dirDto);
                // A directory with a device needs that device in importedDevices, matched by name.
                // The stored devices are not searched, and a miss throws and aborts the whole
                // import.
                if (dirDto.getDevice() != null) {
                    Optional<Device> device = importedDevices.stream()
                            .filter(d -> d.getDeviceName().equals(dirDto.getDevice().getDeviceName())).findFirst();
                    if (!device.isPresent()) {
                        throw new IllegalArgumentException("Device " + dirDto.getDevice().getDeviceName()
                                + "not exist in imported devices");
                    }
                    directory.setDevice(device.get());
                }
                Optional<Directory> dirInBase = dirsInBase.stream()
                        .filter(d -> d.getDirectoryName().equals(directory.getDirectoryName())).findAny();
                // A stored directory of the same name is returned instead of the DTO's data.
                // Clearing the DTO flag here also makes importRootDir skip this DTO, so the stored
                // root link stays as it was.
                if (dirInBase.isPresent()) {
                    // existing directories are never overridden
                    dirDto.getMetadata().setCanBeOverride(false);
                    if (dirDto.getMetadata().isCanBeOverride()) {
                        dirInBase.get().setDirectorySize(directory.getDirectorySize());
                        dirInBase.get().setDirectoryFreeSpace(directory.getDirectoryFreeSpace());
                        dirInBase.get().setDirectoryThreshold(directory.getDirectoryThreshold());
                        dirInBase.get().setDevice(directory.getDevice());
                        storageService.updateDirectory(dirInBase.get());
                    }
                    importedDirs.add(dirInBase.get());
                    continue;
                }
                try {
                    // Both checked exceptions from createDirectory are rewrapped as
                    // IllegalArgumentException, which aborts the import.
                    storageService.createDirectory(directory);
                } catch (DeviceNotFoundException | NotEnoughSpaceOnDeviceException e) {
                    throw new IllegalArgumentException(e);
                }
                // The result holds the directory read back by name after creation, not the local
                // object.
                importedDirs.add(storageService.getDirectory(directory.getDirectoryName()));
                importAudit.addElement(ConfigurationTransferAudit.ElementType.DIRECTORIES, directory.getDirectoryName());
            }
            // Runs after the loop so that every root can be found in importedDirs.
            importRootDir(dirsDto, importedDirs);
        }
        return importedDirs;
    }

    /**
     * For each DTO still flagged overridable that names a root, finds both the directory and its
     * root in importedDirs by name, sets the link and saves it. For example, a DTO scans with root
     * archive gives scans the archive entity as its root. If either name is missing from the list,
     * it throws IllegalArgumentException.
     */
    private void importRootDir(List<ConfigurationDtoDirectory> dirsDto, List<Directory> importedDirs) {
        for (ConfigurationDtoDirectory dirDto : dirsDto) {
            if (dirDto.getMetadata().isCanBeOverride() && dirDto.getRootDir() != null) {
                Optional<Directory> directory = importedDirs.stream()
                        .filter(d -> d.getDirectoryName().equals(dirDto.getDirectoryName())).findFirst();
                if (!directory.isPresent()) {
                    throw new IllegalArgumentException("Directory " + dirDto.getDirectoryName()
                            + "not exist in imported directories");
                }
                Optional<Directory> rootDir = importedDirs.stream()
                        .filter(d -> d.getDirectoryName().equals(dirDto.getRootDir().getDirectoryName())).findFirst();
                if (!rootDir.isPresent()) {
                    throw new IllegalArgumentException("Directory " + dirDto.getRootDir().getDirectoryName()
                            + "not exist in imported directories");
                }
                directory.get().setRootDir(rootDir.get());
                storageService.updateDirectory(directory.get());
            }
        }
    }

}
