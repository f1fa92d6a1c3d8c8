/*
 * Adds a name-uniqueness check for UserSearchViewTable on top of the editable DAO, with an
 * optional id to leave out.
 */
package com.valdador.pwfl.view.dao.userSearchViewTable;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.support.EditableDao;

import javax.annotation.Nullable;

public interface UserSearchViewTableDao extends EditableDao<UserSearchViewTable, Long> {
    boolean existsUserSearchViewWithSameName(String name, @Nullable Long id);
}
