/*
 * Manages shares of user calendars: it lists a calendar's shares as UserCalendarShare views, adds
 * a share after owner and input checks, and deletes one after an owner check. Each public method
 * first loads its calendar or share through a private lookup helper. That helper turns a null from
 * a DAO or finder into a domain exception with a localized message. Adding runs the owner check,
 * user and group resolution, the entity build, validate and then save, so nothing is written
 * unless every check passes.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.calendar.user.UserCalendarShareEntity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.UserCalendar;
import com.valdador.pwfl.calendar.user.UserCalendarEntity;
import com.valdador.pwfl.calendar.UserCalendarEntityDao;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.exception.UserCalendarNotFoundException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.share.exception.UserCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.share.exception.UserCalendarShareNotFoundException;
import com.valdador.pwfl.calendar.support.CalendarMapper;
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
@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
public class UserCalendarShareServiceImpl extends EditableServiceImpl<UserCalendarShareEntity, Long, UserCalendarShareEntityDao> implements UserCalendarShareService {

    private final UserCalendarEntityDao userCalendarEntityDao;
    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;
    // Resolves message keys plus arguments into the localized texts placed in every exception
    // thrown here.
    private final MessageHelperBean messageHelper;
    // Converts calendar entities into the UserCalendar objects attached to validation exceptions.
    private final CalendarMapper calendarMapper;

    // Setter injection fills the dao field inherited from EditableServiceImpl. The Lombok
    // constructor only takes this class's final fields, so it does not set dao.
    @Autowired
    public void setDao(UserCalendarShareEntityDao dao) {
        this.dao = dao;
    }


    @Override
    public List<UserCalendarShare> getUserCalendarSharesForCalendar(long calendarId) throws UserCalendarNotFoundException {
        // Loading the calendar first makes an unknown id throw UserCalendarNotFoundException
        // instead of yielding an empty list.
        UserCalendarEntity userCalendarEntity = getUserCalendarEntity(calendarId);
        return dao.findByCalendarId(userCalendarEntity.getId()).stream()
                .map(this::toUserCalendarShare)
                .toList();
    }

    @Override
    public long addUserCalendarShare(UserCalendarShare userCalendarShare, User user) throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException, EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException, UserCalendarShareAlreadyExistsException, UserCalendarNotFoundException {
        UserCalendarEntity userCalendarEntity = getUserCalendarEntity(userCalendarShare.getCalendarId());
        // Only the calendar's owner may add shares, compared with User.equals.
        if (!userCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), userCalendarEntity.getName()));
        }
        // A user name is optional. When given, getUser must resolve it or throws
        // UserNotFoundException. When absent, userToShare stays null.
        User userToShare = Optional.ofNullable(userCalendarShare.getUserName())
                .map(this::getUser)
                .orElse(null);
        // Sharing with the owner is refused. If no user name was given, userToShare is null and
        // owner.equals(null) is false, so userToShare.getUserName() is only reached for a real
        // user.
        if (userCalendarEntity.getOwner().equals(userToShare)) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Uzytkownik_jest_wlascicielem_kalendarza", userToShare.getUserName()), calendarMapper.toUserCalendar(userCalendarEntity));
        }
        // Same pattern as the user: an absent group name leaves null, and an unknown one throws
        // UserGroupNotFoundException.
        UserGroup groupToShare = Optional.ofNullable(userCalendarShare.getGroupName())
                .map(this::getUserGroup)
                .orElse(null);
        UserCalendarShareEntity entity = UserCalendarShareEntity.builder()
                .calendar(userCalendarEntity)
                .user(userToShare)
                .group(groupToShare)
                .permissionLevel(userCalendarShare.getPermissionLevel())
                .build();
        validate(entity);

        return dao.save(entity);
    }

    // Checks run in this order: both user and group set, neither set, missing permission level,
    // then duplicate. The duplicate query therefore only runs when exactly one of user and group
    // is non-null, which lets resourceName pick whichever one is set. Example: user alice with no
    // group passes the first two checks, and if a matching share exists the message names alice.
    private void validate(UserCalendarShareEntity userCalendarShare) {
        UserCalendar userCalendar = calendarMapper.toUserCalendar(userCalendarShare.getCalendar());
        if (userCalendarShare.getUser() != null && userCalendarShare.getGroup() != null) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Nie_mozna_podac_uzytkownika_i_grupe_uzytkownikow_jednoczesnie"), userCalendar);
        }
        if (userCalendarShare.getUser() == null && userCalendarShare.getGroup() == null) {
            throw new EmptyPropertyCalendarException("userOrGroup", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Uzytkownik_lub_grupa_uzytkownikow")), userCalendar);
        }
        if (userCalendarShare.getPermissionLevel() == null) {
            throw new EmptyPropertyCalendarException("permissionLevel", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Poziom_uprawnienia")), userCalendar);
        }
        if (dao.existsByCalendarUserAndGroup(userCalendarShare.getCalendar(), userCalendarShare.getUser(), userCalendarShare.getGroup())) {
            String resourceName = userCalendarShare.getUser() != null
                    ? userCalendarShare.getUser().getUserName()
                    : userCalendarShare.getGroup().getName();
            throw new UserCalendarShareAlreadyExistsException(messageHelper.getMessage("Udostepnienie_kalendarza_juz_istnieje_dla_uzytkownika_grupy", userCalendarShare.getCalendar().getName(), resourceName), userCalendar);
        }
    }

    @Override
    public void deleteUserCalendarShare(Long id, User user) throws UserCalendarShareNotFoundException, UnauthorizedCalendarOperationException {
        UserCalendarShareEntity entity = getUserCalendarShareEntity(id);
        // Only the owner of the share's calendar may delete it. An unknown share id already failed
        // in getUserCalendarShareEntity with UserCalendarShareNotFoundException.
        if (!entity.getCalendar().getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), entity.getCalendar().getName()));
        }
        dao.delete(entity);
    }

    // Flattens the entity into ids and names, and a missing user or group maps to a null name.
    private UserCalendarShare toUserCalendarShare(UserCalendarShareEntity entity) {
        return UserCalendarShare.builder()
                .id(entity.getId())
                .calendarId(entity.getCalendar().getId())
                .userName(entity.getUser() != null ? entity.getUser().getUserName() : null)
                .groupName(entity.getGroup() != null ? entity.getGroup().getName() : null)
                .permissionLevel(entity.getPermissionLevel())
                .build();
    }

    // Each lookup helper wraps a possibly null result in Optional and throws the matching
    // not-found exception, with the looked-up key in its message.
    private UserCalendarShareEntity getUserCalendarShareEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new UserCalendarShareNotFoundException(messageHelper.getMessage("Udostepnienie_kalendarza_nie_istnieje", id)));
    }

    private UserCalendarEntity getUserCalendarEntity(long calendarId) {
        return Optional.ofNullable(userCalendarEntityDao.get(calendarId))
                .orElseThrow(() -> new UserCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", calendarId)));
    }

    private User getUser(String username) {
        return Optional.ofNullable(userFinder.findByUserName(username))
                .orElseThrow(() -> new UserNotFoundException(messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", username)));
    }

    private UserGroup getUserGroup(String name) {
        return Optional.ofNullable(userGroupFinder.findByName(name))
                .orElseThrow(() -> new UserGroupNotFoundException(messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje", name)));
    }

}
