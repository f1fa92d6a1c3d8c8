/*
 * Implements those lookups with Hibernate criteria queries on ApplicationFieldDefinition. Each
 * method builds a fresh DetachedCriteria and hands it to the inherited findByCriteria or
 * countByCriteria.
 */
package com.valdador.pwfl.applications.appfield.dao;

import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldDefinition;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationFieldDefinitionDaoImpl extends HibernateEditableDao<ApplicationFieldDefinition, Long>
        implements ApplicationFieldDefinitionDao {

    @Override
    public List<ApplicationFieldDefinition> findByAppObjectId(Long appObjectId) {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationFieldDefinition.class);
        // The path appObject.id filters on the foreign key column without joining the application
        // object table.
        dc.add(Restrictions.eq("appObject.id", appObjectId));
        return findByCriteria(dc);
    }

    @Override
    public List<ApplicationFieldDefinition> findByFieldType(FieldType fieldType) {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationFieldDefinition.class);
        dc.add(Restrictions.eq("fieldType", fieldType));
        return findByCriteria(dc);
    }

    @Override
    public boolean existsByAppObjectIdAndName(Long appObjectId, String name) {
        DetachedCriteria dc = DetachedCriteria.forClass(ApplicationFieldDefinition.class);
        dc.add(Restrictions.eq("appObject.id", appObjectId));
        // Name matching ignores case, so when a field named "Status" exists, a check for "status"
        // in the same object returns true.
        dc.add(Restrictions.eq("name", name).ignoreCase());
        // Counts rows instead of loading them; any positive count means the name is already taken.
        return countByCriteria(dc) > 0;
    }

}
