package com.valdador.pwfl.microsoft.graph.sharepoint;

import com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.SharePointFile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Merges Microsoft Graph search hits into a BFS {@link SharePointFolderNode} tree.
 * <p>
 * {@link SharePointFolderNode#getWebUrl()} of the root must point at the loaded folder so relative
 * paths can be derived from the search hits.
 */
public class SharePointDirectoryTreeMerger {

    /**
     * Placeholder folders created from a path get the id "path:" plus their web URL, so they
     * cannot clash with real Graph ids.
     */
    private static final String PATH_ID_PREFIX = "path:";

    /**
     * Merges all applicable hits into {@code root} (typically BFS expand). Folders and files
     * already present in {@code root} are skipped by id.
     */
    public List<SharePointFolderNode> merge(SharePointFolderNode root, List<SharePointSearchHit> hits) {
        Set<String> knownIds = new HashSet<>();
        Map<String, SharePointFolderNode> foldersById = new HashMap<>();
        indexTree(root, knownIds, foldersById);
        return mergeHits(root, hits, knownIds, foldersById, false);
    }

    /**
     * Merges orphan search hits into a separate {@code orphanRoot}, adding only subtrees the
     * BFS tree does not already contain. Hits whose ids are already known are skipped.
     */
    public List<SharePointFolderNode> mergeOrphansOnly(
            SharePointFolderNode orphanRoot,
            SharePointFolderNode bfsRoot,
            List<SharePointSearchHit> hits) {
        return mergeOrphansOnly(orphanRoot, collectKnownIds(bfsRoot), hits);
    }

    /**
     * Same as {@link #mergeOrphansOnly(SharePointFolderNode, SharePointFolderNode, List)},
     * but uses a pre-collected id set (e.g. from a parallel BFS expansion) instead of the full BFS tree.
     */
    public List<SharePointFolderNode> mergeOrphansOnly(
            SharePointFolderNode orphanRoot,
            Set<String> knownIds,
            List<SharePointSearchHit> hits) {
        // The set is copied because merging adds ids to it; the caller's set stays as it was, and
        // null is treated as empty.
        Set<String> mutableKnownIds = knownIds == null ? new HashSet<>() : new HashSet<>(knownIds);
        Map<String, SharePointFolderNode> foldersById = new HashMap<>();
        // Only the orphan root is registered, so every hit is placed by its path under that root.
        foldersById.put(orphanRoot.getId(), orphanRoot);
        return mergeHits(orphanRoot, hits, mutableKnownIds, foldersById, true);
    }

    /** Copies all node ids from a materialized tree (e.g. finished BFS expand result). */
    public static Set<String> collectKnownIds(SharePointFolderNode bfsRoot) {
        Set<String> knownIds = new HashSet<>();
        if (bfsRoot != null) {
            indexIds(bfsRoot, knownIds);
        }
        return knownIds;
    }

    private List<SharePointFolderNode> mergeHits(
            SharePointFolderNode attachRoot,
            List<SharePointSearchHit> hits,
            Set<String> knownIds,
            Map<String, SharePointFolderNode> foldersById,
            boolean strictExcludeKnown) {
        List<SharePointFolderNode> foldersToExpand = new ArrayList<>();
        if (CollectionUtils.isEmpty(hits)) {
            return foldersToExpand;
        }

        String rootDriveId = attachRoot.getDriveId();

        List<SharePointSearchHit> folderHits = new ArrayList<>();
        for (SharePointSearchHit hit : hits) {
            // Folders go in a first pass so file hits can then find their parent folders by id.
            if (!isApplicable(hit, attachRoot, knownIds, foldersById, rootDriveId, strictExcludeKnown)) {
                continue;
            }
            if (hit.folder()) {
                folderHits.add(hit);
            }
        }

        // Shallow folders come first, so a parent already exists when its child is attached; hits
        // outside the root sort last.
        folderHits.sort(Comparator.comparingInt(hit -> depthUnderRoot(attachRoot, hit)));
        for (SharePointSearchHit hit : folderHits) {
            SharePointFolderNode attached = attachFolder(attachRoot, hit, knownIds, foldersById);
            if (attached != null) {
                foldersToExpand.add(attached);
            }
        }

        // Applicability is checked again, because the folder pass added ids to the known set.
        for (SharePointSearchHit hit : hits) {
            if (!isApplicable(hit, attachRoot, knownIds, foldersById, rootDriveId, strictExcludeKnown)) {
                continue;
            }
            if (!hit.folder()) {
                attachFile(attachRoot, hit, knownIds, foldersById);
            }
        }

        return foldersToExpand;
    }

    private static int depthUnderRoot(SharePointFolderNode root, SharePointSearchHit hit) {
        List<String> segments = SharePointPathSegments.relativeSegments(root.getWebUrl(), hit.webUrl());
        // A hit whose URL is not under the root gets the largest depth.
        return segments != null ? segments.size() : Integer.MAX_VALUE;
    }

    /**
     * Attaches a folder under the parent resolved from its path.
     * @return folder to expand, or null if this hit only registers an already-known node
     */
    private static SharePointFolderNode attachFolder(
            SharePointFolderNode root,
            SharePointSearchHit hit,
            Set<String> knownIds,
            Map<String, SharePointFolderNode> foldersById) {
        // Returns null when the hit is the root itself; such a hit is neither attached nor
        // expanded.
        SharePointFolderNode parent = resolveParent(root, hit, knownIds, foldersById, true);
        if (parent == null) {
            return null;
        }

        // The parent already has this folder as a direct child.
        if (parent.hasSubdirectory(hit.id())) {
            knownIds.add(hit.id());
            return null;
        }

        // A file entry with the same id would conflict with the new folder.
        parent.removeFile(hit.id());

        SharePointFolderNode folder = new SharePointFolderNode(hit.id(), hit.webUrl(), hit.name());
        folder.setDriveId(hit.driveId() != null ? hit.driveId() : root.getDriveId());
        parent.getSubdirectories().add(folder);
        knownIds.add(hit.id());
        foldersById.put(hit.id(), folder);
        return folder;
    }

    /** Attaches a file under {@code parent} resolved from {@code parentId} or path. */
    private static void attachFile(
            SharePointFolderNode root,
            SharePointSearchHit hit,
            Set<String> knownIds,
            Map<String, SharePointFolderNode> foldersById) {
        // A hit whose id is already a registered folder is only marked as known, so the folder is
        // not also listed as a file.
        if (foldersById.containsKey(hit.id())) {
            knownIds.add(hit.id());
            return;
        }

        SharePointFolderNode parent = resolveParent(root, hit, knownIds, foldersById, false);

        if (parent.hasSubdirectory(hit.id()) || parent.hasFile(hit.id())) {
            knownIds.add(hit.id());
            return;
        }

        parent.getFiles().add(new SharePointFile(
                hit.id(),
                hit.webUrl() != null ? hit.webUrl() : "",
                hit.name() != null ? hit.name() : "",
                hit.lastModifiedDateTime(),
                hit.lastModifiedByUser() != null ? hit.lastModifiedByUser() : ""));
        knownIds.add(hit.id());
    }

    /**
     * Resolves the parent folder for a search hit.
     * <p>
     * File hits prefer an existing folder registered under {@code parentId}. Otherwise walks the path under
     * {@code root.webUrl} and creates missing ancestors as placeholder {@link SharePointFolderNode}s.
     *
     * @param folderHit if true, returns null when the hit's own path equals {@code root.webUrl}
     */
    private static SharePointFolderNode resolveParent(
            SharePointFolderNode root,
            SharePointSearchHit hit,
            Set<String> knownIds,
            Map<String, SharePointFolderNode> foldersById,
            boolean folderHit) {
        // Folder hits skip the parent-id lookup and always go by path, which may create
        // placeholders.
        SharePointFolderNode byParentId = foldersById.get(hit.parentId());
        if (byParentId != null && !folderHit) {
            return byParentId;
        }

        List<String> segments = SharePointPathSegments.relativeSegments(root.getWebUrl(), hit.webUrl());
        if (segments == null) {
            // When the URL is not under the root, the hit is attached directly to the root.
            return root;
        }

        if (segments.isEmpty()) {
            return folderHit ? null : root;
        }

        // The last segment is the hit itself, so only the segments before it are ancestors.
        // Example: a/b/c gives ancestors a and b.
        List<String> ancestorNames = segments.subList(0, segments.size() - 1);
        return ensureAncestors(root, ancestorNames, hit.parentId(), knownIds, foldersById);
    }

    /** Walks path segments down from {@code root}, creating missing nodes on the way. */
    private static SharePointFolderNode ensureAncestors(
            SharePointFolderNode root,
            List<String> ancestorNames,
            String leafParentIdHint,
            Set<String> knownIds,
            Map<String, SharePointFolderNode> foldersById) {
        SharePointFolderNode current = root;
        StringBuilder path = new StringBuilder(SharePointPathSegments.normalize(root.getWebUrl()));

        for (int i = 0; i < ancestorNames.size(); i++) {
            String name = ancestorNames.get(i);
            path.append('/').append(name);
            String webUrl = path.toString();
            boolean last = (i == ancestorNames.size() - 1);

            SharePointFolderNode existing = current.findSubdirectoryByName(name);
            if (existing != null) {
                current = existing;
                continue;
            }

            // Parent folder hit already provided a real Graph id for the leaf ancestor.
            if (last && StringUtils.isNotBlank(leafParentIdHint) && foldersById.containsKey(leafParentIdHint)) {
                current = foldersById.get(leafParentIdHint);
                continue;
            }

            // Only the immediate parent can use the hit's parent id; higher ancestors get "path:"
            // ids.
            String id = (last && StringUtils.isNotBlank(leafParentIdHint))
                    ? leafParentIdHint
                    : PATH_ID_PREFIX + webUrl;

            current.removeFile(id);
            SharePointFolderNode placeholder = new SharePointFolderNode(id, webUrl, name);
            placeholder.setDriveId(root.getDriveId());
            current.getSubdirectories().add(placeholder);
            knownIds.add(id);
            foldersById.put(id, placeholder);
            current = placeholder;
        }

        return current;
    }

    private static boolean isApplicable(
            SharePointSearchHit hit,
            SharePointFolderNode root,
            Set<String> knownIds,
            Map<String, SharePointFolderNode> foldersById,
            String rootDriveId,
            boolean strictExcludeKnown) {
        if (hit == null || StringUtils.isBlank(hit.id()) || hit.id().equals(root.getId())) {
            return false;
        }
        if (knownIds.contains(hit.id())) {
            if (strictExcludeKnown) {
                return false;
            }
            // In non-strict mode a known id still passes if it is a folder not yet registered, so
            // it gets attached and expanded.
            return hit.folder() && !foldersById.containsKey(hit.id());
        }
        // Hits from a different drive are dropped, but only when both drive ids are present.
        if (StringUtils.isNotBlank(rootDriveId)
                && StringUtils.isNotBlank(hit.driveId())
                && !rootDriveId.equals(hit.driveId())) {
            return false;
        }
        return true;
    }

    private static void indexTree(
            SharePointFolderNode node,
            Set<String> knownIds,
            Map<String, SharePointFolderNode> foldersById) {
        knownIds.add(node.getId());
        foldersById.put(node.getId(), node);
        for (SharePointFile file : node.getFiles()) {
            knownIds.add(file.id());
        }
        for (SharePointFolderNode child : node.getSubdirectories()) {
            indexTree(child, knownIds, foldersById);
        }
    }

    private static void indexIds(SharePointFolderNode node, Set<String> knownIds) {
        knownIds.add(node.getId());
        for (SharePointFile file : node.getFiles()) {
            knownIds.add(file.id());
        }
        for (SharePointFolderNode child : node.getSubdirectories()) {
            indexIds(child, knownIds);
        }
    }
}
