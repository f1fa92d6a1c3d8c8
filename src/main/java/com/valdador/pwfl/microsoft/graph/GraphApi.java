/*
 * Wraps the Microsoft Graph SDK's OneDrive calls for the drive selected by the configured
 * authentication method: it uploads, replaces, deletes and downloads item content, builds preview
 * and browser links, and adds or removes sharing permissions. Every remote call goes through
 * executeWithRefreshOn401, and each operation asks getDrive for its drive at call time, so after a
 * rejected token is refreshed the request is rebuilt from the client and sent once more. Uploads
 * can first turn on Word track changes by rewriting the document in memory with Apache POI. Most
 * failures surface as IOException or the OneDrive grant exceptions, while the preview link falls
 * back to an empty string.
 */
package com.valdador.pwfl.microsoft.graph;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemInviteParameterSet;
import com.microsoft.graph.models.DriveItemPreviewParameterSet;
import com.microsoft.graph.models.DriveRecipient;
import com.microsoft.graph.models.ItemPreviewInfo;
import com.microsoft.graph.models.Permission;
import com.microsoft.graph.models.SharingLink;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemInviteCollectionPage;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.PermissionCollectionPage;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationMethod;
import com.valdador.pwfl.microsoft.graph.exceptions.UnsupportedMicrosoftGraphAuthenticationMethodException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemContentFormat;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveRemoveGrantsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class GraphApi {

    /**
     * Supplies the authentication method, user id, upload folder name and Graph client, and
     * performs the token refresh used by the retry.
     */
    @Autowired
    private GraphApiClient graphApiClient;

    /**
     * Reads the whole file, optionally with track changes enabled, and stores it under a unique
     * name in the configured folder, returning the new OneDrive item id.
     */
    public String uploadFileToOneDrive(String filePath, Boolean enableTrackChanges) throws IOException {
        InputStream inputStream;
        // A null flag is treated as false, so the file is sent unchanged.
        if (Boolean.TRUE.equals(enableTrackChanges)) {
            inputStream = getFileWithEnabledTrackChanges(filePath);
        } else {
            inputStream = new FileInputStream(filePath);
        }

        final byte[] content;
        try {
            // The content is buffered fully in memory so the local stream can be closed before any
            // network call; the lambda below needs this effectively final array.
            content = IOUtils.toByteArray(inputStream);
        } finally {
            inputStream.close();
        }

        long time = new Date().getTime();
        // Builds the client first: that loads the OneDrive application's folder read below.
        executeWithRefreshOn401(graphApiClient::getAuthenticationMethod);
        final String extension = FilenameUtils.getExtension(filePath);
        // A file without an extension is uploaded as ".docx".
        String finalExtension = StringUtils.isNotBlank(extension) ? "." + extension : ".docx";
        final String fileName = FilenameUtils.getBaseName(filePath);
        // For "/tmp/report.docx", folder "pwfl" and time 123 this gives "pwfl/report-123.docx";
        // with no folder name it becomes "/report-123.docx". The millisecond suffix keeps repeated
        // uploads of the same file from overwriting each other.
        final String newFileName = ((graphApiClient.getFilesDirectoryName() != null) ? graphApiClient.getFilesDirectoryName() : "") + "/" + fileName + "-" + time + finalExtension;
        DriveItem uploadedItem = executeWithRefreshOn401(() ->
                getDrive().root()
                        .itemWithPath(newFileName)
                        .content()
                        .buildRequest()
                        .put(content));

        log.debug("File uploaded to One Drive: " + uploadedItem.id);

        return uploadedItem.id;
    }

    /**
     * Replaces the content of an existing item. Any failure, including a refresh that fails, is
     * logged and rethrown as IOException.
     */
    public void updateFile(String oneDriveItemId, InputStream newContent) throws IOException {
        try {
            byte[] content = IOUtils.toByteArray(newContent);
            executeWithRefreshOn401(() ->
                    getDrive().items(oneDriveItemId)
                            .content()
                            .buildRequest()
                            .put(content));

            log.debug("One Drive item id: {} updated correctly", oneDriveItemId);
        } catch (Exception e) {
            log.error("Error updating One Drive item id: " + oneDriveItemId + ": " + e.getMessage(), e);
            throw new IOException("Failed to update file on OneDrive", e);
        } finally {
            // The caller's stream is closed here whether or not the upload succeeded, so callers
            // must not reuse it.
            if (newContent != null) {
                newContent.close();
            }
        }
    }

    /**
     * Errors other than a rejected token propagate unchanged from executeWithRefreshOn401; success
     * is only logged.
     */
    public void deleteFileFromOneDrive(String oneDriveItemId) throws IOException {
        executeWithRefreshOn401(() ->
                getDrive().items(oneDriveItemId)
                        .buildRequest()
                        .delete());

        log.debug("One Drive item id: {} deleted correctly", oneDriveItemId);
    }

    /**
     * Never throws: any failure is logged as a warning and an empty string is returned, so callers
     * must treat "" as no preview available.
     */
    public String generateShortLivePreviewLink(String oneDriveItemId) {
        try {
            ItemPreviewInfo shortLiveLink = executeWithRefreshOn401(() ->
                    getDrive().items(oneDriveItemId)
                            .preview(new DriveItemPreviewParameterSet())
                            .buildRequest()
                            .post());

            log.debug("One Drive short live preview link generated correctly for OneDriveItem id: " + oneDriveItemId);
            return shortLiveLink.getUrl;
        } catch (Exception e) {
            log.warn("Cannot generate short view link for one drive item id: {}: {}", oneDriveItemId, e.getMessage());
            return "";
        }
    }

    /**
     * Builds a browser link from the item's webUrl and its path under the drive root; an
     * IOException from the lookup becomes an unchecked RuntimeException.
     */
    public String generateOneDriveItemLink(String oneDriveItemId) {
        DriveItem fileItem = null;
        try {
            fileItem = getDriveItem(oneDriveItemId);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        String parentPath = fileItem.parentReference.path;
        String fileName = fileItem.name;
        // For parent path "/drive/root:/Forms" and name "a.docx" this gives "/Forms/a.docx".
        String filePath = parentPath.replaceFirst("/drive/root:", "") + "/" + fileName;
        String url = fileItem.webUrl;
        // Keeps webUrl up to the "_layout" segment and appends "Documents", the item path and
        // "?web=1"; webUrl must contain "_layout" for substring to succeed.
        return url.substring(0, url.indexOf("_layout")) + "Documents" + filePath + "?web=1";
    }

    /**
     * Sends one invite per grant and writes the resulting link back into that grant's url. Grants
     * invited before a failure stay in place on OneDrive, and the failure is wrapped in
     * OneDriveAddGrantsException.
     */
    public void addGrants(String oneDriveItemId, List<OneDriveItemGrantDto> grants) throws OneDriveAddGrantsException {
        try {
            for (OneDriveItemGrantDto grant : grants) {
                List<DriveRecipient> recipients = List.of(createRecipient(grant.getEmail()));
                LinkedList<String> rolesList = new LinkedList<>();
                // Only READ and WRITE map to a role; any other type sends the invite with an empty
                // roles list.
                switch (grant.getType()) {
                    case READ:
                        rolesList.add("read");
                        break;
                    case WRITE:
                        rolesList.add("write");
                        break;
                }
                DriveItemInviteParameterSet driveItemInviteParameterSet = DriveItemInviteParameterSet
                        .newBuilder()
                        .withRecipients(recipients)
                        .withRoles(rolesList)
                        .withMessage(grant.getMessage())
                        .withSendInvitation(grant.isSendInvitation())
                        .withRequireSignIn(grant.isRequireSignInToView())
                        .build();
                DriveItemInviteCollectionPage result = executeWithRefreshOn401(() ->
                        getDrive()
                                .items(oneDriveItemId)
                                .invite(driveItemInviteParameterSet)
                                .buildRequest()
                                .post());

                // Each invite has exactly one recipient, so the first permission of the response
                // is the one just created.
                SharingLink link = result.getCurrentPage().get(0).link;
                String url;
                if (link != null) {
                    url = link.webUrl;
                } else {
                    // When the invite returns no sharing link, the item's own webUrl is used, at
                    // the cost of one extra request.
                    url = getDriveItem(oneDriveItemId).webUrl;
                }

                grant.setUrl(url);
            }

            log.debug("Add grants to One Drive item (ID = {}) success.", oneDriveItemId);

        } catch (Exception e) {
            throw new OneDriveAddGrantsException(e);
        }
    }


    /**
     * Deletes every permission returned by getPermissions, one request each; the first failure
     * stops the loop and is wrapped in OneDriveRemoveGrantsException.
     */
    public void removeGrants(String oneDriveItemId) throws OneDriveRemoveGrantsException {
        try {
            List<Permission> permissionList = getPermissions(oneDriveItemId);
            for (Permission permission : permissionList) {
                executeWithRefreshOn401(() ->
                        getDrive()
                                .items(oneDriveItemId)
                                .permissions(permission.id)
                                .buildRequest()
                                .delete());
            }

            log.debug("Remove grants from One Drive item (ID = {}) success.", oneDriveItemId);

        } catch (Exception e) {
            throw new OneDriveRemoveGrantsException(e);
        }
    }

    /**
     * Returns the live download stream without reading it, so the caller owns and must close it.
     */
    public InputStream getItemContent(String oneDriveItemId) throws IOException {
        InputStream itemContent = executeWithRefreshOn401(() ->
                getDrive().items()
                        .byId(oneDriveItemId)
                        .content()
                        .buildRequest()
                        .get());

        log.debug("One Drive Item content downloaded for id: " + oneDriveItemId);
        return itemContent;
    }

    /**
     * Asks OneDrive to convert the item server-side via the "format" query option, using the
     * enum's toString as the value; the caller closes the returned stream.
     */
    public InputStream getItemContentConverted(String oneDriveItemId, OneDriveItemContentFormat format) throws IOException {
        InputStream inputStream = executeWithRefreshOn401(() ->
                getDrive().items()
                        .byId(oneDriveItemId)
                        .content()
                        .buildRequest(new QueryOption("format", format.toString()))
                        .get());

        log.debug("File converted on One Drive: {} in format: {}", oneDriveItemId, format);
        return inputStream;
    }

    private DriveRecipient createRecipient(String email) {
        DriveRecipient recipient = new DriveRecipient();
        recipient.email = email;
        return recipient;
    }

    /**
     * Only the current page of the permissions response is returned; no further pages are
     * requested.
     */
    public List<Permission> getPermissions(String oneDriveItemId) throws IOException {
        PermissionCollectionPage permissions = executeWithRefreshOn401(() ->
                getDrive().items(oneDriveItemId)
                        .permissions()
                        .buildRequest()
                        .get());

        log.debug("Get permissions for One Drive item: " + oneDriveItemId);

        return permissions.getCurrentPage();
    }

    /**
     * Fetches the item's metadata and returns its last modification time; an IOException is
     * rethrown as RuntimeException.
     */
    public OffsetDateTime getLastModificationDate(String oneDriveItemId) {
        DriveItem file = null;
        try {
            file = getDriveItem(oneDriveItemId);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file.lastModifiedDateTime;
    }

    private DriveItem getDriveItem(String oneDriveItemId) throws IOException {
        return executeWithRefreshOn401(() ->
                getDrive().items(oneDriveItemId)
                        .buildRequest()
                        .get());
    }

    /**
     * Rewrites a Word document with revision tracking on and returns it as an in-memory stream;
     * synchronized together with the ratio handling described below.
     */
    private synchronized InputStream getFileWithEnabledTrackChanges(String filePath) throws IOException {
        // This is a static, process-wide POI setting. A ratio of 0 turns off the zip-bomb inflate
        // check while this file is processed; the previous ratio is restored afterwards, one file
        // at a time so that a parallel call cannot take 0 for the ratio to restore.
        double previousMinInflateRatio = ZipSecureFile.getMinInflateRatio();
        ZipSecureFile.setMinInflateRatio(0d);
        try (OPCPackage opcPackage = OPCPackage.open(filePath);
             XWPFDocument document = new XWPFDocument(opcPackage)) {
            // Without a settings part, track changes cannot be set, so the original file is
            // returned unchanged with a warning.
            if (document.getSettings() == null) {
                document.close();
                log.warn("Cannot enable track changes for document {} because document settings object is null", filePath);
                return new FileInputStream(filePath);
            }
            document.setTrackRevisions(true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            document.write(output);

            return new ByteArrayInputStream(output.toByteArray());
        } catch (InvalidFormatException e) {
            throw new RuntimeException(e);
        } finally {
            ZipSecureFile.setMinInflateRatio(previousMinInflateRatio);
        }
    }




    /* Client retrieval methods */
    private String getUserId() {
        return graphApiClient.getUserId();
    }

    private GraphServiceClient getGraphClient() {
        return graphApiClient.getGraphClient();
    }

    /**
     * Application permissions address the configured user's drive, delegated permissions the
     * signed-in user's drive; any other method is rejected. Called inside each operation so a
     * retry rebuilds its request from the refreshed client.
     */
    private DriveRequestBuilder getDrive() {
        if (graphApiClient.getAuthenticationMethod() == MicrosoftGraphApiAuthenticationMethod.APPLICATION_PERMISSIONS) {
            return getGraphClient().users(getUserId()).drive();
        } else if (graphApiClient.getAuthenticationMethod() == MicrosoftGraphApiAuthenticationMethod.DELEGATED_PERMISSIONS) {
            return getGraphClient().me().drive();
        } else {
            throw new UnsupportedMicrosoftGraphAuthenticationMethodException();
        }
    }

    // Runs the operation and retries it once after refreshing the token when the access token was rejected
    private <T> T executeWithRefreshOn401(Callable<T> operation) throws IOException {
        try {
            return operation.call();
        } catch (GraphServiceException ex) {
            // Only the "InvalidAuthenticationToken" service error triggers a refresh, and only one
            // retry is made.
            if ("InvalidAuthenticationToken".equals(ex.getServiceError().code)) {
                try {
                    graphApiClient.refreshToken();
                    // A failure of the refresh or of the retried call, Graph errors included, is
                    // wrapped in IOException.
                    return operation.call();
                } catch (Exception retryEx) {
                    throw new IOException(retryEx);
                }
            } else {
                // Other Graph service errors are rethrown as they are, unchecked, without
                // wrapping.
                throw ex;
            }
        } catch (IOException ioEx) {
            throw ioEx;
        } catch (Exception other) {
            // Any remaining checked or unchecked exception from the operation is wrapped so
            // callers only declare IOException.
            throw new IOException(other);
        }
    }
}
