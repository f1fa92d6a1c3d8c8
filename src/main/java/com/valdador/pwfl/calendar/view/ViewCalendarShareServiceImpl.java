/*
 * Manages the sharing of view calendars: it lists the shares of a calendar, lets the calendar's
 * owner add a share for one user or one group, and lets the owner delete a share. Names sent by
 * callers are resolved to users and groups through the finders, and each missing record raises its
 * own not-found exception with a localized message. Every public method runs in a transaction
 * because of the class-level annotation.
 */
package com.valdador.pwfl.calendar.view;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.ViewCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ViewCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.exception.ViewCalendarShareNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.view.api.ViewCalendarShareService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor(onConstructor_ = @Autowired)
class ViewCalendarShareServiceImpl
    extends EditableServiceImpl<ViewCalendarShareEntity, Long, ViewCalendarShareEntityDao>
    implements ViewCalendarShareService {

    private final ViewCalendarEntityDao viewCalendarEntityDao;

    private final UserFinder userFinder;

    private final UserGroupFinder userGroupFinder;

    private final MessageHelperBean messageHelper;

    private final ViewCalendarMapper calendarMapper;

    /**
     * The inherited dao field is filled through this setter, because the generated constructor
     * takes only the final fields above.
     */
    @Autowired
    public void setDao(ViewCalendarShareEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<ViewCalendarShare> getViewCalendarSharesForCalendar(long calendarId)
        throws ViewCalendarNotFoundException {
        // Looking up the calendar first makes an unknown id raise ViewCalendarNotFoundException
        // instead of returning an empty result.
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(calendarId);
        return dao.findByCalendarId(viewCalendarEntity.getId()).stream().map(this::toViewCalendarShare).toList();
    }

    @Override
    public long addViewCalendarShare(ViewCalendarShare viewCalendarShare, User user)
        throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException, EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException, ViewCalendarShareAlreadyExistsException, ViewCalendarNotFoundException {
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(viewCalendarShare.getCalendarId());
        // Only the owner may share. This check runs before any name is resolved, so a non-owner
        // gets the authorization error even when the names are invalid.
        if (!viewCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper
                .getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza",
                    user.getUserName(),
                    viewCalendarEntity.getName()));
        }
        // A null user name leaves userToShare null, and an unknown one throws
        // UserNotFoundException. When it is null, the owner comparison below is false and that
        // check passes.
        User userToShare = Optional.ofNullable(viewCalendarShare.getUserName()).map(this::getUser).orElse(null);
        // Sharing a calendar with its own owner is rejected.
        if (viewCalendarEntity.getOwner().equals(userToShare)) {
            throw new IllegalArgumentCalendarException(messageHelper
                .getMessage("Uzytkownik_jest_wlascicielem_kalendarza",
                    userToShare.getUserName()), calendarMapper.toViewCalendar(viewCalendarEntity));
        }
        UserGroup groupToShare = Optional.ofNullable(viewCalendarShare.getGroupName())
            .map(this::getUserGroup).orElse(null);
        ViewCalendarShareEntity entity = ViewCalendarShareEntity.builder()
            .calendar(viewCalendarEntity)
            .user(userToShare)
            .group(groupToShare)
            .build();
        // Validation works on the resolved entity, so the both, neither and duplicate checks
        // compare real references rather than names.
        validate(entity);
        // Returns whatever dao.save gives back for the new row.
        return dao.save(entity);
    }

    /**
     * Requires exactly one recipient and no duplicate share; the calendar is converted up front
     * only so each exception can carry it. For example, a user and group that are both null fail
     * the second check with the field name "userOrGroup", while both set fail the first.
     */
    private void validate(ViewCalendarShareEntity viewCalendarShare) {
        ViewCalendar viewCalendar = calendarMapper.toViewCalendar(viewCalendarShare.getCalendar());
        if (viewCalendarShare.getUser() != null && viewCalendarShare.getGroup() != null) {
            throw new IllegalArgumentCalendarException(messageHelper
                .getMessage("Nie_mozna_podac_uzytkownika_i_grupe_uzytkownikow_jednoczesnie"), viewCalendar);
        }
        if (viewCalendarShare.getUser() == null && viewCalendarShare.getGroup() == null) {
            throw new EmptyPropertyCalendarException("userOrGroup", messageHelper
                .getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper
                    .getMessage("Uzytkownik_lub_grupa_uzytkownikow")), viewCalendar);
        }
        // Only the recipient that is set is passed as a filter, so the query matches an existing
        // share for that user or that group on this calendar.
        if (dao.existsByCalendarUserAndGroup(viewCalendarShare.getCalendar(), viewCalendarShare.getUser(),
            viewCalendarShare.getGroup())) {
            // The earlier checks guarantee one recipient is non-null here, so choosing the group
            // when the user is null cannot dereference null.
            String resourceName = viewCalendarShare.getUser() != null ?
                viewCalendarShare.getUser().getUserName() : viewCalendarShare.getGroup().getName();
            throw new ViewCalendarShareAlreadyExistsException(messageHelper
                .getMessage("Udostepnienie_kalendarza_juz_istnieje_dla_uzytkownika_grupy",
                    viewCalendarShare.getCalendar().getName(), resourceName), viewCalendar);
        }
    }

    @Override
    public void deleteViewCalendarShare(Long id, User user)
        throws ViewCalendarShareNotFoundException, UnauthorizedCalendarOperationException {
        ViewCalendarShareEntity entity = getViewCalendarShareEntity(id);
        // Deletion is also limited to the calendar's owner; an unknown share id has already failed
        // with ViewCalendarShareNotFoundException.
        if (!entity.getCalendar().getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper
                .getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza",
                    user.getUserName(),
                    entity.getCalendar().getName()));
        }
        dao.delete(entity);
    }

    /**
     * Flattens the eager-loaded references to ids and names, leaving userName or groupName null
     * for the recipient that is not set.
     */
    private ViewCalendarShare toViewCalendarShare(ViewCalendarShareEntity entity) {
        return ViewCalendarShare.builder()
            .id(entity.getId())
            .calendarId(entity.getCalendar().getId())
            .userName(entity.getUser() != null ? entity.getUser().getUserName() : null)
            .groupName(entity.getGroup() != null ? entity.getGroup().getName() : null)
            .build();
    }

    /**
     * Turns the dao's null for a missing share into ViewCalendarShareNotFoundException.
     */
    private ViewCalendarShareEntity getViewCalendarShareEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
            .orElseThrow(() -> new ViewCalendarShareNotFoundException(messageHelper
                .getMessage("Udostepnienie_kalendarza_nie_istnieje", id)));
    }

    private ViewCalendarEntity getViewCalendarEntity(long calendarId) {
        return Optional.ofNullable(viewCalendarEntityDao.get(calendarId))
            .orElseThrow(() -> new ViewCalendarNotFoundException(messageHelper
                .getMessage("Kalendarz_o_podanym_id_nie_istnieje", calendarId)));
    }

    /**
     * Resolves a name from a share request; like getUserGroup below, it turns a null finder result
     * into a not-found exception that names the value looked up.
     */
    private User getUser(String username) {
        return Optional.ofNullable(userFinder.findByUserName(username))
            .orElseThrow(() -> new UserNotFoundException(messageHelper
                .getMessage("Nie_znaleziono_uzytkownika_o_loginie", username)));
    }

    private UserGroup getUserGroup(String name) {
        return Optional.ofNullable(userGroupFinder.findByName(name))
            .orElseThrow(() -> new UserGroupNotFoundException(messageHelper
                .getMessage("Grupa_o_podanej_nazwie_nie_istnieje", name)));
    }
}
