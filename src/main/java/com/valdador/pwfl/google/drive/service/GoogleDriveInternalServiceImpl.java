/*
 * Keeps archive files (WfFile) mirrored on Google Drive. It uploads a file's content, records the
 * returned Drive id on the file record, keeps sharing grants in step on Drive and in a grants
 * table, and brings edited content back as a new checked-in version. The Drive id on WfFile is the
 * shared state: blank means the file is not on Drive, and the methods branch on it, either
 * uploading or refusing. A link either opens the file to anyone for a limited time, with
 * background tasks that later withdraw that access, or grants the logged-in user write access.
 */
package com.valdador.pwfl.google.drive.service;

import com.valdador.pwfl.administration.application.googledrive.GoogleDriveApplication;
import com.valdador.pwfl.administration.application.googledrive.GoogleDriveApplicationService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.google.drive.GoogleDriveApi;
import com.valdador.pwfl.google.drive.dao.GoogleDriveFileGrandDao;
import com.valdador.pwfl.google.drive.domain.GoogleDriveFileGrant;
import com.valdador.pwfl.google.drive.exceptions.DefaultGoogleDriveApplicationNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.TempFile;
import com.valdador.pwfl.util.ThreadPoolExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileContentFormat;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantType;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveFileDoesNotExistException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveRemoveGrantsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor(onConstructor = @__({ @Autowired}))
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Slf4j
@Service
public class GoogleDriveInternalServiceImpl implements GoogleDriveInternalService {
    // 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes: how long a freshly added anyone grant lives
    // before the background task removes it.
    private static final int DELETE_ANYONE_GRANT_DELAY = 30*60*1000;
    // 1,805,000 ms, five seconds after the anyone grant is removed, so the delayed deletion check
    // runs once that grant should already be gone.
    private static final int DELETE_FILE_DELAY = DELETE_ANYONE_GRANT_DELAY + 5*1000;

    GoogleDriveApi googleDriveApi;
    FileService fileService;
    GoogleDriveFileGrandDao googleDriveFileGrandDao;
    MessageHelperBean messageHelper;
    GoogleDriveApplicationService googleDriveApplicationService;
    UserService userService;

    @Override
    public String uploadFileToGoogleDrive(final WfFile file) throws IOException {
        // Uploads only when no Drive id is recorded; otherwise the existing id is returned without
        // re-uploading, and the success message is logged in both cases.
        String googleDriveFileId = file.getGoogleDriveFileId();
        if (StringUtils.isBlank(googleDriveFileId)) {
            googleDriveFileId  = uploadFile(file);
            file.setGoogleDriveFileId(googleDriveFileId);
            // Persisting the id lets later calls reuse the Drive copy instead of uploading again.
            fileService.updateFile(file);
        }
        log.debug("Upload file (id = {}) to google Docs success", file.getId());

        return googleDriveFileId;
    }

    @Override
    public void deleteFileFromGoogleDrive(final WfFile file) throws IOException {
        // Precondition: the file must already be on Drive, otherwise a ServiceException is thrown
        // and nothing changes.
        if (StringUtils.isBlank(file.getGoogleDriveFileId())) {
            String errorMsg = "Cannot delete file from google Docs. File id=" + file.getId() + " because googleDriveFileId is blank";
            log.error(errorMsg);
            throw new ServiceException(errorMsg);
        }
        // The Drive copy is deleted first; if that throws IOException, the stored id and the grant
        // rows are left untouched.
        googleDriveApi.deleteFileFromGoogleDrive(file.getGoogleDriveFileId());
        file.setGoogleDriveFileId(null);
        fileService.updateFile(file);
        removeGoogleDriveGrantsFromBase(file);
        log.debug("Google Docs file and database grants deleted for file (id = {}) success", file.getId());
    }

    @Override
    public void removeGoogleDriveGrantsFromBase(final WfFile file) {
        // Only the database rows are removed; permissions on the Drive copy are not touched here.
        googleDriveFileGrandDao.removeFileGrants(file);
    }

    @Override
    public List<GoogleDriveFileGrantDto> getGrantsOtherThanAnyoneFromGoogleDriveFile(final WfFile file) {
        // Anyone grants are excluded, and each remaining row is reduced to its type and email, so
        // sendInvitation is not set on the returned DTOs.
        return googleDriveFileGrandDao.getGrantsOtherThanAnyoneForFile(file).stream()
                .map(grant -> GoogleDriveFileGrantDto.builder()
                        .type(grant.getType())
                        .email(grant.getEmail())
                        .build())
                .collect(Collectors.toList());
    }

    @Override
    public void addGrantsToGoogleDriveFile(WfFile file, List<GoogleDriveFileGrantDto> grants) throws IOException, GoogleDriveRemoveGrantsException, GoogleDriveFileDoesNotExistException, GoogleDriveAddGrantsException {
        String googleDriveFileId = file.getGoogleDriveFileId();
        if (StringUtils.isBlank(googleDriveFileId)) {
            // This upload also stores the id on the file, so the removal call below finds a
            // non-blank id.
            googleDriveFileId  = uploadFileToGoogleDrive(file);
        }
        // Existing grants are cleared first, so the given list replaces whatever was shared before
        // rather than adding to it.
        removeGrantsFromGoogleDriveFile(file);
        try {
            googleDriveApi.addGrants(googleDriveFileId, grants);
            googleDriveFileGrandDao.addGrantsForFile(file, grants);
            log.debug("Add grants to google Docs and database for file (id = {}) success", file.getId());
        } catch (GoogleDriveAddGrantsException e) {
            removeGrantsFromGoogleDriveFile(file);
            throw e;
        }
    }

    @Override
    public void removeGrantsFromGoogleDriveFile(WfFile file) throws GoogleDriveFileDoesNotExistException, GoogleDriveRemoveGrantsException {
        String googleDriveFileId = file.getGoogleDriveFileId();
        if (StringUtils.isBlank(googleDriveFileId)) {
            throw new GoogleDriveFileDoesNotExistException(file.getId());
        }
        googleDriveApi.removeGrants(googleDriveFileId);
        // Non-anyone grants are only deactivated and their rows stay, while the anyone grant row
        // is deleted outright.
        googleDriveFileGrandDao.deactivateFileGrants(file);
        googleDriveFileGrandDao.removeFileAnyoneGrant(file);
        log.debug("Removed google Docs grants and anyone grant from base and deactivated other grants from database for file (id = {}) success", file.getId());
    }

    @Override
    @Transactional
    public Long updateFileContentFromGoogleDrive(WfFile file,
                                                 String processId,
                                                 String activityId,
                                                 String userName) throws Exception {
        if (StringUtils.isBlank(file.getGoogleDriveFileId())) {
            throw new Exception("The file is not located on Google Docs. The file is placed on Google Docs when the first permissions are granted");
        }

        // The new version keeps the old file's name and description and takes user, process and
        // activity from the caller.
        DocumentDefinition definition = new DocumentDefinition();
        definition.setFileName(file.getFileName());
        definition.setDescription(file.getDescription());
        definition.setUserName(userName);
        definition.setProcessId(processId);
        definition.setActivityId(activityId);
        // The stream is closed when this block exits, so checkIn reads the whole content within
        // the call.
        try (InputStream googleDriveFileContentInputStream = googleDriveApi.getFileContent(file.getGoogleDriveFileId())) {
            definition.setInputStream(googleDriveFileContentInputStream);
            // checkIn returns the id of the new version created from the Drive content.
            Long newFileId = fileService.checkIn(definition, file.getId(), messageHelper.getMessage("file_updated_from_google_drive"));
            // Moves the Drive link and grant rows to the new version; with @Transactional, a
            // failure here rolls the database changes back together with the check-in.
            rewriteGoogleDriveFileIdAndDatabaseGrantsToNewFile(file, newFileId);
            return newFileId;
        }
    }

    @Override
    public InputStream convertFileByGoogleDrive(final String sourceFilePath, final GoogleDriveFileContentFormat format) throws IOException {
        log.debug("Converting file {} by google Docs to format {}", sourceFilePath, format);
        // Passes the path and target format straight to the API; the caller must close the
        // returned stream.
        return googleDriveApi.getFileContentConverted(sourceFilePath, format);
    }

    @Override
    @Transactional
    public String generateGoogleDriveFileLink(WfFile file) throws IOException,
            GoogleDriveAddGrantsException, GoogleDriveRemoveGrantsException, GoogleDriveFileDoesNotExistException {
        // Read before any upload, so a missing default configuration throws before anything is
        // sent to Drive.
        boolean displayWithoutGrants = isDisplayWithoutGrantsEnabled();
        String googleDriveFileId = file.getGoogleDriveFileId();

        if (StringUtils.isBlank(googleDriveFileId)) {
            googleDriveFileId = uploadFile(file);
            file.setGoogleDriveFileId(googleDriveFileId);
            fileService.updateFile(file);
            // Example: with display-without-grants on, the file becomes public, the grant is
            // withdrawn after 30 minutes, and at 30 minutes 5 seconds the Drive copy is deleted
            // unless explicit grants exist by then.
            if (displayWithoutGrants) {
                googleDriveApi.addAnyoneGrant(googleDriveFileId);
                googleDriveFileGrandDao.addAnyoneGrantForFile(file);
                log.debug("File upload to google Docs and anyone grant add to google Docs and database for file (id = {}) success", file.getId());
                if (StringUtils.isNotBlank(googleDriveFileId)) {
                    // Both tasks take only the file id and reload the record when they wake, so
                    // they act on the state at that time.
                    ThreadPoolExecutor.submit(() -> deleteAnyoneGrantWithDelay(file.getId()));
                    ThreadPoolExecutor.submit(() -> deleteFileFromGoogleDriveWithDelay(file.getId()));
                }
            } else  {
                // Without public display, the logged-in user gets write access with no invitation
                // sent; the grant is recorded in the database by addGrantsToGoogleDriveFile.
                String fileOwnerName = SessionUtils.getLoggedUserNameOrUnknown();
                String fileOwnerEmail = userService.getUser(fileOwnerName).getEmail();
                final GoogleDriveFileGrantDto fileOwnerGrant = GoogleDriveFileGrantDto.builder()
                        .email(fileOwnerEmail)
                        .type(GoogleDriveFileGrantType.WRITE)
                        .sendInvitation(false)
                        .build();
                addGrantsToGoogleDriveFile(file, List.of(fileOwnerGrant));
                log.debug("File upload to google Docs for file (id = {}) success", file.getId());
            }
        } else if (displayWithoutGrants) {
            // For a file already on Drive, an anyone grant is added only if none is recorded, and
            // only the grant removal is scheduled, not deletion of the Drive copy.
            Optional<GoogleDriveFileGrant> anyoneGrant = googleDriveFileGrandDao.getAnyoneGrantForFile(file);
            if (anyoneGrant.isEmpty()) {
                googleDriveApi.addAnyoneGrant(googleDriveFileId);
                googleDriveFileGrandDao.addAnyoneGrantForFile(file);
                log.debug("Anyone grant add to google Docs and database for file (id = {}) success", file.getId());
                ThreadPoolExecutor.submit(() -> deleteAnyoneGrantWithDelay(file.getId()));
            }
        }

        if (StringUtils.isNotBlank(googleDriveFileId)) {
            return googleDriveApi.generateGoogleDriveFileLink(googleDriveFileId, file.getFileName());
        }
        // Reached only when no Drive id could be obtained; callers get an empty string rather than
        // a link.
        return "";
    }

    private boolean isDisplayWithoutGrantsEnabled() {
        // Throws DefaultGoogleDriveApplicationNotFoundException with a localized message when no
        // default Drive application is configured.
        GoogleDriveApplication application = googleDriveApplicationService.findDefaultConfiguration()
                .orElseThrow(() -> new DefaultGoogleDriveApplicationNotFoundException(messageHelper.getMessage("google_drive_default_application_not_found")));
        return application.isDisplayWithoutGrants();
    }

    private String uploadFile(final WfFile wfFile) throws IOException {
        File file = new File(wfFile.getFullPath());
        String googleDriveFileId;

        // Plain files are uploaded straight from the archive path; compressed or encrypted ones
        // are first restored to a temporary file.
        if (!wfFile.isCompressed() && !wfFile.isEncrypted()) {
            googleDriveFileId = googleDriveApi.uploadFile(file);
        } else {
            file = decryptAndUnCompressFile(file, wfFile);
            try {
                googleDriveFileId = googleDriveApi.uploadFile(file);
            } finally {
                // The temporary copy is deleted even when the upload throws; the result of delete
                // is ignored.
                file.delete();
            }
        }

        return googleDriveFileId;
    }

    private void rewriteGoogleDriveFileIdAndDatabaseGrantsToNewFile(WfFile oldFile, Long newFileId) {
        // The new version takes over the Drive id and the old record is cleared, so only one
        // record points at the Drive copy.
        WfFile newFile = fileService.getFile(newFileId);
        newFile.setGoogleDriveFileId(oldFile.getGoogleDriveFileId());
        fileService.updateFile(newFile);
        oldFile.setGoogleDriveFileId(null);
        fileService.updateFile(oldFile);
        List<GoogleDriveFileGrant> oldFileGrants = googleDriveFileGrandDao.getByFile(oldFile);
        // Every grant row of the old file is repointed, including deactivated ones and the anyone
        // grant.
        oldFileGrants.forEach(grant -> {
            grant.setFile(newFile);
            googleDriveFileGrandDao.update(grant);
        });
    }

    private File decryptAndUnCompressFile(File file, WfFile wfFile) {
        InputStream fis = null;
        OutputStream fos = null;
        TempFile tempFile = null;
        try {
            fis = new FileInputStream(file);
            // The raw stream is wrapped first by uncompression and then by decryption, and is read
            // through both in that order.
            fis = ZipArchiverManager.uncompress(fis, wfFile);
            fis = CipherManager.decryptFile(fis, wfFile);
            // The temporary file keeps the extension of the original file name.
            tempFile = new TempFile(FilenameUtils.getExtension(wfFile.getFileName()));
            fos = new FileOutputStream(tempFile.getFile());
            IOUtils.copy(fis, fos);
            return tempFile.getFile();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if(tempFile != null)
                tempFile.delete();
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
        throw new ServiceException("Błąd podczas dekompresji lub deszyfrowania pliku przed wrzuceniem do Google Docs dla file id = " + wfFile.getId());
    }

    private boolean deleteAnyoneGrantWithDelay(Long fileId) throws InterruptedException, GoogleDriveRemoveGrantsException {
        // Runs on a pool thread and blocks it for the whole delay.
        Thread.sleep(DELETE_ANYONE_GRANT_DELAY);
        WfFile file = fileService.getFile(fileId);
        // A blank id means the Drive copy was deleted or moved to a newer version meanwhile, so
        // there is nothing to remove.
        if (StringUtils.isBlank(file.getGoogleDriveFileId())) {
            return true;
        }
        googleDriveApi.removeAnyoneGrant(file.getGoogleDriveFileId());
        googleDriveFileGrandDao.removeFileAnyoneGrant(file);
        log.debug("Anyone grants deleted from Google Docs and database with delay for fileId = {}", fileId);
        return true;
    }

    private boolean deleteFileFromGoogleDriveWithDelay(Long fileId) throws InterruptedException, IOException  {
        Thread.sleep(DELETE_FILE_DELAY);
        WfFile file = fileService.getFile(fileId);
        if (StringUtils.isBlank(file.getGoogleDriveFileId())) {
            return true;
        }
        // The Drive copy is kept while any explicit, non-anyone grant exists, so users given
        // access keep it after the public window closes.
        if (googleDriveFileGrandDao.getGrantsOtherThanAnyoneForFile(file).isEmpty()) {
            googleDriveApi.deleteFileFromGoogleDrive(file.getGoogleDriveFileId());
            file.setGoogleDriveFileId(null);
            fileService.updateFile(file);
            log.debug("File deleted from Google Docs with delay for fileId = {}", fileId);
        }
        return true;
    }
}
