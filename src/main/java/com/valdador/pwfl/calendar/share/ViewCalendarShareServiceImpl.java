/*
 * Manages who may view a calendar by listing, creating and deleting share records that link one
 * calendar to either a single user or a user group. Helpers turn a null result from a DAO or
 * finder into a localized not-found exception. Adding a share checks ownership, resolves the named
 * user or group, builds the entity, runs validate and then saves. Deleting checks ownership of the
 * share's calendar first, and all messages are fetched by key from the message helper.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.calendar.view.ViewCalendarShare;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.ViewCalendar;
import com.valdador.pwfl.calendar.ViewCalendarEntity;
import com.valdador.pwfl.calendar.ViewCalendarEntityDao;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.ViewCalendarNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.share.exception.ViewCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.share.exception.ViewCalendarShareNotFoundException;
import com.valdador.pwfl.calendar.support.CalendarMapper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ViewCalendarShareServiceImpl extends EditableServiceImpl<ViewCalendarShareEntity, Long, ViewCalendarShareEntityDao>
        implements ViewCalendarShareService {

    private final ViewCalendarEntityDao viewCalendarEntityDao;

    private final UserFinder userFinder;

    private final UserGroupFinder userGroupFinder;

    private final MessageHelperBean messageHelper;

    private final CalendarMapper calendarMapper;

    /**
     * Fills the dao field inherited from EditableServiceImpl, which the constructor does not set,
     * so every method that uses dao depends on Spring calling this setter after construction.
     */
    @Autowired
    public void setDao(ViewCalendarShareEntityDao viewCalendarShareEntityDao) {
        this.dao = viewCalendarShareEntityDao;
    }

    @Override
    public List<ViewCalendarShare> getViewCalendarSharesForCalendar(long calendarId) throws ViewCalendarNotFoundException {
        // Loading the calendar first makes an unknown id throw ViewCalendarNotFoundException
        // instead of returning an empty list.
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(calendarId);
        return dao.findByCalendarId(viewCalendarEntity.getId()).stream()
                .map(this::toViewCalendarShare)
                .toList();
    }

    @Override
    public long addViewCalendarShare(ViewCalendarShare viewCalendarShare, User user)
            throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException,
            EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException,
            ViewCalendarShareAlreadyExistsException, ViewCalendarNotFoundException {
        ViewCalendarEntity viewCalendarEntity = getViewCalendarEntity(viewCalendarShare.getCalendarId());
        // Only the calendar's owner may share it, and any other caller is rejected before any user
        // or group lookup runs.
        if (!viewCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza",
                            user.getUserName(), viewCalendarEntity.getName()));
        }
        // A null user name leaves userToShare null, while a name the finder cannot resolve throws
        // UserNotFoundException here, before validate sees the request.
        User userToShare = Optional.ofNullable(viewCalendarShare.getUserName())
                .map(this::getUser).orElse(null);

        // Sharing with the owner is refused. For a group-only request userToShare is null and
        // equals(null) is false by the Object contract, so getUserName below is called only on a
        // real user.
        if (viewCalendarEntity.getOwner().equals(userToShare)) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Uzytkownik_jest_wlascicielem_kalendarza", userToShare.getUserName()),
                    calendarMapper.toViewCalendar(viewCalendarEntity));
        }

        // The group is resolved like the user, so a request naming both passes both lookups and is
        // rejected later by validate.
        UserGroup groupToShare = Optional.ofNullable(viewCalendarShare.getGroupName())
                .map(this::getUserGroup).orElse(null);
        ViewCalendarShareEntity entity = ViewCalendarShareEntity.builder()
                .calendar(viewCalendarEntity)
                .user(userToShare)
                .group(groupToShare)
                .build();
        // Runs after the lookups, so a missing user or group is reported before a both, neither or
        // duplicate error.
        validate(entity);
        return dao.save(entity);
    }

    /**
     * Requires exactly one of user and group and no existing matching share for the calendar, and
     * each failure carries the mapped calendar.
     */
    private void validate(ViewCalendarShareEntity viewCalendarShare) {
        ViewCalendar viewCalendar = calendarMapper.toViewCalendar(viewCalendarShare.getCalendar());
        if (viewCalendarShare.getUser() != null && viewCalendarShare.getGroup() != null) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Nie_mozna_podac_uzytkownika_i_grupe_uzytkownikow_jednoczesnie"),
                    viewCalendar);
        }

        // Example: a request with neither name set arrives with both fields null and fails as an
        // empty userOrGroup property.
        if (viewCalendarShare.getUser() == null && viewCalendarShare.getGroup() == null) {
            throw new EmptyPropertyCalendarException(
                    "userOrGroup",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Uzytkownik_lub_grupa_uzytkownikow")),
                    viewCalendar);
        }

        // Reached only after the checks above, so exactly one of user and group is non-null in
        // this query.
        if (dao.existsByCalendarUserAndGroup(viewCalendarShare.getCalendar(), viewCalendarShare.getUser(), viewCalendarShare.getGroup())) {
            // Exactly one side is set here, so this names the user if present and otherwise the
            // group, with no null dereference.
            String resourceName = viewCalendarShare.getUser() != null ?
                    viewCalendarShare.getUser().getUserName() : viewCalendarShare.getGroup().getName();
            throw new ViewCalendarShareAlreadyExistsException(
                    messageHelper.getMessage("Udostepnienie_kalendarza_juz_istnieje_dla_uzytkownika_grupy",
                            viewCalendarShare.getCalendar().getName(), resourceName),
                    viewCalendar);
        }
    }

    @Override
    public void deleteViewCalendarShare(Long id, User user)
            throws ViewCalendarShareNotFoundException, UnauthorizedCalendarOperationException {
        ViewCalendarShareEntity entity = getViewCalendarShareEntity(id);
        // Only the owner of the share's calendar may delete it, and a missing share has already
        // thrown in the lookup above.
        if (!entity.getCalendar().getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza",
                            user.getUserName(), entity.getCalendar().getName()));
        }
        dao.delete(entity);
    }

    /**
     * Flattens the entity into the DTO by id and name, so a share without a user or group yields a
     * null userName or groupName.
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
     * A null result from dao.get becomes ViewCalendarShareNotFoundException with the id in its
     * message.
     */
    private ViewCalendarShareEntity getViewCalendarShareEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new ViewCalendarShareNotFoundException(
                        messageHelper.getMessage("Udostepnienie_kalendarza_nie_istnieje", id)));
    }

    /**
     * A null result from the calendar DAO becomes ViewCalendarNotFoundException, used by both
     * listing and adding.
     */
    private ViewCalendarEntity getViewCalendarEntity(long calendarId) {
        return Optional.ofNullable(viewCalendarEntityDao.get(calendarId))
                .orElseThrow(() -> new ViewCalendarNotFoundException(
                        messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", calendarId)));
    }

    /**
     * Called only with non-null user names, through the Optional in addViewCalendarShare.
     */
    private User getUser(String username) {
        return Optional.ofNullable(userFinder.findByUserName(username))
                .orElseThrow(() -> new UserNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", username)));
    }

    /**
     * Called only with non-null group names, with the same null-to-exception pattern as getUser.
     */
    private UserGroup getUserGroup(String name) {
        return Optional.ofNullable(userGroupFinder.findByName(name))
                .orElseThrow(() -> new UserGroupNotFoundException(
                        messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje", name)));
    }

    @ConstructorProperties({"viewCalendarEntityDao", "userFinder", "userGroupFinder", "messageHelper", "calendarMapper"})
    @Autowired
    public ViewCalendarShareServiceImpl(final ViewCalendarEntityDao viewCalendarEntityDao, final UserFinder userFinder, final UserGroupFinder userGroupFinder, final MessageHelperBean messageHelper, final CalendarMapper calendarMapper) {
        this.viewCalendarEntityDao = viewCalendarEntityDao;
        this.userFinder = userFinder;
        this.userGroupFinder = userGroupFinder;
        this.messageHelper = messageHelper;
        this.calendarMapper = calendarMapper;
    }
}
