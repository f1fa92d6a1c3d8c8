/*
 * Decides who may read, create and delete shares of a calendar set, then hands the work to the
 * share repository. Each operation loads the calendar set and throws CalendarSetNotFoundException
 * if it is absent. It then allows only the set's owner, comparing the owner's userId with the
 * caller's user name. Creation adds checks against self-sharing and duplicates. Error texts come
 * from message keys through MessageHelperBean.
 */
package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetRepository;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSet;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;
import com.valdador.pwfl.calendar.calendarSet.exception.CalendarSetNotFoundException;
import com.valdador.pwfl.calendar.calendarSet.exception.CalendarSetShareNotFoundException;
import com.valdador.pwfl.calendar.calendarSet.exception.UnauthorizedCalendarSetOperationException;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CalendarSetShareServiceImpl implements CalendarSetShareService {

    private final CalendarSetShareRepository calendarSetShareRepository;
    private final CalendarSetRepository calendarSetRepository;
    private final MessageHelperBean messageHelper;

    @Override
    public List<CalendarSetShare> getSharesForCalendarSet(CalendarSetId calendarSetId, User sharedBy) {
        CalendarSet calendarSet = calendarSetRepository.findById(calendarSetId)
                .orElseThrow(() -> new CalendarSetNotFoundException(calendarSetId));
        // This is a plain string equality check. Any caller whose user name differs from the owner
        // id gets UnauthorizedCalendarSetOperationException.
        if (!calendarSet.owner().userId().equals(sharedBy.getUserName()))
        {
            throw new UnauthorizedCalendarSetOperationException(sharedBy, calendarSetId);
        }

        return calendarSetShareRepository.findByCalendarSetId(calendarSetId);
    }

    @Override
    public CalendarSetShare createCalendarSetShare(CalendarSetShare calendarSetShare, User sharedBy) {
        CalendarSet calendarSet = calendarSetRepository.findById(calendarSetShare.calendarSetId())
                .orElseThrow(() -> new CalendarSetNotFoundException(calendarSetShare.calendarSetId()));
        if (!calendarSet.owner().userId().equals(sharedBy.getUserName()))
        {
            throw new UnauthorizedCalendarSetOperationException(sharedBy, calendarSetShare.calendarSetId());
        }
        // The name is fully qualified because the imported User is the administration user. Only a
        // user target equal to the owner is refused; a group target passes even when the owner
        // belongs to that group.
        if (calendarSetShare.shareTarget() instanceof com.valdador.pwfl.calendar.calendarSet.domain.share.User shareUser
                && shareUser.userId().equals(calendarSet.owner().userId()))
        {
            // sharedBy's name is passed as the owner's name, which the ownership check above has
            // already shown to be equal.
            throw new IllegalArgumentException(messageHelper.getMessage("Uzytkownik_jest_wlascicielem_zestawu_kalendarzy", new Object[]{sharedBy.getUserName(), calendarSet.name()}));
        }
        // If a share for the same set and target is already stored, the request is rejected.
        // Repeating a request for the same target therefore fails instead of adding a second row.
        if (calendarSetShareRepository.exists(calendarSetShare.calendarSetId(), calendarSetShare.shareTarget()))
        {
            throw new IllegalArgumentException(messageHelper.getMessage("Udostepnienie_zestawu_istnieje_juz_dla_uzytkownika_lub_grupy", new Object[]{calendarSet.name(), calendarSetShare.shareTarget().name()}));
        }

        return calendarSetShareRepository.save(calendarSetShare);
    }

    @Override
    public void deleteCalendarSetShare(CalendarSetShareId calendarSetShareId, User deletedBy) {
        // The share is loaded first because only the share tells which set to check. An unknown id
        // fails with CalendarSetShareNotFoundException before any ownership check.
        CalendarSetShare calendarSetShare = calendarSetShareRepository.findById(calendarSetShareId)
                .orElseThrow(() -> new CalendarSetShareNotFoundException(calendarSetShareId));
        CalendarSet calendarSet = calendarSetRepository.findById(calendarSetShare.calendarSetId())
                .orElseThrow(() -> new CalendarSetNotFoundException(calendarSetShare.calendarSetId()));
        if (!calendarSet.owner().userId().equals(deletedBy.getUserName()))
        {
            throw new UnauthorizedCalendarSetOperationException(deletedBy, calendarSetShare.calendarSetId());
        }

        calendarSetShareRepository.delete(calendarSetShareId);
    }

}
