/*
 * Manages links between two document classes that pair up their indexes, and uses those links to
 * find documents in one class that match a given document of the other. Creation, update and
 * deletion go straight through the DAO, with existence and duplicate checks that raise localized
 * exceptions. The lookup methods run inside TransactionWrapper's doInHibernateJdbcConnection
 * callback. They load the associations touching the source class in both directions and keep only
 * those whose target class the user may read. Each index pair becomes an IndexFilter built from
 * the source document's newest version, and the filters are combined with AND inside one
 * association and OR across associations or directions before DocumentFinder runs the search.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.archive.AssociatedIndexes;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.administration.archive.DocumentClassAssociationDao;
import com.valdador.pwfl.archive.exception.DocumentClassAssociationAlreadyExistsException;
import com.valdador.pwfl.archive.exception.DocumentClassAssociationDoesNotExistException;
import com.valdador.pwfl.archive.search.GroupIndexFilter;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.RawSQLFilter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentClassAssociationService")
@Provides(DocumentClassAssociationService.class)
@Transactional
@Slf4j
public class DocumentClassAssociationServiceImpl extends
		BaseFinderImpl<DocumentClassAssociation, Long, DocumentClassAssociationDao>
		implements DocumentClassAssociationService {

	/**
	 * Prefix that turns a numeric index id into its column name, used both for sort keys and
	 * inside raw SQL; index id 12 becomes "idx00012".
	 */
	private static final String IDX_PREFIX = "idx000";

	private @Autowired DocumentFinder documentFinder;
	/**
	 * Used only as a fallback to reach the newest file of a version when a document cannot be
	 * found by its own file id.
	 */
	private @Autowired FileService fileService;
	private @Autowired MessageHelperBean messageHelper;
	private @Autowired Experimental experimental;

	@Autowired
	public void setDao(DocumentClassAssociationDao dao) {
		this.dao = dao;
	}

	@Override
	public void createDocumentClassAssociation(DocumentClassAssociation documentClassAssociation) {
		// The DAO decides what counts as an existing association; when it reports one, nothing is
		// saved and the caller gets DocumentClassAssociationAlreadyExistsException with a
		// localized message.
		if (dao.associationExists(documentClassAssociation)) {
			throw new DocumentClassAssociationAlreadyExistsException(
					messageHelper.getMessage("Powiazanie_pomiedzy_wybranymi_klasami_juz_istnieje"));
		} else {
			dao.save(documentClassAssociation);
		}
	}

	@Override
	public void deleteDocumentClassAssociation(DocumentClassAssociation documentClassAssociation) {
		// Deletes the given instance directly, with no existence check, unlike
		// deleteDocumentClassAssociationById.
		dao.delete(documentClassAssociation);
	}

	public void deleteDocumentClassAssociationById(Long associationId) {
		// An unknown id yields null here, which is turned into
		// DocumentClassAssociationDoesNotExistException instead of being passed to delete.
		DocumentClassAssociation documentClassAssociation = dao.get(associationId);
		if(documentClassAssociation == null) {
			throw new DocumentClassAssociationDoesNotExistException(
					messageHelper.getMessage("Powiazanie_pomiedzy_wybranymi_klasami_nie_istnieje"));
		}
		dao.delete(documentClassAssociation);
	}

	public void updateDocumentClassAssociation(Long id, DocumentClassAssociation documentClassAssociation) {

		// The stored row is loaded by id only for validation; what gets persisted afterwards is
		// the caller's object.
		DocumentClassAssociation documentClassAssociationToUpdate = dao.get(id);
		if (!dao.associationExists(documentClassAssociationToUpdate)) {
			throw new DocumentClassAssociationDoesNotExistException(
					messageHelper.getMessage("Powiazanie_pomiedzy_wybranymi_klasami_nie_istnieje"));
		}
		// The duplicate check runs only when the child class id differs from the stored one, so an
		// update that keeps the same child class is never rejected as a duplicate.
		if (!documentClassAssociation.getChildClass().getId()
				.equals(documentClassAssociationToUpdate.getChildClass().getId())
				&& dao.associationExists(documentClassAssociation)) {
			throw new DocumentClassAssociationAlreadyExistsException(
					messageHelper.getMessage("Powiazanie_pomiedzy_wybranymi_klasami_juz_istnieje"));
		}
		// The id parameter only selected the row checked above; merge works from the state of the
		// passed object.
		dao.merge(documentClassAssociation);
	}

	/**
	 * Returns one page of documents from childDocumentClassId linked to document documentId of
	 * class documentClassId, through either direction of association between the two classes.
	 */
	public CountedResult<WfDocument> getAssociatedDocumentsFromClass(final Long documentClassId,
			final Long documentId, final Long childDocumentClassId, final Integer start, final Integer limit, String sort,
			final String dir, final String userName) {
		List<Sorter> sorters = new ArrayList<>();
		// Sorting applies only when both sort and dir are given; dir must be an exact
		// SortDirection constant name, since Enum.valueOf throws IllegalArgumentException for
		// anything else.
		if (sort != null && dir != null) {
			// A numeric sort key names an index id and is mapped to its column, e.g. "7" becomes
			// "idx0007"; any other key is used unchanged.
			if (NumberUtils.isCreatable(sort)) {
				sort = IDX_PREFIX + sort;
			}
			Sorter sorter = new Sorter(sort, SortDirection.valueOf(dir));
			sorters.add(sorter);
		}

		// The callback's JDBC connection is shared by every permission check inside it, and the
		// callback's return value becomes this method's result.
		return TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
			// Associations where the source class is the parent; only the first one whose child is
			// the requested class is used, and only if the user can read that class.
			Optional<DocumentClassAssociation> parentAssociation = findByProperty("parentClass.id", documentClassId, 0,
					Integer.MAX_VALUE, "files").stream().filter(item -> item.getChildClass().getId().equals(childDocumentClassId) && hasPermissionsToReadDocumentFromClassUsingSqlConnection(
							connection, childDocumentClassId, userName)).findFirst();
			// Reverse direction: the source class is the child and the requested class the parent,
			// again first match only and gated by the same read check.
			Optional<DocumentClassAssociation> childAssociation = findByProperty("childClass.id", documentClassId, 0, Integer.MAX_VALUE, "files").stream()
					.filter(item -> item.getParentClass().getId().equals(childDocumentClassId) && hasPermissionsToReadDocumentFromClassUsingSqlConnection(connection, childDocumentClassId, userName)).findFirst();

			List<IndexFilter> parentIndexFilters = new ArrayList<>();
			List<IndexFilter> childIndexFilters = new ArrayList<>();

			if (parentAssociation.isPresent()) {
				// Each index pair yields a filter on the searched class's child index built from
				// the source document's parent index value; pairs that produce null are dropped,
				// so the list may end up empty.
				parentIndexFilters.addAll(parentAssociation.get().getAssociatedIndexes().stream()
						.map(associatedIndex -> buildParentIndexFilter(associatedIndex, documentId,
								parentAssociation.get().getParentClass().getId(), parentAssociation.get().getSeparator(),
								parentAssociation.get().isAssociateOnEmptyValues()))
						.filter(indexFilter -> indexFilter != null).collect(Collectors.toList()));
			}
			if (childAssociation.isPresent()) {
				// Same for the reverse direction, reading the source document's child index and
				// filtering on the parent index.
				childIndexFilters = childAssociation.get().getAssociatedIndexes().stream()
						.map(associatedIndex -> buildChildIndexFilter(associatedIndex, documentId,
								childAssociation.get().getChildClass().getId(),
								childAssociation.get().getSeparator(),
								childAssociation.get().isAssociateOnEmptyValues()))
						.filter(indexFilter -> indexFilter != null).collect(Collectors.toList());
			}
			// When both directions apply, each direction's filters are ANDed and the two groups
			// ORed, so a document matches if it satisfies every pair of either association.
			if (parentIndexFilters.size() > 0 && childIndexFilters.size() > 0) {
				GroupIndexFilter parentGroupIndexFilter = new GroupIndexFilter(parentIndexFilters, LogicOperator.AND);
				GroupIndexFilter childGroupIndexFilter = new GroupIndexFilter(childIndexFilters, LogicOperator.AND);
				List<IndexFilter> filters = new ArrayList<>();
				filters.add(new GroupIndexFilter(Arrays.asList(parentGroupIndexFilter, childGroupIndexFilter), LogicOperator.OR));
				return documentFinder.findByIndexesForUser(userName, childDocumentClassId, filters, sorters, start, limit);
			}
			if (parentIndexFilters.size() > 0) {
				return documentFinder.findByIndexesForUser(userName, childDocumentClassId, parentIndexFilters, sorters,
						start, limit);
			}
			if (childIndexFilters.size() > 0) {
				return documentFinder.findByIndexesForUser(userName, childDocumentClassId, childIndexFilters, sorters,
						start, limit);
			}
			// With no usable filters in either direction the result is an empty page with total 0
			// rather than an unfiltered search of the class.
			return new CountedResult<>(0L, new ArrayList<>());
		});
	}

	/**
	 * Same search as the overload above, narrowed to the single association given by
	 * associationId.
	 */
	public CountedResult<WfDocument> getAssociatedDocumentsFromClass(final Long documentClassId,
																	 final Long documentId, final Long childDocumentClassId, final Long associationId, final Integer start, final Integer limit, String sort,
																	 final String sortDirection, final String userName) {
		List<Sorter> sorters = new ArrayList<>();
		if (sort != null && sortDirection != null) {
			if (NumberUtils.isCreatable(sort)) {
				sort = IDX_PREFIX + sort;
			}
			Sorter sorter = new Sorter(sort, SortDirection.valueOf(sortDirection));
			sorters.add(sorter);
		}

		return TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
			// Looks the association up by its own id and keeps it only if its child is the
			// requested class; its parent class is not compared with documentClassId.
			Optional<DocumentClassAssociation> parentAssociation = findByProperty("id", associationId, 0,
					Integer.MAX_VALUE, "files").stream().filter(item -> item.getChildClass().getId().equals(childDocumentClassId) && hasPermissionsToReadDocumentFromClassUsingSqlConnection(
							connection, childDocumentClassId, userName)).findFirst();
			// The reverse association must have the source class as child, the requested class as
			// parent and the id associationId, so both directions are found together only when
			// that association's parent and child are the same class.
			Optional<DocumentClassAssociation> childAssociation = findByProperty("childClass.id", documentClassId, 0, Integer.MAX_VALUE, "files").stream()
					.filter(item -> item.getParentClass().getId().equals(childDocumentClassId) && item.getId().equals(associationId) &&
							hasPermissionsToReadDocumentFromClassUsingSqlConnection(connection, childDocumentClassId, userName)).findFirst();

			List<IndexFilter> parentIndexFilters = new ArrayList<>();
			List<IndexFilter> childIndexFilters = new ArrayList<>();

			if (parentAssociation.isPresent()) {
				parentIndexFilters.addAll(parentAssociation.get().getAssociatedIndexes().stream()
						.map(associatedIndex -> buildParentIndexFilter(associatedIndex, documentId,
								parentAssociation.get().getParentClass().getId(), parentAssociation.get().getSeparator(),
								parentAssociation.get().isAssociateOnEmptyValues()))
						.filter(indexFilter -> indexFilter != null).collect(Collectors.toList()));
			}
			if (childAssociation.isPresent()) {
				childIndexFilters = childAssociation.get().getAssociatedIndexes().stream()
						.map(associatedIndex -> buildChildIndexFilter(associatedIndex, documentId,
								childAssociation.get().getChildClass().getId(),
								childAssociation.get().getSeparator(),
								childAssociation.get().isAssociateOnEmptyValues()))
						.filter(indexFilter -> indexFilter != null).collect(Collectors.toList());
			}
			if (parentIndexFilters.size() > 0 && childIndexFilters.size() > 0) {
				GroupIndexFilter parentGroupIndexFilter = new GroupIndexFilter(parentIndexFilters, LogicOperator.AND);
				GroupIndexFilter childGroupIndexFilter = new GroupIndexFilter(childIndexFilters, LogicOperator.AND);
				List<IndexFilter> filters = new ArrayList<>();
				filters.add(new GroupIndexFilter(Arrays.asList(parentGroupIndexFilter, childGroupIndexFilter), LogicOperator.OR));
				return documentFinder.findByIndexesForUser(userName, childDocumentClassId, filters, sorters, start, limit);
			}
			if (parentIndexFilters.size() > 0) {
				return documentFinder.findByIndexesForUser(userName, childDocumentClassId, parentIndexFilters, sorters,
						start, limit);
			}
			if (childIndexFilters.size() > 0) {
				return documentFinder.findByIndexesForUser(userName, childDocumentClassId, childIndexFilters, sorters,
						start, limit);
			}
			return new CountedResult<>(0L, new ArrayList<>());
		});
	}

	/**
	 * Collects, without paging or sorting, every matching document the user can read in any class
	 * linked to class documentClassId, in either direction, for document documentId.
	 */
	public List<WfDocument> getAllAssociatedDocumentsForClass(final Long documentClassId,
															  final Long documentId, final String userName) {
		return  TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
			// Each association is kept only when the user can read its other end: the child class
			// here, the parent class in the next list.
			List<DocumentClassAssociation> parentAssociations = findByProperty("parentClass.id", documentClassId, 0, Integer.MAX_VALUE, "files").stream()
					.filter(association -> hasPermissionsToReadDocumentFromClassUsingSqlConnection(connection, association.getChildClass().getId(), userName)).collect(Collectors.toList());
			List<DocumentClassAssociation> childAssociations = findByProperty("childClass.id", documentClassId, 0, Integer.MAX_VALUE, "files").stream()
					.filter(association -> hasPermissionsToReadDocumentFromClassUsingSqlConnection(connection, association.getParentClass().getId(), userName)).collect(Collectors.toList());

			Map<Long, List<IndexFilter>> parentIndexFilters = new HashMap<>();
			Map<Long, List<IndexFilter>> childIndexFilters = new HashMap<>();
			// Per association the index-pair filters are ANDed, a single filter is used as is, and
			// the result is filed under the class to be searched; the key parentClassId holds the
			// association's child class id.
			parentAssociations.forEach(parentAssociation -> {
				List<IndexFilter> filters = parentAssociation.getAssociatedIndexes().stream()
						.map(associatedIndex -> buildParentIndexFilter(associatedIndex, documentId,
								parentAssociation.getParentClass().getId(), parentAssociation.getSeparator(),
								parentAssociation.isAssociateOnEmptyValues()))
						.filter(Objects::nonNull).collect(Collectors.toList());
				// Associations whose filters all resolve to null add nothing, so their target
				// class may not be queried at all.
				if (!filters.isEmpty()) {
					Long parentClassId = parentAssociation.getChildClass().getId();
					IndexFilter associationFilter = filters.size() > 1 ? new GroupIndexFilter(filters, LogicOperator.AND) : filters.get(0);
					if (parentIndexFilters.containsKey(parentClassId)) {
						parentIndexFilters.get(parentClassId).add(associationFilter);
					} else {
						parentIndexFilters.put(parentClassId, new ArrayList<>(Arrays.asList(associationFilter)));
					}
				}
			});
			// Mirror of the loop above for reverse associations, keyed by the association's parent
			// class, which is the class searched in this direction.
			childAssociations.forEach(childAssociation -> {
				List<IndexFilter> filters = childAssociation.getAssociatedIndexes().stream()
						.map(associatedIndex -> buildChildIndexFilter(associatedIndex, documentId,
								childAssociation.getChildClass().getId(),
								childAssociation.getSeparator(),
								childAssociation.isAssociateOnEmptyValues()))
						.filter(indexFilter -> indexFilter != null).collect(Collectors.toList());
				if (!filters.isEmpty()) {
					Long childClassId = childAssociation.getParentClass().getId();
					IndexFilter associationFilter = filters.size() > 1 ? new GroupIndexFilter(filters, LogicOperator.AND) : filters.get(0);
					if (childIndexFilters.containsKey(childClassId)) {
						childIndexFilters.get(childClassId).add(associationFilter);
					} else {
						childIndexFilters.put(childClassId, new ArrayList<>(Arrays.asList(associationFilter)));
					}
				}
			});
			// Results from all queries are gathered in a HashSet, so the returned list has no
			// defined order.
			Set<WfDocument> documents = new HashSet<>();
			parentIndexFilters.forEach((classId, indexFilters) -> {
				List<IndexFilter> finalIndexFilters = new ArrayList<>();
				// Several associations to the same class are ORed, so one query per class returns
				// documents matching any of them; two associations to class 5 give one query whose
				// filter is an OR of their two AND groups.
				if(indexFilters.size() > 1) {
					GroupIndexFilter groupIndexFilter = new GroupIndexFilter(indexFilters, LogicOperator.OR);
					finalIndexFilters.add(groupIndexFilter);
				} else {
					finalIndexFilters.addAll(indexFilters);
				}
				// Requests rows 0 to Integer.MAX_VALUE with no sorters, so all matches of a class
				// are loaded into memory.
				documents.addAll(documentFinder.findByIndexesForUser(userName, classId, finalIndexFilters, new ArrayList<>(), 0, Integer.MAX_VALUE).getData());
			});
			childIndexFilters.forEach((classId, indexFilters) -> {
				List<IndexFilter> finalIndexFilters = new ArrayList<>();
				if(indexFilters.size() > 1) {
					GroupIndexFilter groupIndexFilter = new GroupIndexFilter(indexFilters, LogicOperator.OR);
					finalIndexFilters.add(groupIndexFilter);
				} else {
					finalIndexFilters.addAll(indexFilters);
				}
				// Results of reverse queries are added only if no document with the same id and
				// class id is already in the set, so a class reached in both directions does not
				// add a document found by the forward queries a second time.
				documents.addAll(documentFinder.findByIndexesForUser(userName, classId, finalIndexFilters, new ArrayList<>(), 0, Integer.MAX_VALUE).getData()
						.stream()
						.filter(document -> documents.stream().noneMatch(doc -> doc.getId().equals(document.getId()) && doc.getDocumentClassId().equals(document.getDocumentClassId())))
						.collect(Collectors.toSet()));
			});
			return documents.stream().collect(Collectors.toList());
		});
	}

	/**
	 * Plain criteria query by parent class id with no permission filtering, unlike the document
	 * lookups above.
	 */
	@Override
	public List<DocumentClassAssociation> getDocClassAssociationsForParentDocClass(Long documentClassId) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAssociation.class);
		dc.add(Restrictions.eq("parentClass.id", documentClassId));
		return findByCriteria(dc);
	}

	@Override
	public List<DocumentClassAssociation> getDocClassAssociationsForChildDocClass(Long documentClassId) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAssociation.class);
		dc.add(Restrictions.eq("childClass.id", documentClassId));
		return findByCriteria(dc);
	}

	/**
	 * Checks the read right on the custom node of this document class in the archive
	 * document-class tree. Any SQLException is logged and treated as no access, so a failing check
	 * hides the association rather than aborting the search.
	 */
	private boolean hasPermissionsToReadDocumentFromClassUsingSqlConnection(Connection connection, Long documentClassId, String userName) {
		int right;
		try {
			right = Authorization.checkRight(connection,
					RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).read().build(), userName, false, false);
			// right levels 0 and 1 grant read access
			return (right == 0) || (right == 1);
		} catch (SQLException e) {
			log.error("Wystąpił problem z pobraniem uprawnień do pliku: {}", e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Builds the filter for the reverse direction: reads the child index of the source document
	 * and matches it against the parent index of the searched class. Returns null when the source
	 * document cannot be found, and callers drop that.
	 */
	private IndexFilter buildChildIndexFilter(AssociatedIndexes associatedIndexes, Long documentId,
			Long childClassId, String separator, boolean associateOnEmptyValues) {
		WfDocument document = getDocumentNewestVersion(documentId, childClassId);
		if (document == null) {
			return null;
		}
		// The result of getIndexById is dereferenced directly, so the source document must contain
		// the associated index.
		IndexInfo indexMeta = document.getIndexById(associatedIndexes.getChildIndex().getId());
		Object childIndexValue = indexMeta.getValue();
		if (childIndexValue == null) {
			return resolveNullIndex(indexMeta, associatedIndexes.getParentIndex().getId(), associateOnEmptyValues);
		}
		// The separator is a regular expression for String.split, and this branch is taken only
		// with two or more parts; "A;B" with ";" gives an OR of the filters for "A" and "B", while
		// "A" alone falls through to the plain String branch.
		if (childIndexValue instanceof String && StringUtils.isNotBlank(separator)
				&& childIndexValue.toString().split(separator).length > 1) {
			List<IndexFilter> indexFilters = Arrays.asList(childIndexValue.toString().split(separator)).stream()
					.map(indexValue -> resolveStringIndexFilter(associatedIndexes.getParentIndex().getId(), indexValue,
							associateOnEmptyValues))
					.collect(Collectors.toList());
			return new GroupIndexFilter(indexFilters, LogicOperator.OR);
		} else if (childIndexValue instanceof Boolean) {
			// Booleans are compared by their text, "true" or "false".
			return new SimpleIndexFilter(associatedIndexes.getParentIndex().getId(), childIndexValue.toString());
		} else if (childIndexValue instanceof String) {
			return resolveStringIndexFilter(associatedIndexes.getParentIndex().getId(),
					String.valueOf(childIndexValue), associateOnEmptyValues);
		}
		// Any other value type, such as a number, is passed to SimpleIndexFilter as the object
		// itself.
		return new SimpleIndexFilter(associatedIndexes.getParentIndex().getId(), childIndexValue);
	}

	/**
	 * Forward counterpart of buildChildIndexFilter with the same branches: reads the parent index
	 * of the source document and filters on the child index of the searched class.
	 */
	private IndexFilter buildParentIndexFilter(AssociatedIndexes associatedIndexes, Long documentId,
			Long parentClassId, String separator, boolean associateOnEmptyValues) {
		WfDocument document = getDocumentNewestVersion(documentId, parentClassId);
		if (document == null) {
			return null;
		}
		IndexInfo indexMeta = document.getIndexById(associatedIndexes.getParentIndex().getId());
		Object parentIndexValue = indexMeta.getValue();
		// A null value yields a filter only for a STRING index with associateOnEmptyValues set;
		// otherwise the pair contributes nothing.
		if (parentIndexValue == null) {
			return resolveNullIndex(indexMeta, associatedIndexes.getChildIndex().getId(), associateOnEmptyValues);
		}
		if (parentIndexValue instanceof String && StringUtils.isNotBlank(separator)
				&& parentIndexValue.toString().split(separator).length > 1) {
			List<IndexFilter> indexFilters = Arrays.asList(parentIndexValue.toString().split(separator)).stream()
					.map(indexValue -> resolveStringIndexFilter(associatedIndexes.getChildIndex().getId(), indexValue,
							associateOnEmptyValues))
					.collect(Collectors.toList());
			return new GroupIndexFilter(indexFilters, LogicOperator.OR);
		} else if (parentIndexValue instanceof Boolean) {
			return new SimpleIndexFilter(associatedIndexes.getChildIndex().getId(), parentIndexValue.toString());
		} else if (parentIndexValue instanceof String) {
			return resolveStringIndexFilter(associatedIndexes.getChildIndex().getId(),
					String.valueOf(parentIndexValue), associateOnEmptyValues);
		}
		return new SimpleIndexFilter(associatedIndexes.getChildIndex().getId(), parentIndexValue);
	}

	/**
	 * For a STRING index with associateOnEmptyValues set, matches target rows whose column is null
	 * or a single space by coalescing null to ' '; every other case returns null so the index pair
	 * adds no condition.
	 */
	@Nullable
	private IndexFilter resolveNullIndex(IndexInfo indexMeta, Long searchedIndexId,
			boolean associateOnEmptyValues) {
		if (indexMeta.getType() == IndexType.STRING) {
			if (associateOnEmptyValues) {
				return new RawSQLFilter(
						" COALESCE( " + IDX_PREFIX + searchedIndexId + ", ' ') = ' '");
			}
		}
		return null;
	}

	/**
	 * With associateOnEmptyValues the comparison is written as raw SQL with single quotes doubled,
	 * so O'Brien becomes 'O''Brien', and a blank value becomes ' ' so it also matches null columns
	 * through COALESCE.
	 */
	private IndexFilter resolveStringIndexFilter(Long indexId, String indexValue, boolean associateOnEmptyValues) {
		if (associateOnEmptyValues) {
			String queryValue = StringUtils.isNotBlank(indexValue) ? "'" + indexValue.replace("'", "''") + "'" : "' '";
			return new RawSQLFilter(
					" COALESCE( " + IDX_PREFIX + indexId + ", ' ') = " + queryValue + " ");
		}
		// On Oracle a plain equality filter is used; other databases get that equality ANDed with
		// a NOTEQ condition against the empty string.
		if(NativeSqlUtils.getDatabaseType().equals(DatabaseType.Oracle)) {
			return new SimpleIndexFilter(indexId, indexValue);
		}
		return new GroupIndexFilter(
				Arrays.asList(new SimpleIndexFilter(indexId, indexValue),
						new SimpleIndexFilter(indexId, "", FilterOperator.NOTEQ)),
				LogicOperator.AND);
	}

	/**
	 * Tries the document by the given file id first; if none exists in the class, resolves the
	 * file's version and retries with its newest file. May still return null, which the filter
	 * builders turn into a null filter.
	 */
	private WfDocument getDocumentNewestVersion(Long fileId, Long documentClassId) {
		WfDocument document = documentFinder.findByFileId(fileId, documentClassId);
		if (document == null) {
			// fileVersion is dereferenced without a null check, so when the direct lookup fails
			// the file id must belong to a version.
			WfFileVersion fileVersion = fileService.getVersionForFile(fileId);

			WfFile newestFile = fileVersion.getNewestFile();
			if (newestFile != null) {
				document = documentFinder.findByFileId(newestFile.getId(), documentClassId);
			}
		}
		return document;
	}

}
