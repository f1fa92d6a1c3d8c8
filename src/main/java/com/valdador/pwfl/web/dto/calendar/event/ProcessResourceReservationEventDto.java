/*
 * Calendar event that ties a process and activity to reserved resource ids. Its equals and
 * hashCode ignore inherited EventDto fields.
 */
package com.valdador.pwfl.web.dto.calendar.event;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@EqualsAndHashCode(callSuper = false)
public final class ProcessResourceReservationEventDto extends EventDto {

    private String processId;
    private List<Long> resourceIds;
    private String activityId;

}
