/*
 * Implements the view-sharing operations on UserSearchViewProtectionTable rows by coordinating the
 * DAO with ViewService, ViewRightsService and the dashboard cache. Listing by view, and every add,
 * edit and delete, first checks through ViewRightsService that there are rights to the affected
 * view, and otherwise throws a localized ServiceException. After adding or deleting a share, the
 * code recounts the view's shares. It sets the access level to "public" when any remain or
 * "private" when none do, and saves the view through ViewService. Each write ends by invalidating
 * the dashboard cache for the shared user or group.
 */
package com.valdador.pwfl.view.service.viewProtection;

import com.talrarex.database.UserSearchViewProtectionTable;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dao.userSearchViewProtectionTable.UserSearchViewProtectionTableDao;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.SearchProtectionViewDoesNotExist;
import com.valdador.pwfl.view.exception.UserSearchViewTableProtectionAlreadyExistsException;
import com.valdador.pwfl.view.service.viewRights.ViewRightsService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ViewProtectionServiceImpl extends EditableServiceImpl<UserSearchViewProtectionTable, Long, UserSearchViewProtectionTableDao> implements ViewProtectionService {

    @Autowired
    private ViewService viewService;

    @Autowired
    private ViewRightsService viewRightsService;

    @Autowired
    private UserSystemDashboardCache userSystemDashboardCache;

    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Setter injection fills the dao field inherited from EditableServiceImpl that every DAO call
     * here uses.
     */
    @Autowired
    public void setDao(UserSearchViewProtectionTableDao dao) { this.dao = dao; }

    @Override
    public List<UserSearchViewProtectionTable> getAll() {
        return dao.getAll();
    }

    @Override
    public List<UserSearchViewProtectionTable> getViewProtections(Long viewId) {
        // The rights check runs before the query, so a caller without rights gets an exception
        // rather than a list.
        if (!(viewRightsService.hasRightsToView(viewId))){
            throw new ServiceException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
        }
        return dao.getViewProtections(viewId);
    }

    @Override
    public void deleteSearchViewProtection(Long viewProtectionId){

        // The row is loaded first because its view id is needed for the rights check, and its
        // shared id and group flag are needed for the cache invalidation after deletion.
        UserSearchViewProtectionTable userSearchViewProtectionTable = dao.get(viewProtectionId);
        if (userSearchViewProtectionTable == null) {
            throw new SearchProtectionViewDoesNotExist(messageHelper.getMessage("Udostepnienie_widoku_nie_istnieje"));
        }
        if (!(viewRightsService.hasRightsToView(userSearchViewProtectionTable.getViewId()))){
            throw new ServiceException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
        }
        dao.delete(userSearchViewProtectionTable);
        ViewDto view = viewService.getView(userSearchViewProtectionTable.getViewId());
        // Counted after the delete, so going from two shares to one leaves the access level alone,
        // while going from one to zero sets it to "private".
        if (dao.getViewProtections(view.getId()).size() == 0){
            view.setAccessLevel("private");
            viewService.changeView(view.getId(), view);
        }
        // isGroup is a string; Boolean.valueOf gives true only for "true" in any letter case, so
        // every other value, null included, is passed as false.
        userSystemDashboardCache.invalidateForResource(userSearchViewProtectionTable.getShareUserId(), Boolean.valueOf(userSearchViewProtectionTable.getIsGroup()));
    }

    @Override
    public Long addViewProtection(UserSearchViewProtectionTable userSearchViewProtectionTable) {
        ViewDto view = viewService.getView(userSearchViewProtectionTable.getViewId());
        if (!(viewRightsService.hasRightsToView(view.getId()))){
            throw new ServiceException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
        }
        // The owner check applies only when isGroup is exactly "false", so naming the owner as a
        // user share is rejected; a null isGroup throws NullPointerException here.
        if (userSearchViewProtectionTable.getIsGroup().equals("false")) {
            if (userSearchViewProtectionTable.getShareUserId().equals(view.getOwnerUsername())){
                throw new ServiceException(messageHelper.getMessage("Uzytkownik_jest_wlascicielem_tego_widoku"));
            }
        }

        // Duplicate detection is left to the DAO; a matching share raises
        // UserSearchViewTableProtectionAlreadyExistsException before anything is saved.
        if (this.dao.userSearchViewProtectionExists(userSearchViewProtectionTable)) {
            throw new UserSearchViewTableProtectionAlreadyExistsException(messageHelper.getMessage("Powiazanie_juz_istnieje"));
        }
        Long save = this.dao.save(userSearchViewProtectionTable);
        // Counted after the save; if any share exists, the view's access level is set to "public"
        // and saved through changeView.
        if (dao.getViewProtections(view.getId()).size() > 0){
            view.setAccessLevel("public");
            viewService.changeView(view.getId(), view);
        }
        userSystemDashboardCache.invalidateForResource(userSearchViewProtectionTable.getShareUserId(), Boolean.valueOf(userSearchViewProtectionTable.getIsGroup()));
        return save;
    }

    @Override
    public void editSearchViewProtection(UserSearchViewProtectionTable userSearchViewProtectionTable) {
        // Uses the same existence test as the duplicate check in addViewProtection, but here a
        // missing match is the error.
        if (!this.dao.userSearchViewProtectionExists(userSearchViewProtectionTable)) {
            throw new SearchProtectionViewDoesNotExist(messageHelper.getMessage("Udostepnienie_widoku_nie_istnieje"));
        }
        ViewDto view = viewService.getView(userSearchViewProtectionTable.getViewId());
        if (!(viewRightsService.hasRightsToView(view.getId()))){
            throw new ServiceException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
        }
        // When the incoming row has an id, the stored row's view is checked too, so rights are
        // needed both for the view named in the request and for the view the row now belongs to; a
        // null id skips this second check.
        UserSearchViewProtectionTable stored = userSearchViewProtectionTable.getId() == null ? null : dao.get(userSearchViewProtectionTable.getId());
        if (stored != null && !(viewRightsService.hasRightsToView(stored.getViewId()))){
            throw new ServiceException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
        }
        // update receives the entity returned by merge, not the caller's object.
        UserSearchViewProtectionTable mergedEntity = this.dao.merge(userSearchViewProtectionTable);
        this.dao.update(mergedEntity);
        userSystemDashboardCache.invalidateForResource(userSearchViewProtectionTable.getShareUserId(), Boolean.valueOf(userSearchViewProtectionTable.getIsGroup()));
    }

    @Override
    public UserSearchViewProtectionTable getViewProtection(Long id) {
        // Only existence is checked here; an unknown id raises SearchProtectionViewDoesNotExist.
        UserSearchViewProtectionTable userSearchViewProtectionTable = dao.get(id);
        if (userSearchViewProtectionTable == null) {
            throw new SearchProtectionViewDoesNotExist(messageHelper.getMessage("Udostepnienie_widoku_nie_istnieje"));
        }
        return userSearchViewProtectionTable;
    }

    @Override
    public void deleteViewProtectionsForResource(String resourceId, boolean isGroup) {
            // Each row goes through deleteSearchViewProtection, so every deletion repeats the
            // rights check, may switch its view to private and invalidates the cache; the first
            // failed rights check throws and ends the loop.
            dao.getViewProtectionsForResource(resourceId, isGroup).forEach(viewProtection -> this.deleteSearchViewProtection(viewProtection.getId()));
    }
}
