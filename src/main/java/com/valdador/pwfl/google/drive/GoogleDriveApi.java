/*
 * Wraps the Google Drive client to upload, delete, share, download and convert files. Each remote
 * call goes through executeWithRefreshOn401, which refreshes the credential and retries once on a
 * 401. The Drive client, authentication method, drive id and credential all come from the injected
 * GoogleDriveApiClient. Under WORKSPACE authentication, new files are given the configured drive
 * as their parent. Failures surface as IOException or as the grant-specific exceptions.
 */
package com.valdador.pwfl.google.drive;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationMethod;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileContentFormat;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantType;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveRemoveGrantsException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class GoogleDriveApi {

    @Autowired
    private GoogleDriveApiClient googleDriveApiClient;

    /**
     * Fetched on every call rather than cached, so an operation and its retry each use whatever
     * client the holder provides at that moment.
     */
    private Drive getDriveApiClient() {
        return googleDriveApiClient.getDriveApiClient();
    }

    /**
     * Returns the new Drive file id. HTTP error responses from the upload are rethrown as a plain
     * IOException; other IOExceptions pass through unchanged.
     */
    public String uploadFile(File fileToSend) throws IOException {
        try {
            com.google.api.services.drive.model.File fileMetadata = getFileMetadata(fileToSend);

            // probeContentType can return null when the type cannot be determined, for example for
            // a file without an extension, so the generic binary type is used instead.
            String mimeType = Files.probeContentType(fileToSend.toPath());
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            FileContent mediaContent = new FileContent(mimeType, fileToSend);

            String fileId = executeWithRefreshOn401(() -> {
                com.google.api.services.drive.model.File file = getDriveApiClient().files()
                        .create(fileMetadata, mediaContent)
                        .setFields("id")
                        .setSupportsAllDrives(true)
                        .execute();
                return file.getId();
            });

            log.debug("File uploaded to Google Docs: " + fileId);
            return fileId;

        } catch (HttpResponseException e) {
            throw new IOException(e);
        }
    }

    /**
     * Sets only the local file name, plus the configured drive id as the sole parent under
     * WORKSPACE authentication; otherwise no parent is set.
     */
    private com.google.api.services.drive.model.File getFileMetadata(File fileToSend) throws IOException {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(fileToSend.getName());

        if (googleDriveApiClient.getGoogleApiAuthenticationMethod() == GoogleApiAuthenticationMethod.WORKSPACE) {
            fileMetadata.setParents(Collections.singletonList(googleDriveApiClient.getDriveId()));
        }
        return fileMetadata;
    }

    /**
     * A 404 is logged and swallowed, so deleting a file that is already gone does not fail. Other
     * Drive error responses are rethrown after the 401 retry inside executeWithRefreshOn401.
     */
    public void deleteFileFromGoogleDrive(String googleDriveFileId) throws IOException {
        try {
            executeWithRefreshOn401(() -> {
                getDriveApiClient()
                        .files()
                        .delete(googleDriveFileId)
                        .setSupportsAllDrives(true)
                        .execute();
                return null;
            });
            log.debug("Google Docs file id: {} deleted correctly", googleDriveFileId);
        } catch (GoogleJsonResponseException e) {
            if (e.getStatusCode() == 404) {
                // Uses the parsed error details message when present, and the exception message
                // otherwise.
                log.error("Google Docs file id: {} deleted error: {}", googleDriveFileId, e.getDetails() != null ? e.getDetails().getMessage() : e.getMessage());
            } else {
                throw e;
            }
        }
    }

    /**
     * Grants are created one request at a time in list order. The first failure stops the loop and
     * is wrapped, and earlier grants stay in place. An empty list sends no requests.
     */
    public void addGrants(String googleDriveFileId, List<GoogleDriveFileGrantDto> grants) throws GoogleDriveAddGrantsException {
        try {
            for (GoogleDriveFileGrantDto grant : grants) {
                Permission newPermission = new Permission();
                newPermission.setEmailAddress(grant.getEmail());
                // Each grant goes to an individual user identified by email, with the role taken
                // from the grant type's Drive value.
                newPermission.setType("user");
                newPermission.setRole(grant.getType().getGoogleGrantValue());

                executeWithRefreshOn401(() -> getDriveApiClient().permissions()
                        .create(googleDriveFileId, newPermission)
                        .setSendNotificationEmail(grant.isSendInvitation())
                        .setSupportsAllDrives(true)
                        .execute());
            }
            log.debug("Add grants to Google Docs file (ID={}) success.", googleDriveFileId);
        } catch (IOException e) {
            throw new GoogleDriveAddGrantsException(e);
        }
    }

    /**
     * Adds a read permission for anyone; each call sends a create request without checking for an
     * existing one.
     */
    public void addAnyoneGrant(String googleDriveFileId) throws GoogleDriveAddGrantsException {
        try {
            Permission newPermission = new Permission();
            newPermission.setType("anyone");
            newPermission.setRole(GoogleDriveFileGrantType.READ.getGoogleGrantValue());

            executeWithRefreshOn401(() -> getDriveApiClient().permissions()
                    .create(googleDriveFileId, newPermission)
                    .setSupportsAllDrives(true)
                    .execute());

            log.debug("Anyone grant added on Google Docs item (ID={} success.", googleDriveFileId);
        } catch (IOException e) {
            throw new GoogleDriveAddGrantsException(e);
        }
    }

    /**
     * Lists the file's permissions and deletes each one of type anyone, one request per match. Any
     * exception is wrapped in GoogleDriveRemoveGrantsException.
     */
    public void removeAnyoneGrant(String googleDriveFileId) throws GoogleDriveRemoveGrantsException {
        try {
            PermissionList permissions = executeWithRefreshOn401(() ->
                    getDriveApiClient().permissions()
                            .list(googleDriveFileId)
                            .setSupportsAllDrives(true)
                            .execute()
            );
            List<Permission> permissionList = permissions.getPermissions();

            for (Permission permission : permissionList) {
                if ("anyone".equals(permission.getType())) {
                    executeWithRefreshOn401(() -> {
                        getDriveApiClient().permissions()
                                .delete(googleDriveFileId, permission.getId())
                                .setSupportsAllDrives(true)
                                .execute();
                        return null;
                    });
                }
            }
            log.debug("Remove anyone grant from Google Docs item (ID={} success.", googleDriveFileId);
        } catch (Exception e) {
            throw new GoogleDriveRemoveGrantsException(e);
        }
    }

    /**
     * Deletes every permission whose role is neither owner nor organizer, so shared access is
     * revoked while ownership remains. Deletions stop at the first failure.
     */
    public void removeGrants(String googleDriveFileId) throws GoogleDriveRemoveGrantsException {
        try {
            PermissionList permissions = executeWithRefreshOn401(() ->
                    getDriveApiClient().permissions()
                            .list(googleDriveFileId)
                            .setSupportsAllDrives(true)
                            .execute()
            );
            List<Permission> permissionList = permissions.getPermissions();

            for (Permission permission : permissionList) {
                if (!"owner".equals(permission.getRole()) && !"organizer".equals(permission.getRole())) {
                    executeWithRefreshOn401(() -> {
                        getDriveApiClient().permissions()
                                .delete(googleDriveFileId, permission.getId())
                                .setSupportsAllDrives(true)
                                .execute();
                        return null;
                    });
                }
            }
            log.debug("Remove grants from Google Docs item (ID={} success.", googleDriveFileId);
        } catch (Exception e) {
            throw new GoogleDriveRemoveGrantsException(e);
        }
    }

    /**
     * Maps the lowercased extension to a Docs editor URL; for example, Report.DOCX gives the
     * document URL for driveFileId. Other extensions, or a name without one, give an empty string.
     */
    public String generateGoogleDriveFileLink(String driveFileId, String fileName) {
        String fileExtension = FilenameUtils.getExtension(fileName).toLowerCase();

        if (List.of("doc", "docx", "odt").contains(fileExtension)) {
            return "https://docs.google.com/document/d/" + driveFileId;
        } else if (List.of("xls", "xlsx", "ods").contains(fileExtension)) {
            return "https://docs.google.com/spreadsheets/d/" + driveFileId;
        } else if (List.of("ppt", "pptx").contains(fileExtension)) {
            return "https://docs.google.com/presentation/d/" + driveFileId;
        } else {
            return "";
        }
    }

    /**
     * Streams the stored file's raw bytes; the caller must close the returned stream.
     */
    public InputStream getFileContent(String driveFileId) throws IOException {
        return executeWithRefreshOn401(() ->
                getDriveApiClient().files()
                        .get(driveFileId)
                        .setSupportsAllDrives(true)
                        .executeMediaAsInputStream()
        );
    }

    /**
     * Uploads the local file as a Docs document, exports it in the requested format, then deletes
     * the uploaded copy before returning the export stream, which the caller must close. The
     * upload is declared as a Word document whatever the source file's real type.
     */
    public InputStream getFileContentConverted(String sourceFilePath, GoogleDriveFileContentFormat format) throws IOException {
        File sourceFile = new File(sourceFilePath);
        executeWithRefreshOn401(this::getDriveApiClient);

        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(sourceFile.getName());

        if (googleDriveApiClient.getGoogleApiAuthenticationMethod() == GoogleApiAuthenticationMethod.WORKSPACE) {
            fileMetadata.setParents(Collections.singletonList(googleDriveApiClient.getDriveId()));
        }
        // Setting the Docs document mime type makes Drive store the upload as a native document,
        // which is what export reads from.
        fileMetadata.setMimeType("application/vnd.google-apps.document");

        FileContent mediaContent = new FileContent(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                sourceFile
        );

        com.google.api.services.drive.model.File uploadedFile = executeWithRefreshOn401(() ->
                getDriveApiClient().files()
                        .create(fileMetadata, mediaContent)
                        .setFields("id")
                        .setSupportsAllDrives(true)
                        .execute()
        );

        log.debug("File uploaded to Google Docs: " + uploadedFile.getId());

        // The export stream is opened before the uploaded copy is deleted below.
        InputStream inputStream = executeWithRefreshOn401(() ->
                getDriveApiClient().files()
                        .export(uploadedFile.getId(), format.getMimetype())
                        .executeMediaAsInputStream()
        );

        log.debug("File converted on Google Docs: " + uploadedFile.getId() + " in format: " + format);

        // If deletion fails with anything but 404 the stream is closed and the exception
        // propagates.
        try {
            // deleteFileFromGoogleDrive only logs a 404, so in that case the stream is still
            // returned.
            deleteFileFromGoogleDrive(uploadedFile.getId());
        } catch (IOException e) {
            try {
                inputStream.close();
            } catch (IOException closeException) {
                // A close failure is attached as suppressed, so the deletion error remains the
                // exception thrown.
                e.addSuppressed(closeException);
            }
            throw e;
        }
        log.debug("File deleted from Google Docs: " + uploadedFile.getId());
        return inputStream;
    }

    /**
     * Runs the operation once; on a 401 it refreshes the credential and retries exactly once. A
     * missing credential, or a refresh that returns false, ends in an IOException wrapping the
     * original 401. IOExceptions are rethrown unchanged, and any other exception is wrapped in an
     * IOException.
     */
    private <T> T executeWithRefreshOn401(Callable<T> operation) throws IOException {
        try {
            return operation.call();
        } catch (GoogleJsonResponseException e) {
            if (e.getStatusCode() == 401) {
                try {
                    if (googleDriveApiClient.getCredential() != null && googleDriveApiClient.getCredential().refreshToken()) {
                        return operation.call();
                    }
                    throw new IOException("Nie udało się odświeżyć tokena. Potrzebna ponowna autoryzacja.", e);
                } catch (IOException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new IOException(ex);
                }
            }
            // Drive error responses other than 401 keep their type, so callers can inspect status
            // codes, as deleteFileFromGoogleDrive does for 404.
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
