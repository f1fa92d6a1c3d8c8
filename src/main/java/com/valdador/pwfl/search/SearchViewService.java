/*
 * Contract for persisting user search views. It covers raw save and update of table rows, and
 * creating or updating a view from a submitted form; creation returns the new view's id.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.web.search.model.SaveViewDto;

public interface SearchViewService {

    Long save(UserSearchViewTable searchView);

    void update(UserSearchViewTable searchView);

    Long addSearchView(SaveViewDto form, ViewAccessLevel viewAccessLevel, User searchViewOwner);

    void updateSearchView(Long id, SaveViewDto form);
}
