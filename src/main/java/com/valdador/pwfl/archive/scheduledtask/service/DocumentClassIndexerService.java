/*
 * Builds or extends the on-disk Lucene full-text index of one document class. reindexDocumentClass
 * first makes sure the index directory either holds a readable index or is empty;
 * handleLuceneVersionMigration and recreateIndexDirectory do that work. createIndexWriterConfig
 * then chooses the open mode, and a single IndexWriter is shared by a fixed pool of ten threads.
 * The threads index pages of up to 10,000 files fetched by offset, and each file is added inside
 * its own Hibernate transaction. All threads add to one IndexingResult, and cancellation is
 * checked before each page, before each submission and at the start of each task.
 */
package com.valdador.pwfl.archive.scheduledtask.service;

import com.talrarex.util.FullTextSearch.IndexFiles;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.scheduledtask.exception.IndexDocumentsException;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.NamedThreadFactory;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexFormatTooOldException;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentClassIndexerService {

    /**
     * Page size for fileFinder; a page shorter than this ends the loop. With 25,000 files the
     * offsets are 0, 10,000 and 20,000, and the last page of 5,000 stops it; with exactly 20,000
     * files, a third fetch at 20,000 comes back empty and stops it.
     */
    private static final int DOCUMENTS_LIMIT_PER_ITERATION = 10_000;

    private final FileFinder fileFinder;
    private final FileService fileService;
    private final DocumentFinder documentFinder;
    private final TransactionWrapper transactionWrapper;

    /**
     * Indexes every file of the class by passing a predicate that accepts all of them.
     */
    public IndexingResult reindexDocumentClass(Logger log,
                                               ScheduledTaskContext context,
                                               DocumentClass documentClass,
                                               boolean forceRecreate) {
        return reindexDocumentClass(log, context, documentClass, forceRecreate, document -> true);
    }

    /**
     * Returns early with zero counts when indexing is disabled for the class. Failures while
     * writing are logged, not thrown, so the counts gathered up to that point are still returned.
     */
    public IndexingResult reindexDocumentClass(Logger log,
                                               ScheduledTaskContext context,
                                               DocumentClass documentClass,
                                               boolean forceRecreate,
                                               Predicate<WfFile> documentPredicate) {

        IndexingResult indexingResult = new IndexingResult();
        String documentClassId = documentClass.getId().toString();

        if (!documentClass.isIndexing()) {
            log.info(String.format("Document class with id %s does not have indexing enabled", documentClassId));
            return indexingResult;
        }

        // get index path
        String indexPath = documentClass.getIndexPath();
        File indexDir = new File(indexPath);
        // After this deletion the check below finds no segments_ file and recreates the now empty
        // directory once more.
        if (forceRecreate) {
            log.info("Performing full index recreation");
            recreateIndexDirectory(log, indexDir);
        }
        // Called before the try block, so an IndexDocumentsException from the directory check
        // reaches the caller instead of being logged here.
        handleLuceneVersionMigration(log, indexDir);

        // Leaving this block closes the writer before the Directory; closing an IndexWriter
        // commits the documents added so far.
        try (Directory directory = FSDirectory.open(indexDir.toPath())) {
            IndexWriterConfig config = createIndexWriterConfig(log, indexDir);

            try (IndexWriter writer = new IndexWriter(directory, config)) {

                // index all files from document class
                writeDocumentsToIndexConcurrently(log, context, documentClass, documentPredicate, writer, indexingResult);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the partial result is
            // returned as usual.
            Thread.currentThread().interrupt();
            log.warn("Thread has been interrupted", e);
        } catch (Exception e) {
            log.warn("Failed to process indexing document class " + documentClassId, e);
        }
        return indexingResult;
    }

    /**
     * Leaves the directory either empty or holding an index the current Lucene can read. It
     * recreates the directory when no segments_ file is found or when the format is too old. A
     * corrupt or missing index is thrown instead. The outer catch also wraps these exceptions, so
     * the caller sees the general message with the specific one as its cause.
     */
    private void handleLuceneVersionMigration(Logger log, File indexDir) {
        try {
            // check if segments folder exists
            File[] segmentFiles = indexDir.listFiles((dir, name) -> name.startsWith("segments_"));
            if (segmentFiles == null || segmentFiles.length == 0) {
                log.info("Did not find segments folder, index directory will be recreated");
                recreateIndexDirectory(log, indexDir);
                return;
            }
            log.info("Found segments folder, checking compatibility with Lucene 9.x");

            // check if index is compatible
            try (Directory directory = FSDirectory.open(indexDir.toPath());
                 DirectoryReader reader = DirectoryReader.open(directory)) {
                // The reader only probes compatibility and is closed at once; nothing is read from
                // it.
                log.info("Index is compatible with Lucene 9.x");
            } catch (IndexFormatTooOldException e) {
                //rebuilding required, an earlier version of Lucene wrote this index
                log.warn("Incompatible Lucene index format detected: " + e.getMessage());
                log.info("Index will be recreated in Lucene 9.x format");
                recreateIndexDirectory(log, indexDir);
            } catch (CorruptIndexException e) {
                throw new IndexDocumentsException("Index is corrupted", e);
            } catch (IndexNotFoundException e) {
                throw new IndexDocumentsException("Index does not exist", e);
            }
        } catch (Exception e) {
            throw new IndexDocumentsException("Error occurred during index checking", e);
        }
    }

    /**
     * Deletes the whole tree if it exists, then creates it empty, including missing parents.
     * Because the directory was just removed, mkdirs returning false means creation failed.
     */
    private void recreateIndexDirectory(Logger log, File indexDir) {
        try {
            // delete the index
            if (indexDir.exists()) {
                log.info("Deleting index directory: " + indexDir.getAbsolutePath());
                FileUtils.deleteDirectory(indexDir);
            }

            // create a new index directory
            log.info("Creating index directory: " + indexDir.getAbsolutePath());
            boolean created = indexDir.mkdirs();
            if (!created) {
                throw new IOException("Could not create index directory " + indexDir.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new IndexDocumentsException("Could not recreate index directory", e);
        }
    }

    /**
     * Because the directory check ran first, a non-empty directory here holds an index and opens
     * in APPEND mode; an empty one opens in CREATE mode. A null listing, from a missing path or
     * one that is not a directory, throws IllegalStateException.
     */
    private IndexWriterConfig createIndexWriterConfig(Logger log, File indexDir) {
        IndexWriterConfig config = new IndexWriterConfig(new StandardAnalyzer());
        String[] filesInIndexDir = indexDir.list();
        if (filesInIndexDir == null) {
            throw new IllegalStateException(String.format("Could not list files in index directory [%s]", indexDir.getAbsolutePath()));
        }

        if (indexDir.exists() && filesInIndexDir.length > 0) {
            log.info("Index directory exists, appending: " + indexDir.getAbsoluteFile());
            config.setOpenMode(IndexWriterConfig.OpenMode.APPEND);
        } else {
            log.info("Index directory does not exist, creating: " + indexDir.getAbsoluteFile());
            config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        }
        return config;
    }

    /**
     * Fetches one page, submits each accepted file as a task and waits for the whole page before
     * fetching the next, so no more than one page of tasks is in flight. Lucene's IndexWriter
     * accepts concurrent additions, and IndexingResult uses atomic counters for the shared counts.
     */
    private void writeDocumentsToIndexConcurrently(Logger log,
                                                   ScheduledTaskContext context,
                                                   DocumentClass documentClass,
                                                   Predicate<WfFile> documentPredicate,
                                                   IndexWriter writer,
                                                   IndexingResult indexingResult) throws InterruptedException {
        String documentClassId = documentClass.getId().toString();
        // The pool is created for each call and is shut down in the finally block, even when
        // waiting is interrupted.
        ExecutorService threadPool = Executors.newFixedThreadPool(10, new NamedThreadFactory("index-all-existing-documents"));
        try {
            int offset = 0;
            while (!context.getCancelationHandler().isCanceled()) {
                log.info(String.format("Fetching documents by offset [%s] (limit: [%s]) and document class id [%s]", offset, DOCUMENTS_LIMIT_PER_ITERATION, documentClassId));
                List<WfFile> filesPackToIndex = fileFinder.getDocumentsFromDocumentClass(documentClassId, offset, DOCUMENTS_LIMIT_PER_ITERATION);
                log.info(String.format("Fetched [%s] documents, starting pack indexing", filesPackToIndex.size()));

                List<Future<?>> futures = new ArrayList<>(filesPackToIndex.size());
                for (WfFile document : filesPackToIndex) {
                    // Once cancelled, the rest of the page is not submitted; tasks already queued
                    // see the flag at their start and return without counting.
                    if (context.getCancelationHandler().isCanceled()) {
                        break;
                    }
                    // Files the predicate rejects are counted as neither reindexed nor failed.
                    if (!documentPredicate.test(document)) {
                        continue;
                    }
                    futures.add(threadPool.submit(() -> {
                        writeDocumentToIndex(log, context, documentClass, writer, indexingResult, document);
                    }));
                }

                awaitForAll(log, futures);

                // The fetched size is compared, not the submitted count, so skipped or cancelled
                // files do not end paging early. A full page followed by cancellation moves the
                // offset and then exits at the loop condition.
                if (filesPackToIndex.size() < DOCUMENTS_LIMIT_PER_ITERATION) {
                    log.info("All document have been indexed");
                    break;
                }
                offset += DOCUMENTS_LIMIT_PER_ITERATION;
            }
        } finally {
            // Stops new submissions and waits for tasks still running, so the writer is not closed under them.
            threadPool.shutdown();
            // Waits with no practical time limit.
            threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }
    }

    /**
     * Runs on a pool thread and catches every exception, so its future completes normally. A
     * missing document entity or file is only logged by rewriteFullTextSearchIndex, so such a file
     * is still counted as reindexed.
     */
    private void writeDocumentToIndex(Logger log, ScheduledTaskContext context, DocumentClass documentClass,
                                      IndexWriter writer, IndexingResult indexingResult, WfFile document) {
        if (context.getCancelationHandler().isCanceled()) {
            return;
        }
        try {
            log.info(String.format("Indexing document by id [%s] and name [%s]", document.getId(), document.getFileName()));
            rewriteFullTextSearchIndex(writer, document, documentClass, log);
            indexingResult.getReindexedDocuments().incrementAndGet();
        } catch (Exception e) {
            log.error("Error occurred while indexing file by id: " + document.getId(), e);
            indexingResult.getFailedDocuments().incrementAndGet();
        }
    }

    /**
     * Blocks on each future in submission order. Task failures are already counted, so an
     * ExecutionException is only traced. An interrupt is rethrown and ends the whole paging loop.
     */
    private void awaitForAll(Logger log, List<Future<?>> futures) throws InterruptedException {
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                log.trace("Future completed with exception", e);
            }
        }
    }

    /**
     * Loads the file's index values, finds the matching document entity and streams the file
     * content into the writer. A missing entity, or a ServiceException caused by
     * FileNotFoundException, skips the file without an exception. Any other failure is wrapped in
     * IndexDocumentsException, including the ServiceException that is rethrown.
     */
    private void rewriteFullTextSearchIndex(IndexWriter writer, WfFile document, DocumentClass documentClass, Logger log) {
        // The cast gives the lambda the HibernateRunnable target type.
        transactionWrapper.doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            try {
                Map<Long, Object> newIndexes = fileService.getFileIndexes(document.getId(), documentClass.getId());
                WfDocument wfDocument = documentFinder.findByFileId(document.getId(), documentClass.getId());
                if (wfDocument == null) {
                    log.warn(String.format("Failed to find document entity by id [%s], skipping indexing it", document.getId()));
                    return;
                }
                // The indexed document id is the WfDocument entity's id, not the file's id.
                String documentId = String.valueOf(wfDocument.getId());
                // The stream is closed once addFile returns or fails.
                try (InputStream fileInputStream = fileService.getFileInputStream(document.getId())) {
                    IndexFiles.addFile(writer, fileInputStream, document, documentClass, documentId, newIndexes);
                } catch (ServiceException e) {
                    if (e.getCause() instanceof FileNotFoundException) {
                        log.warn(String.format("Failed to find document file by id [%s], skipping indexing it", document.getId()));
                    } else {
                        throw e;
                    }
                }
            } catch (Exception e) {
                throw new IndexDocumentsException(String.format("Failed to index document by id [%s] ", document.getId()), e);
            }
        });
    }

}
