/*
 * A mutable tree node for a SharePoint folder: its id, web URL, name, an optional drive id and its
 * direct child files and folders. A null URL or name is stored as an empty string. Every lookup
 * scans only the direct children, never deeper levels. toSharePointDirectory turns the whole
 * subtree into SharePointDirectory objects.
 */
package com.valdador.pwfl.microsoft.graph.sharepoint;

import com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.SharePointDirectory;
import com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.SharePointFile;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

@Getter
public class SharePointFolderNode {

    private final String id;
    private final String webUrl;
    private final String name;
    private final List<SharePointFile> files = new ArrayList<>();
    private final List<SharePointFolderNode> subdirectories = new ArrayList<>();

    /**
     * driveId is the only field that can change after construction, and it stays null until set.
     */
    @Setter
    private String driveId;

    public SharePointFolderNode(String id, String webUrl, String name) {
        this.id = id;
        this.webUrl = webUrl != null ? webUrl : "";
        this.name = name != null ? name : "";
    }

    public boolean hasSubdirectory(String childId) {
        return findSubdirectory(childId) != null;
    }

    /**
     * Compares ids with childId.equals, so passing a null childId throws NullPointerException. A
     * node's own null id simply never matches.
     */
    public SharePointFolderNode findSubdirectory(String childId) {
        for (SharePointFolderNode child : subdirectories) {
            if (childId.equals(child.getId())) {
                return child;
            }
        }
        return null;
    }

    /** Finds a direct child folder by display name (case-sensitive). */
    public SharePointFolderNode findSubdirectoryByName(String childName) {
        for (SharePointFolderNode child : subdirectories) {
            if (childName.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    public boolean hasFile(String fileId) {
        return files.stream().anyMatch(file -> fileId.equals(file.id()));
    }

    /**
     * Removes every direct file with that id, not just the first one. An unknown id leaves the
     * list unchanged.
     */
    public void removeFile(String fileId) {
        files.removeIf(file -> fileId.equals(file.id()));
    }

    /**
     * Removes files whose drive item id matches a subdirectory id, recursively.
     */
    public void removeFilesConflictingWithSubdirectories() {
        for (SharePointFolderNode child : subdirectories) {
            // Each child's id is removed from this node's files before recursing, so a shared id
            // keeps only the folder at every level.
            removeFile(child.getId());
            child.removeFilesConflictingWithSubdirectories();
        }
    }

    public SharePointDirectory toSharePointDirectory() {
        // Child folders are converted recursively. The file list is copied into a new ArrayList,
        // so later changes to this node do not alter the result, though the SharePointFile
        // elements are shared.
        return new SharePointDirectory(
                id,
                webUrl,
                name,
                subdirectories.stream()
                        .map(SharePointFolderNode::toSharePointDirectory)
                        .collect(Collectors.toList()),
                new ArrayList<>(files));
    }
}
