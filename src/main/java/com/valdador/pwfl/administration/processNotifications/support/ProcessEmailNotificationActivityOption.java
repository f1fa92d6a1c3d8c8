/*
 * Plain Lombok data holder that pairs an activity definition id with its name, built through the
 * builder or either constructor.
 */
package com.valdador.pwfl.administration.processNotifications.support;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ProcessEmailNotificationActivityOption {

    private String activityDefId;
    private String activityName;

}
