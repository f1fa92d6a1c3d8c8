/*
 * Runs Hibernate criteria queries over UserSearchViewProtectionTable, each built as a
 * DetachedCriteria and passed to the inherited findByCriteria or countByCriteria; the class is a
 * transactional Spring repository.
 */
package com.valdador.pwfl.view.dao.userSearchViewProtectionTable;

import com.talrarex.database.UserSearchViewProtectionTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class UserSearchViewProtectionTableDaoImpl extends HibernateEditableDao<UserSearchViewProtectionTable, Long>
        implements UserSearchViewProtectionTableDao {

    @Override
    public List<UserSearchViewProtectionTable> getViewProtections(Long viewId) {
        // No other filter applies, so every protection row of the view is returned.
        DetachedCriteria dc = DetachedCriteria.forClass(UserSearchViewProtectionTable.class)
                .add(Restrictions.eq("viewId", viewId));
        return findByCriteria(dc);
    }

    @Override
    public boolean userSearchViewProtectionExists(UserSearchViewProtectionTable userSearchViewProtectionTable) {
        DetachedCriteria dc = DetachedCriteria.forClass(UserSearchViewProtectionTable.class)
                .add(Restrictions.eq("viewId", userSearchViewProtectionTable.getViewId()))
                .add(Restrictions.eq("shareUserId", userSearchViewProtectionTable.getShareUserId()))
                .add(Restrictions.eq("isGroup", userSearchViewProtectionTable.getIsGroup()));
        // A protection counts as existing when a stored row has the same view id, share user id
        // and isGroup flag; counting avoids loading the rows.
        return countByCriteria(dc) > 0;
    }

    @Override
    public List<UserSearchViewProtectionTable> getViewProtectionsForResource(String resourceId, boolean isGroup) {
        DetachedCriteria dc = DetachedCriteria.forClass(UserSearchViewProtectionTable.class)
                .add(Restrictions.eq("shareUserId", resourceId))
                .add(Restrictions.eq("isGroup", String.valueOf(isGroup)));
        return findByCriteria(dc);
    }
}
