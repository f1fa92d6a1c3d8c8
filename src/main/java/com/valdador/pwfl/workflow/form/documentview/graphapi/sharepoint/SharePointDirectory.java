package com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint;

import java.util.List;

/**
 * A folder of a SharePoint library with its subfolders and files (a tree).
 */
public record SharePointDirectory(String id, String webUrl, String name, List<SharePointDirectory> directories, List<SharePointFile> files) {
}
