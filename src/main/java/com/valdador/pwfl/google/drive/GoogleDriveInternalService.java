/*
 * Declares the operations that mirror an archived file on Google Drive. These are uploading and
 * deleting the remote copy, replacing or clearing who may access it, and producing a view link.
 * Other operations pull edited content back into the archive and convert a file to another format
 * through Drive.
 */
package com.valdador.pwfl.google.drive;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileContentFormat;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveFileDoesNotExistException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveRemoveGrantsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface GoogleDriveInternalService {

    String uploadFileToGoogleDrive(WfFile file) throws IOException;

    void deleteFileFromGoogleDrive(WfFile file) throws IOException;

    /**
     * Returns only the named grants, leaving out the grant that opens the file to anyone.
     */
    List<GoogleDriveFileGrantDto> getGrantsOtherThanAnyoneFromGoogleDriveFile(WfFile file);

    void addGrantsToGoogleDriveFile(WfFile file, List<GoogleDriveFileGrantDto> grants) throws IOException,
                                                                                       GoogleDriveFileDoesNotExistException, GoogleDriveAddGrantsException, GoogleDriveRemoveGrantsException;

    void removeGrantsFromGoogleDriveFile(WfFile file) throws GoogleDriveFileDoesNotExistException, GoogleDriveRemoveGrantsException;

    String generateGoogleDriveFileLink(WfFile file) throws IOException,
            GoogleDriveAddGrantsException, GoogleDriveRemoveGrantsException, GoogleDriveFileDoesNotExistException;

    /**
     * Returns the id of the new archived version created from the Drive content.
     */
    Long updateFileContentFromGoogleDrive(WfFile file, String processId, String activityId, String userName) throws Exception;

    /**
     * Takes a filesystem path rather than an archived file.
     */
    InputStream convertFileByGoogleDrive(String sourceFilePath, GoogleDriveFileContentFormat format) throws IOException;
}
