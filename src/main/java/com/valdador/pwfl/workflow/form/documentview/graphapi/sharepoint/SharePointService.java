package com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint;

import java.util.List;

/**
 * SharePoint libraries through Microsoft Graph: listing folders, reading files, writing archive files
 * into SharePoint. Folders and files are given by their web URL.
 */
public interface SharePointService {

	List<SharePointFile> getFilesFromDirectory(String directoryUrl);

	SharePointDirectory getDirectoryStructureFromRoot(String directoryUrl, boolean useTechnicalUserPermissions);

	SharePointDirectory getDirectoryStructure(String directoryUrl, boolean useTechnicalUserPermissions);

	SharePointDirectory getDirectoryStructureOrphans(String directoryUrl);

	SharePointFileContent getFile(String fileUrl, SharePointFileType fileType);

	SharePointFile updateFileInSharePoint(String sharePointFileUrl, Long fileId);

	String generateShortLivePreviewLink(String fileUrl);

	SharePointUploadResult uploadFilesToDirectory(List<Long> fileIds, String directoryUrl);

	SharePointUploadResult uploadFilesToDirectory(List<Long> fileIds, String directoryUrl, String sensitivityLabelId);

}
