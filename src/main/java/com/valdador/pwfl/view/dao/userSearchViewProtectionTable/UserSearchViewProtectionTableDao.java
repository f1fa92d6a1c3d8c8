/*
 * Declares queries on UserSearchViewProtectionTable rows: all protections of one view, a duplicate
 * check, and the protections granted to one user or group id.
 */
package com.valdador.pwfl.view.dao.userSearchViewProtectionTable;

import com.talrarex.database.UserSearchViewProtectionTable;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface UserSearchViewProtectionTableDao extends EditableDao<UserSearchViewProtectionTable, Long> {
    List<UserSearchViewProtectionTable> getViewProtections(Long viewId);

    boolean userSearchViewProtectionExists(UserSearchViewProtectionTable userSearchViewProtectionTable);

    List<UserSearchViewProtectionTable> getViewProtectionsForResource(String resourceId, boolean isGroup);
}
