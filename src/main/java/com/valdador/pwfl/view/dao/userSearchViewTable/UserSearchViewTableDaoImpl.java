/*
 * Checks, with a Hibernate criteria count, whether a UserSearchViewTable with a given viewName
 * exists.
 */
package com.valdador.pwfl.view.dao.userSearchViewTable;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import javax.annotation.Nullable;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class UserSearchViewTableDaoImpl extends HibernateEditableDao<UserSearchViewTable, Long>
        implements UserSearchViewTableDao {

    @Override
    public boolean existsUserSearchViewWithSameName(String name, @Nullable Long id) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserSearchViewTable.class)
                .add(Restrictions.eq("viewName", name));
        // With an id, that row is left out, so renaming view 5 to its own current name is no
        // clash; a null id checks every row, as for a new view.
        if (id != null) {
            detachedCriteria.add(Restrictions.ne("id", id));
        }
        return countByCriteria(detachedCriteria) > 0;
    }
}
