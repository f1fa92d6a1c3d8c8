/*
 * Builds a DocumentData of one document's index values. It reads the raw row map from FileService,
 * then walks the class's indexes in orderId order, takes each value from the key idx000 plus the
 * index id and turns it into text by index type. It also deletes a document's row from the class's
 * index table with native SQL.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.util.QueryExecutor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "documentDataService")
public class DocumentDataServiceImpl implements DocumentDataService {

	@Autowired
	private DocumentClassIndexFinder documentClassIndexFinder;

	@Autowired
	private FileService fileService;

	@Autowired
	private QueryExecutor queryExecutor;

	@Override
	@Transactional
	public DocumentData getDocumentDataByFileId(Long docClassId, Long fileId) {
		return this.getDocumentData(docClassId, fileId, "fileid");
	}

	private DocumentData getDocumentData(Long docClassId, Long id, String idCol) {

		Map<String, Object> idxData = fileService.getIndexData(id, docClassId);
		// With no row the result is null rather than an empty DocumentData, so callers must check.
		if (idxData == null)
			return null;

		// Map keys follow this prefix plus the index id, e.g. index 7 reads idx0007; a missing key
		// yields null and so an empty string.
		String colPrefix = "idx000";
		// A fresh formatter per call keeps the non-thread-safe SimpleDateFormat out of shared
		// state.
		SimpleDateFormat sdfsmall = new SimpleDateFormat("yyyy-MM-dd");

		DocumentData documentData = new DocumentData(idxData);
		documentData.setLDocClassId(docClassId);

		// The finder's default sorter puts these in ascending orderId, so alIndecies follows that
		// order.
		List<DocumentClassIndex> indexes = documentClassIndexFinder.findByDocumentClass(docClassId);
		for (DocumentClassIndex dci : indexes) {

			Object value = idxData.get(colPrefix + dci.getId());
			String sValue = this.formatValue(dci.getType(), value, sdfsmall);

			IndexData indexData = new IndexData(dci.getId(), sValue);
			indexData.setName(dci.getName());

			documentData.getAlIndecies().add(indexData);
		}

		return documentData;
	}

	/**
	 * Null of any type becomes an empty string and dates print as yyyy-MM-dd; a value whose class
	 * differs from the cast for its type throws ClassCastException.
	 */
	private String formatValue(IndexType type, Object value, SimpleDateFormat dateFormat) {
		if (type == IndexType.DOUBLE) {
			return value != null ? ((Double) value).toString() : "";
		} else if (type == IndexType.LONG) {
			return value != null ? ((Long) value).toString() : "";
		} else if (type == IndexType.DATE) {
			return value != null ? dateFormat.format((Date) value) : "";
		} else {
			return value != null ? (String) value : "";
		}
	}

	private String getIdxTable(Long docClassId) {
		// Uses the same naming as DocumentClassDaoImpl.getIndexTable.
		return "pm_idx000" + docClassId;
	}

	@Override
	public void deleteDocumentIndexes(Long docClassId, Long documentId) {
		// The id is put in as a quoted literal, e.g. class 3 and document 15 give delete from
		// pm_idx0003 where id  = '15'.
		String query = "delete from " + this.getIdxTable(docClassId) + " where id  = '" + documentId + "' ";
		queryExecutor.createSQLQuery(query).executeUpdate();
	}

	@Override
	public DocumentData getDocumentData(Long docClassId, Long documentId) {
		return this.getDocumentData(docClassId, documentId, "id");
	}
}
