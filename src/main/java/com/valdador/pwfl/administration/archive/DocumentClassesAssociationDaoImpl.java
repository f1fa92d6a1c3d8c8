/*
 * Hibernate data access for document class associations, adding a duplicate check on top of the
 * inherited editable DAO. associationExists first narrows the search in the database to stored
 * associations with the same parent and child class. It then compares each candidate's index pairs
 * in memory, using a private record so that pairs compare by value.
 */
package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("documentClassesAssociationDao")
public class DocumentClassesAssociationDaoImpl extends HibernateEditableDao<DocumentClassAssociation, Long> implements DocumentClassAssociationDao {

    @Autowired
    private Experimental experimental;

    /**
     * Returns true when a stored association links the same two classes through exactly the same
     * index pairs, in any order; for example, new [(1,2),(3,4)] matches stored [(3,4),(1,2)]. Both
     * associations must have non-null parent and child classes.
     */
    @Override
    public boolean associationExists(DocumentClassAssociation documentClassAssociation) {
        DetachedCriteria dc = DetachedCriteria.forClass(DocumentClassAssociation.class);
        dc.add(Restrictions.eq("parentClass.id", documentClassAssociation.getParentClass().getId()));
        dc.add(Restrictions.eq("childClass.id", documentClassAssociation.getChildClass().getId()));
        List<DocumentClassAssociation> associations = findByCriteria(dc);
        return associations
                .stream()
                .anyMatch(association -> allAssociatedIndexesEquals(documentClassAssociation.getAssociatedIndexes(), association.getAssociatedIndexes()));
    }

    private boolean allAssociatedIndexesEquals(List<AssociatedIndexes> documentClassAssociationIndexes, List<AssociatedIndexes> existingAssociationsIndexes) {
        // Lists of different length never match, even when their distinct pairs would. This also
        // means a list holding one pair twice does not match a list that holds that pair once.
        if(documentClassAssociationIndexes.size() != existingAssociationsIndexes.size()) {
            return false;
        }

        // Each index is reduced to its id pair so that the comparison ignores entity identity and
        // order.
        Set<ParentChildIndexAssociation> newAssociation = documentClassAssociationIndexes.stream().map(associatedIndex -> new ParentChildIndexAssociation(
                associatedIndex.getParentIndex().getId(),
                associatedIndex.getChildIndex().getId())
                ).collect(Collectors.toSet());
        Set<ParentChildIndexAssociation> existingAssociation = existingAssociationsIndexes.stream().map(associatedIndex -> new ParentChildIndexAssociation(
                associatedIndex.getParentIndex().getId(),
                associatedIndex.getChildIndex().getId())
        ).collect(Collectors.toSet());

        return newAssociation.equals(existingAssociation);
    }

    /**
     * Record equality over the two Long ids makes set comparison work by value.
     */
    private record ParentChildIndexAssociation(Long parentId, Long childId) {}

}
