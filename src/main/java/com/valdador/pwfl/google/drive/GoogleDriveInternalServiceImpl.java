/*
 * Keeps archived files mirrored on Drive by combining the remote API, the archive file service and
 * a grant table that records granted access. The Drive id stored on WfFile is the shared state:
 * blank means the file is not on Drive. Most file-based methods check that id first and then
 * either upload on demand or refuse. Link generation uploads lazily and opens the file to anyone.
 * It then schedules background tasks that later reload the file by id, revoke that public access
 * and, when nobody holds a named grant, delete the remote copy.
 */
package com.valdador.pwfl.google.drive;

import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.google.drive.dao.GoogleDriveFileGrandDao;
import com.valdador.pwfl.google.drive.domain.GoogleDriveFileGrant;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.ThreadPoolExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileContentFormat;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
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

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class GoogleDriveInternalServiceImpl implements GoogleDriveInternalService {

    /**
     * Both delays are in milliseconds, and 1800000 ms is 30 minutes. File deletion waits 5000 ms
     * longer, so it wakes 5 seconds after the anyone-grant removal submitted at the same moment.
     */
    private final int DELETE_ANYONE_GRANT_DELAY = 1800000; // 30min
    private final int DELETE_FILE_DELAY = 1805000; // 30min 5s

    private final GoogleDriveApi googleDriveApi;
    private final FileService fileService;
    private final GoogleDriveFileGrandDao googleDriveFileGrandDao;
    private final UserFinder userFinder;
    private final MessageHelperBean messageHelper;

    @Override
    public String uploadFileToGoogleDrive(WfFile file) throws IOException {
        // A file that already has a Drive id is not uploaded again, and its stored id is returned.
        // Otherwise the new id is written to the entity and persisted before returning.
        String googleDriveFileId = file.getGoogleDriveFileId();
        if (StringUtils.isBlank(googleDriveFileId)) {
            googleDriveFileId = uploadFile(file);
            file.setGoogleDriveFileId(googleDriveFileId);
            fileService.updateFile(file);
        }

        log.debug("Upload file (id = {}) to google drive success", file.getId());
        return googleDriveFileId;
    }

    @Override
    public void deleteFileFromGoogleDrive(WfFile file) throws IOException {
        // A blank id is an error here, whereas upload treats a blank id as its cue to act.
        if (StringUtils.isBlank(file.getGoogleDriveFileId())) {
            String errorMsg = "Cannot delete file from google drive. File id=" + file.getId() + " because googleDriveFileId is blank";
            log.error(errorMsg);
            throw new ServiceException(errorMsg);
        }
        googleDriveApi.deleteFileFromGoogleDrive(file.getGoogleDriveFileId());
        // The id is cleared and the grant rows removed only after the remote delete returns. If
        // that call throws, the database still holds the id.
        file.setGoogleDriveFileId(null);
        fileService.updateFile(file);
        googleDriveFileGrandDao.removeFileGrants(file);
        log.debug("Google drive file and database grants deleted for file (id = {}) success", file.getId());
    }

    @Override
    public List<GoogleDriveFileGrantDto> getGrantsOtherThanAnyoneFromGoogleDriveFile(WfFile file) {
        // Reads only the grant table, with no Drive call, and reduces each grant to its type and
        // email.
        return googleDriveFileGrandDao.getGrantsOtherThanAnyoneForFile(file).stream()
                .map(grant -> GoogleDriveFileGrantDto.builder()
                        .type(grant.getType())
                        .email(grant.getEmail())
                        .build())
                .collect(Collectors.toList());
    }

    @Override
    public void addGrantsToGoogleDriveFile(WfFile file, List<GoogleDriveFileGrantDto> grants) throws IOException,
                                  GoogleDriveRemoveGrantsException, GoogleDriveFileDoesNotExistException, GoogleDriveAddGrantsException {
        String googleDriveFileId = file.getGoogleDriveFileId();
        // The upload must come first because removeGrantsFromGoogleDriveFile throws on a blank id.
        // uploadFileToGoogleDrive sets the id on this same object, so that later call sees it.
        if (StringUtils.isBlank(googleDriveFileId)) {
            googleDriveFileId = uploadFileToGoogleDrive(file);
        }
        // Clearing first makes the passed list replace the file's access rather than extend it.
        // The anyone grant row is dropped as well.
        removeGrantsFromGoogleDriveFile(file);
        try {
            googleDriveApi.addGrants(googleDriveFileId, grants);
            googleDriveFileGrandDao.addGrantsForFile(file, grants);
            log.debug("Add grants to google drive and database for file (id = {}) success", file.getId());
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
        // Remote grants are removed first. Named grant rows are then deactivated but kept, while
        // the anyone grant row is deleted.
        googleDriveApi.removeGrants(googleDriveFileId);
        googleDriveFileGrandDao.deactivateFileGrants(file);
        googleDriveFileGrandDao.removeFileAnyoneGrant(file);
        log.debug("Removed google drive grants and anyone grant from base and deactivated other grants from database for file (id = {}) success", file.getId());
    }

    @Override
    @Transactional
    public Long updateFileContentFromGoogleDrive(WfFile file, String processId, String activityId, String userName) throws Exception {
        // Content can be pulled back only for a file already placed on Drive.
        if (StringUtils.isBlank(file.getGoogleDriveFileId())) {
            throw new Exception("The file is not located on Google Drive. The file is placed on Google Drive when the first permissions are granted");
        }

        DocumentDefinition definition = new DocumentDefinition();
        definition.setFileName(file.getFileName());
        definition.setDescription(file.getDescription());
        definition.setUserName(userName);
        definition.setProcessId(processId);
        definition.setActivityId(activityId);

        // The try block closes the Drive stream only after checkIn returns, so checkIn reads the
        // stream while it is still open.
        try (InputStream googleDriveFileContentInputStream = googleDriveApi.getFileContent(file.getGoogleDriveFileId())) {
            definition.setInputStream(googleDriveFileContentInputStream);

            // checkIn stores a new version and returns its id. The Drive id and grants then move
            // to that version within this transaction.
            Long newFileId = fileService.checkIn(definition, file.getId(), messageHelper.getMessage("file_updated_from_google_drive"));
            rewriteGoogleDriveFileIdAndDatabaseGrantsToNewFile(file, newFileId);
            return newFileId;
        }
    }

    @Override
    public InputStream convertFileByGoogleDrive(String sourceFilePath, GoogleDriveFileContentFormat format) throws IOException {
        return googleDriveApi.getFileContentConverted(sourceFilePath, format);
    }

    @Override
    public String generateGoogleDriveFileLink(WfFile file) throws IOException, GoogleDriveAddGrantsException,
                                                               GoogleDriveRemoveGrantsException, GoogleDriveFileDoesNotExistException {
        String googleDriveFileId = file.getGoogleDriveFileId();
        if (StringUtils.isBlank(googleDriveFileId)) {
            // On the first link request, the file is uploaded, its id persisted, and it is made
            // readable by anyone both on Drive and in the grant table.
            googleDriveFileId = uploadFile(file);
            file.setGoogleDriveFileId(googleDriveFileId);
            fileService.updateFile(file);
            googleDriveApi.addAnyoneGrant(googleDriveFileId);
            googleDriveFileGrandDao.addAnyoneGrantForFile(file);
            log.debug("File upload to google drive and anyone grant add to google drive and database for file (id = {}) success", file.getId());

            if (StringUtils.isNotBlank(googleDriveFileId)) {
                // Each task holds only the file id and reloads current state when it wakes. The
                // second task deletes the Drive copy only if no named grants exist by then.
                ThreadPoolExecutor.submit(() -> deleteAnyoneGrantWithDelay(file.getId()));
                ThreadPoolExecutor.submit(() -> deleteFileFromGoogleDriveWithDelay(file.getId()));
            }
        } else {
            // For a file already on Drive, an anyone grant is added only if the table lacks one.
            // Only the revoke task is scheduled, so the remote copy stays.
            Optional<GoogleDriveFileGrant> anyoneGrant = googleDriveFileGrandDao.getAnyoneGrantForFile(file);
            if (anyoneGrant.isEmpty()) {
                googleDriveApi.addAnyoneGrant(googleDriveFileId);
                googleDriveFileGrandDao.addAnyoneGrantForFile(file);
                log.debug("Anyone grant add to google drive and database for file (id = {}) success", file.getId());

                ThreadPoolExecutor.submit(() -> deleteAnyoneGrantWithDelay(file.getId()));
            }
        }

        if (StringUtils.isNotBlank(googleDriveFileId)) {
            return googleDriveApi.generateGoogleDriveFileLink(googleDriveFileId, file.getFileName());
        }

        // Reached only when no id could be obtained.
        return "";
    }

    /**
     * Plain files are uploaded straight from their archive path. A compressed or encrypted file is
     * first restored to a temporary plain copy, which the finally block deletes whether or not the
     * upload succeeds.
     */
    private String uploadFile(WfFile wfFile) throws IOException {
        File file = new File(wfFile.getFullPath());
        String googleDriveFileId;

        if (!wfFile.isCompressed() && !wfFile.isEncrypted()) {
            googleDriveFileId = googleDriveApi.uploadFile(file);
        } else {
            file = decryptAndUnCompressFile(file, wfFile);
            try {
                googleDriveFileId = googleDriveApi.uploadFile(file);
            } finally {
                file.delete();
            }
        }

        return googleDriveFileId;
    }

    /**
     * The new version takes the old Drive id and the old file's id is cleared, so later calls and
     * pending delayed tasks for the old id find it blank. Every grant row is then repointed to the
     * new file.
     */
    private void rewriteGoogleDriveFileIdAndDatabaseGrantsToNewFile(WfFile oldFile, Long newFileId) {
        WfFile newFile = fileService.getFile(newFileId);
        newFile.setGoogleDriveFileId(oldFile.getGoogleDriveFileId());
        fileService.updateFile(newFile);

        oldFile.setGoogleDriveFileId(null);
        fileService.updateFile(oldFile);

        List<GoogleDriveFileGrant> oldFileGrants = googleDriveFileGrandDao.getByFile(oldFile);
        oldFileGrants.forEach(grant -> {
            grant.setFile(newFile);
            googleDriveFileGrandDao.update(grant);
        });
    }

    private File decryptAndUnCompressFile(File file, WfFile wfFile) {
        InputStream fis = null;
        OutputStream fos = null;
        File tempFile = null;

        try {
            fis = new FileInputStream(file);
            // Each step wraps the previous stream: the stored bytes are unzipped first, and the
            // result is decrypted.
            fis = ZipArchiverManager.uncompress(fis, wfFile);
            fis = CipherManager.decryptFile(fis, wfFile);

            // The temporary copy uses the file's path plus its system name with every ".zip"
            // removed; for example, "a1b2.zip" becomes "a1b2".
            tempFile = new File(wfFile.getPath() + wfFile.getSystemFileName().replace(".zip", ""));
            fos = new FileOutputStream(tempFile);
            IOUtils.copy(fis, fos);

            return tempFile;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            FileUtils.deleteQuietly(tempFile);
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
        throw new ServiceException("Błąd podczas dekompresji lub deszyfrowania pliku przed wrzuceniem do Google Drive dla file id = " + wfFile.getId());
    }

    private boolean deleteAnyoneGrantWithDelay(Long fileId) throws InterruptedException, GoogleDriveRemoveGrantsException {
        // After sleeping on a pool thread, the task reloads the file by id. A blank id means the
        // file was deleted or its id moved to a new version in the meantime, so nothing is done.
        Thread.sleep(DELETE_ANYONE_GRANT_DELAY);
        WfFile file = fileService.getFile(fileId);

        if (StringUtils.isBlank(file.getGoogleDriveFileId())) {
            return true;
        }

        // Only the anyone grant is revoked, and named grants stay.
        googleDriveApi.removeAnyoneGrant(file.getGoogleDriveFileId());
        googleDriveFileGrandDao.removeFileAnyoneGrant(file);
        log.debug("Anyone grants deleted from Google Drive and database with delay for fileId = {}", fileId);
        return true;
    }

    private boolean deleteFileFromGoogleDriveWithDelay(Long fileId) throws InterruptedException, IOException {
        Thread.sleep(DELETE_FILE_DELAY);
        WfFile file = fileService.getFile(fileId);

        if (StringUtils.isBlank(file.getGoogleDriveFileId())) {
            return true;
        }

        List<GoogleDriveFileGrant> grants = googleDriveFileGrandDao.getGrantsOtherThanAnyoneForFile(file);

        // The remote copy survives whenever at least one named grant exists, because someone was
        // deliberately given access.
        if (grants.isEmpty()) {
            googleDriveApi.deleteFileFromGoogleDrive(file.getGoogleDriveFileId());
            file.setGoogleDriveFileId(null);
            fileService.updateFile(file);
            log.debug("File deleted from Google Drive with delay for fileId = {}", fileId);
        }

        return true;
    }

}
