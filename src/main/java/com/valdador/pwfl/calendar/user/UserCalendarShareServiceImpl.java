/*
 * Manages who a user calendar is shared with: listing a calendar's shares, adding a share, and
 * deleting one. Adding and deleting are allowed only for the calendar's owner. A new share names
 * exactly one user or one group, plus a permission level. Names are resolved through the user and
 * group finders, then checked by validate before dao.save. Every lookup that finds nothing throws
 * a domain exception with a localized message from messageHelper instead of passing null on.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.UserCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.exception.UserCalendarShareNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.user.api.UserCalendarShareService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class UserCalendarShareServiceImpl extends EditableServiceImpl<UserCalendarShareEntity, Long, UserCalendarShareEntityDao>
        implements UserCalendarShareService {

    /**
     * Final fields come in through the Lombok-generated constructor, while the inherited dao field
     * is set by setDao below.
     */
    private final UserCalendarEntityDao userCalendarEntityDao;
    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;
    private final MessageHelperBean messageHelper;
    private final UserCalendarMapper calendarMapper;

    /**
     * Fills the dao field inherited from EditableServiceImpl through setter injection; every
     * method here reads dao, so Spring must call this before the service is used.
     */
    @Autowired
    public void setDao(UserCalendarShareEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<UserCalendarShare> getUserCalendarSharesForCalendar(long calendarId) throws UserCalendarNotFoundException {
        // Resolving the calendar first makes an unknown id throw UserCalendarNotFoundException
        // instead of returning an empty list.
        UserCalendarEntity userCalendarEntity = getUserCalendarEntity(calendarId);
        return dao.findByCalendarId(userCalendarEntity.getId())
                .stream()
                .map(this::toUserCalendarShare)
                .toList();
    }

    @Override
    public long addUserCalendarShare(UserCalendarShare userCalendarShare, User user)
            throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException, EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException, UserCalendarShareAlreadyExistsException, UserCalendarNotFoundException {
        UserCalendarEntity userCalendarEntity = getUserCalendarEntity(userCalendarShare.getCalendarId());

        // The ownership check comes before any name is resolved, so a caller who is not the owner
        // never learns whether a user or group name exists.
        if (!userCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), userCalendarEntity.getName()));
        }

        // A null user name leaves userToShare null, and equals(null) is false, so the owner-self
        // check below only applies when a user was actually named.
        User userToShare = Optional.ofNullable(userCalendarShare.getUserName())
                .map(this::getUser)
                .orElse(null);
        if (userCalendarEntity.getOwner().equals(userToShare)) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Uzytkownik_jest_wlascicielem_kalendarza", userToShare.getUserName()),
                    calendarMapper.toUserCalendar(userCalendarEntity));
        }

        // Both names are resolved before validate runs, so a request naming an unknown user and a
        // group fails with UserNotFoundException rather than the both-set error.
        UserGroup groupToShare = Optional.ofNullable(userCalendarShare.getGroupName())
                .map(this::getUserGroup)
                .orElse(null);

        UserCalendarShareEntity entity = UserCalendarShareEntity.builder()
                .calendar(userCalendarEntity)
                .user(userToShare)
                .group(groupToShare)
                .permissionLevel(userCalendarShare.getPermissionLevel())
                .build();

        // Validation runs on the built entity, so it checks the resolved User and UserGroup
        // objects, not the raw names.
        validate(entity);

        // Returns the long that dao.save gives back for the new share.
        return dao.save(entity);
    }

    /**
     * The checks run in a fixed order: not both user and group, at least one of them, a permission
     * level, then no duplicate share. The first failure wins, so the duplicate query only runs on
     * a well-formed share.
     */
    private void validate(UserCalendarShareEntity userCalendarShare) {
        UserCalendar userCalendar = calendarMapper.toUserCalendar(userCalendarShare.getCalendar());
        if (userCalendarShare.getUser() != null && userCalendarShare.getGroup() != null) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Nie_mozna_podac_uzytkownika_i_grupe_uzytkownikow_jednoczesnie"),
                    userCalendar);
        }

        if (userCalendarShare.getUser() == null && userCalendarShare.getGroup() == null) {
            throw new EmptyPropertyCalendarException("userOrGroup",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Uzytkownik_lub_grupa_uzytkownikow")),
                    userCalendar);
        }

        if (userCalendarShare.getPermissionLevel() == null) {
            throw new EmptyPropertyCalendarException("permissionLevel",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Poziom_uprawnienia")),
                    userCalendar);
        }

        if (dao.existsByCalendarUserAndGroup(userCalendarShare.getCalendar(), userCalendarShare.getUser(), userCalendarShare.getGroup())) {
            // The earlier checks leave exactly one of user and group set, so when user is null the
            // group is non-null and its name is used.
            String resourceName = userCalendarShare.getUser() != null ? userCalendarShare.getUser().getUserName() : userCalendarShare.getGroup().getName();
            throw new UserCalendarShareAlreadyExistsException(
                    messageHelper.getMessage("Udostepnienie_kalendarza_juz_istnieje_dla_uzytkownika_grupy", userCalendarShare.getCalendar().getName(), resourceName),
                    userCalendar);
        }
    }

    @Override
    public void deleteUserCalendarShare(Long id, User user) throws UserCalendarShareNotFoundException, UnauthorizedCalendarOperationException {
        // Loading the share first means an unknown id throws UserCalendarShareNotFoundException
        // before ownership is checked.
        UserCalendarShareEntity entity = getUserCalendarShareEntity(id);
        if (!entity.getCalendar().getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), entity.getCalendar().getName()));
        }

        dao.delete(entity);
    }

    /**
     * A share holds either a user or a group, so one of userName and groupName comes out null.
     */
    private UserCalendarShare toUserCalendarShare(UserCalendarShareEntity entity) {
        return UserCalendarShare.builder()
                .id(entity.getId())
                .calendarId(entity.getCalendar().getId())
                .userName(entity.getUser() != null ? entity.getUser().getUserName() : null)
                .groupName(entity.getGroup() != null ? entity.getGroup().getName() : null)
                .permissionLevel(entity.getPermissionLevel())
                .build();
    }

    private UserCalendarShareEntity getUserCalendarShareEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new UserCalendarShareNotFoundException(
                        messageHelper.getMessage("Udostepnienie_kalendarza_nie_istnieje", id)
                ));
    }

    private UserCalendarEntity getUserCalendarEntity(long calendarId) {
        return Optional.ofNullable(userCalendarEntityDao.get(calendarId))
                .orElseThrow(() -> new UserCalendarNotFoundException(
                        messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", calendarId)
                ));
    }

    private User getUser(String username) {
        return Optional.ofNullable(userFinder.findByUserName(username))
                .orElseThrow(() -> new UserNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", username)));
    }

    private UserGroup getUserGroup(String name) {
        return Optional.ofNullable(userGroupFinder.findByName(name))
                .orElseThrow(() -> new UserGroupNotFoundException(
                        messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje", name)));
    }
}
