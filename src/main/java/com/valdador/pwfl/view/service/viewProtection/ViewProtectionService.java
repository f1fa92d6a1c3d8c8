/*
 * Declares operations for sharing a search view with users or groups: listing, fetching, adding,
 * editing and deleting share rows, plus removing every row for one shared user or group.
 */
package com.valdador.pwfl.view.service.viewProtection;

import com.talrarex.database.UserSearchViewProtectionTable;

import java.util.List;

public interface ViewProtectionService {
    List<UserSearchViewProtectionTable> getAll();

    List<UserSearchViewProtectionTable> getViewProtections(Long viewId);

    void deleteSearchViewProtection(Long viewProtectionId);

    Long addViewProtection(UserSearchViewProtectionTable userSearchViewProtectionTable);

    void editSearchViewProtection(UserSearchViewProtectionTable userSearchViewProtectionTable);

    UserSearchViewProtectionTable getViewProtection(Long id);

    void deleteViewProtectionsForResource(String resourceId, boolean isGroup);
}
