/*
 * Public GoogleDriveService registered through @Provides: each method loads the archive file by id
 * through FileService and hands it to the internal Drive service, which does the Drive and
 * grant-table work.
 */
package com.valdador.pwfl.google.drive.service;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveService;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveFileDoesNotExistException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveRemoveGrantsException;

import java.io.IOException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Provides(GoogleDriveService.class)
@Service
@AllArgsConstructor(onConstructor = @__({ @Autowired}))
@Slf4j
public class GoogleDriveServiceImpl implements GoogleDriveService {
    private final GoogleDriveInternalService googleDriveInternalService;
    private final FileService fileService;

    @Override
    public void addGrantsToGoogleDriveFile(final String userName,
                                           final Long fileId,
                                           final List<GoogleDriveFileGrantDto> grants
    ) throws IOException, GoogleDriveRemoveGrantsException, GoogleDriveAddGrantsException, GoogleDriveFileDoesNotExistException {
        // Grants are applied before the file is checked out to the user, so if granting throws,
        // the file is not checked out.
        WfFile file = fileService.getFile(fileId);
        googleDriveInternalService.addGrantsToGoogleDriveFile(file, grants);
        /*
        Add grants to google Docs (for file with google docs id) and to database.
         */
        fileService.checkOut(fileId, userName);
    }

    @Override
    public void removeGrantsFromGoogleDriveFile(final Long fileId) throws GoogleDriveRemoveGrantsException, GoogleDriveFileDoesNotExistException {
        WfFile file = fileService.getFile(fileId);
        googleDriveInternalService.removeGrantsFromGoogleDriveFile(file);
    }

    @Override
    @Transactional
    public Long updateFileContentFromGoogleDrive(final String userName,
                                                 final Long fileId,
                                                 final String processId,
                                                 final String activityId) throws Exception {
        WfFile file = fileService.getFile(fileId);
        return googleDriveInternalService.updateFileContentFromGoogleDrive(file, processId, activityId, userName);
    }

    @Override
    public void deleteFileFromGoogleDrive(final Long fileId) throws IOException {
        WfFile file = fileService.getFile(fileId);
        googleDriveInternalService.deleteFileFromGoogleDrive(file);
    }
}
