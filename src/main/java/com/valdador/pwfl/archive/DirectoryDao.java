package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * DAO for archive directories keyed by their Long id.
 */
public interface DirectoryDao extends EditableDao<Directory, Long> {

	Boolean directoryWithNameAlreadyExists(Directory directory);

	List<Directory> getDirectoriesForDevice(Long deviceId, String... joins);
}
