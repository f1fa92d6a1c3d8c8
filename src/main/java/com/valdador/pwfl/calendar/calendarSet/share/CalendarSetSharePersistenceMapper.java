package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetEntity;
import com.valdador.pwfl.calendar.calendarSet.domain.CalendarSetId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShare;
import com.valdador.pwfl.calendar.calendarSet.domain.share.CalendarSetShareId;
import com.valdador.pwfl.calendar.calendarSet.domain.share.Group;
import com.valdador.pwfl.calendar.calendarSet.domain.share.ShareTarget;
import com.valdador.pwfl.calendar.calendarSet.domain.share.User;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class CalendarSetSharePersistenceMapper {

    private final UserFinder userFinder;
    private final UserGroupFinder userGroupFinder;

    CalendarSetShareEntity toEntity(CalendarSetShare calendarSetShare) {
        // A share that is not yet stored has no id. This leaves the entity id null, so the
        // sequence generator assigns one on save.
        Long id = calendarSetShare.id() != null ? calendarSetShare.id().id() : null;

        // The set is referenced by its id alone. Nothing else about the set is loaded or checked
        // here.
        CalendarSetEntity calendarSet = new CalendarSetEntity(calendarSetShare.calendarSetId().id());
        CalendarSetShareEntity.CalendarSetShareEntityBuilder builder = CalendarSetShareEntity.builder()
                .id(id)
                .calendarSet(calendarSet);

        // The target is resolved by user name; an unknown name is rejected so that every
        // stored row has a user or group reference.
        if (calendarSetShare.shareTarget() instanceof User user) {
            var userEntity = userFinder.findByUserName(user.userId());
            if (userEntity == null) {
                throw new IllegalArgumentException("Unknown user: " + user.userId());
            }
            builder.user(userEntity);
        }
        // User and Group are the domain share targets, not the administration classes. A target of
        // any other type sets neither reference.
        if (calendarSetShare.shareTarget() instanceof Group group) {
            var groupEntity = userGroupFinder.findByName(group.groupId());
            if (groupEntity == null) {
                throw new IllegalArgumentException("Unknown group: " + group.groupId());
            }
            builder.group(groupEntity);
        }

        return builder.build();
    }

    CalendarSetShare toDomain(CalendarSetShareEntity entity) {
        var calendarSetShareId = new CalendarSetShareId(entity.getId());
        var calendarSetId = new CalendarSetId(entity.getCalendarSet().getId());
        // Group is tested first, and a missing group means the user is read instead. Each row is
        // therefore expected to hold one of the two.
        ShareTarget shareTarget = entity.getGroup() != null
                ? new Group(entity.getGroup().getName())
                : new User(entity.getUser().getUserName());

        return new CalendarSetShare(calendarSetShareId, calendarSetId, shareTarget);
    }

}
