/*
 * Contract for managing document classes with their indexes, actions and translations, reading
 * translated names, ordering and paging classes, and checking users' rights on them. The
 * implementation validates each change, keeps the per-class data table in step with the indexes,
 * and serves translations through a cache keyed by locale.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;
import com.valdador.pwfl.translation.configElements.DocumentClassTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface DocumentClassService extends BaseFinder<DocumentClass, Long> {

	List<DocumentClass> getAll(String... joins);

	void createDocumentClass(DocumentClass dc);

	DocumentClassIndex createDocumentClassIndex(long documentClassId, DocumentClassIndex index);

	/**
	 * A change of type replaces the index with a new one, so the returned index can have a
	 * different id and a later order position.
	 */
	DocumentClassIndex updateIndexInDocumentClass(Long docClassId, DocumentClassIndex index);

	/**
	 * Maps each index id to its value after that index's replacement patterns run in ascending id
	 * order; only String values change, after tabs and line breaks are removed.
	 */
	Map<Long, Object> executePatterns(Map<Long, Object> indexes);

	void addActionToDocumentClass(Long docClassId, DocumentClassAction action);

	String getFullPathForDocClass(Long docClassId);

	DocumentClass getDocumentClass(String name, String... join);

	void updateDocumentClass(DocumentClass dc);

	List<DocumentClass> getDocumentClassesForUser(String userName);

	/**
	 * true checks the release right and false the read right; the one-argument form passes true.
	 */
	List<DocumentClass> getDocumentClassesForUser(String userName, boolean withAddingRight);

	List<DocumentClass> getDocumentClassesForUser(String userName, DocumentUploadSource uploadSource);

	File getDocumentClassDirectory(Long docClassId);

	List<DocumentClassTranslation> getDocumentClassTranslationsForLocale(Locale locale, String... join);

	void deleteDocumentClassTranslationsForLocale(Locale locale);

	void deleteDocumentClassIndexTranslationsForLocale(Locale locale);

	Long addDocumentClassTranslation(Long docClassId, DocumentClassTranslation docClassTranslation);

	Long addDocumentClassIndexTranslation(Long documentClassIndexId, DocumentClassIndexTranslation documentClassIndexTranslation);

	void updateDocumentClassTranslation(Long id, String newValue);

	void updateDocumentClassIndexTranslation(Long id, String newValue);

	void deleteDocumentClassTranslation(Long id);

	void deleteDocumentClassIndexTranslation(Long id);

	/**
	 * Uses the current request locale and falls back to the entity's own column, or "" when that
	 * is null.
	 */
	String getDocumentClassTranslation(Long entityId, TranslatedFieldType fieldType);

	String getDocumentClassIndexTranslation(Long entityId, TranslatedFieldType fieldType);

	void deleteDocumentClassAction(Long id);

	boolean hasRightsToReadDocumentClass(String username, DocumentClass documentClass);

	void delete(DocumentClass dc);

	void addIndexToDocumentClass(Long documentClassId, DocumentClassIndex index);

	void removeIndexFromDocumentClass(Long docClassId, String indexName);

	String getDocumentClassTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale);

	String getDocumentClassIndexTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale);

	/**
	 * The count in the result covers all classes, not only the requested page.
	 */
	CountedResult<DocumentClass> getAll(Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	CountedResult<DocumentClass> getAll(Locale locale, Integer start, Integer limit, String sortBy, SortDirection sortDirection);
}
