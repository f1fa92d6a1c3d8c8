/*
 * Mutable domain value for one event participant, holding an id, a user and an invitation status,
 * with equality over all three fields.
 */
package com.valdador.pwfl.calendar.event;

import com.valdador.pwfl.administration.user.User;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Builder
@Getter
@Setter
public class UserCalendarEventParticipant {

    private Long id;
    private User user;
    private EventInvitationStatus status;

    /**
     * Sets only the id and leaves user and status null. Such an instance therefore equals only
     * another with the same id and a null user and status.
     */
    public UserCalendarEventParticipant(Long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserCalendarEventParticipant that = (UserCalendarEventParticipant) o;
        // Status enums are compared by identity, while user equality rests on User.equals.
        return Objects.equals(id, that.id) &&
                Objects.equals(user, that.user) && status == that.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, user, status);
    }
}
