/*
 * Implements exclusion handling on top of two DAOs, one for exclusions and one for calendar
 * events, converting results through the mapper. Each per-event operation first resolves the event
 * and fails with EventNotFoundException if it is absent. Creation then checks that the caller owns
 * the event and that both dates are set before saving. All methods run inside the class-level
 * transaction.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.exception.EventNotFoundException;
import com.valdador.pwfl.calendar.exception.RecurrenceEventExclusionNotFoundException;
import com.valdador.pwfl.calendar.exception.UnauthorizedEventOperationException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor(onConstructor_ = @Autowired)
@Transactional
public class RecurrenceEventExclusionServiceImpl
        extends EditableServiceImpl<RecurrenceEventExclusionEntity, Long, RecurrenceEventExclusionEntityDao>
        implements RecurrenceEventExclusionService {

    private final RecurrenceEventExclusionMapper recurrenceEventExclusionMapper;
    private final MessageHelperBean messageHelper;
    private final UserCalendarEventEntityDao eventDao;

    /**
     * Fills the dao field inherited from the base service; the constructor injects only the three
     * final fields, so the exclusion DAO reaches the class through this setter.
     */
    @Autowired
    public void setDao(RecurrenceEventExclusionEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public List<RecurrenceEventExclusion> getRecurrenceEventExclusionsForEvent(Long eventId) {
        // Looking the event up first means an unknown id raises EventNotFoundException instead of
        // silently returning an empty list.
        var userCalendarEventEntity = getUserCalendarEventEntity(eventId);
        return dao.findByEventId(userCalendarEventEntity.getId())
                .stream()
                .map(recurrenceEventExclusionMapper::toRecurrenceEventExclusion)
                .toList();
    }

    @Override
    public RecurrenceEventExclusion getRecurrenceEventExclusion(Long id) {
        // A null result from the DAO becomes RecurrenceEventExclusionNotFoundException, with the
        // requested id passed into the localized message.
        var recurrenceEventExclusionEntity = Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new RecurrenceEventExclusionNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_wykluczenia_wydarzenia_o_podanym_id",
                                new Object[]{id})));
        return recurrenceEventExclusionMapper.toRecurrenceEventExclusion(recurrenceEventExclusionEntity);
    }

    @Override
    public RecurrenceEventExclusion createRecurrenceEventExclusion(User user, RecurrenceEventExclusion recurrenceEventExclusion)
            throws EventNotFoundException, UnauthorizedEventOperationException, EmptyPropertyException {
        // The target event comes from the model's eventId; if it is missing, nothing below runs.
        var recurrenceEvent = getUserCalendarEventEntity(recurrenceEventExclusion.getEventId());
        // Ownership is checked before field validation, so a non-owner gets
        // UnauthorizedEventOperationException even when the dates are empty.
        if (!recurrenceEvent.getOwner().equals(user)) {
            throw new UnauthorizedEventOperationException(messageHelper.getMessage(
                    "Uzytkownik_nie_jest_wlascicielem_wydarzenia",
                    new Object[]{user.getUserName(), recurrenceEvent.getName()}));
        }
        validate(recurrenceEventExclusion);

        var recurrenceEventExclusionEntity =
                recurrenceEventExclusionMapper.toRecurrenceEventExclusionEntity(recurrenceEventExclusion, recurrenceEvent);

        // The same entity instance is mapped back after saving, so the returned model carries
        // whatever id the save left on it.
        dao.save(recurrenceEventExclusionEntity);
        return recurrenceEventExclusionMapper.toRecurrenceEventExclusion(recurrenceEventExclusionEntity);
    }

    @Override
    public void deleteAllRecurrenceEventExclusionsForEvent(Long eventId) {
        // Each exclusion is deleted one by one through the DAO rather than by a bulk query; an
        // event with none leaves nothing to delete.
        var userCalendarEventEntity = getUserCalendarEventEntity(eventId);
        dao.findByEventId(userCalendarEventEntity.getId())
                .forEach(recurrenceEventExclusionEntity -> dao.delete(recurrenceEventExclusionEntity));
    }

    /**
     * Shared lookup that turns a missing event into EventNotFoundException carrying the id.
     */
    private UserCalendarEventEntity getUserCalendarEventEntity(Long id) {
        return Optional.ofNullable(eventDao.get(id))
                .orElseThrow(() -> new EventNotFoundException(
                        messageHelper.getMessage("Wydarzenie_o_podanym_id_nie_istnieje", new Object[]{id})));
    }

    /**
     * The start date is checked first, so when both dates are null only the start-date error is
     * reported; the allDay flag is not checked.
     */
    private void validate(RecurrenceEventExclusion recurrenceEventExclusion) {
        if (recurrenceEventExclusion.getStartDateTimeUTC() == null) {
            throw new EmptyPropertyException(
                    "startDateTime",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola",
                            new Object[]{messageHelper.getMessage("Data_rozpoczecia")}));
        }
        if (recurrenceEventExclusion.getEndDateTimeUTC() == null) {
            throw new EmptyPropertyException(
                    "endDateTime",
                    messageHelper.getMessage("Nie_zdefiniowano_wymaganego_pola",
                            new Object[]{messageHelper.getMessage("Data_zakonczenia")}));
        }
    }

}
