/*
 * Stores uploaded documents in the archive and links them to workflow processes. An upload is
 * validated against its document class, rewritten through Word-property clearing, encryption and
 * compression, and written to the class directory on disk. It is then either recorded as a new
 * document with a row in the class's index table, or chained as the next version of one existing
 * file whose index values match. When the class enables full-text indexing, an untransformed copy
 * of the bytes (or supplied OCR text) is indexed. Attaching a file to a process tree goes through
 * the active shark transaction when one is open, and through Hibernate entities otherwise.
 */
package com.valdador.pwfl.archive;

import com.lutris.appserver.server.sql.DatabaseManagerException;
import com.lutris.appserver.server.sql.ObjectIdException;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.exception.FileSizeLimitExceededException;
import com.valdador.pwfl.archive.exception.IllegalExpirationTypeException;
import com.valdador.pwfl.archive.util.AddFileResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentCommon;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.workflow.support.MSWordFileCustomProperties;

import jakarta.persistence.Query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.crypto.NoSuchPaddingException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
@Provides(FileSaver.class)
public class FileSaverImpl implements FileSaver {
    /**
     * Matches any one of ; : < > " / \ | ? * as a character class. addFileWithMetaResult and
     * checkIn apply this same pattern inline to file names, replacing each match with '+'.
     */
    public static final String FORBIDDEN_CHARACTERS_REGEX = "[;:<>\"/\\\\|?*]";

    /**
     * Its isSharkTransactionActive result decides whether attachments are queued as
     * ActivityDocumentDo entities in the shark transaction or saved as ActivityDocument entities
     * through Hibernate.
     */
    @Autowired
    private InternalSharkTransactionManager txManager;

    @Autowired
    private WfFileVersionDao fileVersionDao;

    @Autowired
    private QueryExecutor queryExecutor;

    @Autowired
    private FileService fileService;

    @Autowired
    private FileFinder fileFinder;

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private WfFileDao fileDao;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private UserService userService;

    @Autowired
    private ActivityDocumentService activityDocumentService;

    @Autowired
    private ActivityFinder activityFinder;

    @Resource(name = "sharkActivityFinder")
    private ActivityFinder sharkActivityFinder;

    /**
     * Returns the saved file and whether it became a new version. The input is written to disk
     * before the version decision, so both outcomes store the bytes. A new version needs at least
     * one non-empty index value and exactly one existing file in the same class with matching
     * values. Zero or several matches fall through to creating a new document.
     */
    private AddFileResultMeta saveFileWithMeta(DocumentDefinition definition) throws Exception {
        InputStream cleanIs = null;
        InputStream transformed = null;
        ByteArrayOutputStream baos = null;
        try {
            Long docClassId = definition.getDocumentClassId();
            // The class is loaded with its "indexes" association because index conversion and the
            // size check both rely on class settings.
            DocumentClass dc = this.documentClassService.get(docClassId, new String[] { "indexes" });
            String fileName = definition.getFileName();
            log.info("Saving file [{}] in document class [{}]", fileName, dc.getName());
            InputStream is = definition.getInputStream();
            // Validation runs before any index work or disk write, so a missing stream, an
            // oversized file or an unknown uploader fails without side effects.
            validate(definition, dc);
            Map<Long, Object> indexes = definition.getIndexes();
            String uploaderUserName = definition.getUserName();
            boolean saveAsNewVersion = definition.isSaveAsNewVersion();
            // Snapshots the caller's index ids into a separate HashMap copy before conversion and
            // pattern execution replace the map. A null map yields an empty set.
            Set<Long> passedIndexIds = Optional.<Map<Long, Object>>ofNullable(indexes)
                    .map(HashMap::new)
                    .map(Map::keySet)
                    .orElseGet(HashSet::new);

            // The converted map replaces the raw one and is used for the index-row insert, the
            // version lookup and full-text indexing.
            indexes = this.fileService.convertIndexTypes(indexes, docClassId, true);
            indexes = this.documentClassService.executePatterns(indexes);
            log.info("File indecies - {}", getIndeciesInfo(indexes));
            // The size given here comes from available() on the original stream; saveFileOnDisc
            // later overwrites it with the length of the stored, transformed file.
            WfFile file = buildWfFile(fileName, definition.getDescription(), dc, uploaderUserName, is.available());

            // The transforms change the bytes (encryption, compression), so full-text indexing
            // needs its own untouched copy. The stream is read once into memory and two
            // independent streams are made from the buffer. Without indexing, cleanIs stays null
            // and the original stream goes straight to the transforms.
            if (dc.isIndexing()) {
                baos = new ByteArrayOutputStream();
                IOUtils.copy(is, baos);
                is = new ByteArrayInputStream(baos.toByteArray());
                cleanIs = new ByteArrayInputStream(baos.toByteArray());
            }

            transformed = makeAdditionalTransforms(is, dc, file);
            // Sets path, system file name and stored size on the WfFile before it is ever saved,
            // so both branches below persist a complete record.
            saveFileOnDisc(transformed, dc, fileName, file);

            if (saveAsNewVersion) {
                log.info("Trying to save document as new version");
                // An empty index map cannot identify a parent, so the upload is stored as a new
                // document even when a new version was requested.
                if (indexes.size() == 0) {
                    log.info("Cannot find parent document because no indecies was specified.");
                } else if (indexes.values().stream().allMatch(this::isIndexEmpty)) {
                    log.info("Cannot find parent document because all indecies are empty.");
                } else {
                    // With the exact check, the search uses every converted index, including
                    // values added by conversion or patterns. Otherwise only the caller's own keys
                    // are used. For example, if the caller passed key 5 and patterns filled key 7,
                    // the non-exact search matches on key 5 alone.
                    boolean exactIndexesCheck = definition.getExactIndexesCheck();
                    List<WfFile> filesWithSameIndexes;
                    if (exactIndexesCheck) {
                        filesWithSameIndexes = fileFinder.findByIndexes(indexes, dc.getId());
                    } else {
                        // search only by the indexes that were passed in the definition
                        Map<Long, Object> indexesToSearch = new HashMap<>(indexes);
                        indexesToSearch.entrySet().removeIf(indexEntry -> !passedIndexIds.contains(indexEntry.getKey()));
                        filesWithSameIndexes = fileFinder.findByIndexes(indexesToSearch, dc.getId());
                    }
                    // Index rows always point at the newest file of a version chain because
                    // changeNewestFileVersion moves them forward, so the single match found here
                    // is the current head of its chain.
                    if (filesWithSameIndexes.size() == 1) {
                        WfFile parentFile = filesWithSameIndexes.get(0);
                        log.info("Found exact one file [id = {}] with same indecies. Creating new version of document.", Long.valueOf(parentFile.getId()));
                        // Returning here skips saving index rows, because the parent's index row
                        // is moved to the new file inside createNewVersion; full-text indexing
                        // still runs for the new content.
                        createNewVersion(file, parentFile, uploaderUserName, null);
                        // Repoints every process and activity attachment of the parent to the new
                        // file, so workflows see the latest version.
                        updateAttachedFileToProcess(file.getId(), Long.valueOf(parentFile.getId()), uploaderUserName);
                        // The index-row id is looked up by the new file's id, which works only
                        // because createNewVersion has already moved the parent's row to this
                        // file.
                        saveFullTextSearchIndex(file, dc, getIdxId(file.getId(), dc.getId().longValue()), definition, cleanIs, indexes);
                        log.info("File has been added as new version of document.");
                        return AddFileResultMeta.builder().file(file).savedAsNewVersion(true).build();
                    }
                    if (filesWithSameIndexes.size() == 0) {
                        log.info("No file has been found with same indecies.");
                    } else {
                        String fileIds = filesWithSameIndexes.stream().map(sameFile -> String.valueOf(sameFile.getId())).collect(Collectors.joining(", "));
                        log.info("Found {} files with same indexes. Id of found files: {}. Cannot add as new version of document.", Integer.valueOf(filesWithSameIndexes.size()), fileIds);
                    }
                }
            }

            log.info("Adding file as new document.");
            // A file added as a new document starts its own version chain, with the uploader
            // recorded on its first version.
            file.setVersion(new WfFileVersion(file, file.getUploader()));
            // A GUID is generated only for classes shown by link, and only if none is set.
            if (dc.isShowByLink() && file.getGuid() == null)
                file.setGuid(UUID.randomUUID());
            // The file must be saved first so that its generated id exists for the index-table
            // insert that follows.
            this.fileDao.save(file);
            // The returned id of the new index row serves as the document id passed to full-text
            // indexing.
            Long documentId = saveFileIndexes(file.getId(), indexes);
            saveFullTextSearchIndex(file, dc, documentId, definition, cleanIs, indexes);
            log.info("File has been added as new document.");
            return AddFileResultMeta.builder().file(file).savedAsNewVersion(false).build();
        } finally {
            // Closes only the streams made here; the stream supplied in the definition is left to
            // the caller.
            IOUtils.closeQuietly(transformed);
            IOUtils.closeQuietly(cleanIs);
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * An index counts as empty when it is null or its text is blank, so a value of "  " is empty,
     * while 0 is not because its text is "0".
     */
    private boolean isIndexEmpty(Object index) {
        return (index == null) || (StringUtils.isBlank(index.toString()));
    }

    /**
     * Formats the map for the log as "key: value" pairs joined by " | ", e.g. {3=abc, 4=17} gives
     * "3: abc | 4: 17".
     */
    private String getIndeciesInfo(Map<Long, Object> indecies) {
        List<String> indexes = new ArrayList<>();
        indecies.forEach((key, value) -> indexes.add(key + ": " + value));
        return org.springframework.util.StringUtils.collectionToDelimitedString(indexes, " | ");
    }

    /**
     * Does nothing unless the class has indexing enabled. Non-blank OCR text from the definition
     * takes precedence over reading the clean stream. Each indexed file then advances the
     * class-specific sequence named "ssequencer_indexedfiles_" plus the class id.
     */
    private void saveFullTextSearchIndex(WfFile file, DocumentClass dc, Long documentId, DocumentDefinition definition, InputStream is, Map<Long, Object> documentIdxs) {
        if (dc.isIndexing()) {
            log.info("Execute indexing the file");
            if (StringUtils.isBlank(definition.getOCRContent())) {
                setFullIndexSearch(is, file, dc, documentId, documentIdxs);
            } else {
                setFullIndexSearchWithOCR(file.getId(), documentId, dc, definition.getOCRContent(), documentIdxs);
            }
            SequenceUtils.nextValue("ssequencer_indexedfiles_" + dc.getId());
        }
    }

    /**
     * Passes the ids as strings together with the class's index path, so the OCR text is stored in
     * that class's full-text index.
     */
    private void setFullIndexSearchWithOCR(Long fileId, Long documentId, DocumentClass dc, String OCRContent, Map<Long, Object> documentIdxs) {
        String sDocClassId = dc.getId().toString();
        IndexFiles.addFileOCR(dc.getIndexPath(), OCRContent, String.valueOf(fileId), String.valueOf(documentId), sDocClassId, documentIdxs);
    }

    /**
     * The stream must be the untransformed copy; this is the only place the clean bytes are
     * consumed.
     */
    private void setFullIndexSearch(InputStream is, WfFile file, DocumentClass dc, Long documentId, Map<Long, Object> documentIdxs) {
        IndexFiles.addFile(is, file, dc, String.valueOf(documentId), documentIdxs);
    }

    /**
     * Checks run in this order: stream present, size within the class limit, uploader name given,
     * uploader known to the user service. The first failure throws and stops the save.
     */
    private void validate(DocumentDefinition definition, DocumentClass dc) {
        if (definition.getInputStream() == null)
            throw new IllegalArgumentException("Nie podano strumienia danych");
        // The class limit is kept in kilobytes, and the message converts it to megabytes by
        // dividing by 1024.
        if (fileSizeLimitExceeded(dc, definition.getInputStream()))
            throw new FileSizeLimitExceededException("Max. file size (" + (dc.getMaxFileSize().longValue() / 1024L) + " MB) exceeded");
        if (StringUtils.isBlank(definition.getUserName()))
            throw new IllegalArgumentException("Nie podano u\u017cytkownika dodaj\u0105cego dokument");
        if (this.userService.getUser(definition.getUserName(), new String[0]) == null)
            throw new IllegalArgumentException("Podany u\u017cytkownik nie istnieje w systemie: " + definition.getUserName());
    }

    /**
     * Compares the stream's available() bytes, converted to whole kilobytes, with the class limit.
     * A class without a limit accepts any size. For example, 3,145,728 bytes give 3072 KB, which
     * exceeds a 2048 limit. Integer division truncates, so 2,098,175 bytes (2048.99 KB) still pass
     * a 2048 limit.
     */
    private boolean fileSizeLimitExceeded(DocumentClass dc, InputStream is) {
        try {
            if (dc.getMaxFileSize() == null)
                return false;
            int size = is.available() / 1024;
            int maxSize = dc.getMaxFileSize().intValue();
            return (size > maxSize);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Appends newFile after parentFile, which must be the current newest file. The parent's
     * version row records the replace date and the new newest file. The new version gets the
     * parent's number plus one, e.g. version 3 is followed by version 4. Both versions end in the
     * READY state, and the optional comment is stored on the new one.
     */
    private void createNewVersion(WfFile newFile, WfFile parentFile, String checkOutUser, String comment) {
        WfFileVersion parentFileVersion = parentFile.getVersion();
        Date currentDate = new Date();
        parentFileVersion.setReplaceDate(currentDate);
        parentFileVersion.setNewestFile(newFile);
        parentFileVersion.setState(WfFileVersion.State.STATE_READY.toString());
        WfFileVersion fileVersion = new WfFileVersion();
        fileVersion.setFile(newFile);
        fileVersion.setNewestFile(newFile);
        fileVersion.setParentFile(parentFile);
        fileVersion.setCheckInDate(currentDate);
        fileVersion.setVersion(parentFileVersion.getVersion() + 1);
        fileVersion.setState(WfFileVersion.State.STATE_READY.toString());
        fileVersion.setComment(comment);
        // The parent version is updated and the new file saved before changeNewestFileVersion
        // runs, because that method flushes the session and then rewrites rows with native SQL
        // that expect these changes already written.
        this.fileVersionDao.update(parentFileVersion);
        newFile.setVersion(fileVersion);
        this.fileDao.save(newFile);
        changeNewestFileVersion(parentFile.getId(), newFile.getId(), newFile.getDocumentClass().getId());
    }

    /**
     * Copies the details of the written disk file onto the WfFile. The stored size is the disk
     * length after the transforms, not the upload size. When no file name was given, the generated
     * system name is used as the display name.
     */
    private File saveFileOnDisc(InputStream inputStream, DocumentClass documentClass, String fileName, WfFile wfFile) throws Exception {
        File file = saveFileOnDisc(inputStream, documentClass, fileName);
        boolean isNameDefined = !StringUtils.isBlank(fileName);
        wfFile.setPath(file.getParentFile().getAbsolutePath() + File.separator);
        wfFile.setSystemFileName(file.getName());
        if (!isNameDefined)
            wfFile.setFileName(file.getName());
        wfFile.setSize(file.length());
        return file;
    }

    private File saveFileOnDisc(InputStream inputStream, DocumentClass documentClass, String fileName) throws Exception {
        // The extension of the stored file comes from the upload name, and the whole name is used
        // when there is none. For example, "report.pdf" gives "pdf" and "README" gives "README". A
        // compressing class adds ".zip", giving "pdf.zip".
        String extension = FilenameUtils.getExtension(fileName);
        if (StringUtils.isBlank(extension))
            extension = fileName;
        String documentClassDirectory = this.documentClassService.getFullPathForDocClass(documentClass.getId());
        if (documentClass.isCompressing())
            extension = extension + ".zip";
        File directory = new File(documentClassDirectory);
        // A missing class directory is created, together with any missing parents. Failure to
        // create it aborts the save with a ServiceException.
        if (!directory.exists() && !directory.mkdirs())
            throw new ServiceException("Nie uda\u0142o si\u0119 utworzy\u0107 katalogu " + documentClassDirectory);
        // createTempFile gives a unique name inside the class directory, such as IMG followed by
        // random digits and ".pdf.zip", so concurrent uploads never overwrite each other.
        File file = File.createTempFile("IMG", "." + extension, directory);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        // Only the output stream is closed here; the input stream is closed by the caller's
        // finally block.
        try {
            IOUtils.copy(inputStream, fileOutputStream);
        } finally {
            fileOutputStream.close();
        }
        log.info("File has been saved on disc under the path [{}] ", file.getAbsolutePath());
        return file;
    }

    /**
     * Builds the unsaved file record with the current date. The size argument is provisional until
     * saveFileOnDisc replaces it.
     */
    private WfFile buildWfFile(String fileName, String description, DocumentClass dc, String userName, int size) {
        String desc = readDescription(description, dc.getName());
        WfFile file = new WfFile();
        file.setFileDate(new Date());
        file.setDocumentClass(dc);
        file.setDescription(desc);
        file.setUploader(userName);
        file.setFileName(fileName);
        file.setSize(size);
        return file;
    }

    /**
     * Only a null or zero-length description is replaced by the class name; a whitespace-only
     * description is kept as given.
     */
    private String readDescription(String sDescr, String docClassName) {
        if (!StringUtils.isEmpty(sDescr))
            return sDescr;
        return docClassName;
    }

    /**
     * Inserts one row into the class's own index table, named "pm_idx000" plus the class id, e.g.
     * class 12 uses pm_idx00012. The row holds the file id, the class expiration date and one
     * column per index. The id of the new row is read back and returned.
     */
    private long saveFileIndexes(long fileId, Map<Long, Object> indexes) throws ParseException, IllegalExpirationTypeException {
        // The file is reloaded with its document class so that the index type map matches the
        // class the file was saved under.
        WfFile file = this.fileService.getFile(fileId, new String[] { "documentClass" });
        DocumentClass dc = file.getDocumentClass();
        Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
        String insert = buildInsertIdxQuery(indexes, Long.valueOf(fileId), dc);
        String query = "insert into pm_idx000" + dc.getId() + " " + insert;
        log.info(query);
        Session session = this.queryExecutor.getSession();
        SQLQuery sql = session.createSQLQuery(query);
        sql.setParameter("fileId", Long.valueOf(fileId));
        sql.setParameter("expiration_date", dc.getExpirationDate(), StandardBasicTypes.TIMESTAMP);
        // The index values are bound with the types from the class's index definitions.
        DocumentIndexQueryUtils.setIdxParams(sql, indexes, indexTypes);
        sql.executeUpdate();
        return getIdxId(fileId, dc.getId().longValue());
    }

    /**
     * Reads the index-row id for a file from the class's index table. It expects at most one row
     * per file id, since uniqueResult fails on more, and returns null when there is none.
     */
    private Long getIdxId(long fileId, long dcId) {
        String query = "select id from pm_idx000" + dcId + " where fileid=:fileId";
        Session session = this.queryExecutor.getSession();
        SQLQuery sql = session.createSQLQuery(query);
        sql.setParameter("fileId", Long.valueOf(fileId));
        sql.addScalar("id", StandardBasicTypes.LONG);
        return (Long)sql.uniqueResult();
    }

    /**
     * Moves a version chain's head from one file to another. It rewrites the class's index row to
     * the new file id and points every pm_file_versions row that named the old head at the new
     * one. For example, with chain 8→9→10 and new file 11, the version rows of 8, 9 and 10 all get
     * newest_fileid 11.
     */
    private void changeNewestFileVersion(long oldNewestFileId, long newestFileId, Long docClassId) {
        Session session = this.queryExecutor.getSession();
        // Flushing writes the pending Hibernate changes (the parent version update and the saved
        // new file) before the native updates run against those same tables.
        session.flush();
        String q = "update pm_idx000" + docClassId + " set fileid=:newFileId where fileid=:oldFileId ";
        SQLQuery sql = session.createSQLQuery(q);
        sql.setParameter("newFileId", Long.valueOf(newestFileId));
        sql.setParameter("oldFileId", Long.valueOf(oldNewestFileId));
        sql.executeUpdate();
        q = "update pm_file_versions set newest_fileid=:newFileId where newest_fileid=:oldFileId ";
        sql = session.createSQLQuery(q);
        sql.setParameter("newFileId", Long.valueOf(newestFileId));
        sql.setParameter("oldFileId", Long.valueOf(oldNewestFileId));
        sql.executeUpdate();
    }

    /**
     * Builds the column and value lists for the index insert. For index keys {3, 5} this gives
     * "(fileid,expiretion_date,idx0003,idx0005) values (:fileId, :expiration_date,:val3,:val5)".
     * The :val<key> placeholders must match the names bound later by setIdxParams.
     */
    private String buildInsertIdxQuery(Map<Long, Object> idx, Long fileId, DocumentClass dc) {
        String cols = "fileid,expiretion_date,";
        String values = ":fileId, :expiration_date,";
        for (Long key : idx.keySet()) {
            cols = cols + "idx000" + key + ",";
            values = values + ":val" + key + ",";
        }
        // Removes the trailing comma. With an empty map this leaves just the file id and
        // expiration columns.
        cols = cols.substring(0, cols.length() - 1);
        values = values.substring(0, values.length() - 1);
        return " (" + cols + ") values (" + values + ") ";
    }

    /**
     * The same attachment rules apply on both paths; only the storage mechanism differs, depending
     * on whether a shark transaction is active.
     */
    private void attachFileToProcess(WfFile file, User user, String processId, String activityId, boolean acceptClosed) {
        log.info("Adding file [{}] to process [{}] and activity [{}].", new Object[] { Long.valueOf(file.getId()), processId, activityId });
        if (!this.txManager.isSharkTransactionActive()) {
            attachFileInHibernateTransaction(file, user, processId, activityId, acceptClosed);
        } else {
            attachFileInSharkTransaction(file, user, processId, activityId, acceptClosed, this.txManager.getSharkTransaction());
        }
    }

    /**
     * With an activity id, if that activity is open, or the process is closed and closed processes
     * are accepted, the file is attached across the whole process tree from its root. If neither
     * holds, it is attached to that one activity only. Without an activity id, the whole tree is
     * always used. Any failure is rethrown as a ServiceException naming the process and activity.
     */
    private void attachFileInSharkTransaction(WfFile file, User user, String processId, String activityId, boolean acceptClosed, ExtendedSharkTransaction tx) {
        try {
            com.valdador.pwfl.workflow.process.Process process;
            Activity activity;
            ProcessService sharkProcessService = ServiceFactory.getProcessService();
            ActivityFinder sharkFinder = FinderFactory.getActivityFinder();
            if (StringUtils.isNotBlank(activityId)) {
                process = sharkProcessService.getProcess(processId, new String[0]);
                ProcessState state = process.getState();
                activity = sharkFinder.getActivity(process.getProcessId(), activityId, new String[0]);
                checkActivity(activity, activityId);
                boolean wouldAttachByAcceptClosed = (acceptClosed && !ProcessState.isOpen(state));
                if (ActivityState.isOpen(activity.getState()) || wouldAttachByAcceptClosed) {
                    // The walk starts at the root, so attaching from a subprocess also reaches its
                    // parent process and that parent's other subprocesses.
                    String rootProcessId = getRootProcessId(sharkProcessService, processId);
                    Set<String> processAndSubprocessIds = getProcessAndSubprocessIds(sharkProcessService, rootProcessId);
                    for (String processOrSubprocessId : processAndSubprocessIds)
                        doAttachFileInSharkTransaction(file, user, processOrSubprocessId, acceptClosed, tx);
                    return;
                }
                attachFileToActivity(file, user, process, activity, tx);
            } else {
                String rootProcessId = getRootProcessId(sharkProcessService, processId);
                Set<String> processAndSubprocessIds = getProcessAndSubprocessIds(sharkProcessService, rootProcessId);
                for (String processOrSubprocessId : processAndSubprocessIds)
                    doAttachFileInSharkTransaction(file, user, processOrSubprocessId, acceptClosed, tx);
            }
        } catch (Exception e) {
            throw new ServiceException("File can't be attached to process [" + processId + "] activity [" + activityId + "]. ", e);
        }
    }

    /**
     * Loads one process of the tree with its activities. A closed process with acceptClosed set
     * gets the file on every activity; otherwise only open activities receive it. Errors are
     * rethrown with the process id.
     */
    private void doAttachFileInSharkTransaction(WfFile file, User user, String processOrSubprocessId, boolean acceptClosed, ExtendedSharkTransaction tx) {
        try {
            ProcessService sharkProcessService = ServiceFactory.getProcessService();
            com.valdador.pwfl.workflow.process.Process process = sharkProcessService.getProcess(processOrSubprocessId, new String[] { "activities" });
            checkProcess(process, processOrSubprocessId);
            ProcessState state = process.getState();
            if (acceptClosed && !ProcessState.isOpen(state)) {
                attachFileToProcessAndAllItsActivities(file, user, process, processOrSubprocessId, tx);
            } else {
                attachFileToProcessAndOpenedActivities(file, user, process, processOrSubprocessId, tx);
            }
        } catch (Exception e) {
            throw new ServiceException("File can't be attached to process [" + processOrSubprocessId + "]", e);
        }
    }

    /**
     * The process itself gets a document with no activity id, then each activity gets its own.
     * Existing links for this process and file are loaded first, and each new entry is added to
     * that list, so a repeat call or a repeated activity creates no duplicate. New links are added
     * to the shark transaction as ActivityDocumentDo entities, each carrying the process object id
     * and, for activities, the activity object id.
     */
    private void attachFileToProcessAndAllItsActivities(WfFile file, User user, com.valdador.pwfl.workflow.process.Process process, String processId, ExtendedSharkTransaction tx) throws ObjectIdException, DatabaseManagerException {
        List<ActivityDocumentCommon> activityDocuments = this.activityDocumentService.getProcessAndActivityDocuments(processId, file.getId());
        if (!existsProcessDocumentIn(activityDocuments, file, process)) {
            ActivityDocumentDo processDocumentDo = buildActivityDocumentDo(processId, null, user, file);
            processDocumentDo.setProcId(process.getObjectId());
            tx.addEntity(processDocumentDo);
            activityDocuments.add(toCommon(processDocumentDo));
        }
        Set<ActivityEntity> activities = process.getActivities();
        for (Activity activity : activities) {
            if (!existsActivityDocumentIn(activityDocuments, file, process, activity)) {
                ActivityDocumentDo activityDocumentDo = buildActivityDocumentDo(processId, activity.getActivityId(), user, file);
                activityDocumentDo.setProcId(process.getObjectId());
                activityDocumentDo.setActId(activity.getObjectId());
                tx.addEntity(activityDocumentDo);
                activityDocuments.add(toCommon(activityDocumentDo));
            }
        }
    }

    /**
     * Same as the all-activities variant, but the activity list comes from the shark finder's open
     * activities of this process, so closed activities are left without the file.
     */
    private void attachFileToProcessAndOpenedActivities(WfFile file, User user, com.valdador.pwfl.workflow.process.Process process, String processId, ExtendedSharkTransaction tx) throws ObjectIdException, DatabaseManagerException, ServiceException {
        List<ActivityDocumentCommon> activityDocuments = this.activityDocumentService.getProcessAndActivityDocuments(processId, file.getId());
        if (!existsProcessDocumentIn(activityDocuments, file, process)) {
            ActivityDocumentDo processDocumentDo = buildActivityDocumentDo(processId, null, user, file);
            processDocumentDo.setProcId(process.getObjectId());
            tx.addEntity(processDocumentDo);
            activityDocuments.add(toCommon(processDocumentDo));
        }
        ActivityFinder sharkFinder = FinderFactory.getActivityFinder();
        List<Activity> openedActivities = sharkFinder.findOpenedActivities(processId);
        for (Activity activity : openedActivities) {
            if (!existsActivityDocumentIn(activityDocuments, file, process, activity)) {
                ActivityDocumentDo activityDocumentDo = buildActivityDocumentDo(processId, activity.getActivityId(), user, file);
                activityDocumentDo.setProcId(process.getObjectId());
                activityDocumentDo.setActId(activity.getObjectId());
                tx.addEntity(activityDocumentDo);
                activityDocuments.add(toCommon(activityDocumentDo));
            }
        }
    }

    /**
     * Links the file to a single activity, skipping it when the same process, activity and file
     * are already linked. No process-level link is created on this path.
     */
    private void attachFileToActivity(WfFile file, User user, com.valdador.pwfl.workflow.process.Process process, Activity activity, ExtendedSharkTransaction tx) throws ObjectIdException, DatabaseManagerException, ServiceException {
        List<ActivityDocumentCommon> activityDocuments = this.activityDocumentService.getProcessAndActivityDocuments(process.getProcessId(), file.getId());
        if (!existsActivityDocumentIn(activityDocuments, file, process, activity)) {
            ActivityDocumentDo activityDocumentDo = buildActivityDocumentDo(process.getProcessId(), activity.getActivityId(), user, file);
            activityDocumentDo.setProcId(process.getObjectId());
            activityDocumentDo.setActId(activity.getObjectId());
            tx.addEntity(activityDocumentDo);
            activityDocuments.add(toCommon(activityDocumentDo));
        }
    }

    /**
     * Records the uploader's object id, the file id, the file's current version id and the current
     * time. A null activity id marks a process-level document.
     */
    private ActivityDocumentDo buildActivityDocumentDo(String processId, String activityId, User user, WfFile file) throws ObjectIdException, DatabaseManagerException {
        return new ActivityDocumentDo(processId, activityId, user.getObjectId(), Long.valueOf(file.getId()), file.getVersion().getId(), new Date(), true);
    }

    /**
     * Mirrors the shark-transaction rules using the Hibernate process service and activity finder.
     * Unlike the shark path, failures here propagate unwrapped, including the RuntimeException
     * from checkActivity.
     */
    private void attachFileInHibernateTransaction(WfFile file, User user, String processId, String activityId, boolean acceptClosed) {
        com.valdador.pwfl.workflow.process.Process process;
        Activity activity;
        if (StringUtils.isNotBlank(activityId)) {
            process = this.processService.getProcess(processId, new String[0]);
            ProcessState state = process.getState();
            activity = this.activityFinder.getActivity(process.getProcessId(), activityId, new String[0]);
            checkActivity(activity, activityId);
            boolean wouldAttachByAcceptClosed = (acceptClosed && !ProcessState.isOpen(state));
            if (ActivityState.isOpen(activity.getState()) || wouldAttachByAcceptClosed) {
                String rootProcessId = getRootProcessId(this.processService, processId);
                Set<String> processAndSubprocessIds = getProcessAndSubprocessIds(this.processService, rootProcessId);
                for (String processOrSubprocessId : processAndSubprocessIds)
                    doAttachFileInHibernateTransaction(file, user, processOrSubprocessId, acceptClosed);
                return;
            }
            attachFileToActivity(file, user, process, activity);
        } else {
            String rootProcessId = getRootProcessId(this.processService, processId);
            Set<String> processAndSubprocessIds = getProcessAndSubprocessIds(this.processService, rootProcessId);
            for (String processOrSubprocessId : processAndSubprocessIds)
                doAttachFileInHibernateTransaction(file, user, processOrSubprocessId, acceptClosed);
        }
    }

    /**
     * Chooses between all activities and open activities from the process state, with the same
     * rule as the shark path.
     */
    private void doAttachFileInHibernateTransaction(WfFile file, User user, String processOrSubprocessId, boolean acceptClosed) {
        com.valdador.pwfl.workflow.process.Process process = this.processService.getProcess(processOrSubprocessId, new String[] { "activities" });
        checkProcess(process, processOrSubprocessId);
        ProcessState state = process.getState();
        if (acceptClosed && !ProcessState.isOpen(state)) {
            attachFileToProcessAndAllItsActivities(file, user, process);
        } else {
            attackFileToProcessAndOpenedActivities(file, user, process);
        }
    }

    /**
     * Saves a process-level ActivityDocument first when missing, then one per activity. The local
     * list grows with each save, so the checks also see links made in this call.
     */
    private void attachFileToProcessAndAllItsActivities(WfFile file, User user, com.valdador.pwfl.workflow.process.Process process) {
        List<ActivityDocumentCommon> activityDocuments = this.activityDocumentService.getProcessAndActivityDocuments(process.getProcessId(), file.getId());
        if (!existsProcessDocumentIn(activityDocuments, file, process)) {
            ActivityDocument processDocument = buildActivityDocument(null, process, file, user);
            this.activityDocumentService.save(processDocument);
            activityDocuments.add(toCommon(processDocument));
        }
        Set<ActivityEntity> activities = process.getActivities();
        for (Activity activity : activities) {
            if (!existsActivityDocumentIn(activityDocuments, file, process, activity)) {
                ActivityDocument activityDocument = buildActivityDocument(activity, process, file, user);
                this.activityDocumentService.save(activityDocument);
                activityDocuments.add(toCommon(activityDocument));
            }
        }
    }

    /**
     * The open activities are fetched before the existing links, then the process-level link is
     * ensured and each open activity linked once.
     */
    private void attackFileToProcessAndOpenedActivities(WfFile file, User user, com.valdador.pwfl.workflow.process.Process process) {
        List<Activity> openedActivities = this.activityFinder.findOpenedActivities(process.getProcessId());
        List<ActivityDocumentCommon> activityDocuments = this.activityDocumentService.getProcessAndActivityDocuments(process.getProcessId(), file.getId());
        if (!existsProcessDocumentIn(activityDocuments, file, process)) {
            ActivityDocument processDocument = buildActivityDocument(null, process, file, user);
            this.activityDocumentService.save(processDocument);
            activityDocuments.add(toCommon(processDocument));
        }
        for (Activity openedActivity : openedActivities) {
            if (!existsActivityDocumentIn(activityDocuments, file, process, openedActivity)) {
                ActivityDocument activityDocument = buildActivityDocument(openedActivity, process, file, user);
                this.activityDocumentService.save(activityDocument);
                activityDocuments.add(toCommon(activityDocument));
            }
        }
    }

    /**
     * Adds a single activity link when missing, with no process-level link.
     */
    private void attachFileToActivity(WfFile file, User user, com.valdador.pwfl.workflow.process.Process process, Activity activity) {
        List<ActivityDocumentCommon> activityDocuments = this.activityDocumentService.getProcessAndActivityDocuments(process.getProcessId(), file.getId());
        if (!existsActivityDocumentIn(activityDocuments, file, process, activity)) {
            ActivityDocument activityDocument = buildActivityDocument(activity, process, file, user);
            this.activityDocumentService.save(activityDocument);
            activityDocuments.add(toCommon(activityDocument));
        }
    }

    /**
     * The activity may be null, which makes the entity a process-level link. The version is taken
     * from the file, so the link pins the version current at attach time.
     */
    private ActivityDocument buildActivityDocument(Activity activity, com.valdador.pwfl.workflow.process.Process process, WfFile file, User user) {
        ActivityDocument activityDocument = new ActivityDocument();
        activityDocument.setActivity((ActivityEntity)activity);
        activityDocument.setProcess((ProcessEntity)process);
        activityDocument.setDate(new Date());
        activityDocument.setFile(file);
        activityDocument.setVersion(file.getVersion());
        activityDocument.setUser(user);
        activityDocument.setAddedHere(true);
        return activityDocument;
    }

    /**
     * Follows getActivityRequesterProcessId upward until a process has no requester. For example,
     * C requested by B, requested by A, resolves to A.
     */
    private String getRootProcessId(ProcessService processService, String processId) {
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, new String[0]);
        String parentProcessId = process.getActivityRequesterProcessId();
        if (parentProcessId == null)
            return processId;
        return getRootProcessId(processService, parentProcessId);
    }

    /**
     * Collects the root process id and, depth-first, the ids of every process started by its
     * activities. The HashSet keeps each id once.
     */
    private Set<String> getProcessAndSubprocessIds(ProcessService processService, String rootProcessId) {
        Set<String> processesAndSubprocesses = new HashSet<>();
        appendProcessesAndSubprocesses(processService, rootProcessId, processesAndSubprocesses);
        return processesAndSubprocesses;
    }

    private void appendProcessesAndSubprocesses(ProcessService processService, String processId, Set<String> processesAndSubprocesses) {
        processesAndSubprocesses.add(processId);
        com.valdador.pwfl.workflow.process.Process rootProcess = processService.getProcess(processId, new String[] { "activities" });
        // An activity with a performer is treated as having started a subprocess with that id,
        // which is then expanded in turn. For example, A with a performer B, and B with a
        // performer C, gives {A, B, C}.
        for (ActivityEntity activity : rootProcess.getActivities()) {
            if (activity.getPerformer() != null)
                appendProcessesAndSubprocesses(processService, activity.getPerformer(), processesAndSubprocesses);
        }
    }

    /**
     * A process-level link is one whose activity id is blank and whose process id and file id
     * match.
     */
    public boolean existsProcessDocumentIn(Collection<ActivityDocumentCommon> documents, WfFile file, com.valdador.pwfl.workflow.process.Process process) {
        return documents.stream()
                .anyMatch(document -> (StringUtils.equals(document.getProcessId(), process.getProcessId()) &&
                        StringUtils.isBlank(document.getActivityId()) &&
                        Objects.equals(document.getFileId(), Long.valueOf(file.getId()))));
    }

    /**
     * Matches process id, activity id and file id exactly, so a process-level link never counts as
     * an activity link.
     */
    public boolean existsActivityDocumentIn(Collection<ActivityDocumentCommon> documents, WfFile file, com.valdador.pwfl.workflow.process.Process process, Activity activity) {
        return documents.stream()
                .anyMatch(document -> (StringUtils.equals(document.getProcessId(), process.getProcessId()) &&
                        StringUtils.equals(document.getActivityId(), activity.getActivityId()) &&
                        Objects.equals(document.getFileId(), Long.valueOf(file.getId()))));
    }

    /**
     * Converts a Hibernate link to the common form used by the duplicate checks, with a null
     * activity id for a process-level link.
     */
    private ActivityDocumentCommon toCommon(ActivityDocument activityDocument) {
        ActivityEntity activity = activityDocument.getActivity();
        return new ActivityDocumentCommon(activityDocument
                .getFile().getId(), activityDocument
                .getVersion().getId(), activityDocument
                .getProcess().getProcessId(), (activity != null) ? activity
                .getActivityId() : null, activityDocument
                .getUser().getObjectId(), activityDocument
                .getDate());
    }

    /**
     * Converts a shark-transaction entity to the same common form, so both paths share the
     * duplicate checks.
     */
    private ActivityDocumentCommon toCommon(ActivityDocumentDo activityDocumentDo) {
        return new ActivityDocumentCommon(activityDocumentDo.getFileId(), activityDocumentDo.getFileVersionId(), activityDocumentDo
                .getProcessId(), activityDocumentDo.getActivityId(), activityDocumentDo.getUserId(), activityDocumentDo.getDate());
    }

    /**
     * A missing process aborts the attachment with a RuntimeException carrying the id.
     */
    private void checkProcess(com.valdador.pwfl.workflow.process.Process process, String processId) {
        if (process == null)
            throw new RuntimeException("Nie znaleziono procesu: " + processId);
    }

    /**
     * A missing activity aborts the attachment the same way.
     */
    private void checkActivity(Activity activity, String activityId) {
        if (activity == null)
            throw new RuntimeException("Nie znaleziono zadania: " + activityId);
    }

    /**
     * Attaches without accepting closed processes: closed processes still get the file only on
     * their open activities.
     */
    @Transactional
    public WfFile attachFileToProcess(Long fileId, String userName, String processId, String activityId) {
        return attachFileToProcess(fileId, userName, processId, activityId, false);
    }

    @Override
    @Transactional
    public WfFile attachFileToProcess(Long fileId, String userName, String processId, String activityId, boolean acceptClosed) {
        WfFile file = this.fileService.getFile(fileId.longValue(), new String[0]);
        User user = this.userService.getUser(userName, new String[0]);
        attachFileToProcess(file, user, processId, activityId, acceptClosed);
        return file;
    }

    @Override
    @Transactional
    public WfFile updateAttachedFileToProcess(Long fileId, Long parentFileId, String userName) {
        WfFile file = this.fileService.getFile(fileId.longValue(), new String[] { "version" });
        User user = this.userService.getUser(userName, new String[0]);
        WfFile parentFile = this.fileService.getFile(parentFileId.longValue(), new String[0]);
        Session session = this.queryExecutor.getSession();
        // This bulk HQL update touches only ActivityDocument rows and replaces the user on each
        // moved link.
        Query sql = session.createQuery("update ActivityDocument set file=:file, user=:user, version = :version where file=:parentFile");
        sql.setParameter("file", file);
        sql.setParameter("user", user);
        sql.setParameter("version", file.getVersion());
        sql.setParameter("parentFile", parentFile);
        sql.executeUpdate();
        // ActivityDocumentDo objects held by an active shark transaction are outside the HQL
        // update, so they are rewritten here as well.
        updateDocumentsExistingInSharkTransaction(file, parentFileId);
        return file;
    }

    /**
     * Without an active shark transaction there are no queued entities and nothing is changed.
     * Matching is on file id only, and each match gets the new file id and version id.
     */
    private void updateDocumentsExistingInSharkTransaction(WfFile file, Long parentFileId) {
        if (this.txManager.isSharkTransactionActive()) {
            ExtendedSharkTransaction est = this.txManager.getSharkTransaction();
            List<ActivityDocumentDo> list = est.getEntities(ActivityDocumentDo.class);
            for (ActivityDocumentDo add : list) {
                if (add.getFileId().equals(parentFileId)) {
                    add.setFileId(file.getId());
                    add.setFileVersionId(file.getVersion().getId());
                }
            }
        }
    }

    @Override
    @Transactional
    public WfFile addFile(DocumentDefinition definition) {
        return addFileWithMetaResult(definition).getFile();
    }

    @Override
    @Transactional
    public AddFileResultMeta addFileWithMetaResult(DocumentDefinition definition) {
        String fileName = definition.getFileName();
        String fileDescription = definition.getDescription();
        if (fileName != null) {
            String escapedFileName = fileName.replaceAll("[;:<>\"/\\\\|?*]", "+");
            definition.setFileName(escapedFileName);
        }
        if (fileDescription != null) {
            String escapedFileDescription = fileDescription.replaceAll(";", "+");
            definition.setDescription(escapedFileDescription);
        }
        try {
            AddFileResultMeta result = saveFileWithMeta(definition);
            WfFile file = result.getFile();
            // The user is looked up again after saving because the attachment records the user
            // entity, while the definition holds only the name.
            User user = this.userService.getUser(definition.getUserName(), new String[0]);
            String processId = definition.getProcessId();
            String activityId = definition.getActivityId();
            boolean attachToClosedActivities = definition.isAttachToClosedActivities();
            if (StringUtils.isNotBlank(processId))
                attachFileToProcess(file, user, processId, activityId, attachToClosedActivities);
            return result;
        } catch (Exception e) {
            log.error("B\u0142\u0105d podczas dodawania dokumentu", e);
            throw new ServiceException(e.getMessage(), e);
        }
    }

    @Override
    @Transactional
    public Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws Exception {
        if (fileDefinition.getFileName() != null) {
            String escapedFileName = fileDefinition.getFileName().replaceAll("[;:<>\"/\\\\|?*]", "+");
            fileDefinition.setFileName(escapedFileName);
        }
        if (fileDefinition.getDescription() != null) {
            String escapedFileDescription = fileDefinition.getDescription().replaceAll(";", "+");
            fileDefinition.setDescription(escapedFileDescription);
        }
        InputStream cleanIs = null;
        InputStream transformed = null;
        ByteArrayOutputStream baos = null;
        try {
            // Any id in the chain works: the newest file is resolved first, so the new version
            // always extends the head.
            WfFile parentFile = getNewestParentFile(parentFileId);
            DocumentClass dc = parentFile.getDocumentClass();
            validate(fileDefinition, dc);
            String fileName = fileDefinition.getFileName();
            String description = fileDefinition.getDescription();
            String userName = fileDefinition.getUserName();
            InputStream is = fileDefinition.getInputStream();
            WfFile file = buildWfFile(fileName, description, dc, userName, is.available());
            if (dc.isIndexing()) {
                baos = new ByteArrayOutputStream();
                IOUtils.copy(is, baos);
                is = new ByteArrayInputStream(baos.toByteArray());
                cleanIs = new ByteArrayInputStream(baos.toByteArray());
            }
            transformed = makeAdditionalTransforms(is, dc, file);
            saveFileOnDisc(transformed, dc, fileName, file);
            // The file is saved before createNewVersion so that it has an id for the version
            // record and the index-row move.
            this.fileDao.save(file);
            createNewVersion(file, parentFile, userName, comment);
            // Sets the version rows of the id passed by the caller back to READY, which may be an
            // older file of the chain than the resolved head.
            undoCheckOutParentFile(parentFileId);
            updateAttachedFileToProcess(file.getId(), Long.valueOf(parentFile.getId()), userName);
            DocumentService ds = ServiceFactory.getDocumentService();
            // The document id for full-text indexing comes from the document service, since this
            // path never calls saveFileIndexes.
            WfDocument document = ds.getDocument(Long.valueOf(file.getId()));
            saveFullTextSearchIndex(file, dc, document.getId(), fileDefinition, cleanIs, null);
            return file.getId();
        } finally {
            IOUtils.closeQuietly(cleanIs);
            IOUtils.closeQuietly(transformed);
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Uses native SQL to set the READY state on every pm_file_versions row whose fileid equals the
     * given id. The state literal is built from the enum value.
     */
    private void undoCheckOutParentFile(Long parentFileId) {
        Session session = this.queryExecutor.getSession();
        String q = "update pm_file_versions set state='" + String.valueOf(WfFileVersion.State.STATE_READY) + "' where fileid=:parentFileId ";
        SQLQuery sql = session.createSQLQuery(q);
        sql.setParameter("parentFileId", parentFileId);
        sql.executeUpdate();
    }

    /**
     * Loads the file with its class and version and returns the chain's newest file. For example,
     * with chain 8→9→10, id 8 returns file 10. An unknown id throws FileNotFoundException.
     */
    private WfFile getNewestParentFile(Long fileId) throws FileNotFoundException {
        WfFile parentFile = this.fileDao.get(fileId, new String[] { "documentClass", "version" });
        if (parentFile == null)
            throw new FileNotFoundException("Parent file does not exist.");
        return parentFile.getVersion().getNewestFile();
    }

    /**
     * Applies three stream rewrites in order: clearing Word custom properties, encryption, then
     * compression. Properties must be cleared while the bytes are still readable, and compression
     * wraps the encrypted bytes. The same class and file are passed to each step, and each step
     * returns the stream the next one reads.
     */
    private InputStream makeAdditionalTransforms(InputStream is, DocumentClass dc, WfFile file) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        is = MSWordFileCustomProperties.clearProperties(is, file);
        is = CipherManager.encryptFile(is, dc, file);
        is = ZipArchiverManager.compress(is, dc, file);
        return is;
    }
}
