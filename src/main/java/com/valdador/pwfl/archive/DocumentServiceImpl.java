/*
 * Handles archive documents through the file layer: each document wraps a WfFile, so adding,
 * updating, deleting and attaching act on that file through FileService or FileSaver. Documents
 * are read back through DocumentFinder by file id and class id. An update writes index values
 * keyed by index id, then sets the expired flag with a native update on the class's pm_idx000
 * table. Version handling follows a file's version record through parent files to reach the oldest
 * file, or jumps to the newest file when loading by file id. Attaching goes through FileSaver and
 * detaching through ActivityDocumentService, and the id-based overloads load the document first,
 * throwing DocumentNotFoundException when it is absent.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.exception.DocumentNotFoundException;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional
@Provides(DocumentService.class)
public class DocumentServiceImpl implements DocumentService {

	@Autowired
	private FileService fileService;
	
	@Autowired
	private FileSaver saver;
	
	@Autowired
	private DocumentFinder documentFinder;

	@Autowired
	private QueryExecutor executor;
	
	@Autowired
	private ActivityDocumentService ads;
	
	public WfDocument addDocument(DocumentDefinition definition) {
		// The saved file carries its document class, which together with the new file id locates
		// the document created for it.
		WfFile file = fileService.getFileSaver().addFile(definition);
		return documentFinder.findByFileId(file.getId(), file.getDocumentClass().getId());
	}

	@Override
	public WfDocument getDocument(Long documentId, Long documentClassId) {
		return documentFinder.getDocument(documentId, documentClassId);
	}

	@Override
	public void updateDocument(WfDocument document) {
		List<IndexInfo> indexes = document.getIndexes();
		// Values are keyed by index id; if two IndexInfo entries share an id, the later one
		// overwrites the earlier.
		Map<Long,Object> indexValues = convertIndexes(indexes);
		Long fileId = document.getFile().getId();
		fileService.changeFileIndexes(fileId, indexValues);
		// Expiration is written after the index change, and both run in the same surrounding
		// transaction.
		changeExpiration(document);
	}
	
	
	private void changeExpiration(WfDocument document) {
		// The table name is built from the class id, so class 7 gives pm_idx0007; the expired flag
		// is stored as 1 or 0.
		SQLQuery sql = executor.createSQLQuery("update pm_idx000" + document.getDocumentClassId() + " set expired=:expired where id=:id");
		sql.setParameter("id", document.getId());
		int expired = 0;
		if(document.isExpired()) {
			expired = 1;
		}
		sql.setParameter("expired", expired);
		sql.executeUpdate();
	}

	private Map<Long,Object> convertIndexes(List<IndexInfo> indexes) {
		Map<Long,Object> indexValues = new HashMap<Long,Object>();
		for(IndexInfo indexInfo: indexes) {
			indexValues.put(indexInfo.getId(), indexInfo.getValue());
		}
		return indexValues;
	}
	
	public void deleteDocument(Long documentId, Long documentClassId) {
		WfDocument doc = getDocument(documentId, documentClassId);
		deleteDocument(doc);
	}
	
	public void deleteDocument(WfDocument document) {
		// Only the file is deleted here; what else that removes is left to FileService.deleteFile.
		fileService.deleteFile(document.getFile().getId());
	}
	
	
	@Override
	public void deleteAllDocumentVersions(WfDocument document) {
		WfFile theOldestFile = fileService.getFile(document.getFile().getId(), "version");
		
		WfFileVersion version = fileService.getVersionForFile(theOldestFile.getId());
		WfFile parentFile = version.getParentFile();
		boolean isNext = true;
		// Walks up parent files until one has none; for versions A <- B <- C starting at C,
		// parentFile goes B, then A, then null, leaving A as theOldestFile, and only that file is
		// deleted.
		while(isNext) {
			if(parentFile == null) {
				isNext = false;
				break;
			} else {
				theOldestFile = parentFile;
				parentFile = fileService.getVersionForFile(parentFile.getId()).getParentFile();
			}
		}
		fileService.deleteFile(theOldestFile.getId());
	}
	
	
	public void attachDocumentToProcess(Long documentId, Long documentClassId, String userName, String processId, String activityId) {
		WfDocument doc = getDocument(documentId, documentClassId);
		// getDocument may return null, so the id overload checks for it and turns it into
		// DocumentNotFoundException.
		if(doc==null) throw new DocumentNotFoundException("Document with id "+documentId+" doesn't exist.");
		attachDocumentToProcess(doc, userName, processId, activityId);
	}
	
	@Override
	public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId) {
		// Spring's Assert.notNull throws IllegalArgumentException with this message when the
		// document is null.
		Assert.notNull(document, "[Assertion failed] - this argument is required; it must not be null");
		WfFile file = document.getFile();
		saver.attachFileToProcess(file.getId(), userName, processId, activityId);
	}

	/**
	 * As attachDocumentToProcess, but with acceptClosed the document is attached to a closed
	 * process too.
	 */
	@Override
	public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId, boolean acceptClosed) {
		Assert.notNull(document, "[Assertion failed] - this argument is required; it must not be null");
		saver.attachFileToProcess(document.getFile().getId(), userName, processId, activityId, acceptClosed);
	}
	
	public void detachDocumentFromProcess(Long documentId, Long documentClassId, String processId) {
		WfDocument doc = getDocument(documentId, documentClassId);
		// Same null check as for attaching, so a missing document never reaches the activity
		// document service.
		if(doc==null) throw new DocumentNotFoundException("Document with id "+documentId+" doesn't exist.");
		detachDocumentFromProcess(doc, processId);
	}

	public void detachDocumentFromProcess(WfDocument document, String processId) {
		// Detaching goes through the activity document service instead of FileSaver, which handles
		// attaching.
		ads.detachDocument(document, processId);
	}
	
	public void detachDocumentFromActivity(WfDocument document, String processId, String activityId) {
		ads.detachDocumentFromActivity(document, processId, activityId);
	}
	
	
	@Override
	@Transactional
	public WfDocument getDocument(Long fileId) {
		// Any file id resolves to the newest file of its version chain, so an older version's id
		// still yields the current document; the class id is taken from the given file.
		WfFile file = fileService.getFile(fileId, "version");
		WfFile newestFile = fileService.getFile(file.getVersion().getNewestFile().getId());
		Long dcId = file.getDocumentClass().getId();
		return documentFinder.findByFileId(newestFile.getId(), dcId);
	}

}
