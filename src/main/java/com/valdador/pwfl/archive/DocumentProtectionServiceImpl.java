/*
 * Reads and writes per-class access rules for users and groups: row-level conditions held as
 * DocumentProtection entities, plus one DocumentClassProtection per class, resource and group flag
 * that carries the logical connection. Lookups build Hibernate criteria on DocumentProtection,
 * join its documentClass and filter by userId and isGroup. Bulk deletion by resource runs an HQL
 * delete through the query executor. The class-level record uses a composite key of class id,
 * group flag and resource id, and creating one whose key already exists updates that record's
 * logical connection instead of saving a second one. Removing a resource's rights for a class
 * deletes its conditions first and then the class record.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentProtectionService")
@Transactional
@Provides(DocumentProtectionService.class)
public class DocumentProtectionServiceImpl implements DocumentProtectionService {

	/** Column of a document class index in the class's index table: idx000&lt;index id&gt;. */
	private static final Pattern INDEX_COLUMN = Pattern.compile("idx000(\\d+)");

	@Autowired
	private DocumentProtectionDao dao;
	
	@Autowired
	private DocumentClassProtectionDao docClassProtDao;
	
	@Autowired
	private QueryExecutor ex;
	
	@Override
	public List<DocumentProtection> getDocumentProtectionForUser(String userId, boolean isGroup, Long docClassId) {
		// The user overloads only fix the isGroup flag; the userId property holds either a user id
		// or a group name, told apart by that flag.
		return getDocumentProtectionForResource(userId, isGroup, docClassId);
	}
	
	public List<DocumentProtection> getDocumentProtectionForUser(String userId, Long docClassId) {
		return getDocumentProtectionForResource(userId, false, docClassId);
	}

	@Override
	public List<DocumentProtection> getDocumentProtectionForGroup(String groupName, Long docClassId) {
		return getDocumentProtectionForResource(groupName, true, docClassId);
	}
	
	/**
	 * All three filters must match, so an unknown resource, a wrong group flag or an unknown class
	 * id each yield an empty list.
	 */
	public List<DocumentProtection> getDocumentProtectionForResource(String resourceId, boolean isGroup, Long docClassId) {
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentProtection.class);
		dc.add(Restrictions.eq("userId", resourceId));
		// The alias is needed so the restriction can reach the id of the associated documentClass
		// rather than a property of DocumentProtection itself.
		dc = dc.createAlias("documentClass", "dc");
		dc.add(Restrictions.eq("dc.id", docClassId));
		dc.add(Restrictions.eq("isGroup", isGroup));
		return dao.findByCriteria(dc);
	}
	
	public List<DocumentProtection> getDocumentProtection(Long docClassId){
		DetachedCriteria dc = DetachedCriteria.forClass(DocumentProtection.class);
		dc = dc.createAlias("documentClass", "dc");
		dc.add(Restrictions.eq("dc.id", docClassId));
		return dao.findByCriteria(dc);
	}
	
	public void deleteDocumentProtection(Long id){
		DocumentProtection dp = dao.get(id);
		dao.delete(dp);
	}
	
	@Override
	public int deleteByResource(String resourceId, boolean isGroup) {
		// The bulk HQL delete spans every document class and returns the number of rows removed, 0
		// when the resource has none.
		String hqlQuery = "delete DocumentProtection dp where dp.isGroup=:isGroup and dp.userId=:userId";
		Query query = ex.createQuery(hqlQuery);
		query.setParameter("isGroup", isGroup);
		query.setString("userId", resourceId);
		return query.executeUpdate();
	}

	public void createDocumentProtection(DocumentProtection dp){
		dao.save(dp);
	}
	
	public void updateDocumentProtection(DocumentProtection dp){
		dao.update(dp);
	}
	
	public void createDocumentClassProtection(DocumentClassProtection dcp){
		DocumentClassProtectionPk pk = dcp.getPk();
		// Looking up the composite key first means a second create for the same class, group flag
		// and resource overwrites only the logical connection of the stored record.
		DocumentClassProtection logicalConn = getDocumentClassProtection(pk);
		if(logicalConn != null){
			logicalConn.setLogicalConnection(dcp.getLogicalConnection());
			docClassProtDao.update(logicalConn);
		}else{
			docClassProtDao.save(dcp);
		}
		
	}
	
	public void updateDocumentClassProtection(DocumentClassProtection dcp){
		docClassProtDao.update(dcp);
	}
	
	public DocumentClassProtection getDocumentClassProtection(DocumentClassProtectionPk pk){
		return docClassProtDao.get(pk);
	}
	
	/**
	 * Removes the rights of the resource to the class: its conditions and its logical connection.
	 */
	@Override
	public void deleteDocumentClassProtection(String resourceId, boolean isGroup, Long docClassId) {
		// Each condition is loaded and deleted one by one before the class record goes, so a
		// resource with conditions but no class record still loses its conditions.
		for (DocumentProtection dp : getDocumentProtectionForResource(resourceId, isGroup, docClassId)) {
			dao.delete(dp);
		}
		deleteDocumentClassProtection(new DocumentClassProtectionPk(docClassId, isGroup, resourceId));
	}

	@Override
	public void deleteDocumentClassProtection(DocumentClassProtectionPk pk) {
		DocumentClassProtection dcp = docClassProtDao.get(pk);
		// A missing record is skipped, so deleting twice, or deleting rights never granted, does
		// nothing.
		if (dcp != null) {
			docClassProtDao.delete(dcp);
		}
	}

	@Override
	public DocumentClassProtection getDocumentClassProtection(String resourceId, boolean isGroup, Long docClassId) {
		// The key constructor takes class id first, then the group flag, then the resource id.
		DocumentClassProtectionPk pk = new DocumentClassProtectionPk(docClassId, isGroup, resourceId);
		return docClassProtDao.get(pk);
	}

	@Override
	public Long getIndexIdFromCondition(DocumentProtection documentProtection) {
		if (documentProtection.getCondition() == null) {
			return null;
		}
		// find takes the first match anywhere in the condition, so only the first index column
		// counts; for example "idx00042 = 'x'" yields 42, and a condition with no such column
		// yields null.
		Matcher matcher = INDEX_COLUMN.matcher(documentProtection.getCondition());
		return matcher.find() ? Long.valueOf(matcher.group(1)) : null;
	}
}
