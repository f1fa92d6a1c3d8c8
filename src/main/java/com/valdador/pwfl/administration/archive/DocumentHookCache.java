/*
 * Runs the read hooks and then the view hooks on a stored file, and keeps the result for reuse.
 * getOrLoad asks an expiring entry cache for a Key. On a miss, the cache's load function runs the
 * hooks, copies the processed stream into a temp file cache, and stores only that temp file's id
 * plus the context metadata. Each call then rebuilds an OpenedFileContext from the cached
 * metadata, a freshly loaded WfFile and a stream opened from the temp file. The two caches are
 * linked only by that UUID.
 */
package com.valdador.pwfl.administration.archive;

import com.talrarex.util.MimeTypeResolver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.PlusWorkflowTempFileCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.TempFileStream;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.cache.config.TempFileCacheConfig;
import com.valdador.pwfl.workflow.support.OpenedFileContext;
import com.valdador.pwfl.workflow.support.ReadFileEventManager;
import com.valdador.pwfl.workflow.support.ViewFileEventManager;

import java.io.InputStream;
import java.time.Duration;
import java.util.UUID;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Caches the result of running the document read/view hooks for a file, keyed by file, user, process and activity.
 * Entries expire 20 seconds after being written; the processed content is kept in a temp file cache.
 */
@Component
public class DocumentHookCache {

    @Autowired
    private CacheFactory cacheFactory;

    @Autowired
    private FileService fileService;

    /**
     * Holds metadata only; the processed bytes live in the temp file cache under
     * CachedDocumentData.inputStreamId.
     */
    private PlusWorkflowCache<DocumentHookCache.Key, CachedDocumentData> postProcessedDocumentHookCache;

    private PlusWorkflowTempFileCache postProcessedDocumentHookFileCache;

    @PostConstruct
    private void init() {
        // Because loadCachedDocument is registered as the load function, a lookup that misses runs
        // the hooks.
        postProcessedDocumentHookCache =
                cacheFactory.createCache(SystemCacheId.POST_PROCESSED_DOCUMENT_HOOK_CACHE,
                        DefaultCacheConfig.builder()
                                .expireAfterWrite(Duration.ofSeconds(20))
                                .loadFunction(this::loadCachedDocument)
                                .build());
        postProcessedDocumentHookFileCache =
                cacheFactory.createTempFileCache(SystemCacheId.POST_PROCESSED_DOCUMENT_HOOK_FILE_CACHE,
                        TempFileCacheConfig.builder().build());
    }

    @SneakyThrows
    private CachedDocumentData loadCachedDocument(DocumentHookCache.Key key) {
        final OpenedFileContext openedFileContext = executeHooks(key);
        try(InputStream stream = openedFileContext.getInputStream()) {
            return toCachedDocumentData(openedFileContext);
        }
    }

    @SneakyThrows
    private OpenedFileContext executeHooks(DocumentHookCache.Key key) {
        WfFile wfFile = fileService.getFile(key.getFileId(), "documentClass");
        String mimeType = MimeTypeResolver.resolve(wfFile.getFileName());
        InputStream fileInputStream = fileService.getFileInputStream(key.getFileId());
        OpenedFileContext fileContext = ReadFileEventManager.execute(fileInputStream, wfFile, mimeType, key.getProcessId(), key.getActivityId(), key.getUserName());
        return ViewFileEventManager.execute(fileContext);
    }

    /**
     * A cache hit skips the hooks entirely, but every call still reloads the WfFile and opens a
     * new stream from the temp file, so callers each get their own stream to read and close.
     */
    public OpenedFileContext getOrLoad(DocumentHookCache.Key key) {
        CachedDocumentData documentData = postProcessedDocumentHookCache.getUnchecked(key);
        return toOpenedFileContext(documentData);
    }

    private CachedDocumentData toCachedDocumentData(OpenedFileContext fileContext) {
        // The returned UUID is the only link to the stored content, and toOpenedFileContext looks
        // the content up again by it.
        UUID inputStreamId = postProcessedDocumentHookFileCache.put(fileContext.getInputStream());
        return new CachedDocumentData(inputStreamId,
                fileContext.getMimeType(),
                fileContext.getWfFile().getId(),
                fileContext.getProcessId(),
                fileContext.getActivityId(),
                fileContext.getUserName(),
                fileContext.getExtension(),
                fileContext.getSandbox(),
                fileContext.getFileName()
        );
    }

    private OpenedFileContext toOpenedFileContext(CachedDocumentData documentData) {
        // The WfFile itself is not cached, only its id, so the entity returned here is freshly
        // fetched and not the one the hooks saw.
        WfFile wfFile = fileService.getFile(documentData.getFileId(), "documentClass");
        TempFileStream documentInputStream = postProcessedDocumentHookFileCache
                .getStream(documentData.getInputStreamId(), false)
                .orElseThrow(() -> new RuntimeException(String.format("Could not find input stream for %s", documentData)));
        return new OpenedFileContext(
                documentInputStream.getOpenedInputStream(),
                documentData.getMimeType(),
                wfFile,
                documentData.getProcessId(),
                documentData.getActivityId(),
                documentData.getUserName(),
                documentData.getExtension(),
                documentData.getSandbox(),
                documentData.getFileName()
        );
    }

    /**
     * Equality covers all four fields, so the same file requested by another user, process or
     * activity gets its own entry and runs the hooks separately.
     */
    @Getter
    @AllArgsConstructor
    @EqualsAndHashCode
    public static class Key {
        private final Long fileId;
        private final String userName;
        private final String processId;
        private final String activityId;

    }

    /**
     * This is a serializable snapshot of the context without the stream or entity, and its
     * toString supplies the detail in the missing-stream error.
     */
    @Data
    @AllArgsConstructor
    @ToString
    private static class CachedDocumentData {
        private UUID inputStreamId;
        private String mimeType;
        private Long fileId;
        private String processId;
        private String activityId;
        private String userName;
        private String extension;
        private Boolean sandbox;
        private String fileName;
    }
}
