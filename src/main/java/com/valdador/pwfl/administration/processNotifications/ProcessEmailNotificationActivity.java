package com.valdador.pwfl.administration.processNotifications;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An activity of the process whose start sends the notification.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessEmailNotificationActivity {

    private String activityDefId;
}
