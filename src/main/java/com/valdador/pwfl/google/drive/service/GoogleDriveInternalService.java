package com.valdador.pwfl.google.drive.service;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileContentFormat;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveFileDoesNotExistException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveRemoveGrantsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Operations that keep files on Google Drive and the grant rows stored for them in sync.
 */
public interface GoogleDriveInternalService {

    /**
     * Adds new file to Google Drive and returns it's ID.
     *
     * @param wfFile file to upload
     * @return ID of uploaded file in Google Drive
     */
    String uploadFileToGoogleDrive(WfFile wfFile) throws IOException;

    /**
     * Removes file from Google Drive.
     *
     * @param wfFile file to remove from Google Drive
     */
    void deleteFileFromGoogleDrive(WfFile wfFile) throws IOException;

    /**
     * Returns grants of the Google Drive file as collection of {@link GoogleDriveFileGrantDto}
     * without grant of type ANYONE.
     *
     * @param file Google Drive {@link WfFile}
     * @return - collection of {@link GoogleDriveFileGrantDto}
     */
    List<GoogleDriveFileGrantDto> getGrantsOtherThanAnyoneFromGoogleDriveFile(WfFile file);

    /**
     * Adds {@link GoogleDriveFileGrantDto} to Google Drive file. If entity already exists in base, updates it data.
     *
     * @param file Google Drive {@link WfFile} to which new grants will be added
     * @param grants set of {@link GoogleDriveFileGrantDto} to add to Google Drive file.
     */
    void addGrantsToGoogleDriveFile(WfFile file, List<GoogleDriveFileGrantDto> grants) throws IOException, GoogleDriveFileDoesNotExistException, GoogleDriveAddGrantsException, GoogleDriveRemoveGrantsException;

    /**
     * Removes {@link GoogleDriveFileGrantDto} from Google Drive file and deactivates it in base.
     *
     * @param file Google Drive {@link WfFile}
     */
    void removeGrantsFromGoogleDriveFile(WfFile file) throws GoogleDriveFileDoesNotExistException, GoogleDriveRemoveGrantsException;

    /**
     * Generates readable link address to given Google Drive {@link WfFile}
     *
     * @param file Google Drive {@link WfFile}
     * @return link to the Google Drive file
     */
    String generateGoogleDriveFileLink(WfFile file) throws IOException, GoogleDriveAddGrantsException, GoogleDriveRemoveGrantsException, GoogleDriveFileDoesNotExistException;

    /**
     * Updates content of file from google drive in xpdl variable (in the same format that extension is pointing)
     *
     * @param file    Google Drive {@link WfFile}
     * @param userName user the new version is checked in as
     * @return id of new file
     * @throws IOException                 when problem with given file occurs
     */
    Long updateFileContentFromGoogleDrive(WfFile file, String processId, String activityId, String userName) throws Exception;

    /**
     * Converts the local file at the given path to given format through Google Drive.
     */
    InputStream convertFileByGoogleDrive(String sourceFilePath, GoogleDriveFileContentFormat format) throws IOException;

    /**
     * Removes grants of given file from database.
     */
    void removeGoogleDriveGrantsFromBase(WfFile file);


}
