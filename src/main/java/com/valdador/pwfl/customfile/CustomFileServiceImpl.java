/*
 * Manages custom files as DAO entities, each paired with a disk file under a data directory. The
 * data directory is derived from the plusworkflow.home setting, and the entity's physical file
 * name locates the file inside it. getFile joins the entity and its disk file into a
 * CustomFileImpl. createNewFile saves the entity and then creates an empty disk file. deleteFile
 * removes the entity and then its disk file. Methods run in transactions, so an unchecked
 * ServiceException thrown after a DAO change rolls that change back under Spring's default rules.
 */
package com.valdador.pwfl.customfile;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.customfile.dao.CustomFileDao;
import com.valdador.pwfl.customfile.dao.CustomFileEntity;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(CustomFileService.class)
public class CustomFileServiceImpl implements CustomFileService {

	/**
	 * Computed once per instance as an absolute path; for example, a home of /opt/pw gives
	 * /opt/pw/data/customfiles.
	 */
	private Path DATA_PATH = Paths.get(Environment.get("plusworkflow.home"), "data", "customfiles").toAbsolutePath();

	@Autowired
	private CustomFileDao dao;

	@Transactional
	@Override
	public CustomFile getFile(Long id) {

		CustomFileEntity entity = dao.get(id);

		File diskFile = DATA_PATH.resolve(entity.getPhysicalFileName()).toFile();

		return new CustomFileImpl(entity.getId(), entity.getFileName(), entity.getCreationDate(), diskFile);
	}

	@Transactional
	@Override
	public Long createNewFile(String fileName) {
		Long id = dao.save(new CustomFileEntity(fileName));

		// The entity is reloaded after saving because the physical file name used for the disk
		// path is read from the stored entity.
		CustomFileEntity entity = dao.get(id);

		try {
			// createDirectories does nothing if the directory already exists, so repeated calls
			// are harmless.
			Files.createDirectories(DATA_PATH);
			// Writing an empty byte array creates a zero-length file, or truncates one that is
			// already at that path.
			Files.write(DATA_PATH.resolve(entity.getPhysicalFileName()), new byte[] {});
			return id;
		} catch (IOException e) {
			throw new ServiceException(
					String.format("Failed to create custom file \"%s\" with id %d", entity.getFileName(), entity.getId()), e);
		}
	}

	@Transactional
	@Override
	public void deleteFile(Long id) {
		CustomFileEntity fileEntity = dao.get(id);
		try {
			dao.delete(fileEntity);
			// deleteIfExists tolerates a disk file that is already gone. An IOException here is
			// rethrown as ServiceException, which undoes the entity delete in the same
			// transaction.
			Files.deleteIfExists(DATA_PATH.resolve(fileEntity.getPhysicalFileName()));
		} catch (IOException e) {
			throw new ServiceException(String.format("Failed to remove custom file \"%s\" with path name \"%s\"",
					fileEntity.getFileName(), fileEntity.getPhysicalFileName()), e);
		}
	}

	@Transactional
	public boolean exists(Long id) {
		return dao.get(id) != null;
	}

	@Transactional
	public void changeFileName(Long id, String fileName) {
		dao.get(id).setFileName(fileName);
	}

}
