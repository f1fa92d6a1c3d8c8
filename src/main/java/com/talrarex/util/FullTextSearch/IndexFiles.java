/*
 * Maintains per-document-class Lucene full-text indexes: it adds a stored file's content or OCR
 * text, deletes entries by physical id, merges an index into one segment and removes leftover lock
 * files. Each method that opens its own writer uses the index directory's existence to choose
 * between create and append mode. Before adding, it deletes any entry with the same "physical_id"
 * term, so re-adding a file replaces its entry instead of duplicating it. Documents are built by
 * FileDocument, with optional index values flattened into one text. Most failures are logged
 * rather than thrown, and cleanup tries close, then rollback, to release the write lock.
 */
package com.talrarex.util.FullTextSearch;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class IndexFiles {

	/**
	 * Static-only utility; no instances.
	 */
	private IndexFiles(){}

	public static Logger log = 
		Logger.getLogger(IndexFiles.class);

	
	/**
	 * Resolves the file and document class from their ids, then delegates; a non-numeric
	 * docClassId throws NumberFormatException here, outside any try block.
	 */
	public static void addFile(Long fileId, String documentId, String docClassId) {
		FileService fs = ServiceFactory.getFileService();
		WfFile file = fs.getFile(fileId, new String[0]);
		
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();
		DocumentClass dc = dcs.get(new Long(docClassId));
		
		addFile(dc.getIndexPath(), file.getFullPath(),
				String.valueOf(file.getId()), documentId, docClassId);
	}
	
	/**
	 * Reloads the file by physicalID and the class by typeID, then hands the opened stream to the
	 * stream-based overload.
	 */
	public static void addFile(String index_dir, String file_path,
			String physicalID, String documentID, String typeID) {

		log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.addFile BEGIN********************");
		InputStream is;
		

		try {
			FileService fs = ServiceFactory.getFileService();
			// The stream is unwrapped in this order, first decompression and then decryption, both
			// driven by the file's metadata.
			WfFile wfFile = fs.getFile(Long.valueOf(physicalID), new String[]{});
			is = new FileInputStream(new File(wfFile.getFullPath()));
			is = ZipArchiverManager.uncompress(is, wfFile);
			is = CipherManager.decryptFile(is, wfFile);
			
			DocumentClassService dcs = ServiceFactory.getDocumentClassService();
			DocumentClass dc = dcs.get(new Long(typeID));
			
			addFile(is, wfFile, dc, documentID);
			
		} catch (Exception e) {
			// Any failure here, such as a missing file or a bad id, is logged and swallowed, so
			// callers get no signal.
			log.error(e.getMessage(), e);
		}
		
		log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.addFile END********************");

	}

	public static void addFile(InputStream is, WfFile wfFile, DocumentClass dc,
			String documentID) {
		addFile(is, wfFile, dc, documentID, null);
	}

	/**
	 * As addFile(is, wfFile, dc, documentID), with the document's index values searchable in the
	 * "index" field.
	 */
	public static void addFile(InputStream is, WfFile wfFile, DocumentClass dc,
			String documentID, Map<Long, Object> indexes) {

		log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.addFile BEGIN********************");

		// The target index comes from the document class, not from a caller-supplied path.
		File indexDIR = new File(dc.getIndexPath());
		File f = new File(wfFile.getFullPath());

		IndexWriter writer = null;
		Directory directory = null;
		try {
			// Absent directory means CREATE mode; an existing one means APPEND mode.
			if (indexDIR.exists()) {
				log.debug("Index directory exists, appending: "
						+ indexDIR.getAbsoluteFile());
				writer = openWriter(indexDIR, false);
			} else {
				log.debug("Index directory does not exist, creating: "
						+ indexDIR.getAbsoluteFile());
				writer = openWriter(indexDIR, true);
			}

			// Captured only once a writer exists, so closeWriter can tell whether a rollback is
			// possible.
			directory = writer.getDirectory();

			// The file must still exist on disk even though its text comes from the stream,
			// because FileDocument also receives the File itself.
			if (f.exists() && f.canRead() && f.isFile()) {
				log.debug("Appending file: " + f.getAbsolutePath());
				String fileId = String.valueOf(wfFile.getId());
				String docClassId = String.valueOf(dc.getId());
				// Delete-then-add on the same writer is applied together on close, giving replace
				// semantics keyed by the file id.
				writer.deleteDocuments(new Term("physical_id", fileId));
				writer.addDocument(FileDocument.NewDocument(f,
						fileId, documentID, docClassId, is, wfFile, indexesToText(indexes)));
			} else {
				log
						.warn("File: " + f.getAbsolutePath()
								+ " does not exist or is not readable or is not a file");
			}

			// Closing commits the delete and the add; before this, nothing is visible to
			// searchers.
			writer.close();

		} catch (Throwable t) {
			log.error("While adding: " + f.getAbsolutePath()
					+ " occurred: ", t);
			closeWriter(writer, directory);
		}
		log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.addFile END********************");
	}

	
	public static void addFileOCR(String index_dir, String content,
			String physicalID, String documentID, String typeID) {
		addFileOCR(index_dir, content, physicalID, documentID, typeID, null);
	}

	/**
	 * As addFileOCR without indexes, with the document's index values searchable in the "index"
	 * field.
	 */
	public static void addFileOCR(String index_dir, String content,
			String physicalID, String documentID, String typeID, Map<Long, Object> indexes) {

		log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.addFileOCR BEGIN********************");

		File indexDIR = new File(index_dir);

		IndexWriter writer = null;
		Directory directory = null;
		try {
			// A null content is rejected before any writer is opened, so no index directory gets
			// created for it.
			if(content==null){
				throw new Exception("Document content is null");
			}
			if (indexDIR.exists()) {
				log.debug("Index directory exists, appending: "
						+ indexDIR.getAbsoluteFile());
				writer = openWriter(indexDIR, false);
			} else {
				log.debug("Index directory does not exist, creating: "
						+ indexDIR.getAbsoluteFile());
				writer = openWriter(indexDIR, true);
			}

			directory = writer.getDirectory();

			// physicalID is used verbatim as the term, so it must match the string form used when
			// the entry was added.
			writer.deleteDocuments(new Term("physical_id", physicalID));
			writer.addDocument(FileDocument.NewDocumentOCR(content,
					physicalID, documentID, typeID, indexesToText(indexes)));

			writer.close();

		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			closeWriter(writer, directory);
		}
		log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.addFileOCR END********************");
	}

	/**
	 * Adds the file to an index whose writer the caller holds open (reindexing of a whole document
	 * class); as in addFile, an earlier entry of the same file is replaced.
	 */
	public static void addFile(IndexWriter writer, InputStream is, WfFile wfFile, DocumentClass dc,
			String documentID, Map<Long, Object> indexes) throws IOException {
		// Same key as the other add paths, so an entry added by addFile or addFileOCR for this id
		// is replaced too. Committing is left to the caller's writer.
		String fileId = String.valueOf(wfFile.getId());
		writer.deleteDocuments(new Term("physical_id", fileId));
		writer.addDocument(FileDocument.NewDocument(new File(wfFile.getFullPath()), fileId, documentID,
				String.valueOf(dc.getId()), is, wfFile, indexesToText(indexes)));
	}

	/**
	 * The document's index values as one text for the "index" field, in index id order; null when
	 * there are none.
	 */
	private static String indexesToText(Map<Long, Object> indexes) {
		// Null and empty maps both yield null, so no index text is passed on.
		if (indexes == null || indexes.isEmpty()) {
			return null;
		}
		// The TreeMap orders values by index id and null values are dropped; for example {3:"b",
		// 1:"a", 2:null} gives "a b".
		return new TreeMap<>(indexes).values().stream()
				.filter(Objects::nonNull)
				.map(String::valueOf)
				.collect(Collectors.joining(" "));
	}

	/**
	 * Opens the index in indexDIR; create=true makes a new (empty) index, false appends to the
	 * existing one.
	 */
	private static IndexWriter openWriter(File indexDIR, boolean create) throws IOException {
		IndexWriterConfig config = new IndexWriterConfig(new StandardAnalyzer());
		// CREATE discards any index already in the directory; APPEND keeps it.
		config.setOpenMode(create ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.APPEND);
		return new IndexWriter(FSDirectory.open(indexDIR.toPath()), config);
	}

	/**
	 * Best-effort cleanup. If close fails, the write lock may still be held, so the writer is rolled
	 * back, which releases it. Otherwise the next IndexWriter on this directory would fail to obtain
	 * the lock.
	 */
	private static void closeWriter(IndexWriter writer, Directory directory) {
		try {
			writer.close();
		} catch (Throwable t) {
			log.warn("Writer can not be closed", t);
			try {
				if (directory != null) {
					// rollback discards uncommitted changes and closes the writer, which releases
					// the write lock that a failed close may have left.
					writer.rollback();
				}
			} catch (Throwable th) {
				log.error("Error during unlock index directory", th);
			}
		}
	}

	public static void optimize(String index_dir) {

		log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.optimize BEGIN********************");

		File indexDIR = new File(index_dir);
		IndexWriter writer = null;

		try {
			// Requires a non-empty directory, so an empty one is reported as nothing to optimize.
			if (indexDIR.exists() && indexDIR.list().length > 0) {
				log.debug("Index directory exists, optimizing");
				writer = openWriter(indexDIR, false);

				Date date = new Date();
				long t1 = date.getTime();
				// Merges all segments into one; it can be slow, hence the timing log.
				writer.forceMerge(1);
				date = new Date();
				long t2 = date.getTime();
				log.debug("Optimization time: " + String.valueOf(t2 - t1)
						+ " ms");

				writer.close();
			} else {
				log.error("Index directory does not exist, nothing optimized");
			}
		} catch (Exception e) {
			log.error("Index: " + indexDIR.getAbsolutePath() + " caused: ", e);
			if (writer != null) {
				// Passes the writer's own directory, so the rollback fallback is allowed.
				closeWriter(writer, writer.getDirectory());
			}
		}

		log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.optimize END********************");
	}

	public static void deleteFile(String index_dir, String physicalID) {

		log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.deleteFile BEGIN********************");

		// A null path only logs a warning; no directory is touched.
		if (index_dir != null) {
			File indexDIR = new File(index_dir);
			IndexWriter writer = null;

			try {
				if (indexDIR.exists()) {

					writer = openWriter(indexDIR, false);

					// Removes every entry carrying this physical id, and the delete takes effect
					// when the writer is closed below.
					writer.deleteDocuments(new Term("physical_id", physicalID));

					log.debug("File with physical_id: " + physicalID
							+ " removed from index");

					// Commits the deletion.
					writer.close();
				} else {
					log
							.error("Index directory does not exist, nothing removed");
				}
			} catch (Exception e) {
				log
						.error("Index: " + indexDIR.getAbsolutePath()
								+ " caused: ", e);
				if (writer != null) {
					closeWriter(writer, writer.getDirectory());
				}
			}

		} else {
			log.warn("Index directory does not exist, nothing removed");
		}
		log.debug("**************com.talrarex.util.FullTextSearch IndexFiles.deleteFile END********************");
	}

	/**
	 * Clears lock files for every document class whose indexing flag is set; classes without
	 * indexing are skipped.
	 */
	public static void deleteAllLockFile() {
		DocumentClassService documentClassService = ServiceFactory
				.getDocumentClassService();
		List<DocumentClass> documentClassList = documentClassService
				.getAll(new String[] {});
		for (DocumentClass documentClass : documentClassList) {
			if (documentClass.isIndexing()) {
				deleteLockFile(documentClass);
			}
		}
	}

	private static void deleteLockFile(DocumentClass documentClass) {

		File dir = new File(documentClass.getIndexPath());
		// A class whose index directory does not exist yet has nothing to unlock.
		if (dir.exists()) {

			File[] lockFiles = findLockFiles(dir);
			if (lockFiles.length > 0) {
				unlockDocumentClass(lockFiles, documentClass);
			} else {
				log.debug("Brak lock\u00f3w na klasie dokument\u00f3w: "
						+ documentClass.getName());
			}
		} else {
			log.debug("Katalog klasy dokument\u00f3w jeszcze nie istnieje - "
					+ documentClass.getName());
		}

	}

	private static File[] findLockFiles(File dir) {
		return dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Matches any name ending in ".lock", including Lucene's write lock.
				return name.endsWith(".lock");
			}
		});
	}

	private static void unlockDocumentClass(File[] lockFiles,
			DocumentClass documentClass) {
		for (File file : lockFiles) {
			// Each file is attempted independently; a failed delete is logged and the loop
			// continues with the rest.
			if (file.delete())
				log.info("Usuni\u0119to plik: " + file.getName() + " z klasy: "
						+ documentClass.getName());
			else
				log.error("Nie uda\u0142o sie usun\u0105\u0107 pliku: " + file.getName()
						+ " z klasy: " + documentClass.getName());
		}
	}

}
