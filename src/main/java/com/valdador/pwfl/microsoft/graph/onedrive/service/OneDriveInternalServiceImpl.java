/*
 * Keeps archived workflow files in step with copies on OneDrive through the Graph client, and
 * records sharing grants in a local table. A file's stored item id shows whether it is uploaded.
 * Methods that need the item do one of three things: upload it and store the id, upload a
 * temporary copy and delete it afterwards, or throw when the id is blank. Grants are replaced
 * remotely before the local rows change. When edited content is pulled back as a new file version,
 * the item id and grant rows move to that version.
 */
package com.valdador.pwfl.microsoft.graph.onedrive.service;

import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.GraphApi;
import com.valdador.pwfl.microsoft.graph.onedrive.dao.OneDriveItemGrantDao;
import com.valdador.pwfl.microsoft.graph.onedrive.domain.OneDriveItemGrant;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.TempFile;
import com.valdador.pwfl.util.ThreadPoolExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemContentFormat;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveFileNotExistsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveRemoveGrantsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.naming.NoPermissionException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class OneDriveInternalServiceImpl implements OneDriveInternalService {

    @Autowired
    private MessageHelperBean messageHelper;

    @Autowired
    private GraphApi graphApi;

    @Autowired
    private FileService fileService;

    @Autowired
    private OneDriveItemGrantDao oneDriveItemGrantDao;

    /**
     * If the file is not on OneDrive, uploads a temporary copy whose id is never stored on the
     * file, and returns a short-lived preview link for it; returns an empty string when no id is
     * obtained.
     */
    @Override
    public String generateLinkToOneDriveFilePreview(WfFile file) throws IOException {
        String oneDriveItemId = file.getOneDriveItemId();
        if (StringUtils.isBlank(oneDriveItemId)) {
            oneDriveItemId = uploadFile(file, false);
            if (StringUtils.isNotBlank(oneDriveItemId)) {
                // The lambda needs an effectively final copy, because oneDriveItemId is reassigned
                // above.
                String finalOneDriveItemId = oneDriveItemId;
                // Deletion runs on a pool thread after a ten second sleep, so the preview link is
                // returned before the temporary item disappears.
                ThreadPoolExecutor.submit(() -> deleteFileFromOneDriveWithDelay(file.getId(), finalOneDriveItemId));
            }
        }

        if (StringUtils.isNotBlank(oneDriveItemId)) {
            return graphApi.generateShortLivePreviewLink(oneDriveItemId);
        }

        return "";
    }

    /**
     * Does nothing when an item id is already stored, even if the track-changes flag differs from
     * the one used at the first upload.
     */
    @Override
    public void uploadFileToOneDrive(WfFile file, Boolean enableTrackChanges) throws IOException {
        String oneDriveItemId = file.getOneDriveItemId();
        if (StringUtils.isBlank(oneDriveItemId)) {
            oneDriveItemId = uploadFile(file, enableTrackChanges);
            file.setOneDriveItemId(oneDriveItemId);
            fileService.updateFile(file);
        }
    }

    /**
     * Permission is checked against the local grant table only, not against the remote item's
     * sharing settings.
     */
    @Override
    public String generateLinkToOneDriveFile(WfFile file, String userName) throws NoPermissionException {
        String oneDriveItemId = file.getOneDriveItemId();
        if (StringUtils.isBlank(oneDriveItemId)) {
            log.warn("Can not generate link to One Drive file because file id = " + file.getId() + " not exists in one drive disk.");
            throw new ServiceException(messageHelper.getMessage("file_not_exists_on_one_drive"));
        }

        Optional<OneDriveItemGrant> oneDriveItemGrant = oneDriveItemGrantDao.getByFileAndUser(file, userName);
        if (oneDriveItemGrant.isEmpty()) {
            log.info("User " + userName + " does not have permissions to One Drive file (OneDriveItemId=" + oneDriveItemId + ") for file id = " + file.getId());
            throw new NoPermissionException(messageHelper.getMessage("Brak_uprawnien"));
        }

        return graphApi.generateOneDriveItemLink(oneDriveItemId);
    }

    /**
     * Reloads the file by id after 10000 ms and sets the temporary id on it. The two false flags
     * leave the local grant rows alone and do not clear the stored id.
     */
    private Boolean deleteFileFromOneDriveWithDelay(Long fileId, String oneDriveItemId) throws InterruptedException {
        Thread.sleep(10000);
        WfFile file = fileService.getFile(fileId);
        file.setOneDriveItemId(oneDriveItemId);
        deleteFileFromOneDrive(file, false, false);
        return true;
    }

    /**
     * Builds DTOs from the local rows only; the url field is not copied.
     */
    @Override
    public List<OneDriveItemGrantDto> getGrantsFromOneDriveFile(WfFile file) {
        return oneDriveItemGrantDao.getByFile(file).stream()
                .map(grant -> OneDriveItemGrantDto.builder()
                        .type(grant.getType())
                        .email(grant.getEmail())
                        .requireSignInToView(grant.getRequireSignInToView())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Replaces the whole grant set: existing grants are removed remotely and locally before the
     * new list is added.
     */
    @Override
    public void addGrantsToOneDriveFile(WfFile file, List<OneDriveItemGrantDto> grants, Boolean enableTrackChanges) throws IOException, OneDriveAddGrantsException, OneDriveFileNotExistsException, OneDriveRemoveGrantsException {
        String oneDriveItemId = file.getOneDriveItemId();
        if (StringUtils.isBlank(oneDriveItemId)) {
            // Stores the new item id on the file object, which is why the calls below read it
            // again from the file instead of using the local variable.
            uploadFileToOneDrive(file, enableTrackChanges);
        }

        removeGrantsFromOneDriveFile(file);

        try {
            graphApi.addGrants(file.getOneDriveItemId(), grants);
            addOneDriveGrantsToBase(file, grants);
        } catch (OneDriveAddGrantsException e) {
            removeGrantsFromOneDriveFile(file);
            throw e;
        } catch (RuntimeException e) {
            removeGrantsFromOneDriveFile(file);
            throw e;
        }
    }

    /**
     * Clears the remote grants first and then deletes the matching local rows; throws when the
     * file has no item id.
     */
    @Override
    public void removeGrantsFromOneDriveFile(WfFile file) throws OneDriveFileNotExistsException, OneDriveRemoveGrantsException{
        String oneDriveItemId = file.getOneDriveItemId();
        if (StringUtils.isBlank(oneDriveItemId)) {
            throw new OneDriveFileNotExistsException(file.getId());
        }

        graphApi.removeGrants(oneDriveItemId);
        removeOneDriveGrantsFromBase(file);
    }

    /**
     * Checks in the OneDrive content as a new version with the old file's name and description,
     * then moves the item id and grant rows to that version. Returns the new file id.
     */
    @Override
    @Transactional
    public Long updateFileContentFromOneDrive(WfFile file, String processId, String activityId, String userName) throws Exception {
        DocumentDefinition definition = new DocumentDefinition();
        definition.setFileName(file.getFileName());
        definition.setDescription(file.getDescription());
        definition.setUserName(userName);
        definition.setProcessId(processId);
        definition.setActivityId(activityId);

        if (StringUtils.isBlank(file.getOneDriveItemId())) {
            throw new Exception("The file is not located on OneDrive. The file is placed on OneDrive when the first permissions are granted");
        }
        // try-with-resources closes the remote stream when this block exits, so checkIn must
        // consume it before it returns.
        try (InputStream oneDriveFileContentInputStream = graphApi.getItemContent(file.getOneDriveItemId())) {
            definition.setInputStream(oneDriveFileContentInputStream);
            Long newFileId = fileService.checkIn(definition, file.getId(), messageHelper.getMessage("file_updated_from_one_drive"));
            rewriteOneDriveItemIdAndDatabaseGrantsToNewFile(file, newFileId);
            return newFileId;
        }
    }

    /**
     * Uses the stored item id as it is, without checking whether it is blank.
     */
    @Override
    public void updateFileContentToOneDrive(WfFile file, InputStream content) throws IOException {
        graphApi.updateFile(file.getOneDriveItemId(), content);
    }

    /**
     * Deletes remotely first. If that fails, the IOException is rethrown unchecked and neither
     * flag step runs, so the stored id and the grant rows stay as they were.
     */
    @Override
    public void deleteFileFromOneDrive(WfFile file, boolean deleteGrantsFromDatabase, boolean removeOneDriveItemIdFromWfFile) {
        if (StringUtils.isBlank(file.getOneDriveItemId())) {
            String errorMsg = "Cannot delete file from one drive. File id=" + file.getId();
            log.error(errorMsg);
            throw new ServiceException(errorMsg);
        }
        try {
            graphApi.deleteFileFromOneDrive(file.getOneDriveItemId());

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (removeOneDriveItemIdFromWfFile) {
            file.setOneDriveItemId(null);
            fileService.updateFile(file);
        }

        if (deleteGrantsFromDatabase) {
            removeOneDriveGrantsFromBase(file);
        }
    }

    @Override
    public boolean shouldRefreshDocumentFromOneDrive(WfFile file, long wasModifiedNoMoreThanSecondsAgo) {
        if (StringUtils.isBlank(file.getOneDriveItemId())) {
            String errorMsg = "Cannot check last modification file date from one drive. File id=" + file.getId();
            log.error(errorMsg);
            throw new ServiceException(errorMsg);
        }

        // The modification date is compared as an instant with a UTC cutoff. For 60 seconds and a
        // current time of 12:00:00, the cutoff is 11:59:00: a change at 11:59:30 gives true, and
        // one at exactly 11:59:00 gives false because isAfter is strict.
        OffsetDateTime lastModificationFileDate = graphApi.getLastModificationDate(file.getOneDriveItemId());
        return lastModificationFileDate.isAfter(OffsetDateTime.now(ZoneId.of("UTC")).minusSeconds(wasModifiedNoMoreThanSecondsAgo));
    }

    /**
     * An existing item is converted in place and left on OneDrive.
     */
    @Override
    public InputStream getOneDriveFileContent(WfFile file, OneDriveItemContentFormat format) throws IOException {
        String oneDriveItemId = file.getOneDriveItemId();
        boolean temporaryUpload = StringUtils.isBlank(oneDriveItemId);
        if (temporaryUpload) {
            // Uploads a temporary copy when needed; only that temporary item is deleted right
            // after conversion.
            oneDriveItemId = uploadFile(file, false);
        }
        InputStream content = graphApi.getItemContentConverted(oneDriveItemId, format);
        if (temporaryUpload) {
            graphApi.deleteFileFromOneDrive(oneDriveItemId);
        }
        return content;
    }

    @Override
    public InputStream convertFileByOneDrive(String sourceFilePath, OneDriveItemContentFormat targetFormat) throws IOException {
        String oneDriveItemId = graphApi.uploadFileToOneDrive(sourceFilePath, false);
        InputStream content = graphApi.getItemContentConverted(oneDriveItemId, targetFormat);
        graphApi.deleteFileFromOneDrive(oneDriveItemId);
        return content;
    }

    /**
     * Downloads the remote content and parses it with Apache POI as a Word package. Returns true
     * only if a settings part exists and revision tracking is on. Content that is not a valid
     * package is rethrown as an unchecked exception.
     */
    @Override
    public boolean checkIfTrackChangesEnabled(WfFile file) throws IOException {
        try (InputStream oneDriveFileContentInputStream = graphApi.getItemContent(file.getOneDriveItemId());
             OPCPackage opcPackage = OPCPackage.open(oneDriveFileContentInputStream);
             XWPFDocument document = new XWPFDocument(opcPackage)
        ) {
            return document.getSettings() != null && document.isTrackRevisions();
        } catch (InvalidFormatException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reassigns each grant row to the target file. The (fileid, email) constraint means the target
     * must not already have a row for the same e-mail.
     */
    @Override
    @Transactional
    public void rewriteOneDriveGrantsInBase(WfFile from, WfFile to) {
        List<OneDriveItemGrant> grants = oneDriveItemGrantDao.getByFile(from);
        grants.forEach(grant -> {
            grant.setFile(to);
            oneDriveItemGrantDao.save(grant);
        });
    }

    /**
     * The target is saved with the id before the source is cleared, so the id is never absent from
     * both records.
     */
    @Override
    public void rewriteOneDriveItemId(WfFile from, WfFile to) {
        to.setOneDriveItemId(from.getOneDriveItemId());
        fileService.updateFile(to);
        from.setOneDriveItemId(null);
        fileService.updateFile(from);
    }

    /**
     * Plain files upload straight from the archive path. Compressed or encrypted files are decoded
     * into a temporary file first, which the finally block deletes whether or not the upload
     * succeeds. The id is returned but not stored.
     */
    private String uploadFile(WfFile wfFile, boolean enableTrackChanges) throws IOException {
        File file = new File(wfFile.getFullPath());
        String oneDriveItemId;
        if (!wfFile.isCompressed() && !wfFile.isEncrypted()) {
            oneDriveItemId = graphApi.uploadFileToOneDrive(wfFile.getFullPath(), enableTrackChanges);
        } else {
            file = decryptAndUnCompressFile(file, wfFile);
            try {
                oneDriveItemId = graphApi.uploadFileToOneDrive(file.getAbsolutePath(), enableTrackChanges);
            } finally {
                file.delete();
            }
        }
        return oneDriveItemId;
    }

    /**
     * The raw stream goes through the uncompress step, then the decrypt step, and is copied to a
     * new temporary file. The finally block closes the output before the caller gets the file. Any
     * failure is logged, the temporary file is deleted, and a ServiceException is thrown below.
     */
    private File decryptAndUnCompressFile(File file, WfFile wfFile) {
        InputStream fis = null;
        OutputStream fos = null;
        TempFile tempFile = null;
        try {
            fis = new FileInputStream(file);
            fis = ZipArchiverManager.uncompress(fis, wfFile);
            fis = CipherManager.decryptFile(fis, wfFile);
            tempFile = new TempFile();
            fos = new FileOutputStream(tempFile.getFile());
            IOUtils.copy(fis, fos);
            return tempFile.getFile();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (tempFile != null) {
                tempFile.delete();
            }
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
        // Reached only after the catch block has run, because a successful copy returns from
        // inside the try.
        throw new ServiceException(
                "Błąd podczas dekompresji lub deszyfrowania pliku przed wrzuceniem do One Drive dla file id = " + wfFile.getId());
    }

    /**
     * Writes one row per requested grant inside a single Hibernate transaction. Two requests with
     * the same e-mail would break the table's unique constraint.
     */
    private void addOneDriveGrantsToBase(WfFile file, List<OneDriveItemGrantDto> grants) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session ->
            grants.forEach(grant -> {
                OneDriveItemGrant oneDriveItemGrant = new OneDriveItemGrant();
                oneDriveItemGrant.setFile(file);
                oneDriveItemGrant.setEmail(grant.getEmail());
                oneDriveItemGrant.setType(grant.getType());
                oneDriveItemGrant.setUrl(grant.getUrl());
                oneDriveItemGrant.setRequireSignInToView(grant.isRequireSignInToView());
                oneDriveItemGrantDao.save(oneDriveItemGrant);
            })
        );

        log.info(String.format("Add grants to database for file (id = %s) success", file.getId()));
    }

    /**
     * Loads the file's rows and deletes them one by one inside a single wrapped transaction; a
     * file without rows just logs success.
     */
    @Override
    public void removeOneDriveGrantsFromBase(WfFile file) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            List<OneDriveItemGrant> grantsInBase = oneDriveItemGrantDao.getByFile(file);
            grantsInBase.forEach(oneDriveItemGrant -> oneDriveItemGrantDao.delete(oneDriveItemGrant));
        });

        log.info(String.format("Remove grants from database for file (id = %s) success", file.getId()));
    }

    /**
     * Runs inside the caller's transaction. It reloads the new version by id, moves the item id to
     * it and clears it on the old record. The grant lookup below still finds the rows because it
     * queries by file, not by item id.
     */
    private void rewriteOneDriveItemIdAndDatabaseGrantsToNewFile(WfFile oldFile, Long newFileId) {
        WfFile newFile = fileService.getFile(newFileId);
        newFile.setOneDriveItemId(oldFile.getOneDriveItemId());
        fileService.updateFile(newFile);
        oldFile.setOneDriveItemId(null);
        fileService.updateFile(oldFile);

        // modify in database one drive item grants to sync with new file
        List<OneDriveItemGrant> oldFileGrants = oneDriveItemGrantDao.getByFile(oldFile);
        oldFileGrants.forEach(grant -> {
            grant.setFile(newFile);
            oneDriveItemGrantDao.update(grant);
        });
    }


}
