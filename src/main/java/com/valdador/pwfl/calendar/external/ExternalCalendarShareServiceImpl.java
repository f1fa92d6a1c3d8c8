/*
 * Lets the owner of an external calendar list, add and remove its shares with single users or user
 * groups. Adding first resolves the calendar, then checks ownership, then turns the given user
 * name and group name into entities, and finally validates and saves. A lookup that misses throws
 * a not-found exception carrying a localized message from the message helper. Listing and deletion
 * use the same DAO, which is injected by setter into the inherited dao field, while the other
 * collaborators come through the constructor. Every public method runs in a transaction from the
 * class-level annotation.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarShareNotFoundException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarShareService;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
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
class ExternalCalendarShareServiceImpl extends EditableServiceImpl<ExternalCalendarShareEntity, Long, ExternalCalendarShareEntityDao>
        implements ExternalCalendarShareService {
    private final ExternalCalendarEntityDao externalCalendarEntityDao;
    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;
    private final MessageHelperBean messageHelper;
    private final ExternalCalendarMapper calendarMapper;

    /**
     * Setter injection fills the dao field inherited from the base service, and every method here
     * that reads or writes shares goes through it, so it must be set before any call.
     */
    @Autowired
    public void setDao(ExternalCalendarShareEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<ExternalCalendarShare> getExternalCalendarSharesForCalendar(long calendarId) throws ExternalCalendarNotFoundException {
        // Looking the calendar up first makes an unknown id throw a not-found exception instead of
        // returning an empty list.
        final ExternalCalendarEntity externalCalendarEntity = getExternalCalendarEntity(calendarId);

        return dao.findByCalendarId(externalCalendarEntity.getId())
                .stream()
                .map(this::toExternalCalendarShare)
                .toList();
    }

    @Override
    public long addExternalCalendarShare(ExternalCalendarShare externalCalendarShare, User user) throws UnauthorizedCalendarOperationException,
            IllegalArgumentCalendarException, EmptyPropertyCalendarException,
            UserNotFoundException, UserGroupNotFoundException, ExternalCalendarShareAlreadyExistsException, ExternalCalendarNotFoundException {
        final ExternalCalendarEntity externalCalendarEntity = getExternalCalendarEntity(externalCalendarShare.getCalendarId());

        // Only the calendar owner may share it, and this check runs before any user or group name
        // is resolved.
        if (!externalCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage(
                    "Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), externalCalendarEntity.getName()));
        }

        // A user name that is given but not found throws at once; when no name is given,
        // userToShare stays null.
        final User userToShare = Optional.ofNullable(externalCalendarShare.getUserName())
                .map(this::getUser)
                .orElse(null);
        // Rejects sharing a calendar with its own owner and puts the mapped calendar into the
        // exception.
        if (externalCalendarEntity.getOwner().equals(userToShare)) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Uzytkownik_jest_wlascicielem_kalendarza", userToShare.getUserName()),
                    calendarMapper.toExternalCalendar(externalCalendarEntity));
        }

        final UserGroup groupToShare = Optional.ofNullable(externalCalendarShare.getGroupName())
                .map(this::getUserGroup)
                .orElse(null);

        final ExternalCalendarShareEntity entity = ExternalCalendarShareEntity.builder()
                .calendar(externalCalendarEntity)
                .user(userToShare)
                .group(groupToShare)
                .build();
        // The checks run on the built entity, so they see the resolved user and group rather than
        // the raw names.
        validate(entity);

        return dao.save(entity);
    }

    /**
     * Enforces that a share names exactly one of a user or a group and does not repeat an existing
     * share; each exception carries the calendar in its API form.
     */
    private void validate(ExternalCalendarShareEntity externalCalendarShare) {
        final ExternalCalendar externalCalendar = calendarMapper.toExternalCalendar(externalCalendarShare.getCalendar());

        if (externalCalendarShare.getUser() != null && externalCalendarShare.getGroup() != null) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Nie_mozna_podac_uzytkownika_i_grupe_uzytkownikow_jednoczesnie"), externalCalendar
            );
        }

        if (externalCalendarShare.getUser() == null && externalCalendarShare.getGroup() == null) {
            throw new EmptyPropertyCalendarException(
                    "userOrGroup",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Uzytkownik_lub_grupa_uzytkownikow")),
                    externalCalendar
            );
        }

        // This is reached only with exactly one of user and group set, so the query filters on the
        // calendar and that one target, and the name lookup below never dereferences a null group.
        if (dao.existsByCalendarUserAndGroup(externalCalendarShare.getCalendar(), externalCalendarShare.getUser(), externalCalendarShare.getGroup())) {
            String resourceName = externalCalendarShare.getUser() != null ?
                    externalCalendarShare.getUser().getUserName() :
                    externalCalendarShare.getGroup().getName();
            throw new ExternalCalendarShareAlreadyExistsException(
                    messageHelper.getMessage("Udostepnienie_kalendarza_juz_istnieje_dla_uzytkownika_grupy", externalCalendarShare.getCalendar().getName(), resourceName),
                    externalCalendar
            );
        }
    }

    /**
     * Loads the share or throws not found, then allows deletion only by the owner of the share's
     * calendar.
     */
    @Override
    public void deleteExternalCalendarShare(Long id, User user) throws ExternalCalendarShareNotFoundException, UnauthorizedCalendarOperationException {
        final ExternalCalendarShareEntity entity = getExternalCalendarShareEntity(id);
        if (!entity.getCalendar().getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage(
                    "Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), entity.getCalendar().getName()));
        }
        dao.delete(entity);
    }

    /**
     * Maps an entity to its API form, turning the user and group into their names and leaving a
     * missing one as null; this is the same shape that addExternalCalendarShare reads.
     */
    private ExternalCalendarShare toExternalCalendarShare(ExternalCalendarShareEntity entity) {
        return ExternalCalendarShare.builder()
                .id(entity.getId())
                .calendarId(entity.getCalendar().getId())
                .userName(entity.getUser() != null ? entity.getUser().getUserName() : null)
                .groupName(entity.getGroup() != null ? entity.getGroup().getName() : null)
                .build();
    }

    /**
     * Turns a null from the DAO into ExternalCalendarShareNotFoundException and names the id in
     * the localized message.
     */
    private ExternalCalendarShareEntity getExternalCalendarShareEntity(Long id) {
        return Optional.ofNullable(
                        dao.get(id))
                .orElseThrow(() -> new ExternalCalendarShareNotFoundException(
                        messageHelper.getMessage("Udostepnienie_kalendarza_nie_istnieje", id))
                );
    }

    private ExternalCalendarEntity getExternalCalendarEntity(long calendarId) {
        return Optional.ofNullable(externalCalendarEntityDao.get(calendarId))
                .orElseThrow(() -> new ExternalCalendarNotFoundException(
                        messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", calendarId))
                );
    }

    /**
     * Called only when a name is present; a name with no matching user throws
     * UserNotFoundException instead of yielding null.
     */
    private User getUser(String username) {
        return Optional.ofNullable(userFinder.findByUserName(username))
                .orElseThrow(() -> new UserNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", username)
                ));
    }

    /**
     * Works like getUser for groups: an unknown name throws UserGroupNotFoundException.
     */
    private UserGroup getUserGroup(String name) {
        return Optional.ofNullable(userGroupFinder.findByName(name))
                .orElseThrow(() -> new UserGroupNotFoundException(messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje", name)));
    }
}
