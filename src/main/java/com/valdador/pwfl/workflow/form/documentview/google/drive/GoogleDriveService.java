package com.valdador.pwfl.workflow.form.documentview.google.drive;

import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveFileDoesNotExistException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveRemoveGrantsException;

import java.io.IOException;
import java.util.List;

/**
 * Editing of archive files in Google Drive: grants on the Drive copy, taking its content back as a new
 * version and removing the copy. Files are given by their archive id.
 */
public interface GoogleDriveService {

	void addGrantsToGoogleDriveFile(String userName, Long fileId, List<GoogleDriveFileGrantDto> grants)
			throws IOException, GoogleDriveRemoveGrantsException, GoogleDriveAddGrantsException, GoogleDriveFileDoesNotExistException;

	void removeGrantsFromGoogleDriveFile(Long fileId) throws GoogleDriveRemoveGrantsException, GoogleDriveFileDoesNotExistException;

	Long updateFileContentFromGoogleDrive(String userName, Long fileId, String processId, String activityId) throws Exception;

	void deleteFileFromGoogleDrive(Long fileId) throws IOException;

}
