/*
 * Manages who a process calendar is shared with. It lists the shares of a calendar, creates a
 * share for one user or one group, and deletes shares. Adding and deleting both load the target
 * entity first, then check that the acting user owns the calendar, and only then write through the
 * inherited dao, which setDao supplies. Every lookup goes through a private helper that turns a
 * null from a finder or dao into a localized not-found exception built with messageHelper.
 * Entities are mapped to ProcessCalendarShare objects, which carry the user and group as names
 * rather than references.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.calendar.process.ProcessCalendarShare;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.ProcessCalendarEntity;
import com.valdador.pwfl.calendar.ProcessCalendarEntityDao;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
import com.valdador.pwfl.calendar.share.exception.ProcessCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.share.exception.ProcessCalendarShareNotFoundException;
import com.valdador.pwfl.calendar.support.CalendarMapper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok builds the constructor from the five final fields. The inherited dao is not among them
 * and arrives through setDao instead.
 */
@AllArgsConstructor(onConstructor = @__(@Autowired))
@Service
@Transactional
public class ProcessCalendarShareServiceImpl
        extends EditableServiceImpl<ProcessCalendarShareEntity, Long, ProcessCalendarShareEntityDao>
        implements ProcessCalendarShareService {

    private final ProcessCalendarEntityDao processCalendarEntityDao;
    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;
    private final MessageHelperBean messageHelper;
    private final CalendarMapper calendarMapper;

    /**
     * Setter injection fills the dao field inherited from EditableServiceImpl. Every method below
     * reads that field, so this must run before any of them is used.
     */
    @Autowired
    public void setDao(ProcessCalendarShareEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<ProcessCalendarShare> getProcessCalendarSharesForCalendar(long calendarId)
            throws ProcessCalendarNotFoundException {
        // Loading the calendar first means an unknown id throws ProcessCalendarNotFoundException
        // instead of returning an empty list.
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(calendarId);

        return dao.findByCalendarId(processCalendarEntity.getId()).stream()
                .map(this::toProcessCalendarShare)
                .toList();
    }

    @Override
    public long addProcessCalendarShare(ProcessCalendarShare processCalendarShare, User user)
            throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException,
            EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException,
            ProcessCalendarShareAlreadyExistsException, ProcessCalendarNotFoundException {
        // The calendar must exist before ownership can be checked, so an unknown calendarId fails
        // here before any user or group lookup.
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(processCalendarShare.getCalendarId());

        // Only the calendar's owner may share it, and the comparison relies on User.equals.
        if (!processCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage(
                            "Uzytkownik_nie_jest_wlascicielem_kalendarza",
                            user.getUserName(),
                            processCalendarEntity.getName()
                    )
            );
        }

        // A non-null userName must resolve to an existing user, or getUser throws
        // UserNotFoundException. A null name leaves userToShare null.
        User userToShare = Optional.ofNullable(processCalendarShare.getUserName())
                .map(this::getUser)
                .orElse(null);

        // Sharing with the owner is rejected. When userToShare is null, equals returns false, so
        // group-only shares pass this check.
        if (processCalendarEntity.getOwner().equals(userToShare)) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage(
                            "Uzytkownik_jest_wlascicielem_kalendarza",
                            userToShare.getUserName()),
                    calendarMapper.toProcessCalendar(processCalendarEntity)
            );
        }

        // A non-null groupName must name an existing group, or UserGroupNotFoundException is
        // thrown. A null name leaves groupToShare null.
        UserGroup groupToShare = Optional.ofNullable(processCalendarShare.getGroupName())
                .map(this::getUserGroup)
                .orElse(null);

        // Both names are resolved before validation. A request naming an unknown user plus a group
        // fails with UserNotFoundException, while one naming a valid user and a valid group is
        // built and then rejected by validate.
        ProcessCalendarShareEntity entity = ProcessCalendarShareEntity.builder()
                .calendar(processCalendarEntity)
                .user(userToShare)
                .group(groupToShare)
                .build();

        // Validation works on the built entity, so it sees the resolved references and can query
        // the dao for duplicates before saving.
        validate(entity);

        // The value from save is returned as the long result of this method.
        return dao.save(entity);
    }

    /**
     * Checks run in a fixed order: both set, then neither set, then duplicate. The duplicate query
     * is reached only when exactly one of user and group is present.
     */
    private void validate(ProcessCalendarShareEntity processCalendarShare) {
        // The calendar is mapped up front because every exception below carries it.
        ProcessCalendar processCalendar = calendarMapper.toProcessCalendar(processCalendarShare.getCalendar());

        if (processCalendarShare.getUser() != null && processCalendarShare.getGroup() != null) {
            throw new IllegalArgumentCalendarException(
                    messageHelper.getMessage("Nie_mozna_podac_uzytkownika_i_grupe_uzytkownikow_jednoczesnie"),
                    processCalendar
            );
        }

        if (processCalendarShare.getUser() == null && processCalendarShare.getGroup() == null) {
            throw new EmptyPropertyCalendarException(
                    "userOrGroup",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola",
                            messageHelper.getMessage("Uzytkownik_lub_grupa_uzytkownikow")),
                    processCalendar
            );
        }

        if (dao.existsByCalendarUserAndGroup(processCalendarShare.getCalendar(),
                processCalendarShare.getUser(), processCalendarShare.getGroup())) {
            // Exactly one of user or group is non-null here, so the message names whichever one
            // was shared.
            String resourceName = processCalendarShare.getUser() != null
                    ? processCalendarShare.getUser().getUserName()
                    : processCalendarShare.getGroup().getName();

            throw new ProcessCalendarShareAlreadyExistsException(
                    messageHelper.getMessage("Udostepnienie_kalendarza_juz_istnieje_dla_uzytkownika_grupy",
                            processCalendarShare.getCalendar().getName(), resourceName
                    ),
                    processCalendar
            );
        }
    }

    @Override
    public void deleteProcessCalendarShare(Long id, User user)
            throws ProcessCalendarShareNotFoundException, UnauthorizedCalendarOperationException {
        // Looking up the share first means a missing id reports
        // ProcessCalendarShareNotFoundException before any ownership check.
        var entity = getProcessCalendarShareEntity(id);

        // The owner is read from the share's calendar, so only that calendar's owner may remove
        // the share.
        if (!entity.getCalendar().getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(
                    messageHelper.getMessage(
                            "Uzytkownik_nie_jest_wlascicielem_kalendarza",
                            user.getUserName(),
                            entity.getCalendar().getName()
                    )
            );
        }

        dao.delete(entity);
    }

    /**
     * A saved share holds a user or a group, and whichever side is absent is mapped to a null
     * name.
     */
    private ProcessCalendarShare toProcessCalendarShare(ProcessCalendarShareEntity entity) {
        return ProcessCalendarShare.builder()
                .id(entity.getId())
                .calendarId(entity.getCalendar().getId())
                .userName(entity.getUser() != null ? entity.getUser().getUserName() : null)
                .groupName(entity.getGroup() != null ? entity.getGroup().getName() : null)
                .build();
    }

    /**
     * A null from dao.get becomes a not-found exception whose message includes the id. The three
     * helpers below follow the same pattern, each with its own finder and message key.
     */
    private ProcessCalendarShareEntity getProcessCalendarShareEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new ProcessCalendarShareNotFoundException(
                        messageHelper.getMessage("Udostepnienie_kalendarza_nie_istnieje", id)
                ));
    }

    private ProcessCalendarEntity getProcessCalendarEntity(long calendarId) {
        return Optional.ofNullable(processCalendarEntityDao.get(calendarId))
                .orElseThrow(() -> new ProcessCalendarNotFoundException(
                        messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", calendarId)
                ));
    }


    private User getUser(String username) {
        return Optional.ofNullable(userFinder.findByUserName(username))
                .orElseThrow(() -> new UserNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", username)
                ));
    }

    private UserGroup getUserGroup(String name) {
        return Optional.ofNullable(userGroupFinder.findByName(name))
                .orElseThrow(() -> new UserGroupNotFoundException(
                        messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje", name)
                ));
    }
}
