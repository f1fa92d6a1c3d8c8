package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.exception.DeviceNotExistOnDiskException;
import com.valdador.pwfl.archive.exception.DeviceNotFoundException;
import com.valdador.pwfl.archive.exception.NotEnoughSpaceOnDeviceException;

import java.util.List;

/**
 * Storage of the archive: devices (folders on disk) and the directories on them that document
 * classes keep their files in.
 */
public interface ArchiveStorageService {

	void createDevice(Device device) throws DeviceNotExistOnDiskException;

	void createDirectory(Directory directory) throws DeviceNotFoundException, NotEnoughSpaceOnDeviceException;

	String getDirectoryPath(Directory directory);

	String resolveDirectoryPath(Directory directory, WfFile wfFile);

	Directory getDirectory(String name, String... joins);

	List<Device> getAllDevices(String... joins);

	List<Directory> getAllDirectories(String... joins);

	void updateDevice(Device device);

	void updateDirectory(Directory directory);
}
