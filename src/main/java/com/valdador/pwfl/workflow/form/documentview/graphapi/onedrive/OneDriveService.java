package com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive;

import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveFileNotExistsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveRemoveGrantsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Editing of archive files in OneDrive: grants on the OneDrive copy, taking its content back as a new
 * version, replacing and removing the copy. Files are given by their archive id.
 */
public interface OneDriveService {

	void addGrantsToOneDriveFile(String userName, Long fileId, List<OneDriveItemGrantDto> grants)
			throws IOException, OneDriveFileNotExistsException, OneDriveAddGrantsException, OneDriveRemoveGrantsException;

	void addGrantsToOneDriveFile(String userName, Long fileId, List<OneDriveItemGrantDto> grants, Boolean enableTrackChanges)
			throws IOException, OneDriveFileNotExistsException, OneDriveAddGrantsException, OneDriveRemoveGrantsException;

	void removeGrantsFromOneDriveFile(Long fileId) throws OneDriveFileNotExistsException, OneDriveRemoveGrantsException;

	Long updateFileContentFromOneDrive(String userName, Long fileId, String processId, String activityId) throws Exception;

	void changeFileOnOneDrive(Long fileId) throws IOException;

	void deleteFileFromOneDrive(Long fileId, boolean deleteGrantsFromDataBase) throws OneDriveFileNotExistsException;

	InputStream getOneDriveFileContent(Long fileId, OneDriveItemContentFormat format) throws IOException;

}
