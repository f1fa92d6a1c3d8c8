/*
 * Manages who an external calendar is shared with: it lists a calendar's shares as
 * ExternalCalendarShare values, adds a share for one user or one user group, and deletes a share.
 * Only the calendar's owner may add or delete, judged against the User the caller passes in. Each
 * request first resolves its calendar, share, user or group through the DAOs and finders. A null
 * result from any lookup becomes a not-found exception whose message comes from MessageHelperBean.
 * The class-level @Transactional runs each public method in one Spring transaction, so the lookups
 * share it with the save or delete.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.calendar.external.ExternalCalendarShare;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.ExternalCalendar;
import com.valdador.pwfl.calendar.ExternalCalendarEntity;
import com.valdador.pwfl.calendar.ExternalCalendarEntityDao;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.ExternalCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.share.exception.ExternalCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.share.exception.ExternalCalendarShareNotFoundException;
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
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ExternalCalendarShareServiceImpl
        extends EditableServiceImpl<ExternalCalendarShareEntity, Long, ExternalCalendarShareEntityDao>
        implements ExternalCalendarShareService {

    private final ExternalCalendarEntityDao externalCalendarEntityDao;
    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;
    private final MessageHelperBean messageHelper;
    /**
     * Turns a calendar entity into the ExternalCalendar that validation exceptions carry.
     */
    private final CalendarMapper calendarMapper;

    /**
     * Setter injection fills the dao field inherited from EditableServiceImpl, through which every
     * share query, save and delete here goes.
     */
    @Autowired
    public void setDao(ExternalCalendarShareEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<ExternalCalendarShare> getExternalCalendarSharesForCalendar(long calendarId)
            throws ExternalCalendarNotFoundException {
        // Resolving the calendar first makes an unknown id fail with
        // ExternalCalendarNotFoundException rather than return an empty list.
        final ExternalCalendarEntity externalCalendarEntity = getExternalCalendarEntity(calendarId);
        return dao.findByCalendarId(externalCalendarEntity.getId()).stream()
                .map(this::toExternalCalendarShare)
                .toList();
    }

    /**
     * Steps run in a fixed order: the calendar must exist, the caller must own it, the named user
     * and group are resolved, and only then does validate check the combination. So an unknown
     * name fails as not found before the both-or-neither rule is checked. Returns what dao.save
     * returns.
     */
    @Override
    public long addExternalCalendarShare(ExternalCalendarShare externalCalendarShare, User user)
            throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException,
            EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException,
            ExternalCalendarShareAlreadyExistsException, ExternalCalendarNotFoundException {
        final ExternalCalendarEntity externalCalendarEntity = getExternalCalendarEntity(
                externalCalendarShare.getCalendarId());
        if (!externalCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza",
                    new Object[]{user.getUserName(), externalCalendarEntity.getName()}));
        }
        // A null user name leaves userToShare null; a non-null name that is not found throws
        // UserNotFoundException.
        User userToShare = Optional.ofNullable(externalCalendarShare.getUserName())
                .map(this::getUser)
                .orElse(null);
        // Sharing with the owner is refused; for a group-only request userToShare is null, equals
        // gives false, and the request goes on.
        if (externalCalendarEntity.getOwner().equals(userToShare)) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Uzytkownik_jest_wlascicielem_kalendarza",
                    new Object[]{userToShare.getUserName()}),
                    calendarMapper.toExternalCalendar(externalCalendarEntity));
        }
        UserGroup groupToShare = Optional.ofNullable(externalCalendarShare.getGroupName())
                .map(this::getUserGroup)
                .orElse(null);

        final ExternalCalendarShareEntity entity = ExternalCalendarShareEntity.builder()
                .calendar(externalCalendarEntity)
                .user(userToShare)
                .group(groupToShare)
                .build();
        // Validation runs on the built entity so the duplicate query gets the resolved calendar,
        // user and group.
        validate(entity);
        return dao.save(entity);
    }

    private void validate(ExternalCalendarShareEntity externalCalendarShare) {
        final ExternalCalendar externalCalendar = calendarMapper.toExternalCalendar(
                externalCalendarShare.getCalendar());
        // Both targets set is an illegal argument, and neither set is reported as the missing
        // property userOrGroup.
        if (externalCalendarShare.getUser() != null && externalCalendarShare.getGroup() != null) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Nie_mozna_podac_uzytkownika_i_grupe_uzytkownikow_jednoczesnie"),
                    externalCalendar
            );
        }
        if (externalCalendarShare.getUser() == null && externalCalendarShare.getGroup() == null) {
            throw new EmptyPropertyCalendarException(
                    "userOrGroup",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola",
                            new Object[]{messageHelper.getMessage("Uzytkownik_lub_grupa_uzytkownikow")}),
                    externalCalendar
            );
        }

        // Past the two checks exactly one of user and group is non-null, so the name chosen below
        // never comes from a null target. Sharing the same calendar with the same user twice makes
        // this query find the first row, and the second call throws.
        if (dao.existsByCalendarUserAndGroup(
                externalCalendarShare.getCalendar(), externalCalendarShare.getUser(), externalCalendarShare.getGroup(
        ))) {
            String resourceName = externalCalendarShare.getUser() != null ?
                    externalCalendarShare.getUser().getUserName() :
                    externalCalendarShare.getGroup().getName();
            throw new ExternalCalendarShareAlreadyExistsException(
                    messageHelper.getMessage("Udostepnienie_kalendarza_juz_istnieje_dla_uzytkownika_grupy",
                    new Object[]{externalCalendarShare.getCalendar().getName(), resourceName}),
                    externalCalendar
            );
        }
    }

    /**
     * Ownership is judged by the share's calendar, not by the user or group the share targets; an
     * unknown id throws ExternalCalendarShareNotFoundException first.
     */
    @Override
    public void deleteExternalCalendarShare(Long id, User user)
            throws ExternalCalendarShareNotFoundException, UnauthorizedCalendarOperationException {
        final ExternalCalendarShareEntity entity = getExternalCalendarShareEntity(id);
        if (!entity.getCalendar().getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza",
                    new Object[]{user.getUserName(), entity.getCalendar().getName()}));
        }

        dao.delete(entity);
    }

    /**
     * The name field of the target the share lacks is set to null.
     */
    private ExternalCalendarShare toExternalCalendarShare(ExternalCalendarShareEntity entity) {
        return ExternalCalendarShare.builder()
                .id(entity.getId())
                .calendarId(entity.getCalendar().getId())
                .userName(entity.getUser() != null ? entity.getUser().getUserName() : null)
                .groupName(entity.getGroup() != null ? entity.getGroup().getName() : null)
                .build();
    }

    private ExternalCalendarShareEntity getExternalCalendarShareEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new ExternalCalendarShareNotFoundException(
                        messageHelper.getMessage("Udostepnienie_kalendarza_nie_istnieje",
                        new Object[]{id})));
    }

    private ExternalCalendarEntity getExternalCalendarEntity(long calendarId) {
        return Optional.ofNullable(externalCalendarEntityDao.get(calendarId))
                .orElseThrow(() -> new ExternalCalendarNotFoundException(
                        messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje",
                        new Object[]{calendarId})));
    }

    /**
     * Called through Optional.map, so it runs only for a non-null name.
     */
    private User getUser(String username) {
        return Optional.ofNullable(userFinder.findByUserName(username))
                .orElseThrow(() -> new UserNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie",
                        new Object[]{username})));
    }

    private UserGroup getUserGroup(String name) {
        return Optional.ofNullable(userGroupFinder.findByName(name))
                .orElseThrow(() -> new UserGroupNotFoundException(
                        messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje",
                        new Object[]{name})));
    }
}
