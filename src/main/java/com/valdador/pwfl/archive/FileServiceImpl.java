/*
 * Manages stored document files: deleting a file together with its version chain, reading and
 * rewriting a file's index values in a per-class table named "pm_idx000" followed by the class id,
 * converting raw index values to typed ones, check-out and check-in state, and opening a file's
 * content stream. An index change is converted and run through the class patterns. It then either
 * merges the file as a new version of one existing file with matching indexes, or updates the
 * file's index row in place. Full-text indexing follows when the class enables it. Methods share
 * the Hibernate session from QueryExecutor, and the native SQL helpers that move or drop index
 * rows flush it first.
 */
package com.valdador.pwfl.archive;

import com.microsoft.graph.http.GraphServiceException;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.exception.InvalidIndexValueException;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.google.drive.service.GoogleDriveInternalService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.onedrive.service.OneDriveInternalService;
import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveFileDoesNotExistException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveRemoveGrantsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveFileNotExistsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveRemoveGrantsException;
import com.valdador.pwfl.workflow.support.MSWordFileCustomProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("fileService")
@Provides(FileService.class)
@Slf4j
public class FileServiceImpl extends EditableServiceImpl<WfFile, Long, WfFileDao> implements FileService {

    /**
     * Ordered from most to least precise, which toTimestamp relies on. If "yyyy-MM-dd" came first,
     * SimpleDateFormat.parse(String) would stop at the end of that pattern, accept a full
     * timestamp and drop its time part.
     */
    SimpleDateFormat[] formats = new SimpleDateFormat[] {
    		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
    		new SimpleDateFormat("yyyy-MM-dd HH:mm"),
    		new SimpleDateFormat("yyyy-MM-dd")
    };

    @Autowired
    private DocumentClassService dcs;

    @Autowired
    private ActivityDocumentService ads;

    @Autowired
    private DocumentClassIndexFinder dcis;

    @Autowired
    private WfFileVersionDao fvDao;

    @Autowired
    private QueryExecutor ct;

    @Autowired
    private FileSaver saver;

    @Autowired
    private FileFinder fileFinder;
    
    @Autowired
    private DocumentService documentService;

    @Autowired
    private InternalSharkTransactionManager stManager;
    
    @Autowired
    private DocumentSearchCache documentSearchCache;
    
    @Autowired
    private OneDriveInternalService oneDriveInternalService;
    
    @Autowired
    private GoogleDriveInternalService googleDriveInternalService;
    
    @Autowired
    private MessageHelperBean messageHelper;
    
    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Assigns the inherited dao field. This class calls dao.get, dao.update and dao.delete on it
     * directly.
     */
    @Autowired
    public void setDao(WfFileDao dao) {
        this.dao = dao;
    }

    @Transactional
    public void detachFileFromProcess(Long fileId, String processId) {
        // The three detach methods only delegate to ActivityDocumentService with the ids they were
        // given.
        ads.detachDocument(fileId, processId);
    }

    @Transactional
    public void detachFileFromActivity(Long fileId, String processId, String activityId) {
        ads.detachDocumentFromActivity(fileId, processId, activityId);
    }

    @Transactional
    public void detachFilesFromActivity(List<Long> fileIds, String processId, String activityId) {
        ads.detachDocumentsFromActivity(fileIds, processId, activityId);
    }

    @Override
    @Transactional
    public void deleteFile(Long fileId) {
        WfFile file = get(fileId);
        // Both delete entry points go through delete(WfFile), so deleting by id gets the same
        // version-chain handling.
        delete(file);
    }

    @Override
    @Transactional
    public void delete(WfFile file) {
        // Removes this file and every file in its chain with an equal or higher version number.
        // Example: versions 1 (A), 2 (B), 3 (C) with C newest; deleting B gives A the grants from
        // C and moves the index row and newest pointers from C to A. Then B and C are removed,
        // leaving A as the newest file. Without a parent, the index row is dropped, because no
        // older version remains to carry it.
        DocumentClass dc = file.getDocumentClass();
        WfFileVersion ver = file.getVersion();

        WfFile newest = ver.getNewestFile();
        WfFile parent = ver.getParentFile();
        Long newestId = newest.getId();
		if (parent != null) {
			// Only one drive is handled per file. OneDrive is checked first, so a file with both
			// ids only has its OneDrive grants copied.
			if(StringUtils.isNotBlank(newest.getOneDriveItemId())) {
				try {
					List<OneDriveItemGrantDto> newestFileGrants = oneDriveInternalService.getGrantsFromOneDriveFile(newest);
					// The track-changes setting is read from the newest file and passed along with
					// its grants to the parent.
					boolean enableTrackChanges = oneDriveInternalService.checkIfTrackChangesEnabled(newest);
					oneDriveInternalService.addGrantsToOneDriveFile(parent, newestFileGrants, enableTrackChanges);
				} catch (IOException | OneDriveFileNotExistsException | OneDriveRemoveGrantsException | OneDriveAddGrantsException e) {
					// Wrapping in RuntimeException lets Spring's default rollback rule for
					// unchecked exceptions undo the database part of the deletion.
					throw new RuntimeException(e);
				}
			} else if(StringUtils.isNotBlank(newest.getGoogleDriveFileId())) {
				try {
					List<GoogleDriveFileGrantDto> newestFileGrants = googleDriveInternalService.getGrantsOtherThanAnyoneFromGoogleDriveFile(newest);
					googleDriveInternalService.addGrantsToGoogleDriveFile(parent, newestFileGrants);
				} catch (IOException | GoogleDriveFileDoesNotExistException | GoogleDriveAddGrantsException | GoogleDriveRemoveGrantsException e) {
					throw new RuntimeException(e);
				}
			}
			saver.updateAttachedFileToProcess(parent.getId(), newestId, parent.getUploader());
			changeNewestFileVersion(newestId, parent.getId(), dc.getId());
			// After changeNewestFileVersion the version rows point at the parent as newest, so
			// getNewerFiles must search by the parent's id.
			newestId = parent.getId();
		} else {
            // With no parent, newestId is still this file's newest id, so the search below finds
            // all files in the chain from this version upward.
            deleteIndexes(ver.getNewestFile().getId(), dc.getId());
        }
        List<WfFile> newerFiles = getNewerFiles(ver.getVersion(), newestId);
        for (WfFile wfFile : newerFiles) {
        	// A OneDrive failure is logged and rethrown, which aborts the whole deletion rather
        	// than skipping this file.
        	if(StringUtils.isNotBlank(wfFile.getOneDriveItemId())) {
				try {
					oneDriveInternalService.deleteFileFromOneDrive(wfFile, true, true);
				} catch (GraphServiceException | OneDriveFileNotExistsException e) {
					log.error("Delete file in One Drive error for fileId = " + wfFile.getId() + ". The document may be open for editing by some user.", e);
					throw new RuntimeException("Delete file in One Drive error. The document may be open for editing by some user.", e);
				}
            }
        	if(StringUtils.isNotBlank(wfFile.getGoogleDriveFileId())) {
        		try {
					googleDriveInternalService.deleteFileFromGoogleDrive(wfFile);
				} catch (IOException e) {
					log.error("Delete file in Google Docs error for fileId = " + wfFile.getId(), e);
					throw new RuntimeException("Delete file in Google Docs error", e);
				}
        	}
            // The version row, the disk file, the entity and any pending Shark transaction entries
            // are removed in turn for each newer file.
            fvDao.delete(wfFile.getVersion());
            File f = new File(wfFile.getFullPath());
            // File.delete returns false instead of throwing, so a disk file that is already gone
            // does not stop the loop.
            f.delete();
            dao.delete(wfFile);
            deleteActivityDocumentFromSharkTransaction(wfFile.getId());
        }
    }

    private List<WfFile> getNewerFiles(int version, long id) {
        // The alias lets the criteria reach properties of the joined version entity. The ge bound
        // includes the given version number itself.
        DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
        dc.createAlias("version", "version");
        dc.add(Restrictions.eq("version.newestFile.id", id));
        dc.add(Restrictions.ge("version.version", version));
        return findByCriteria(dc);
    }

    private void deleteIndexes(long fileId, Long docClassId) {
        // Flushing first writes pending Hibernate changes before the native delete. The table name
        // comes from the class id; class 12 gives pm_idx00012.
        Session hs = ct.getSession();
        hs.flush();
        String q = "delete from pm_idx000" + docClassId + "  where fileid=:fileId ";
        SQLQuery sql = hs.createSQLQuery(q);
        sql.setParameter("fileId", fileId);
        sql.executeUpdate();
    }

    private void deleteActivityDocumentFromSharkTransaction(Long fileId) {
        // Drops pending ActivityDocumentDo entities that refer to the deleted file from the active
        // Shark transaction. It does nothing when no Shark transaction is active.
        if (stManager.isSharkTransactionActive()) {
            ExtendedSharkTransaction st = stManager.getSharkTransaction();
            List<ActivityDocumentDo> docs = st.getEntities(ActivityDocumentDo.class);
            for (ActivityDocumentDo doc : docs) {
                if (doc.getFileId().equals(fileId)) {
                    st.deleteEntity(doc);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
	@Override
    @Transactional
    public Map<String, Object> getIndexData(long fileId, long dcId) {
        // Each scalar is declared with its type, so the map holds typed values: the four fixed
        // columns plus one "idx000"+index id column per class index. Index id 7 reads column
        // idx0007. Returns the first matching row, or null after logging a warning when the file
        // has no row.
        String query = "select * from pm_idx000" + dcId + " where fileid=:fileId";
        Session hs = ct.getSession();
        SQLQuery sql = hs.createSQLQuery(query);
        List<DocumentClassIndex> indexes = dcis.findByDocumentClass(dcId);
        String colPrefix = "idx000";
        sql.addScalar("id", StandardBasicTypes.LONG);
        sql.addScalar("fileid", StandardBasicTypes.LONG);
        sql.addScalar("expiretion_date", StandardBasicTypes.TIMESTAMP);
        sql.addScalar("expired", StandardBasicTypes.INTEGER);
        for (DocumentClassIndex dci : indexes) {
            sql.addScalar(colPrefix + dci.getId(), DocumentIndexQueryUtils.getIndexType(dci.getType()));
        }
        sql.setParameter("fileId", fileId);
        // ALIAS_TO_ENTITY_MAP turns each row into a map keyed by the declared column aliases.
        sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        List<Map<String, Object>> list = sql.list();
        if (list.isEmpty()) {
            log.warn("Nie znaleziono rekordu w tabeli pm_idx000" + dcId + " dla fileId=" + fileId);
        } else {
            return list.get(0);
        }
        return null;
    }
    
    @Override
    @Transactional
    public void changeFileIndexes(Long fileId, Map<Long, Object> indexes) {
    	// Defaults to an in-place update with no attempt to merge into an existing version.
    	changeFileIndexes(fileId, indexes, false);
    }
    
    @Transactional
    public boolean changeFileIndexesWithResult(Long fileId, Map<Long, Object> indexes, boolean saveAsNewVersion) {
    	// Defaults to ignoring blank index values when searching for a matching file.
    	return changeFileIndexesWithResult(fileId, indexes, saveAsNewVersion, false);
    }
    
    @SuppressWarnings("unchecked")
    @Transactional
    public boolean changeFileIndexesWithResult(Long fileId, Map<Long, Object> indexes, boolean saveAsNewVersion, boolean exactIndexesCheck) {
        // An empty map returns false before anything is touched, including the search cache. The
        // method returns true only when the file was merged as a new version of another file.
        if(indexes.isEmpty()) {
        	return false;
        }

        if (fileId == null) {
            throw new IllegalArgumentException(
                messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", "fileId"));
        }

        // The documentClass join is needed because the class's indexes are read right away.
        WfFile file = get(fileId, "documentClass");

        if (file == null) {
            throw new ServiceException(messageHelper.getMessage("Plik_nie_istnieje", fileId));
        }

        DocumentClass dc = file.getDocumentClass();
        // Types come from the class definition and are used later to bind the update parameters.
        Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
        // With saveAsNewVersion, addMissing makes every class index present. A missing STRING
        // becomes "" and other missing types become null, so the search sees the full index set.
        indexes = convertIndexTypes(indexes, dc.getId(), saveAsNewVersion);
        indexes = dcs.executePatterns(indexes);
        
        // Invalidated before any branch, so the cache is cleared even when no change is made
        // later.
        documentSearchCache.invalidateAll();

        // The document is loaded only for its id, which the full-text index receives.
        WfDocument doc = documentService.getDocument(fileId);
        if(saveAsNewVersion) {
        	List<WfFile> files;
        	if(exactIndexesCheck) {
    			// Exact mode passes blank values too, so empty indexes must also match.
    			files = fileFinder.findByIndexes(indexes, dc.getId());
        	} else {
        		// not checking empty indexes
				Map<Long, Object> indexesToSearch = new HashMap<Long, Object>(indexes);
				// A copy is filtered, so indexes keeps its blank entries for the in-place update
				// below.
				indexesToSearch.values().removeIf(index -> index == null || StringUtils.isBlank(index.toString()));
            	files = fileFinder.findByIndexes(indexesToSearch, dc.getId());
        	}
            // Only a single match triggers the merge. Zero or several matches fall through to the
            // in-place update.
            if(files.size() == 1) {
            	WfFile parentFile = files.get(0);
            	if(fileId.equals(parentFile.getId())) {
                    log.info("Found exactly 1 document with matching indexes, but this is the same file as given file to save as new version. Skip.");
            		// This returns before the in-place update, so the file's index row keeps its
            		// old values.
            		return false;
            	}
                log.info("Found exactly 1 document with matching indexes. Saving as new version of [" + file.getId() + "]");
                // The file's own row is removed because changeNewestFileVersion re-points the
                // matched parent's row to this file, which would otherwise leave two rows.
                deleteIndexes(fileId, dc.getId());
                WfFileVersion parentFileVersion = parentFile.getVersion();
                Date currentDate = new Date();
				// The parent is marked as replaced: checked out by the new file's uploader, and
				// pointing to the new file as newest.
				parentFileVersion.setCheckOutDate(currentDate);
				parentFileVersion.setCheckOutUserName(file.getUploader());
				parentFileVersion.setReplaceDate(currentDate);
				parentFileVersion.setNewestFile(file);
				WfFileVersion fileVersion = file.getVersion();
                fileVersion.setNewestFile(file);
                fileVersion.setParentFile(parentFile);
				fileVersion.setCheckInDate(currentDate);
				// The file continues the parent's numbering; a parent at version 3 makes this
				// version 4, ready and not checked out.
				fileVersion.setVersion(parentFileVersion.getVersion() + 1);
				fileVersion.setState(WfFileVersion.State.STATE_READY.toString());
                // Both versions are updated before changeNewestFileVersion flushes and runs its
                // native SQL. That SQL also re-points any other version whose newest_fileid was
                // the parent.
                fvDao.update(parentFileVersion);
                fvDao.update(fileVersion);
                changeNewestFileVersion(parentFile.getId(), file.getId(), file.getDocumentClass().getId());
                // The argument order is the reverse of the call in delete, where the parent takes
                // over from the newest file.
                saver.updateAttachedFileToProcess(file.getId(), parentFile.getId(), parentFile.getUploader());
                if (dc.isIndexing()) {
                	// Full-text indexing receives the converted indexes and the content stream
                	// opened by getFileInputStream.
                	IndexFiles.addFile(getFileInputStream(fileId), file, dc, String.valueOf(doc.getId()), indexes);
                }
                return true;
            }
        }
		// The SET clause is built from the index map. The values are bound afterwards by
		// setIdxParams using the class's index types.
		String update = DocumentIndexQueryUtils.buildIdxUpdateQuery(indexes, ",");

        String query = "update pm_idx000" + dc.getId() + " set " + update + " where fileid=:fileId";
        log.info("update query: " + query);
        Session hs = ct.getSession();
        SQLQuery sql = hs.createSQLQuery(query);
        sql.setParameter("fileId", fileId);
        DocumentIndexQueryUtils.setIdxParams(sql, indexes, indexTypes);
        sql.executeUpdate();
        if (dc.isIndexing()) {
        	IndexFiles.addFile(getFileInputStream(fileId), file, dc, String.valueOf(doc.getId()), indexes);
        }
        // The in-place path always reports that no version merge happened.
        return false;
    }

    @Transactional
    public void changeFileIndexes(Long fileId, Map<Long, Object> indexes, boolean saveAsNewVersion) {
        // Overload that discards the merge result.
        changeFileIndexesWithResult(fileId, indexes, saveAsNewVersion);
    }

    @Override
    @Transactional
    public WfFileVersion getVersionForFile(Long fileId) {
        return fileFinder.getVersionForFile(fileId);
    }

    @Transactional
    public WfFileVersion getFileVersion(Long id) {
        return fileFinder.getFileVersion(id);
    }

    @Transactional
    public Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId) {
        // Converts only the supplied indexes, without adding the class's missing ones.
        return convertIndexTypes(indexes, documentClassId, false);
    }
    
    @SuppressWarnings("unchecked")
	@Override
    @Transactional
    public Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId, boolean addMissing) {
        // The class is loaded before the null check, so an unknown class id can fail even for null
        // input. With addMissing, the loop runs over all class indexes and silently drops supplied
        // ids the class lacks. Otherwise an unknown supplied id throws IllegalArgumentException.
        // Example: class {1: STRING, 2: LONG}, input {2: "15"}, addMissing gives {1: "", 2: 15L}.
        DocumentClass dc = dcs.get(documentClassId, "indexes");

        Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
        Map<Long, Object> ci = new HashMap<>();
        if (indexes == null) {
            return ci;
        }
        for (Long idxId : addMissing ? indexTypes.keySet() : indexes.keySet()) {
            IndexType typeName = indexTypes.get(idxId);
            if (typeName == null) {
                throw new IllegalArgumentException("W klasie o id: " + documentClassId + " nie znaleziono type dla indeksu o id: " + idxId);
            }
            Object convertedValue = convertIndexType(typeName, indexes.get(idxId), idxId, dc.getIndexes());
            ci.put(idxId, convertedValue);
        }
        return ci;
    }

    @SuppressWarnings("unchecked")
	private Object convertIndexType(IndexType type, Object value, Long idxId, Set<DocumentClassIndex> indexes) {
    	// NUL characters are stripped before any type check, so a string holding only NUL counts
    	// as blank.
    	value = sanitizeIndexValue(value);
    	// A range arrives as a map with "from" and "to". Each bound is converted separately with
    	// the same type, and the result keeps that key order.
    	if(value instanceof LinkedHashMap) {
            LinkedHashMap<Object, Object> convertedValues = new LinkedHashMap<Object, Object>();
            Object value1 = ((LinkedHashMap<Object, Object>) value).get("from");
            Object value2 = ((LinkedHashMap<Object, Object>) value).get("to");
            convertedValues.put("from",convertIndexType(type, value1, idxId, indexes));
            convertedValues.put("to",convertIndexType(type, value2, idxId, indexes));
            return convertedValues;
    	}
        // Blank STRING values become "", while blank values of every other type become null. Both
        // return before the null-type check.
        if(type == IndexType.STRING && (value == null || StringUtils.isBlank(String.valueOf(value)))){
        	return "";
        }
        if (value == null || (value instanceof String && StringUtils.isBlank(value.toString()))) {
            return null;
        }
        if (type == null) {
            throw new IllegalArgumentException(
                messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", "typeName"));
        } else if(type == IndexType.DOUBLE) {
            // Strings may use a comma as decimal separator; "3,5" is replaced to "3.5" and parsed
            // as 3.5.
            if (value instanceof Double) {
                return (Double) (value);
            } else if (value instanceof Integer) {
                return new Double((Integer) (value));
            } else if (value instanceof String) {
                String replaced = value.toString().replace(",", ".");
                try {
                    return Double.valueOf(replaced);
                } catch (NumberFormatException e) {
                    throw new InvalidIndexValueException(messageHelper.getMessage("Wartosc_nie_jest_liczba"),
                        value, getIndex(idxId, indexes));
                }
            } else {
                throw new InvalidIndexValueException(messageHelper.getMessage("Nieznany_typ_indeksu"),
                    value, getIndex(idxId, indexes));
            }
        } else if(type == IndexType.LONG) {
            // An Integer is returned as an Integer, not widened to Long. A non-numeric string such
            // as "1.5" throws NumberFormatException rather than InvalidIndexValueException.
            if (value instanceof Integer) {
                return (Integer) (value);
            } else if (value instanceof Long) {
                return (Long) (value);
            } else if (value instanceof String) {
            	return Long.valueOf(value.toString());
            } else {
                throw new InvalidIndexValueException(messageHelper.getMessage("Nieznany_typ_indeksu"),
                    value, getIndex(idxId, indexes));
            }
        } else if (type == IndexType.DATE) {
            if (value instanceof Date) {
                return (Date) value;
            } else if (value instanceof String) {
                try {
                    // Only the date pattern is tried. Parsing stops at the pattern end, so
                    // "2020-01-31 10:00" yields the date without time. Default lenient parsing
                    // rolls "2020-13-01" into January 2021.
                    return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
                } catch (ParseException e) {
                    throw new InvalidIndexValueException(messageHelper.getMessage("Nieprawidlowy_format_daty"),
                        value, getIndex(idxId, indexes));
                }
            } else {
                throw new InvalidIndexValueException(messageHelper.getMessage("Nieznany_typ_indeksu"), value,
                    getIndex(idxId, indexes));
            }
        } else if (type == IndexType.DATETIME) {
            // Only Timestamp is accepted directly. A plain java.util.Date falls to the
            // unknown-type error, and strings go through toTimestamp.
            if (value instanceof Timestamp) {
                return (Timestamp) value;
            } else if (value instanceof String) {
                try {
                    return toTimestamp(value.toString());
                } catch (IllegalArgumentException | ParseException ex) {
                    throw new InvalidIndexValueException(messageHelper.getMessage("Niepoprawny_format", "timestamp"),
                        value, getIndex(idxId, indexes));
                }
            } else {
                throw new InvalidIndexValueException(messageHelper.getMessage("Nieznany_typ_indeksu"), value,
                    getIndex(idxId, indexes));
            }
        } else if (type == IndexType.BOOLEAN) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            } else if (value instanceof String) {
                // "on" and "off" are matched exactly first. Any other string goes to
                // Boolean.valueOf, which yields true only for "true" ignoring case, so "yes"
                // becomes false.
                if (value.equals("on")) {
                    return Boolean.TRUE;
                }
                if (value.equals("off")) {
                    return Boolean.FALSE;
                }
                try {
                    return Boolean.valueOf(value.toString());
                } catch (Exception e) {
                    throw new InvalidIndexValueException(messageHelper.getMessage("Niepoprawny_format", "boolean"),
                        value, getIndex(idxId, indexes));
                }
            } else {
                throw new InvalidIndexValueException(messageHelper.getMessage("Nieznany_typ_indeksu"), value,
                    getIndex(idxId, indexes));
            }
        } else {
            //STRING
            if (value instanceof String) {
                return value.toString();
            } else {
                throw new InvalidIndexValueException(messageHelper.getMessage("Nieznany_typ_indeksu"), value,
                    getIndex(idxId, indexes));
            }
        }
    }

    private Object sanitizeIndexValue(Object value) {
    	if(value instanceof String) {
    		// Removes NUL characters, so "ab\0c" becomes "abc". Non-string values pass through
    		// unchanged.
    		return value.toString().replaceAll("\0", "");
    	} else {
    		return value;
    	}
	}

	/**
	 * Tries the formats from most to least precise and keeps the first that parses. The shared
	 * SimpleDateFormat instances are not thread-safe, so each parse uses a copy. Lenient parsing can accept trailing text, so
	 * "2020-01-01 10:15" would match the second format.
	 */
	private Timestamp toTimestamp(String text) throws ParseException {
        for(SimpleDateFormat format : formats) {
			try {
				Date date = ((SimpleDateFormat) format.clone()).parse(text);
		        return new Timestamp(date.getTime());
			} catch (Exception e) {
				// try the next format
			}
        }
        // The message lists the accepted patterns. convertIndexType catches this exception and
        // rethrows it as InvalidIndexValueException.
        throw new IllegalArgumentException(messageHelper.getMessage("Nieprawidlowy_format_daty") + " - yyyy-MM-dd/yyyy-MM-dd HH:mm/yyyy-MM-dd HH:mm:ss");
    }

    private DocumentClassIndex getIndex(Long idxId, Set<DocumentClassIndex> indexes) {
        // Used only to attach the offending index to a conversion error. An id missing from the
        // class throws ServiceException instead.
        for (DocumentClassIndex documentClassIndex : indexes) {
            if (documentClassIndex.getId().equals(idxId)) {
                return documentClassIndex;
            }
        }
        throw new ServiceException(messageHelper.getMessage("Indeks_nie_istnieje", idxId));
    }

    @Override
    @Transactional
    public Map<Long, Object> getFileIndexes(Long fileId, Long dcId) {
        // Reverses getIndexData's column naming, so the result is keyed by index id. The fixed
        // columns id, fileid, expiretion_date and expired do not start with "idx" and are skipped.
        // A missing row gives an empty map.
        Map<String, Object> indexData = getIndexData(fileId, dcId);
        Map<Long, Object> indexes = new HashMap<>();
        if (indexData == null) {
            return indexes;
        }
        for (String col : indexData.keySet()) {
            if (col.startsWith("idx")) {
                // column names are "idx000" followed by the index id
                String sId = col.substring("idx000".length());
                long id = Long.valueOf(sId);
                indexes.put(id, indexData.get(col));
            }
        }
        return indexes;
    }

    @Transactional
    public Map<Long, Object> convertIndexNames(Map<String, Object> indexes, long documentClassId) {
        // Maps index names to ids. Names the class does not define are dropped. The class is
        // loaded only when there is input.
        Map<Long, Object> idxs = new HashMap<>();
        if (indexes == null || indexes.isEmpty()) {
            return idxs;
        }
        DocumentClass dc = dcs.get(documentClassId, "indexes");
        Set<DocumentClassIndex> list = dc.getIndexes();
        for (DocumentClassIndex dci : list) {
            if (indexes.containsKey(dci.getName())) {
                idxs.put(dci.getId(), indexes.get(dci.getName()));
            }

        }

        return idxs;
    }

    @Override
    @Transactional
    public void checkOut(Long fileId, String userName) {
        // Records the user and time and moves the version to STATE_EDIT, replacing any earlier
        // check-out data.
        WfFileVersion ver = getVersionForFile(fileId);
        ver.setCheckOutDate(new Date());
        ver.setCheckOutUserName(userName);
        ver.setState(WfFileVersion.State.STATE_EDIT.toString());
        fvDao.update(ver);
    }

    @Transactional
    public void cancelCheckOut(Long fileId) {
        // Clears the check-out fields and returns the version to STATE_READY.
        WfFileVersion ver = getVersionForFile(fileId);
        ver.setCheckOutDate(null);
        ver.setCheckOutUserName(null);
        ver.setState(WfFileVersion.State.STATE_READY.toString());
        fvDao.update(ver);
    }

    @Override
    @Transactional
    public Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws Exception {
        return saver.checkIn(fileDefinition, parentFileId, comment);
    }

    private void changeNewestFileVersion(long oldNewestFileId, long newestFileId, Long docClassId) {
        // Two native updates move the index row to the new file and re-point every version whose
        // newest file was the old one. The flush writes earlier entity changes first. Entities
        // already loaded in the session are not refreshed by this SQL.
        Session hs = ct.getSession();
        hs.flush();
        String q = "update pm_idx000" + docClassId + " set fileid=:newFileId where fileid=:oldFileId ";
        SQLQuery sql = hs.createSQLQuery(q);
        sql.setParameter("newFileId", newestFileId);
        sql.setParameter("oldFileId", oldNewestFileId);
        sql.executeUpdate();
        q = "update pm_file_versions set newest_fileid=:newFileId where newest_fileid=:oldFileId ";
        sql = hs.createSQLQuery(q);
        sql.setParameter("newFileId", newestFileId);
        sql.setParameter("oldFileId", oldNewestFileId);
        sql.executeUpdate();

    }

    @Override
    public FileSaver getFileSaver() {
        return saver;
    }

    @SuppressWarnings("unchecked")
    @Transactional
    public Map<String, Object> convertIndexIds(Map<Long, Object> indexes, long documentClassId) {
        // Inverse of convertIndexNames: ids the class does not define are dropped, and keys become
        // index names.
        DocumentClass dc = dcs.get(documentClassId, "indexes");
        Map<String, Object> ci = new HashMap<>();
        if (indexes == null) {
            return ci;
        }
        for (DocumentClassIndex dci : dc.getIndexes()) {
            if (indexes.containsKey(dci.getId())) {
                ci.put(dci.getName(), indexes.get(dci.getId()));
            }
        }
        return ci;
    }

    @Override
    @Transactional
    public WfFile getFile(Long fileId, String... joins) {
        return dao.get(fileId, joins);
    }

    @Override
    @Transactional
    public void updateFile(WfFile file) {
        dao.update(file);
    }

    @Transactional
    public List<FileAction> getFileActions(String userName, WfFile wfFile) {
        // Only the uploader also gets DETACH. The match is an exact, case-sensitive equals on a
        // userName that must not be null.
        if (userName.equals(wfFile.getUploader())) {
            return Arrays.asList(FileAction.SHOW, FileAction.DETACH, FileAction.CHANGE);
        } else {
            return Arrays.asList(FileAction.SHOW, FileAction.CHANGE);
        }
    }

    public boolean validateFileExistsAndHasRightsToIt(String filePath) {
        Path path;
        try {
            // Paths.get throws for malformed path strings, which is reported as false rather than
            // an exception.
            path = Paths.get(filePath);
        } catch (Exception e) {
            log.warn(e.getMessage());
            return false;
        }
        return Files.exists(path) && Files.isRegularFile(path) && Files.isReadable(path);
    }

	@Override
	public InputStream getFileInputStream(Long fileId) {
    	// This method has no @Transactional, and calling getFile on this bypasses the Spring
    	// proxy. The wrapper therefore supplies the Hibernate transaction for the lookup.
    	WfFile wfFile = transactionWrapper.doInHibernateTransaction(session -> {
    		return getFile(
                    fileId
            );
    	});

        File file = new File(wfFile.getFullPath());
        return getInputStreamSilent(file, wfFile);
	}
	
	@Override
    @Transactional
    public long countFilesWithoutGuid(Long docClassId) {
        // Counts files of the given class that have no guid. The Long cast matches the type HQL
        // COUNT returns.
        String hql = "SELECT COUNT(id) FROM WfFile WHERE docclassid = :docClassId AND guid IS NULL";
        Query query = ct.createQuery(hql);
        query.setParameter("docClassId", docClassId);
        return (Long) query.uniqueResult();
    }

    @Override
    @Transactional
    public Long getNewestVersionFileId(Long fileId) {
        return this.fvDao.getNewestVersionFileId(fileId);
    }

    private InputStream getInputStreamSilent(File f, WfFile file) {
        // Reading undoes storage in order: ZipArchiverManager first, then CipherManager, and
        // finally Word custom properties are applied to the plain content. On success the caller
        // owns and must close the returned stream. On failure the raw file stream is closed here,
        // any close error is attached as suppressed, and the cause is rethrown as
        // ServiceException.
        InputStream raw = null;
        try {
            // The warning is suppressed because the stream is kept open on success; raw is tracked
            // only so the failure path can close it.
            @SuppressWarnings("resource")
			InputStream fi = raw = new FileInputStream(f);
            fi = ZipArchiverManager.uncompress(fi, file);
            fi = CipherManager.decryptFile(fi, file);
            fi = MSWordFileCustomProperties.addProperties(fi, file);
            return fi;
        } catch (Exception e) {
            if (raw != null) {
                try {
                    raw.close();
                } catch (IOException ce) {
                    e.addSuppressed(ce);
                }
            }
            throw new ServiceException(e);
        }
    }

}
