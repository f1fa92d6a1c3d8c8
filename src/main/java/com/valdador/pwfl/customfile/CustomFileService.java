package com.valdador.pwfl.customfile;

/**
 * Creates, reads and deletes the system's custom files.
 */
public interface CustomFileService {

	CustomFile getFile(Long id);

	/**
	 * Creates an empty file with the given name; returns its id.
	 */
	Long createNewFile(String fileName);

	void deleteFile(Long id);
}
