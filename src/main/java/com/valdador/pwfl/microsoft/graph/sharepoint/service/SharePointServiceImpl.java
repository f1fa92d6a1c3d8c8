/*
 * Reads SharePoint folders and files through Microsoft Graph, downloads and overwrites single
 * files, creates preview links, and uploads stored files with an optional sensitivity label. Every
 * SharePoint URL is first encoded as a Graph share id and resolved to a drive item. Folder trees
 * are built level by level with batched children requests and can be combined with drive search
 * hits, in one of three modes: a plain walk from the root, a walk merged with search hits, or only
 * the search hits the walk did not reach. The last mode reads item ids from a shared cache that an
 * earlier or concurrent user-token root walk for the same user, drive and root folder fills, so
 * those two calls are meant to be paired. If the user may not open a shared folder link, tree
 * loading falls back to the site's document library.
 */
package com.valdador.pwfl.microsoft.graph.sharepoint.service;

import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemAssignSensitivityLabelParameterSet;
import com.microsoft.graph.models.DriveItemPreviewParameterSet;
import com.microsoft.graph.models.ItemPreviewInfo;
import com.microsoft.graph.models.SensitivityLabelAssignmentMethod;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.GraphApiClient;
import com.valdador.pwfl.microsoft.graph.MicrosoftGraphBatchClient;
import com.valdador.pwfl.microsoft.graph.MicrosoftGraphSearchClient;
import com.valdador.pwfl.microsoft.graph.exceptions.GraphExceptionCode;
import com.valdador.pwfl.microsoft.graph.sharepoint.SharePointAccessTokenClaims;
import com.valdador.pwfl.microsoft.graph.sharepoint.SharePointBfsKnownIdsCache;
import com.valdador.pwfl.microsoft.graph.sharepoint.SharePointDirectoryTreeMerger;
import com.valdador.pwfl.microsoft.graph.sharepoint.SharePointFolderNode;
import com.valdador.pwfl.microsoft.graph.sharepoint.SharePointPathSegments;
import com.valdador.pwfl.microsoft.graph.sharepoint.SharePointSearchHit;
import com.valdador.pwfl.microsoft.graph.sharepoint.SharePointShareLinkSupport;
import com.valdador.pwfl.security.AuthenticatorRegistry;
import com.valdador.pwfl.security.oauth.OAuthTokenProvider;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.SharePointDirectory;
import com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.SharePointFile;
import com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.SharePointFileContent;
import com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.SharePointFileType;
import com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.SharePointService;
import com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.SharePointUploadFailure;
import com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.SharePointUploadResult;
import com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.exception.SharePointFileLockedException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps no per-request state in fields: the access token, drive id and mode are passed explicitly
 * through the private helpers, which lets the folder walk and the search run on pool threads at
 * the same time.
 */
@Service
@Provides(SharePointService.class)
@Slf4j
public class SharePointServiceImpl implements SharePointService {

    /**
     * Graph $select list for children batch requests; it must keep folder, because isFolderChild
     * tests that field, and lastModifiedBy, which getDisplayName reads.
     */
    private static final String CHILDREN_SELECT_FIELDS =
            "id,name,webUrl,folder,lastModifiedDateTime,lastModifiedBy";

    /**
     * Technical Graph client for direct calls, which also runs user-token calls through
     * executeWithUserToken.
     */
    @Autowired
    private GraphApiClient graphApiClient;

    /**
     * Used only for the per-level batched children requests in expandFolderSubtree.
     */
    @Autowired
    private MicrosoftGraphBatchClient graphBatchClient;

    /**
     * Runs the drive search under a folder path for the HYBRID and ORPHANS modes.
     */
    @Autowired
    private MicrosoftGraphSearchClient graphSearchClient;

    /**
     * Shared store of walked item ids keyed by SharePoint user id, drive id and root folder id;
     * ROOT_ONLY loads with the user's token write it and ORPHANS loads read it.
     */
    @Autowired
    private SharePointBfsKnownIdsCache bfsKnownIdsCache;

    /**
     * Created here rather than injected; this single instance serves every merge call.
     */
    private final SharePointDirectoryTreeMerger directoryTreeMerger = new SharePointDirectoryTreeMerger();

    /**
     * Source of stored files, their names and their content streams for upload and overwrite.
     */
    @Autowired
    private FileService fileService;

    /**
     * Maps the SSO provider name kept in the session to an OAuth token provider.
     */
    @Autowired
    private AuthenticatorRegistry authenticatorRegistry;

    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Lists the files directly inside one folder using the technical client, with children
     * expanded in the same request. Only the current page of children is read, and subfolders and
     * unnamed items are skipped. A URL that resolves to a file has no children and yields an empty
     * list. Any exception is logged and rethrown as ServiceException.
     */
    @Override
    public List<SharePointFile> getFilesFromDirectory(String directoryUrl) {
        log.debug("Pobieranie plików z katalogu SharePoint: {}", directoryUrl);

        try {
            String encodedShareUrl = encodeSharePointUrlForGraph(directoryUrl);

            DriveItem folder = graphApiClient.executeWithRefreshOn401(() ->
                    graphApiClient.getGraphClient()
                            .shares(encodedShareUrl)
                            .driveItem()
                            .buildRequest()
                            .expand("children")
                            .get());

            // A missing children collection and a missing page both mean no files; an empty list
            // is returned, never null.
            if (folder.children == null || folder.children.getCurrentPage() == null) {
                log.debug("Brak plików w katalogu");
                return new ArrayList<>();
            }

            List<SharePointFile> files = folder.children.getCurrentPage().stream()
                    .filter(item -> item.folder == null && item.name != null)
                    .map(item -> new SharePointFile(
                            item.id,
                            item.webUrl != null ? item.webUrl : "",
                            item.name,
                            item.lastModifiedDateTime,
                            getDisplayName(item)))
                    .collect(Collectors.toList());

            log.debug("Znaleziono {} plików w katalogu", files.size());
            return files;
        } catch (Exception e) {
            log.error("Błąd podczas pobierania plików z katalogu SharePoint: {}", directoryUrl,
                    e);
            throw new ServiceException(
                    "Nie udało się pobrać plików z katalogu SharePoint: " + e.getMessage(), e);
        }
    }

    /**
     * Always ROOT_ONLY, with no search. On the user-token path the walked item ids are also stored
     * in the known-ids cache for a later ORPHANS call on the same folder.
     */
    @Override
    public SharePointDirectory getDirectoryStructureFromRoot(String directoryUrl,
            boolean useTechnicalUserPermissions) {
        return loadDirectoryStructure(directoryUrl, useTechnicalUserPermissions, DirectoryStructureMode.ROOT_ONLY);
    }

    /**
     * The technical user gets a plain walk; a user token gets HYBRID, where search hits are merged
     * into the walked tree so items the walk did not return can still appear.
     */
    @Override
    public SharePointDirectory getDirectoryStructure(String directoryUrl,
            boolean useTechnicalUserPermissions) {
        var mode = useTechnicalUserPermissions
                ? DirectoryStructureMode.ROOT_ONLY
                : DirectoryStructureMode.HYBRID;
        return loadDirectoryStructure(directoryUrl, useTechnicalUserPermissions, mode);
    }

    @Override
    public SharePointDirectory getDirectoryStructureOrphans(String directoryUrl) {
        // ORPHANS: knownIds z cache BFS biblioteki + Search tylko w poddrzewie target URL.
        return loadDirectoryStructure(directoryUrl, false, DirectoryStructureMode.ORPHANS);
    }

    /**
     * Technical path: the share is resolved with the application client, and
     * executeWithRefreshOn401 reruns the whole lambda, tree build included, with a fresh token;
     * known ids are never cached there. User path: the session's token provider supplies the
     * client and token, and caching is enabled for ROOT_ONLY.
     */
    private SharePointDirectory loadDirectoryStructure(String directoryUrl,
            boolean useTechnicalUserPermissions,
            DirectoryStructureMode mode) {
        try {
            String encodedShareUrl = encodeSharePointUrlForGraph(directoryUrl);

            if (useTechnicalUserPermissions) {
                return graphApiClient.executeWithRefreshOn401(() -> {
                    String accessToken = graphApiClient.getAccessToken();
                    DriveItem rootFolder = graphApiClient.getGraphClient()
                            .shares(encodedShareUrl)
                            .driveItem()
                            .buildRequest()
                            .get();

                    // Passing false for both skipLibraryBfs and cacheBfsKnownIds selects a normal
                    // build with no cache bookkeeping.
                    return buildDirectoryStructureResult(directoryUrl, rootFolder, accessToken, mode, null, false, false);
                });
            }

            OAuthTokenProvider tokenProvider = resolveTokenProvider();
            return graphApiClient.executeWithUserToken(tokenProvider, (client, accessToken) -> {
                try {
                    DriveItem rootFolder = client.shares(encodedShareUrl).driveItem().buildRequest().get();
                    return buildDirectoryStructureResult(directoryUrl, rootFolder, accessToken, mode, null, false, true);
                } catch (Exception resolveError) {
                    return buildDirectoryStructureAfterShareAccessDenied(
                            client, accessToken, directoryUrl, resolveError, mode);
                }
            });
        } catch (IllegalArgumentException | ServiceException e) {
            throw e;
        } catch (Exception e) {
            log.error("Błąd podczas pobierania struktury SharePoint [{}]: {}", mode, directoryUrl, e);
            throw new ServiceException(
                    "Nie udało się pobrać struktury katalogów SharePoint: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the tree from the site's document library after /shares refused the folder. It goes
     * ahead only when the error is a Graph access-denied error and the URL is a share-link form
     * eligible for the fallback; otherwise it rethrows the original error. ROOT_ONLY then walks
     * the whole library; HYBRID and ORPHANS skip the walk and use search alone.
     */
    private SharePointDirectory buildDirectoryStructureAfterShareAccessDenied(GraphServiceClient client,
            String accessToken, String directoryUrl,
            Exception accessDeniedCause, DirectoryStructureMode mode) {
        if (!isShareAccessDenied(accessDeniedCause)) {
            // Runtime exceptions are rethrown as they are; checked ones are wrapped in
            // ServiceException with the same message.
            throw accessDeniedCause instanceof RuntimeException runtimeException
                    ? runtimeException
                    : new ServiceException(accessDeniedCause.getMessage(), accessDeniedCause);
        }

        if (!SharePointShareLinkSupport.isShareLinkFallbackCandidate(directoryUrl)) {
            throw accessDeniedCause instanceof RuntimeException runtimeException
                    ? runtimeException
                    : new ServiceException(accessDeniedCause.getMessage(), accessDeniedCause);
        }

        log.debug("SharePoint /shares accessDenied dla {} — fallback do biblioteki site", directoryUrl);

        DriveItem libraryRoot = resolveLibraryRootAfterShareAccessDenied(client, directoryUrl, accessDeniedCause);

        if (mode == DirectoryStructureMode.ROOT_ONLY) {
            // Brak dostępu do /shares — cała struktura z BFS biblioteki (pełne folder IDs, bez Search).
            log.debug("SharePoint FromRoot fallback po accessDenied: BFS biblioteki={} (bez Search)", libraryRoot.webUrl);
            // The cache flag is false here, so this library walk leaves no known ids for a later
            // ORPHANS call.
            return buildDirectoryStructureResult(
                    directoryUrl, libraryRoot, accessToken, DirectoryStructureMode.ROOT_ONLY, null, false, false);
        }

        // The search is rooted at a path-based folder URL derived from the share link when one can
        // be built, which keeps hits inside the target folder instead of the whole library.
        String searchRootWebUrl = SharePointShareLinkSupport.buildPathfulFolderWebUrl(directoryUrl)
                .orElse(libraryRoot.webUrl);
        log.debug("SharePoint fallback po accessDenied [{}]: biblioteka={}, Search path={} (bez BFS biblioteki)",
                mode, libraryRoot.webUrl, searchRootWebUrl);

        // skipLibraryBfs true sends both HYBRID and ORPHANS to buildFromSearchOnly; the true cache
        // flag has no effect outside ROOT_ONLY.
        return buildDirectoryStructureResult(
                directoryUrl, libraryRoot, accessToken, mode, searchRootWebUrl, true, true);
    }

    /**
     * Derives the site's document library URL from the folder URL and resolves it through /shares
     * with the same user client. If no library URL can be derived, a ServiceException carrying the
     * original denial as its cause is thrown.
     */
    private DriveItem resolveLibraryRootAfterShareAccessDenied(GraphServiceClient client, String directoryUrl,
            Throwable accessDeniedCause) {
        String libraryAllItemsUrl = SharePointShareLinkSupport.buildSiteDocumentLibraryAllItemsUrl(directoryUrl)
                .orElseThrow(() -> new ServiceException(
                        "Brak dostępu do udostępnionego folderu SharePoint i nie udało się wyliczyć biblioteki site z URL: "
                                + directoryUrl,
                        accessDeniedCause));

        // If the derived library URL is the same as the requested one, a second request would meet
        // the same denial, so the original error is rethrown.
        if (SharePointShareLinkSupport.isSameSiteDocumentLibraryUrl(directoryUrl, libraryAllItemsUrl)) {
            throw accessDeniedCause instanceof RuntimeException runtimeException
                    ? runtimeException
                    : new ServiceException(accessDeniedCause.getMessage(), accessDeniedCause);
        }

        String encodedLibrary = encodeSharePointUrlForGraph(libraryAllItemsUrl);
        try {
            return client.shares(encodedLibrary).driveItem().buildRequest().get();
        } catch (Exception e) {
            // The original denial stays the cause and the library failure is added as suppressed,
            // so both appear in one stack trace.
            ServiceException fallbackError = new ServiceException(
                    "Brak dostępu do udostępnionego folderu SharePoint oraz do biblioteki dokumentów site: "
                            + libraryAllItemsUrl,
                    accessDeniedCause);
            fallbackError.addSuppressed(e);
            throw fallbackError;
        }
    }

    /**
     * Checks that the resolved item is a folder with a drive id, picks the build strategy and
     * finalizes the tree. Order of choice: ROOT_ONLY walks; ORPHANS without the skip flag uses
     * search plus cached ids; the skip flag uses search only; anything left, meaning HYBRID, walks
     * and searches in parallel.
     */
    private SharePointDirectory buildDirectoryStructureResult(String directoryUrl, DriveItem rootFolder,
            String accessToken, DirectoryStructureMode mode,
            String searchRootWebUrl, boolean skipLibraryBfs, boolean cacheBfsKnownIds) {
        if (rootFolder.folder == null) {
            throw new IllegalArgumentException("Podany URL nie wskazuje na folder SharePoint: " + directoryUrl);
        }
        // The drive id from parentReference is needed by every batched children request and every
        // search call below.
        if (rootFolder.parentReference == null || StringUtils.isBlank(rootFolder.parentReference.driveId)) {
            throw new ServiceException("Nie udało się odczytać driveId folderu SharePoint (parentReference).");
        }

        String driveId = rootFolder.parentReference.driveId;
        // A blank search root falls back to the resolved folder's own webUrl.
        String effectiveSearchRoot = StringUtils.isNotBlank(searchRootWebUrl)
                ? searchRootWebUrl
                : rootFolder.webUrl;

        SharePointFolderNode rootNode;
        if (mode == DirectoryStructureMode.ROOT_ONLY) {
            // begin, put and fail bracket the walk so that every entry begun ends in either put or
            // fail, including when the walk throws.
            if (cacheBfsKnownIds) {
                beginBfsKnownIdsCache(accessToken, driveId, rootFolder.id);
            }
            try {
                rootNode = buildBfsTree(directoryUrl, accessToken, driveId, rootFolder);
                if (cacheBfsKnownIds) {
                    putBfsKnownIdsCache(accessToken, driveId, rootFolder.id, rootNode);
                }
            } catch (RuntimeException e) {
                if (cacheBfsKnownIds) {
                    failBfsKnownIdsCache(accessToken, driveId, rootFolder.id);
                }
                throw e;
            }
        } else if (mode == DirectoryStructureMode.ORPHANS && !skipLibraryBfs) {
            rootNode = buildOrphansFromSearchAndCachedKnownIds(
                    directoryUrl, rootFolder, accessToken, driveId, effectiveSearchRoot);
        } else if (skipLibraryBfs) {
            rootNode = buildFromSearchOnly(rootFolder, accessToken, driveId, effectiveSearchRoot, mode);
        } else {
            rootNode = buildFromParallelBfsAndSearch(
                    directoryUrl, rootFolder, accessToken, driveId, effectiveSearchRoot, mode);
        }

        return finalizeDirectoryStructure(directoryUrl, rootNode, rootFolder, mode);
    }

    /** Sieroty bez własnego BFS biblioteki (knownIds tylko z cache ROOT BFS). */
    private SharePointFolderNode buildOrphansFromSearchAndCachedKnownIds(String directoryUrl, DriveItem rootFolder,
            String accessToken, String driveId,
            String searchRootWebUrl) {
        long startedAt = System.currentTimeMillis();
        // The cache key uses the user id read from the access token, so it matches entries written
        // by the same user's ROOT_ONLY load.
        String sharePointUserId = SharePointAccessTokenClaims.resolveUserId(accessToken);

        // The wait for cached ids runs on a pool thread while the search runs on this thread, so
        // the two delays overlap instead of adding up.
        Future<Optional<Set<String>>> knownIdsFuture = com.valdador.pwfl.util.ThreadPoolExecutor.submit(
                () -> bfsKnownIdsCache.awaitTakeAndClear(sharePointUserId, driveId, rootFolder.id,
                        SharePointBfsKnownIdsCache.DEFAULT_AWAIT_TIMEOUT));

        // Search failures become an empty list, so a failed search still ends with the bare folder
        // node.
        List<SharePointSearchHit> hits = searchDriveItemsSoftFail(accessToken, searchRootWebUrl, driveId);

        long awaitStartedAt = System.currentTimeMillis();
        Optional<Set<String>> knownIdsOpt = getFutureResult(knownIdsFuture);
        long awaitMs = System.currentTimeMillis() - awaitStartedAt;

        SharePointFolderNode orphanRoot = newFolderNode(rootFolder, driveId);
        // Without known ids there is nothing to tell walked items from orphans, so the merge is
        // skipped and the folder is returned with no children.
        if (knownIdsOpt.isEmpty()) {
            log.warn("SharePoint orphans: brak knownIds z ROOT BFS (timeout/fail) — pomijam merge "
                    + "(url={}, hity: {}, awaitMs: {})", directoryUrl, hits.size(), awaitMs);
            return orphanRoot;
        }

        Set<String> knownIds = knownIdsOpt.get();
        // A non-null knownIds selects mergeOrphansOnly, and failures while expanding its folders
        // are only logged in this mode.
        mergeHitsIntoTree(orphanRoot, hits, accessToken, driveId, knownIds);
        log.debug("SharePoint orphans: hity={}, knownIds={}, awaitMs={}, {} ms",
                hits.size(), knownIds.size(), awaitMs, System.currentTimeMillis() - startedAt);
        return orphanRoot;
    }

    /**
     * No user id in the token means no cache key, so nothing is recorded; put and fail make the
     * same check, so all three skip together.
     */
    private void beginBfsKnownIdsCache(String accessToken, String driveId, String rootFolderId) {
        String sharePointUserId = SharePointAccessTokenClaims.resolveUserId(accessToken);
        if (StringUtils.isBlank(sharePointUserId)) {
            return;
        }
        bfsKnownIdsCache.begin(sharePointUserId, driveId, rootFolderId);
    }

    private void failBfsKnownIdsCache(String accessToken, String driveId, String rootFolderId) {
        String sharePointUserId = SharePointAccessTokenClaims.resolveUserId(accessToken);
        if (StringUtils.isBlank(sharePointUserId)) {
            return;
        }
        bfsKnownIdsCache.fail(sharePointUserId, driveId, rootFolderId);
    }

    private void putBfsKnownIdsCache(String accessToken, String driveId, String rootFolderId,
            SharePointFolderNode bfsRoot) {
        // Only the ids collected from the finished walk are stored, not the tree itself.
        String sharePointUserId = SharePointAccessTokenClaims.resolveUserId(accessToken);
        if (StringUtils.isBlank(sharePointUserId)) {
            return;
        }
        Set<String> knownIds = SharePointDirectoryTreeMerger.collectKnownIds(bfsRoot);
        bfsKnownIdsCache.put(sharePointUserId, driveId, rootFolderId, knownIds);
    }

    /** BFS biblioteki i Search równolegle (HYBRID). */
    private SharePointFolderNode buildFromParallelBfsAndSearch(String directoryUrl, DriveItem rootFolder,
            String accessToken, String driveId,
            String searchRootWebUrl, DirectoryStructureMode mode) {
        // The measured time covers both parallel fetches and the merge with expansion.
        long startedAt = System.currentTimeMillis();
        ParallelBfsAndSearchFetch fetch =
                runParallelBfsAndSearch(directoryUrl, rootFolder, accessToken, driveId, searchRootWebUrl);
        SharePointFolderNode rootNode = applySearchHitsForMode(
                rootFolder, driveId, mode, fetch.bfsRoot(), fetch.hits(), accessToken);
        log.debug("SharePoint BFS+Search [{}]: hity={}, {} ms",
                mode, fetch.hits().size(), System.currentTimeMillis() - startedAt);
        return rootNode;
    }

    /** Search tylko w poddrzewie target URL — bez BFS całej biblioteki (fallback przy accessDenied na /shares). */
    private SharePointFolderNode buildFromSearchOnly(DriveItem rootFolder, String accessToken, String driveId,
            String searchRootWebUrl, DirectoryStructureMode mode) {
        // A childless folder node takes the place of the walked tree, so HYBRID merges hits into
        // it directly and ORPHANS compares hits with ids collected from that childless node.
        long startedAt = System.currentTimeMillis();
        List<SharePointSearchHit> hits = searchDriveItemsSoftFail(accessToken, searchRootWebUrl, driveId);
        SharePointFolderNode emptyBfsRoot = newFolderNode(rootFolder, driveId);
        SharePointFolderNode rootNode = applySearchHitsForMode(
                rootFolder, driveId, mode, emptyBfsRoot, hits, accessToken);
        log.debug("SharePoint Search-only [{}]: hity={}, {} ms",
                mode, hits.size(), System.currentTimeMillis() - startedAt);
        return rootNode;
    }

    /**
     * HYBRID adds the hits to the walked tree and returns it. Every other mode returns a new
     * childless root filled by mergeOrphansOnly against ids collected from the walked tree, and
     * the walked tree itself is not returned.
     */
    private SharePointFolderNode applySearchHitsForMode(DriveItem rootFolder, String driveId,
            DirectoryStructureMode mode, SharePointFolderNode bfsRoot,
            List<SharePointSearchHit> hits, String accessToken) {
        if (mode == DirectoryStructureMode.HYBRID) {
            mergeHitsIntoTree(bfsRoot, hits, accessToken, driveId, null);
            return bfsRoot;
        }

        SharePointFolderNode orphanRoot = newFolderNode(rootFolder, driveId);
        mergeHitsIntoTree(orphanRoot, hits, accessToken, driveId, SharePointDirectoryTreeMerger.collectKnownIds(bfsRoot));
        return orphanRoot;
    }

    /**
     * A null orphanKnownIds selects the full merge; any non-null set, even an empty one, selects
     * the orphans-only merge. The merger returns folders whose contents still have to be fetched,
     * and they are expanded with the same batched walk used for the root.
     */
    private void mergeHitsIntoTree(SharePointFolderNode attachRoot, List<SharePointSearchHit> hits,
            String accessToken, String driveId, Set<String> orphanKnownIds) {
        long mergeStartedAt = System.currentTimeMillis();
        boolean orphansOnly = orphanKnownIds != null;
        List<SharePointFolderNode> foldersToExpand = orphansOnly
                ? directoryTreeMerger.mergeOrphansOnly(attachRoot, orphanKnownIds, hits)
                : directoryTreeMerger.merge(attachRoot, hits);
        if (!foldersToExpand.isEmpty()) {
            try {
                expandFolderSubtree(accessToken, driveId, foldersToExpand);
            } catch (Exception e) {
                // In a full merge an expansion error propagates; in orphans mode the partial tree
                // is kept and a warning is logged.
                if (!orphansOnly) {
                    throw e instanceof RuntimeException runtimeException
                            ? runtimeException
                            : new ServiceException(e.getMessage(), e);
                }
                log.warn("Nie udało się rozwinąć poddrzewa sierot SharePoint: {}", e.getMessage(), e);
            }
        }
        log.debug("SharePoint Search merge+expand: hity={}, folderyDoExpand={}, {} ms",
                hits.size(), foldersToExpand.size(), System.currentTimeMillis() - mergeStartedAt);
    }

    /**
     * Both tasks are submitted before either is awaited. The walk result is required: if it fails,
     * the search is cancelled and the error propagates. The search is optional: a failure, or an
     * interruption surfacing as ServiceException, becomes an empty hit list.
     */
    private ParallelBfsAndSearchFetch runParallelBfsAndSearch(String directoryUrl, DriveItem rootFolder,
            String accessToken, String driveId, String searchRootWebUrl) {
        java.util.concurrent.Future<SharePointFolderNode> bfsFuture =
                com.valdador.pwfl.util.ThreadPoolExecutor.submit(
                        () -> buildBfsTree(directoryUrl, accessToken, driveId, rootFolder));
        java.util.concurrent.Future<List<SharePointSearchHit>> searchFuture =
                com.valdador.pwfl.util.ThreadPoolExecutor.submit(() ->
                        graphSearchClient.searchDriveItemsUnderPath(accessToken, searchRootWebUrl, driveId));

        SharePointFolderNode bfsRoot;
        try {
            bfsRoot = getFutureResult(bfsFuture);
        } catch (RuntimeException e) {
            searchFuture.cancel(true);
            throw e;
        }

        List<SharePointSearchHit> hits;
        try {
            hits = getFutureResult(searchFuture);
        } catch (Exception e) {
            log.warn("Nie udało się uzupełnić struktury SharePoint wynikami Search (unique permissions): {}",
                    e.getMessage(), e);
            hits = List.of();
        }
        return new ParallelBfsAndSearchFetch(bfsRoot, hits);
    }

    /**
     * Same search as in the parallel path but run on the calling thread; any exception becomes an
     * empty list with a warning.
     */
    private List<SharePointSearchHit> searchDriveItemsSoftFail(String accessToken, String searchRootWebUrl,
            String driveId) {
        try {
            return graphSearchClient.searchDriveItemsUnderPath(accessToken, searchRootWebUrl, driveId);
        } catch (Exception e) {
            log.warn("Nie udało się uzupełnić struktury SharePoint wynikami Search (unique permissions): {}",
                    e.getMessage(), e);
            return List.of();
        }
    }

    private SharePointFolderNode buildBfsTree(String directoryUrl, String accessToken, String driveId,
            DriveItem rootFolder) {
        // Times the full walk for the debug log; the result comes from buildDirectoryStructure
        // unchanged.
        long bfsStartedAt = System.currentTimeMillis();
        SharePointFolderNode rootNode = buildDirectoryStructure(accessToken, driveId, rootFolder);
        log.debug("SharePoint BFS: {} ms", System.currentTimeMillis() - bfsStartedAt);
        return rootNode;
    }

    /**
     * Node for the resolved folder with no children yet; the display name comes from
     * SharePointPathSegments using both the Graph name and the webUrl.
     */
    private static SharePointFolderNode newFolderNode(DriveItem rootFolder, String driveId) {
        SharePointFolderNode node = new SharePointFolderNode(
                rootFolder.id, rootFolder.webUrl,
                SharePointPathSegments.folderDisplayName(rootFolder.name, rootFolder.webUrl));
        node.setDriveId(driveId);
        return node;
    }

    private SharePointDirectory finalizeDirectoryStructure(String directoryUrl,
            SharePointFolderNode rootNode, DriveItem rootFolder,
            DirectoryStructureMode mode) {
        // Cleanup runs on the node tree before conversion, because the conversion and the counts
        // below work on the converted result.
        rootNode.removeFilesConflictingWithSubdirectories();

        var structure = toClientDirectory(rootNode, rootFolder);
        log.debug("SharePoint [{}]: podkatalogów={}, plików={}", mode,
                countDirectories(structure), countFiles(structure));
        return structure;
    }

    /**
     * Gdy katalog root w Graph nazywa się {@code root} i zawiera wyłącznie jeden podkatalog
     * (bez plików), zwracany jest ten podkatalog zamiast wrappera.
     */
    private static SharePointDirectory toClientDirectory(SharePointFolderNode rootNode, DriveItem rootFolder) {
        // Example: a drive root whose name is "Root " with only a "Docs" directory and no files
        // returns the Docs directory itself; if the root also holds one file, the wrapper is
        // returned.
        var structure = rootNode.toSharePointDirectory();
        if (!isGraphDriveRootName(rootFolder.name)) {
            return structure;
        }
        List<SharePointDirectory> directories = structure.directories();
        List<SharePointFile> files = structure.files();
        if (directories.size() == 1 && files.isEmpty()) {
            return directories.get(0);
        }
        return structure;
    }

    private static boolean isGraphDriveRootName(String graphName) {
        // The name is trimmed and compared without regard to case; null never counts as the drive
        // root.
        return graphName != null && "root".equalsIgnoreCase(graphName.trim());
    }

    /**
     * Pairs the required walk result with the search hits, which may be an empty list.
     */
    private record ParallelBfsAndSearchFetch(
            SharePointFolderNode bfsRoot,
            List<SharePointSearchHit> hits) {}

    /**
     * Waits with no timeout. An interruption restores the thread's interrupt flag and becomes
     * ServiceException. A task's RuntimeException is rethrown as it is, so callers see the same
     * type as a direct call; checked causes are wrapped, with a generic message when the cause has
     * none.
     */
    private static <T> T getFutureResult(java.util.concurrent.Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceException("Przerwano pobieranie struktury SharePoint.", e);
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new ServiceException(cause.getMessage() != null
                    ? cause.getMessage()
                    : "Błąd podczas pobierania struktury SharePoint.", cause);
        }
    }

    /**
     * The SSO provider name stored in the HTTP session selects the OAuth token provider. A blank
     * name or an unregistered provider each fail with a localized ServiceException before any
     * Graph call.
     */
    private OAuthTokenProvider resolveTokenProvider() {
        String ssoProvider = (String) SessionUtils.getSessionAttribute("ssoProvider");
        if (StringUtils.isBlank(ssoProvider)) {
            throw new ServiceException(
                    messageHelper.getMessage("sharepoint_sso_provider_session_missing"));
        }
        return authenticatorRegistry.getTokenProvider(ssoProvider)
                .orElseThrow(() -> new ServiceException(
                        messageHelper.getMessage("sharepoint_oauth_token_provider_missing", ssoProvider)));
    }

    /**
     * ROOT_ONLY is a walk only; HYBRID is a walk plus search hits merged into it; ORPHANS returns
     * only search hits that are absent from the walked ids.
     */
    private enum DirectoryStructureMode {
        ROOT_ONLY,
        HYBRID,
        ORPHANS
    }

    private SharePointFolderNode buildDirectoryStructure(String accessToken, String driveId,
                                                           DriveItem rootFolder) {
        // The root gets the same display-name rule as newFolderNode; child nodes created during
        // expansion use the raw Graph name.
        SharePointFolderNode rootNode = new SharePointFolderNode(
                rootFolder.id,
                rootFolder.webUrl,
                SharePointPathSegments.folderDisplayName(rootFolder.name, rootFolder.webUrl));
        rootNode.setDriveId(driveId);
        expandFolderSubtree(accessToken, driveId, List.of(rootNode));
        return rootNode;
    }

    /**
     * Walks breadth-first from the given folders with one batched children request per level for
     * all folders on that level, so the number of requests grows with depth rather than folder
     * count. Example: root holding folders A and B, with C inside A, makes requests for [root],
     * [A, B] and [C], then stops. The start nodes may already hold entries from a search merge,
     * and the checks below keep them from being duplicated.
     */
    private void expandFolderSubtree(String accessToken, String driveId,
            List<SharePointFolderNode> startFolders) {
        List<SharePointFolderNode> currentLevel = new ArrayList<>(startFolders);

        while (!currentLevel.isEmpty()) {
            List<String> folderIds = currentLevel.stream()
                    .map(SharePointFolderNode::getId)
                    .collect(Collectors.toList());

            // Folder ids missing from the returned map are treated as having no children.
            Map<String, List<DriveItem>> childrenByFolderId =
                    graphBatchClient.fetchDriveItemChildren(
                            accessToken, driveId, folderIds, CHILDREN_SELECT_FIELDS);

            List<SharePointFolderNode> nextLevel = new ArrayList<>();
            for (SharePointFolderNode node : currentLevel) {
                List<DriveItem> children = childrenByFolderId.getOrDefault(node.getId(), List.of());

                for (DriveItem item : children) {
                    if (isFolderChild(item)) {
                        // A folder id replaces any file entry with the same id. A subfolder
                        // already present is neither added again nor queued, so its existing
                        // contents are not requested again.
                        node.removeFile(item.id);
                        if (node.hasSubdirectory(item.id)) {
                            continue;
                        }
                        SharePointFolderNode childNode = new SharePointFolderNode(
                                item.id,
                                item.webUrl,
                                item.name);
                        childNode.setDriveId(driveId);
                        node.getSubdirectories().add(childNode);
                        nextLevel.add(childNode);
                    } else if (item.name != null
                            && !node.hasFile(item.id)
                            && !node.hasSubdirectory(item.id)) {
                        node.getFiles().add(new SharePointFile(
                                item.id,
                                item.webUrl != null ? item.webUrl : "",
                                item.name,
                                item.lastModifiedDateTime,
                                getDisplayName(item)));
                    }
                }
            }
            // The loop ends when a level produces no new subfolders.
            currentLevel = nextLevel;
        }
    }

    private static boolean isFolderChild(DriveItem item) {
        return item.folder != null;
    }

    /**
     * Recursive total of all nested directories. Example: root with A and B, where A holds C,
     * gives 2 + 1 + 0 + 0 = 3. Used only for the debug log.
     */
    private static int countDirectories(SharePointDirectory directory) {
        int count = directory.directories().size();
        for (SharePointDirectory sub : directory.directories()) {
            count += countDirectories(sub);
        }
        return count;
    }

    /**
     * Recursive total of files at every depth, following the same pattern as countDirectories.
     */
    private static int countFiles(SharePointDirectory directory) {
        int count = directory.files().size();
        for (SharePointDirectory sub : directory.directories()) {
            count += countFiles(sub);
        }
        return count;
    }

    /**
     * Display name of the user who last modified the item, or an empty string when that
     * information is absent; the displayName value itself may still be null.
     */
    private String getDisplayName(DriveItem item) {
        return item.lastModifiedBy != null && item.lastModifiedBy.user != null
                ? item.lastModifiedBy.user.displayName
                : "";
    }

    /**
     * Resolves the item with the technical client, rejects folders and opens a content stream. For
     * PDF it asks Graph to convert the content with format=pdf and adjusts the returned name. The
     * stream goes to the caller inside SharePointFileContent and is not closed here. Every error,
     * including the folder check's IllegalArgumentException, is wrapped in ServiceException.
     */
    @Override
    public SharePointFileContent getFile(String fileUrl, SharePointFileType fileType) {
        log.debug("Pobieranie pliku z SharePoint: {} (typ: {})", fileUrl, fileType);

        try {
            String encodedShareUrl = encodeSharePointUrlForGraph(fileUrl);

            DriveItem driveItem = graphApiClient.executeWithRefreshOn401(() ->
                    graphApiClient.getGraphClient()
                            .shares(encodedShareUrl)
                            .driveItem()
                            .buildRequest()
                            .get());

            if (driveItem.folder != null) {
                throw new IllegalArgumentException(
                        "Podany URL wskazuje na folder, a nie na plik: " + fileUrl);
            }

            String fileName = driveItem.name != null ? driveItem.name : "file";

            // Examples: "report.docx" becomes "report.pdf"; ".config", whose only dot is at index
            // 0, becomes ".config.pdf"; "notes" becomes "notes.pdf"; "A.PDF" is unchanged because
            // the check ignores case.
            if (fileType == SharePointFileType.PDF && !fileName.toLowerCase().endsWith(".pdf")) {
                int lastDot = fileName.lastIndexOf('.');
                fileName = lastDot > 0 ? fileName.substring(0, lastDot) + ".pdf" : fileName + ".pdf";
            }

            InputStream contentStream;
            if (fileType == SharePointFileType.PDF) {
                final String format = "pdf";
                contentStream = graphApiClient.executeWithRefreshOn401(() ->
                        graphApiClient.getGraphClient()
                                .shares(encodedShareUrl)
                                .driveItem()
                                .content()
                                .buildRequest(new QueryOption("format", format))
                                .get());
            } else {
                contentStream = graphApiClient.executeWithRefreshOn401(() ->
                        graphApiClient.getGraphClient()
                                .shares(encodedShareUrl)
                                .driveItem()
                                .content()
                                .buildRequest()
                                .get());
            }

            return new SharePointFileContent(
                    contentStream,
                    fileName,
                    driveItem.lastModifiedDateTime,
                    getDisplayName(driveItem));
        } catch (Exception e) {
            log.error("Błąd podczas pobierania pliku z SharePoint: {}", fileUrl, e);
            throw new ServiceException(
                    "Nie udało się pobrać pliku z SharePoint: " + e.getMessage(), e);
        }
    }

    /**
     * Overwrites the content of the item the URL resolves to with the stored file's bytes, which
     * are read fully into memory first. The WfFile lookup only checks that the id exists. The
     * updated item is returned mapped to SharePointFile.
     */
    @Override
    public SharePointFile updateFileInSharePoint(String sharePointFileUrl, Long fileId) {
        if (fileId == null) {
            throw new IllegalArgumentException("Id pliku w systemie (wfFileId) jest wymagane.");
        }
        if (StringUtils.isBlank(sharePointFileUrl)) {
            throw new IllegalArgumentException(
                    "URL pliku w SharePoint (sharePointFileUrl) jest wymagany do aktualizacji zawartości.");
        }

        WfFile wfFile = fileService.getFile(fileId);
        if (wfFile == null) {
            throw new IllegalArgumentException("Nie znaleziono pliku w systemie o id: " + fileId);
        }

        byte[] content;
        try (InputStream inputStream = fileService.getFileInputStream(fileId)) {
            content = IOUtils.toByteArray(inputStream);
        } catch (Exception e) {
            throw new ServiceException(
                    "Nie udało się odczytać zawartości pliku " + fileId, e);
        }

        String encodedShareUrl = encodeSharePointUrlForGraph(sharePointFileUrl);

        try {
            DriveItem updated = graphApiClient.executeWithRefreshOn401(() ->
                    graphApiClient.getGraphClient()
                            .shares(encodedShareUrl)
                            .driveItem()
                            .content()
                            .buildRequest()
                            .put(content));

            log.debug("Zaktualizowano plik w SharePoint: {} (wfFileId: {})",
                    updated.name, fileId);
            return toSharePointFile(updated);
        } catch (GraphServiceException e) {
            if (e.getServiceError() != null
                    && GraphExceptionCode.NOT_ALLOWED.getCode().equals(e.getServiceError().code)
                    && e.getServiceError().message != null
                    && e.getServiceError().message.toLowerCase().contains("locked")) {
                throw new SharePointFileLockedException(
                        messageHelper.getMessage("GRAPH_API_SHAREPOINT_FILE_LOCKED"), e);
            }
            throw e;
        }
    }

    /**
     * Never throws: blank input, a response without a URL, or any failure returns an empty string.
     * Failures are logged at warn level with the message only.
     */
    @Override
    public String generateShortLivePreviewLink(String fileUrl) {
        if (StringUtils.isBlank(fileUrl)) {
            return "";
        }

        try {
            String encodedShareUrl = encodeSharePointUrlForGraph(fileUrl);

            ItemPreviewInfo previewInfo = graphApiClient.executeWithRefreshOn401(() ->
                    graphApiClient.getGraphClient()
                            .shares(encodedShareUrl)
                            .driveItem()
                            .preview(new DriveItemPreviewParameterSet())
                            .buildRequest()
                            .post());

            // The negated isNotBlank check means a null or blank preview URL also yields an empty
            // string.
            if (previewInfo == null || !StringUtils.isNotBlank(previewInfo.getUrl)) {
                return "";
            }

            log.debug("Wygenerowano krótkotrwały link podglądu dla pliku SharePoint: {}", fileUrl);
            return previewInfo.getUrl;
        } catch (Exception e) {
            log.warn("Nie udało się wygenerować linku podglądu dla pliku SharePoint {}: {}",
                    fileUrl, e.getMessage());
            return "";
        }
    }

    /**
     * Same upload with no sensitivity label.
     */
    @Override
    public SharePointUploadResult uploadFilesToDirectory(List<Long> fileIds,
            String directoryUrl) {
        return uploadFilesToDirectory(fileIds, directoryUrl, null);
    }

    /**
     * A null or empty id list returns an empty result without any Graph call. Failures while
     * resolving or validating the folder abort the whole call; after that each file is uploaded on
     * its own, so one failing file does not stop the rest. Both result lists follow the input
     * order.
     */
    @Override
    public SharePointUploadResult uploadFilesToDirectory(List<Long> fileIds,
            String directoryUrl, String sensitivityLabelId) {
        List<SharePointFile> successfulUploads = new ArrayList<>();
        List<SharePointUploadFailure> failedUploads = new ArrayList<>();

        if (fileIds == null || fileIds.isEmpty()) {
            return new SharePointUploadResult(successfulUploads, failedUploads);
        }

        log.debug("Wgrywanie {} plików do katalogu SharePoint: {}",
                fileIds.size(), directoryUrl);

        String encodedShareUrl = encodeSharePointUrlForGraph(directoryUrl);
        DriveItem folder = graphApiClient.executeWithRefreshOn401(() ->
                graphApiClient.getGraphClient()
                        .shares(encodedShareUrl)
                        .driveItem()
                        .buildRequest()
                        .get());

        if (folder.folder == null) {
            throw new IllegalArgumentException(
                    "Podany URL nie wskazuje na folder SharePoint: " + directoryUrl);
        }

        if (folder.parentReference == null || StringUtils.isBlank(folder.parentReference.driveId)) {
            throw new ServiceException("Nie udało się odczytać driveId folderu SharePoint (parentReference).");
        }

        String driveId = folder.parentReference.driveId;
        String folderId = folder.id;

        for (Long fileId : fileIds) {
            try {
                SharePointFile uploaded = uploadSingleFile(fileId, driveId, folderId, sensitivityLabelId);
                // A null result means no stored file has this id; it is reported with a localized
                // not-found message.
                if (uploaded != null) {
                    successfulUploads.add(uploaded);
                } else {
                    failedUploads.add(new SharePointUploadFailure(fileId,
                            messageHelper.getMessage("sharepoint_upload_file_not_found")));
                }
            } catch (Exception e) {
                log.error("Błąd podczas wgrywania pliku o id {} do SharePoint: {}", fileId,
                        directoryUrl, e);
                // When the exception has no message, its simple class name is reported instead.
                failedUploads.add(new SharePointUploadFailure(fileId,
                        e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
            }
        }

        log.debug("Wgrano {} plików do katalogu SharePoint, niepowodzeń: {}",
                successfulUploads.size(), failedUploads.size());
        return new SharePointUploadResult(successfulUploads, failedUploads);
    }

    /**
     * Returns null only when no stored file has this id; read errors and Graph errors throw. The
     * content is put by path under the folder id, using the stored file name as the path.
     */
    private SharePointFile uploadSingleFile(Long fileId, String driveId, String folderId,
            String sensitivityLabelId) {
        WfFile wfFile = fileService.getFile(fileId);
        if (wfFile == null) {
            log.warn("Pominięto plik o id {} – nie znaleziono w systemie", fileId);
            return null;
        }

        String fileName = wfFile.getFileName();

        byte[] content;
        try (InputStream inputStream = fileService.getFileInputStream(fileId)) {
            content = IOUtils.toByteArray(inputStream);
        } catch (Exception e) {
            throw new ServiceException(
                    "Nie udało się odczytać zawartości pliku " + fileId, e);
        }

        DriveItem uploaded = graphApiClient.executeWithRefreshOn401(() ->
                graphApiClient.getGraphClient()
                        .drives(driveId)
                        .items(folderId)
                        .itemWithPath(fileName)
                        .content()
                        .buildRequest()
                        .put(content));

        // A label is assigned only for a non-blank id, with the STANDARD method, and only after
        // the upload returns, because the call needs the new item's id.
        if (StringUtils.isNotBlank(sensitivityLabelId)) {
            DriveItemAssignSensitivityLabelParameterSet labelParams =
                    DriveItemAssignSensitivityLabelParameterSet.newBuilder()
                            .withSensitivityLabelId(sensitivityLabelId)
                            .withAssignmentMethod(SensitivityLabelAssignmentMethod.STANDARD)
                            .build();

            graphApiClient.executeWithRefreshOn401(() -> {
                graphApiClient.getGraphClient()
                        .drives(driveId)
                        .items(uploaded.id)
                        .assignSensitivityLabel(labelParams)
                        .buildRequest()
                        .post();
                // executeWithRefreshOn401 expects a value, so the lambda returns null.
                return null;
            });

            log.debug("Przypisano etykietę wrażliwości {} do pliku {}", sensitivityLabelId, fileName);
        }

        log.debug("Wgrano plik {} do SharePoint: {}", fileName, uploaded.webUrl);
        return toSharePointFile(uploaded);
    }

    /**
     * A null webUrl or name becomes an empty string.
     */
    private SharePointFile toSharePointFile(DriveItem item) {
        return new SharePointFile(
                item.id,
                item.webUrl != null ? item.webUrl : "",
                item.name != null ? item.name : "",
                item.lastModifiedDateTime,
                getDisplayName(item));
    }

    /**
     * Builds the Graph share id: the sanitized URL in UTF-8, Base64 encoded, with trailing '='
     * removed, '/' turned into '_' and '+' into '-', prefixed with "u!". Example: a sanitized
     * value "abcd" encodes to "YWJjZA==", is trimmed to "YWJjZA", and gives "u!YWJjZA".
     */
    private static String encodeSharePointUrlForGraph(String url) {
        String sanitized = SharePointShareLinkSupport.sanitizeUrlForGraphShares(url);
        byte[] bytes = sanitized.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        String base64 = java.util.Base64.getEncoder().encodeToString(bytes);
        String base64Url = base64
                .replaceAll("=+$", "")
                .replace('/', '_')
                .replace('+', '-');
        return "u!" + base64Url;
    }

    /**
     * Only a GraphServiceException that carries a service error can qualify, and its code is
     * tested by isAccessDeniedCode; any other exception, including one that wraps a Graph error,
     * counts as not denied.
     */
    private static boolean isShareAccessDenied(Exception e) {
        if (e instanceof com.microsoft.graph.http.GraphServiceException graphServiceException) {
            if (graphServiceException.getServiceError() == null) {
                return false;
            }
            return SharePointShareLinkSupport.isAccessDeniedCode(graphServiceException.getServiceError().code);
        }
        return false;
    }
}
