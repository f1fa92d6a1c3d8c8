/*
 * Manages the archive's document classes together with their indexes, index replacement patterns,
 * actions and name or description translations, on top of Hibernate DAOs. Creating a class saves
 * the entity, creates a per-class data table and then sets the index directory path from the
 * generated id; each new index adds one column to that table. Editing or deleting an index is
 * refused while actions, link connections, protections or class associations still refer to it.
 * Deleting a class removes its dependent rows, rights, files and cached translations. Classes and
 * indexes carry an orderId: new items extend it and the move-up methods swap it. Translation
 * lookups go through a shared cache that falls back to an HQL query.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.administration.archive.DocumentClassProtectionService;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskFactory;
import com.valdador.pwfl.archive.exception.LinkExistsForIndexException;
import com.valdador.pwfl.archive.fileName.FileNameService;
import com.valdador.pwfl.google.drive.service.GoogleDriveInternalService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.onedrive.service.OneDriveInternalService;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;
import com.valdador.pwfl.reflection.exception.NoClassLoaderFoundException;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.TranslatedResultsQueryBuilder;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;
import com.valdador.pwfl.translation.configElements.DocumentClassTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.configElements.dao.DocumentClassIndexTranslationDao;
import com.valdador.pwfl.translation.configElements.dao.DocumentClassTranslationDao;
import com.valdador.pwfl.translation.support.TranslatedResult;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Extends BaseFinderImpl for generic get, findOne, findByCriteria and countAll over DocumentClass.
 * These work through the dao injected by setDao.
 */
@Service("documentClassService")
@Provides(DocumentClassService.class)
@Slf4j
public class DocumentClassServiceImpl extends BaseFinderImpl<DocumentClass, Long, DocumentClassDao> implements
		DocumentClassService {

	/**
	 * Right-tree path of the document classes node, built once per instance with the same builder
	 * that deleteRights and userHasRightsToDocumentClass extend with a class id.
	 */
	private final String DOC_CLASS_RIGHT_PREFIX = RightTreeBuilder.builder().system().archive().docClasses().build();
	/**
	 * Largest number of files without a GUID that updateDocumentClass fills in at once. A larger
	 * backlog goes to a scheduled task. With 10000 files it generates immediately; with 10001 it
	 * schedules.
	 */
	private static final long LIMIT_FOR_INSTANT_GUID_GENERATION = 10000;

	@Autowired private FileService fileService;
	@Autowired private ArchiveStorageService archiveStorageService;
	@Autowired private DocumentClassTranslationDao translationDao;
	@Autowired private DocumentClassIndexTranslationDao indexTranslationDao;
	@Autowired private DocumentClassIndexDao indexDao;
	@Autowired private DocumentClassActionDao actionDao;
	@Autowired private IndexPatternDao patternDao;
	@Autowired private QueryExecutor queryExecutor;
	@Autowired private LinkConnectionDao linkConnectionDao;
	@Autowired private ProcessService processService;
	@Autowired private DocumentClassAssociationService documentClassAssociationService;
	@Autowired private ConfigElementTranslationsCache configElementTranslationsCache;
	@Autowired private DocumentProtectionService documentProtectionService;
	@Autowired private PluginClassLoaderRegistry pluginClassLoaderRegistry;
	@Autowired private MessageHelperBean messageHelper;
	@Autowired private DocumentClassProtectionService documentClassProtectionService;
	@Autowired private TransactionWrapper transactionWrapper;
	@Autowired private FileFinder fileFinder;
	@Autowired private ScheduledTaskFactory scheduledTaskFactory;
	@Autowired private GoogleDriveInternalService googleDriveInternalService;
	@Autowired private OneDriveInternalService oneDriveInternalService;
	@Autowired private FileNameService fileNameService;

	/**
	 * Setter injection into the inherited dao field. The finder methods and the direct dao calls
	 * in this class both use that field.
	 */
	@Autowired
	public void setDao(DocumentClassDao dao) {
		this.dao = dao;
	}
	
	@Override
	@Transactional
	public List<DocumentClass> getAll(String... joins) {
		// Each name in joins is fetched eagerly with a SQL join. A join over a collection repeats
		// the root row once per element, so the DISTINCT_ROOT_ENTITY transformer collapses them
		// back to one DocumentClass each while keeping the orderId order.
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClass.class);
		dc.addOrder(Order.asc("orderId"));
		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return findByCriteria(dc);
	}

	/**
	 * Checks a class before its first save and fills in derived fields. A directory given only by
	 * name is replaced by the stored directory of that name, and orderId is set to one past the
	 * current maximum. Throws on a blank name, a missing or unidentifiable directory, a name
	 * already used by any class, or a negative maximum file size. Null and zero sizes pass.
	 */
	private void validateDocClass(DocumentClass dc) {
		if (StringUtils.isBlank(dc.getName())) {
			throw new IllegalArgumentException("Klasa dokumentów musi posiadać nazwę");
		}
		if (dc.getDirectory() == null) {
			throw new IllegalArgumentException("Klasa dokumentów musi być przypisana do katalogu.");
		} else if (dc.getDirectory().getId() == null && dc.getDirectory().getDirectoryName() == null) {
			throw new IllegalArgumentException(
					"Błędnie zdefiniowany katalog dla klasy dokumentów. Katalog musi posiadać zdefiniowane id lub nazwę.");
		} else if (dc.getDirectory().getId() == null) {
			dc.setDirectory(archiveStorageService.getDirectory(dc.getDirectory().getDirectoryName()));
		}
		// The id is null here because the class is new, so every existing class counts as a name
		// clash.
		if (existsOtherDocumentClassWithName(null, dc.getName())) {
			throw new ServiceException("Klasa o nazwie: " + dc.getName() + " już istnieje");
		}
		if (dc.getMaxFileSize() != null && dc.getMaxFileSize() < 0) {
			throw new ServiceException(messageHelper.getMessage("Maksymalny_rozmiar_pliku_musi_byc_wiekszy_od_0"));
		}
		// For encrypted classes the key length is only compared with what the JCE policy permits.
		// An oversized key or an unknown algorithm is logged, never thrown, so the class still
		// saves.
		try {
			if (dc.isEncoding()) {
				Long maxKeySize = (long) Cipher.getMaxAllowedKeyLength(dc.getCipherAlgorithm());
				if (dc.getKeyLength() > maxKeySize) {
					log.error("Polityka prywatności zezwala na klucz o maksymalnej wartości " + maxKeySize
							+ "bit dla algorytmu " + dc.getCipherAlgorithm());
				}
			}
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e);
		}

		// getMaxOrderId returns null on an empty table, so the first class gets orderId 0. With a
		// current maximum of 4, the new class gets 5.
		Long maxOrderId = getMaxOrderId();
		if (maxOrderId != null) {
			dc.setOrderId(maxOrderId + 1);
		} else {
			dc.setOrderId(Long.valueOf(0));
		}
	}

	@Override
	@Transactional
	public void createDocumentClass(DocumentClass dc) {
		// Validation runs first because it resolves the directory and assigns orderId before the
		// insert.
		validateDocClass(dc);
		// The save must come first: the data table name and the index path below both use the
		// generated id.
		dao.save(dc);
		// Creates the class's own data table. createDocumentClassIndex later adds one column to it
		// per index.
		dao.createDocClassTable(dc.getId());
		if (dc.getDirectory() == null) {
			throw new IllegalArgumentException("Nie podano katalogu dla klasy dokumenów");
		}
		String path = archiveStorageService.getDirectoryPath(dc.getDirectory());
		// The path is the directory path plus indexDir_ and the id. For example, class 12 in
		// directory path D gets D, a separator and indexDir_12. updateDocumentClass derives it the
		// same way.
		dc.setIndexPath(path + File.separator + "indexDir_" + dc.getId());
		dao.update(dc);
	}

	@Transactional
	public void deleteDocumentClass(String name) {
		// Deletes by name and passes the looked-up class straight to delete, without the
		// association check that deleteDocumentClass(Long) makes.
		DocumentClass dc = dao.getByField("name", name);
		delete(dc);
	}

	@Transactional
	public void deleteDocumentClass(Long documentClassId) {
		// Full removal by id. It fails when the class is missing or is the child in any class
		// association, listing the parents' translated names. It then detaches the class from all
		// processes and drops its class-level protection settings before the common delete.
		DocumentClass documentClass = get(documentClassId);
		if (documentClass == null) {
			throw new IllegalArgumentException(messageHelper.getMessage("Nie_znaleziono_klasy_dokumentow", documentClassId));
		}

		// association validation
		List<DocumentClassAssociation> docClassAssociationsForChildDocClass = documentClassAssociationService
				.getDocClassAssociationsForChildDocClass(documentClassId);
		// Only associations where this class is the child block deletion. Associations where it is
		// the parent are removed later, by deleteAssociations inside delete.
		if (docClassAssociationsForChildDocClass.size() > 0) {
			String associatedClassNames = docClassAssociationsForChildDocClass.stream()
					.map(documentClassAssociation -> getDocumentClassTranslation(
							documentClassAssociation.getParentClass().getId(),
							TranslatedFieldType.NAME)).collect(Collectors.joining(", "));
			throw new IllegalArgumentException(
					messageHelper.getMessage("Wystepuje_powiazanie_miedzy_klasami") + ": " + associatedClassNames);
		}

		// delete doc class from processes
		processService.deleteDocClassFromAllProcesses(documentClassId);

		// delete protections
		documentClassProtectionService.deleteDocumentClassProtection(documentClassId);
		delete(documentClass);
	}

	@Transactional
	public void delete(DocumentClass dc) {
		// The file set is captured up front. It is used before the entity delete to revoke Google
		// Drive and OneDrive grants, and after it to remove the physical files.
		Set<WfFile> files = dc.getFiles();
		files.forEach(googleDriveInternalService::removeGoogleDriveGrantsFromBase);
		files.forEach(oneDriveInternalService::removeOneDriveGrantsFromBase);
		// Dependent rows are removed in this order: file name template, protections, rights,
		// associations. Only then are the class row deleted and its data table dropped.
		fileNameService.deleteTemplate(dc.getId());
		deleteProtections(dc.getId());
		deleteRights(dc.getId());
		deleteAssociations(dc.getId());
		dao.delete(dc);
		dao.deleteDocClassTable(dc.getId());
		// Physical files go last, after every database step has been issued, so an exception in an
		// earlier step leaves them on disk.
		deleteFilesFromDisk(files);
		// Cached name and description translations for the id are dropped, so lookups no longer
		// return the deleted class.
		configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.DOCUMENT_CLASS, dc.getId());
	}

	private void deleteRights(Long id) {
		// A bulk HQL delete runs directly against the database instead of loading each Right
		// entity.
		Query q = queryExecutor.createQuery("delete from Right where level = :level or level like :childLevel ");
		// Removes the right at the class level itself and every right below it; the child pattern
		// is built with the same builder as the checked levels, so id 1 does not match 10, 11 etc.
		q.setParameter("level", RightTreeBuilder.builder().system().archive().docClasses().custom(id).build());
		q.setParameter("childLevel",
				RightTreeBuilder.builder().system().archive().docClasses().custom(id).custom("%").build());
		q.executeUpdate();

	}

	private void deleteProtections(Long documentClassId) {
		// Bulk HQL delete of every DocumentProtection row attached to the class. delete runs it
		// before the class row goes.
		Query q = queryExecutor.createQuery("delete from DocumentProtection where documentClass.id=:dcId ");
		q.setParameter("dcId", documentClassId);
		q.executeUpdate();
	}

	/**
	 * File.delete returns false rather than throwing when a file cannot be removed, so such a file
	 * is passed over and the loop goes on with the rest.
	 */
	private void deleteFilesFromDisk(Set<WfFile> files) {
		for (WfFile wfFile : files) {
			// usuwanie plików fizycznych
			String path = wfFile.getFullPath();
			File file = new File(path);
			file.delete();
		}
	}

	/**
	 * Same as createDocumentClassIndex without the return value. updateIndexInDocumentClass uses
	 * it to recreate an index under a new type.
	 */
	@Transactional
	public void addIndexToDocumentClass(Long documentClassId, DocumentClassIndex index) {
		createDocumentClassIndex(documentClassId, index);
	}

	@Override
	@Transactional
	public DocumentClassIndex createDocumentClassIndex(long documentClassId, DocumentClassIndex index) {
		// Validation may change the index before it is saved: it clears values for non-LIST types
		// and patterns for types other than STRING and LIST.
		validateDocClassIndex(index, documentClassId);
		log.info("Adding new index {}, documentClassId {}", index, documentClassId);
		// Without an explicit orderId the index goes after the class's current indexes, at the
		// maximum orderId plus one. Existing orders 0, 1 and 3 give 4; a class with no indexes
		// gives 0.
		if (index.getOrderId() == null) {
			Set<DocumentClassIndex> indexes = get(documentClassId, "indexes").getIndexes();
			Optional<Long> maxIndexOptional = indexes.stream().map(DocumentClassIndex::getOrderId).max(Long::compareTo);
			if (maxIndexOptional.isPresent()) {
				index.setOrderId(maxIndexOptional.get() + 1);
			} else {
				index.setOrderId(Long.valueOf(0));
			}
		}
		// The class is fetched through the dao so the index can be bound to it before the insert.
		DocumentClass documentClass = dao.get(documentClassId);
		index.setDocumentClass(documentClass);
		indexDao.save(index);
		log.info("Index {} saved", index);
		// The index must be saved first because its generated id names the new column in the
		// class's data table.
		String query = generateAddIndexQuery(index, documentClassId);
		queryExecutor.createSQLQuery(query).executeUpdate();
		log.info("Data table for index {} has been created", index);
		return index;
	}

	@Override
	@Transactional
	public DocumentClassIndex updateIndexInDocumentClass(Long docClassId, DocumentClassIndex index) {
		// Validation runs on the incoming index before the stored one is loaded. The name check
		// therefore excludes the index's own id.
		validateDocClassIndex(index, docClassId);
		log.info("Updating index {}, documentClassId {}", index, docClassId);
		DocumentClass documentClass = get(docClassId, "indexes");
		Assert.notNull(documentClass, messageHelper.getMessage("Klasa_dokumentow_nie_istnieje", docClassId));
		index.setDocumentClass(documentClass);
		DocumentClassIndex currentIndex = indexDao.get(index.getId());
		// A type change cannot be applied in place, because the column's SQL type depends on it.
		// Instead the old index is deleted and a new one, with a new id and column, is created.
		// checkLinks refuses this while any link connection uses the index.
		if (!index.getType().equals(currentIndex.getType())) {
			log.info("Index {} needs to change its type", index);
			checkLinks(currentIndex);

			// The old index is taken out of the class's loaded index set before the delete, and
			// the class is saved with the reduced set.
			documentClass.getIndexes().remove(currentIndex);
			indexDao.delete(currentIndex);
			configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.DOCUMENT_CLASS_INDEX,
					currentIndex.getId());
			dao.save(documentClass);
			log.info("Old index {} has been deleted ", index.getId());
			
			// Patterns are copied without ids so they are inserted as new rows. The loop after the
			// build sets each copy's back-reference to the new index.
			List<IndexPattern> newPatterns = index.getPatterns().stream()
					.map(pattern -> IndexPattern.builder()
						.pattern(pattern.getPattern())
						.replacement(pattern.getReplacement())
						.isRegex(pattern.getIsRegex())
						.build())
					.collect(Collectors.toList());
			
			// The rebuilt index has no id and no orderId, so createDocumentClassIndex inserts it
			// after the class's other indexes. The caller gets this new entity, not the one passed
			// in.
			DocumentClassIndex newIndex = DocumentClassIndex.builder().name(index.getName())
					.description(index.getDescription())
					.values(index.getValues())
					.type(index.getType())
					.patterns(newPatterns)
					.build();
			newPatterns.forEach(pattern -> pattern.setIndex(newIndex));

			// Goes through the normal creation path, so the new index is validated again and gets
			// its own data column.
			addIndexToDocumentClass(index.getDocumentClass().getId(), newIndex);
			return newIndex;
		}
		// Same type: the stored index is updated in place with name, description, values and
		// merged patterns, keeping its id and column.
		currentIndex.setName(index.getName());
		currentIndex.setDescription(index.getDescription());
		currentIndex.setValues(index.getValues());
		mergePatterns(index, currentIndex);
		log.info("Pattern value has been changed for index {}", index);
		indexDao.update(currentIndex);
		configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.DOCUMENT_CLASS_INDEX,
				currentIndex.getId());
		log.info("Index {} has been updated", currentIndex);
		return currentIndex;
	}

	/**
	 * Throws LinkExistsForIndexException with the comma-joined names of all links whose
	 * connections point at the index. Returns normally when there are none.
	 */
	private void checkLinks(DocumentClassIndex currentIndex) {
		DetachedCriteria criteria = DetachedCriteria.forClass(LinkConnection.class);
		criteria.add(Restrictions.eq("documentClassIndex.id", currentIndex.getId()));
		List<LinkConnection> linkConnections = linkConnectionDao.findByCriteria(criteria);

		if (!linkConnections.isEmpty()) {
			String links = linkConnections.stream()
					.map(linkConnection -> linkConnection.getLink().getName())
					.collect(Collectors.joining(", "));
			throw new LinkExistsForIndexException(links);
		}
	}

	/**
	 * Reconciles the stored pattern list with the incoming one by id. Incoming patterns without an
	 * id are new. Stored ones matched by id take the incoming pattern, replacement and regex flag.
	 * Stored ones with no match are deleted. Example: stored ids 1 and 2, incoming id 1 plus one
	 * without an id, leaves 1 updated, 2 deleted and the new one appended.
	 */
	private void mergePatterns(DocumentClassIndex index, DocumentClassIndex currentIndex) {
		List<IndexPattern> toAdd = index.getPatterns().stream()
				.filter(pattern -> pattern.getId() == null)
				.collect(Collectors.toList());
		// Deletions are collected during the forEach and applied afterwards, so the list is not
		// changed while it is being iterated.
		List<IndexPattern> toDelete = new LinkedList<>();
		currentIndex.getPatterns().forEach(currentPattern -> {
			Optional<IndexPattern> foundPatternOptional = index.getPatterns().stream().filter(newPattern -> currentPattern.getId().equals(newPattern.getId())).findFirst();
			if (foundPatternOptional.isPresent()) {
				IndexPattern foundPattern = foundPatternOptional.get();
				currentPattern.setPattern(foundPattern.getPattern());
				currentPattern.setReplacement(foundPattern.getReplacement());
				currentPattern.setIsRegex(foundPattern.getIsRegex());
			} else {
				toDelete.add(currentPattern);
			}
		});

		toDelete.forEach(patternToDelete -> {
			currentIndex.getPatterns().removeIf(currentPattern -> currentPattern.getId().equals(patternToDelete.getId()));
			patternDao.delete(patternToDelete);
			log.info("Removed pattern " + patternToDelete.getId());
		});

		// New patterns are appended last, after the deletions, so the id matching above never sees
		// them.
		currentIndex.getPatterns().addAll(toAdd);
	}
	
	/**
	 * Deletes every index of the given class that has the given name. createCriteria switches the
	 * criteria to the documentClass association, so idEq restricts the class rather than the
	 * index.
	 */
	@Transactional
	public void removeIndexFromDocumentClass(Long docClassId, String indexName) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(DocumentClassIndex.class);
		detachedCriteria.add(Restrictions.eq("name", indexName));
		detachedCriteria = detachedCriteria.createCriteria("documentClass");
		detachedCriteria.add(Restrictions.idEq(docClassId));
		List<DocumentClassIndex> list = indexDao.findByCriteria(detachedCriteria);
		for (DocumentClassIndex documentClassIndex : list) {
			indexDao.delete(documentClassIndex);
			configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.DOCUMENT_CLASS_INDEX,
					documentClassIndex.getId());
		}
	}

	@Transactional
	public List<IndexPattern> findPatternForIndex(Long indexId) {
		// Loads the index by id and hands back its stored pattern list.
		DocumentClassIndex index = indexDao.get(indexId);
		return index.getPatterns();
	}

	/**
	 * Applies each index's replacement patterns to its value and returns a new map with the same
	 * keys. String values first lose every tab, CR and LF, then pass through the patterns sorted
	 * by pattern id, each working on the previous result. Example: "AB-12\n" with one plain
	 * pattern "-" and an empty replacement becomes "AB12". Non-String and null values are copied
	 * unchanged.
	 */
	@Override
	@Transactional
	public Map<Long, Object> executePatterns(Map<Long, Object> indexes) {
		Map<Long, Object> result = new HashMap<>();
		indexes.entrySet().forEach(indexEntry -> {
			Long indexId = indexEntry.getKey();
			Object indexValueObject = indexEntry.getValue();

			List<IndexPattern> patterns = findPatternForIndex(indexId);
			// Sorting by id fixes the order in which patterns apply, so rules with lower ids run
			// first.
			Collections.sort(patterns, Comparator.comparingLong(IndexPattern::getId));

			if (indexValueObject != null && indexValueObject instanceof String) {
				// Tabs, line feeds and carriage returns are stripped even when no pattern exists;
				// for example "A\tB" becomes "AB".
				String indexValue = ((String) indexValueObject).replaceAll("[\\t\\n\\r]+", "");
				if (!patterns.isEmpty()) {
					for (IndexPattern pattern : patterns) {
						// A null or empty replacement removes the matched text.
						String replacement = StringUtils.defaultIfEmpty(pattern.getReplacement(), "");
						log.info("Execute replacement for index {} with pattern '{}' and replacement '{}' and regex '{}'", indexId, pattern.getPattern(), replacement, pattern.getIsRegex());
						String newIndexValue;
						// Regex patterns use String.replaceAll, where $ and \ in the replacement
						// refer to groups. Plain patterns use String.replace, which swaps every
						// literal occurrence.
						if (pattern.getIsRegex()) {
							newIndexValue = indexValue.replaceAll(pattern.getPattern(), replacement);
						} else {
							newIndexValue = indexValue.replace(pattern.getPattern(), replacement);
						}
						log.info("Index value was changed from [{}] to [{}]", indexValue, newIndexValue);
						indexValue = newIndexValue;
					}
				}
				indexValueObject = indexValue;
			} else if(indexValueObject != null && !patterns.isEmpty()){
				log.warn("Index with id {} is not type of String but has defined pattern", indexId);
			}
			// Every input key appears in the result, including keys whose values are null.
			result.put(indexId, indexValueObject);
		});
		return result;
	}

	/**
	 * Builds the DDL that adds one index column to the class's data table, with table and column
	 * named from the ids. Example: class 7 and index 42 give ALTER TABLE pm_idx0007, then the
	 * dialect's add-column keyword, then column idx00042 and its SQL type.
	 */
	private String generateAddIndexQuery(DocumentClassIndex indexTable, Long docClassId) {
		StringBuilder alterQuery = new StringBuilder("ALTER TABLE pm_idx000");
		alterQuery.append(docClassId);
		alterQuery.append(' ');
		alterQuery.append(HibernateUtil.getDialect().getAddColumnString());
		alterQuery.append(" idx000");
		alterQuery.append(indexTable.getId());
		alterQuery.append(' ');

		// Type names come from the current Hibernate dialect, so the DDL follows the connected
		// database's SQL types.
		if (indexTable.getType() == IndexType.DOUBLE) {
			alterQuery.append(HibernateUtil.getDialect().getTypeName(java.sql.Types.DOUBLE));
		} else if (indexTable.getType() == IndexType.LONG) {
			alterQuery.append(HibernateUtil.getDialect().getTypeName(java.sql.Types.BIGINT));
		} else if (indexTable.getType() == IndexType.DATE) {
			alterQuery.append(HibernateUtil.getDialect().getTypeName(java.sql.Types.DATE));
		} else if (indexTable.getType() == IndexType.DATETIME) {
			alterQuery.append(HibernateUtil.getDialect().getTypeName(java.sql.Types.TIMESTAMP));
		} else {
			alterQuery.append(HibernateUtil.getDialect().getTypeName(java.sql.Types.VARCHAR,
					NativeDatabase.getImplementation().getVarcharLength(), 0, 0));
		}
		return alterQuery.toString();
	}
	
	// ########## ACTIONS ############ //
	@Override
	@Transactional
	public void addActionToDocumentClass(Long docClassId, DocumentClassAction action) {
		// The class is attached before validation because the name and definition checks query by
		// the action's document class id.
		DocumentClass dc = dao.get(docClassId);
		action.setDocumentClass(dc);
		validateDocClassAction(action);
		actionDao.save(action);
	}

	// ######### FILESYSTEMS ######### //
	@Override
	@Transactional
	public String getFullPathForDocClass(Long docClassId) {
		// Loads the class with its directory and the directory's device joined. Returns the
		// directory path only when both are set; otherwise it logs and throws ServiceException
		// saying whether the directory or its device is missing.
		DocumentClass dc = get(docClassId, "directory", "directory.device");
		if (dc.getDirectory() != null && dc.getDirectory().getDevice() != null) {
			Directory dir = dc.getDirectory();
			return archiveStorageService.getDirectoryPath(dir);
		} else {
			if (dc.getDirectory() == null) {
				String msg = "Klasa dokumentów o id: " + docClassId + " nie jest przypisana do katalogu";
				log.error(msg);
				throw new ServiceException(msg);
			} else {
				if (dc.getDirectory().getDevice() == null) {
					String msg = "Katalog o id: " + dc.getDirectory().getId()
							+ " nie jest przypisany do urządzenia";
					log.error(msg);
					throw new ServiceException(msg);
				}
			}
		}
		throw new ServiceException("Nieznany błąd podczas wyznaczania ścieżki do klasy dokumentów");
	}

	@Override
	@Transactional
	public DocumentClass getDocumentClass(String name, String... join) {
		return dao.getByField("name", name, join);
	}

	@Override
	@Transactional
	public void updateDocumentClass(DocumentClass dc) {
		// Mirrors validateDocClass, but excludes the class's own id from the name check. It
		// neither changes orderId nor resolves a directory by name.
		if (StringUtils.isBlank(dc.getName())) {
			throw new IllegalArgumentException("Klasa dokumentów musi posiadać nazwę");
		}
		if (existsOtherDocumentClassWithName(dc.getId(), dc.getName())) {
			throw new ServiceException(messageHelper.getMessage("Klasa_dokumentow_o_podanej_nazwie_juz_istnieje"));
		}
		if (dc.getMaxFileSize() != null && dc.getMaxFileSize() < 0) {
			throw new ServiceException(messageHelper.getMessage("Maksymalny_rozmiar_pliku_musi_byc_wiekszy_od_0"));
		}
		if (dc.getDirectory() == null) {
			throw new IllegalArgumentException("Nie podano katalogu dla klasy dokumenów");
		}
		// The index path is recomputed from the current directory. When the old directory holds
		// entries, it is renamed to the new path. A failed rename is only logged as a warning, and
		// the update still proceeds.
		String oldIndexPath = dc.getIndexPath();
		String path = archiveStorageService.getDirectoryPath(dc.getDirectory());
		dc.setIndexPath(path + File.separator + "indexDir_" + dc.getId());
		String newIndexPath = dc.getIndexPath();
		if (oldIndexPath != null && oldIndexPath.length() > 0) {
			File oldDir = new File(oldIndexPath);
			File newDir = new File(newIndexPath);
			// File.list returns null for a non-directory or on an I/O error, hence the null check
			// before reading the length.
			if (oldDir.exists() && oldDir.list() != null && oldDir.list().length > 0) {
				try {
					boolean test = oldDir.renameTo(newDir);
					if (!test) {
						throw new Exception("Index move/rename failed, source path:"
								+ oldDir.getAbsolutePath() + " destination path: " + newDir.getAbsolutePath());
					}
				} catch (Exception ex) {
					log.warn(ex.getMessage(), ex);
				}
			}
		}

		// Show-by-link classes need a GUID on every file. Up to LIMIT_FOR_INSTANT_GUID_GENERATION
		// files are handled now, within this transaction; a larger backlog goes to a one-off
		// scheduled task.
		if (dc.isShowByLink()) {
			long documentsWithoutGuid = fileService.countFilesWithoutGuid(dc.getId());
			if (documentsWithoutGuid > 0) {
				if (documentsWithoutGuid <= LIMIT_FOR_INSTANT_GUID_GENERATION) {
					List<WfFile> files = fileFinder.getDocumentsWithoutGuidFromDocumentClass(dc.getId(), null);
					// Each file gets its own UUID and is saved individually through fileService.
					files.forEach(this::generateGuidForFile);
				} else {
					createGenerateDocumentGuidScheduledTask(dc.getId());
				}
			}
		}
		dao.update(dc);
		// Cached translations are dropped because they may hold the old name or description as
		// their fallback value.
		configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.DOCUMENT_CLASS, dc.getId());
	}

	@Transactional
	@Override
	public List<DocumentClass> getDocumentClassesForUser(String userName) {
		// Delegates with withAddingRight set to true, that is, the release right level.
		return getDocumentClassesForUser(userName, true);
	}

	@Override
	@Transactional
	public List<DocumentClass> getDocumentClassesForUser(String userName, boolean withAddingRight) {
		// Loads every class and keeps those where the user holds the chosen right: release when
		// withAddingRight is true, read otherwise. Each class costs one right check.
		String rightLevel = withAddingRight ? "release" : "read";
		return getAll().stream()
				.filter(documentClass -> userHasRightsToDocumentClass(documentClass, userName, rightLevel))
				.collect(Collectors.toList());
	}

	@Override
	@Transactional
	public List<DocumentClass> getDocumentClassesForUser(String userName, DocumentUploadSource uploadSource) {
		// The level is release followed by the upload source's suffix, so the PROCESS source, for
		// example, checks release plus its own suffix.
		String rightLevel = "release" + uploadSource.getRightSuffix();
		return getAll().stream()
				.filter(documentClass -> userHasRightsToDocumentClass(documentClass, userName, rightLevel))
				.collect(Collectors.toList());
	}

	@Transactional
	public List<DocumentClass> getDocumentClassesForUserAndProcess(String userName, String processDefId,
			boolean withAddingRight) {
		// Returns the intersection of the classes the user may use and those the process
		// definition allows, computed by CoreTools.findIntersectionOfLists.
		List<DocumentClass> docClassForUser = getDocumentClassesForUser(userName, withAddingRight);
		List<DocumentClass> docClassForProcess = getDocumentClassesForProcess(processDefId);
		return CoreTools.findIntersectionOfLists(docClassForUser, docClassForProcess);
	}

	@Transactional
	public List<DocumentClass> getDocumentClassesForUserAndProcess(String userName, String processDefId) {
		// This overload checks the PROCESS upload-source right instead of plain release or read.
		List<DocumentClass> docClassForUser = getDocumentClassesForUser(userName, DocumentUploadSource.PROCESS);
		List<DocumentClass> docClassForProcess = getDocumentClassesForProcess(processDefId);

		return CoreTools.findIntersectionOfLists(docClassForUser, docClassForProcess);
	}
	
	@Override
	@Transactional
	public File getDocumentClassDirectory(Long docClassId) {
		String path = getFullPathForDocClass(docClassId);
		return new File(path);
	}

	@Transactional
	public List<DocumentClass> getDocumentClassesForProcess(String processDefId) {
		// The process definition's processDocClassType decides the set. selected returns the
		// classes configured for the process, an empty value or all returns every class, and any
		// other value returns an empty list.
		List<DocumentClass> docClassForProcess = new ArrayList<DocumentClass>();
		ProcessDataService pds = SpringContext.getBean(ProcessDataService.class);
		String processDocClassType = pds.getProcessData(processDefId, "", "processDocClassType");

		if (processDocClassType.equals("selected")) {
			List<ProcessDocumentClass> processDefDocumentClasses = processService
					.getProcessDefDocumentClasses(processDefId);
			docClassForProcess = processDefDocumentClasses.stream().map(c -> c.getDocclass())
					.collect(Collectors.toList());
		} else if (processDocClassType.equals("") || processDocClassType.equals("all")) {
			docClassForProcess = getAll();
		}

		return docClassForProcess;
	}

	// sorting, ordering

	@Transactional
	public void moveUpDocumentClass(Long documentClassId) {
		// Swaps orderId with the class directly above it, the one with the highest orderId below
		// this one. Example: with orders 3 and 5, moving up the 5 makes it 3 and the other 5. A
		// class that is already first is left unchanged.
		DocumentClass documentClassToMoveUp = dao.get(documentClassId);
		if (documentClassToMoveUp == null) {
			throw new IllegalArgumentException(messageHelper.getMessage("Nie_znaleziono_klasy_dokumentow", documentClassId));
		}

		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClass.class);
		dc.add(Restrictions.lt("orderId", documentClassToMoveUp.getOrderId()));
		dc.addOrder(Order.desc("orderId"));
		// findOne with descending order yields the nearest smaller orderId, which is the class
		// just above.
		DocumentClass documentClassToMoveDown = findOne(dc);
		if (documentClassToMoveDown == null) {
			return;
		}

		long tempOrderId = documentClassToMoveUp.getOrderId();
		documentClassToMoveUp.setOrderId(documentClassToMoveDown.getOrderId());
		dao.update(documentClassToMoveUp);
		documentClassToMoveDown.setOrderId(tempOrderId);
		dao.update(documentClassToMoveDown);
	}

	@Transactional
	public void deleteDocumentClassIndex(Long id) {
		// Before the delete, the index is checked against actions, link connections, protections
		// and class associations; any use throws ServiceException.
		DocumentClassIndex documentClassIndex = indexDao.get(id, "documentClass");
		Assert.notNull(documentClassIndex, messageHelper.getMessage("Nie_znaleziono_indeksu_klasy_dokumentow", id));
		validateIndexToDelete(documentClassIndex);
		indexDao.delete(documentClassIndex);
	}

	@Transactional
	public void moveUpDocumentClassIndex(Long id) {
		// Works like moveUpDocumentClass, but the neighbour is searched only among indexes of the
		// same class.
		DocumentClassIndex indexToMoveUp = indexDao.get(id, "documentClass");
		Assert.notNull(indexToMoveUp, messageHelper.getMessage("Nie_znaleziono_indeksu_klasy_dokumentow", id));

		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassIndex.class);
		dc.add(Restrictions.eq("documentClass.id", indexToMoveUp.getDocumentClass().getId()));
		dc.add(Restrictions.lt("orderId", indexToMoveUp.getOrderId()));
		dc.addOrder(Order.desc("orderId"));
		DocumentClassIndex indexToMoveDown = indexDao.findOne(dc);
		if (indexToMoveDown == null) {
			return;
		}

		long tempOrderId = indexToMoveUp.getOrderId();
		indexToMoveUp.setOrderId(indexToMoveDown.getOrderId());
		indexDao.update(indexToMoveUp);
		indexToMoveDown.setOrderId(tempOrderId);
		indexDao.update(indexToMoveDown);
	}

	@Override
	@Transactional
	public List<DocumentClassTranslation> getDocumentClassTranslationsForLocale(Locale locale, String... join) {
		return translationDao.findByLocale(locale, join);
	}

	@Override
	@Transactional
	public void deleteDocumentClassTranslationsForLocale(Locale locale) {
		// Loads every class translation for the locale and deletes each one individually.
		translationDao.findByLocale(locale).forEach(translation -> translationDao.delete(translation));
	}

	@Override
	@Transactional
	public void deleteDocumentClassIndexTranslationsForLocale(Locale locale) {
		indexTranslationDao.findByLocale(locale).forEach(translation -> indexTranslationDao.delete(translation));
	}

	@Override
	@Transactional
	public Long addDocumentClassTranslation(Long docClassId, DocumentClassTranslation docClassTranslation) {
		// The translated entity is resolved from docClassId only when the translation does not
		// carry one yet. Required fields and duplicates are then checked, and the saved id is
		// returned.
		if (docClassTranslation.getTranslatedEntity() == null) {
			DocumentClass docClass = dao.get(docClassId);
			if (docClass == null) {
				throw new ServiceException(messageHelper.getMessage("Klasa_dokumentow_nie_istnieje", docClassId));
			}
			docClassTranslation.setTranslatedEntity(docClass);
		}
		validateDocClassTranslation(docClassTranslation);
		return translationDao.save(docClassTranslation);
	}

	@Override
	@Transactional
	public Long addDocumentClassIndexTranslation(Long documentClassIndexId,
												 DocumentClassIndexTranslation documentClassIndexTranslation) {
		// Same flow as addDocumentClassTranslation, applied to index translations and resolving
		// the index by id.
		if (documentClassIndexTranslation.getTranslatedEntity() == null) {
			DocumentClassIndex docClassIndex = indexDao.get(documentClassIndexId);
			if (docClassIndex == null) {
				throw new ServiceException(messageHelper.getMessage("Indeks_klasy_dokumentu_nie_istnieje", documentClassIndexId));
			}
			documentClassIndexTranslation.setTranslatedEntity(docClassIndex);
		}
		validateDocClassIndexTranslation(documentClassIndexTranslation);
		return indexTranslationDao.save(documentClassIndexTranslation);
	}

	@Override
	@Transactional
	public void updateDocumentClassTranslation(Long id, String newValue) {
		// Changes only the translated text. A missing id throws ServiceException, and merge writes
		// the change back.
		DocumentClassTranslation docClassTranslation = translationDao.get(id);
		if (docClassTranslation == null) {
			throw new ServiceException(messageHelper.getMessage("Tlumaczenie_klasy_dokumentow_nie_istnieje", id));
		}
		docClassTranslation.setValue(newValue);
		translationDao.merge(docClassTranslation);
	}

	@Override
	@Transactional
	public void updateDocumentClassIndexTranslation(Long id, String newValue) {
		DocumentClassIndexTranslation docClassIndexTranslation = indexTranslationDao.get(id);
		if (docClassIndexTranslation == null) {
			throw new ServiceException(messageHelper.getMessage("Tlumaczenie_indeksu_klasy_dokumentow_nie_istnieje", id));
		}
		docClassIndexTranslation.setValue(newValue);
		indexTranslationDao.merge(docClassIndexTranslation);
	}

	@Override
	@Transactional
	public void deleteDocumentClassTranslation(Long id) {
		DocumentClassTranslation docClassTranslation = translationDao.get(id);
		if (docClassTranslation == null) {
			throw new ServiceException(messageHelper.getMessage("Tlumaczenie_klasy_dokumentow_nie_istnieje", id));
		}
		translationDao.delete(docClassTranslation);
	}

	@Override
	@Transactional
	public void deleteDocumentClassIndexTranslation(Long id) {
		DocumentClassIndexTranslation docClassIndexTranslation = indexTranslationDao.get(id);
		if (docClassIndexTranslation == null) {
			throw new ServiceException(messageHelper.getMessage("Tlumaczenie_indeksu_klasy_dokumentow_nie_istnieje", id));
		}
		indexTranslationDao.delete(docClassIndexTranslation);
	}

	@Override
	@Transactional
	public String getDocumentClassTranslation(Long entityId, TranslatedFieldType fieldType) {
		// Uses the locale bound to the current thread by LocaleContextHolder.
		return getDocumentClassTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
	}

	@Transactional
	public String getDocumentClassTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
		// The cache is keyed by locale, element type, id and field. On a miss it calls the
		// supplier, which queries the database.
		return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.DOCUMENT_CLASS,
				entityId, fieldType, () -> getDocumentClassTranslationFromBase(entityId, fieldType, locale));
	}

	@Override
	@Transactional
	public String getDocumentClassIndexTranslation(Long entityId, TranslatedFieldType fieldType) {
		return getDocumentClassIndexTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
	}

	@Transactional
	public String getDocumentClassIndexTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
		return configElementTranslationsCache
				.getTranslation(locale, TranslatedConfigElementType.DOCUMENT_CLASS_INDEX, entityId, fieldType,
						() -> getDocumentClassIndexTranslationFromBase(entityId, fieldType, locale));
	}
		
	/**
	 * A single HQL query returns the translation for the locale's language and field, or the
	 * entity's own column when no translation exists. Only the language is compared, so pl_PL is
	 * looked up as pl. A null result becomes an empty string; an unknown id gives an empty list,
	 * so get(0) throws.
	 */
	private String getDocumentClassTranslationFromBase(Long entityId, TranslatedFieldType fieldType, Locale locale) {
		String hqlQueryTranslation = "SELECT pt.value "
				+ "FROM DocumentClassTranslation pt "
				+ "WHERE pt.translatedEntity = p AND pt.locale=:locale AND pt.translatedFieldType=:fieldType";
		String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), "
				+ getDocClassColumnNameForFieldType(fieldType)
				+ ") "
				+ "FROM DocumentClass p "
				+ "WHERE p.id=:entityId";
		Query query = queryExecutor.createQuery(hqlQuery);
		query.setParameter("entityId", entityId);
		query.setString("locale", locale.getLanguage());
		query.setString("fieldType", fieldType.toString());
		return (String) Optional.ofNullable(query.list().get(0)).orElse("");
	}

	/**
	 * Same query shape as getDocumentClassTranslationFromBase, run against index translations and
	 * DocumentClassIndex columns.
	 */
	private String getDocumentClassIndexTranslationFromBase(Long entityId, TranslatedFieldType fieldType, Locale locale) {
		String hqlQueryTranslation = "SELECT pt.value "
				+ "FROM DocumentClassIndexTranslation pt "
				+ "WHERE pt.translatedEntity = p AND pt.locale=:locale AND pt.translatedFieldType=:fieldType";
		String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), "
				+ getDocClassIndexColumnNameForFieldType(fieldType)
				+ ") "
				+ "FROM DocumentClassIndex p "
				+ "WHERE p.id=:entityId";
		Query query = queryExecutor.createQuery(hqlQuery);
		query.setParameter("entityId", entityId);
		query.setString("locale", locale.getLanguage());
		query.setString("fieldType", fieldType.toString());
		return (String) Optional.ofNullable(query.list().get(0)).orElse("");
	}

	/**
	 * Maps the translatable field to the HQL path of the entity's fallback column. Only NAME and
	 * DESCRIPTION are supported; any other type throws.
	 */
	private String getDocClassColumnNameForFieldType(TranslatedFieldType fieldType) {
		switch (fieldType) {
			case NAME:
				return "p.name";
			case DESCRIPTION:
				return "p.description";
			default:
				throw new ServiceException("Wrong translated field type - " + fieldType.name() + " for DocumentClass entity");
		}
	}

	private String getDocClassIndexColumnNameForFieldType(TranslatedFieldType fieldType) {
		switch (fieldType) {
			case NAME:
				return "p.name";
			case DESCRIPTION:
				return "p.description";
			default:
				throw new ServiceException("Wrong translated field type - " + fieldType.name() + " for DocumentClassIndex entity");
		}
	}

	// ########## validation ############ //
	private void validateDocClassTranslation(DocumentClassTranslation docClassTranslation) {
		// A translation needs both its entity and its field type. translationExists then rejects a
		// second translation for what the DAO treats as the same key.
		if (docClassTranslation.getTranslatedEntity() == null || docClassTranslation.getTranslatedFieldType() == null) {
			throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
		}
		if (translationDao.translationExists(docClassTranslation)) {
			throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_klasy_dokumentow_juz_istnieje", docClassTranslation.getTranslatedEntity().getId()));
		}
	}

	private void validateDocClassIndexTranslation(DocumentClassIndexTranslation docClassIndexTranslation) {
		if (docClassIndexTranslation.getTranslatedEntity() == null || docClassIndexTranslation.getTranslatedFieldType() == null) {
			throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
		}
		if (indexTranslationDao.translationExists(docClassIndexTranslation)) {
			throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_indeksu_klasy_dokumentow_juz_istnieje", docClassIndexTranslation.getTranslatedEntity().getId()));
		}
	}

	/**
	 * Refuses to edit an index that is still referenced: by an action other than runScript through
	 * its value2, by any link connection, by a protection condition, or by a class association.
	 * Each finding throws ServiceException naming the users found.
	 */
	@Transactional
	public void validateDocumentClassIndexCanBeEdited(DocumentClassIndex documentClassIndex) {
		// validating mutual usage in other entities
		List<DocumentClassAction> actions = actionDao.findByDocumentClass(documentClassIndex.getDocumentClass().getId());
		// runScript actions and actions without value2 are skipped. The value2 of the rest is read
		// as key=value pairs joined by &.
		actions = actions.stream().filter(action -> action.getValue2() != null && !action.getType().equals("runScript")).collect(Collectors.toList());

		for (DocumentClassAction action : actions) {
			// Example: value2 "42=abc&7=x" blocks index 42, because one pair's key equals its id.
			// A pair such as "42=" or "a=b=c" does not split into exactly two parts and is
			// ignored.
			Arrays.stream(action.getValue2().split("&")).forEach(pair -> {
				String[] parts = pair.split("=");
				if (parts.length == 2 && parts[0].equals(documentClassIndex.getId().toString())) {
					log.info(String.format("Indeks id: %s występuje w akcji o nazwie: %s. Nie można go edytować.", documentClassIndex.getId(), action.getName()));
					throw new ServiceException(messageHelper.getMessage("Nie_mozesz_edytowac_typu_tego_indeksu_gdyz_jest_on_wykorzystywany_w_akcji_{0}", action.getName()));
				}
			});
		}

		List<LinkConnection> linkConnections = linkConnectionDao.getLinkConnectionsForDocClassIndex(documentClassIndex.getId(), "link");
		if (linkConnections != null && !linkConnections.isEmpty()) {
			Set<String> usedLinksNames = linkConnections.stream()
					.map(linkConnection -> linkConnection.getLink().getName())
					.collect(Collectors.toSet());
			throw new ServiceException(messageHelper.getMessage("archive.docclass.index.usedinlinkconnectionCantEdit", StringUtils.join(usedLinksNames, ", ")));
		}

		List<DocumentProtection> docProtections = documentProtectionService
				.getDocumentProtection(documentClassIndex.getDocumentClass().getId());
		// Collects the user ids of protections whose condition refers to this index, for the error
		// message.
		List<String> resourcesUsingIndex = docProtections.stream()
				.filter(protection -> isProtectionUsingDocClassIndex(protection, documentClassIndex))
				.map(DocumentProtection::getUserId)
				.collect(Collectors.toList());
		if (resourcesUsingIndex.size() > 0) {
			throw new ServiceException(messageHelper.getMessage(
					"documentclass.index.edit.protectionsUsageText",
					StringUtils.join(resourcesUsingIndex, ", ")
			));
		}

		String associatedIndex = checkAssociatedIndex(documentClassIndex.getId());
		if (associatedIndex != null) {
			// checkAssociatedIndex returns the parent and child class names joined by ;, shown
			// here as Parent -> Child.
			String[] associatedClassesIds = associatedIndex.split(";");
			String docClassAssociationMessage = associatedClassesIds[0] + " -> " + associatedClassesIds[1];
			throw new ServiceException(messageHelper.getMessage(
					"documentclass.index.edit.associatedIndexesText",
					docClassAssociationMessage
			));
		}
	}

	@Override
	@Transactional
	public void deleteDocumentClassAction(Long id) {
		DocumentClassAction action = actionDao.get(id);
		if (action == null) {
			throw new IllegalArgumentException(messageHelper.getMessage("Nie_znaleziono_akcji_klasy_dokumentow", id));
		}
		actionDao.delete(action);
	}

	@Transactional
	public void updateDocumentClassAction(DocumentClassAction documentClassAction) {
		// Existence is checked up front. The passed object, not the loaded one, is validated and
		// merged.
		if (actionDao.get(documentClassAction.getId()) == null) {
			throw new IllegalArgumentException(
					messageHelper.getMessage("Nie_znaleziono_akcji_klasy_dokumentow", documentClassAction.getId()));
		}
		validateDocClassAction(documentClassAction);
		actionDao.merge(documentClassAction);
	}

	@Transactional
	public CountedResult<DocumentClass> getAll(Integer start, Integer limit, String sortBy,
			SortDirection sortDirection) {
		return getAll(LocaleContextHolder.getLocale(), start, limit, sortBy, sortDirection);
	}

	/**
	 * Returns a page of classes whose name and description are replaced by the locale's
	 * translations where present. The count comes from countAll over every class, not from the
	 * page size.
	 */
	@Transactional
	public CountedResult<DocumentClass> getAll(Locale locale, Integer start, Integer limit, String sortBy,
			SortDirection sortDirection) {
		List<TranslatedResult<DocumentClass>> results = new TranslatedResultsQueryBuilder<>(DocumentClass.class)
				.withName("name", "translatedName")
				.withDescription("description", "translatedDescription")
				.forLocale(locale)
				.sortedBy(sortBy, sortDirection)
				.execute(start, limit);

		// The translated values are copied onto the returned entities, so callers do not need to
		// read TranslatedResult.
		List<DocumentClass> data = results.stream().map(result -> {
			DocumentClass documentClass = result.getEntity();
			documentClass.setTranslatedName(result.getTranslatedName());
			documentClass.setTranslatedDescription(result.getTranslatedDescription());
			return documentClass;
		}).collect(Collectors.toList());

		return new CountedResult<>(countAll(), data);
	}

	@Override
	@Transactional
	public boolean hasRightsToReadDocumentClass(String username, DocumentClass documentClass) {
		// The level is the builder's read segment, which userHasRightsToDocumentClass appends
		// under the class node.
		String rightLevel = RightTreeBuilder.builder().read().build();
		return userHasRightsToDocumentClass(documentClass, username, rightLevel);
	}

	private boolean userHasRightsToDocumentClass(DocumentClass documentClass, String userName, String rightLevel) {
		// Builds the right path of the class node, with the level as its last segment, and passes
		// it to Authorization.checkRight on the Hibernate JDBC connection. Only result codes 0 and
		// 1 grant access. Sneaky.throwing lets checked exceptions out of the lambda.
		String level = RightTreeBuilder.builder()
				.system().archive().docClasses().custom(documentClass.getId()).custom(rightLevel)
				.build();
		int right = transactionWrapper
				.doInHibernateJdbcConnection(connection -> Sneaky
						.throwing(() -> Authorization.checkRight(connection, level, userName, false, false)));
		return right == 0 || right == 1;
	}

	private Long getMaxOrderId() {
		// Runs the max projection on orderId through TransactionWrapper's Hibernate session
		// callback. Returns null when no class exists.
		return TransactionWrapper.get()
				.doInHibernateTransaction(session -> {
					DetachedCriteria dc = DetachedCriteria.forClass(DocumentClass.class);
					dc.setProjection(Projections.max("orderId"));
					return (Long) dc.getExecutableCriteria(session).uniqueResult();
				});
	}

	private boolean existsOtherDocumentClassWithName(Long id, String name) {
		// True when a class other than id has the name. With id null every class counts, which is
		// the create case.
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClass.class);
		if (id != null) {
			dc.add(Restrictions.ne("id", id));
		}
		dc.add(Restrictions.eq("name", name));
		return this.findOne(dc) != null;
	}

	/**
	 * Method to validate DocumentClassIndex
	 *
	 * @param documentClassIndex
	 *            - entity for validation
	 * @param documentClassId
	 *            - document class id
	 */
	private void validateDocClassIndex(DocumentClassIndex documentClassIndex, Long documentClassId) {
		// validate indices name
		if (existsOtherDocumentClassIndexWithName(documentClassIndex, documentClassId)) {
			throw new ServiceException(messageHelper.getMessage("Indeks_o_tej_nazwie_juz_istnieje"));
		}
		// other validation
		if (StringUtils.isBlank(documentClassIndex.getName())) {
			throw new ServiceException(messageHelper.getMessage("Nazwa_nie_moze_byc_pusta"));
		}
		// The type is required because the clearing rules below depend on it: only LIST keeps
		// values, and only STRING and LIST keep replacement patterns.
		Assert.notNull(documentClassIndex.getType(), messageHelper.getMessage("Typ_nie_moze_byc_pusty"));
		if (!documentClassIndex.getType().equals(IndexType.LIST)) {
			documentClassIndex.setValues(null);
		}
		if (!documentClassIndex.getType().equals(IndexType.STRING) && !documentClassIndex.getType().equals(IndexType.LIST)) {
			documentClassIndex.setPatterns(new ArrayList<>());
		}

		// Each pattern needs non-blank text and a regex flag, and no two patterns may share a
		// text. The replacement may be empty.
		if (documentClassIndex.getPatterns() != null) {
			documentClassIndex.getPatterns().forEach(pattern -> {
				if (StringUtils.isBlank(pattern.getPattern())) {
					throw new ServiceException(messageHelper.getMessage("Wzorzec_nie_moze_byc_pusty"));
				}
				Assert.notNull(pattern.getIsRegex(), messageHelper.getMessage("Wystapil_blad_przy_walidacji_indeksu"));
			});

			// Validate duplicated patterns
			Set<String> patternsSet = documentClassIndex.getPatterns().stream().map(IndexPattern::getPattern).collect(Collectors.toSet());
			if (patternsSet.size() != documentClassIndex.getPatterns().size()) {
				throw new ServiceException(messageHelper.getMessage("Wprowadzono_zduplikowane_reguly_podmiany"));
			}
		}
		
		// Values are one per line; blank lines and repeats are rejected. Example: "a\nb\na" splits
		// into 3 values but only 2 distinct ones, so it fails. String.split drops a trailing
		// newline, so it does not count as a blank value.
		if (documentClassIndex.getValues() != null) {
			String[] values = documentClassIndex.getValues().split("\n");

			// Validate blank values
			Arrays.stream(values).forEach(value -> {
				if (StringUtils.isBlank(value)) {
					throw new ServiceException(messageHelper.getMessage("Wartosc_nie_moze_byc_pusta"));
				}
			});

			// Validate duplicated values
			Set<String> valuesSet = Arrays.stream(values).collect(Collectors.toSet());
			if (valuesSet.size() != values.length) {
				throw new ServiceException(messageHelper.getMessage("Wprowadzono_zduplikowane_wartosci"));
			}
		}
	}

	private boolean existsOtherDocumentClassIndexWithName(DocumentClassIndex documentClassIndex, Long documentClassId) {
		// Checks for a name clash within one class, excluding the index itself when it already has
		// an id.
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassIndex.class);
		if (documentClassIndex.getId() != null) {
			dc.add(Restrictions.ne("id", documentClassIndex.getId()));
		}
		dc.add(Restrictions.eq("documentClass.id", documentClassId));
		dc.add(Restrictions.eq("name", documentClassIndex.getName()));
		return indexDao.findOne(dc) != null;
	}

	private void validateIndexToDelete(DocumentClassIndex documentClassIndex) {
		// validating mutual usage in other entities
		List<DocumentClassAction> actions = actionDao.findByDocumentClass(documentClassIndex.getDocumentClass().getId());
		actions = actions.stream().filter(action -> action.getValue2() != null && !action.getType().equals("runScript")).collect(Collectors.toList());

		for (DocumentClassAction action : actions) {
			Arrays.stream(action.getValue2().split("&")).forEach(pair -> {
				String[] parts = pair.split("=");
				if (parts.length == 2 && parts[0].equals(documentClassIndex.getId().toString())) {
					log.info(String.format("Indeks id: %s występuje w akcji o nazwie: %s. Nie można go usunąć.", documentClassIndex.getId(), action.getName()));
					throw new ServiceException(messageHelper.getMessage("Nie_mozesz_usunac_tego_indeksu_gdyz_jest_on_wykorzystywany_w_akcji_{0}", action.getName()));
				}
			});
		}

		List<LinkConnection> linkConnections = linkConnectionDao.getLinkConnectionsForDocClassIndex(documentClassIndex.getId(), "link");
		if (linkConnections != null && !linkConnections.isEmpty()) {
			Set<String> usedLinksNames = linkConnections.stream()
					.map(linkConnection -> linkConnection.getLink().getName())
					.collect(Collectors.toSet());
			throw new ServiceException(messageHelper.getMessage("archive.docclass.index.usedinlinkconnection", StringUtils.join(usedLinksNames, ", ")));
		}

		List<DocumentProtection> docProtections = documentProtectionService
				.getDocumentProtection(documentClassIndex.getDocumentClass().getId());
		List<String> resourcesUsingIndex = docProtections.stream()
				.filter(protection -> isProtectionUsingDocClassIndex(protection, documentClassIndex))
				.map(DocumentProtection::getUserId)
				.collect(Collectors.toList());
		if (resourcesUsingIndex.size() > 0) {
			throw new ServiceException(messageHelper.getMessage(
					"documentclass.index.delete.protectionsUsageText",
					 StringUtils.join(resourcesUsingIndex, ", ")
					));
		}

		String associatedIndex = checkAssociatedIndex(documentClassIndex.getId());
		if (associatedIndex != null) {
			throw new ServiceException(messageHelper.getMessage(
					"documentclass.index.delete.associatedIndexesText",
					prepareExceptionMessage(associatedIndex)
			));
		}

		String displayedIndices = checkDisplayedIndices(documentClassIndex.getId());
		if (displayedIndices != null) {
			throw new ServiceException(messageHelper.getMessage(
					"documentclass.index.delete.associatedIndexesText",
					prepareExceptionMessage(displayedIndices)
			));
		}
	}

	private String prepareExceptionMessage(String indicesName) {
		// Turns Parent;Child into Parent -> Child for messages.
		String[] associatedClassesIds = indicesName.split(";");
		return associatedClassesIds[0] + " -> " + associatedClassesIds[1];
	}

	private String checkDisplayedIndices(Long id) {
		// Scans all associations and returns the first one whose displayed child indexes include
		// the id, as parent and child names joined by ;. Returns null when none matches.
		return documentClassAssociationService.getAll().stream()
				.filter(association -> association.getDisplayedChildIndexes().stream()
						.anyMatch(displayedIndex -> displayedIndex.getIndex().getId().equals(id)))
				.map(dca -> dca.getParentClass().getName() + ";" + dca.getChildClass().getName())
				.findFirst().orElse(null);
	}

	private String checkAssociatedIndex(Long id) {
		// Returns the first association that maps the index on either side, as Parent;Child names,
		// or null when none does. Every association is loaded on each call.
		return documentClassAssociationService.getAll().stream()
				.filter(association -> association.getAssociatedIndexes().stream()
						.anyMatch(associatedIndexes -> associatedIndexes.getChildIndex().getId().equals(id)
								|| associatedIndexes.getParentIndex().getId().equals(id)))
				.map(dca -> dca.getParentClass().getName() + ";" + dca.getChildClass().getName())
				.findFirst().orElse(null);
	}

	private boolean isProtectionUsingDocClassIndex(DocumentProtection documentProtection,
			DocumentClassIndex documentClassIndex) {
		// A protection uses the index when its condition is exactly idx000 plus the id, as in
		// idx00042 for index 42, or when the protection service reads this id out of the
		// condition. An empty condition never matches.
		return StringUtils.isNotEmpty(documentProtection.getCondition()) && (documentProtection.getCondition()
				.equals("idx000" + documentClassIndex.getId()) || documentClassIndex.getId().equals(
				documentProtectionService.getIndexIdFromCondition(documentProtection)));
	}

	private void validateDocClassAction(DocumentClassAction action) {
		// Rejects a blank name, a name already used by another action of the same class, or an
		// identical definition in that class. RUN_SCRIPT handlers also need a script address known
		// to the plugin class loader registry.
		if (StringUtils.isBlank(action.getName())) {
			throw new ServiceException(messageHelper.getMessage("Podaj_nazwe_akcji"));
		}
		if (existsOtherDocumentClassActionWithName(action)) {
			throw new ServiceException(messageHelper.getMessage("Akcja_o_podanej_nazwie_istnieje_juz_w_klasie_dokumentow"));
		}
		if (existsOtherDocumentClassActionWithDefinition(action)) {
			throw new ServiceException(messageHelper.getMessage("Akcja_o_podanej_definicji_istnieje_juz_w_klasie_dokumentow"));
		}
		if (action.getHandlerType().equals(DocumentHandlerTypes.RUN_SCRIPT)) {
			validateDocClassActionScript(action.getValue());
		}
	}

	private boolean existsOtherDocumentClassActionWithName(DocumentClassAction action) {
		// Uses the inherited findOne; only whether its result is null matters.
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
		if (action.getId() != null) {
			dc.add(Restrictions.ne("id", action.getId()));
		}
		dc.add(Restrictions.eq("documentClass.id", action.getDocumentClass().getId()));
		dc.add(Restrictions.eq("name", action.getName()));
		return findOne(dc) != null;
	}

	private boolean existsOtherDocumentClassActionWithDefinition(DocumentClassAction action) {
		// Two actions count as the same definition when source, invokeForNewVersion, type, value
		// and value2 all match.
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAction.class);
		if (action.getId() != null) {
			dc.add(Restrictions.ne("id", action.getId()));
		}
		dc.add(Restrictions.eq("documentClass.id", action.getDocumentClass().getId()));
		dc.add(Restrictions.eq("source", action.getSource()));
		dc.add(Restrictions.eq("invokeForNewVersion", action.getInvokeForNewVersion()));
		dc.add(Restrictions.eq("type", action.getType()));
		dc.add(Restrictions.eq("value", action.getValue()));
		dc.add(Restrictions.eq("value2", action.getValue2()));
		return findOne(dc) != null;
	}

	private void validateDocClassActionScript(String scriptUrl) {
		// The script address is valid only if some plugin class loader is registered for it; the
		// class loader itself is not used further.
		if (StringUtils.isBlank(scriptUrl)) {
			throw new ServiceException(messageHelper.getMessage("Podaj_adres_url_skryptu"));
		}
		try {
			pluginClassLoaderRegistry.findClassLoader(scriptUrl);
		} catch (NoClassLoaderFoundException e) {
			throw new ServiceException(messageHelper.getMessage("Podany_skrypt_nie_istnieje_w_systemie"));
		}
	}

	private void deleteAssociations(Long documentClassId) {
		// Removes associations where the class is either parent or child, each through the
		// association service rather than by a bulk query.
		List<DocumentClassAssociation> associations = documentClassAssociationService.findByProperty("parentClass.id",
				documentClassId, null, null);
		associations.addAll(documentClassAssociationService.findByProperty("childClass.id", documentClassId, null, null));
		associations.forEach(association -> documentClassAssociationService.deleteDocumentClassAssociation(association));
	}

	private void generateGuidForFile(WfFile file) {
		// Assigns a random UUID and saves the file immediately.
		file.setGuid(UUID.randomUUID());
		fileService.updateFile(file);
	}

	@SneakyThrows
	private void createGenerateDocumentGuidScheduledTask(Long documentClassId) {
		// Schedules a run-once, history-keeping System task of the generate-document-guid
		// component for the class. Its first run is today at 23:30 in the default time zone;
		// seconds and milliseconds are kept from the current time. @SneakyThrows rethrows checked
		// exceptions from createTask unchecked.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 30);
		scheduledTaskFactory
				.beginTaskCreation().fromComponentWithId("generate-document-guid")
				.withFirstRun(calendar.getTime())
				.withPeriodDays(360L)
				.withActive(true)
				.withRunOnce(true)
				.withSaveHistory(true)
				.withCategory("System")
				.withParameter("documentclassid").withValue(documentClassId)
				.createTask();
	}
}
