/*
 * Manages who a process calendar is shared with: it lists a calendar's shares, adds a share for
 * one user or one group, and deletes a share. Each call first loads the calendar or the share
 * through a helper that turns a missing row into a not-found exception with a localized message.
 * Add and delete then require the caller to equal the calendar's owner. Adding resolves the user
 * and group names into entities, builds the share, runs validate, saves it through the share DAO
 * and returns the saved id.
 */
package com.valdador.pwfl.calendar.process;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.calendar.ProcessCalendar;
import com.valdador.pwfl.calendar.exception.EmptyPropertyCalendarException;
import com.valdador.pwfl.calendar.exception.IllegalArgumentCalendarException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarNotFoundException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarShareAlreadyExistsException;
import com.valdador.pwfl.calendar.exception.ProcessCalendarShareNotFoundException;
import com.valdador.pwfl.calendar.exception.UnauthorizedCalendarOperationException;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarShareService;
import com.valdador.pwfl.calendar.resource.exception.UserGroupNotFoundException;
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
@AllArgsConstructor(onConstructor = @__(@Autowired))
class ProcessCalendarShareServiceImpl extends EditableServiceImpl<ProcessCalendarShareEntity, Long, ProcessCalendarShareEntityDao>
        implements ProcessCalendarShareService {

    private final ProcessCalendarEntityDao processCalendarEntityDao;
    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;
    private final MessageHelperBean messageHelper;
    private final ProcessCalendarMapper calendarMapper;

    /**
     * The share DAO lives in the inherited dao field, which the Lombok constructor does not cover,
     * so it arrives by setter injection.
     */
    @Autowired
    public void setDao(ProcessCalendarShareEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<ProcessCalendarShare> getProcessCalendarSharesForCalendar(long calendarId) throws ProcessCalendarNotFoundException {
        // Loading the calendar first makes an unknown id raise ProcessCalendarNotFoundException
        // instead of returning an empty list.
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(calendarId);
        return dao.findByCalendarId(processCalendarEntity.getId()).stream()
                .map(this::toProcessCalendarShare)
                .toList();
    }

    @Override
    public long addProcessCalendarShare(ProcessCalendarShare processCalendarShare, User user)
            throws UnauthorizedCalendarOperationException, IllegalArgumentCalendarException, EmptyPropertyCalendarException, UserNotFoundException, UserGroupNotFoundException, ProcessCalendarShareAlreadyExistsException, ProcessCalendarNotFoundException {
        ProcessCalendarEntity processCalendarEntity = getProcessCalendarEntity(processCalendarShare.getCalendarId());
        // Only the calendar's owner, as decided by User.equals, may add shares.
        if (!processCalendarEntity.getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), processCalendarEntity.getName()));
        }
        // A null user name leaves userToShare null. A name with no matching user raises
        // UserNotFoundException through getUser.
        User userToShare = Optional.ofNullable(processCalendarShare.getUserName()).map(this::getUser).orElse(null);
        // Sharing with the owner is refused. When userToShare is null this check does not fire,
        // because equals on null is false under its contract.
        if (processCalendarEntity.getOwner().equals(userToShare)) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Uzytkownik_jest_wlascicielem_kalendarza", userToShare.getUserName()), calendarMapper.toProcessCalendar(processCalendarEntity));
        }
        // The group is resolved after the owner checks, so an unknown group name is reported only
        // once those checks pass.
        UserGroup groupToShare = Optional.ofNullable(processCalendarShare.getGroupName()).map(this::getUserGroup).orElse(null);

        ProcessCalendarShareEntity entity = ProcessCalendarShareEntity.builder()
                .calendar(processCalendarEntity)
                .user(userToShare)
                .group(groupToShare)
                .build();
        // Validation runs on the built entity, so a request that names both a user and a group
        // still resolves both names before it is rejected.
        validate(entity);
        // Returns the value from dao.save as the long result.
        return dao.save(entity);
    }

    /**
     * Enforces that a share names exactly one of user or group and does not repeat an existing
     * share. The calendar is mapped once so that each exception can carry it.
     */
    private void validate(ProcessCalendarShareEntity processCalendarShare) {
        ProcessCalendar processCalendar = calendarMapper.toProcessCalendar(processCalendarShare.getCalendar());
        if (processCalendarShare.getUser() != null && processCalendarShare.getGroup() != null) {
            throw new IllegalArgumentCalendarException(messageHelper.getMessage("Nie_mozna_podac_uzytkownika_i_grupe_uzytkownikow_jednoczesnie"), processCalendar);
        }
        if (processCalendarShare.getUser() == null && processCalendarShare.getGroup() == null) {
            throw new EmptyPropertyCalendarException("userOrGroup", messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola", messageHelper.getMessage("Uzytkownik_lub_grupa_uzytkownikow")), processCalendar);
        }
        // Reached only with exactly one side set, so the query compares the calendar and that one
        // side. For example, calendar 7 with group G matches any row of calendar 7 whose group is
        // G.
        if (dao.existsByCalendarUserAndGroup(processCalendarShare.getCalendar(), processCalendarShare.getUser(), processCalendarShare.getGroup())) {
            // Whenever user is null here, group is non-null, because the case with neither set was
            // rejected above.
            String resourceName = processCalendarShare.getUser() != null ? processCalendarShare.getUser().getUserName() : processCalendarShare.getGroup().getName();
            throw new ProcessCalendarShareAlreadyExistsException(messageHelper.getMessage("Udostepnienie_kalendarza_juz_istnieje_dla_uzytkownika_grupy", processCalendarShare.getCalendar().getName(), resourceName), processCalendar);
        }
    }

    @Override
    public void deleteProcessCalendarShare(Long id, User user) throws ProcessCalendarShareNotFoundException, UnauthorizedCalendarOperationException {
        ProcessCalendarShareEntity entity = getProcessCalendarShareEntity(id);
        // Ownership is checked on the share's calendar, so only that calendar's owner can remove
        // the share, whoever it targets.
        if (!entity.getCalendar().getOwner().equals(user)) {
            throw new UnauthorizedCalendarOperationException(messageHelper.getMessage("Uzytkownik_nie_jest_wlascicielem_kalendarza", user.getUserName(), entity.getCalendar().getName()));
        }
        dao.delete(entity);
    }

    /**
     * Builds the outward view. The side that is not set becomes a null name.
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
     * A null result from dao.get becomes ProcessCalendarShareNotFoundException. The three lookups
     * below use the same Optional pattern for calendars, users and groups.
     */
    private ProcessCalendarShareEntity getProcessCalendarShareEntity(Long id) {
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new ProcessCalendarShareNotFoundException(messageHelper.getMessage("Udostepnienie_kalendarza_nie_istnieje", id)));
    }

    private ProcessCalendarEntity getProcessCalendarEntity(long calendarId) {
        return Optional.ofNullable(processCalendarEntityDao.get(calendarId))
                .orElseThrow(() -> new ProcessCalendarNotFoundException(messageHelper.getMessage("Kalendarz_o_podanym_id_nie_istnieje", calendarId)));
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
