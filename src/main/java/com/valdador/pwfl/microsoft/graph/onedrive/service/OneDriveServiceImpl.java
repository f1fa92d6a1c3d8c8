/*
 * Resolves a workflow file from its numeric id through fileService.getFile and hands the resulting
 * WfFile to oneDriveInternalService, which does the OneDrive work. Adding grants also checks the
 * file out to the given user, but only after the grants were added. changeFileOnOneDrive uploads
 * the file's local content to OneDrive. If the current file record has no OneDrive item id, it
 * first copies the item id and stored grants from another version of the same file.
 */
package com.valdador.pwfl.microsoft.graph.onedrive.service;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemContentFormat;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveService;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveFileNotExistsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveRemoveGrantsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Provides(OneDriveService.class)
@RequiredArgsConstructor
public class OneDriveServiceImpl implements OneDriveService {

    /**
     * Receives WfFile objects already loaded here and performs the OneDrive operations on them.
     */
    private final OneDriveInternalService oneDriveInternalService;
    private final FileService fileService;
    private final FileFinder fileFinder;

    @Override
    public void addGrantsToOneDriveFile(String userName, Long fileId, List<OneDriveItemGrantDto> grants) throws IOException, OneDriveFileNotExistsException, OneDriveAddGrantsException, OneDriveRemoveGrantsException {
        // The shorter overload adds grants with change tracking off by passing false.
        addGrantsToOneDriveFile(userName, fileId, grants, false);
    }

    @Override
    public void addGrantsToOneDriveFile(String userName, Long fileId, List<OneDriveItemGrantDto> grants, Boolean enableTrackChanges) throws IOException, OneDriveFileNotExistsException, OneDriveAddGrantsException, OneDriveRemoveGrantsException {
        WfFile file = fileService.getFile(fileId);
        // Grants are added before checkOut, so if adding them throws, the checkout on the next
        // line is never reached.
        oneDriveInternalService.addGrantsToOneDriveFile(file, grants, enableTrackChanges);
        fileService.checkOut(fileId, userName);
    }

    @Override
    public void removeGrantsFromOneDriveFile(Long fileId) throws OneDriveFileNotExistsException, OneDriveRemoveGrantsException {
        WfFile file = fileService.getFile(fileId);
        oneDriveInternalService.removeGrantsFromOneDriveFile(file);
    }

    /**
     * By Spring's default rules only unchecked exceptions roll this transaction back, although the
     * method declares the broader Exception.
     */
    @Transactional
    @Override
    public Long updateFileContentFromOneDrive(String userName, Long fileId, String processId, String activityId)
            throws Exception {
        WfFile file = fileService.getFile(fileId);
        return oneDriveInternalService.updateFileContentFromOneDrive(file, processId, activityId, userName);
    }

    @Transactional
    @Override
    public void changeFileOnOneDrive(Long fileId) throws IOException {
        WfFile wfFile = fileService.getFile(fileId);
        // A null, empty or whitespace item id means this record cannot point at an OneDrive item
        // yet. The upload below would then have no target, so the id is borrowed from a version
        // that has one.
        if (StringUtils.isBlank(wfFile.getOneDriveItemId())) {
            Optional<WfFileVersion> versionWithOneDriveItemIdOptional = findFileVersionWithOneDriveItemId(fileId);
            if (versionWithOneDriveItemIdOptional.isEmpty()) {
                // Without any version carrying an item id there is nothing to update, so this
                // throws instead of uploading.
                throw new ServiceException(String.format("Żadna wersja pliku dla pliku o id %s nie została wrzucona na One Drive", fileId));
            }
            // The item id is copied before the grants, so the file record points at the borrowed
            // OneDrive item before its grant rows are rewritten.
            oneDriveInternalService.rewriteOneDriveItemId(versionWithOneDriveItemIdOptional.get().getFile(), wfFile);
            oneDriveInternalService.rewriteOneDriveGrantsInBase(versionWithOneDriveItemIdOptional.get().getFile(), wfFile);
        }

        String filePath = wfFile.getFullPath();
        // The content comes from the local copy at the file's full path. A missing file makes
        // FileInputStream throw FileNotFoundException, which is an IOException.
        File file = new File(filePath);
        InputStream fileInputStream = new FileInputStream(file);

        oneDriveInternalService.updateFileContentToOneDrive(wfFile, fileInputStream);
    }

    /**
     * Picks the first version, in the order fileFinder returns them, whose file has a non-blank
     * OneDrive item id. It returns empty for no versions or when none has an id.
     */
    private Optional<WfFileVersion> findFileVersionWithOneDriveItemId(Long fileId) {
        List<WfFileVersion> allFileVersions = fileFinder.getAllVersionsForFile(fileId);
        return allFileVersions.stream()
                .filter(fileVersion -> StringUtils.isNotBlank(fileVersion.getFile().getOneDriveItemId())).findFirst();
    }

    @Override
    public void deleteFileFromOneDrive(Long fileId, boolean deleteGrantsFromDataBase) throws OneDriveFileNotExistsException {

        WfFile file = fileService.getFile(fileId);
        oneDriveInternalService.deleteFileFromOneDrive(file, deleteGrantsFromDataBase, true);
    }

    @Override
    public InputStream getOneDriveFileContent(Long fileId, OneDriveItemContentFormat format) throws IOException {
        WfFile file = fileService.getFile(fileId);
        return oneDriveInternalService.getOneDriveFileContent(file, format);
    }
}
